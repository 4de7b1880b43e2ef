// Stand-in for the host's WeChat callback activity (the WeChat SDK is a sign-in and share service, not rebuilt here):
// a plain Activity that shows nothing and closes once it has started.
package io.dcloud.share.mm;

import android.app.Activity;
import android.os.Bundle;

public abstract class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}

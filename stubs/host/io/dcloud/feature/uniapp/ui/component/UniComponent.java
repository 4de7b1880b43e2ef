// Stand-in for the host SDK's base class of a native component: the host makes the component's view
// through initComponentHostView, tells it of the page's lifecycle, and receives the events it fires.
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.Map;

public abstract class UniComponent<T extends View> {

    protected UniSDKInstance mUniSDKInstance;
    private T hostView;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        // parent and basicComponentData are dropped, unlike the SDK's class, which keeps them.
        this.mUniSDKInstance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    /** The component's view, made on the first call as the host does when it adds the component. */
    public T getHostView() {
        if (hostView == null) {
            hostView = initComponentHostView(mUniSDKInstance.getContext());
        }
        return hostView;
    }

    public void fireEvent(String type, Map<String, Object> params) {
        mUniSDKInstance.fireEvent(type, params);
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }
}

/*
 * Declares no members, so all behavior is inherited from AbsWXCallbackActivity.
 */
package net.evbevel.nativeplugin.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}

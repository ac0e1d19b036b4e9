/*
 * Adds no members, so its behavior comes wholly from AbsWXCallbackActivity.
 */
package com.taldador.app.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}

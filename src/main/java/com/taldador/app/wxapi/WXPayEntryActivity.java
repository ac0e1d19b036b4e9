/*
 * Declares an empty body, so AbsWXPayCallbackActivity supplies all its behavior.
 */
package com.taldador.app.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {}

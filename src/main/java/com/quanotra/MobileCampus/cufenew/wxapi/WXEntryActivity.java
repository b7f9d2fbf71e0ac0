/*
 * Exposes the Umeng WeChat callback activity under this package, inheriting all its behavior.
 */
package com.quanotra.MobileCampus.cufenew.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {}

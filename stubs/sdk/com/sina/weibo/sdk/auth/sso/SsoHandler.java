// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): single sign-on through the Weibo app,
// which here goes the way of WeiboAuth's web authorization.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
	private final WeiboAuth m_auth;

	public SsoHandler(Activity activity, WeiboAuth auth) {
		m_auth = auth;
	}

	public void authorize(WeiboAuthListener listener) {
		m_auth.anthorize(listener);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}

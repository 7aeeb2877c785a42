// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): authorization with no Weibo server; the user is the
// system property stubs.weibo.uid (unset: cancelled), answered on the main looper.
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class WeiboAuth {
	private final String m_appKey;

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
		m_appKey = appKey;
	}

	public void anthorize(final WeiboAuthListener listener) {
		final String uid = System.getProperty("stubs.weibo.uid");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (uid == null) {
					listener.onCancel();
					return;
				}
				Bundle values = new Bundle();
				values.putString("uid", uid);
				values.putString("access_token", "stub:" + uid);
				values.putString("expires_in", "86400");
				listener.onComplete(values);
			}
		});
	}
}

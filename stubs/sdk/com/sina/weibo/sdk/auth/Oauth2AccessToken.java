// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): an OAuth2 token read from an authorization's values.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * Builds a token from bundle values; it is valid only while its token is non-empty and unexpired.
 */
public class Oauth2AccessToken {
	private String m_uid, m_token;
	private long m_expiresTime;

	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		Oauth2AccessToken token = new Oauth2AccessToken();
		token.m_uid = values.getString("uid");
		token.m_token = values.getString("access_token");
		try {
			token.m_expiresTime = System.currentTimeMillis() + Long.parseLong(values.getString("expires_in", "0")) * 1000;
		} catch (NumberFormatException e) {
			token.m_expiresTime = 0;
		}
		return token;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(m_token) && System.currentTimeMillis() < m_expiresTime;
	}

	public String getUid() {
		return m_uid;
	}
}

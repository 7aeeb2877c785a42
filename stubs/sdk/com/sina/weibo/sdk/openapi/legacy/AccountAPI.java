// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): the account open API, answered from the token.
package com.sina.weibo.sdk.openapi.legacy;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers getUid locally from the token, without any request; an invalid session gets a
 * WeiboException.
 */
public class AccountAPI {
	private final Oauth2AccessToken m_token;

	public AccountAPI(Oauth2AccessToken token) {
		m_token = token;
	}

	public void getUid(RequestListener listener) {
		if (!m_token.isSessionValid()) {
			listener.onWeiboException(new WeiboException("Invalid access token"));
			return;
		}
		try {
			listener.onComplete(new JSONObject().put("uid", m_token.getUid()).toString());
		} catch (JSONException e) {
			listener.onWeiboException(new WeiboException(e.getMessage()));
		}
	}
}

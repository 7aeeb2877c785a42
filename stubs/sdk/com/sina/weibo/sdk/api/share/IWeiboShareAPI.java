// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): sharing through the Weibo app.
package com.sina.weibo.sdk.api.share;

import android.content.Intent;

public interface IWeiboShareAPI {
	boolean isWeiboAppInstalled();
	boolean isWeiboAppSupportAPI();
	boolean registerApp();
	boolean sendRequest(BaseRequest request);
	boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}

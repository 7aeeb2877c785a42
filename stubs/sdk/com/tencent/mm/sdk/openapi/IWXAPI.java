// Stand-in for the WeChat SDK (com.tencent.mm.sdk): the link to the WeChat app.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
	boolean isWXAppInstalled();
	boolean isWXAppSupportAPI();
	boolean registerApp(String appId);
	boolean sendReq(BaseReq request);
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}

// Stand-in for the WeChat SDK (com.tencent.mm.sdk): handler of WeChat's requests and answers.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
	void onReq(BaseReq request);
	void onResp(BaseResp response);
}

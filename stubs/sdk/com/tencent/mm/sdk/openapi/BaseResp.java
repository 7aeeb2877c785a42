// Stand-in for the WeChat SDK (com.tencent.mm.sdk): WeChat's answer, with its error codes.
package com.tencent.mm.sdk.openapi;

public class BaseResp {
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
	}

	public int errCode;
	public String errStr;
}

// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): a message to share.
package com.sina.weibo.sdk.api;

public class WeiboMessage {
	public WebpageObject mediaObject;
}

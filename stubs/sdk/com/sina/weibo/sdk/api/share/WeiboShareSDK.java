// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): sharing via the Weibo app (installed = package
// com.sina.weibo known); its answer comes back as an intent with extras "errCode" (int) and "errMsg".
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class WeiboShareSDK {
	private WeiboShareSDK() {
	}

	public static IWeiboShareAPI createWeiboAPI(final Context context, String appKey, boolean forceDownload) {
		return new IWeiboShareAPI() {
			private boolean m_registered;

			public boolean isWeiboAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo("com.sina.weibo", 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			public boolean isWeiboAppSupportAPI() {
				return isWeiboAppInstalled();
			}

			public boolean registerApp() {
				m_registered = isWeiboAppInstalled();
				return m_registered;
			}

			public boolean sendRequest(BaseRequest request) {
				return m_registered;
			}

			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				if (intent == null || !intent.hasExtra("errCode")) return false;
				BaseResponse response = new BaseResponse();
				response.errCode = intent.getIntExtra("errCode", 2);
				response.errMsg = intent.getStringExtra("errMsg");
				handler.onResponse(response);
				return true;
			}
		};
	}
}

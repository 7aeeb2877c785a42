// Stand-in for the WeChat SDK (com.tencent.mm.sdk): the link to WeChat (installed = package com.tencent.mm
// known); its answer comes back as an intent with extras "errCode" (int, BaseResp.ErrCode) and "errStr".
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class WXAPIFactory {
	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			private boolean m_registered;

			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			public boolean isWXAppSupportAPI() {
				return isWXAppInstalled();
			}

			public boolean registerApp(String appId) {
				m_registered = isWXAppInstalled();
				return m_registered;
			}

			public boolean sendReq(BaseReq request) {
				return m_registered;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra("errCode")) return false;
				BaseResp response = new BaseResp();
				response.errCode = intent.getIntExtra("errCode", BaseResp.ErrCode.ERR_OK);
				response.errStr = intent.getStringExtra("errStr");
				handler.onResp(response);
				return true;
			}
		};
	}
}

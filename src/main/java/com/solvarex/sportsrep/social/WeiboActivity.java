/*
 * Shares a web page object with a title, description, default text, link and thumbnail through the
 * Weibo share SDK. onCreate creates and checks the API, registers the app and sends the request at
 * once. Any failure along the way is logged, shown as a toast and ends the activity. Unlike the
 * WeChat sender, this activity stays open after sending. The reply arrives through onNewIntent,
 * where handleWeiboResponse calls onResponse to finish or report an error.
 */
package com.solvarex.sportsrep.social;

import android.app.Activity;
import android.content.Intent;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.cms.API;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;

public class WeiboActivity extends Activity implements IWeiboHandler.Response {
    private static final int THUMB_SIZE = 150;

    public static final String EXTRA_MESSAGE = "android.intent.extra.TEXT";
    public static final String EXTRA_LINK = "social.intent.extra.LINK";
    public static final String EXTRA_MEDIA = "social.intent.extra.MEDIA";
    public static final String EXTRA_TITLE = "social.intent.extra.TITLE";
    public static final String EXTRA_DESCRIPTION = "social.intent.extra.DESCRIPTION";

    private IWeiboShareAPI m_api;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        try {
            // Built with the "weibo" app id from the API settings; registerApp below is called
            // without one.
            m_api = WeiboShareSDK.createWeiboAPI(this, API.getString("weibo"), false);

            if (!m_api.isWeiboAppInstalled()) {
                throw new Exception("App not installed");
            }

            if (!m_api.isWeiboAppSupportAPI()) {
                throw new Exception("API not supported");
            }

            if (!m_api.registerApp()) {
                throw new Exception("Register app failed");
            }

            if (!sendRequest(getIntent().getExtras())) {
                throw new Exception("Send request failed");
            }
        } catch (Exception e) {
            onError(e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The SDK reads the share result from the intent and calls onResponse on this handler.
        m_api.handleWeiboResponse(intent, this);
    }

    private boolean sendRequest(Bundle extras) {
        WebpageObject mediaObject = new WebpageObject();
        // A fresh GUID identifies each shared object.
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = extras.getString(EXTRA_TITLE);
        mediaObject.description = extras.getString(EXTRA_DESCRIPTION);

        mediaObject.defaultText = extras.getString(EXTRA_MESSAGE);

        // The thumbnail comes from EXTRA_MEDIA or, failing that, the app icon.
        mediaObject.setThumbImage(getBitmap(extras.getString(EXTRA_MEDIA)));
        mediaObject.actionUrl = extras.getString(EXTRA_LINK);

        WeiboMessage message = new WeiboMessage();
        message.mediaObject = mediaObject;

        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
        // The send time in milliseconds serves as the transaction id.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.message = message;
        request.packageName = getPackageName();
        return m_api.sendRequest(request);
    }

    @Override
    public void onResponse(BaseResponse response) {
        // Codes other than the three below match no case, so nothing happens and the activity
        // stays open.
        switch (response.errCode) {
            case 0: // ok
                onSuccess();
                break;
            case 1: // canceled
                onCancel();
                break;
            case 2: // failed
                onError(new Exception(response.errMsg));
                break;
        }
    }

    /**
     * Loads the image at THUMB_SIZE when a url is given. It uses the app icon when the url is null
     * or loading returns null.
     */
    private Bitmap getBitmap(String url) {
        Bitmap bmp = null;

        if (url != null) {
            bmp = API.getImage(this, url, THUMB_SIZE, THUMB_SIZE, 18);
        }

        if (bmp == null) {
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        }

        return bmp;
    }

    private void onSuccess() {
        Log.d("Success");
        finish();
    }

    private void onCancel() {
        Log.d("Cancel");
        finish();
    }

    /**
     * Logs the exception, shows its message and finishes the activity in every case.
     */
    private void onError(Exception e) {
        Log.e(e);
        showErrorMessage(e.getMessage(), true);
    }

    private void showErrorMessage(String errorMessage, boolean finish) {
        makeToast(errorMessage);
        if (finish)
            finish();
    }

    private void makeToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

}

/*
 * Shares a link with a title, description and thumbnail to WeChat through the WeChat SDK. It posts
 * to a chat by default, or to Moments when started as the Moments subclass. onCreate first checks
 * that the app is installed and supports the API, and registers the app id. A WXEntryActivity
 * instance handles the SDK's callback intent instead of sending, and onResp maps the error code to
 * finishing or to an error. Every failure is logged and shown as a toast before the activity
 * finishes.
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
import com.solvarex.sportsrep.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

public class WeChatActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Thumbnail width and height in pixels requested from API.getImage.
     */
    private static final int THUMB_SIZE = 150;

    /**
     * Empty subclass; sendRequest tests for it with instanceof to choose the timeline scene.
     */
    public static class Moments extends WeChatActivity {
    }

    public static final String EXTRA_LINK = "android.intent.extra.TEXT";
    public static final String EXTRA_TITLE = "android.intent.extra.SUBJECT";
    public static final String EXTRA_DESCRIPTION = "social.intent.extra.DESCRIPTION";
    public static final String EXTRA_MEDIA = "social.intent.extra.MEDIA";

    private IWXAPI m_api;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        try {
            // The same "wechat" app id from the API settings is used to create the API object and
            // to register it.
            m_api = WXAPIFactory.createWXAPI(this, API.getString("wechat"), true);

            if (!m_api.isWXAppInstalled()) {
                throw new Exception("App not installed");
            }

            if (!m_api.isWXAppSupportAPI()) {
                throw new Exception("API not supported");
            }

            if (!m_api.registerApp(API.getString("wechat"))) {
                throw new Exception("Register app failed");
            }

            // The entry subclass receives replies, so it only handles its intent. The sending path
            // finishes as soon as sendReq returns true, without waiting for a reply.
            if (this instanceof WXEntryActivity) {
                onNewIntent(getIntent());
            } else if (sendRequest(getIntent().getExtras())) {
                finish();
            } else {
                throw new Exception("Send request failed");
            }
        } catch (Exception e) {
            onError(e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        m_api.handleIntent(intent, this);
    }

    private boolean sendRequest(Bundle extras) {
        WXWebpageObject mediaObject = new WXWebpageObject();
        mediaObject.webpageUrl = extras.getString(EXTRA_LINK);

        WXMediaMessage message = new WXMediaMessage(mediaObject);
        message.title = extras.getString(EXTRA_TITLE);
        message.description = extras.getString(EXTRA_DESCRIPTION);

        // The thumbnail comes from EXTRA_MEDIA or, failing that, the app icon.
        message.thumbData =  Util.bmpToByteArray(getBitmap(extras.getString(EXTRA_MEDIA)), false);

        SendMessageToWX.Req request = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the transaction id.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.message = message;
        request.scene = (this instanceof Moments) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        return m_api.sendReq(request);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // We only send messages to WeChat, no requests are expected
        throw new UnsupportedOperationException();
    }

    @Override
    public void onResp(BaseResp response) {
        switch (response.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                onSuccess();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                onCancel();
                break;
            default:
                // Any code other than success or user cancel counts as an error, with the SDK's
                // message as the toast text.
                onError(new Exception(response.errStr));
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

/*
 * Shows a web page full-screen in a dialog with no title bar. The setters only store values.
 * onStart appends those values to the page url as query parameters and loads the result into the
 * WebView, so values set after the dialog has started are not sent until its next start.
 */
package com.facebook.android.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.ext.webkit.DefaultWebViewClient;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

/**
 * Dialog showing the Facebook comments of an article. The page at the given url hosts the comments
 * plugin, which reads its settings (app_id, href, width, num_posts, mobile) from the query string.
 */
public class FbCommentsBox extends Dialog
{
	private final String m_page;
	private String m_appId;
	private String m_url;
	private int m_width;
	private int m_numPosts;
	private boolean m_mobile;
	private WebView m_webview;

	public FbCommentsBox(Activity activity, String url) {
		super(activity);
		m_page = url;
		// Window features must be requested before setContentView; requesting one after content is
		// set makes the framework throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_webview = new WebView(activity);
		m_webview.getSettings().setJavaScriptEnabled(true);
		m_webview.setWebViewClient(new DefaultWebViewClient(true));
		setContentView(m_webview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setApplicationId(String appId) {
		m_appId = appId;
	}

	public void setUrl(String url) {
		m_url = url;
	}

	public void setWidth(int width) {
		m_width = width;
	}

	public void setNumPosts(int numPosts) {
		m_numPosts = numPosts;
	}

	public void setMobile(boolean mobile) {
		m_mobile = mobile;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// buildUpon keeps any query already in the page url and appends to it. app_id and href are
		// left out when null, but width, num_posts and mobile are always sent, so unset values go
		// out as width=0&num_posts=0&mobile=0.
		Uri.Builder page = Uri.parse(m_page).buildUpon();
		if (m_appId != null) page.appendQueryParameter("app_id", m_appId);
		if (m_url != null) page.appendQueryParameter("href", m_url);
		page.appendQueryParameter("width", "" + m_width);
		page.appendQueryParameter("num_posts", "" + m_numPosts);
		page.appendQueryParameter("mobile", m_mobile ? "1" : "0");
		m_webview.loadUrl(page.build().toString());
	}
}

/*
 * Shows a Ligatus affiliation advert in a JavaScript-enabled WebView built in the constructor.
 * load appends the placement id to the base URL, so placement 123 requests BASE_URL followed by
 * 123.
 */
package com.solvarex.sportsrep.advert;

import android.content.Context;
import android.ext.webkit.DefaultWebViewClient;
import android.view.View;
import android.webkit.WebView;

public class LigatusAdvertView extends AffiliationAdvertView {
	public static final String DEFAULT_PLACEMENT_ID="YOUR_LIGATUS_PLACEMENT_ID";
	private static final String BASE_URL="http://a.ligatus.com/?ids=";
	private WebView m_adview;
	
// Public methods
	public LigatusAdvertView(Context context) {
		super(context,44,"Ligatus");
// Set-up ad view
		m_adview=new WebView(context);
		m_adview.getSettings().setJavaScriptEnabled(true);
		m_adview.setWebViewClient(new DefaultWebViewClient(false));
	}
	public static void getDefaultParams(String[] params,int type) {
		params[0]=DEFAULT_PLACEMENT_ID;
		params[1]=null;
	}
// Protected methods
	protected View getView() {
		return m_adview;
	}
	protected void load(String placementId,String key) {
		m_adview.loadUrl(BASE_URL+placementId);
	}
}

/*
 * Shows an affiliation ad in a WebView with JavaScript enabled. The constructor builds and
 * configures the view, and load navigates it to the string passed as the adspace id.
 */
package com.solvarex.sportsrep.advert;

import android.content.Context;
import android.ext.webkit.DefaultWebViewClient;
import android.view.View;
import android.webkit.WebView;

public class GenericAdvertView extends AffiliationAdvertView
{
    // <-- ########## Constants ############################################# -->

    public static final String DEFAULT_SMARTPHONE_URL = "http://adstatic.example/html/advertising/smartphone.html";
    public static final String DEFAULT_TABLET_URL = "http://adstatic.example/html/advertising/tablet.html";

    // <-- ########## Instance variables ##################################### -->

    private WebView m_adview;

    // <-- ########## Class constructor ###################################### -->

    public GenericAdvertView(Context context)
    {
        // Registered under GENERIC, but its only constructor takes a Context, so only
        // createAffiliationAdvertView can build it; the Activity-based factory falls back for this
        // id.
        super(context, AdvertView.GENERIC, "GenericLinks");

        // Create view
        m_adview = new WebView(context);
        m_adview.getSettings().setJavaScriptEnabled(true);
        m_adview.setWebViewClient(new DefaultWebViewClient(false));
    }

    // <-- ########## Default parameters ##################################### -->

    public static void getDefaultParams(String[] params, int type)
    {
        // Ids
        params[0] = DEFAULT_SMARTPHONE_URL;
        // params[0] is the smartphone address for every type, and there is no second parameter.
        params[1] = null;
    }

    // <-- ########## View management ######################################## -->

    @Override
    protected View getView()
    {
        return m_adview;
    }

    // <-- ########## Advert loading ######################################## -->

    @Override
    protected void load(String adspaceId, String keywords)
    {
        // The adspace id is loaded directly as the page address, and keywords are not sent.
        m_adview.loadUrl(adspaceId);
    }
}

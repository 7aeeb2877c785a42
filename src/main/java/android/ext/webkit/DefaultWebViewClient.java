package android.ext.webkit;

import android.ext.app.Activity;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Routes links either into this WebView or out through Activity.platformRequest; m_loading is true
 * between page start and page finish.
 */
public class DefaultWebViewClient extends WebViewClient {

    private boolean m_loading = false;
    private boolean m_local;

    public DefaultWebViewClient(boolean local) {
        m_local = local;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        m_loading = true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        m_loading = false;
    }

    private boolean isLoading() {
        return m_loading;
    }

    private static final String[] RESOURCES_EXTENSIONS = {
        ".jpg", ".jpeg", ".png", ".gif", ".ico", ".js", ".css"
    };

    /**
     * Plain case-sensitive suffix test, so "a.PNG" or "a.png?x=1" count as non-resources.
     */
    private static final boolean isResource(String url) {
        boolean result = false;
        for (String ext : RESOURCES_EXTENSIONS) {
            if (url.endsWith(ext)) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        // With no page load in progress, a load other than an image, script or style sheet is
        // treated as a navigation this client was not asked about. It is routed through
        // shouldOverrideUrlLoading, and the WebView stops if that handed it off.
        if (!isLoading() && !isResource(url)) {
            Log.w("Calling shouldOverrideUrlLoading(" + url + ")");
            if (shouldOverrideUrlLoading(view, url)) {
                view.stopLoading();
            }
        }
    }

    /**
     * Ignores the URL by default; subclasses can decide per URL.
     */
    public boolean shouldOpenUrlLocally(String url) {
        return m_local;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean result;
        // The "http" prefix also matches "https". Returning false lets the WebView load the URL;
        // true means it went to platformRequest instead.
        if (url.startsWith("http") && shouldOpenUrlLocally(url)) {
            result = false;
        } else {
            Activity.platformRequest(view.getContext(), url);
            result = true;
        }
        return result;
    }
}

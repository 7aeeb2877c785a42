package android.ext.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.ext.app.Activity;
import android.ext.text.Html;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows HTML text. By default it is rendered in this TextView, with links styled and clicked
 * through the UrlHandler and inline images loaded through the ImageHandler. With setUseWebView
 * a WebView placed right after this view in its parent shows the same HTML instead, and this view
 * is hidden; a view with no parent yet renders the HTML itself.
 */
public class WebTextView extends TextView {
	
	public interface UrlHandler {
		
		void updateDrawState(TextPaint ds, String url);
		
		/**
		 * Returns false to let the URL open in a viewer.
		 */
		boolean onClick(String url);
	}
	
	public interface ImageHandler {
		
		/**
		 * Returns the URL to load, and may set the bounds the image takes in the text.
		 */
		String updateUrl(String url, Rect outBounds);
		
		Drawable getDrawable(String url);
	}
	
	private static final Pattern IMG_SRC = Pattern.compile("(<img\\b[^>]*?\\bsrc=\")([^\"]*)(\"[^>]*>)", Pattern.CASE_INSENSITIVE);
	private static final Pattern A_HREF = Pattern.compile("<a\\b[^>]*?\\bhref=\"([^\"]*)\"[^>]*>", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Every WebView made by a WebTextView, until cleanup releases it.
	 */
	private static final ArrayList<WebView> s_webViews = new ArrayList<WebView>();
	
	private boolean m_useWebView;
	private UrlHandler m_urlHandler;
	private ImageHandler m_imageHandler;
	private WebView m_webView;
	private String m_html;
	private ArrayList<Drawable> m_drawables;
	
	public WebTextView(Context context) {
		super(context);
	}
	
	public WebTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WebTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Destroys the WebViews whose activity is finishing or gone.
	 */
	public static void cleanup() {
		synchronized (s_webViews) {
			for (int i = s_webViews.size() - 1; i >= 0; i--) {
				WebView webView = s_webViews.get(i);
				Context context = webView.getContext();
				while (context instanceof ContextWrapper && !(context instanceof android.app.Activity)) {
					context = ((ContextWrapper) context).getBaseContext();
				}
				if (!(context instanceof android.app.Activity)
						|| ((android.app.Activity) context).isFinishing()
						|| ((android.app.Activity) context).isDestroyed()) {
					if (webView.getParent() instanceof ViewGroup) {
						((ViewGroup) webView.getParent()).removeView(webView);
					}
					webView.destroy();
					s_webViews.remove(i);
				}
			}
		}
	}
	
	public void setUseWebView(boolean useWebView) {
		if (m_useWebView != useWebView) {
			m_useWebView = useWebView;
			if (!useWebView && m_webView != null) {
				if (m_webView.getParent() instanceof ViewGroup) {
					((ViewGroup) m_webView.getParent()).removeView(m_webView);
				}
				setVisibility(View.VISIBLE);
			}
			if (m_html != null) {
				setText(m_html);
			}
		}
	}
	
	public void setUrlHandler(UrlHandler handler) {
		m_urlHandler = handler;
	}
	
	public void setImageHandler(ImageHandler handler) {
		m_imageHandler = handler;
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		// Also called from the TextView constructor, before the fields of this class exist.
		if (!(text instanceof String)) {
			if (text == null) {
				m_html = null;
				releaseDrawables();
				if (m_webView != null) {
					m_webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
				}
			}
			super.setText(text, type);
			return;
		}
		
		m_html = (String) text;
		releaseDrawables();
		if (m_useWebView && getParent() instanceof ViewGroup) {
			showWebView(m_html);
			super.setText("", type);
		} else {
			Spanned spanned = toSpanned(m_html);
			super.setText(spanned, BufferType.SPANNABLE);
			// Only text with links needs the link movement, which also makes the view clickable.
			if (spanned.getSpans(0, spanned.length(), LinkSpan.class).length > 0
					&& !(getMovementMethod() instanceof LinkMovementMethod)) {
				setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}
	
	private void releaseDrawables() {
		if (m_drawables != null) {
			for (Drawable d : m_drawables) {
				d.setCallback(null);
			}
			m_drawables.clear();
		}
	}
	
	private Spanned toSpanned(String html) {
		@SuppressWarnings("deprecation")
		Spanned spanned = (Build.VERSION.SDK_INT >= 24)
			? android.text.Html.fromHtml(html, android.text.Html.FROM_HTML_MODE_LEGACY, IMAGE_GETTER, null)
			: android.text.Html.fromHtml(html, IMAGE_GETTER, null);
		SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
		for (URLSpan span : builder.getSpans(0, builder.length(), URLSpan.class)) {
			int start = builder.getSpanStart(span);
			int end = builder.getSpanEnd(span);
			int flags = builder.getSpanFlags(span);
			builder.removeSpan(span);
			builder.setSpan(new LinkSpan(span.getURL()), start, end, flags);
		}
		// fromHtml ends paragraphs with blank lines; the trailing ones are dropped.
		int end = builder.length();
		while (end > 0 && Character.isWhitespace(builder.charAt(end - 1))) {
			end--;
		}
		builder.delete(end, builder.length());
		return builder;
	}
	
	private final android.text.Html.ImageGetter IMAGE_GETTER = new android.text.Html.ImageGetter() {
		
		@Override
		public Drawable getDrawable(String source) {
			Rect bounds = new Rect();
			String url = (m_imageHandler != null) ? m_imageHandler.updateUrl(source, bounds) : source;
			Drawable d = (m_imageHandler != null) ? m_imageHandler.getDrawable(url) : null;
			if (d == null) {
				d = new ColorDrawable(Color.TRANSPARENT);
			}
			if (bounds.isEmpty()) {
				bounds.set(0, 0, Math.max(d.getIntrinsicWidth(), 1), Math.max(d.getIntrinsicHeight(), 1));
			}
			// Images wider than the text are scaled down to its width.
			int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
			if (width > 0 && bounds.width() > width) {
				bounds.set(0, 0, width, bounds.height() * width / bounds.width());
			}
			d.setBounds(bounds);
			d.setCallback(WebTextView.this);
			if (m_drawables == null) {
				m_drawables = new ArrayList<Drawable>();
			}
			m_drawables.add(d);
			return d;
		}
	};
	
	@Override
	protected boolean verifyDrawable(Drawable who) {
		return (m_drawables != null && m_drawables.contains(who)) || super.verifyDrawable(who);
	}
	
	@Override
	public void invalidateDrawable(Drawable drawable) {
		// Image spans have bounds relative to their place in the text, so the whole view redraws.
		if (m_drawables != null && m_drawables.contains(drawable)) {
			invalidate();
		} else {
			super.invalidateDrawable(drawable);
		}
	}
	
	private boolean onUrlClick(String url) {
		if (m_urlHandler == null || !m_urlHandler.onClick(url)) {
			Activity.platformRequest(getContext(), url);
		}
		return true;
	}
	
	private class LinkSpan extends ClickableSpan {
		
		private final String m_url;
		
		LinkSpan(String url) {
			m_url = url;
		}
		
		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			if (m_urlHandler != null) {
				m_urlHandler.updateDrawState(ds, m_url);
			}
		}
		
		@Override
		public void onClick(View widget) {
			onUrlClick(m_url);
		}
	}
	
	// [start] web view mode
	
	private void showWebView(String html) {
		if (m_webView == null) {
			m_webView = new WebView(getContext());
			m_webView.setBackgroundColor(Color.TRANSPARENT);
			m_webView.setWebViewClient(new WebViewClient() {
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return onUrlClick(url);
				}
			});
			synchronized (s_webViews) {
				s_webViews.add(m_webView);
			}
		}
		if (m_webView.getParent() == null && getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) getParent();
			parent.addView(m_webView, parent.indexOfChild(this) + 1, getLayoutParams());
		}
		setVisibility(View.GONE);
		
		m_webView.loadDataWithBaseURL(null, toPage(html), "text/html", "utf-8", null);
	}
	
	private String toPage(String html) {
		float density = getResources().getDisplayMetrics().density;
		String body = rewriteImages(rewriteLinks(html), density);
		return "<html><head><meta name=\"viewport\" content=\"width=device-width\"/><style>"
			+ "body{margin:0;font-size:" + (getTextSize() / density) + "px;color:" + Html.getColor(getCurrentTextColor()) + ";}"
			+ "a{color:" + Html.getColor(getLinkTextColors().getDefaultColor()) + ";}"
			+ "img{max-width:100%;height:auto;}"
			+ "</style></head><body>" + body + "</body></html>";
	}
	
	/**
	 * The UrlHandler's link styling, given as inline CSS on each anchor.
	 */
	private String rewriteLinks(String html) {
		if (m_urlHandler == null) {
			return html;
		}
		Matcher m = A_HREF.matcher(html);
		StringBuffer buf = new StringBuffer();
		while (m.find()) {
			TextPaint ds = new TextPaint(getPaint());
			ds.bgColor = 0;
			ds.setColor(getLinkTextColors().getDefaultColor());
			ds.setUnderlineText(true);
			m_urlHandler.updateDrawState(ds, m.group(1));
			String style = "color:" + Html.getColor(ds.getColor()) + ";"
				+ (ds.isUnderlineText() ? "" : "text-decoration:none;")
				+ (ds.bgColor != 0 ? "background-color:" + Html.getColor(ds.bgColor) + ";" : "");
			String tag = m.group();
			m.appendReplacement(buf, Matcher.quoteReplacement(tag.substring(0, tag.length() - 1) + " style=\"" + style + "\">"));
		}
		m.appendTail(buf);
		return buf.toString();
	}
	
	/**
	 * Each image source goes through the ImageHandler, and its bounds become the image size.
	 */
	private String rewriteImages(String html, float density) {
		if (m_imageHandler == null) {
			return html;
		}
		Matcher m = IMG_SRC.matcher(html);
		StringBuffer buf = new StringBuffer();
		while (m.find()) {
			Rect bounds = new Rect();
			String url = m_imageHandler.updateUrl(m.group(2), bounds);
			String size = bounds.isEmpty() ? ""
				: " width=\"" + (int) (bounds.width() / density) + "\" height=\"" + (int) (bounds.height() / density) + "\"";
			String tag = m.group(1) + url + m.group(3);
			m.appendReplacement(buf, Matcher.quoteReplacement(tag.substring(0, tag.length() - 1).replaceAll("/$", "") + size + "/>"));
		}
		m.appendTail(buf);
		return buf.toString();
	}
	
	// [end] web view mode
}

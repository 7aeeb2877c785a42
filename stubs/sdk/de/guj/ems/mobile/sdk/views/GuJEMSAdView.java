// Stand-in for the G+J EMS ad SDK (de.guj.ems.mobile.sdk): a banner view. No ad server is
// reachable, so each view reports onAdEmpty once, on the main looper after it is built.
package de.guj.ems.mobile.sdk.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import de.guj.ems.mobile.sdk.controllers.IOnAdEmptyListener;
import de.guj.ems.mobile.sdk.controllers.IOnAdErrorListener;
import de.guj.ems.mobile.sdk.controllers.IOnAdSuccessListener;

import java.util.Map;

public class GuJEMSAdView extends View implements ViewTreeObserver.OnGlobalLayoutListener {
	private IOnAdSuccessListener m_successListener;
	private IOnAdEmptyListener m_emptyListener;
	private IOnAdErrorListener m_errorListener;

	public GuJEMSAdView(Context context, Map<String, String> attributes, String[] keywords, String[] negativeKeywords, int layoutResId) {
		super(context);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (m_emptyListener != null) m_emptyListener.onAdEmpty();
			}
		});
	}

	public void setOnAdSuccessListener(IOnAdSuccessListener listener) {
		m_successListener = listener;
	}

	public void setOnAdEmptyListener(IOnAdEmptyListener listener) {
		m_emptyListener = listener;
	}

	public void setOnAdErrorListener(IOnAdErrorListener listener) {
		m_errorListener = listener;
	}

	@Override
	public void onGlobalLayout() {
	}
}

/*
 * Drives the show from the main looper. flip either reloads the flow in the background or advances
 * to the next picture and fetches it, and when either task ends scheduleFlip posts the next flip
 * after the flipping delay. m_loading keeps one task running at a time, m_paused stops
 * rescheduling, and m_generation lets stop() discard results of tasks still running. In activity
 * mode two stacked image views trade places for each picture so the new one fades in over the old.
 */
package com.solvarex.sportsrep.dreams;

import android.content.Context;
import android.content.res.Configuration;
import android.ext.os.AsyncTask;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Media;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;

import java.util.ArrayList;

/**
 * Slideshow of the pictures of a tag's flow. Every flipping delay the next picture is loaded at
 * screen size; the flow itself is loaded again once the refresh delay has passed (0: never).
 * Built with an activity, it fills the activity with cross-fading pictures and their titles;
 * built with a context alone, it only hands each picture to its Listener.
 */
public class SlideShow {

	public interface Listener {
		void onImageChanged(Bitmap bmp);
	}

	public interface Activity {
		void fitsSystemWindows(View view);
	}

	private static final int FADE_DURATION = 1000;

	private final Context m_context;
	private final Handler m_handler = new Handler(Looper.getMainLooper());

	private Tag m_tag;
	private int m_size = 10;
	private int m_flippingDelay = 5000;
	private int m_refreshDelay;
	private boolean m_cache;
	private boolean m_interactive;
	private String m_source;
	private Listener m_listener;

	private ArrayList<News> m_flow = new ArrayList<News>();
	/**
	 * -1 means no picture of the current flow has been shown yet; resume then flips at once
	 * instead of after a full delay.
	 */
	private int m_index = -1;
	private long m_loaded;
	private boolean m_started, m_paused, m_loading;
	// Bumped by stop(), so the results of earlier tasks are dropped
	private int m_generation;

	// Activity mode
	private ImageView m_front, m_back;
	private TextView m_title;

	private final Runnable m_flip = new Runnable() {
		@Override
		public void run() {
			flip();
		}
	};

	public SlideShow(Context context) {
		m_context = context;
	}

	public SlideShow(android.app.Activity host, Activity callbacks) {
		m_context = host;

		FrameLayout frame = new FrameLayout(host);
		frame.setBackgroundColor(Color.BLACK);
		// Added first, the back view lies under the front; crossFade swaps the two references and
		// raises the new front.
		m_back = newImageView(frame);
		m_front = newImageView(frame);

		m_title = new TextView(host);
		m_title.setTextColor(Color.WHITE);
		m_title.setShadowLayer(4, 0, 1, Color.BLACK);
		int padding = (int) (16 * host.getResources().getDisplayMetrics().density);
		m_title.setPadding(padding, padding, padding, padding);
		frame.addView(m_title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap drops the pending flip and flips now; flip itself returns at once while a
				// task is still running.
				if (m_interactive && m_started) {
					m_handler.removeCallbacks(m_flip);
					flip();
				}
			}
		});

		host.setContentView(frame);
		callbacks.fitsSystemWindows(m_title);
	}

	private ImageView newImageView(FrameLayout frame) {
		ImageView view = new ImageView(m_context);
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return view;
	}

	public void setTag(Tag tag) {
		m_tag = tag;
	}

	public void setSize(int size) {
		m_size = size;
	}

	public void setFlippingDelay(int delay) {
		m_flippingDelay = delay;
	}

	public void setRefreshDelay(int delay) {
		m_refreshDelay = delay;
	}

	public void setCache(boolean cache) {
		m_cache = cache;
	}

	public void setInteractive(boolean interactive) {
		m_interactive = interactive;
	}

	public void setSource(String source) {
		m_source = source;
	}

	public void setListener(Listener listener) {
		m_listener = listener;
	}

	public void start() {
		if (!m_started) {
			m_started = true;
			flip();
		}
	}

	public void stop() {
		m_started = false;
		m_loading = false;
		m_generation++;
		m_handler.removeCallbacks(m_flip);
	}

	public void pause() {
		m_paused = true;
		m_handler.removeCallbacks(m_flip);
	}

	public void resume() {
		m_paused = false;
		// While a task runs, its end schedules the next flip, so nothing is posted here.
		if (m_started && !m_loading) {
			m_handler.removeCallbacks(m_flip);
			m_handler.postDelayed(m_flip, m_index < 0 ? 0 : m_flippingDelay);
		}
	}

	/**
	 * The screen size changed: the current picture is loaded again at the new size.
	 */
	public void onConfigurationChanged(Configuration config) {
		// The current picture is fetched again at the new display size, and the end of that task
		// reschedules the flip.
		if (m_started && !m_loading && m_index >= 0 && m_index < m_flow.size()) {
			m_handler.removeCallbacks(m_flip);
			showImage(m_flow.get(m_index));
		}
	}

	private void flip() {
		if (!m_started || m_loading) return;
		// With a refresh delay of 60000 and the last load at time t, any flip at t + 60000 or
		// later reloads instead of advancing; a delay of 0 never goes stale.
		boolean stale = m_refreshDelay > 0 && System.currentTimeMillis() - m_loaded >= m_refreshDelay;
		if (m_flow.isEmpty() || stale) {
			loadFlow();
		} else {
			// Wraps after the last picture: with 3 pictures the index runs 0, 1, 2, 0.
			m_index = (m_index + 1) % m_flow.size();
			showImage(m_flow.get(m_index));
		}
	}

	private void scheduleFlip() {
		m_loading = false;
		// m_loading is cleared either way, but while paused no flip is posted; resume posts it
		// later.
		if (m_started && !m_paused) {
			m_handler.postDelayed(m_flip, m_flippingDelay);
		}
	}

	private void loadFlow() {
		m_loading = true;
		// Captured so that a task finishing after stop() finds a different generation and leaves
		// the state alone.
		final int generation = m_generation;
		new AsyncTask<ArrayList<News>>(m_context) {
			@Override
			protected void doInBackground() throws Exception {
				ArrayList<News> pictures = new ArrayList<News>();
				for (News news : API.getFlow(getContext(), m_tag, 1, 0, m_size, false, m_source)) {
					if (news != null && news.medias != null && !news.medias.isEmpty() && news.medias.get(0).isImage()) {
						pictures.add(news);
					}
				}
				publishProgress(pictures);
			}

			@Override
			protected void onProgressUpdate(ArrayList<News> pictures) {
				// An empty result leaves the old pictures and index in place.
				if (generation == m_generation && !pictures.isEmpty()) {
					m_flow = pictures;
					m_index = -1;
					m_loaded = System.currentTimeMillis();
				}
			}

			@Override
			protected void onPostExecute() {
				if (generation != m_generation) return;
				// A -1 index with a non-empty flow means this load supplied new pictures, so the
				// first one is shown at once.
				if (!m_flow.isEmpty() && m_index < 0) {
					m_index = 0;
					showImage(m_flow.get(0));
				} else {
					// Failed or empty: the old pictures go on, or the load is tried again later
					m_loaded = System.currentTimeMillis();
					scheduleFlip();
				}
			}
		}.execute();
	}

	private void showImage(final News news) {
		m_loading = true;
		final int generation = m_generation;
		DisplayMetrics metrics = m_context.getResources().getDisplayMetrics();
		final int width = metrics.widthPixels;
		final int height = metrics.heightPixels;
		final Media media = news.medias.get(0);
		new AsyncTask<Bitmap>(m_context) {
			@Override
			protected void doInBackground() throws Exception {
				int flags = API.FLAG_CROP | (m_cache ? API.FLAG_CACHE : 0);
				publishProgress(API.getImage(getContext(), media.url, width, height, flags));
			}

			@Override
			protected void onProgressUpdate(Bitmap bmp) {
				if (generation == m_generation && bmp != null) {
					// m_front is null when the show is built with a context alone, so only the
					// listener gets the picture.
					if (m_front != null) {
						crossFade(bmp, media.title != null ? media.title : news.title);
					}
					if (m_listener != null) {
						m_listener.onImageChanged(bmp);
					}
				}
			}

			@Override
			protected void onPostExecute() {
				// Scheduled whether or not a bitmap arrived, so a null picture does not halt the
				// show.
				if (generation == m_generation) scheduleFlip();
			}
		}.execute();
	}

	private void crossFade(Bitmap bmp, String title) {
		ImageView view = m_back;
		m_back = m_front;
		m_front = view;

		m_front.setImageBitmap(bmp);
		m_front.bringToFront();
		m_title.bringToFront();
		// Starting transparent above the previous picture, the new front fades in over
		// FADE_DURATION ms while the old one stays visible beneath it.
		m_front.setAlpha(0f);
		m_front.animate().alpha(1f).setDuration(FADE_DURATION);
		m_title.setText(title);
	}
}

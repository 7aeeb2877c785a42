/*
 * Plays one news video full screen in landscape, with rate, share and save actions above the
 * player. When the user is not premium and the player is not capping, a video interstitial opens
 * first and its result decides whether playback starts or the screen closes. On completion the
 * next video is found, either from the tag's flow or from the saved news, cached in m_next and
 * offered as a card; tapping it stops the player and restarts the same start path with the new
 * item.
 */
package com.solvarex.sportsrep;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.ext.os.AsyncTask;
import android.ext.os.ParcelableReference;
import android.ext.support.DisplayCompat;
import android.ext.text.format.DateUtils;
import android.ext.widget.ImageViewUtils;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Advert;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.stats.Stats;
import com.solvarex.sportsrep.widget.VideoController;
import com.solvarex.sportsrep.widget.VideoPlayer;

import java.util.ArrayList;
import java.util.Iterator;

public class VideoActivity extends BaseActivity implements BaseActivity.NewsObserver,
		VideoController.OnVisibilityChangeListener, VideoPlayer.OnCompletionListener, VideoPlayer.OnErrorListener {
	/**
	 * Used both to launch the interstitial and to recognise its result in onActivityResult.
	 */
	private static final int INTERSTITIAL_REQUEST_CODE = 1234;

	private Tag m_tag;
	/**
	 * Current item; replaced when advancing to the next video, which is why it is saved and
	 * restored across recreation.
	 */
	private News m_news;
	private int m_index;

	private VideoPlayer m_player;
	/**
	 * Preview view taken out of the layout on the first start and handed to the player on each
	 * playVideo.
	 */
	private View m_preview;
	/**
	 * Cached next item, filled by withNextVideo and cleared once it becomes current, so the next
	 * lookup is made relative to the new m_news.
	 */
	private News m_next;

	@Override
	protected void onCreate(Bundle savedState, Object[] args) {
		setWindowAnimations(R.anim.none, R.anim.zoom_enter, R.anim.zoom_exit, R.anim.none);
		// Callers pass args as tag, index, news in that order.
		m_tag = (Tag)args[0];
		m_index = (Integer)args[1];
		// Saved state wins over args so that a recreated screen resumes the video reached by
		// advancing, not the one first passed in.
		if (savedState != null)
			m_news = savedState.getParcelable("currentNews");
		else
			m_news = (News)args[2];
		
		setContentView(R.layout.video);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		m_player = (VideoPlayer)findViewById(R.id.player);
		m_player.getVideoController().setOnVisibilityChangeListener(this);
		m_player.getVideoController().setPrevNextListeners(null, this);
		m_player.setOnCompletionListener(this);
		m_player.setOnErrorListener(this);
		
		findViewById(R.id.home_as_up).setOnClickListener(this);
		findViewById(R.id.rate).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		
		if (isLandscape()) {
			setNavigationBarVisibility(false);
			fitsSystemWindows(findViewById(R.id.buttons), m_player.getVideoController());
		}
		
		setupActions();
		startVideo();
		registerNewsObserver(this);
	}

	@Override
	protected void onPause() {
		pauseVideo();
		super.onPause();
	}
	
	@Override
	protected void onResume(boolean fromLockScreen) {
		// Actions are recomputed on resume because m_news may have changed while the screen was
		// away.
		setupActions();
		showController();
		super.onResume(fromLockScreen);
	}

	@Override
	protected void onDestroy() {
		unregisterNewsObserver(this);
		stopVideo();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The navigation bar is hidden on every configuration change, unlike onCreate, which only
		// does so in landscape.
		setNavigationBarVisibility(false);
		fitsSystemWindows(findViewById(R.id.buttons), m_player.getVideoController());
		super.onConfigurationChanged(newConfig);
		setupActions();
	}

	private void setupActions() {
		// actions are hidden when playing from the saved news list (tag -1002)
		setupAction(R.id.rate, m_news.isRateable() && m_tag.id != -1002);
		setupAction(R.id.share, m_news.isShareable() && m_tag.id != -1002);
		setupAction(R.id.save, m_news.isSaveable() && m_tag.id != -1002);
	}

	private void setupAction(int id, boolean enabled) {
		TextView view = (TextView)findViewById(id);
		// Text size is reset in pixels from the dimension each time, so it follows the current
		// configuration after rotation.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.abc_text_size_subtitle_material_toolbar));
		view.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	private void startActivityForResult(Class<?> cls, Object arg0) {
		Intent intent = new Intent(this, cls);
		intent.putExtra("arg0", new ParcelableReference(this, arg0));
		startActivityForResult(intent, INTERSTITIAL_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode)  {
			case INTERSTITIAL_REQUEST_CODE:
				switch (resultCode) {
					// This result code starts playback just like RESULT_OK; codes not listed here
					// leave the player idle.
					case -2:
						playVideo();
						break;
					case RESULT_OK:
						playVideo();
						break;
					case RESULT_CANCELED:
						// Cancelling the interstitial closes the screen, so the video is never
						// played.
						finish();
						break;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void startVideo() {
		// A non-video item shows an error instead of starting anything.
		if (!m_news.isVideo())
			showErrorMessage(getString(android.R.string.VideoView_error_text_unknown), true);
		else {
			readNews(m_news);
			Stats.onOpenVideo(m_news, m_tag);
			
			// The preview is detached only once; on later starts for the next video its parent is
			// already gone and getParent() would return null.
			if (m_preview == null) {
				m_preview = findViewById(R.id.preview);
				((ViewGroup)m_preview.getParent()).removeView(m_preview);
				m_preview.setOnClickListener(this);
			}

			boolean showAd = false;
			// When an ad is launched playVideo is deferred until onActivityResult; otherwise it
			// starts here at once.
			if (!isPremium() && !VideoPlayer.isCapping()) {
				ArrayList<Advert> interstitials = API.filterAdverts(this, m_news.adverts, "VideoInterstitial");
				if (interstitials != null && interstitials.size() > 0) {
					hideProgress();
					startActivityForResult(InterstitialActivity.class, interstitials);
					showAd = true;
				}
			}
			if (!showAd) {
				playVideo();
			}
		}
	}
	
	private void playVideo() {
		// Plays the first media link, so medias must not be empty.
		m_player.start(m_news.medias.get(0).link, m_preview);
	}

	private void pauseVideo() {
		m_player.pause();
		m_player.getVideoController().show(0);
	}

	private void stopVideo() {
		m_player.stop();
	}

	private void showController() {
		m_player.getVideoController().show();
	}

	private void hideController() {
		m_player.getVideoController().hide();
	}

	private void showProgress() {
		m_player.showProgress();
	}

	private void hideProgress() {
		m_player.hideProgress();
	}

	private void fadeIn(View view) {
		// The visibility check keeps the animation from replaying on a view that is already in
		// that state.
		if (view.getVisibility() != View.VISIBLE) {
			view.setVisibility(View.VISIBLE);
			view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
		}
	}

	private void fadeOut(View view) {
		if (view.getVisibility() == View.VISIBLE) {
			view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
			view.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onSystemUiVisibilityChange(int visibility) {
		boolean shown = m_player.getVideoController().isShowing();
		// Keeps the buttons bar and the controller in step with the system UI: both shown, or both
		// hidden.
		if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
			fadeIn(findViewById(R.id.buttons));
			if (!shown) showController();
		} else {
			fadeOut(findViewById(R.id.buttons));
			if (shown) hideController();
		}
	}
	
	@Override
	public void onVisibilityChanged(View view, int visibility) {
		setNavigationBarVisibility(visibility == View.VISIBLE);
	}

	@Override
	public void onCompletion() {
		Stats.onVideoCompleted(m_news);

		// After completion the preview is loaded with the finished item's image at the preview's
		// own layout size.
		if (m_preview != null) {
			int previewWidth = m_preview.getLayoutParams().width;
			int previewHeight = m_preview.getLayoutParams().height;
			ImageView imageView = (ImageView)m_preview.findViewById(R.id.img);
			String url = API.getImageUrl(this, m_news.medias.get(0).url, previewWidth, previewHeight, 2);
			ImageViewUtils.setImageBitmap(imageView, url, false);
		}
		
		showNextVideo();
	}

	@Override
	public void onError(String message) {
		showErrorMessage(message, true);
	}
	
	@Override
	protected boolean onClick(int id) {
		boolean handled = true;
		// Any click shows the controller, including ids that end up unhandled.
		showController();
		switch (id) {
			case R.id.rate:
				if (m_news != null) {
					pauseVideo();
					startActivity(MoodsActivity.class, m_news);
				}
				break;
			case R.id.save:
				if (m_news != null) {
					saveNews(m_news);
					Stats.onSaveNews(m_news);
					makeToast(getString(R.string.news_saved));
				}
				break;
			case R.id.share:
				if (m_news != null) {
					pauseVideo();
					startActivity(ShareActivity.class, m_news);
				}
				break;
			// Clicks on the card's background are consumed without action.
			case R.id.dialog:
				break;
			case R.id.preview:
				hideNextVideo(true);
				break;
			case R.id.dialog_content:
			// Advancing stops the player, hides the card without fading, shows progress, then
			// starts the cached or fetched next item.
			case R.id.next:
				stopVideo();
				hideNextVideo(false);
				showProgress();
				startNextVideo();
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}

	private void populateView(View view, News news) {
		// On tablets the card scales to a third of the real screen height, keeping the aspect
		// ratio; for example 320x180 on a 1200 px high screen gives height 400 and width
		// 320*400/180 = 711.
		int width = getResources().getDimensionPixelSize(R.dimen.video_preview_width);
		int height = getResources().getDimensionPixelSize(R.dimen.video_preview_height);
		
		if (isTablet()) {
			DisplayMetrics displayMetrics = DisplayCompat.getRealMetrics(this);
			int scaledHeight = displayMetrics.heightPixels / 3;
			width = width * scaledHeight / height;
			height = scaledHeight;
		}
		
		view.getLayoutParams().width = width;
		view.getLayoutParams().height = height;
		
		view.setOnClickListener(this);
	
		ImageView imageView = (ImageView)view.findViewById(R.id.icon);
		ImageViewUtils.setImageBitmap(imageView, API.getProviderIconUrl(this, news, 16));

		TextView textView = (TextView)view.findViewById(R.id.provider);
		textView.setText(news.provName);

		textView = (TextView)view.findViewById(R.id.date);
		textView.setText(DateUtils.getRelativeTimeSpanString(this, news.pubDate, API.currentTimeMillis()));

		textView = (TextView)view.findViewById(R.id.title);
		textView.setText(news.title);

		imageView = (ImageView)view.findViewById(R.id.img);
		String url = API.getImageUrl(this, news.medias.get(0).url, width, height, 2);
		ImageViewUtils.setImageBitmap(imageView, url, false);

		// Mood and ratings parts of the reused card layout are hidden, and the play marker is
		// shown.
		view.findViewById(R.id.mood).setVisibility(View.GONE);
		view.findViewById(R.id.ratings).setVisibility(View.GONE);
		view.findViewById(R.id.ratings2).setVisibility(View.GONE);
		
		View play = view.findViewById(R.id.play);
		play.setVisibility(View.VISIBLE);
	}

	private void showNextVideo() {
		withNextVideo(new Task() {
			public void run(News news) {
				// Nothing is shown when no next video exists.
				if (news != null) {
					View view = findViewById(R.id.dialog);
					populateView((View)view.findViewById(R.id.dialog_content), news);
					view.setOnClickListener(VideoActivity.this);
					fadeIn(view);
				}
			}
		});
	}

	private void hideNextVideo(boolean fade) {
		View view = findViewById(R.id.dialog);
		if (fade)
			fadeOut(view);
		else
			view.setVisibility(View.GONE);
	}
	
	private void startNextVideo() {
		withNextVideo(new Task() {
			public void run(News news) {
				// With no next video the screen simply closes.
				if (news == null)
					finish();
				else {
					m_news = news;
					m_next = null;
					setupActions();
					startVideo();
				}
			}
		});
	}

	private interface Task { void run(News news); }
	
	private void withNextVideo(final Task task) {
		// Reusing the cache means the lookup done to show the card is not repeated when the card
		// is tapped.
		if (m_next != null)
			task.run(m_next);
		else {
			new AsyncTask<News>(this) {
				@Override
				protected void doInBackground() throws Exception {
					if (m_tag.id != -1002) {
						int tag = m_index;
						// The index gets 0x100 set on its magnitude while keeping its sign; for
						// example 3 becomes 259 and -3 becomes -259.
						if (tag < 0)
							tag = (-((-tag) | 0x100));
						else
							tag |= 0x100;
						// Asks the flow for a single item relative to the current news id.
						ArrayList<News> items = API.getFlow(VideoActivity.this, m_tag, tag, m_news.id, 1, false);
						publishProgress(items.size() > 0 ? items.get(0) : null);
					} else {
						ArrayList<News> savedNews = getSavedNews();
						publishProgress(findNextVideo(savedNews, m_news));
					}
				}
				
				@Override protected void onProgressUpdate(News news) {
					// The result is stored in m_next here and read back in onPostExecute.
					m_next = news;
				}
				
				@Override protected void onPostExecute() {
					// Skips the task if the screen was destroyed while the lookup ran.
					if (!isDestroyed())
						task.run(m_next);
				}
			}.execute();
		}
	}
	
	/**
	 * Returns the first video after the current item, matched by id, in saved order; returns null
	 * if the current item is absent or nothing after it is a video, and with duplicate ids the
	 * first match counts.
	 */
	private News findNextVideo(ArrayList<News> news, News video) {
		boolean current = false;
		for (News n : news)  {
			if (!current) {
				if (n.id == video.id)
					current = true;
			}
			else if (n.isVideo())
				return n;
		}
		return null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("currentNews", m_news);
		super.onSaveInstanceState(outState);
	}

	@Override public void onNewsSaved(News news) { /*NOP*/ }
	@Override public void onNewsDeleted(News news) { /*NOP*/ }

	@Override
	public void onNewsRated(News news, int rate) {
		// Ratings are copied only when the event concerns the item on screen.
		if (m_news != null && m_news.id == news.id) {
			m_news.ratings = news.ratings;
			m_news.rates = news.rates;
		}
	}

	@Override
	public void onNewsUnrated(News news, int rate) {
		// Unrating refreshes the counts the same way as rating.
		onNewsRated(news, rate);
	}
}

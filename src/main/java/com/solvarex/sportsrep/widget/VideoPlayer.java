package com.solvarex.sportsrep.widget;

import android.app.Activity;
import android.content.Context;
import android.ext.util.Config;
import android.ext.util.Log;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.cms.API;

/**
 * Simple video player component combining VideoView and MediaController.
 * @category Widgets
 */
public class VideoPlayer extends FrameLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener
{
	/**
	 * Rewind and fast-forward step in milliseconds.
	 */
	private static final int SEEK_STEP = 10000;

	/**
	 * Read once when the class loads. With "preroll" at 3, resetCapping() makes isCapping() return
	 * true twice and false on the third call.
	 */
	private static final int INIT_COUNT = API.getInt("preroll") - 1;

	/**
	 * Static, so the count is shared by every player.
	 */
	private static int m_count = 0;

	private String USER_AGENT;
	private boolean m_suspended = false;
	private int m_position = 0;
	private boolean m_playing = false;
	private boolean m_prepared = false;

	private String m_url;
	private View m_preview;
	private VideoView m_video;
	private ViewGroup m_parent;
	private VideoController m_controller;
	private OnErrorListener m_errorListener;
	private OnCompletionListener m_completionListener;
	private ViewGroup.LayoutParams m_lParams;
	private ProgressDialog m_progress;

	/**
	 * Default constructor.
	 * @param context the Context the view is running in, through which it can access the current theme, resources, etc.
	 */
	public VideoPlayer(Context context)
	{
		this(context, null);
	}

	/**
	 * Default constructor.
	 * @param context the Context the view is running in, through which it can access the current theme, resources, etc.
	 * @param attrs XML tag attributes.
	 */
	public VideoPlayer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// API 17 and later read the default user agent directly. Older levels create a WebView to
		// get it.
		USER_AGENT = Config.API_LEVEL >= 17 ? WebSettings.getDefaultUserAgent(context) :
					(new WebView(context)).getSettings().getUserAgentString();

		setBackgroundColor(Color.BLACK);
		setOnClickListener(this);
		// Add video component
		m_video = new VideoView(context);
		addView(m_video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		// Add controller component
		m_controller = new VideoController(context);
		// Child order sets drawing order: the video at the bottom, any preview at index 1, then
		// the controller, with the loading view added last on top.
		addView(m_controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		m_controller.hide();
		// Add loading dialog
		m_progress = new ProgressDialog(context, this);
		m_progress.setMessage(getResources().getString(R.string.video_loading));
		m_progress.hide();
	}

	/**
	 * Get a reference to the <code>VideoController</code> object.
	 * @return instance of VideoController.
	 */
	public VideoController getVideoController()
	{
		return m_controller;
	}

	/**
	 * Starts to play video url.
	 * @param url video url.
	 * @param preview preview view, shown when playback completes.
	 */
	public void start(String url, View preview)
	{
		// Resets the previous video, controller and preview before the new URL is set.
		stop();
		m_url = url;
		attachPreview(preview);
		m_progress.show();
		playVideo(url);
	}

	/**
	 * Stop playback and cleanup.
	 */
	public void stop()
	{
		try
		{
			// Any exception is ignored so the cleanup below always runs.
			m_video.stopPlayback();
		}
		catch (Exception ignore)
		{
		}
		m_controller.hide();
		// A null control makes the controller's show() do nothing until playVideo() binds m_video.
		m_controller.setMediaPlayer(this, null);
		hidePreview(); 
		m_progress.hide();
	}

	/**
	 * Called to suspend video playback.
	 */
	private void suspend()
	{
		// Saved because moving the view in setFullScreen() makes the VideoView prepare again.
		// onPrepared() restores this state through resume().
		m_position = m_video.getCurrentPosition();
		m_playing = m_video.isPlaying();
		m_video.pause();
		// A video that is still loading has no state to restore, so onPrepared() starts it as a
		// first preparation.
		m_suspended = m_prepared;
	}

	/**
	 * Called to resume video playback.
	 */
	private void resume()
	{
		// A position of 0 skips the seek.
		if (m_position > 0)
		{
			m_video.seekTo(m_position);
		}
		if (m_playing)
		{
			m_video.start();
		}
		m_suspended = false;
	}

	/**
	 * Pause playback.
	 */
	public void pause()
	{
		// Goes through the controller so the play/pause icon is updated too.
		m_controller.pause();
	}

	/**
	 * Restart playback stalled by 'pause'.
	 * @see #pause()
	 */
	public void restart()
	{
		m_controller.start();
	}

	/**
	 * Whether the next preroll request has to be skipped.
	 * Each skipped request decrements the counter.
	 * @return <b>true</b> if the preroll request is skipped.
	 */
	public static boolean isCapping()
	{
		boolean capping = false;
		// m_count starts at 0, so nothing is skipped until resetCapping() is called.
		if (m_count > 0)
		{
			Log.d("Skipped preroll request!");
			m_count--;
			capping = true;
		}
		return capping;
	}

	/**
	 * Resets the preroll capping counter.
	 */
	public static void resetCapping()
	{
		m_count = INIT_COUNT;
	}

	/**
	 * Play video.
	 * @param url video URL.
	 */
	private void playVideo(String url)
	{
		try
		{
			Log.d("Starting video " + url);
			// The controller and listeners are set before the path so the first onPrepared() is
			// not missed.
			m_controller.setMediaPlayer(this, m_video);
			m_video.setOnPreparedListener(this);
			m_video.setOnErrorListener(this);
			m_video.setOnCompletionListener(this);
			m_suspended = false;
			m_prepared = false;
			m_video.setVideoPath(url);
		}
		catch (Exception e)
		{
			stop();
			showErrorMessage(getResources().getString(android.R.string.VideoView_error_text_unknown));
		}
	}

	@Override
	public void onPrepared(MediaPlayer player)
	{
		try
		{
			m_prepared = true;
			// m_suspended tells a first preparation apart from one that follows setFullScreen().
			if (!m_suspended)
			{
				m_progress.hide();
				m_video.start();
				m_controller.show();
			}
			else
			{
				m_progress.hide();
				resume();
				// Re-showing only when visible restarts the normal timeout, which setFullScreen()
				// had disabled with show(0).
				if (m_controller.isShowing())
				{
					m_controller.show();
				}
			}
		}
		catch (Exception e)
		{
			stop();
			showErrorMessage(getResources().getString(android.R.string.VideoView_error_text_unknown));
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra)
	{
		m_progress.hide();
		// Returning false leaves the error to VideoView's own handling.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer player)
	{
		// The fake control reports position equal to duration, so the controller shows the replay
		// icon and a full bar, and its start() replays the same URL. It is swapped in before
		// stopPlayback() so the controller no longer queries the stopped video. show(0) keeps the
		// controls up.
		m_controller.setMediaPlayer(this, new FakeMediaPlayerControl(m_video.getDuration()));
		m_controller.show(0);
		// Free video surface
		m_video.stopPlayback();
		m_video.setOnPreparedListener(null);
		// Show preview
		showPreview(m_video.getWidth(), m_video.getHeight());
		// Notify about end of video
		notifyCompletion();
	}

	/**
	 * Perform prev pseudo-playlist action.
	 */
	public void prev()
	{
		m_controller.prev();
	}

	/**
	 * Perform next pseudo-playlist action.
	 */
	public void next()
	{
		m_controller.next();
	}

	/**
	 * Set Video Player mode.
	 * @param fullscreen <b>true</b> for full screen mode.
	 */
	public void setFullScreen(boolean fullscreen)
	{
		boolean mode = isFullScreen();
		// A request for the current mode does nothing.
		if (fullscreen != mode)
		{
			if (m_controller.isShowing())
			{
				m_controller.show(0);
			}
			// Saves state and shows the loading view because the move makes the video prepare
			// again; onPrepared() hides the loading view afterwards.
			suspend();
			m_progress.show();

			// The context must be an Activity, whose decor view hosts the player in full screen.
			ViewGroup parent = (ViewGroup)((Activity)getContext()).getWindow().getDecorView();
			if (!isFullScreen())
			{
				// The original parent and layout params are kept for the way back. A non-null
				// m_parent is what isFullScreen() reports.
				m_parent = (ViewGroup)getParent();
				m_lParams = getLayoutParams();
				m_parent.removeView(this);
				parent.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			else
			{
				parent.removeView(this);
				m_parent.addView(this, m_lParams);
				m_parent = null;
				m_lParams = null;
			}
		}
	}

	/**
	 * Get the current Video Player mode.
	 * @return <b>true</b> if Video Player is in full screen mode.
	 */
	public boolean isFullScreen()
	{
		return m_parent != null;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only the first release of a key acts, so holding a key does not repeat the action.
		if ((event.getAction() == KeyEvent.ACTION_UP) &&
			(event.getRepeatCount() == 0))
		{
			switch (event.getKeyCode())
			{
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					if (!m_video.isPlaying())
					{
						m_controller.start();
					}
					else
					{
						m_controller.pause();
					}
					m_controller.show();
					return true;

				case KeyEvent.KEYCODE_MEDIA_NEXT:
					m_controller.next();
					m_controller.show();
					return true;

				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					m_controller.prev();
					m_controller.show();
					return true;

				case KeyEvent.KEYCODE_MEDIA_REWIND:
					m_video.seekTo(m_video.getCurrentPosition() - SEEK_STEP);
					m_controller.show();
					return true;

				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
					m_video.seekTo(m_video.getCurrentPosition() + SEEK_STEP);
					m_controller.show();
					return true;

				case KeyEvent.KEYCODE_MEDIA_PLAY:
					if (!m_video.isPlaying())
					{
						m_controller.start();
					}
					m_controller.show();
					return true;

				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					if (m_video.isPlaying())
					{
						m_controller.pause();
					}
					m_controller.show();
					return true;

				case KeyEvent.KEYCODE_ZOOM_IN:
					if (!isFullScreen())
					{
						setFullScreen(true);
					}
					// Zoom keys are consumed even when the player is already in the requested
					// mode.
					return true;

				case KeyEvent.KEYCODE_ZOOM_OUT:
					if (isFullScreen())
					{
						setFullScreen(false);
					}
					return true;

				default:
					break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Toggles player controls visibility.
	 */
	@Override
	public void onClick(View view)
	{
		if (m_controller.isShowing())
		{
			m_controller.hide();
		}
		else
		{
			m_controller.show();
		}
	}

	/**
	 * Attach preview layout to the Video element.
	 * @param preview preview instance of the <code>View</code> object.
	 */
	private void attachPreview(View preview)
	{
		detachPreview();
		if (preview != null)
		{
			// Index 1 places the preview above the VideoView and below the controller and loading
			// view.
			addView(preview, 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
			m_preview = preview;
		}
		// A newly attached preview stays hidden until onCompletion() shows it.
		hidePreview();
	}

	/**
	 * Detach preview layout from the video element.
	 */
	private void detachPreview()
	{
		if (m_preview != null)
		{
			removeView(m_preview);
			m_preview = null;
		}
	}

	/**
	 * Show preview layout.
	 * @param width width of the video preview.
	 * @param height height of the video preview.
	 */
	private void showPreview(int width, int height)
	{
		if (m_preview != null)
		{
			m_preview.getLayoutParams().width = width;
			m_preview.getLayoutParams().height = height;
			m_preview.setVisibility(VISIBLE);
		}
	}

	/**
	 * Hide preview layout.
	 */
	private void hidePreview()
	{
		if (m_preview != null)
		{
			m_preview.setVisibility(GONE);
		}
	}

	/**
	 * Show loading indicator.
	 */
	public void showProgress()
	{
		m_progress.show();
	}

	/**
	 * Hide loading indicator.
	 */
	public void hideProgress()
	{
		m_progress.hide();
	}

	/**
	 * Loading indicator.
	 */
	private class ProgressDialog
	{
		private View m_progress;

		/**
		 * Default constructor.
		 * @param context the Context the view is running in, through which it can access the current theme, resources, etc.
		 * @param layout parent layout.
		 */
		public ProgressDialog(Context context, FrameLayout layout)
		{
			// Add loading indicator
			LayoutInflater inflater = LayoutInflater.from(context);
			m_progress = inflater.inflate(R.layout.video_loading, null, false);
			// As VideoPlayer's last child added in its constructor, this view draws above the
			// others.
			layout.addView(m_progress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		}

		/**
		 * Set the loading text.
		 * @param msg message.
		 */
		public void setMessage(String msg)
		{
			TextView text = (TextView)m_progress.findViewById(R.id.text);
			text.setText(msg);
		}

		/**
		 * Show loading displayer. 
		 */
		public void show()
		{
			m_progress.setVisibility(VISIBLE);
		}

		/**
		 * Hide loading displayer.
		 */
		public void hide()
		{
			m_progress.setVisibility(GONE);
		}
	}

 	/**
	 * Fake MediaPlayerControl for fast "Replay" functionality
	 * with extended behavior for "Start".
	 */
	private class FakeMediaPlayerControl implements MediaController.MediaPlayerControl
	{
		private int m_duration;

		/**
		 * Default constructor.
		 * @param duration duration of the completed video.
		 */
		public FakeMediaPlayerControl(int duration)
		{
			m_duration = duration;
		}

		@Override
		public void start()
		{
			// Replays through start(), which stops, re-attaches the preview and binds the real
			// VideoView again.
			VideoPlayer.this.start(m_url, m_preview);
		}

		@Override
		public void pause()
		{
		}

		@Override
		public boolean isPlaying()
		{
			return false;
		}

		@Override
		public int getAudioSessionId()
		{
			return 0;
		}

		@Override
		public int getCurrentPosition()
		{
			// Equal to the duration so the controller treats playback as finished.
			return m_duration;
		}

		@Override
		public int getDuration()
		{
			return m_duration;
		}

		@Override
		public int getBufferPercentage()
		{
			return 100;
		}

		@Override
		public void seekTo(int pos)
		{
		}

		@Override
		public boolean canPause()
		{
			return false;
		}

		@Override
		public boolean canSeekBackward()
		{
			return false;
		}

		@Override
		public boolean canSeekForward()
		{
			return false;
		}
	}

	/**
	 * Listener for errors.
	 */
	public interface OnErrorListener
	{
		public void onError(String message);
	}

	/**
	 * Set error listener.
	 * @param listener listener instance.
	 */
	public void setOnErrorListener(OnErrorListener listener)
	{
		m_errorListener = listener;
	}

	/**
	 * Show error message.
	 * @param msg error message text.
	 */
	private void showErrorMessage(CharSequence msg)
	{
		if (m_errorListener != null)
		{
			m_errorListener.onError(msg.toString());
		}
	}

	/**
	 * Listener for completion event.
	 */
	public interface OnCompletionListener
	{
		public void onCompletion();
	}

	/**
	 * Set completion listener.
	 * @param listener listener instance.
	 */
	public void setOnCompletionListener(OnCompletionListener listener)
	{
		m_completionListener = listener;
	}

	/**
	 * Notify the listeners about end of the playback.
	 */
	private void notifyCompletion()
	{
		if (m_completionListener != null)
		{
			m_completionListener.onCompletion();
		}
	}


}

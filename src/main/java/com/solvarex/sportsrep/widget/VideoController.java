package com.solvarex.sportsrep.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvarex.sportsrep.R;

import java.util.Formatter;
import java.util.Locale;

/**
 * Video player controller.
 * @category Widgets
 */
public class VideoController extends FrameLayout
{
	/**
	 * Auto-hide delay in milliseconds.
	 */
	private static final int DEFAULT_SHOW_DURATION = 3000;

	/**
	 * Message codes for m_handler. HIDE is posted with the show() timeout; UPDATE_PROGRESS reposts
	 * itself while the controller is shown.
	 */
	private static final int HIDE = 1;
	private static final int UPDATE_PROGRESS = 2;

	private VideoPlayer m_player;
	private OnVisibilityChangeListener m_visibilityListener;

	private boolean m_showing = false;
	/**
	 * Set while the user drags the seek bar. updateProgress() then leaves the bar alone, and the
	 * progress ticks stop.
	 */
	private boolean m_dragging = false;

	private ImageButton m_play;
	private SeekBar m_progress;
	private TextView m_duration;
	private TextView m_position;
	private ImageButton m_prev;
	private ImageButton m_next;
	private ImageButton m_fullscreen;
	private MediaController.MediaPlayerControl m_control;

	private View.OnClickListener m_prevListener;
	private View.OnClickListener m_nextListener;

	private StringBuilder m_builder;
	private Formatter m_format;

	private final View.OnClickListener PLAY_PAUSE = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			doPlayPause();
			show();
		}
	};

	private final SeekBar.OnSeekBarChangeListener SEEK = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onStartTrackingTouch(SeekBar bar)
		{
			// A zero timeout cancels any pending HIDE, so the controls stay up for the whole drag.
			show(0);
			m_handler.removeMessages(UPDATE_PROGRESS);
			m_dragging = true;
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser)
		{
			if ((m_control != null) && fromuser)
			{
				long duration = m_control.getDuration();
				// Progress is in thousandths of the duration (max 1000), and long keeps the
				// product from overflowing. Progress 250 of a 120000 ms video seeks to 30000 ms.
				long pos = (progress * duration) / 1000L;
				m_control.seekTo((int)pos);
				m_position.setText(formatTime((int)pos));
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar)
		{
			updatePlayPause();
			updateProgress();
			show();
			// This message is handled after the method returns, by which time m_dragging is false
			// and the bar can be refreshed.
			m_handler.sendEmptyMessage(UPDATE_PROGRESS);
			m_dragging = false;
		}
	};

	private final View.OnClickListener PREV_NEXT = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			doPrevNext(view.getId() == R.id.previous);
			show();
		}
	};

	private final View.OnClickListener FULL_SCREEN = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if (m_player != null)
			{
				boolean fullscreen = m_player.isFullScreen();
				m_player.setFullScreen(!fullscreen);
			}
		}
	};

	private final Handler m_handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case UPDATE_PROGRESS:
					int pos = updateProgress();
					boolean playing = (m_control != null) ? m_control.isPlaying() : false;
					// Ticks stop once hidden, dragging or paused. show() and onStopTrackingTouch()
					// start them again.
					if (m_showing && !m_dragging && playing)
					{
						Message next = obtainMessage(UPDATE_PROGRESS);
						// Aligns the next tick with the next whole second of playback: at 3400 ms
						// the delay is 600 ms.
						sendMessageDelayed(next, 1000 - (pos % 1000));
					}
					break;

				case HIDE:
					hide();
					break;
			}
		}
	};

	/**
	 * Default constructor.
	 * @param context the Context the view is running in, through which it can access the current theme, resources, etc.
	 */
	public VideoController(Context context)
	{
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.video_controller, null, false);
		addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Move the content background to the FrameLayout
		setVisibility(View.GONE);
		// The inflated root's background moves to this view, whose visibility is what fadeIn() and
		// fadeOut() animate.
		Drawable background = getChildAt(0).getBackground();
		getChildAt(0).setBackgroundDrawable(null);
		setBackgroundDrawable(background);
		// Init child components
		m_play = (ImageButton)findViewById(R.id.play);
		m_play.setOnClickListener(PLAY_PAUSE);
		m_progress = (SeekBar)findViewById(R.id.progress);
		m_progress.setOnSeekBarChangeListener(SEEK);
		// onProgressChanged(), updateProgress() and the buffer percentage (times 10) all rely on
		// this 0..1000 scale.
		m_progress.setMax(1000);
		m_duration = (TextView)findViewById(R.id.duration);
		m_position = (TextView)findViewById(R.id.position);
		// Init navigation buttons
		m_prev = (ImageButton)findViewById(R.id.previous);
		m_prev.setOnClickListener(PREV_NEXT);
		// The navigation and full-screen buttons stay hidden until setPrevNextListeners() or
		// setFullScreen() reveals them.
		m_prev.setVisibility(View.GONE);

		m_next = (ImageButton)findViewById(R.id.next);
		m_next.setOnClickListener(PREV_NEXT);
		m_next.setVisibility(View.GONE);

		m_fullscreen = (ImageButton)findViewById(R.id.fullscreen);
		m_fullscreen.setOnClickListener(FULL_SCREEN);
		m_fullscreen.setVisibility(View.GONE);
		// Initial padding
		updatePadding();
	}

	/**
	 * Associates a VideoPlayer object with the controller.
	 * @param player instance of VideoPlayer.
	 * @param control instance implementation of MediaPlayerControl interface.
	 */
	public void setMediaPlayer(VideoPlayer player, MediaController.MediaPlayerControl control)
	{
		m_player = player;
		// control may be null (VideoPlayer.stop() passes null). The controller then ignores show()
		// and all updates.
		m_control = control;
		updatePlayPause();
		updateProgress();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		show();
		// Consuming the touch keeps the controls visible instead of letting it reach VideoPlayer,
		// whose click would hide them.
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		show();
		return false;
	}

	/**
	 * Shows the view.
	 * @param view view to show.
	 */
	private void fadeIn(View view)
	{
		// Only a hidden view is faded in, so repeated show() calls don't restart the animation.
		if (view.getVisibility() != View.VISIBLE)
		{
			view.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_in);
			view.startAnimation(anim);
		}
	}

	/**
	 * Hides the view.
	 * @param view view to hide.
	 */
	private void fadeOut(View view)
	{
		if (view.getVisibility() == View.VISIBLE)
		{
			Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out);
			view.startAnimation(anim);
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Whether the controller is shown.
	 * @return the shown/hidden status.
	 */
	public boolean isShowing()
	{
		return m_showing;
	}

	/**
	 * Show the controller on screen. It will go away
	 * automatically after default delay.
	 */
	public void show()
	{
		show(DEFAULT_SHOW_DURATION);
	}

	/**
	 * Show the controller on screen. It will go away
	 * automatically after 'timeout' milliseconds have passed.
	 * @param timeout show delay, 0 to keep it shown.
	 */
	public void show(int timeout)
	{
		// With no control, nothing is shown and no messages are posted.
		if (m_control != null)
		{
			updatePlayPause();
			updateProgress();
			if (!m_showing)
			{
				fadeIn(this);
				m_showing = true;
				notifyVisibilityChanged(VISIBLE);
			}
			// Every call restarts the timeout; with timeout 0 the controls stay until hide().
			m_handler.removeMessages(HIDE);
			// If delay exist, prepare hide message.
			if (timeout > 0)
			{
				Message message = m_handler.obtainMessage(HIDE);
				m_handler.sendMessageDelayed(message, timeout);
			}
			// Post update message
			m_handler.sendEmptyMessage(UPDATE_PROGRESS);
		}
	}

	/**
	 * Hides the controller.
	 */
	public void hide()
	{
		if (m_showing)
		{
			// Clear pending messages
			m_handler.removeMessages(HIDE);
			// Stops the progress ticks while hidden.
			m_handler.removeMessages(UPDATE_PROGRESS);
			// Fade out
			fadeOut(this);
			m_showing = false;
			notifyVisibilityChanged(GONE);
		}
	}

	/**
	 * Changes the playback button image.
	 */
	private void updatePlayPause()
	{
		if (m_control != null)
		{
			if (!m_control.isPlaying())
			{
				// Not playing at the end of the video shows the replay icon.
				// FakeMediaPlayerControl reports position equal to duration to reach this branch.
				if (m_control.getCurrentPosition() < m_control.getDuration())
				{
					m_play.setImageResource(R.drawable.ic_media_play);
				}
				else
				{
					m_play.setImageResource(R.drawable.ic_media_replay);
				}
			}
			else
			{
				m_play.setImageResource(R.drawable.ic_media_pause);
			}
		}
	}

	/**
	 * Do playback pause action.
	 */
	private void doPlayPause()
	{
		if (m_control != null)
		{
			if (!m_control.isPlaying())
			{
				m_control.start();
			}
			else
			{
				m_control.pause();
			}
			updatePlayPause();
		}
	}

	/**
	 * Start playback.
	 */
	void start()
	{
		if (m_control != null)
		{	
			m_control.start();
			updatePlayPause();
		}
	}

	/**
	 * Pause playback.
	 */
	void pause()
	{
		if (m_control != null)
		{	
			m_control.pause();
			updatePlayPause();
		}
	}

	/**
	 * Format given time from milliseconds to h:mm:ss or mm:ss format.
	 * @param time value, milliseconds.
	 * @return formatted string.
	 */
	private String formatTime(int time)
	{
		// The builder and Formatter are created once and reused. setLength(0) below clears the
		// previous result before each format.
		if (m_builder == null)
		{
			m_builder = new StringBuilder();
			m_format = new Formatter(m_builder, Locale.getDefault());
		}
		// 3725000 ms gives "1:02:05"; 65000 ms gives "01:05".
		int totalSeconds = time / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		m_builder.setLength(0);
		String form = null;
		if (hours > 0)
		{
			form = m_format.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		}
		else
		{
			form = m_format.format("%02d:%02d", minutes, seconds).toString();
		}
		return form;
	}

	/**
	 * Update the progress bar.
	 * @return the current position in milliseconds.
	 */
	private int updateProgress()
	{
		int position = 0;
		// While dragging, nothing is read and 0 is returned.
		if ((m_control != null) && !m_dragging)
		{
			position = m_control.getCurrentPosition();
			int duration = m_control.getDuration();
			// A zero or negative duration leaves the bar as it was, but the texts and buffer are
			// still updated.
			if (duration > 0)
			{
				// Use long to avoid overflow
				long pos = 1000L * position / duration;
				m_progress.setProgress((int)pos);
			}
			// Update second progress (buffering)
			int percent = m_control.getBufferPercentage();
			// Buffer percentage 0..100 mapped onto the 0..1000 scale.
			m_progress.setSecondaryProgress(percent * 10);
			m_duration.setText(formatTime(duration));
			m_position.setText(formatTime(position));
		}
		return position;
	}

	/**
	 * If no navigation button is visible, the right padding of the
	 * duration text mirrors its left padding, otherwise it is removed.
	 */
	private void updatePadding()
	{
		// The right padding is kept only when all three buttons are hidden.
		boolean padding = true;
		padding &= findViewById(R.id.previous).getVisibility() != VISIBLE;
		padding &= findViewById(R.id.next).getVisibility() != VISIBLE;
		padding &= findViewById(R.id.fullscreen).getVisibility() != VISIBLE;
		int left = m_duration.getPaddingLeft();
		m_duration.setPadding(m_duration.getPaddingLeft(), 0, padding ? left : 0, 0);
	}

	/**
	 * Special buttons Prev/Next
	 * @param prev "Prev" button click listener.
	 * @param next "Next" button click listener.
	 */
	public void setPrevNextListeners(View.OnClickListener prev, View.OnClickListener next)
	{
		// Prev button
		m_prev.setVisibility((prev != null) ? View.VISIBLE : View.GONE);
		// A null listener hides its button, and doPrevNext() then ignores clicks on it.
		m_prevListener = prev;
		// Next button
		m_next.setVisibility((next != null) ? View.VISIBLE : View.GONE);
		m_nextListener = next;
		// Update bottom paddings
		updatePadding();
	}

	/**
	 * Forward a Prev/Next click to the matching listener.
	 * @param isPrev type of button (Next/Prev).
	 */
	private void doPrevNext(boolean isPrev)
	{
		if (isPrev)
		{
			if (m_prevListener != null)
			{
				// Listeners always receive the controller's own button, also for clicks started
				// through prev() or next().
				m_prevListener.onClick(m_prev);
			}
		}
		else
		{
			if (m_nextListener != null)
			{
				m_nextListener.onClick(m_next);
			}
		}
	}

	/**
	 * Perform click on "Prev" button click.
	 */
	void prev()
	{
		// Goes through PREV_NEXT, so the controller is shown as well.
		m_prev.performClick();
	}

	/**
	 * Perform click on "Next" button click.
	 */
	void next()
	{
		m_next.performClick();
	}

	/**
	 * Show/Hide the "FullScreen" button.
	 * @param fullscreen <b>true</b> to show the "FullScreen" button.
	 */
	public void setFullScreen(boolean fullscreen)
	{
		// Only toggles the button. The mode switch itself is done by VideoPlayer.setFullScreen()
		// through FULL_SCREEN.
		m_fullscreen.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
		updatePadding();
	}

	/**
	 * Visibility listener.
	 */
	public interface OnVisibilityChangeListener
	{
		public void onVisibilityChanged(View view, int visibility);
	}

	/**
	 * Set visibility listener.
	 * @param listener <code>OnVisibilityChangeListener</code> interface.
	 */
	public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener)
	{
		m_visibilityListener = listener;
	}

	/**
	 * Notify listener about visibility changes.
	 */
	private void notifyVisibilityChanged(int visibility)
	{
		if (m_visibilityListener != null)
		{
			// Called only on an actual change: from show() when the controller was hidden, and
			// from hide() when it was shown.
			m_visibilityListener.onVisibilityChanged(this, visibility);
		}
	}

}

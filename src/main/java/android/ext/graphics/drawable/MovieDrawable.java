/*
 * Plays a decoded Movie (such as a GIF) as an animated drawable. The constructor reads the entire
 * stream into memory and decodes it, leaving frame 0 shown and the animation stopped. The drawable
 * schedules itself as a Runnable: each run advances the movie time by one frame (about 30 fps) and
 * reschedules, looping or stopping at the end for one-shot playback. m_time doubles as the running
 * flag, because the unscheduleSelf override resets it to -1. draw renders the current frame into
 * an offscreen bitmap, then scales that bitmap into the bounds.
 */
package android.ext.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MovieDrawable extends Drawable implements Animatable, Runnable {
	/**
	 * Smallest initial capacity for the in-memory copy of the stream, and the size of each read
	 * chunk.
	 */
	private static final int BUF_SIZE = 1024;
	private static final int FRAME_DURATION = 1000 / 30;

	private Movie m_movie;
	private Canvas m_canvas;
	private Bitmap m_buffer;

	private boolean m_oneShot = false;
	private int m_time = -1;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public MovieDrawable(InputStream in) throws IOException {
		this(in, 0);
	}

	public MovieDrawable(InputStream in, int contentLength) throws IOException {
		// Negative content length falls back to available(); the one-argument constructor passes
		// 0, which the next line raises to BUF_SIZE.
		int size = contentLength < 0 ? in.available() : contentLength;
		if (size < BUF_SIZE) size = BUF_SIZE;
		// Hands out the internal buffer without copying it
		ByteArrayOutputStream out = new ByteArrayOutputStream(size) {
			@Override
			public byte[] toByteArray() {
				return buf;
			}
		};
		byte[] buf = new byte[BUF_SIZE];
		int count = 0;
		int read;
		while ((read = in.read(buf)) != -1) {
			out.write(buf, 0, read);
			count += read;
		}
		// The returned array can be longer than the data, so count bounds the decode.
		m_movie = Movie.decodeByteArray(out.toByteArray(), 0, count);
		if (m_movie.width() == 0 || m_movie.height() == 0) throw new IOException("Movie decode error");
		// unscheduleSelf inside setTime resets m_time to -1, so the movie starts on frame 0 but
		// not running.
		setTime(0, true, false);
	}

	@Override
	public int getIntrinsicWidth() {
		return m_movie.width();
	}

	@Override
	public int getIntrinsicHeight() {
		return m_movie.height();
	}

	public int getDuration() {
		return m_movie.duration();
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return m_movie.isOpaque() ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
	}

	@Override
	public boolean setVisible(boolean visible, boolean restart) {
		boolean changed = super.setVisible(visible, restart);
		if (visible) {
			// Becoming visible, or a restart, rewinds to frame 0 and starts animating.
			if (changed || restart) setTime(0, true, true);
		} else {
			unscheduleSelf(this);
		}
		return changed;
	}

	public void start() {
		if (!isRunning()) run();
	}

	public void stop() {
		if (isRunning()) unscheduleSelf(this);
	}

	public boolean isRunning() {
		return m_time > -1;
	}

	public boolean isOneShot() {
		return m_oneShot;
	}

	public void setOneShot(boolean oneShot) {
		m_oneShot = oneShot;
	}

	public void run() {
		addTime(false);
	}

	private void addTime(boolean unschedule) {
		// Advances one 33 ms frame, starting from 0 when stopped. Looping with duration 100 and
		// time 99 gives 132 % 100 = 32; one-shot clamps to 100, which stops the animation while
		// leaving the last frame shown.
		int time = m_time == -1 ? 0 : m_time + FRAME_DURATION;
		int duration = getDuration();
		if (m_oneShot) {
			time = Math.min(time, duration);
		} else if (duration > 0) {
			time = time % duration;
		} else {
			time = 0;
		}
		setTime(time, unschedule || (m_oneShot && time >= duration), m_oneShot == false || time < duration);
	}

	private void setTime(int time, boolean unschedule, boolean animate) {
		m_time = time;
		m_movie.setTime(time);
		invalidateSelf();
		if (unschedule) unscheduleSelf(this);
	    if (animate) {
	    	// Restored because unscheduleSelf just set m_time to -1.
	    	m_time = time;
	    	scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DURATION);
	    }
	}

	@Override
	public void unscheduleSelf(Runnable what) {
		m_time = -1;
		super.unscheduleSelf(what);
	}

	@Override
	public void draw(Canvas canvas) {
		if (m_buffer == null) {
			try {
				m_buffer = Bitmap.createBitmap(m_movie.width(), m_movie.height(), Bitmap.Config.ARGB_8888);
				m_canvas = new Canvas(m_buffer);
			} catch (OutOfMemoryError oome) {
				// Skips this frame; m_buffer stays null, so allocation is retried on the next
				// draw.
				return;
			}
		}
		m_movie.draw(m_canvas, 0, 0);
		canvas.drawBitmap(m_buffer, null, getBounds(), paint);
	}
}

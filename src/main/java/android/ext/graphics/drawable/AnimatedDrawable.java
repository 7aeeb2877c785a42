/*
 * Wraps a single drawable in a layer and animates it by driving its level from the wall clock
 * while running. start and stop only flip a flag and invalidate. While the drawable is visible and
 * running, each draw sets the level, draws the child and invalidates again, so frames keep being
 * requested until stop is called.
 */
package android.ext.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class AnimatedDrawable extends LayerDrawable implements Animatable {
	private static final int MAX_LEVEL = 10000;

	private int m_duration;
	private boolean m_running = false;

	public AnimatedDrawable(Drawable d, int duration) {
		super(new Drawable[] { d });
		m_duration = duration;
	}

	@Override
	public boolean setVisible(boolean visible, boolean restart) {
		boolean changed = super.setVisible(visible, restart);
		if (changed || restart) invalidateSelf();
		return changed;
	}

	public void start() {
		if (!isRunning()) {
			m_running = true;
			invalidateSelf();
		}
	}

	public void stop() {
		if (isRunning()) {
			m_running = false;
			invalidateSelf();
		}
	}

	public boolean isRunning() {
		return m_running;
	}

	@Override
	public void draw(Canvas canvas) {
		if (isVisible() && isRunning()) {
			// Maps the current time within one cycle onto the 0..9999 level range, e.g. duration
			// 1000 and a clock ending in 1250 gives 250, then 10000*250/1000 = 2500.
			setLevel((int) ((MAX_LEVEL * (System.currentTimeMillis() % m_duration)) / m_duration));
			super.draw(canvas);
			// Requesting a redraw from inside draw is what keeps the animation going frame after
			// frame.
			invalidateSelf();
		}
	}
}

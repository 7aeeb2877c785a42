package android.ext.view.animation;

import android.view.animation.Interpolator;

/**
 * Plays the wrapped interpolator backwards: from its end value to its start value.
 */
public class ReverseInterpolator implements Interpolator {
	
	private final Interpolator m_interpolator;
	
	public ReverseInterpolator(Interpolator interpolator) {
		m_interpolator = interpolator;
	}
	
	@Override
	public float getInterpolation(float t) {
		return m_interpolator.getInterpolation(1f - t);
	}
}

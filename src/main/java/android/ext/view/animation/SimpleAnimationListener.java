/*
 * Implements every listener callback as an empty method, so subclasses override only the events
 * they need.
 */
package android.ext.view.animation;

import android.view.animation.Animation;

public abstract class SimpleAnimationListener implements Animation.AnimationListener {
	
	@Override
	public void onAnimationStart(Animation animation) {
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}

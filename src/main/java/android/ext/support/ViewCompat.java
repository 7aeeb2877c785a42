/*
 * Adapts the hover listener API to a library interface so callers compile against one type on
 * every platform level.
 */
package android.ext.support;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

public final class ViewCompat {
	
	public interface OnHoverListener {
		
		boolean onHover(View view, MotionEvent event);
	}
	
	private ViewCompat() {
	}
	
	/**
	 * Hover events exist from API 14; below, nothing is set.
	 */
	public static void setOnHoverListener(View view, final OnHoverListener listener) {
		if (Build.VERSION.SDK_INT >= 14) {
			// Passing null clears any listener already set. Otherwise the call is forwarded
			// unchanged.
			view.setOnHoverListener((listener == null) ? null : new View.OnHoverListener() {
				
				@Override
				public boolean onHover(View v, MotionEvent event) {
					return listener.onHover(v, event);
				}
			});
		}
	}
}

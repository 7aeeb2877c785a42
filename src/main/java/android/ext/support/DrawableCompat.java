package android.ext.support;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;

public final class DrawableCompat {
	
	private DrawableCompat() {
	}
	
	/**
	 * The color of a ColorDrawable, or of a solid GradientDrawable from API 24. Any other drawable,
	 * or none, gives Color.TRANSPARENT.
	 */
	public static int getColor(Drawable d) {
		if (d instanceof ColorDrawable) {
			return ((ColorDrawable) d).getColor();
		}
		if (d instanceof GradientDrawable && Build.VERSION.SDK_INT >= 24) {
			android.content.res.ColorStateList color = ((GradientDrawable) d).getColor();
			if (color != null) {
				return color.getDefaultColor();
			}
		}
		return Color.TRANSPARENT;
	}
	
	/**
	 * No drawable counts as fully transparent.
	 */
	public static int getAlpha(Drawable d) {
		return (d != null) ? android.support.v4.graphics.drawable.DrawableCompat.getAlpha(d) : 0;
	}
}

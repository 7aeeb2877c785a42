package android.ext.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatDrawableManager;

public final class TintManager {
	
	private TintManager() {
	}
	
	/**
	 * The drawable with the tint AppCompat gives it for the current theme.
	 */
	public static Drawable getDrawable(Context context, int resId) {
		return AppCompatDrawableManager.get().getDrawable(context, resId);
	}
}

/*
 * Small helpers that resolve theme attributes to dimensions, drawables, colors and color lists,
 * plus a cache reset that Application calls on low memory.
 */
package android.ext.content.res;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public final class ResourcesUtils {
	
	private ResourcesUtils() { }
	
	public static void clearCache(Context ctx) {
		Resources r = ctx.getResources();
		// Re-applies the current configuration and metrics to the same Resources, then flushes its
		// layout cache.
		r.updateConfiguration(r.getConfiguration(), r.getDisplayMetrics());
		r.flushLayoutCache();
	}
	
	public static int getDimensionPixelSize(Context ctx, int resourceId) {
		TypedValue value = new TypedValue();
		// With resolveRefs false, a reference attribute leaves the referenced resource id in
		// value.data, which is then loaded through Resources.
		ctx.getTheme().resolveAttribute(resourceId, value, false);
		return ctx.getResources().getDimensionPixelSize(value.data);
	}
	
	public static Drawable getDrawable(Context ctx, int resourceId) {
		TypedValue value = new TypedValue();
		ctx.getTheme().resolveAttribute(resourceId, value, false);
		return ctx.getResources().getDrawable(value.data);
	}
	
	public static int getColor(Context ctx, int resourceId) {
		TypedValue value = new TypedValue();
		// Here resolveRefs is true, so references are followed and value.data already holds the
		// final color value.
		ctx.getTheme().resolveAttribute(resourceId, value, true);
		return value.data;
	}
	
	public static ColorStateList getColorStateList(Context ctx, int resourceId) {
		TypedValue value = new TypedValue();
		ctx.getTheme().resolveAttribute(resourceId, value, false);
		return ctx.getResources().getColorStateList(value.data);
	}
	
}

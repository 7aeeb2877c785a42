package android.ext.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

/**
 * TransitionDrawable that also draws the layers after the first two, on top of the transition,
 * and gives a replaced layer the current bounds at once.
 */
public class LayerDrawable_ extends TransitionDrawable {
	
	public LayerDrawable_(Drawable[] layers) {
		super(layers);
	}
	
	@Override
	public boolean setDrawableByLayerId(int id, Drawable drawable) {
		boolean result = super.setDrawableByLayerId(id, drawable);
		if (result) {
			onBoundsChange(getBounds());
			invalidateSelf();
		}
		return result;
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		for (int i = 2, n = getNumberOfLayers(); i < n; i++) {
			getDrawable(i).draw(canvas);
		}
	}
}

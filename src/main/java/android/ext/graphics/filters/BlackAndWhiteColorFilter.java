/*
 * A color filter that turns everything drawn through it grey, built once from a zero-saturation
 * matrix.
 */
package android.ext.graphics.filters;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Greyscale filter.
 */
public class BlackAndWhiteColorFilter extends ColorMatrixColorFilter {
	
	public BlackAndWhiteColorFilter() {
		super(greyscale());
	}
	
	private static ColorMatrix greyscale() {
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 maps each pixel to a grey of its weighted luminance and leaves alpha
		// unchanged.
		matrix.setSaturation(0);
		return matrix;
	}
}

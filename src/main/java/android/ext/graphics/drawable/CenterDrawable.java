/*
 * Positions one child drawable inside the bounds it is given: unscaled (CENTER), scaled to cover
 * them (CENTER_CROP) or scaled to fit within them (CENTER_INSIDE). setBounds keeps the destination
 * rectangle, computes the child's scaled size and centering offsets, and lays the child out at the
 * origin. draw then clips to the destination and translates by those offsets, so the two methods
 * share CLIP, m_dx and m_dy, and draw relies on setBounds having run first.
 */
package android.ext.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class CenterDrawable extends LayerDrawable {
	public static final int CENTER = 0;
	public static final int CENTER_CROP = 1;
	public static final int CENTER_INSIDE = 2;

	private final Rect CLIP = new Rect();

	private int m_dx;
	private int m_dy;
	private int m_type;
	private int m_width;
	private int m_height;

	/**
	 * w and h are the content size used for scaling and reported as the intrinsic size, not the
	 * child's own.
	 */
	public CenterDrawable(Drawable d, int type, int w, int h) {
		super(new Drawable[] { d });
		m_type = type;
		m_width = w;
		m_height = h;
	}

	public CenterDrawable(Drawable d, int type) {
		this(d, type, d.getIntrinsicWidth(), d.getIntrinsicHeight());
	}

	@Override
	public int getIntrinsicWidth() {
		return m_width;
	}

	@Override
	public int getIntrinsicHeight() {
		return m_height;
	}

	@Override
	public void setBounds(int l, int t, int r, int b) {
		// Holds the real destination for draw, because the child is given origin-based bounds
		// below.
		CLIP.set(l, t, r, b);

		int srcWidth = m_width;
		int srcHeight = m_height;
		int dstWidth = r - l;
		int dstHeight = b - t;

		if (m_type == CENTER_CROP) {
			// Compares aspect ratios without division: true when the content is relatively
			// narrower than the destination. CENTER_CROP example: content 100x50 into 80x80 gives
			// 8000 < 4000 false, so the width becomes 100*80/50 = 160 and the height 80, then m_dx
			// = -40 and the clip trims the sides.
			if (srcWidth * dstHeight < dstWidth * srcHeight) {
				srcHeight = srcHeight * dstWidth / srcWidth;
				srcWidth = dstWidth;
			} else {
				srcWidth = srcWidth * dstHeight / srcHeight;
				srcHeight = dstHeight;
			}
		} else if (m_type == CENTER_INSIDE) {
			// CENTER_INSIDE with the same 100x50 into 80x80 takes the else branch: 80x40, m_dx 0,
			// m_dy 20.
			if (srcWidth * dstHeight < dstWidth * srcHeight) {
				srcWidth = srcWidth * dstHeight / srcHeight;
				srcHeight = dstHeight;
			} else {
				srcHeight = srcHeight * dstWidth / srcWidth;
				srcWidth = dstWidth;
			}
		}
		m_dx = (dstWidth - srcWidth) / 2;
		m_dy = (dstHeight - srcHeight) / 2;

		super.setBounds(0, 0, srcWidth, srcHeight);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		canvas.clipRect(CLIP);
		canvas.translate(CLIP.left + m_dx, CLIP.top + m_dy);
		super.draw(canvas);
		canvas.restore();
	}
}

/*
 * Shows an image under a matrix scale type whose matrix update rebuilds from a scale and an offset
 * of the image centre from the view centre. Pinches go through a ScaleGestureDetector to zoom,
 * which keeps the point under the fingers in place; drags go through a GestureDetector whose
 * scroll steps move the offset. update clamps the offset so the image cannot slide past its edges,
 * which centres an image narrower than the view. animateScale interpolates the scale and scales
 * the offset with it, and the state methods copy scale and offset to and from a Bundle the caller
 * supplies.
 */
package android.ext.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view with pinch zoom and panning. The scale is relative to the image's intrinsic size,
 * and the image is kept centred when it is smaller than the view, or covering the view when it is
 * larger. A tap is a click.
 */
public class ZoomImageView extends ImageView {
	
	/**
	 * Raised to the minimum scale when that is larger.
	 */
	private static final float MAX_SCALE = 4f;
	private static final long ANIMATION_DURATION = 250;
	
	private final Matrix m_matrix = new Matrix();
	private float m_scale = 1f;
	/**
	 * With the default 0 a pinch may shrink the image toward nothing.
	 */
	private float m_minScale = 0f;
	/** offset of the image centre from the view centre, in pixels */
	private float m_dx, m_dy;
	private ScaleGestureDetector m_scaleDetector;
	private android.view.GestureDetector m_gestureDetector;
	private ValueAnimator m_animator;
	
	public ZoomImageView(Context context) {
		this(context, null);
	}
	
	public ZoomImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.MATRIX);
		
		m_scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Each pinch step multiplies the current scale by the detector's step factor.
				zoom(m_scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		
		m_gestureDetector = new android.view.GestureDetector(context, new android.view.GestureDetector.SimpleOnGestureListener() {
			
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// The distances are previous minus current position, so subtracting moves the
				// image with the finger.
				m_dx -= distanceX;
				m_dy -= distanceY;
				update();
				return true;
			}
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return performClick();
			}
		});
	}
	
	public void setMinScale(float scale) {
		m_minScale = scale;
	}
	
	public void setScale(float scale) {
		cancelAnimation();
		m_scale = scale;
		// A direct scale also re-centres the image.
		m_dx = m_dy = 0;
		update();
	}
	
	public float getScale() {
		return m_scale;
	}
	
	/**
	 * Zooms to the scale around the view centre.
	 */
	public void animateScale(float scale) {
		cancelAnimation();
		final float fromScale = m_scale;
		final float fromDx = m_dx, fromDy = m_dy;
		m_animator = ValueAnimator.ofFloat(0f, 1f);
		m_animator.setDuration(ANIMATION_DURATION);
		final float toScale = scale;
		m_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float t = (Float) animation.getAnimatedValue();
				m_scale = fromScale + (toScale - fromScale) * t;
				// Scaling the offset by the same ratio keeps the view centre on the same image
				// point: from scale 1 to 2 an offset of 30 ends as 60, unless update clamps it.
				float ratio = m_scale / fromScale;
				m_dx = fromDx * ratio;
				m_dy = fromDy * ratio;
				update();
			}
		});
		m_animator.start();
	}
	
	private void cancelAnimation() {
		if (m_animator != null) {
			m_animator.cancel();
			m_animator = null;
		}
	}
	
	public void onSaveInstanceState(Bundle state) {
		state.putFloat("ZoomImageView.scale", m_scale);
		state.putFloat("ZoomImageView.dx", m_dx);
		state.putFloat("ZoomImageView.dy", m_dy);
	}
	
	public void onRestoreInstanceState(Bundle state) {
		if (state.containsKey("ZoomImageView.scale")) {
			cancelAnimation();
			m_scale = state.getFloat("ZoomImageView.scale");
			m_dx = state.getFloat("ZoomImageView.dx");
			m_dy = state.getFloat("ZoomImageView.dy");
			update();
		}
	}
	
	private void zoom(float scale, float focusX, float focusY) {
		cancelAnimation();
		// Example: view 1000 wide, focus x 700 gives fx 200; at offset 0 going from scale 1 to 2
		// the offset becomes (0 − 200) × 2 + 200 = −200, keeping the focused image point at 200 px
		// right of the view centre.
		scale = Math.max(m_minScale, Math.min(scale, Math.max(MAX_SCALE, m_minScale)));
		// The point under the focus stays in place.
		float fx = focusX - getWidth() / 2f;
		float fy = focusY - getHeight() / 2f;
		float ratio = scale / m_scale;
		m_dx = (m_dx - fx) * ratio + fx;
		m_dy = (m_dy - fy) * ratio + fy;
		m_scale = scale;
		update();
	}
	
	private void update() {
		Drawable d = getDrawable();
		// Without an image or a size nothing is set; onSizeChanged and setImageDrawable call this
		// again later.
		if (d == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float w = d.getIntrinsicWidth() * m_scale;
		float h = d.getIntrinsicHeight() * m_scale;
		// Example: image 800 wide at scale 2 is 1600 in a 1000 view, so the offset stays within
		// ±300 and the image left edge between −600 and 0.
		float maxDx = Math.max(0, (w - getWidth()) / 2);
		float maxDy = Math.max(0, (h - getHeight()) / 2);
		m_dx = Math.max(-maxDx, Math.min(m_dx, maxDx));
		m_dy = Math.max(-maxDy, Math.min(m_dy, maxDy));
		
		m_matrix.setScale(m_scale, m_scale);
		// Scale about the origin, then move so the scaled image's centre sits at the view centre
		// plus the offset.
		m_matrix.postTranslate((getWidth() - w) / 2 + m_dx, (getHeight() - h) / 2 + m_dy);
		setImageMatrix(m_matrix);
		invalidate();
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Also called from the ImageView constructor, before the fields of this class exist.
		if (m_matrix != null) {
			m_dx = m_dy = 0;
			update();
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		update();
	}
	
	/**
	 * True while the zoomed image can still pan that way, so a pager leaves the gesture here.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		Drawable d = getDrawable();
		if (d == null) {
			return false;
		}
		float maxDx = (d.getIntrinsicWidth() * m_scale - getWidth()) / 2;
		// A half-pixel tolerance, so rounding leftovers do not count as room to pan.
		if (maxDx <= 0.5f) {
			return false;
		}
		// A negative direction asks whether the image can still move right, i.e. the offset is
		// below its maximum.
		return (direction < 0) ? (m_dx < maxDx - 0.5f) : (m_dx > -maxDx + 0.5f);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		m_scaleDetector.onTouchEvent(event);
		// Panning is ignored while a pinch is in progress.
		if (!m_scaleDetector.isInProgress()) {
			m_gestureDetector.onTouchEvent(event);
		}
		return true;
	}
}

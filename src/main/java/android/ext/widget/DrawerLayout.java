/*
 * Keeps the drawer's open fraction in m_offset, from 0 to 1, and turns it into a translation of
 * the last child, which onLayout always places in its open position. Code calls, flings and slow
 * releases go through animateTo, whose ValueAnimator feeds setOffset and ends in settle, where the
 * opened or closed callback is chosen. Touch runs in two stages: onInterceptTouchEvent records the
 * down point and decides whether the gesture may become a drag, and startDragIfNeeded, shared by
 * both touch methods, turns a tracked move past the slop into a drag that sets the offset
 * directly.
 */
package android.ext.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/**
 * A single drawer sliding in from one edge over the content. The first child is the content and
 * the last child is the drawer, sized by its layout params. The drawer opens and closes by code,
 * by a drag from the edge, and by a drag or a tap outside it while open.
 */
public class DrawerLayout extends ViewGroup {
	
	/**
	 * onDrawerSlide fires on every change of the offset, from drags and animations alike;
	 * onDrawerOpened and onDrawerClosed come from settle when a slide ends.
	 */
	public interface DrawerListener {
		
		/**
		 * @param offset 0 when closed, 1 when open
		 */
		void onDrawerSlide(float offset);
		
		void onDrawerOpened();
		
		void onDrawerClosed();
	}
	
	/**
	 * Width of the strip along the edge where a drag can open the drawer, and of the band around
	 * the open drawer's free edge.
	 */
	private static final int EDGE_SIZE = 20; // dp
	/**
	 * Duration of a slide across the whole drawer; shorter slides get a proportional share.
	 */
	private static final int MAX_DURATION = 300; // ms for a full slide
	/**
	 * A bounce peaks at 15 percent open.
	 */
	private static final float BOUNCE_OFFSET = 0.15f;
	private static final int BOUNCE_DURATION = 800;
	
	private int m_gravity = Gravity.LEFT;
	/**
	 * Kept within 0 and 1 by setOffset.
	 */
	private float m_offset = 0f;
	/**
	 * Set only by settle, so it changes when a slide ends rather than while it runs.
	 */
	private boolean m_open = false;
	/**
	 * Set whenever the offset changes and cleared by settle; it lets a slide that ends closed
	 * report onDrawerClosed even when the drawer was never fully open, as after a bounce or a drag
	 * let go early.
	 */
	private boolean m_moved = false;
	private DrawerListener m_listener;
	private ValueAnimator m_animator;
	
	private final int m_edgeSize;
	private final int m_touchSlop;
	private final int m_minFlingVelocity;
	private VelocityTracker m_velocityTracker;
	private float m_downX, m_downY;
	/**
	 * Offset when the drag began; finger movement is added to this, not to the current offset.
	 */
	private float m_downOffset;
	/**
	 * Whether the current gesture may become a drag, decided at ACTION_DOWN.
	 */
	private boolean m_tracking;
	private boolean m_dragging;
	/**
	 * Set when the down lands outside an open drawer: the gesture is taken from the content, and a
	 * release without dragging closes the drawer.
	 */
	private boolean m_tapToClose;
	
	public DrawerLayout(Context context) {
		this(context, null);
	}
	
	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 20 dp at density 3.0 gives a 60 px strip.
		m_edgeSize = (int) (EDGE_SIZE * context.getResources().getDisplayMetrics().density);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		m_touchSlop = configuration.getScaledTouchSlop();
		m_minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	}
	
	/**
	 * Gravity.LEFT, TOP, RIGHT or BOTTOM: the edge the drawer comes from.
	 */
	public void setGravity(int gravity) {
		m_gravity = gravity;
		// A new layout places the drawer against the new edge.
		requestLayout();
	}
	
	public void setDrawerListener(DrawerListener listener) {
		m_listener = listener;
	}
	
	public boolean isDrawerOpen() {
		return m_open;
	}
	
	public void openDrawer() {
		// A velocity of 0 uses the plain proportional duration.
		animateTo(1f, 0);
	}
	
	public void closeDrawer() {
		animateTo(0f, 0);
	}
	
	/**
	 * Opens the drawer a little and closes it again, as a hint that it is there.
	 */
	public void bounceDrawer() {
		// Skipped while the drawer is open or being dragged.
		if (m_open || m_dragging) {
			return;
		}
		cancelAnimation();
		// Three values: out to the bounce offset and back to 0, so completion settles closed.
		m_animator = ValueAnimator.ofFloat(m_offset, BOUNCE_OFFSET, 0f);
		m_animator.setDuration(BOUNCE_DURATION);
		m_animator.setInterpolator(new DecelerateInterpolator());
		startAnimation(0f);
	}
	
	private void animateTo(float target, float velocity) {
		cancelAnimation();
		// Already at the target, so there is no animation, but settle still runs so a drag
		// released exactly at an end still gets its callback.
		if (m_offset == target) {
			settle(target);
			return;
		}
		// Proportional duration: half the drawer left to travel takes 150 ms.
		int duration = (int) (MAX_DURATION * Math.abs(target - m_offset));
		if (velocity != 0) {
			// A fling ends in the time the finger would take at its speed.
			duration = Math.min(duration, (int) (1000 * Math.abs(target - m_offset) * getDrawerSize() / Math.abs(velocity)));
		}
		m_animator = ValueAnimator.ofFloat(m_offset, target);
		// Never below 50 ms. A fling shortens the time: with a 300 px drawer, half of it to go and
		// 3000 px/s, 1000 * 0.5 * 300 / 3000 gives 50 ms instead of 150.
		m_animator.setDuration(Math.max(duration, 50));
		m_animator.setInterpolator(new DecelerateInterpolator());
		startAnimation(target);
	}
	
	/**
	 * The caller builds m_animator; this attaches the listeners and starts it. The end listener
	 * keeps its own cancelled flag, since onAnimationEnd also follows a cancel and must not then
	 * settle or clear an animator that may have replaced this one.
	 */
	private void startAnimation(final float target) {
		m_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Float) animation.getAnimatedValue());
			}
		});
		m_animator.addListener(new AnimatorListenerAdapter() {
			private boolean m_canceled;
			
			@Override
			public void onAnimationCancel(Animator animation) {
				m_canceled = true;
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				if (!m_canceled) {
					m_animator = null;
					setOffset(target);
					settle(target);
				}
			}
		});
		m_animator.start();
	}
	
	private void cancelAnimation() {
		if (m_animator != null) {
			// m_animator is cleared before cancelling, so nothing reads it as the running
			// animation while the cancel callbacks run.
			ValueAnimator animator = m_animator;
			m_animator = null;
			animator.cancel();
		}
	}
	
	private void setOffset(float offset) {
		// Clamps to 0..1 and ignores repeats, so listeners hear only real changes.
		offset = Math.max(0f, Math.min(offset, 1f));
		if (offset != m_offset) {
			m_offset = offset;
			m_moved = true;
			applyOffset();
			if (m_listener != null) {
				m_listener.onDrawerSlide(offset);
			}
		}
	}
	
	private void settle(float target) {
		// Reaching 1 reports opened only on the first arrival; any other target reports closed if
		// the drawer was open or moved at all, so a bounce or a failed opening drag still ends
		// with onDrawerClosed.
		if (target == 1f) {
			if (!m_open) {
				m_open = true;
				if (m_listener != null) m_listener.onDrawerOpened();
			}
		} else if (m_open || m_moved) {
			m_open = false;
			if (m_listener != null) m_listener.onDrawerClosed();
		}
		// Cleared, so a later settle at the same place reports nothing.
		m_moved = false;
	}
	
	private View getDrawer() {
		// Needs at least two children; with one there is no drawer, and onInterceptTouchEvent
		// takes nothing.
		return (getChildCount() > 1) ? getChildAt(getChildCount() - 1) : null;
	}
	
	private boolean isHorizontal() {
		return m_gravity == Gravity.LEFT || m_gravity == Gravity.RIGHT;
	}
	
	private int getDrawerSize() {
		View drawer = getDrawer();
		if (drawer == null) {
			// Never 0, since offsets are divided by it.
			return 1;
		}
		return Math.max(1, isHorizontal() ? drawer.getMeasuredWidth() : drawer.getMeasuredHeight());
	}
	
	private void applyOffset() {
		View drawer = getDrawer();
		if (drawer == null) {
			return;
		}
		// Hidden part in pixels: offset 0.25 on a 300 px drawer hides 225 px, so a LEFT drawer is
		// shifted by -225.
		float hidden = (1f - m_offset) * getDrawerSize();
		drawer.setTranslationX(m_gravity == Gravity.LEFT ? -hidden : m_gravity == Gravity.RIGHT ? hidden : 0);
		drawer.setTranslationY(m_gravity == Gravity.TOP ? -hidden : m_gravity == Gravity.BOTTOM ? hidden : 0);
		// Once fully closed, the drawer is hidden instead of being drawn off its edge.
		drawer.setVisibility(m_offset > 0 ? VISIBLE : INVISIBLE);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		
		for (int i = 0, n = getChildCount(); i < n; i++) {
			View child = getChildAt(i);
			// Children are measured against the full size through their own layout params; the
			// drawer is measured even when GONE so its size stays known.
			if (child.getVisibility() != GONE || child == getDrawer()) {
				measureChild(child, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			}
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The content sits at the top-left padding corner; only a RIGHT or BOTTOM drawer is
		// aligned to the far edge.
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int right = r - l - getPaddingRight();
		int bottom = b - t - getPaddingBottom();
		View drawer = getDrawer();
		
		for (int i = 0, n = getChildCount(); i < n; i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (child != drawer) {
				child.layout(left, top, left + w, top + h);
			} else {
				// Laid out open; the translation hides it.
				int x = (m_gravity == Gravity.RIGHT) ? right - w : left;
				int y = (m_gravity == Gravity.BOTTOM) ? bottom - h : top;
				child.layout(x, y, x + w, y + h);
			}
		}
		// Layout can change the drawer's size, so the translation is worked out again.
		applyOffset();
	}
	
	// [start] touch
	
	/** distance along the drawer axis, positive toward opening */
	private float opening(float x, float y) {
		// For a RIGHT drawer, a finger moving from x 500 to x 450 gives +50, toward opening.
		switch (m_gravity) {
			case Gravity.LEFT: return x - m_downX;
			case Gravity.RIGHT: return m_downX - x;
			case Gravity.TOP: return y - m_downY;
			default: return m_downY - y;
		}
	}
	
	private boolean isInEdge(float x, float y) {
		switch (m_gravity) {
			case Gravity.LEFT: return x < m_edgeSize;
			case Gravity.RIGHT: return x > getWidth() - m_edgeSize;
			case Gravity.TOP: return y < m_edgeSize;
			default: return y > getHeight() - m_edgeSize;
		}
	}
	
	private boolean isInDrawer(float x, float y) {
		View drawer = getDrawer();
		// Layout bounds shifted by the current translation, which are the bounds the drawer is
		// drawn at.
		return drawer != null && x >= drawer.getLeft() + drawer.getTranslationX()
			&& x < drawer.getRight() + drawer.getTranslationX()
			&& y >= drawer.getTop() + drawer.getTranslationY()
			&& y < drawer.getBottom() + drawer.getTranslationY();
	}
	
	/** whether the point is at the drawer's free edge, where a drag can close it */
	private boolean isAtDrawerEdge(float x, float y) {
		View drawer = getDrawer();
		if (drawer == null) {
			return false;
		}
		switch (m_gravity) {
			// For a LEFT drawer the free edge is its translated right side.
			case Gravity.LEFT: return Math.abs(x - (drawer.getRight() + drawer.getTranslationX())) < m_edgeSize;
			case Gravity.RIGHT: return Math.abs(x - (drawer.getLeft() + drawer.getTranslationX())) < m_edgeSize;
			case Gravity.TOP: return Math.abs(y - (drawer.getBottom() + drawer.getTranslationY())) < m_edgeSize;
			default: return Math.abs(y - (drawer.getTop() + drawer.getTranslationY())) < m_edgeSize;
		}
	}
	
	private boolean startDragIfNeeded(MotionEvent e) {
		// A drag starts only for a tracked gesture that moved more than the slop along the axis
		// and more along than across, in a direction that can change the offset: opening when
		// closed; when open, closing, or either way after a down outside the drawer.
		if (m_tracking && !m_dragging) {
			float along = opening(e.getX(), e.getY());
			float across = isHorizontal() ? e.getY() - m_downY : e.getX() - m_downX;
			boolean rightWay = (m_offset == 0f) ? along > 0 : (m_tapToClose || along < 0);
			if (Math.abs(along) > m_touchSlop && Math.abs(along) > Math.abs(across) && rightWay) {
				m_dragging = true;
				m_tapToClose = false;
				cancelAnimation();
				// Starts from the current offset, so a drag that catches a running animation
				// continues from where it is.
				m_downOffset = m_offset;
				// The parent stops intercepting, so it cannot take over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return m_dragging;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (getDrawer() == null) {
			return false;
		}
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				m_downX = e.getX();
				m_downY = e.getY();
				m_dragging = false;
				m_tapToClose = m_offset > 0 && !isInDrawer(m_downX, m_downY);
				// When closed, only a down in the edge strip is tracked; when open, a down outside
				// the drawer, near its free edge, or anywhere for a LEFT or RIGHT drawer.
				m_tracking = (m_offset == 0f) ? isInEdge(m_downX, m_downY)
					: (m_tapToClose || isAtDrawerEdge(m_downX, m_downY) || isHorizontal());
				trackVelocity(e, true);
				// A down outside the open drawer is taken at once, so the content never sees the
				// tap that closes the drawer.
				return m_tapToClose;
			case MotionEvent.ACTION_MOVE:
				trackVelocity(e, false);
				// Interception begins once a move turns into a drag.
				return startDragIfNeeded(e);
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				m_tracking = false;
				break;
		}
		return m_dragging;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				m_downX = e.getX();
				m_downY = e.getY();
				trackVelocity(e, true);
				// The down reaches here after interception or when no child took it; it is kept
				// only if the gesture may drag or close.
				return m_tracking || m_tapToClose;
			case MotionEvent.ACTION_MOVE:
				trackVelocity(e, false);
				if (startDragIfNeeded(e)) {
					// Dragging a 300 px drawer 150 px toward opening from offset 0 sets 0.5.
					setOffset(m_downOffset + opening(e.getX(), e.getY()) / getDrawerSize());
				}
				return true;
			case MotionEvent.ACTION_UP:
				trackVelocity(e, false);
				if (m_dragging) {
					m_velocityTracker.computeCurrentVelocity(1000);
					float vx = m_velocityTracker.getXVelocity();
					float vy = m_velocityTracker.getYVelocity();
					// Velocity along the opening direction, in px/s.
					float velocity = (m_gravity == Gravity.LEFT) ? vx : (m_gravity == Gravity.RIGHT) ? -vx
						: (m_gravity == Gravity.TOP) ? vy : -vy;
					// A fling faster than the system minimum decides by direction; a slower
					// release goes to the nearer end, so 0.6 opens and 0.4 closes.
					float target = (Math.abs(velocity) > m_minFlingVelocity) ? (velocity > 0 ? 1f : 0f)
						: (m_offset > 0.5f ? 1f : 0f);
					animateTo(target, velocity);
				} else if (m_tapToClose) {
					// A tap outside an open drawer closes it.
					closeDrawer();
				}
				// fall through
			case MotionEvent.ACTION_CANCEL:
				// A cancelled drag finishes at the nearer end without velocity.
				if (e.getActionMasked() == MotionEvent.ACTION_CANCEL && m_dragging) {
					animateTo(m_offset > 0.5f ? 1f : 0f, 0);
				}
				m_dragging = false;
				m_tracking = false;
				m_tapToClose = false;
				// The tracker is returned at the end of each gesture; trackVelocity obtains a new
				// one on the next down.
				if (m_velocityTracker != null) {
					m_velocityTracker.recycle();
					m_velocityTracker = null;
				}
				return true;
		}
		return true;
	}
	
	private void trackVelocity(MotionEvent e, boolean reset) {
		// On a down, a tracker kept from an earlier gesture is cleared so old movement does not
		// count toward the fling.
		if (m_velocityTracker == null) {
			m_velocityTracker = VelocityTracker.obtain();
		} else if (reset) {
			m_velocityTracker.clear();
		}
		m_velocityTracker.addMovement(e);
	}
	
	// [end] touch
}

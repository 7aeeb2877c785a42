// Replacement for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh): a FrameLayout whose pullable
// children, pulled down from their top, call onRefreshStarted; a bar shows until setRefreshComplete().
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {
	private static final int PULL_DISTANCE_DP = 96;
	private static final int BAR_HEIGHT_DP = 4;

	private final Paint m_paint = new Paint();
	private final int m_touchSlop;
	private View[] m_views = new View[0];
	private OnRefreshListener m_listener;
	private View m_pulled;
	private float m_startY, m_progress;
	private boolean m_pulling, m_refreshing;

	public PullToRefreshLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		m_paint.setColor(0xff33b5e5);
		setWillNotDraw(false);
	}

	void setup(View[] views, OnRefreshListener listener) {
		m_views = (views != null) ? views : new View[0];
		m_listener = listener;
	}

	public boolean isRefreshing() {
		return m_refreshing;
	}

	public void setRefreshComplete() {
		m_refreshing = false;
		invalidate();
	}

	private boolean canPull() {
		return isEnabled() && !m_refreshing && m_listener != null;
	}

	/** The shown pullable child under (x, y), or null. */
	private View findPullable(float x, float y) {
		for (View view : m_views) {
			if (view == null || !view.isShown()) continue;
			Rect rect = new Rect();
			view.getDrawingRect(rect);
			try {
				offsetDescendantRectToMyCoords(view, rect);
			} catch (IllegalArgumentException e) {
				continue;
			}
			if (rect.contains((int) x, (int) y)) return view;
		}
		return null;
	}

	/** Starts the pull once the finger has gone down by the touch slop from a child at its top. */
	private boolean checkPull(MotionEvent event) {
		if (!m_pulling && m_pulled != null && event.getY() - m_startY > m_touchSlop && !m_pulled.canScrollVertically(-1)) {
			m_pulling = true;
			m_startY = event.getY();
		}
		return m_pulling;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!canPull()) return false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				m_pulled = findPullable(event.getX(), event.getY());
				m_startY = event.getY();
				m_pulling = false;
				return false;
			case MotionEvent.ACTION_MOVE:
				return checkPull(event);
			default:
				return m_pulling;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!canPull()) return super.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				m_pulled = findPullable(event.getX(), event.getY());
				m_startY = event.getY();
				m_pulling = false;
				return m_pulled != null;
			case MotionEvent.ACTION_MOVE:
				if (checkPull(event)) {
					m_progress = Math.min(1f, (event.getY() - m_startY) / (PULL_DISTANCE_DP * getResources().getDisplayMetrics().density));
					invalidate();
				}
				return m_pulled != null;
			case MotionEvent.ACTION_UP:
				if (m_pulling && m_progress >= 1f) {
					m_refreshing = true;
					m_listener.onRefreshStarted(m_pulled);
				}
				// fall through
			case MotionEvent.ACTION_CANCEL:
				m_pulling = false;
				m_progress = 0;
				invalidate();
				return true;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!m_pulling && !m_refreshing) return;
		int top = 0;
		if (m_pulled != null) {
			Rect rect = new Rect(0, m_pulled.getPaddingTop(), 0, m_pulled.getPaddingTop());
			try {
				offsetDescendantRectToMyCoords(m_pulled, rect);
				top = rect.top;
			} catch (IllegalArgumentException e) {
			}
		}
		float width = getWidth(), height = BAR_HEIGHT_DP * getResources().getDisplayMetrics().density;
		if (m_refreshing) {
			// A third of the width sweeping left to right once a second
			float phase = (SystemClock.uptimeMillis() % 1000) / 1000f;
			float left = (phase * 4 / 3 - 1f / 3) * width;
			canvas.drawRect(left, top, left + width / 3, top + height, m_paint);
			postInvalidateOnAnimation();
		} else {
			float half = width * m_progress / 2;
			canvas.drawRect(width / 2 - half, top, width / 2 + half, top + height, m_paint);
		}
	}
}

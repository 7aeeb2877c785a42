/*
 * Lays the pages side by side one page width apart, so a horizontal scroll of index times the page
 * width shows page index. In adapter mode, m_views maps each built page's position to its view,
 * and fillWindow keeps it limited to the current page and its neighbours, handing dropped views to
 * the Recycler and getting convert views from it. A page change is committed by setCurrent, either
 * at once or when a snap animator ends. Reports go through the posted REPORT runnable, so changes
 * made in one pass end up as a single report. The touch handlers decide between dragging the pages
 * and leaving the gesture to a child.
 */
package android.ext.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/**
 * Horizontal pager, one page per width. The pages are either the children added to it, or the
 * views of an adapter, of which only the current page and its two neighbours exist at a time.
 * The settled page is reported to the OnViewChangeListener (-1 when there is none), and every
 * scroll to the OnScrollChangeListener as a page index and the fraction of the next page shown.
 */
public class ViewSlider extends ViewGroup {
	
	public interface OnViewChangeListener {
		
		void onViewChanged(int index);
	}
	
	public interface OnScrollChangeListener {
		
		void onScrollChanged(int index, float offset);
	}
	
	private static final int SNAP_DURATION = 400; // ms for one page
	
	/**
	 * Null means the pages are the children added directly; most methods branch on this.
	 */
	private ArrayAdapter m_adapter;
	/**
	 * Created from the adapter in setAdapter; it takes removed pages and supplies the convert
	 * views for new ones.
	 */
	private Recycler m_recycler;
	/**
	 * Only used with an adapter; after fillWindow its keys lie within the current position plus or
	 * minus one.
	 */
	private final SparseArray<View> m_views = new SparseArray<View>();
	/**
	 * May point past the last page after pages or data go away, so readers go through clamp or
	 * getCurrentViewIndex.
	 */
	private int m_current = 0;
	private SliderTabStrip m_tabs;
	private boolean m_intercept = true;
	private OnViewChangeListener m_viewListener;
	private OnScrollChangeListener m_scrollListener;
	/**
	 * Starts at MIN_VALUE so the first report always fires, even for -1; notifyViewChanged resets
	 * it to force a new report.
	 */
	private int m_reportedIndex = Integer.MIN_VALUE;
	private Object m_reportedItem;
	
	/**
	 * Non-null while a settle runs; onLayout leaves the scroll alone during that time.
	 */
	private ValueAnimator m_snap;
	private final int m_touchSlop;
	private final int m_minFlingVelocity;
	private VelocityTracker m_velocityTracker;
	/**
	 * The down point is used for the slop checks, and m_lastX is the previous X for the
	 * step-by-step scroll.
	 */
	private float m_downX, m_downY, m_lastX;
	private boolean m_dragging;
	/**
	 * Set when the gesture goes to a child or turns vertical; it stays set until the next down.
	 */
	private boolean m_unableToDrag;
	
	/**
	 * Posted rather than called, so the state is read once the current round of changes is done.
	 */
	private final Runnable REPORT = new Runnable() {
		
		@Override
		public void run() {
			reportViewChanged();
		}
	};
	
	public ViewSlider(Context context) {
		this(context, null);
	}
	
	public ViewSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		m_touchSlop = configuration.getScaledTouchSlop();
		m_minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	}
	
	// [start] pages
	
	/**
	 * Shows the adapter's views, starting at the given index. The current page exists when this
	 * returns.
	 */
	public void setAdapter(ArrayAdapter adapter, int currentIndex) {
		// Cancelling first stops an old settle from committing a page of the previous adapter.
		abortSnap();
		m_views.clear();
		removeAllViews();
		
		m_adapter = adapter;
		m_recycler = (adapter != null) ? new Recycler(adapter) : null;
		// With an empty adapter clamp gives 0, and fillWindow then builds nothing because its last
		// position is -1.
		m_current = clamp(currentIndex);
		fillWindow();
		scrollToCurrent();
		scheduleReport();
	}
	
	/**
	 * Rebuilds the pages after the adapter's data changed, keeping the current index when it
	 * still exists, and reports the current page again: the data around it (the total) changed.
	 */
	public void notifyViewChanged() {
		m_reportedIndex = Integer.MIN_VALUE;
		if (m_adapter != null) {
			m_current = clamp(m_current);
			int count = m_adapter.getCount();
			// Walks backwards because removePage removes by index, and indices below i stay valid.
			for (int i = m_views.size() - 1; i >= 0; i--) {
				int position = m_views.keyAt(i);
				View view = m_views.valueAt(i);
				if (position >= count) {
					removePage(i);
				} else {
					// The adapter may return the old view to keep it; a different view replaces it
					// under the same position key.
					View convertView = m_recycler.validate(view, position);
					View newView = m_adapter.getView(position, convertView, this);
					if (newView != view) {
						removeViewInLayout(view);
						addPage(position, newView);
					}
				}
			}
			// The clamp may have moved the current page, and new positions may now fall inside the
			// window.
			fillWindow();
			requestLayout();
		}
		scheduleReport();
	}
	
	public int getViewCount() {
		return (m_adapter != null) ? m_adapter.getCount() : getChildCount();
	}
	
	/**
	 * With an adapter, null for a page that is not built at the moment.
	 */
	public View getViewAt(int index) {
		if (index < 0 || index >= getViewCount()) {
			return null;
		}
		return (m_adapter != null) ? m_views.get(index) : getChildAt(index);
	}
	
	public int getCurrentViewIndex() {
		return (getViewCount() > 0) ? clamp(m_current) : -1;
	}
	
	public View getCurrentView() {
		return getViewAt(getCurrentViewIndex());
	}
	
	public void setCurrentView(int index) {
		setCurrentView(index, false);
	}
	
	public void setCurrentView(int index, boolean animate) {
		if (getViewCount() == 0) {
			return;
		}
		index = clamp(index);
		int width = getPageWidth();
		// Before layout the width is 0, so the page is set without animation.
		if (!animate || width <= 0) {
			abortSnap();
			setCurrent(index);
			scrollToCurrent();
			return;
		}
		// Adapter pages exist only next to the current one, so a longer jump starts beside it.
		if (m_adapter != null && Math.abs(index - m_current) > 1) {
			// For example, going from page 2 to page 6 first jumps to page 5 and then animates the
			// last page.
			setCurrent(index + ((index > m_current) ? -1 : 1));
			scrollToCurrent();
		}
		snapTo(index, 0);
	}
	
	/**
	 * Gives each adapter page back to the adapter's recycling hooks.
	 */
	public void recycle() {
		if (m_adapter != null) {
			for (int i = 0; i < m_views.size(); i++) {
				m_adapter.recycleView(m_views.valueAt(i));
			}
		}
	}
	
	/**
	 * The strip's indicator follows the scroll.
	 */
	public void setTabs(SliderTabStrip tabs) {
		m_tabs = (tabs != null) ? tabs.attach() : null;
		notifyScroll();
	}
	
	/**
	 * When false, a drag that a child can scroll itself stays with the child.
	 */
	public void setInterceptTouchEvent(boolean intercept) {
		m_intercept = intercept;
	}
	
	public void setOnViewChangeListener(OnViewChangeListener listener) {
		m_viewListener = listener;
	}
	
	public void setOnScrollChangeListener(OnScrollChangeListener listener) {
		m_scrollListener = listener;
	}
	
	private int clamp(int index) {
		// With no pages this returns 0, not -1, so callers check the count first.
		return Math.max(0, Math.min(index, getViewCount() - 1));
	}
	
	private int getPageWidth() {
		// Zero or negative before layout; callers guard against that.
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}
	
	/**
	 * Does not scroll; callers either scroll afterwards or run at the end of a snap that already
	 * reached the page.
	 */
	private void setCurrent(int index) {
		m_current = index;
		fillWindow();
		scheduleReport();
	}
	
	private void addPage(int position, View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp == null) {
			lp = generateDefaultLayoutParams();
		}
		// Passing true skips a layout request for each page; fillWindow requests one layout at the
		// end.
		addViewInLayout(view, -1, lp, true);
		m_views.put(position, view);
	}
	
	private void removePage(int i) {
		View view = m_views.valueAt(i);
		m_views.removeAt(i);
		removeViewInLayout(view);
		m_recycler.recycle(view);
	}
	
	/**
	 * With an adapter, builds the current page and its neighbours and drops the others.
	 */
	private void fillWindow() {
		if (m_adapter == null) {
			return;
		}
		int count = m_adapter.getCount();
		// For example, current 0 with 5 items builds 0 and 1, with 1 item only 0, and with none
		// nothing.
		int first = Math.max(0, m_current - 1);
		int last = Math.min(count - 1, m_current + 1);
		for (int i = m_views.size() - 1; i >= 0; i--) {
			int position = m_views.keyAt(i);
			if (position < first || position > last) {
				removePage(i);
			}
		}
		for (int position = first; position <= last; position++) {
			if (m_views.get(position) == null) {
				addPage(position, m_adapter.getView(position, m_recycler.obtain(position), this));
			}
		}
		requestLayout();
		invalidate();
	}
	
	private int getPageIndex(View child) {
		if (m_adapter != null) {
			int i = m_views.indexOfValue(child);
			// A child not in the map gets -1, so onLayout places it one page left of the first
			// page.
			return (i >= 0) ? m_views.keyAt(i) : -1;
		}
		return indexOfChild(child);
	}
	
	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		// In adapter mode, window changes land here too; the index and item check in
		// reportViewChanged stops repeated reports.
		scheduleReport();
	}
	
	@Override
	public void onViewRemoved(View child) {
		super.onViewRemoved(child);
		scheduleReport();
	}
	
	// [end] pages
	
	// [start] notifications
	
	private void scheduleReport() {
		removeCallbacks(REPORT);
		post(REPORT);
	}
	
	/**
	 * Reports the current page when its index, or with an adapter its item, changed since the last
	 * report. Children moved between pages by their owner are no page change.
	 */
	private void reportViewChanged() {
		int index = getCurrentViewIndex();
		Object item = (index < 0 || m_adapter == null) ? null : m_adapter.getItem(index);
		// Items are compared by reference, so an equal but new item object counts as a change.
		if (index != m_reportedIndex || item != m_reportedItem) {
			m_reportedIndex = index;
			m_reportedItem = item;
			if (m_viewListener != null) {
				m_viewListener.onViewChanged(index);
			}
		}
	}
	
	private void notifyScroll() {
		int width = getPageWidth();
		if (width <= 0 || getViewCount() == 0) {
			return;
		}
		// For example, width 1000 and scroll 1500 give index 1 and offset 0.5.
		float position = getScrollX() / (float) width;
		int index = (int) Math.floor(position);
		float offset = position - index;
		if (m_scrollListener != null) {
			m_scrollListener.onScrollChanged(index, offset);
		}
		if (m_tabs != null) {
			m_tabs.scrollToChild(index, offset);
		}
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		notifyScroll();
	}
	
	// [end] notifications
	
	// [start] layout
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int pageWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
		int pageHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
		
		int childWidthSpec = MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY);
		// With an unspecified height the children size themselves, and this view takes the tallest
		// one plus padding.
		int childHeightSpec = (heightMode == MeasureSpec.UNSPECIFIED)
			? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
			: MeasureSpec.makeMeasureSpec(pageHeight, MeasureSpec.EXACTLY);
		int maxHeight = 0;
		for (int i = 0, n = getChildCount(); i < n; i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, childHeightSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		if (heightMode == MeasureSpec.UNSPECIFIED) {
			height = maxHeight + getPaddingTop() + getPaddingBottom();
		}
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = getPageWidth();
		int top = getPaddingTop();
		for (int i = 0, n = getChildCount(); i < n; i++) {
			View child = getChildAt(i);
			int index = getPageIndex(child);
			int left = getPaddingLeft() + index * width;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
		// Layouts caused by fillWindow during a drag or settle would otherwise pull the scroll
		// back to the page.
		if (!m_dragging && (m_snap == null)) {
			scrollToCurrent();
		}
	}
	
	private void scrollToCurrent() {
		int x = getCurrentViewIndex() * Math.max(getPageWidth(), 0);
		// When the scroll is already right, onScrollChanged does not fire, so listeners and tabs
		// are told directly.
		if (getScrollX() != Math.max(x, 0)) {
			scrollTo(Math.max(x, 0), 0);
		} else {
			notifyScroll();
		}
	}
	
	// [end] layout
	
	// [start] scrolling
	
	private void snapTo(final int index, float velocity) {
		abortSnap();
		int width = getPageWidth();
		int dx = index * width - getScrollX();
		// The duration scales with distance up to one page: half a page is 200 ms. A fling caps it
		// at twice the time its speed needs; 500 px at 2500 px/s gives 400 ms. The floor is 50 ms.
		int duration = (int) (SNAP_DURATION * Math.min(1f, Math.abs(dx) / (float) Math.max(width, 1)));
		if (velocity != 0) {
			duration = Math.min(duration, (int) (1000 * Math.abs(dx) / Math.abs(velocity)) * 2);
		}
		// An animator rather than computeScroll, so the settle runs without drawing frames.
		final ValueAnimator snap = ValueAnimator.ofInt(getScrollX(), index * width);
		snap.setDuration(Math.max(duration, 50));
		snap.setInterpolator(new DecelerateInterpolator());
		snap.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				scrollTo((Integer) animation.getAnimatedValue(), 0);
			}
		});
		snap.addListener(new AnimatorListenerAdapter() {
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// A replaced or aborted animator must not commit its page.
				if (m_snap == snap) {
					m_snap = null;
					setCurrent(index);
				}
			}
		});
		m_snap = snap;
		snap.start();
	}
	
	private void abortSnap() {
		if (m_snap != null) {
			ValueAnimator snap = m_snap;
			// Cleared before cancel, so the end callback that cancel fires fails the identity
			// check and commits nothing.
			m_snap = null;
			snap.cancel();
		}
	}
	
	/**
	 * The scroll range; with an adapter it ends at the built neighbours.
	 */
	private int minScroll() {
		// For example, current 3 allows a scroll from 2 to 4 page widths.
		return (m_adapter != null) ? Math.max(0, m_current - 1) * getPageWidth() : 0;
	}
	
	private int maxScroll() {
		int last = getViewCount() - 1;
		if (m_adapter != null) {
			last = Math.min(last, m_current + 1);
		}
		return Math.max(0, last) * getPageWidth();
	}
	
	/**
	 * Checks the topmost visible child under the point first, turning the point into that child's
	 * coordinates together with the parent's scroll. A finger moving right (dx > 0) asks whether a
	 * view can scroll left; the slider itself never counts.
	 */
	private boolean canScroll(View v, int dx, int x, int y) {
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			int scrollX = v.getScrollX();
			int scrollY = v.getScrollY();
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				if (child.getVisibility() == VISIBLE
						&& x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
						&& y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
						&& canScroll(child, dx, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
					return true;
				}
			}
		}
		return v != this && v.canScrollHorizontally(-Integer.signum(dx));
	}
	
	private void startDrag(float x) {
		m_dragging = true;
		m_lastX = x;
		// In child mode, catching a settle commits the nearest page, because the snap will not
		// commit it: scroll 1400 at width 1000 gives page 1. With an adapter the current page
		// stays the same, since the range is built around it.
		if (m_snap != null && m_adapter == null) {
			m_current = clamp(Math.round(getScrollX() / (float) Math.max(getPageWidth(), 1)));
		}
		abortSnap();
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// With fewer than two pages there is nothing to page, so touches go to the children.
		if (getViewCount() < 2) {
			return false;
		}
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				m_downX = m_lastX = e.getX();
				m_downY = e.getY();
				m_unableToDrag = false;
				trackVelocity(e, true);
				// A touch during a settle catches the pages.
				m_dragging = false;
				if (m_snap != null) {
					startDrag(e.getX());
				}
				break;
			case MotionEvent.ACTION_MOVE:
				trackVelocity(e, false);
				if (!m_dragging && !m_unableToDrag) {
					float dx = e.getX() - m_downX;
					float dy = e.getY() - m_downY;
					// A horizontal move past the slop starts a drag, unless interception is off
					// and a child can scroll that way. A vertical move past the slop gives the
					// gesture up.
					if (Math.abs(dx) > m_touchSlop && Math.abs(dx) > Math.abs(dy)) {
						if (m_intercept || !canScroll(this, (int) dx, (int) e.getX(), (int) e.getY())) {
							startDrag(e.getX());
						} else {
							m_unableToDrag = true;
						}
					} else if (Math.abs(dy) > m_touchSlop) {
						m_unableToDrag = true;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (m_dragging) {
					endDrag(e);
				}
				break;
		}
		// True takes the rest of the gesture into onTouchEvent.
		return m_dragging;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (getViewCount() == 0) {
			return false;
		}
		trackVelocity(e, e.getActionMasked() == MotionEvent.ACTION_DOWN);
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				m_downX = m_lastX = e.getX();
				m_downY = e.getY();
				if (m_snap != null) {
					startDrag(e.getX());
				}
				// Claiming the down keeps the gesture here even when no child took it.
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!m_dragging && getViewCount() > 1) {
					float dx = e.getX() - m_downX;
					if (Math.abs(dx) > m_touchSlop && Math.abs(dx) > Math.abs(e.getY() - m_downY)) {
						startDrag(e.getX());
					}
				}
				if (m_dragging) {
					// A finger moving left (m_lastX greater than X) increases the scroll; the
					// clamp rules out overscroll.
					int x = getScrollX() + (int) (m_lastX - e.getX());
					scrollTo(Math.max(minScroll(), Math.min(x, maxScroll())), 0);
					m_lastX = e.getX();
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (m_dragging) {
					endDrag(e);
				}
				return true;
		}
		return true;
	}
	
	private void endDrag(MotionEvent e) {
		m_dragging = false;
		int width = Math.max(getPageWidth(), 1);
		float position = getScrollX() / (float) width;
		float velocity = 0;
		int index;
		// Only an up has a velocity; a cancel settles on the nearest page.
		if (e.getActionMasked() == MotionEvent.ACTION_UP && m_velocityTracker != null) {
			m_velocityTracker.computeCurrentVelocity(1000);
			velocity = m_velocityTracker.getXVelocity();
		}
		if (Math.abs(velocity) > m_minFlingVelocity) {
			// A leftward fling rounds toward the next page: position 2.3 gives 3, and a rightward
			// one gives 2.
			index = (int) ((velocity < 0) ? Math.ceil(position) : Math.floor(position));
		} else {
			index = Math.round(position);
		}
		// One page per gesture.
		index = Math.max(m_current - 1, Math.min(index, m_current + 1));
		// For example, current 2 with a computed 4 snaps to 3; clamp keeps the target within the
		// page count.
		snapTo(clamp(index), velocity);
		if (m_velocityTracker != null) {
			m_velocityTracker.recycle();
			m_velocityTracker = null;
		}
	}
	
	/**
	 * The tracker is recycled in endDrag, so a new one is obtained; a down clears the previous
	 * gesture's moves.
	 */
	private void trackVelocity(MotionEvent e, boolean reset) {
		if (m_velocityTracker == null) {
			m_velocityTracker = VelocityTracker.obtain();
		} else if (reset) {
			m_velocityTracker.clear();
		}
		m_velocityTracker.addMovement(e);
	}
	
	// [end] scrolling
}

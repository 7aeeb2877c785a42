/*
 * Lays out adapter item views on pages that scroll sideways, each page a grid of cells, and lets
 * the user page, click and, with drag enabled, move or delete items. setAdapter registers an
 * observer whose changes call rebuild, which asks the adapter for a view for every item and then
 * calls place; place marks taken cells per page in boolean arrays, writes each item's packed
 * position back into its layout params and reports moved items to the update listener. onMeasure
 * derives the cell size and grid offset that onLayout uses to put each child at page × width plus
 * its cell offset, so page n starts at scrollX = n × width. onInterceptTouchEvent and onTouchEvent
 * share the down point, the paging flag and the held view; a posted long press starts a drag, and
 * snapTo animates the scroll to a page before recording it as current and posting a page report.
 */
package android.ext.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Paged, magazine-style grid. Each page, one view wide, holds a grid of columns x rows cells and
 * the adapter's items take whole cells by their spans. An item's place is packed in its
 * {@link LayoutParams#position} as (page << 16) | (row << 8) | column; items without a free
 * place of their own are put in the first free one, in reading order. One static view, given its
 * own place, is laid out before the items. Pages scroll sideways; with drag enabled a long press
 * picks an item up, to drop it on free cells or on the band at the top to delete it.
 * <p>
 * The counts may come from the layout, as android:columnCount and android:rowCount.
 */
public class Workspace extends ViewGroup {
	
	public interface OnPageChangeListener {
		
		void onPageChanged(Workspace workspace, int page);
	}
	
	public interface OnItemUpdatedListener {
		
		void onItemUpdated(ViewGroup parent, View view, int position, long id);
	}
	
	public interface OnItemDeletedListener {
		
		boolean onItemDeleted(ViewGroup parent, View view, int position, long id);
	}
	
	public interface OnVisibilityChangeListener {
		
		void onVisibilityChanged(View view, int visibility);
	}
	
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	private static final int SNAP_DURATION = 400; // ms for one page
	private static final int EDGE_SIZE = 48; // dp
	private static final int EDGE_DELAY = 600; // ms held at an edge before the page turns
	
	private ArrayAdapter m_adapter;
	private DataSetObserver m_observer;
	private Recycler m_recycler;
	/**
	 * In adapter order, and never holds the static view, so only these views are clicked, dragged,
	 * recycled or given visibility reports.
	 */
	private final ArrayList<View> m_items = new ArrayList<View>();
	/** item id of each view, so a position is looked up after the adapter reordered its items */
	private final IdentityHashMap<View, Long> m_ids = new IdentityHashMap<View, Long>();
	private View m_static;
	
	private int m_columnCount;
	private int m_rowCount;
	private int m_columnWidth = -1;
	private int m_rowHeight = -1;
	private int m_horizontalSpacing;
	private int m_verticalSpacing;
	/**
	 * Set by onMeasure and read by onLayout, drop and updateVisibility, so they hold the last
	 * measured values.
	 */
	private int m_cellWidth, m_cellHeight;
	private int m_gridLeft, m_gridTop;
	private boolean m_dragEnabled;
	
	private int m_pageCount = 1;
	/**
	 * May exceed the last page; readers go through getCurrentPageIndex, which clamps it.
	 */
	private int m_currentPage = 0;
	/**
	 * Starts at -1 so the first REPORT run always reaches the listener.
	 */
	private int m_reportedPage = -1;
	/**
	 * Last visibility reported for each item, so only changes are reported again.
	 */
	private final IdentityHashMap<View, Integer> m_visibility = new IdentityHashMap<View, Integer>();
	
	private AdapterView.OnItemClickListener m_click;
	private OnItemUpdatedListener m_update;
	private OnItemDeletedListener m_delete;
	private OnVisibilityChangeListener m_visibilityListener;
	private OnPageChangeListener m_pageListener;
	
	private ValueAnimator m_snap;
	private final int m_touchSlop;
	private final int m_minFlingVelocity;
	private final int m_edgeSize;
	private VelocityTracker m_velocityTracker;
	private float m_downX, m_downY, m_lastX;
	private boolean m_paging;
	private boolean m_moved;
	private View m_dragView;
	/**
	 * Scroll position when the item was picked up; the drag translation adds the pages scrolled
	 * since.
	 */
	private int m_dragScrollX;
	/**
	 * -1 while the finger is held in the left edge band, 1 in the right band, 0 elsewhere.
	 */
	private int m_edge;
	
	/**
	 * Fires the page listener only when the clamped page differs from the last one reported.
	 */
	private final Runnable REPORT = new Runnable() {
		
		@Override
		public void run() {
			int page = getCurrentPageIndex();
			if (page != m_reportedPage) {
				m_reportedPage = page;
				if (m_pageListener != null) {
					m_pageListener.onPageChanged(Workspace.this, page);
				}
			}
		}
	};
	
	/**
	 * Posted by onDown only with drag enabled; a move past the slop, the start of paging, an up or
	 * a cancel removes it, so it only runs for a finger held still.
	 */
	private final Runnable LONG_PRESS = new Runnable() {
		
		@Override
		public void run() {
			startDrag(m_downX, m_downY);
		}
	};
	
	/**
	 * Turns one page toward the held edge, clamped to the page range, then posts itself again
	 * after 600 + 400 = 1000 ms, so each turn waits out the snap plus the hold delay. At the first
	 * page with the left edge held, the page stays 0 and no snap runs, but it keeps re-posting
	 * until the edge is left.
	 */
	private final Runnable EDGE = new Runnable() {
		
		@Override
		public void run() {
			if (m_dragView != null && m_edge != 0) {
				int page = Math.max(0, Math.min(getCurrentPageIndex() + m_edge, m_pageCount - 1));
				if (page != getCurrentPageIndex()) {
					snapTo(page, 0);
				}
				postDelayed(this, EDGE_DELAY + SNAP_DURATION);
			}
		}
	};
	
	public Workspace(Context context) {
		this(context, null);
	}
	
	public Workspace(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Both counts fall back to 1 when the layout gives no value.
		m_columnCount = readInt(attrs, "columnCount", 1);
		m_rowCount = readInt(attrs, "rowCount", 1);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		m_touchSlop = configuration.getScaledTouchSlop();
		m_minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		// 48 dp in pixels, e.g. 96 at density 2; it sizes the page-turn bands, the delete band and
		// the drag elevation.
		m_edgeSize = (int) (EDGE_SIZE * context.getResources().getDisplayMetrics().density);
	}
	
	/**
	 * A value given as a resource reference is read from the resources; otherwise the literal
	 * integer, or defValue when the attribute is absent.
	 */
	private int readInt(AttributeSet attrs, String name, int defValue) {
		if (attrs == null) {
			return defValue;
		}
		int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
		return (resId != 0) ? getResources().getInteger(resId) : attrs.getAttributeIntValue(ANDROID_NS, name, defValue);
	}
	
	// [start] packed positions
	
	private static int position(int page, int column, int row) {
		// Row and column take 8 bits each (0 to 255), the page the rest. Example: page 2, row 1,
		// column 3 gives 131072 + 256 + 3 = 131331.
		return (page << 16) | (row << 8) | column;
	}
	
	private static int page(int position) {
		// An arithmetic shift, so an unplaced position of -1 gives page -1, while row and column
		// would give 255; onLayout and updateVisibility clamp it to 0 first.
		return position >> 16;
	}
	
	private static int row(int position) {
		return (position >> 8) & 0xff;
	}
	
	private static int column(int position) {
		return position & 0xff;
	}
	
	// [end] packed positions
	
	// [start] setters
	
	public void setAdapter(ArrayAdapter adapter) {
		// Unregistering first keeps the old adapter from rebuilding this view; its views are then
		// removed without going to a recycler.
		if (m_adapter != null) {
			m_adapter.unregisterDataSetObserver(m_observer);
		}
		removeItems(false);
		m_adapter = adapter;
		m_recycler = null;
		if (adapter != null) {
			m_recycler = new Recycler(adapter);
			m_observer = new DataSetObserver() {
				
				@Override
				public void onChanged() {
					rebuild();
				}
				
				@Override
				public void onInvalidated() {
					rebuild();
				}
			};
			adapter.registerDataSetObserver(m_observer);
			rebuild();
		}
	}
	
	public ArrayAdapter getAdapter() {
		return m_adapter;
	}
	
	/**
	 * A view laid out at its own place before the items, or null for none.
	 */
	public void setStaticView(View view) {
		// The static view is a child outside m_items: place gives it cells before the items and
		// isFree keeps drops off it, but it is never clicked, dragged or reported.
		if (m_static != null) {
			removeView(m_static);
		}
		m_static = view;
		if (view != null) {
			addView(view);
		}
		place();
	}
	
	public View getStaticView() {
		return m_static;
	}
	
	public void setColumnCount(int count) {
		// At least one column, so the cell arrays and the span clamps stay valid; place re-packs
		// because the arrays are sized by the counts.
		m_columnCount = Math.max(count, 1);
		place();
	}
	
	public void setRowCount(int count) {
		// Same lower bound of one as for columns.
		m_rowCount = Math.max(count, 1);
		place();
	}
	
	/**
	 * -1, the default, divides the page width between the columns.
	 */
	public void setColumnWidth(int width) {
		// Only the cell size changes, not the cell count, so a new layout pass is enough and items
		// keep their places.
		m_columnWidth = width;
		requestLayout();
	}
	
	public void setRowHeight(int height) {
		m_rowHeight = height;
		requestLayout();
	}
	
	public void setHorizontalSpacing(int spacing) {
		m_horizontalSpacing = spacing;
		requestLayout();
	}
	
	public void setVerticalSpacing(int spacing) {
		m_verticalSpacing = spacing;
		requestLayout();
	}
	
	public void setDragEnabled(boolean enabled) {
		m_dragEnabled = enabled;
		// A drag in progress ends with the held view put back at its place.
		if (!enabled) {
			cancelDrag();
		}
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		m_click = listener;
	}
	
	public void setOnItemUpdatedListener(OnItemUpdatedListener listener) {
		m_update = listener;
	}
	
	public void setOnItemDeletedListener(OnItemDeletedListener listener) {
		m_delete = listener;
	}
	
	public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
		m_visibilityListener = listener;
		// Forgetting the remembered values makes updateVisibility report every item afresh to the
		// new listener.
		m_visibility.clear();
		updateVisibility();
	}
	
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		m_pageListener = listener;
	}
	
	/**
	 * A page beyond the last one is kept, and shown once the items reach it.
	 */
	public void setCurrentPage(int page) {
		// Aborting first keeps the end callback of a running snap from overwriting the page set
		// here. Example: setCurrentPage(5) with 3 pages scrolls to page 2 until place grows the
		// count to 6 or more.
		abortSnap();
		m_currentPage = Math.max(0, page);
		scrollTo(getCurrentPageIndex() * getWidth(), 0);
		scheduleReport();
	}
	
	public int getCurrentPageIndex() {
		// Example: with m_currentPage 5 and 3 pages this gives 2.
		return Math.min(m_currentPage, m_pageCount - 1);
	}
	
	public int getPageCount() {
		return m_pageCount;
	}
	
	/**
	 * Gives each item view back to the adapter's recycling hooks.
	 */
	public void recycle() {
		if (m_adapter != null) {
			for (View view : m_items) {
				m_adapter.recycleView(view);
			}
		}
	}
	
	@Override
	public boolean isInEditMode() {
		// True only between startDrag and cancelDrag.
		return m_dragView != null;
	}
	
	// [end] setters
	
	// [start] items
	
	private void removeItems(boolean recycle) {
		// Cancelling first resets the held view's translation and alpha before the view leaves or
		// goes to the recycler.
		cancelDrag();
		for (View view : m_items) {
			removeViewInLayout(view);
			if (recycle) {
				m_recycler.recycle(view);
			}
		}
		m_items.clear();
		m_ids.clear();
		m_visibility.clear();
	}
	
	private void rebuild() {
		// Only called with an adapter set, from setAdapter or the observer.
		removeItems(true);
		for (int position = 0, n = m_adapter.getCount(); position < n; position++) {
			// The recycler offers a view for this position for the adapter to reuse.
			View view = m_adapter.getView(position, m_recycler.obtain(position), this);
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			if (!checkLayoutParams(lp)) {
				// Params of another class are replaced by fresh defaults; nothing of them is
				// copied.
				lp = (lp == null) ? generateDefaultLayoutParams() : generateLayoutParams(lp);
			}
			// Added without requesting layout each time; place requests one layout after all items
			// are in.
			addViewInLayout(view, -1, lp, true);
			m_items.add(view);
			// The id lets later callbacks find the item's current adapter position, even after the
			// adapter reordered.
			m_ids.put(view, m_adapter.getItemId(position));
		}
		place();
	}
	
	/**
	 * Gives every child a place: the static view and the items whose own place is free keep it,
	 * then the others take the first free places.
	 */
	private void place() {
		ArrayList<boolean[]> pages = new ArrayList<boolean[]>();
		ArrayList<View> changed = new ArrayList<View>();
		ArrayList<View> pending = new ArrayList<View>();
		
		ArrayList<View> views = new ArrayList<View>(m_items);
		if (m_static != null) {
			// Put first so it wins any overlap with an item in the first pass.
			views.add(0, m_static);
		}
		for (View view : views) {
			LayoutParams lp = (LayoutParams) view.getLayoutParams();
			int p = lp.position;
			// getPage grows the page list up to any kept page, so an item kept on page 5 makes 6
			// pages, the empty ones included.
			if (p >= 0 && fits(pages, page(p), column(p), row(p), lp)) {
				occupy(pages, page(p), column(p), row(p), lp);
			} else {
				pending.add(view);
			}
		}
		for (View view : pending) {
			LayoutParams lp = (LayoutParams) view.getLayoutParams();
			int p = findFree(pages, lp);
			occupy(pages, page(p), column(p), row(p), lp);
			if (p != lp.position) {
				lp.position = p;
				// Moves of the static view are not reported, since it has no id.
				if (view != m_static) {
					changed.add(view);
				}
			}
		}
		// At least one page even with no children.
		m_pageCount = Math.max(1, pages.size());
		
		requestLayout();
		invalidate();
		for (View view : changed) {
			notifyUpdated(view);
		}
		scheduleReport();
	}
	
	/** the span, clamped to the page */
	private int columnSpan(LayoutParams lp) {
		// Span 0 counts as 1 and span 5 in a 3-column grid as 3; without this findFree would never
		// find a place for an over-wide item and never return.
		return Math.max(1, Math.min(lp.columnSpan, m_columnCount));
	}
	
	private int rowSpan(LayoutParams lp) {
		return Math.max(1, Math.min(lp.rowSpan, m_rowCount));
	}
	
	private boolean[] getPage(ArrayList<boolean[]> pages, int page) {
		// The list is built afresh in each place call, so every array has the current column × row
		// size.
		while (pages.size() <= page) {
			pages.add(new boolean[m_columnCount * m_rowCount]);
		}
		return pages.get(page);
	}
	
	private boolean fits(ArrayList<boolean[]> pages, int page, int column, int row, LayoutParams lp) {
		// Bounds are checked before getPage, so an out-of-range place creates no page.
		if (column + columnSpan(lp) > m_columnCount || row + rowSpan(lp) > m_rowCount) {
			return false;
		}
		boolean[] cells = getPage(pages, page);
		for (int r = row; r < row + rowSpan(lp); r++) {
			for (int c = column; c < column + columnSpan(lp); c++) {
				// Row-major index: with 3 columns, row 1 column 2 is cell 5.
				if (cells[r * m_columnCount + c]) {
					return false;
				}
			}
		}
		return true;
	}
	
	private void occupy(ArrayList<boolean[]> pages, int page, int column, int row, LayoutParams lp) {
		boolean[] cells = getPage(pages, page);
		for (int r = row; r < row + rowSpan(lp); r++) {
			for (int c = column; c < column + columnSpan(lp); c++) {
				cells[r * m_columnCount + c] = true;
			}
		}
	}
	
	private int findFree(ArrayList<boolean[]> pages, LayoutParams lp) {
		// No end condition: it returns at the latest on a new blank page, which fits any span
		// because spans are clamped to the page.
		for (int page = 0; ; page++) {
			for (int row = 0; row + rowSpan(lp) <= m_rowCount; row++) {
				for (int column = 0; column + columnSpan(lp) <= m_columnCount; column++) {
					if (fits(pages, page, column, row, lp)) {
						return position(page, column, row);
					}
				}
			}
		}
	}
	
	private void notifyUpdated(View view) {
		if (m_update != null && m_adapter != null) {
			// The view must be in m_ids, which place and drop ensure by passing only item views.
			long id = m_ids.get(view);
			int position = m_adapter.getPosition(id);
			// A negative position means the item is no longer in the adapter, so no callback.
			if (position >= 0) {
				// The listener may edit the adapter; that must not rebuild the items under it.
				boolean notify = m_adapter.setNotifyOnChange(false);
				m_update.onItemUpdated(this, view, position, id);
				m_adapter.setNotifyOnChange(notify);
			}
		}
	}
	
	// [end] items
	
	// [start] layout
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: width 1000, no padding, 4 columns, spacing 10 gives cells (1000 − 30) / 4 =
		// 242, a grid 4 × 242 + 30 = 998 wide and a grid left of 1.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int pageWidth = width - getPaddingLeft() - getPaddingRight();
		m_cellWidth = (m_columnWidth > 0) ? m_columnWidth
			: Math.max(0, (pageWidth - (m_columnCount - 1) * m_horizontalSpacing) / m_columnCount);
		int gridWidth = m_columnCount * m_cellWidth + (m_columnCount - 1) * m_horizontalSpacing;
		
		int height;
		// Unspecified height: cells are square unless a row height is set, and the view is as tall
		// as the grid plus padding.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			m_cellHeight = (m_rowHeight > 0) ? m_rowHeight : m_cellWidth;
			height = getPaddingTop() + getPaddingBottom() + m_rowCount * m_cellHeight + (m_rowCount - 1) * m_verticalSpacing;
		} else {
			height = MeasureSpec.getSize(heightMeasureSpec);
			int pageHeight = height - getPaddingTop() - getPaddingBottom();
			m_cellHeight = (m_rowHeight > 0) ? m_rowHeight
				: Math.max(0, (pageHeight - (m_rowCount - 1) * m_verticalSpacing) / m_rowCount);
		}
		int gridHeight = m_rowCount * m_cellHeight + (m_rowCount - 1) * m_verticalSpacing;
		
		// A grid smaller than the page is centred in it.
		m_gridLeft = getPaddingLeft() + Math.max(0, (pageWidth - gridWidth) / 2);
		m_gridTop = getPaddingTop() + Math.max(0, (height - getPaddingTop() - getPaddingBottom() - gridHeight) / 2);
		setMeasuredDimension(width, height);
		
		for (int i = 0, n = getChildCount(); i < n; i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// Each child is measured exactly to its span, e.g. two columns of 242 with spacing 10
			// give 494.
			child.measure(MeasureSpec.makeMeasureSpec(getItemWidth(columnSpan(lp)), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getItemHeight(rowSpan(lp)), MeasureSpec.EXACTLY));
		}
	}
	
	private int getItemWidth(int span) {
		return span * m_cellWidth + (span - 1) * m_horizontalSpacing;
	}
	
	private int getItemHeight(int span) {
		return span * m_cellHeight + (span - 1) * m_verticalSpacing;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The full view width is the page stride, matching scrollTo(page × getWidth()).
		int width = r - l;
		for (int i = 0, n = getChildCount(); i < n; i++) {
			View child = getChildAt(i);
			int p = Math.max(0, ((LayoutParams) child.getLayoutParams()).position);
			// Example with the sizes above: page 1, column 2 gives 1000 + 1 + 2 × 252 = 1505.
			int left = page(p) * width + m_gridLeft + column(p) * (m_cellWidth + m_horizontalSpacing);
			int top = m_gridTop + row(p) * (m_cellHeight + m_verticalSpacing);
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
		// Skipped while the finger pages or a snap runs, so a layout pass mid-gesture does not
		// jump; otherwise it re-aligns the current page after a width or page-count change.
		if (!m_paging && (m_snap == null)) {
			scrollTo(getCurrentPageIndex() * width, 0);
		}
		updateVisibility();
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Runs on every scroll step, those from the snap animator included.
		updateVisibility();
	}
	
	/**
	 * Items on the pages in view are visible, the others not; changes go to the listener.
	 */
	private void updateVisibility() {
		int width = getWidth();
		if (m_visibilityListener == null || width == 0) {
			return;
		}
		// The two pages overlapping the scroll: scrollX 1500 with width 1000 gives pages 1 and 2,
		// while 2000 gives page 2 only.
		int first = (int) Math.floor(getScrollX() / (float) width);
		int last = (int) Math.ceil(getScrollX() / (float) width);
		// Iterating a copy keeps the loop unaffected by changes to m_items made from a callback.
		for (View view : new ArrayList<View>(m_items)) {
			int page = page(Math.max(0, ((LayoutParams) view.getLayoutParams()).position));
			int visibility = (page >= first && page <= last) ? VISIBLE : INVISIBLE;
			Integer old = m_visibility.put(view, visibility);
			if (old == null || old != visibility) {
				m_visibilityListener.onVisibilityChanged(view, visibility);
			}
		}
	}
	
	private void scheduleReport() {
		// Removing before posting merges several requests made before the next message-loop turn
		// into one REPORT run.
		removeCallbacks(REPORT);
		post(REPORT);
	}
	
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Only this class's params are kept; others are replaced on add and in rebuild.
		return p instanceof LayoutParams;
	}
	
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams();
	}
	
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}
	
	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		// Nothing of p is copied; the view starts with default params.
		return new LayoutParams();
	}
	
	/**
	 * Place and spans of an item; position is packed as (page << 16) | (row << 8) | column.
	 */
	public static class LayoutParams extends GridView.LayoutParams {
		
		public LayoutParams() {
			super();
		}
		
		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
	}
	
	// [end] layout
	
	// [start] paging
	
	private void snapTo(final int page, float velocity) {
		// Aborting clears m_snap before cancel, so the old animator's end callback leaves
		// m_currentPage alone.
		abortSnap();
		int dx = page * getWidth() - getScrollX();
		// A full page takes 400 ms and less distance proportionally less, e.g. 600 px of a 1000 px
		// page takes 240 ms.
		int duration = (int) (SNAP_DURATION * Math.min(1f, Math.abs(dx) / (float) Math.max(getWidth(), 1)));
		if (velocity != 0) {
			// Only a fling caps it, at twice the time the fling speed needs: 600 px at 10000 px/s
			// gives 120 ms.
			duration = Math.min(duration, (int) (2000 * Math.abs(dx) / Math.abs(velocity)));
		}
		// An animator rather than computeScroll, so the settle runs without drawing frames.
		final ValueAnimator snap = ValueAnimator.ofInt(getScrollX(), page * getWidth());
		// Never shorter than 50 ms.
		snap.setDuration(Math.max(duration, 50));
		snap.setInterpolator(new DecelerateInterpolator());
		snap.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int x = (Integer) animation.getAnimatedValue();
				// A held item stays under the finger while the pages move.
				if (m_dragView != null) {
					m_dragView.setTranslationX(m_dragView.getTranslationX() + x - getScrollX());
				}
				scrollTo(x, 0);
			}
		});
		snap.addListener(new AnimatorListenerAdapter() {
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// This also runs when cancelled; the identity check lets only the animator still
				// stored in m_snap commit its page.
				if (m_snap == snap) {
					m_snap = null;
					m_currentPage = page;
					scheduleReport();
				}
			}
		});
		m_snap = snap;
		snap.start();
	}
	
	private void abortSnap() {
		if (m_snap != null) {
			ValueAnimator snap = m_snap;
			m_snap = null;
			snap.cancel();
		}
	}
	
	// [end] paging
	
	// [start] touch
	
	private View findItem(float x, float y) {
		// Children sit at absolute page offsets, so the touch x moves into content coordinates; y
		// needs no change as nothing scrolls vertically.
		float cx = x + getScrollX();
		// Searched from last to first, so the later item wins where children overlap.
		for (int i = m_items.size() - 1; i >= 0; i--) {
			View child = m_items.get(i);
			if (child.getVisibility() == VISIBLE && cx >= child.getLeft() && cx < child.getRight()
					&& y >= child.getTop() && y < child.getBottom()) {
				return child;
			}
		}
		return null;
	}
	
	private void startPaging(float x) {
		m_paging = true;
		m_lastX = x;
		// The finger takes over from the current scroll position: no long press, no running snap.
		removeCallbacks(LONG_PRESS);
		abortSnap();
		if (getParent() != null) {
			// Keeps an enclosing scroller from taking over the sideways gesture.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// Reset on each down, so fling speed reflects only this gesture.
		trackVelocity(e, e.getActionMasked() == MotionEvent.ACTION_DOWN);
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				onDown(e);
				// A touch on a settling page catches it at once, unless an item is held.
				if (m_snap != null && m_dragView == null) {
					startPaging(e.getX());
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (m_dragView == null && !m_paging) {
					checkMove(e);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (m_dragView == null && !m_paging) {
					removeCallbacks(LONG_PRESS);
				}
				break;
		}
		// Once this is true, the rest of the gesture goes to onTouchEvent.
		return m_paging || m_dragView != null;
	}
	
	private void onDown(MotionEvent e) {
		m_downX = m_lastX = e.getX();
		m_downY = e.getY();
		m_paging = false;
		m_moved = false;
		removeCallbacks(LONG_PRESS);
		// The long-press timer only runs when drag is enabled.
		if (m_dragEnabled) {
			postDelayed(LONG_PRESS, ViewConfiguration.getLongPressTimeout());
		}
	}
	
	private void checkMove(MotionEvent e) {
		float dx = e.getX() - m_downX;
		float dy = e.getY() - m_downY;
		// Example with slop 16: dx 20 and dy 5 give 20.6, and the horizontal move starts paging;
		// with a single page there is nothing to page and the gesture only stops counting as a
		// click.
		if (Math.hypot(dx, dy) > m_touchSlop) {
			m_moved = true;
			removeCallbacks(LONG_PRESS);
			if (Math.abs(dx) > Math.abs(dy) && m_pageCount > 1) {
				startPaging(e.getX());
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		trackVelocity(e, e.getActionMasked() == MotionEvent.ACTION_DOWN);
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				onDown(e);
				if (m_snap != null) {
					startPaging(e.getX());
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				if (m_dragView != null) {
					moveDrag(e.getX(), e.getY());
				} else {
					if (!m_paging) {
						checkMove(e);
					}
					if (m_paging) {
						int x = getScrollX() + (int) (m_lastX - e.getX());
						// Scroll follows the finger, clamped to the first and last page, e.g. 0 to
						// 2000 for 3 pages of 1000.
						scrollTo(Math.max(0, Math.min(x, (m_pageCount - 1) * getWidth())), 0);
						m_lastX = e.getX();
					}
				}
				return true;
			case MotionEvent.ACTION_UP:
				removeCallbacks(LONG_PRESS);
				if (m_dragView != null) {
					drop(e.getX(), e.getY());
				} else if (m_paging) {
					endPaging(true);
				} else if (!m_moved) {
					// A tap on empty space finds no item and does nothing.
					performItemClick(findItem(e.getX(), e.getY()));
				}
				recycleVelocity();
				return true;
			case MotionEvent.ACTION_CANCEL:
				removeCallbacks(LONG_PRESS);
				// A cancel puts a held item back without moving it.
				cancelDrag();
				if (m_paging) {
					endPaging(false);
				}
				recycleVelocity();
				return true;
		}
		return true;
	}
	
	private void endPaging(boolean fling) {
		m_paging = false;
		// Example: scrollX 1300 on page 1 with width 1000 gives 1.3; a slow release rounds to page
		// 1, a fling to the left (negative velocity) takes ceil, page 2, a fling to the right
		// floor, page 1.
		float position = getScrollX() / (float) Math.max(getWidth(), 1);
		float velocity = 0;
		if (fling && m_velocityTracker != null) {
			m_velocityTracker.computeCurrentVelocity(1000);
			velocity = m_velocityTracker.getXVelocity();
		}
		int page = (Math.abs(velocity) > m_minFlingVelocity)
			? (int) ((velocity < 0) ? Math.ceil(position) : Math.floor(position)) : Math.round(position);
		// Never more than one page from the current one, however far the finger dragged.
		page = Math.max(getCurrentPageIndex() - 1, Math.min(page, getCurrentPageIndex() + 1));
		snapTo(Math.max(0, Math.min(page, m_pageCount - 1)), velocity);
	}
	
	private void performItemClick(View view) {
		if (view != null && m_click != null) {
			// Position comes from the stored id, and the parent argument is null since this view
			// is no AdapterView.
			long id = m_ids.get(view);
			playSoundEffect(android.view.SoundEffectConstants.CLICK);
			m_click.onItemClick(null, view, m_adapter.getPosition(id), id);
		}
	}
	
	private void trackVelocity(MotionEvent e, boolean reset) {
		// Obtained lazily and given back by recycleVelocity on up or cancel.
		if (m_velocityTracker == null) {
			m_velocityTracker = VelocityTracker.obtain();
		} else if (reset) {
			m_velocityTracker.clear();
		}
		m_velocityTracker.addMovement(e);
	}
	
	private void recycleVelocity() {
		if (m_velocityTracker != null) {
			m_velocityTracker.recycle();
			m_velocityTracker = null;
		}
	}
	
	// [end] touch
	
	// [start] drag
	
	private void startDrag(float x, float y) {
		View view = findItem(x, y);
		// Only items whose params allow dragging are picked up; a long press elsewhere does
		// nothing.
		if (view == null || !((LayoutParams) view.getLayoutParams()).draggable) {
			return;
		}
		m_dragView = view;
		m_dragScrollX = getScrollX();
		view.setAlpha(0.8f);
		// Elevation is a quarter of the edge size, e.g. 24 px at density 2.
		view.setTranslationZ(m_edgeSize / 4f);
		performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
		if (getParent() != null) {
			// The parent must not take the gesture while an item is held.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		invalidate();
	}
	
	private void moveDrag(float x, float y) {
		// The view stays laid out at its old place, so the translation adds the finger's offset
		// and the pages scrolled since pickup.
		m_dragView.setTranslationX(x - m_downX + getScrollX() - m_dragScrollX);
		m_dragView.setTranslationY(y - m_downY);
		int edge = (x < m_edgeSize) ? -1 : (x > getWidth() - m_edgeSize) ? 1 : 0;
		// The timer restarts only when the band changes, so holding still in a band lets EDGE turn
		// pages.
		if (edge != m_edge) {
			m_edge = edge;
			removeCallbacks(EDGE);
			if (edge != 0) {
				postDelayed(EDGE, EDGE_DELAY);
			}
		}
		invalidate();
	}
	
	private void cancelDrag() {
		// Edge state is cleared even when nothing is held.
		removeCallbacks(EDGE);
		m_edge = 0;
		if (m_dragView != null) {
			m_dragView.setTranslationX(0);
			m_dragView.setTranslationY(0);
			m_dragView.setTranslationZ(0);
			m_dragView.setAlpha(1f);
			m_dragView = null;
			invalidate();
		}
	}
	
	private void drop(float x, float y) {
		View view = m_dragView;
		LayoutParams lp = (LayoutParams) view.getLayoutParams();
		long id = m_ids.get(view);
		
		// The delete band is the top edge-size strip; the view is only put back here, and any
		// removal comes through the adapter's change and rebuild.
		if (lp.deletable && y < m_edgeSize) {
			if (m_delete != null) {
				m_delete.onItemDeleted(this, view, m_adapter.getPosition(id), id);
			}
			cancelDrag();
			return;
		}
		
		// The cell under the centre of the item's first cell.
		int width = Math.max(getWidth(), 1);
		// Example: width 1000, grid left 1, cells 242 with spacing 10, cx 1630 gives page 1 and
		// column floor(629 / 252) = 2.
		float cx = view.getLeft() + view.getTranslationX() + m_cellWidth / 2f;
		float cy = view.getTop() + view.getTranslationY() + m_cellHeight / 2f;
		int page = (int) Math.floor(cx / width);
		int column = (int) Math.floor((cx - page * width - m_gridLeft) / Math.max(1, m_cellWidth + m_horizontalSpacing));
		int row = (int) Math.floor((cy - m_gridTop) / Math.max(1, m_cellHeight + m_verticalSpacing));
		// A target off the grid or over another child leaves the position as it was, and the item
		// returns to its place.
		if (page >= 0 && column >= 0 && row >= 0 && isFree(page, column, row, lp, view)) {
			int p = position(page, column, row);
			if (p != lp.position) {
				lp.position = p;
				// onLayout reads the new position directly; no re-packing by place is needed.
				requestLayout();
				// Still in edit mode while the listener runs.
				notifyUpdated(view);
			}
		}
		cancelDrag();
	}
	
	/**
	 * Checks the live positions of all children, the static view included, rather than place's
	 * cell arrays; the held view is skipped so it may land overlapping its own old cells.
	 */
	private boolean isFree(int page, int column, int row, LayoutParams lp, View exclude) {
		if (column + columnSpan(lp) > m_columnCount || row + rowSpan(lp) > m_rowCount) {
			return false;
		}
		for (int i = 0, n = getChildCount(); i < n; i++) {
			View child = getChildAt(i);
			if (child == exclude) {
				continue;
			}
			LayoutParams other = (LayoutParams) child.getLayoutParams();
			int p = other.position;
			// Two spans overlap only when they share the page and intersect on both axes.
			if (page(p) == page && column < column(p) + columnSpan(other) && column(p) < column + columnSpan(lp)
					&& row < row(p) + rowSpan(other) && row(p) < row + rowSpan(lp)) {
				return false;
			}
		}
		return true;
	}
	
	// [end] drag
}

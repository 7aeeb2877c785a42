package android.ext.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.solvarex.sportsrep.R;

import java.util.ArrayList;

/**
 * Grid view whose items span a number of columns and rows of a {@link GridLayout}
 * placed inside a scroll view.
 * 
 * By default the orientation is vertical and there is only one column.
 * These properties can be updated in an XML layout file.
 * 
 * @see LayoutParams
 */
public class GridView extends FrameLayout
	implements DragManager.DragListener, Scrollable {

	private float SCROLL_AMOUNT = 20f;
	
	/**
	 * Interface definition for a callback to be invoked when a view is updated
	 * in a {@link GridView}.
	 */
	public interface OnItemUpdatedListener {
		
		/**
		 * Callback method to be invoked when an item in this GridView
		 * has been updated.
		 * 
		 * @param parent
		 *          The GridView where the update occurred.
		 * @param view
		 *          The view within the GridView that was updated.
		 * @param position
		 *          The position of the view in the adapter.
		 * @param id
		 *          The row id of the item that was updated.
		 */
		void onItemUpdated(ViewGroup parent, View view, int position, long id);
	}
	
	public interface OnItemDeletedListener {
		
		/**
		 * Callback method to be invoked when an item in this GridView
		 * have been deleted.
		 * 
		 * @param parent
		 *          The GridView where the deletion occurred.
		 * @param view
		 *          The view within the GridView that was deleted.
		 * @param position
		 *          The position of the view previously occupied in the adapter.
		 * @param id
		 *          The row id of the item that was deleted.
		 */
		boolean onItemDeleted(ViewGroup parent, View view, int position, long id);
	}
	
	public interface OnVisibilityChangeListener {
		
		/**
		 * Callback method to be invoked when the visibility of an item has changed.
		 * 
		 * @param view
		 * 				The view within the GridView whose visibility has changed.
		 * @param visibility
		 * 				The new visibility, VISIBLE or INVISIBLE.
		 * @see View#getVisibility()
		 */

		void onVisibilityChanged(View view, int visibility);
	}

	/**
	 * Horizontal orientation.
	 */
	public static final int HORIZONTAL = 0;
	/**
	 * Vertical orientation.
	 */
	public static final int VERTICAL = 1;
	
	/**
	 * These arrays are shared by every GridView and are read right after being filled, so all
	 * calls must stay on a single thread.
	 */
	private static final int[] scratchLocation1 = new int[2];
	private static final int[] scratchLocation2 = new int[2];
	
	/**
	 * Starts at -1 so that the first setOrientation call always builds the scroll view and the
	 * layout.
	 */
	private int m_orientation = -1;
	private int m_numColumns;
	private int m_columnWidth;
	private int m_rowHeight;
	private int m_selector;
	private boolean m_drawSelectorOnTop;
	private AdapterView.OnItemClickListener m_click;
	private AdapterView.OnItemLongClickListener m_longClick;
	private OnItemUpdatedListener m_update;
	private OnItemDeletedListener m_delete;
	private Scrollable.OnScrollChangeListener m_listener;
	private OnVisibilityChangeListener m_visibilityListener;
	private int m_first = -1; // first displayed column/row
	private int m_last = -1; // last displayed column/row

	private ArrayAdapter m_adapter;
	private DataSetObserver m_observer;
	private Recycler m_recycler = null;

	private ViewGroup m_scroll;
	private GridLayout m_layout;
	private DragManager m_drag;
	private boolean m_called = false; // was the event handled by this view's own handlers?
	
	private final ArrayList<FrameLayout> m_views = new ArrayList<FrameLayout>();
	private final ArrayList<Runnable> m_notifs = new ArrayList<Runnable>();

	private final OnClickListener CLICK = new OnClickListener() {

		@Override
		public void onClick(View view) {
			if (m_click != null) {
				View child = ((FrameLayout)view).getChildAt(0);
				GridLayout.LayoutParams lp = (GridLayout.LayoutParams)view.getLayoutParams();
				// No AdapterView parent is passed. The position is looked up from the item id, so
				// it follows the item's current place in the adapter.
				m_click.onItemClick(null, child, m_adapter.getPosition(lp.id), lp.id);
			}
		}
	};
	
	private final OnLongClickListener LONG_CLICK = new OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View view) {
			if (m_longClick != null) {
				View child = ((FrameLayout)view).getChildAt(0);
				GridLayout.LayoutParams lp = (GridLayout.LayoutParams)view.getLayoutParams();
				return m_longClick.onItemLongClick(null, child, m_adapter.getPosition(lp.id), lp.id);
			}
			return false;
		}
	};
	
	public GridView(Context context) {
		this(context, null);
	}

	public GridView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.gridViewStyle);
	}

	public GridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);

		final TypedArray a = context.obtainStyledAttributes(attrs,
			R.styleable.GridView, defStyle, 0);

		int orientation = VERTICAL;
		int numColumns = 1;
		int columnWidth = -1;
		int rowHeight = -1;
		int selector = 0;
		boolean drawSelectorOnTop = false;
		int horizontalSpacing = 0;
		int verticalSpacing = 0;
		Drawable divider = null;

		// indices into R.styleable.GridView
		final int n = a.getIndexCount();
		for (int i = 0; i < n; i++) {
			int attr = a.getIndex(i);
			switch (attr) {
				case 0: // orientation
					orientation = a.getInt(attr, orientation);
					break;
				case 6: // numColumns
					numColumns = a.getInt(attr, numColumns);
					break;
				case 5: // columnWidth
					columnWidth = a.getInt(attr, columnWidth);
					break;
				case 8: // rowHeight
					rowHeight = a.getInt(attr, rowHeight);
					break;
				case 1: // selector
					selector = a.getResourceId(attr, selector);
					break;
				case 2: // drawSelectorOnTop
					drawSelectorOnTop = a.getBoolean(attr, drawSelectorOnTop);
					break;
				case 3: // horizontalSpacing
					horizontalSpacing = a.getDimensionPixelOffset(attr, horizontalSpacing);
					break;
				case 4: // verticalSpacing
					verticalSpacing = a.getDimensionPixelOffset(attr, verticalSpacing);
					break;
				case 7: // divider
					divider = a.getDrawable(attr);
					break;
			}
		}

		a.recycle();

		// This must run first. It creates m_layout, which the following setters use.
		setOrientation(orientation);
		setNumColumns(numColumns);
		setColumnWidth(columnWidth);
		setRowHeight(rowHeight);
		setSelector(selector);
		setDrawSelectorOnTop(drawSelectorOnTop);
		setHorizontalSpacing(horizontalSpacing);
		setVerticalSpacing(verticalSpacing);
		setDivider(divider);

		setFocusableInTouchMode(true);
	}

	private void initView(Context context, boolean orientationChanged) {
		boolean vertical = (m_orientation == VERTICAL);

		if (orientationChanged) {
			if (m_scroll != null) {
				m_scroll.removeAllViews();
				removeAllViews();
			}

			// Reading the padding through the overridden getters carries the old scroll view's
			// padding over to the new one when the orientation changes.
			Rect padding = new Rect(getPaddingLeft(), getPaddingTop(),
				getPaddingRight(), getPaddingBottom());
			m_scroll = vertical ? new ScrollView_(context) : new HorizontalScrollView_(context);
			
			if (m_scroll instanceof android.widget.ScrollView) {
				((android.widget.ScrollView)m_scroll).setFillViewport(true);
			}
			
			addView(m_scroll, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			m_scroll.setPadding(padding.left, padding.top, padding.right, padding.bottom);
			// The padding is moved from this frame to the scroll view and not clipped, so items
			// scroll through the padded area. The frame's own padding is zeroed so it is not
			// applied twice.
			m_scroll.setClipToPadding(false);
			super.setPadding(0, 0, 0, 0);
			// convert the scroll step to pixels
			SCROLL_AMOUNT = 20f * context.getResources().getDisplayMetrics().density;
		}

		if (m_layout == null) {
			m_layout = new GridLayout(context);
		}

		if (vertical) { 
			m_layout.setColumnCount(m_numColumns);
			m_layout.setColumnWidth(m_columnWidth);
			m_layout.setRowHeight(m_rowHeight);
		} else {
			m_layout.setRowCount(m_numColumns);
			m_layout.setColumnWidth(m_rowHeight);
			m_layout.setRowHeight(m_columnWidth);
		}

		if (orientationChanged) {
			m_scroll.addView(m_layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
	}
	
	private void notifyScrollChanged() {
		// force visibility update
		m_first = -1;
		m_last = -1;
		
		int x = m_scroll.getScrollX();
		int y = m_scroll.getScrollY();
		
		// Replays the current offset as both the new and the old position so that visibility and
		// scroll listeners are recomputed without scrolling.
		if (m_orientation == VERTICAL) {
			((ScrollView_)m_scroll).onScrollChanged(x, y, x, y);
		} else {
			((HorizontalScrollView_)m_scroll).onScrollChanged(x, y, x, y);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		// refresh visibility after layout
		notifyScrollChanged();
	}

	/**
	 * Sets the data behind this view.
	 * 
	 * @param adapter The adapter you want to use.
	 */
	public void setAdapter(ArrayAdapter adapter) {
		// Detaches the observer from the old adapter so that its changes no longer rebuild this
		// grid.
		if (m_adapter != null) {
			m_adapter.unregisterDataSetObserver(m_observer);
			m_observer = null;
		}

		m_adapter = adapter;
		m_recycler = null;
		
		if (m_drag != null) {
			m_drag.setAdapter(m_adapter);
			m_drag.setLayout(m_layout);
		}
		
		// Old item views are dropped without being recycled, because a new recycler is created for
		// the new adapter.
		m_layout.removeAllViews();

		if (adapter != null) {
			m_recycler = new Recycler(adapter);
			m_observer = new GridViewObserver();
			m_adapter.registerDataSetObserver(m_observer);
			// Builds the grid right away from the new adapter's current contents.
			m_observer.onChanged();
		}
	}

	/**
	 * Returns the data behind this view.
	 * @return
	 * 				The adapter currently in use.
	 */
	public ArrayAdapter getAdapter() {
		return m_adapter;
	}

	/**
	 * Sets this view's orientation.
	 * @see #HORIZONTAL
	 * @see #VERTICAL
	 */
	public void setOrientation(int orientation) {
		if (m_orientation != orientation) {
			m_orientation = orientation;
			initView(getContext(), true);
		}
	}

	/**
	 * Returns this view's orientation.
	 * @see #HORIZONTAL
	 * @see #VERTICAL
	 */
	public int getOrientation() {
		return m_orientation;
	}

	/**
	 * Sets the number of columns.
	 * 
	 * @see #getNumColumns()
	 */
	public void setNumColumns(int numColumns) {
		m_numColumns = numColumns;
		initView(getContext(), false);
	}

	/**
	 * Returns the number of columns.
	 * 
	 * @see #setNumColumns(int)
	 */
	public int getNumColumns() {
		return m_numColumns;
	}

	/**
	 * Sets the column width.
	 * 
	 * @param columnWidth
	 *          Width of a column.
	 * @see #getColumnWidth()
	 */
	public void setColumnWidth(int columnWidth) {
		m_columnWidth = columnWidth;
		initView(getContext(), false);
	}

	/**
	 * Returns the column width.
	 * 
	 * @see #setColumnWidth(int)
	 */
	public int getColumnWidth() {
		return m_columnWidth;
	}

	/**
	 * Sets the row height.
	 * 
	 * @param rowHeight
	 *          Height of a row.
	 * @see #getRowHeight()
	 */
	public void setRowHeight(int rowHeight) {
		m_rowHeight = rowHeight;
		initView(getContext(), false);
	}

	/**
	 * Returns the row height.
	 * 
	 * @see #setRowHeight(int)
	 */
	public int getRowHeight() {
		return m_rowHeight;
	}

	/**
	 * Sets the selector drawable resource.
	 */
	public void setSelector(int resourceId) {
		m_selector = resourceId;
	}

	/**
	 * Returns the selector drawable.
	 * 
	 * @see #setSelector(int)
	 */
	public Drawable getSelector() {
		return getResources().getDrawable(m_selector);
	}

	/**
	 * Sets if we draw the selector drawable above items' view.
	 * 
	 * @param top
	 * 					Whether or not the selector should be above item's individual views.
	 */
	public void setDrawSelectorOnTop(boolean top) {
		m_drawSelectorOnTop = top;
	}

	/**
	 * Sets the horizontal space between child views.
	 * 
	 * @param horizontalSpacing
	 *          Horizontal space between children, in pixels.
	 * @see #getHorizontalSpacing()
	 */
	public void setHorizontalSpacing(int horizontalSpacing) {
		m_layout.setHorizontalSpacing(horizontalSpacing);
	}

	/**
	 * Returns the horizontal space between child views.
	 * 
	 * @see #setHorizontalSpacing(int)
	 */
	public int getHorizontalSpacing() {
		return m_layout.getHorizontalSpacing();
	}

	/**
	 * Sets the vertical space between child views.
	 * 
	 * @param verticalSpacing
	 *          Vertical space between children, in pixels.
	 * @see #getVerticalSpacing()
	 */
	public void setVerticalSpacing(int verticalSpacing) {
		m_layout.setVerticalSpacing(verticalSpacing);
	}

	/**
	 * Returns the vertical space between child views.
	 * 
	 * @see #setVerticalSpacing(int)
	 */
	public int getVerticalSpacing() {
		return m_layout.getVerticalSpacing();
	}

	/**
	 * Sets the divider drawable.
	 * 
	 * @param divider
	 *          The divider drawable.
	 * @see #getDivider()
	 */
	public void setDivider(Drawable divider) {
		m_layout.setDivider(divider);
	}

	/**
	 * Returns the divider drawable.
	 * 
	 * @see #setDivider(Drawable)
	 */
	public Drawable getDivider() {
		return m_layout.getDivider();
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		// While the scroll view exists, the padding is forwarded to it and this frame keeps zero
		// padding. Calls that arrive before the scroll view is created apply to the frame itself,
		// and initView moves that padding later.
		if (m_scroll != null) {
			m_scroll.setPadding(left, top, right, bottom);
			left = top = right = bottom = 0;
		}
		super.setPadding(left, top, right, bottom);
	}
	
	@Override
	public int getPaddingLeft() {
		return (m_scroll != null) ? m_scroll.getPaddingLeft() : super.getPaddingLeft();
	}
	
	@Override
	public int getPaddingTop() {
		return (m_scroll != null) ? m_scroll.getPaddingTop() : super.getPaddingTop();
	}
	
	@Override
	public int getPaddingRight() {
		return (m_scroll != null) ? m_scroll.getPaddingRight() : super.getPaddingRight();
	}
	
	@Override
	public int getPaddingBottom() {
		return (m_scroll != null) ? m_scroll.getPaddingBottom() : super.getPaddingBottom();
	}
	
	/** {@inheritDoc} */
	@Override
	protected void recomputePadding() {
	}
	
	@Override
	public boolean onEdgeDetected(int direction) {
		// Each direction scrolls only when it matches the scroll view's orientation. Otherwise the
		// method returns false to signal that nothing scrolled.
		switch (direction) {
			case Gravity.LEFT:
				if (m_scroll instanceof HorizontalScrollView) {
					((HorizontalScrollView)m_scroll).smoothScrollBy(-(int)SCROLL_AMOUNT, 0);
					return true;
				}
			break;
			case Gravity.TOP:
				if (m_scroll instanceof android.widget.ScrollView) {
					((android.widget.ScrollView)m_scroll).smoothScrollBy(0, -(int)SCROLL_AMOUNT);
					return true;
				}
			break;
			case Gravity.RIGHT:
				if (m_scroll instanceof HorizontalScrollView) {
					((HorizontalScrollView)m_scroll).smoothScrollBy((int)SCROLL_AMOUNT, 0);
					return true;
				}
			break;
			case Gravity.BOTTOM:
				if (m_scroll instanceof android.widget.ScrollView) {
					((android.widget.ScrollView)m_scroll).smoothScrollBy(0, (int)SCROLL_AMOUNT);
					return true;
				}
			break;
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void onViewUpdated(ViewGroup parent, View view) {
		// Copies the cell and spans chosen by dragging back into the item's own params, so a later
		// rebuild keeps them. The adapter then refreshes the item's view.
		View child = ((FrameLayout)view).getChildAt(0);
		LayoutParams lp = (LayoutParams)child.getLayoutParams();
		GridLayout.LayoutParams glp = (GridLayout.LayoutParams)view.getLayoutParams();

		// store layout
		lp.position = position(glp.column, glp.row);
		lp.columnSpan = glp.columnSpan;
		lp.rowSpan = glp.rowSpan;
		
		// notify view updated
		notifyUpdate(view);
		
		// update view
		m_adapter.getView(m_adapter.getPosition(glp.id), child, this);
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onViewDeleted(View view) {
		return notifyDelete(view);
	}
	
	/**
	 * Enables or disables drag mode. By default drag mode is disabled.
	 * @param enable
	 * 		Whether or not to enable drag mode.
	 * @see #isDragEnabled()
	 */
	public void setDragEnabled(boolean enable) {
		// Disabling drag mode drops the manager entirely. Enabling it rebinds the current adapter
		// and layout each time.
		if (!enable) {
			m_drag = null;
		} else {
			if (m_drag == null) {
				m_drag = new DragManager(this);
				m_drag.setListener(this);
			}
			m_drag.setAdapter(m_adapter);
			m_drag.setLayout(m_layout);
		}
	}
	
	/**
	 * Sets the maximum column and row spans for the drag mode.
	 * 
	 * @param maxColumnSpan
	 * 					Maximum column span. 
	 * @param maxRowSpan
	 * 					Maximum row span.
	 * @see #setDragEnabled(boolean)
	 */
	public void setDragConstraints(int maxColumnSpan, int maxRowSpan) {
		if (m_drag != null) {
			m_drag.setConstraints(maxColumnSpan, maxRowSpan);
		}
	}
	
	/**
	 * Returns whether or not drag mode is enabled.
	 * 
	 * @see #setDragEnabled(boolean)
	 */
	public boolean isDragEnabled() {
		return m_drag != null;
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean isInEditMode() {
		// Returns true only while drag mode is enabled and a drag or an edit is in progress.
		return (m_drag != null) && (m_drag.isDragging() || m_drag.isEditing());
	}

	/**
	 * Sets the layout animation controller of the grid's children.
	 * 
	 * @param controller
	 *          The animation controller.
	 * @see #scheduleLayoutAnimation()
	 */
	@Override
	public void setLayoutAnimation(LayoutAnimationController controller) {
		m_layout.setLayoutAnimation(controller);
	}

	/**
	 * Returns the layout animation controller used to animate the grid's children.
	 * 
	 * @return
	 * 			The current animation controller or null if none is set.
	 * @see #setLayoutAnimation(android.view.animation.LayoutAnimationController)
	 */
	@Override
	public LayoutAnimationController getLayoutAnimation() {
		return m_layout.getLayoutAnimation();
	}

	/**
	 * Schedules the layout animation of the grid's children.
	 * 
	 * @see #setLayoutAnimation(android.view.animation.LayoutAnimationController)
	 */
	@Override
	public void scheduleLayoutAnimation() {
		m_layout.scheduleLayoutAnimation();
	}

	/**
	 * Starts the layout animation of the grid's children.
	 * 
	 * @see #scheduleLayoutAnimation()
	 * @see #setLayoutAnimation(android.view.animation.LayoutAnimationController)
	 */
	@Override
	public void startLayoutAnimation() {
		m_layout.startLayoutAnimation();
	}

	/**
	 * Set the listener that will be notified of every state change in animation.
	 * 
	 * @param l
	 * 				The animation state listener
	 */
	@Override
	public void setLayoutAnimationListener(Animation.AnimationListener l) {
		m_layout.setLayoutAnimationListener(l);
	}

	/**
	 * Get the current listener that will be notified of every state change in animation.
	 */
	@Override
	public Animation.AnimationListener getLayoutAnimationListener() {
		return m_layout.getLayoutAnimationListener();
	}
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		// The dragged view is drawn after the children so that it appears above them.
		super.dispatchDraw(canvas);
		
		// draw the dragged view
		if (m_drag != null) {
			m_drag.onDraw(canvas);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		
		// notify the drag manager
		if (m_drag != null) {
			m_drag.onFocusChange(this, hasWindowFocus);
		}
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent e) {
		// While drag mode is enabled, the drag manager alone handles the key, and the default
		// handling is skipped.
		return (m_drag != null) ? m_drag.onKeyEvent(e) : super.onKeyPreIme(keyCode, e);
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// Cleared before each dispatch. If neither onInterceptTouchEvent nor onTouchEvent of this
		// view runs, because a child consumed the event, the drag manager still receives it below.
		m_called = false;
		// give priority to children
		boolean ret = super.dispatchTouchEvent(e);
		if (!m_called && (m_drag != null)) {
			m_drag.onTouchEvent(e);
		}
		return ret;
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		m_called = true;
		return (m_drag != null) ? m_drag.onInterceptTouchEvent(e) 
				: super.onInterceptTouchEvent(e);
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		m_called = true;
		return (m_drag != null) ? m_drag.onTouchEvent(e) 
				: super.onTouchEvent(e);
	}
	
	// [start] grid management
	
	private static int position(int column, int row) {
		// Packs a cell as row in the high bits and column in the low 8 bits, so columns must stay
		// within 0..255. For example, column 3 and row 2 give (2 << 8) | 3 = 515. Because the row
		// sits in the high bits, comparing packed values orders cells by row first, then by
		// column.
		return (row << 8) | column;
	}
	
	private static int column(int position) {
		return position & 0xff;
	}
	
	private static int row(int position) {
		return position >> 8;
	}
	
	private int clampColumnSpan(int columnSpan) {
		// A column count of -1 means the span is not capped. Every span is at least 1.
		final int maxColumnSpan = (m_numColumns != -1) ? m_numColumns : Integer.MAX_VALUE;
		
		columnSpan = Math.max(1, columnSpan);
		columnSpan = Math.min(maxColumnSpan, columnSpan);
		return columnSpan;
	}
	
	private int clampRowSpan(int rowSpan) {
		return Math.max(1, rowSpan);
	}
	
	@Override
	public LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams();
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	private void recycleAllViews() {
		while (m_layout.getChildCount() > 0) {
			// Always takes the first child until the layout is empty. Each item view goes back to
			// the recycler, and its wrapper frame goes back to the pool.
			FrameLayout view = (FrameLayout)m_layout.getChildAt(0);

			if (view.getChildCount() > 0) {
				View child = view.getChildAt(0);
				m_recycler.recycle(child);
				view.removeViewAt(0);
			}
			
			recycle(view);
			m_layout.removeViewAt(0);
		}
	}

	private View obtainView(int position) {
		View convertView = m_recycler.obtain(position);
		View view = m_adapter.getView(position, convertView, this);
		
		// When the adapter reused the recycled view, it is invalidated so that it redraws with its
		// new content.
		if (view == convertView) {
			view.invalidate();
		}
		return view;
	}

	private FrameLayout obtainView() {
		FrameLayout view = m_views.isEmpty() ? new FrameLayout(getContext()) 
				: m_views.remove(0);

		// Only pooled frames already carry params. They get fresh defaults, and the real grid
		// params are set when the frame is added to the layout.
		if (view.getLayoutParams() != null) {
			view.setLayoutParams(generateDefaultLayoutParams());
		}

		// The selector goes in the foreground when it should be drawn over the item, and in the
		// background otherwise. Only frames with a selector become focusable.
		if (m_selector != 0) {
			if (m_drawSelectorOnTop) {
				view.setForeground(getSelector());
			} else {
				view.setBackgroundDrawable(getSelector());
			}
			view.setFocusable(true);
		}

		view.setOnClickListener(CLICK);
		view.setOnLongClickListener(LONG_CLICK);
		// Clears the visibility state so the next visibility pass reports this frame again.
		view.setTag(null);

		return view;
	}

	private void recycle(FrameLayout view) {
		// A wrapper that is still animating is not pooled, so it cannot be reused while the
		// animation is running.
		if (view.getAnimation() == null) {
			m_views.add(view);
		}
	}
	
	private void postNotifyUpdate(final View view) {
		if (m_update != null) {
			m_notifs.add(new Runnable() {
				
				@Override
				public void run() {
					// Turns adapter notifications off while the listener runs, so changes it makes
					// to the adapter do not start another rebuild in the middle. The previous
					// setting is restored afterwards.
					boolean notify = m_adapter.setNotifyOnChange(false); // save state
					notifyUpdate(view);
					m_adapter.setNotifyOnChange(notify);
				}
			});
		}
	}
	
	private void postNotifyUpdates() {
		while (!m_notifs.isEmpty()) {
			Runnable runnable = m_notifs.remove(0);
			runnable.run();
		}
	}
	
	// [end] grid management
	
	/**
	 * Explicitly recycle the view that have been previously displayed for this adapter.
	 * 
	 * @see ArrayAdapter#recycleView(View)
	 */
	public void recycle() {
		if (m_adapter == null) {
			return;
		}
		
		int count = m_layout.getChildCount();
		
		for (int i = 0; i < count; i++) {
			FrameLayout view = (FrameLayout)m_layout.getChildAt(i);
			
			if (view.getChildCount() > 0) {
				View child = view.getChildAt(0);
				m_adapter.recycleView(child);
			}
		}
	}
	
	/**
	 * Register a callback to be invoked when an item in this GridView has been clicked.
	 * 
	 * @param listener
	 *          The callback that will be invoked.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		m_click = listener;
	}

	/**
	 * Register a callback to be invoked when an item in this GridView has been long-clicked.
	 * 
	 * @param listener
	 *          The callback that will be fired when an item is long clicked.
	 */
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		m_longClick = listener;
	}
	
	private void notifyUpdate(View view) {
		if (m_update != null) {
			View child = ((FrameLayout)view).getChildAt(0);
			GridLayout.LayoutParams lp = (GridLayout.LayoutParams)view.getLayoutParams();
			m_update.onItemUpdated(this, child, m_adapter.getPosition(lp.id), lp.id);
		}
	}
	
	private boolean notifyDelete(View view) {
		if (m_delete != null) {
			View child = ((FrameLayout)view).getChildAt(0);
			GridLayout.LayoutParams lp = (GridLayout.LayoutParams)view.getLayoutParams();
			return m_delete.onItemDeleted(this, child, m_adapter.getPosition(lp.id), lp.id);
		}
		return false;
	}
	
	/**
	 * Register a callback to be invoked when an item in this GridView has been updated.
	 * 
	 * @param listener
	 *          The callback that will be fired when an item has been updated.
	 */
	public void setOnItemUpdatedListener(OnItemUpdatedListener listener) {
		m_update = listener;
	}
	
	/**
	 * Register a callback to be invoked when an item in this GridView has been deleted.
	 * 
	 * @param listener
	 *          The callback that will be fired when an item has been deleted.
	 * @see #setDragEnabled(boolean)
	 */
	public void setOnItemDeletedListener(OnItemDeletedListener listener) {
		m_delete = listener;
	}
	
	/** {@inheritDoc} */
	@Override
	public void setOnScrollChangeListener(Scrollable.OnScrollChangeListener listener) {
		m_listener = listener;
	}
	
	/**
	 * Register a callback to be invoked when the visibility of
	 * an item in this GridView has changed.
	 * 
	 * @param listener
	 *          The callback that will be fired when an item changed its visibility.
	 */
	public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
		m_visibilityListener = listener;
	}
	
	private void notifyScrollChanged(int l, int t) {
		if (m_listener != null) m_listener.onScrollChanged(l, t);
	}
	
	private void notifyVisibilityChanged(int start, int end) {
		if (m_visibilityListener != null) {
			int count = m_layout.getChildCount();

			for (int i = 0; i < count; i++) {
				View view = m_layout.getChildAt(i);
				GridLayout.LayoutParams params = (GridLayout.LayoutParams)view.getLayoutParams(); 
				// An item counts as visible when its span along the scrolling axis (rows when
				// vertical, columns when horizontal) overlaps the range from start to end.
				boolean vertical = (m_orientation == VERTICAL);
				int first = vertical ? params.row : params.column;
				int span = vertical ? params.rowSpan : params.columnSpan;
				Boolean b = (first + span - 1 >= start) && (first <= end);
				
				// child visibility state changed?
				if (view.getTag() != b) {
					View child = ((FrameLayout)view).getChildAt(0);
					m_visibilityListener.onVisibilityChanged(child, b ? VISIBLE : INVISIBLE);
					view.setTag(b);
				}
			}
		}
	}
	
	/**
	 * LayoutParams for this view.
	 */
	public static class LayoutParams extends FrameLayout.LayoutParams {
		
		/** item's position in layout, -1 if not assigned yet */
		public int position = -1;
		
		/** item's column span */
		public int columnSpan = 1;
		
		/** item's row span */
		public int rowSpan = 1;

		/** whether or not an item can be dragged */
		public boolean draggable = true;

		/** whether or not an item can be deleted */
		public boolean deletable = true;

		public LayoutParams() {
			super(MATCH_PARENT, MATCH_PARENT);
		}

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
	}
	
	private class GridViewObserver extends DataSetObserver {

		@Override
		public void onChanged() {
			if (m_drag != null) {
				// Any drag in progress is cancelled before its views are recycled and the layout
				// is rebuilt.
				m_drag.cancel(); // manually cancel drag on layout change
			}

			recycleAllViews();
			
			// With no items, only the listeners are refreshed, so nothing is reported as visible.
			if (m_adapter.getCount() == 0) {
				notifyScrollChanged();
				return;
			}

			boolean vertical = (m_orientation == VERTICAL);
			int position = 0;
			int n = m_adapter.getCount();
			
			for (int which = 0; which < n; which++) {
				View child = obtainView(which);
				LayoutParams lp = (LayoutParams)child.getLayoutParams();

				FrameLayout view = obtainView();
				view.setVisibility(child.getVisibility());
				view.addView(child);
				
				GridLayout.LayoutParams glp = new GridLayout.LayoutParams();
				glp.id = m_adapter.getItemId(which); 
				glp.columnSpan = clampColumnSpan(vertical ? lp.columnSpan : lp.rowSpan);
				glp.rowSpan = clampRowSpan(vertical ? lp.rowSpan : lp.columnSpan);
				glp.draggable = lp.draggable;
				glp.deletable = lp.deletable;
				
				// Items without a stored position start from the furthest packed position assigned
				// so far. A stored position is kept in the vertical frame and swapped into grid
				// column and row when the orientation is horizontal.
				int pos = (lp.position != -1) 
						? lp.position : position;
				glp.column = vertical ? column(pos) : row(pos);
				glp.row = vertical ? row(pos) : column(pos);

				m_layout.updateLayoutParams(glp, vertical);
				m_layout.addView(view, glp);
				
				pos = position(vertical ? glp.column : glp.row, 
						vertical ? glp.row : glp.column);
				// Keeps the running maximum, which is the latest row and then the latest column,
				// as the start for the next item that has no position.
				position = Math.max(position, pos);
				
				// store the assigned position
				if (pos != lp.position) {
					lp.position = pos;
					postNotifyUpdate(view);
				}
			}
			
			// Update callbacks are queued during the loop and run only after every item has been
			// added to the layout.
			postNotifyUpdates();
			notifyScrollChanged();
		}
	}
	
	private class ScrollView_ extends android.widget.ScrollView {
		
		public ScrollView_(Context context) {
			super(context);
		}

		@Override
		protected void onScrollChanged(int x, int y, int oldx, int oldy) {
			// Locates the lanes at the top and bottom edges of the viewport, each shifted by half
			// an item. Visibility listeners run only when either edge lane changes, while the
			// scroll listener runs on every scroll.
			int i = (int)(m_layout.getItemWidth(1)/2);
			m_layout.getItemLocation(0, y - i, scratchLocation1);
			m_layout.getItemLocation(0, getHeight() + y - i, scratchLocation2);
			
			if ((scratchLocation1[1] != m_first) || (scratchLocation2[1] != m_last)) {
				notifyVisibilityChanged(scratchLocation1[1], scratchLocation2[1]);
				m_first = scratchLocation1[1];
				m_last = scratchLocation2[1];
			}
			notifyScrollChanged(x, y);
		}
	}
	
	private class HorizontalScrollView_ extends HorizontalScrollView {

		public HorizontalScrollView_(Context context) {
			super(context);
		}
		
		@Override
		protected void onScrollChanged(int x, int y, int oldx, int oldy) {
			// This is the horizontal counterpart of the vertical case, using the left and right
			// edges of the viewport.
			int j = (int)(m_layout.getItemHeight(1)/2);
			m_layout.getItemLocation(x - j, 0, scratchLocation1);
			m_layout.getItemLocation(getWidth() + x - j, 0, scratchLocation2);
			
			if ((scratchLocation1[0] != m_first) || (scratchLocation2[0] != m_last)) {
				notifyVisibilityChanged(scratchLocation1[0], scratchLocation2[0]);
				m_first = scratchLocation1[0];
				m_last = scratchLocation2[0];
			}
			notifyScrollChanged(x, y);
		}
	}
}

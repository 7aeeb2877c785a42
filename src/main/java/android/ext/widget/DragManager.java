/*
 * The host forwards its touch, key, focus and draw calls here; track turns the touch stream into a
 * pending long press, then start, move and drop, all sharing the fields below. Cells come from the
 * GridLayout given to setLayout, and results go out through the DragListener; start does nothing
 * until layout, adapter and listener are all set. Drop, a bare ACTION_UP, ACTION_CANCEL, Back and
 * focus loss each end in cancel, which shows the item again, frees the shadow bitmap and removes
 * both posted runnables, so the next ACTION_DOWN starts with nothing held.
 */
package android.ext.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Long-press editing of the items of a {@link GridLayout} shown by a host view. A long press on
 * an item picks it up and a drop moves it to the cell under it when those cells are free; a long
 * press near the item's bottom-right corner resizes it instead. While an item is held, the host
 * is asked to scroll when the finger nears an edge, and a drop on the band at the top of the host
 * deletes a deletable item.
 */
public class DragManager {
	
	/**
	 * onEdgeDetected is called again and again while the held finger stays in an edge band,
	 * onViewUpdated after a move or resize has been written to the item's layout params, and
	 * onViewDeleted after a drop on the delete band.
	 */
	public interface DragListener {
		
		/**
		 * @param gravity Gravity.LEFT, TOP, RIGHT or BOTTOM
		 * @return whether the host scrolled
		 */
		boolean onEdgeDetected(int gravity);
		
		void onViewUpdated(ViewGroup parent, View view);
		
		boolean onViewDeleted(View view);
	}
	
	/**
	 * Width of the scroll bands along the edges and of the delete band at the top; converted to
	 * pixels once in the constructor.
	 */
	private static final int EDGE_SIZE = 48; // dp
	/**
	 * Interval between repeated onEdgeDetected calls while the finger rests in an edge band.
	 */
	private static final int EDGE_REPEAT = 50; // ms
	
	private final ViewGroup m_host;
	private DragListener m_listener;
	private ArrayAdapter m_adapter;
	private GridLayout m_layout;
	/**
	 * Caps on the span a resize can reach; unlimited until setConstraints is called.
	 */
	private int m_maxColumnSpan = Integer.MAX_VALUE;
	private int m_maxRowSpan = Integer.MAX_VALUE;
	
	private final int m_touchSlop;
	private final int m_edgeSize;
	private final Paint m_paint = new Paint();
	
	/**
	 * Point of the last ACTION_DOWN, where the item is looked up once LONG_PRESS fires.
	 */
	private float m_downX, m_downY;
	/**
	 * Latest finger position in host coordinates while an item is held.
	 */
	private float m_x, m_y;
	/**
	 * True between ACTION_DOWN and the long-press timeout, unless the finger moves past the touch
	 * slop or a second pointer comes down.
	 */
	private boolean m_pending;
	/**
	 * The held item; set by start and cleared only by cancel, and the touch handlers and
	 * isDragging and isEditing all test it.
	 */
	private View m_view;
	/**
	 * Chosen once in start: true resizes the item, false moves it.
	 */
	private boolean m_resizing;
	/**
	 * Snapshot of the item drawn at the finger while dragging; null while resizing or when the
	 * bitmap could not be allocated.
	 */
	private Bitmap m_shadow;
	/**
	 * Finger position inside the item at pick-up, so the shadow and the drop cell keep the same
	 * point of the item under the finger.
	 */
	private float m_grabX, m_grabY;
	/**
	 * Gravity of the edge band the finger is in, or 0; EDGE keeps reposting itself only while this
	 * is non-zero.
	 */
	private int m_edge;
	
	/**
	 * Posted by ACTION_DOWN with the long-press timeout; if it runs, the finger stayed within the
	 * slop, so the item under the down point is picked up.
	 */
	private final Runnable LONG_PRESS = new Runnable() {
		
		@Override
		public void run() {
			m_pending = false;
			start(m_downX, m_downY);
		}
	};
	
	/**
	 * Repeats every EDGE_REPEAT ms while an item is held in an edge band, asking the host to
	 * scroll and redrawing so the shadow follows; move starts it, and leaving the band or cancel
	 * stops it.
	 */
	private final Runnable EDGE = new Runnable() {
		
		@Override
		public void run() {
			if (m_view != null && m_edge != 0) {
				m_listener.onEdgeDetected(m_edge);
				m_host.invalidate();
				m_host.postDelayed(this, EDGE_REPEAT);
			}
		}
	};
	
	public DragManager(ViewGroup host) {
		m_host = host;
		m_touchSlop = ViewConfiguration.get(host.getContext()).getScaledTouchSlop();
		// Edge bands in pixels: 48 dp at density 2.0 gives 96 px.
		m_edgeSize = (int) (EDGE_SIZE * host.getResources().getDisplayMetrics().density);
	}
	
	public void setListener(DragListener listener) {
		m_listener = listener;
	}
	
	public void setAdapter(ArrayAdapter adapter) {
		// Cancelling first drops any held item, so a gesture never spans two adapters or two
		// layouts.
		cancel();
		m_adapter = adapter;
	}
	
	public void setLayout(GridLayout layout) {
		cancel();
		m_layout = layout;
	}
	
	public void setConstraints(int maxColumnSpan, int maxRowSpan) {
		// Only the resize branch of drop reads these.
		m_maxColumnSpan = maxColumnSpan;
		m_maxRowSpan = maxRowSpan;
	}
	
	public boolean isDragging() {
		return m_view != null && !m_resizing;
	}
	
	public boolean isEditing() {
		return m_view != null && m_resizing;
	}
	
	// [start] geometry
	
	/** offset of the layout's origin in host coordinates, scrolling included */
	private int[] getLayoutOffset() {
		int[] host = new int[2];
		int[] layout = new int[2];
		// Both positions are in window coordinates, so the difference already includes scrolling
		// and nesting: a layout at window y 300 in a host at window y 100 gives an offset of 200.
		m_host.getLocationInWindow(host);
		m_layout.getLocationInWindow(layout);
		return new int[] { layout[0] - host[0], layout[1] - host[1] };
	}
	
	private View findItem(float x, float y) {
		int[] offset = getLayoutOffset();
		float lx = x - offset[0];
		float ly = y - offset[1];
		// Walks children from last to first, so among overlapping items the one drawn on top wins;
		// invisible items, the held one included, are skipped.
		for (int i = m_layout.getChildCount() - 1; i >= 0; i--) {
			View child = m_layout.getChildAt(i);
			if (child.getVisibility() == View.VISIBLE && lx >= child.getLeft() && lx < child.getRight()
					&& ly >= child.getTop() && ly < child.getBottom()) {
				return child;
			}
		}
		return null;
	}
	
	private boolean isInDeleteZone(float y) {
		// The delete band is the top m_edgeSize pixels of the host.
		return y < m_edgeSize;
	}
	
	// [end] geometry
	
	private void start(float x, float y) {
		if (m_layout == null || m_adapter == null || m_listener == null) {
			return;
		}
		View view = findItem(x, y);
		// Items whose params clear draggable can be neither moved nor resized.
		if (view == null || !((GridLayout.LayoutParams) view.getLayoutParams()).draggable) {
			return;
		}
		int[] offset = getLayoutOffset();
		m_grabX = x - offset[0] - view.getLeft();
		m_grabY = y - offset[1] - view.getTop();
		// A grab in the bottom-right quarter on both axes resizes: on a 200x100 item, a grab at
		// (160, 80) resizes and one at (160, 50) moves.
		m_resizing = m_grabX > view.getWidth() * 3 / 4f && m_grabY > view.getHeight() * 3 / 4f;
		m_view = view;
		m_x = x;
		m_y = y;
		
		if (!m_resizing) {
			try {
				// The shadow is at least 1x1 because createBitmap rejects zero sizes; running out
				// of memory leaves no shadow, but the drag goes on.
				m_shadow = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
				view.draw(new Canvas(m_shadow));
			} catch (OutOfMemoryError e) {
				m_shadow = null;
			}
			// Hiding the item leaves its cell looking empty while the shadow stands in for it;
			// cancel shows it again.
			view.setVisibility(View.INVISIBLE);
		}
		m_host.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
		
		// The next event is intercepted, which takes the gesture from the item.
		m_host.getParent().requestDisallowInterceptTouchEvent(true);
		m_host.invalidate();
	}
	
	/**
	 * Drops the held item back where it was.
	 */
	public void cancel() {
		// Both runnables are removed first so neither fires after the gesture has ended.
		m_host.removeCallbacks(LONG_PRESS);
		m_host.removeCallbacks(EDGE);
		m_pending = false;
		m_edge = 0;
		if (m_view != null) {
			m_view.setVisibility(View.VISIBLE);
			m_view = null;
		}
		if (m_shadow != null) {
			// Recycling frees the shadow's pixels; a new one is made at each pick-up.
			m_shadow.recycle();
			m_shadow = null;
		}
		m_resizing = false;
		m_host.invalidate();
	}
	
	private void drop() {
		// Kept in a local because cancel at the end clears m_view; every branch works in layout
		// coordinates by subtracting the layout offset.
		View view = m_view;
		GridLayout.LayoutParams lp = (GridLayout.LayoutParams) view.getLayoutParams();
		int[] offset = getLayoutOffset();
		int[] cell = new int[2];
		boolean updated = false;
		boolean deleted = false;
		
		if (m_resizing) {
			// The cell under the finger becomes the new bottom-right cell: an item at column 1
			// released over column 3 gets a column span of 3, capped by the constraint and raised
			// to at least 1.
			m_layout.getItemLocation((int) (m_x - offset[0]), (int) (m_y - offset[1]), cell);
			int columnSpan = Math.max(1, Math.min(cell[0] - lp.column + 1, m_maxColumnSpan));
			int rowSpan = Math.max(1, Math.min(cell[1] - lp.row + 1, m_maxRowSpan));
			// The params change only when the size differs and fits accepts the new area;
			// otherwise nothing is reported.
			if ((columnSpan != lp.columnSpan || rowSpan != lp.rowSpan) && fits(lp.column, lp.row, columnSpan, rowSpan, view)) {
				lp.columnSpan = columnSpan;
				lp.rowSpan = rowSpan;
				updated = true;
			}
		} else if (lp.deletable && isInDeleteZone(m_y)) {
			// A deletable item released over the band is reported as deleted and not moved.
			deleted = true;
		} else {
			// The cell under the centre of the item's first cell.
			float left = m_x - m_grabX - offset[0] + m_layout.getItemWidth(1) / 2f;
			float top = m_y - m_grabY - offset[1] + m_layout.getItemHeight(1) / 2f;
			// Adding half a cell to the item's top-left corner rounds it to the nearest cell: with
			// 100 px cells and no spacing, a corner at x 160 tests x 210 and lands in column 2.
			m_layout.getItemLocation((int) left, (int) top, cell);
			// Releasing over the same cell, a cell out of range or an occupied one leaves the
			// params as they were.
			if ((cell[0] != lp.column || cell[1] != lp.row) && fits(cell[0], cell[1], lp.columnSpan, lp.rowSpan, view)) {
				lp.column = cell[0];
				lp.row = cell[1];
				updated = true;
			}
		}
		
		// The listeners run while the edit is still in progress, so the host reports edit mode.
		if (updated) {
			// Visibility is restored and a layout requested before the listener runs, so the host
			// finds the item shown in its new cell.
			view.setVisibility(View.VISIBLE);
			m_layout.requestLayout();
			m_listener.onViewUpdated(m_host, view);
		} else if (deleted) {
			view.setVisibility(View.VISIBLE);
			m_listener.onViewDeleted(view);
		}
		// Runs after the listener in every case, so the edit state lasts through the callbacks.
		cancel();
	}
	
	private boolean fits(int column, int row, int columnSpan, int rowSpan, View view) {
		// Negative cells fail, and so does a span past the fixed count: with 4 columns, column 3
		// with span 2 reaches 5 and is refused; the growing dimension has no upper bound.
		if (column < 0 || row < 0) {
			return false;
		}
		int count = m_layout.getFixedCount();
		if ((m_layout.isVertical() ? column + columnSpan : row + rowSpan) > count) {
			return false;
		}
		// The held item is excluded, so its own current cells count as free.
		return m_layout.isFree(column, row, columnSpan, rowSpan, view);
	}
	
	private void move(float x, float y) {
		m_x = x;
		m_y = y;
		int edge = 0;
		// The checks are ordered, so only one edge is reported: top first (not while resizing, and
		// only in the band just below the delete band), then bottom, left and right.
		if (!m_resizing && !isInDeleteZone(y) && y < 2 * m_edgeSize) edge = Gravity.TOP;
		else if (y > m_host.getHeight() - m_edgeSize) edge = Gravity.BOTTOM;
		else if (x < m_edgeSize) edge = Gravity.LEFT;
		else if (x > m_host.getWidth() - m_edgeSize) edge = Gravity.RIGHT;
		// EDGE is reposted only when the edge changes, so moving within one band keeps a single
		// repeating chain; the first post has no delay, so scrolling begins at once.
		if (edge != m_edge) {
			m_edge = edge;
			m_host.removeCallbacks(EDGE);
			if (edge != 0) {
				m_host.post(EDGE);
			}
		}
		m_host.invalidate();
	}
	
	/**
	 * Draws the held item, or the resize outline, and the delete band.
	 */
	public void onDraw(Canvas canvas) {
		if (m_view == null) {
			return;
		}
		GridLayout.LayoutParams lp = (GridLayout.LayoutParams) m_view.getLayoutParams();
		if (m_resizing) {
			int[] offset = getLayoutOffset();
			m_paint.setStyle(Paint.Style.STROKE);
			// Outline width is a twelfth of the band: 8 px when the band is 96 px.
			m_paint.setStrokeWidth(m_edgeSize / 12f);
			m_paint.setColor(0xc0ffffff);
			float left = m_view.getLeft() + offset[0];
			float top = m_view.getTop() + offset[1];
			// The outline runs from the item's top-left corner to the finger, but is never smaller
			// than one cell.
			canvas.drawRect(left, top, Math.max(m_x, left + m_layout.getItemWidth(1)),
				Math.max(m_y, top + m_layout.getItemHeight(1)), m_paint);
			return;
		}
		if (lp.deletable) {
			m_paint.setStyle(Paint.Style.FILL);
			// The band is drawn stronger while the finger is over it, showing that a release there
			// deletes.
			m_paint.setColor(isInDeleteZone(m_y) ? 0xc0ff0000 : 0x60ff0000);
			canvas.drawRect(0, 0, m_host.getWidth(), m_edgeSize, m_paint);
		}
		if (m_shadow != null) {
			m_paint.setColor(Color.BLACK);
			m_paint.setAlpha(200);
			// Drawn with the grab point under the finger, at alpha 200 of 255.
			canvas.drawBitmap(m_shadow, m_x - m_grabX, m_y - m_grabY, m_paint);
		}
	}
	
	public void onFocusChange(View view, boolean hasFocus) {
		if (!hasFocus) {
			cancel();
		}
	}
	
	/**
	 * Back drops the held item where it was.
	 */
	public boolean onKeyEvent(KeyEvent e) {
		// Back down and up are both consumed while an item is held, but only the up cancels.
		if (m_view != null && e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (e.getAction() == KeyEvent.ACTION_UP) {
				cancel();
			}
			return true;
		}
		return false;
	}
	
	public boolean onInterceptTouchEvent(MotionEvent e) {
		track(e);
		// Once an item is held, returning true takes the following events away from the children.
		return m_view != null;
	}
	
	public boolean onTouchEvent(MotionEvent e) {
		track(e);
		return m_view != null;
	}
	
	private void track(MotionEvent e) {
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Leftover state from an earlier gesture is dropped before the new long-press
				// timer starts.
				cancel();
				m_downX = e.getX();
				m_downY = e.getY();
				m_pending = true;
				m_host.postDelayed(LONG_PRESS, ViewConfiguration.getLongPressTimeout());
				break;
			case MotionEvent.ACTION_MOVE:
				if (m_view != null) {
					move(e.getX(), e.getY());
				} else if (m_pending && Math.hypot(e.getX() - m_downX, e.getY() - m_downY) > m_touchSlop) {
					m_pending = false;
					m_host.removeCallbacks(LONG_PRESS);
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger also calls off the long press.
				if (m_pending) {
					m_pending = false;
					m_host.removeCallbacks(LONG_PRESS);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (m_view != null) {
					// The release point is the final drop point.
					m_x = e.getX();
					m_y = e.getY();
					drop();
				} else {
					// A release before the long press fired only clears the timer.
					cancel();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				cancel();
				break;
		}
	}
}

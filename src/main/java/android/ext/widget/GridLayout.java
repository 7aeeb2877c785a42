package android.ext.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;

/**
 * The cell grid of a {@link GridView}. Children are placed by column and row and span whole
 * cells. With a column count the grid grows downwards; with a row count it grows to the right.
 * A cell size of -1 fills the fixed dimension, and the other side is then square.
 */
public class GridLayout extends ViewGroup {
	
	private boolean m_vertical = true;
	private int m_columnCount = 1;
	private int m_rowCount = 0;
	private int m_columnWidth = -1;
	private int m_rowHeight = -1;
	private int m_horizontalSpacing;
	private int m_verticalSpacing;
	private Drawable m_divider;
	
	/** cell size from the last measure */
	private int m_cellWidth;
	private int m_cellHeight;
	
	public GridLayout(Context context) {
		super(context);
		setWillNotDraw(false);
	}
	
	/**
	 * Fixes the number of columns; the grid then grows downwards.
	 */
	public void setColumnCount(int count) {
		m_vertical = true;
		m_columnCount = count;
		m_rowCount = 0;
		requestLayout();
	}
	
	/**
	 * Fixes the number of rows; the grid then grows to the right.
	 */
	public void setRowCount(int count) {
		m_vertical = false;
		m_rowCount = count;
		m_columnCount = 0;
		requestLayout();
	}
	
	public void setColumnWidth(int width) {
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
	
	public int getHorizontalSpacing() {
		return m_horizontalSpacing;
	}
	
	public void setVerticalSpacing(int spacing) {
		m_verticalSpacing = spacing;
		requestLayout();
	}
	
	public int getVerticalSpacing() {
		return m_verticalSpacing;
	}
	
	public void setDivider(Drawable divider) {
		m_divider = divider;
		invalidate();
	}
	
	public Drawable getDivider() {
		return m_divider;
	}
	
	public int getItemWidth(int span) {
		return span * getCellWidth() + Math.max(0, span - 1) * m_horizontalSpacing;
	}
	
	public int getItemHeight(int span) {
		return span * getCellHeight() + Math.max(0, span - 1) * m_verticalSpacing;
	}
	
	private int getCellWidth() {
		return (m_cellWidth > 0) ? m_cellWidth : Math.max(m_columnWidth, 0);
	}
	
	private int getCellHeight() {
		return (m_cellHeight > 0) ? m_cellHeight : Math.max(m_rowHeight, 0);
	}
	
	/**
	 * The column and row of the cell at a point of this view.
	 */
	public void getItemLocation(int x, int y, int[] outColumnRow) {
		outColumnRow[0] = (int) Math.floor((x - getPaddingLeft()) / (float) Math.max(1, getCellWidth() + m_horizontalSpacing));
		outColumnRow[1] = (int) Math.floor((y - getPaddingTop()) / (float) Math.max(1, getCellHeight() + m_verticalSpacing));
	}
	
	boolean isVertical() {
		return m_vertical;
	}
	
	/**
	 * The number of columns (vertical) or rows (horizontal); an unset count fits as many cells
	 * of the set size as the view holds.
	 */
	int getFixedCount() {
		int count = m_vertical ? m_columnCount : m_rowCount;
		if (count <= 0) {
			int size = m_vertical ? getWidth() - getPaddingLeft() - getPaddingRight()
				: getHeight() - getPaddingTop() - getPaddingBottom();
			int cell = m_vertical ? m_columnWidth + m_horizontalSpacing : m_rowHeight + m_verticalSpacing;
			count = (size > 0 && cell > 0) ? (size + (m_vertical ? m_horizontalSpacing : m_verticalSpacing)) / cell : 1;
		}
		return Math.max(count, 1);
	}
	
	/**
	 * Moves the params to the first free place at or after their column and row, clamping the
	 * span to the fixed dimension. Free means clear of every child already in this layout.
	 */
	public void updateLayoutParams(LayoutParams lp, boolean vertical) {
		int count = getFixedCount();
		lp.columnSpan = Math.max(1, lp.columnSpan);
		lp.rowSpan = Math.max(1, lp.rowSpan);
		if (vertical) {
			lp.columnSpan = Math.min(lp.columnSpan, count);
		} else {
			lp.rowSpan = Math.min(lp.rowSpan, count);
		}
		
		int column = Math.max(0, lp.column);
		int row = Math.max(0, lp.row);
		// Walks cells in reading order: along the fixed dimension, then to the next line.
		int lane = vertical ? column : row;
		int line = vertical ? row : column;
		int span = vertical ? lp.columnSpan : lp.rowSpan;
		if (lane + span > count) {
			lane = 0;
			line++;
		}
		while (true) {
			int c = vertical ? lane : line;
			int r = vertical ? line : lane;
			if (isFree(c, r, lp.columnSpan, lp.rowSpan, null)) {
				lp.column = c;
				lp.row = r;
				return;
			}
			if (++lane + span > count) {
				lane = 0;
				line++;
			}
		}
	}
	
	/**
	 * Whether the cells are clear of every child but the one given.
	 */
	boolean isFree(int column, int row, int columnSpan, int rowSpan, View exclude) {
		for (int i = 0, n = getChildCount(); i < n; i++) {
			View child = getChildAt(i);
			if (child == exclude || !(child.getLayoutParams() instanceof LayoutParams)) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (column < lp.column + lp.columnSpan && lp.column < column + columnSpan
					&& row < lp.row + lp.rowSpan && lp.row < row + rowSpan) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		int lines = 0;
		for (int i = 0, n = getChildCount(); i < n; i++) {
			LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
			lines = Math.max(lines, m_vertical ? lp.row + lp.rowSpan : lp.column + lp.columnSpan);
		}
		
		int width, height;
		if (m_vertical) {
			width = MeasureSpec.getSize(widthMeasureSpec);
			int columns = (m_columnCount > 0) ? m_columnCount
				: Math.max(1, (m_columnWidth > 0) ? (width - hPadding + m_horizontalSpacing) / (m_columnWidth + m_horizontalSpacing) : 1);
			m_cellWidth = (m_columnWidth > 0) ? m_columnWidth
				: Math.max(0, (width - hPadding - (columns - 1) * m_horizontalSpacing) / columns);
			m_cellHeight = (m_rowHeight > 0) ? m_rowHeight : m_cellWidth;
			height = vPadding + lines * m_cellHeight + Math.max(0, lines - 1) * m_verticalSpacing;
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
				height = MeasureSpec.getSize(heightMeasureSpec);
			}
		} else {
			height = MeasureSpec.getSize(heightMeasureSpec);
			int rows = (m_rowCount > 0) ? m_rowCount
				: Math.max(1, (m_rowHeight > 0) ? (height - vPadding + m_verticalSpacing) / (m_rowHeight + m_verticalSpacing) : 1);
			m_cellHeight = (m_rowHeight > 0) ? m_rowHeight
				: Math.max(0, (height - vPadding - (rows - 1) * m_verticalSpacing) / rows);
			m_cellWidth = (m_columnWidth > 0) ? m_columnWidth : m_cellHeight;
			width = hPadding + lines * m_cellWidth + Math.max(0, lines - 1) * m_horizontalSpacing;
			if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
				width = MeasureSpec.getSize(widthMeasureSpec);
			}
		}
		setMeasuredDimension(width, height);
		
		for (int i = 0, n = getChildCount(); i < n; i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			child.measure(MeasureSpec.makeMeasureSpec(getItemWidth(lp.columnSpan), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getItemHeight(lp.rowSpan), MeasureSpec.EXACTLY));
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0, n = getChildCount(); i < n; i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int left = getPaddingLeft() + lp.column * (m_cellWidth + m_horizontalSpacing);
			int top = getPaddingTop() + lp.row * (m_cellHeight + m_verticalSpacing);
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}
	
	/**
	 * The divider runs between lines, in the middle of the spacing.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (m_divider == null) {
			return;
		}
		int lines = 0;
		for (int i = 0, n = getChildCount(); i < n; i++) {
			LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
			lines = Math.max(lines, m_vertical ? lp.row + lp.rowSpan : lp.column + lp.columnSpan);
		}
		for (int line = 1; line < lines; line++) {
			if (m_vertical) {
				int size = Math.max(1, m_divider.getIntrinsicHeight());
				int y = getPaddingTop() + line * (m_cellHeight + m_verticalSpacing) - (m_verticalSpacing + size) / 2;
				m_divider.setBounds(getPaddingLeft(), y, getWidth() - getPaddingRight(), y + size);
			} else {
				int size = Math.max(1, m_divider.getIntrinsicWidth());
				int x = getPaddingLeft() + line * (m_cellWidth + m_horizontalSpacing) - (m_horizontalSpacing + size) / 2;
				m_divider.setBounds(x, getPaddingTop(), x + size, getHeight() - getPaddingBottom());
			}
			m_divider.draw(canvas);
		}
	}
	
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}
	
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams();
	}
	
	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams();
	}
	
	/**
	 * Place of a child in the grid.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		
		public int column;
		public int row;
		public int columnSpan = 1;
		public int rowSpan = 1;
		/** id of the adapter item shown */
		public long id;
		public boolean draggable = true;
		public boolean deletable = true;
		
		public LayoutParams() {
			super(MATCH_PARENT, MATCH_PARENT);
		}
	}
	
	/**
	 * Starts each child's animation after a delay that grows with its distance, in cells, from
	 * the top-left corner, in steps of delay times the animation duration. Distances wrap at
	 * modulo. The span, in thousandths of a step, is how many steps getDuration covers.
	 */
	public static class GridLayoutAnimationController extends LayoutAnimationController {
		
		private final int m_span;
		private final int m_modulo;
		
		public GridLayoutAnimationController(Animation animation, float delay, int span, int modulo) {
			super(animation, delay);
			m_span = span;
			m_modulo = Math.max(modulo, 1);
		}
		
		@Override
		protected long getDelayForView(View view) {
			ViewGroup.LayoutParams p = view.getLayoutParams();
			int order;
			if (p instanceof LayoutParams) {
				order = ((LayoutParams) p).column + ((LayoutParams) p).row;
			} else if (p instanceof GridView.LayoutParams && ((GridView.LayoutParams) p).position >= 0) {
				int position = ((GridView.LayoutParams) p).position;
				order = (position & 0xff) + ((position >> 8) & 0xff);
			} else {
				int index = (p != null && p.layoutAnimationParameters != null) ? p.layoutAnimationParameters.index : 0;
				order = index % m_modulo + index / m_modulo;
			}
			order %= m_modulo;
			return (long) (order * getDelay() * getAnimation().getDuration());
		}
		
		/**
		 * The duration of the whole layout animation, stagger included.
		 */
		public long getDuration() {
			long duration = getAnimation().getDuration();
			return duration + (long) (m_span / 1000f * getDelay() * duration);
		}
	}
}

package android.ext.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solvarex.sportsrep.R;

/**
 * Horizontally scrollable grid with transformed drawing. Drawing of the grid
 * can be transformed by a matrix, thus producing a wrap-around effect.
 */
public class Gallery3d extends FrameLayout {
  // Anti-alias filter.
  private static final DrawFilter ANTI_ALIAS_FILTER = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG);

  // Grid of items.
  private GridView m_grid;

  // Transformation matrix for the background.
  private Matrix m_matrix;

  // Inverse of the transformation matrix.
  private Matrix m_invert;

  // Anti-alias.
  private boolean m_antiAlias;

  /**
   * @param context Context.
   */
  public Gallery3d(Context context) {
    this(context, null);
  }

  /**
   * @param context Context.
   * @param attrs Attributes.
   */
  public Gallery3d(Context context, AttributeSet attrs) {
    // Styled defaults come from the platform grid view style when the caller gives none.
    this(context, attrs, android.R.attr.gridViewStyle);
  }

  /**
   * @param context Context.
   * @param attrs Attributes.
   * @param defStyle Default style.
   */
  public Gallery3d(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs);

    // Resolve parameters.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Gallery3d, defStyle, 0);
    int selector = 0;
    boolean drawSelectorOnTop = false;
    int horizontalSpacing = 0;
    int verticalSpacing = 0;
    int columnWidth = -1;
    int rowHeight = -1;
    Drawable divider = null;
    int rowCount = 1;

    // Only attributes actually set are visited, so the others keep the defaults above.
    for (int i = 0, n = a.getIndexCount(); i<n; i++) {
      int index = a.getIndex(i);

      switch (index) {
        // Horizontal spacing.
        case 2:
          horizontalSpacing = a.getDimensionPixelOffset(index, horizontalSpacing);
        break;

        // Vertical spacing.
        case 3:
          verticalSpacing = a.getDimensionPixelOffset(index, verticalSpacing);
        break;

        // Column width.
        case 4:
          columnWidth = a.getInt(index, columnWidth);
        break;

        // Row height.
        case 6:
          rowHeight = a.getInt(index, rowHeight);
        break;

        // Number of rows.
        case 7:
          rowCount = a.getInt(index, rowCount);
        break;

        // Rollover selector.
        case 0:
          selector = a.getResourceId(index, selector);
        break;

        // Rollover selector flag.
        case 1:
          drawSelectorOnTop = a.getBoolean(index, drawSelectorOnTop);
        break;

        // Divider.
        case 5:
          divider = a.getDrawable(index);
        break;
      }
    }
    // All values are copied into locals above, so the array can be recycled before they are
    // applied.
    a.recycle();

    // Initialize view.
    initView(context);

    // Setup parameters.
    setRowCount(rowCount);
    setColumnWidth(columnWidth);
    setRowHeight(rowHeight);
    setSelector(selector);
    setDrawSelectorOnTop(drawSelectorOnTop);
    setHorizontalSpacing(horizontalSpacing);
    setVerticalSpacing(verticalSpacing);
    setDivider(divider);
  }

  /**
   * Initializes view.
   * @param context Context.
   */
  private void initView(Context context) {
    // Every setter and getter forwards to m_grid, so this must run before any of them, including
    // the ones in the constructor.
    m_grid = new GridView(context);
    // The inner grid runs horizontally, so its columns are this view's rows; the row and column
    // setters below swap names on purpose.
    m_grid.setOrientation(LinearLayout.HORIZONTAL);
    addView(m_grid, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
  }

  /**
   * Sets row count.
   */
  public void setRowCount(int rowCount) {
    // A horizontal grid's column count is this view's row count.
    m_grid.setNumColumns(rowCount);
  }

  /**
   * Gets row count.
   */
  public int getRowCount() {
    return m_grid.getNumColumns();
  }

  /**
   * Sets column width.
   */
  public void setColumnWidth(int columnWidth) {
    // Column width here is the inner grid's row height because of the horizontal orientation.
    m_grid.setRowHeight(columnWidth);
  }

  /**
   * Gets column width.
   */
  public int getColumnWidth() {
    return m_grid.getRowHeight();
  }

  /**
   * Sets row height.
   */
  public void setRowHeight(int rowHeight) {
    // Row height here is the inner grid's column width because of the horizontal orientation.
    m_grid.setColumnWidth(rowHeight);
  }

  /**
   * Gets row height.
   */
  public int getRowHeight() {
    return m_grid.getColumnWidth();
  }

  /**
   * Sets transformation matrix.
   */
  public void setMatrix(Matrix matrix) {
    // The matrix object is kept, not copied, and onLayout changes it in place.
    m_matrix = matrix;
    // Cleared so the next layout pass recenters the matrix and rebuilds its inverse.
    m_invert = null;

    if (m_matrix!=null) {
      // The inverse is only built in onLayout, so a layout pass is needed once a matrix is set.
      requestLayout();
    }
    invalidate();
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    // Runs once per setMatrix; later layouts leave the already centered matrix alone.
    if (m_matrix!=null&&m_invert==null) {
      float h = bottom-top;
      float x = 0;
      float y = h/2;

      // Pre and post translates make the transform act around the middle of the left edge, e.g.
      // (0, 200) for a 400 px tall view.
      m_matrix.preTranslate(-x, -y);
      m_matrix.postTranslate(x, y);

      m_invert = new Matrix();
      // The inverse maps touch points back into the grid's untransformed coordinates.
      m_matrix.invert(m_invert);
    }
  }

  /**
   * Turns on/off anti-alias.
   * @param antiAlias Anti-alias flag.
   */
  public void setAntiAlias(boolean antiAlias) {
    m_antiAlias = antiAlias;
  }

  /**
   * Indicates whether view is drawn with anti-alias.
   */
  public boolean isAntiAlias() {
    return m_antiAlias;
  }

  /**
   * Sets list item selector drawable; changes highlighted item background image.
   * @param selector Highlighted item background drawable resource.
   */
  public void setSelector(int selector) {
    m_grid.setSelector(selector);
  }

  /**
   * Gets list item selector drawable; changes highlighted item background image.
   * @return Drawable.
   */
  public Drawable getSelector() {
    return m_grid.getSelector();
  }

  /**
   * Sets whether to draws highlighted drawable on top of the item.
   * @param drawSelectorOnTop <code>true</code> to draw selector on top.
   */
  public void setDrawSelectorOnTop(boolean drawSelectorOnTop) {
    m_grid.setDrawSelectorOnTop(drawSelectorOnTop);
  }

  /**
   * Sets horizontal spacing between items.
   */
  public void setHorizontalSpacing(int horizontalSpacing) {
    m_grid.setHorizontalSpacing(horizontalSpacing);
  }

  /**
   * Gets horizontal spacing between items.
   */
  public int getHorizontalSpacing() {
    return m_grid.getHorizontalSpacing();
  }

  /**
   * Sets vertical spacing between items.
   */
  public void setVerticalSpacing(int verticalSpacing) {
    m_grid.setVerticalSpacing(verticalSpacing);
  }

  /**
   * Gets vertical spacing between items.
   */
  public int getVerticalSpacing() {
    return m_grid.getVerticalSpacing();
  }

  /**
   * Sets divider drawable between the items.
   */
  public void setDivider(Drawable divider) {
    m_grid.setDivider(divider);
  }

  /**
   * Gets divider drawable between the items.
   */
  public Drawable getDivider() {
    return m_grid.getDivider();
  }

  /**
   * Sets adapter.
   */
  public void setAdapter(ArrayAdapter adapter) {
    m_grid.setAdapter(adapter);
  }

  /**
   * Gets adapter.
   */
  public ArrayAdapter getAdapter() {
    return m_grid.getAdapter();
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    float old_x = event.getX();
    float old_y = event.getY();

    if (m_matrix!=null&&m_invert!=null) {
      // Map touch coordinates from screen to the world.
      float[] p = {old_x, old_y};

      // Drawing goes through m_matrix, so touches are sent through its inverse to hit the item
      // drawn under the finger.
      m_invert.mapPoints(p);
      event.setLocation(p[0], p[1]);
    }
    boolean result = super.dispatchTouchEvent(event);
    // The same event object goes back to the caller, so its original coordinates are put back.
    event.setLocation(old_x, old_y);
    return result;
  }

  @Override
  public void dispatchDraw(Canvas canvas) {
    // Saved so the matrix concat below is undone after the children draw.
    canvas.save();
    DrawFilter old_filter = canvas.getDrawFilter();

    if (m_matrix!=null) {
      canvas.concat(m_matrix);
    }

    if (m_antiAlias) {
      // The filter adds anti-aliasing to every paint used by the children without clearing any
      // flag.
      canvas.setDrawFilter(ANTI_ALIAS_FILTER);
    }
    super.dispatchDraw(canvas);
    canvas.restore();
    // The draw filter was replaced directly, so it is restored by hand after the canvas state.
    canvas.setDrawFilter(old_filter);
  }

  /**
   * Drop references to views and listeners; recycles all the views in adapter.
   */
  public void recycle() {
    m_grid.recycle();
  }

  /**
   * Sets instance of {@link android.widget.AdapterView.OnItemClickListener} to notify when user clicks on
   * one of the items in <code>AdapterView</code> container.
   * @param listener Listener. 
   */
  public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
    m_grid.setOnItemClickListener(listener);
  }

  /**
   * Sets instance of {@link android.widget.AdapterView.OnItemLongClickListener} to notify when user clicks
   * and holds finger on one of the items in <code>AdapterView</code> container.
   * @param listener Listener. 
   */
  public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
    m_grid.setOnItemLongClickListener(listener);
  }

  /**
   * Sets instance of {@link android.ext.widget.GridView.OnVisibilityChangeListener} to notify when view
   * visibility changes.
   * @param listener Listener. 
   */
  public void setOnVisibilityChangeListener(GridView.OnVisibilityChangeListener listener) {
    m_grid.setOnVisibilityChangeListener(listener);
  }
}

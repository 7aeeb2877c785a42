package android.ext.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.solvarex.sportsrep.R;

/**
 * View with views layout that will move to next line if the whole row is
 * occupied.
 */
public class FlowLayout extends ViewGroup {
  // Horizontal spacing.
  private int m_horizontalSpacing = 0;

  // Vertical spacing.
  private int m_verticalSpacing = 0;

  /**
   * @param context Context.
   */
  public FlowLayout(Context context) {
    this(context, null);
  }

  /**
   * @param context Context.
   * @param attrs Attributes.
   */
  public FlowLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * @param context Context.
   * @param attrs Attributes.
   * @param defStyle Default style.
   */
  public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout, defStyle, 0);
    // Attribute indexes: 0 is horizontal spacing, 1 is vertical spacing.
    int horizontalSpacing = a.getDimensionPixelOffset(0, m_horizontalSpacing);
    int verticalSpacing = a.getDimensionPixelOffset(1, m_verticalSpacing);
    a.recycle();
    setHorizontalSpacing(horizontalSpacing);
    setVerticalSpacing(verticalSpacing);
  }

  /**
   * Sets horizontal spacing between children views.
   */
  public void setHorizontalSpacing(int horizontalSpacing) {
    m_horizontalSpacing = horizontalSpacing;
  }

  /**
   * Gets horizontal spacing between children views.
   */
  public int getHorizontalSpacing() {
    return m_horizontalSpacing;
  }

  /**
   * Sets vertical spacing between children views.
   */
  public void setVerticalSpacing(int verticalSpacing) {
    m_verticalSpacing = verticalSpacing;
  }

  /**
   * Gets vertical spacing between children views.
   */
  public int getVerticalSpacing() {
    return m_verticalSpacing;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Content width inside the padding, e.g. 320 px with 10 px padding on each side gives 300.
    int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
    int maxHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

    int xPos = getPaddingLeft();
    int yPos = getPaddingTop();

    int childWidthSpec;
    int childHeightSpec;

    // Children may take up to the content width but are never forced to fill it.
    childWidthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
    childHeightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);

    // When the parent gives an exact or unspecified height, children are measured with no height
    // limit, so a tall child is not clipped during measurement.
    if (MeasureSpec.getMode(heightMeasureSpec)!=MeasureSpec.AT_MOST) {
      childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    // Maximum child height.
    int lineHeight = 0;

    for (int index = 0, count = getChildCount(); index<count; index++) {
      View child = getChildAt(index);

      child.measure(childWidthSpec, childHeightSpec);

      int childWidth = child.getMeasuredWidth();
      int childHeight = child.getMeasuredHeight();

      if (xPos+childWidth>getPaddingLeft()+maxWidth) {
        // Switch to the next line.
        xPos = getPaddingLeft();
        // lineHeight is not reset on wrap, so each row steps down by the tallest child seen so
        // far plus the vertical spacing.
        yPos += lineHeight+m_verticalSpacing;
      }

      // Choose maximum height of the current line.
      lineHeight = Math.max(lineHeight, childHeight);

      // Advance horizontal offset.
      xPos += childWidth+m_horizontalSpacing;
    }

    if (MeasureSpec.getMode(heightMeasureSpec)==MeasureSpec.UNSPECIFIED) {
      // Unspecified size.
      maxWidth += getPaddingLeft()+getPaddingRight();
      // Height is whatever the rows need, e.g. last row top 150 + line height 40 + bottom padding
      // 10 = 200.
      maxHeight = yPos+lineHeight+getPaddingBottom();
    } else if (MeasureSpec.getMode(heightMeasureSpec)==MeasureSpec.AT_MOST) {
      // Fit within available space.
      maxWidth += getPaddingLeft()+getPaddingRight();
      // Clamped to the space offered, e.g. content ending at 250 with top padding 10 and 200
      // available gives min(250, 210) + bottom 10 = 220.
      maxHeight = Math.min(yPos+lineHeight, getPaddingTop()+maxHeight)+getPaddingBottom();
    } else {
      // Use the exact size.
      maxWidth += getPaddingLeft()+getPaddingRight();
      maxHeight += getPaddingTop()+getPaddingBottom();
    }
    // In every mode the width is the full width offered, never shrunk to the children.
    setMeasuredDimension(maxWidth, maxHeight);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Here the wrap limit is the right edge of the content area, inside the padding.
    int maxWidth = right-left-getPaddingRight();
    int maxHeight = bottom-top;
    int lineHeight = 0;

    int xPos = getPaddingLeft();
    int yPos = getPaddingTop();

    for (int index = 0, count = getChildCount(); index<count; index++) {
      View child = getChildAt(index);

      int childWidth = child.getMeasuredWidth();
      int childHeight = child.getMeasuredHeight();

      if (xPos+childWidth>maxWidth) {
        // Switch to the next line.
        xPos = getPaddingLeft();
        // As in measure, each row steps down by the tallest child seen so far plus the vertical
        // spacing.
        yPos += lineHeight+m_verticalSpacing;
      }

      lineHeight = Math.max(lineHeight, childHeight);

      // Place specified view.
      child.layout(xPos, yPos, xPos+childWidth, yPos+childHeight);

      // Advance horizontal offset.
      xPos += childWidth+m_horizontalSpacing;
    }
  }
}

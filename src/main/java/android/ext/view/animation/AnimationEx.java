/*
 * Animation base that resolves the on-screen visible rectangles of an optional view and parent,
 * plus the display size, and passes them to a second initialize hook for subclasses. resolveSize
 * extends the platform's ABSOLUTE, RELATIVE_TO_SELF and RELATIVE_TO_PARENT types with
 * RELATIVE_TO_SCREEN, giving offsets from the view's own left or top edge. setView and setParent
 * must be called before initialization to take effect.
 */
package android.ext.view.animation;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

public class AnimationEx extends Animation {

  /**
   * Follows the platform values ABSOLUTE 0, RELATIVE_TO_SELF 1 and RELATIVE_TO_PARENT 2, so it
   * does not clash with them.
   */
  public static final int RELATIVE_TO_SCREEN = 3;

  private View       m_view;
  private ViewGroup  m_parent;

  public AnimationEx() {
    this(null, null);
  }

  public AnimationEx(View view, ViewGroup parent) {
    setView(view);
    setParent(parent);
  }

  public void setView(View view) {
    m_view = view;
  }

  public void setParent(ViewGroup parent) {
    m_parent = parent;
  }
  
  /**
   * size and parentSize are the start coordinates of the view and parent, and rsize and
   * rparentSize are their lengths. With view left 100, parent left 0, parent width 400 and value
   * 0.5, RELATIVE_TO_PARENT gives -100+200 = 100. An unknown type returns value unchanged.
   */
  protected float resolveSize(int type, float value, int size, int rsize, int parentSize, int rparentSize, int rscreenSize) {
    switch (type) {
    case ABSOLUTE:
      return value;
    case RELATIVE_TO_SELF:
      return value * (float)rsize;
    case RELATIVE_TO_PARENT:
      return - (float)(size - parentSize) + rparentSize * value;
    case AnimationEx.RELATIVE_TO_SCREEN:
      // With screen width 1080, left 100 and value 0.5, this gives 440. With no view, the screen
      // size is 0, so the result is -size.
      return - (float)size + rscreenSize * value;
    }

    return value;
  }

  @Override
  public final void initialize(int listenerWidth, int listenerHeight, int parentWidth, int parentHeight) {
    super.initialize(listenerWidth, listenerHeight, parentWidth, parentHeight);

    // Without a view, the rectangle is the listener size at origin 0,0.
    Rect rect = new Rect(0, 0, listenerWidth, listenerHeight);
    if (m_view != null) m_view.getGlobalVisibleRect(rect);

    Rect parentRect = new Rect(0, 0, parentWidth, parentHeight);
    if (m_parent != null) m_parent.getGlobalVisibleRect(parentRect);

    int screenWidth  = 0;
    int screenHeight = 0;

    if (m_view != null) {
      DisplayMetrics metrics = m_view.getResources().getDisplayMetrics();
      screenWidth  = metrics.widthPixels;
      screenHeight = metrics.heightPixels;
    }

    // initialize is final, so subclasses receive the resolved rectangles through this hook
    // instead.
    initialize(rect, parentRect, screenWidth, screenHeight);
  }

  /**
   * Does nothing by default.
   */
  public void initialize(Rect frame, Rect parentFrame, int screenWidth, int screenHeight) { }
}

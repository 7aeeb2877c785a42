/*
 * Sets the stylus hover pointer icon by calling static methods of android.view.PointerIcon, which
 * are found through reflection. The class is looked up once when this class loads. Each call
 * catches any Throwable, so where the class or method is missing nothing happens, and
 * setPointerCustomIcon returns UNDEFINED. A drawable registered with setPointerCustomIcon yields
 * an index, and removePointerCustomIcon takes that index back.
 */
package android.ext.view;

import android.graphics.drawable.Drawable;

import java.lang.reflect.Method;

public final class PointerIcon {

  /**
   * Stays null if the lookup fails; getMethod on null then throws NullPointerException, which each
   * method catches.
   */
  private static Class CLASS = null;

  static {
    try  {
      CLASS = Class.forName("android.view.PointerIcon");
    }
    catch(Throwable e) { }
  }

  private PointerIcon() { }

  /**
   * Values passed as the first int argument of the hover icon call; CUSTOM selects the Drawable
   * overload.
   */
  public static final int UNDEFINED    = -1;
  public static final int CUSTOM       = 0;
  public static final int DEFAULT      = 1;
  public static final int CURSOR       = 2;
  public static final int SPLIT_H      = 3;
  public static final int SPLIT_V      = 4;
  public static final int MOVE         = 5;
  public static final int RESIZE_H     = 6;
  public static final int RESIZE_V     = 7;
  public static final int RESIZE_D     = 8;
  public static final int RESIZE_AD    = 9;
  public static final int CIRCLE       = 10;
  public static final int SCROLL_N     = 11;
  public static final int SCROLL_NE    = 12;
  public static final int SCROLL_E     = 13;
  public static final int SCROLL_SE    = 14;
  public static final int SCROLL_S     = 15;
  public static final int SCROLL_SW    = 16;
  public static final int SCROLL_W     = 17;
  public static final int SCROLL_NW    = 18;
  public static final int HIDE         = 19;

  public static void setPointerIcon(int icon)
  {
    try  {
      // The method is looked up again on every call; the second argument is always UNDEFINED.
      Method method = CLASS.getMethod("setHoveringSpenIcon", new Class[] { Integer.TYPE, Integer.TYPE });
      method.invoke(null, icon, UNDEFINED);
    }
    catch(Throwable e) { }
  }

  public static int setPointerCustomIcon(Drawable icon)
  {
    int idx = UNDEFINED;
    try  {
      Method method = CLASS.getMethod("setHoveringSpenIcon", new Class[] { Integer.TYPE, Drawable.class });
      // If the call returns null, unboxing throws, the catch swallows it and idx stays UNDEFINED.
      idx = (Integer)method.invoke(null, CUSTOM, icon);
    }
    catch(Throwable e) { }

    return idx;
  }

  public static void removePointerCustomIcon(int index)
  {
    try  {
      Method method = CLASS.getMethod("removeHoveringSpenCustomIcon", new Class[] { Integer.TYPE });
      method.invoke(null, index);
    }
    catch(Throwable e) { }
  }
}

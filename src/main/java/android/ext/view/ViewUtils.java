/*
 * Helpers for reading and changing a View's layout parameters, scaling a view tree in place, and
 * printing a view tree as layout-XML-like text to standard output. debug stores the app package
 * name and screen density in static fields before walking the tree, and the private formatting
 * helpers read them. Those fields are therefore correct only during that walk and are shared by
 * all callers.
 */
package android.ext.view;

import android.ext.text.Html;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ViewUtils {

  private ViewUtils() { }

  /**
   * The view's layout params must be MarginLayoutParams; other types throw ClassCastException, and
   * missing params throw NullPointerException.
   */
  public static void setMargins(View view, int left, int top, int right, int bottom) {
    MarginLayoutParams marginParams = (MarginLayoutParams)view.getLayoutParams();
    marginParams.setMargins(left, top, right, bottom);
  }

  public static int getMarginLeft(View view) {
    MarginLayoutParams marginParams = (MarginLayoutParams)view.getLayoutParams();
    return marginParams.leftMargin;
  }

  public static int getMarginTop(View view) {
    MarginLayoutParams marginParams = (MarginLayoutParams)view.getLayoutParams();
    return marginParams.topMargin;
  }

  public static int getMarginRight(View view) {
    MarginLayoutParams marginParams = (MarginLayoutParams)view.getLayoutParams();
    return marginParams.rightMargin;
  }

  public static int getMarginBottom(View view) {
    MarginLayoutParams marginParams = (MarginLayoutParams)view.getLayoutParams();
    return marginParams.bottomMargin;
  }

  /**
   * Multiplies sizes, margins, paddings and compound drawable padding by scale, then recurses into
   * every child; the view must already have layout params.
   */
  public static void scale(View view, float scale) {
    LayoutParams lp = view.getLayoutParams();

    // Only positive sizes are scaled, so MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 keep their
    // meaning. For example, width 75 at scale 1.5 becomes 112.
    if (lp.width > 0) {
      lp.width = scale(lp.width, scale);
    }
    if (lp.height > 0) {
      lp.height = scale(lp.height, scale);
    }

    // Margins are scaled whatever their sign.
    if (lp instanceof MarginLayoutParams) {
      MarginLayoutParams marginParams = (MarginLayoutParams)lp;

      int left   = scale(marginParams.leftMargin, scale);
      int top    = scale(marginParams.topMargin, scale); 
      int right  = scale(marginParams.rightMargin, scale);
      int bottom = scale(marginParams.bottomMargin, scale);

      marginParams.setMargins(left, top, right, bottom);
    }

    {
      int left   = scale(view.getPaddingLeft(), scale);
      int top    = scale(view.getPaddingTop(), scale);
      int right  = scale(view.getPaddingRight(), scale);
      int bottom = scale(view.getPaddingBottom(), scale);
      view.setPadding(left, top, right, bottom);
    }

    if (view instanceof TextView) {
      TextView text = (TextView)view;
      {
        int padding = scale(text.getCompoundDrawablePadding(), scale);
        text.setCompoundDrawablePadding(padding);
      }
    }

    if (view instanceof ImageView) {
      ImageView image = (ImageView)view;
    }

    if (view instanceof ViewGroup) {
      ViewGroup parent = (ViewGroup)view;
      int count = parent.getChildCount();
      for (int i = 0; i < count; i++) {
        View child = parent.getChildAt(i);
        scale(child, scale);
      }
    }

    view.invalidate();
  }

  /**
   * The cast truncates toward zero: 5 * 0.5 gives 2, and -3 * 0.5 gives -1.
   */
  private static int scale(float value, float scale) {
    return (int)(value * scale);
  }

  /**
   * One indent level, used for child tags and for attribute lines.
   */
  private static final String TAB = "    ";
  /**
   * Set by debug and read by the helpers below during the tree walk.
   */
  private static String      DEFAULT_PACKAGE = "";
  private static float       DENSITY = 1.0F;

  /**
   * Fills the shared fields before the walk, because size() and the id shortening depend on them.
   */
  public static void debug(View view) {
    StringBuffer buf = new StringBuffer();
    DEFAULT_PACKAGE = view.getContext().getPackageName();
    DENSITY = view.getContext().getResources().getDisplayMetrics().density;
    debug(buf, view, "");
    System.out.println(buf.toString());
  }

  /**
   * Appends one element for view, with attrs listed one per line, then recurses with pad one TAB
   * deeper.
   */
  private static void debug(StringBuffer buf, View view, String pad) {
    String tag = view.getClass().getName();
    // Drops the "android.widget." prefix, so android.widget.TextView becomes TextView; other
    // classes keep their full name.
    if (tag.startsWith("android.widget")) {
      tag = tag.substring(15);
    }

    StringBuffer attrs = new StringBuffer();

    if ((view.getId() != View.NO_ID) && (view.getId() != 0)) {
      String id = view.getContext().getResources().getResourceName(view.getId());

      // A resource name has the form package:type/entry, so skipping the package and the colon
      // turns it into @+type/entry.
      if (id.startsWith(DEFAULT_PACKAGE)) {
        id = "@+" + id.substring(DEFAULT_PACKAGE.length() + 1);
      }
      addAttribute(attrs, "android:id", id, pad);
    }

    if (view.getLayoutParams() != null) {
      LayoutParams lp = view.getLayoutParams();
      addAttribute(attrs, "android:layout_width", size(lp.width), pad);
      addAttribute(attrs, "android:layout_height", size(lp.height), pad);
      if (lp instanceof FrameLayout.LayoutParams) {
        addAttribute(attrs, "android:layout_gravity", gravity(((FrameLayout.LayoutParams)lp).gravity), pad);
      }
      if (lp instanceof LinearLayout.LayoutParams) {
        // The weight is truncated to int, so 0.5 becomes 0, and the int overload then omits it.
        addAttribute(attrs, "android:layout_weight", (int)((LinearLayout.LayoutParams)lp).weight, pad);
        addAttribute(attrs, "android:layout_gravity", gravity(((LinearLayout.LayoutParams)lp).gravity), pad);
      }
      if (lp instanceof MarginLayoutParams) {
        MarginLayoutParams marginParams = (MarginLayoutParams)lp;
        addAttribute(attrs, "android:layout_marginTop", size(marginParams.topMargin), pad);
        addAttribute(attrs, "android:layout_marginLeft", size(marginParams.leftMargin), pad);
        addAttribute(attrs, "android:layout_marginRight", size(marginParams.rightMargin), pad);
        addAttribute(attrs, "android:layout_marginBottom", size(marginParams.bottomMargin), pad);
      }
    }

    addAttribute(attrs, "android:background", background(view.getBackground()), pad);

    if (view instanceof LinearLayout) {
      addAttribute(attrs, "android:orientation", orientation(((LinearLayout)view).getOrientation()), pad);
    }

    addAttribute(attrs, "android:paddingTop", size(view.getPaddingTop()), pad);
    addAttribute(attrs, "android:paddingLeft", size(view.getPaddingLeft()), pad);
    addAttribute(attrs, "android:paddingRight", size(view.getPaddingRight()), pad);
    addAttribute(attrs, "android:paddingBottom", size(view.getPaddingBottom()), pad);

    // A ViewGroup gets an open tag and a close tag around its children; any other view gets a
    // self-closing tag.
    if (view instanceof ViewGroup) {
      startTag(buf, tag, attrs, pad);
      ViewGroup parent = (ViewGroup)view;
      int count = parent.getChildCount();
      for (int i = 0; i < count; i++) {
        View child = parent.getChildAt(i);
        debug(buf, child, pad + TAB);
      }
      endTag(buf, tag, pad);
    }
    else {
      addTag(buf, tag, attrs, pad);
    }
  }

  private static void startTag(StringBuffer buf, String tag, StringBuffer attrs, String pad) {
    buf.append(pad + "<" + tag + attrs + ">\n");
  }

  private static void endTag(StringBuffer buf, String tag, String pad) {
    buf.append(pad + "</" + tag + ">\n");
  }

  private static void addTag(StringBuffer buf, String tag, StringBuffer attrs, String pad) {
    buf.append(pad + "<" + tag + attrs + "/>\n");
  }

  /**
   * A null value omits the attribute. This is how size, gravity and background skip defaults.
   */
  private static void addAttribute(StringBuffer buf, String key, String value, String pad) {
    if (value != null) {
      buf.append("\n" + pad + TAB + key + "=\"" + value + "\"");
    }
  }

  private static void addAttribute(StringBuffer buf, String key, int value, String pad) {
    // Zero omits the attribute.
    if (value != 0) addAttribute(buf, key, "" + value, pad);
  }

  /**
   * 0 is omitted and the two special layout sizes get their XML names. Any other pixel value is
   * divided by density and truncated, so 48 at density 1.5 gives "32dip".
   */
  private static String size(int size) {
    switch (size) {
    case 0:
      return null;
    case LayoutParams.MATCH_PARENT:
      return "fill_parent";
    case LayoutParams.WRAP_CONTENT:
      return "wrap_content";
    }

    return (int)(size / DENSITY) + "dip";
  }

  /**
   * A ColorDrawable is shown as its color through Html.getColor; any other drawable is shown by
   * its toString.
   */
  private static String background(Drawable d) {
    if (d == null) {
      return null;
    }

    if (d instanceof ColorDrawable) {
      return Html.getColor(((ColorDrawable)d).getColor());
    }

    return d + "";
  }

  /**
   * An unknown orientation is printed as its number.
   */
  private static String orientation(int o) {
    switch (o) {
    case LinearLayout.VERTICAL:
      return "vertical";
    case LinearLayout.HORIZONTAL:
      return "horizontal";
    }

    return o + "";
  }

  /**
   * Builds a vertical|horizontal string: TOP with RIGHT gives "top|right". A value with neither
   * part recognised yields an empty string, not null, so the attribute is still written.
   */
  private static String gravity(int gravity) {
    if ((gravity == -1) || (gravity == Gravity.NO_GRAVITY)) {
      return null;
    }

    // Only an exact match gives "center"; extra bits fall through to the split form.
    if (gravity == (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL)) {
      return "center";
    }

    String v = null;
    switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
    case Gravity.TOP:
      v = "top";
      break;
    case Gravity.BOTTOM:
      v = "bottom";
      break;
    case Gravity.CENTER_VERTICAL:
      v = "center_vertical";
      break;
    }

    String h = null;
    switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
    case Gravity.LEFT:
      h = "left";
      break;
    case Gravity.RIGHT:
      h = "right";
      break;
    case Gravity.CENTER_HORIZONTAL:
      h = "center_horizontal";
      break;
    }

    String s = "";

    if (v != null) s += v;

    if ((v != null) && (h != null)) {
      s += "|";
    }

    if (h != null) s += h;


    return s;
  }
}

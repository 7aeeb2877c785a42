package android.ext.widget;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

public final class TextViewUtils {
    
    private TextViewUtils() {        
    }
    
    public static void setColorFilter(TextView text, int index, int color) {
        setColorFilter(text, index, color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Set a color filter on the compound drawable at 'index' of a
     * {@link TextView}.
     * 
     * @param text The {@link TextView} color filter is applied to
     * @param index The index of compound drawable color filter to apply to (0 - left, 1 - top, 2 - right, 3 - bottom)
     * @param color Color filter color
     * @param mode Color filter mode according to {@link PorterDuff.Mode}
     */
    public static void setColorFilter(TextView text, int index, int color, PorterDuff.Mode mode) {
        // A missing drawable at index throws NullPointerException. An index outside 0..3 throws
        // ArrayIndexOutOfBoundsException.
        Drawable d = text.getCompoundDrawables()[index];
        // mutate keeps the filter from tinting other drawables that share the same constant state.
        d = d.mutate();
        d.setColorFilter(color, mode);
    }
}

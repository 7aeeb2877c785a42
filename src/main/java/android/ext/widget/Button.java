/*
 * Replaces the button's background with one built from a fill color, corner radius and stroke
 * width, rebuilding it whenever a setter changes one of them. Without a stroke the fill is drawn
 * at full alpha when enabled and half alpha otherwise; with a stroke it becomes a bordered rounded
 * rectangle. Either is wrapped in a press and focus effect: a RippleDrawable on API 21 and later,
 * a layered state list of translucent rounded rectangles before that. On API 21 and later it also
 * sets an outline that follows the radius and, when an elevation is styled, an elevation animator.
 */
package android.ext.widget;

import android.animation.AnimatorInflater;
import android.animation.StateListAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.ext.content.res.ResourcesUtils;
import android.ext.support.DrawableCompat;
import android.ext.util.Config;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.solvarex.sportsrep.R;

public class Button extends android.widget.Button {

    private static final int[] STATE_PRESSED = new int[] {
        android.R.attr.state_enabled,
        android.R.attr.state_pressed
    };

    private static final int[] STATE_FOCUSED = new int[] {
        android.R.attr.state_enabled,
        android.R.attr.state_focused
    };

    private static final int[] STATE_NORMAL = new int[] {
        android.R.attr.state_enabled
    };

    /**
     * An empty state set matches every state, so as the last entry it catches disabled buttons.
     */
    private static final int[] STATE_DISABLED = new int[] {
    };

    /**
     * StateListDrawable uses the first set that matches, so pressed must come before focused; with
     * neither, no highlight is drawn.
     */
    private int[][] SELECTOR_STATES = new int[][] {
        STATE_PRESSED,
        STATE_FOCUSED
    };

    private int[] SELECTOR_ALPHAS = new int[] {
        32,
        16
    };

    private int[][] CONTENT_STATES = new int[][] {
        STATE_NORMAL,
        STATE_DISABLED
    };

    /**
     * Matched by index to CONTENT_STATES: opaque when enabled, half alpha (0x80) otherwise.
     */
    private int[] CONTENT_ALPHAS = new int[] {
        0xFF,
        0x80
    };

    /**
     * ARGB fill color; 0 means no fill unless a stroke is set, in which case updateBackground
     * derives one.
     */
    private int m_color;
    private int m_radius;
    private int m_stroke;
    private int m_elevation;

    public Button(Context context) {
        this(context, null);
    }

    public Button(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public Button(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Entries are read by index: 1 gives the radius, 3 the stroke and 2 the elevation (only on
        // API 21 and later), in pixels, defaulting to 0. The starting fill comes from the
        // background the superclass built from the style.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Button, defStyleAttr, 0);
        int color = DrawableCompat.getColor(getBackground());
        int radius = typedArray.getDimensionPixelSize(1, 0);
        int stroke = typedArray.getDimensionPixelSize(3, 0);
        int elevation = (Config.API_LEVEL >= 21) ? typedArray.getDimensionPixelSize(2, 0) : 0;
        m_color = color;
        m_radius = radius;
        m_stroke = stroke;
        m_elevation = elevation;
        typedArray.recycle();
        // getCompoundDrawables returns left, top, right and bottom; each present one is tinted
        // with the default text color.
        for (int index = 0; index < 4; index += 1) {
            if (getCompoundDrawables()[index] != null) {
                int color2 = getTextColors().getDefaultColor();
                TextViewUtils.setColorFilter(this, index, color2);
            }
        }
        updateBackground();
        updateElevation();
    }

    @Override
    public void setBackgroundColor(int color) {
        // Each setter rebuilds the background only when its value changes.
        if (color != m_color) {
            m_color = color;
            updateBackground();
        }
    }

    public int getBackgroundColor() {
        return m_color;
    }

    public void setRadius(int radius) {
        if (radius != m_radius) {
            m_radius = radius;
            updateBackground();
        }
    }

    public int getRadius() {
        return m_radius;
    }

    public void setStroke(int stroke) {
        if (stroke != m_stroke) {
            m_stroke = stroke;
            updateBackground();
        }
    }

    public int getStroke() {
        return m_stroke;
    }

    private void updateBackground() {
        Drawable drawable;
        int color2 = ResourcesUtils.getColor(getContext(), android.R.attr.colorForeground);
        if (m_stroke > 0) {
            int color = getTextColors().getDefaultColor();
            // colorForeground with its RGB inverted and alpha kept, e.g. 0xFF000000 gives
            // 0xFFFFFFFF; m_color is overwritten, so getBackgroundColor then returns this derived
            // color.
            if (m_color == 0) {
                m_color = color2 ^ 0xFFFFFF;
            }
            drawable = new_RountRectDrawable(m_color, m_radius, m_stroke, color);
        } else {
            if (m_color != 0) {
                // With a fill, the press effect takes the text color instead of colorForeground.
                color2 = getTextColors().getDefaultColor();
                drawable = getStateListDrawable(CONTENT_STATES, CONTENT_ALPHAS, m_color, m_radius);
            } else {
                drawable = null;
            }
        }
        // save padding
        Rect padding = new Rect(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        // setBackgroundDrawable can replace the padding with the drawable's own, so the padding
        // captured just before is reapplied after.
        setBackgroundDrawable(new_RippleDrawable(color2, drawable));
        // restore padding
        setPadding(padding.left, padding.top, padding.right, padding.bottom);
    }

    private Drawable new_RippleDrawable(int color, Drawable layerDrawable) {
        // check if software round rect
        Drawable drawable;
        if (Config.API_LEVEL < 21) {
            // software round rect selector
            drawable = getStateListDrawable(SELECTOR_STATES, SELECTOR_ALPHAS, color, m_radius);
            // foreground
            if (layerDrawable != null) {
                drawable = new LayerDrawable(new Drawable[] {
                    layerDrawable,
                    drawable
                });
            }
        } else {
            // Keeps the RGB and sets alpha to 64, twice the pressed alpha: 0xFF000000 becomes
            // 0x40000000. The opaque mask with the same radius keeps the ripple inside the rounded
            // shape.
            int color2 = (SELECTOR_ALPHAS[0] * 2) << 24 | color & 0xFFFFFF;
            Drawable mask = new_RountRectDrawable(0xFFFFFFFF, m_radius, 0, 0);
            drawable = new RippleDrawable(ColorStateList.valueOf(color2), layerDrawable, mask);
        }
        return drawable;
    }

    private Drawable getStateListDrawable(int[][] states, int[] alphas, int color, int radius) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        for (int index = 0; index < states.length; index += 1) {
            stateListDrawable.addState(states[index], getRountRectDrawable(alphas[index], color, radius));
        }
        return stateListDrawable;
    }

    private Drawable getRountRectDrawable(int alpha, int color, int radius) {
        // Swaps in the alpha byte: alpha 0x80 with 0xFF3366CC gives 0x803366CC; shifting 0xFF into
        // the top byte yields a negative int with the intended bits.
        return new_RountRectDrawable(alpha << 24 | color & 0xFFFFFF, radius, 0, 0);
    }

    private Drawable new_RountRectDrawable(int color, int radius, int stroke, int strokeColor) {
        GradientDrawable roundRectDrawable = new GradientDrawable();
        roundRectDrawable.setColor(color);
        // GradientDrawable takes an x and y radius per corner, top-left, top-right, bottom-right,
        // bottom-left, so eight equal values round every corner alike.
        roundRectDrawable.setCornerRadii(new float[] {
            radius,
            radius,
            radius,
            radius,
            radius,
            radius,
            radius,
            radius
        });
        roundRectDrawable.setStroke(stroke, strokeColor);
        return roundRectDrawable;
    }

    private void updateElevation() {
        if (Config.API_LEVEL >= 21) {
            if (m_elevation > 0) {
                StateListAnimator animator = AnimatorInflater.loadStateListAnimator(getContext(), R.anim.elevator);
                setStateListAnimator(animator);
            }
            // The outline is the whole view rounded by m_radius, read each time it is queried; a
            // disabled button gets an empty outline and so casts no shadow.
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    if (isEnabled()) {
                        outline.setRoundRect(0, 0, getWidth(), getHeight(), m_radius);
                    } else {
                        outline.setEmpty();
                    }
                }
            });
        }
    }
}

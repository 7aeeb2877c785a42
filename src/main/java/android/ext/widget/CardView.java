/*
 * Lays out children as a LinearLayout while drawing a rounded card behind them, with per-corner
 * radii, a fill color and a padding that both insets the card inside the view and offsets the
 * content. Any change to color, radii or padding rebuilds one background: the card shape, a flat
 * shadow layer on API 17 to 20 in some cases, a press and focus effect on top, all inset by the
 * padding. On API 21 and later it also sets an outline matching the card, clips children to it,
 * and adds an elevation animator when one is styled.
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
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import com.solvarex.sportsrep.R;

public class CardView extends LinearLayout {

    private static final int[] STATE_PRESSED = new int[] {
        android.R.attr.state_enabled,
        android.R.attr.state_pressed
    };

    private static final int[] STATE_FOCUSED = new int[] {
        android.R.attr.state_enabled,
        android.R.attr.state_focused
    };

    private int[][] SELECTOR_STATES = new int[][] {
        STATE_PRESSED,
        STATE_FOCUSED
    };

    private int[] SELECTOR_ALPHAS = new int[] {
        32,
        16
    };

    private int m_color;
    /**
     * Corner radii ordered top-left, top-right, bottom-right, bottom-left.
     */
    private int[] m_radius;
    /**
     * Padding ordered left, top, right, bottom; used both as the background inset and as the
     * layout padding.
     */
    private int[] m_padding;
    private int m_elevation;

    public CardView(Context context) {
        this(context, null);
    }

    public CardView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.cardViewStyle);
    }

    public CardView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Entries are read by index: 2 radius, 3 elevation (only on API 21 and later), 1 padding,
        // in pixels, defaulting to 0. The padding applies to all four sides and replaces any
        // padding from layout attributes once updateBackground runs.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CardView, defStyleAttr, 0);
        int color = DrawableCompat.getColor(getBackground());
        int radius = typedArray.getDimensionPixelSize(2, 0);
        int elevation = (Config.API_LEVEL >= 21) ? typedArray.getDimensionPixelSize(3, 0) : 0;
        int padding = typedArray.getDimensionPixelSize(1, 0);
        m_color = color;
        m_radius = new int[] {radius, radius, radius, radius};
        m_elevation = elevation;
        m_padding = new int[] {padding, padding, padding, padding};
        typedArray.recycle();
        updateBackground();
        updateElevation();
    }

    @Override
    public void setBackgroundColor(int color) {
        if (color != m_color) {
            m_color = color;
            updateBackground();
        }
    }

    public void setRadius(int radius) {
        setRadius(radius, radius, radius, radius);
    }

    public void setRadius(int topLeftRadius, int topRightRadius, int bottomRightRadius, int bottomLeftRadius) {
        // The null check covers a call made before the constructor assigns m_radius; the values
        // are stored and updateBackground waits until both arrays exist.
        if (m_radius == null || topLeftRadius != m_radius[0] || topRightRadius != m_radius[1] || bottomRightRadius != m_radius[2] || bottomLeftRadius != m_radius[3]) {
            m_radius = new int[] {topLeftRadius, topRightRadius, bottomRightRadius, bottomLeftRadius};
            updateBackground();
        }
    }

    @Override
    public void setPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        // Padding is stored, turned into the background inset, and passed on to super.setPadding
        // by updateBackground rather than here.
        if (m_padding == null || paddingLeft != m_padding[0] || paddingTop != m_padding[1] || paddingRight != m_padding[2] || paddingBottom != m_padding[3]) {
            m_padding = new int[] {paddingLeft, paddingTop, paddingRight, paddingBottom};
            updateBackground();
        }
    }

    private void updateBackground() {
        Drawable drawable;
        // Nothing is built until both arrays are set; the constructor assigns them before its own
        // call.
        if (m_radius != null && m_padding != null) {
            int color2 = ResourcesUtils.getColor(getContext(), android.R.attr.colorForeground);
            drawable = new_RountRectDrawable(m_color, m_radius);
            // check shadow
            int shadowSize;
            // A drawn shadow is used only on API 17 to 20, with a rounded bottom-left corner and
            // bottom padding to hold it. With padding 8 and shadowSize 2, the background stops 6
            // from the bottom and the card 8, lining up with the content padding, leaving a
            // 2-pixel shadow strip.
            if (m_radius[3] > 0 && m_padding[3] > 0 && Config.API_LEVEL >= 17 && Config.API_LEVEL < 21) {
                shadowSize = getResources().getDimensionPixelSize(R.dimen.card_elevation);
                // shadow
                Drawable shadowDrawable = new_RountRectDrawable(getResources().getColor(R.color.card_shadow), m_radius);
                // The card lies above the shadow with its bottom inset by shadowSize, so the
                // shadow shows below it.
                drawable = new LayerDrawable(new Drawable[] {
                    shadowDrawable,
                    drawable
                });
                // shadow size
                ((LayerDrawable) drawable).setLayerInset(
                    1,
                    0, 0, 0,
                    shadowSize
                );
            } else {
                // With no shadow the press layer gets no extra inset and the background inset
                // equals the padding on all sides. With one, the press layer gets the card's
                // bottom inset; the cast holds because that path runs only before API 21, where
                // new_RippleDrawable returns a LayerDrawable.
                shadowSize = 0;
            }
            // foreground
            drawable = new_RippleDrawable(color2, drawable);
            // shadow size
            if (shadowSize > 0) {
                ((LayerDrawable) drawable).setLayerInset(
                    1,
                    0, 0, 0,
                    shadowSize
                );
            }
            // background
            setBackgroundDrawable(new InsetDrawable(
                drawable,
                m_padding[0],
                m_padding[1],
                m_padding[2],
                m_padding[3] - shadowSize
            ));
            // padding
            super.setPadding(m_padding[0], m_padding[1], m_padding[2], m_padding[3]);
        }
    }

    /**
     * Before API 21, a state list of translucent rounded rectangles layered over the content;
     * otherwise a RippleDrawable at alpha 64, masked by an opaque shape with the card's radii.
     */
    private Drawable new_RippleDrawable(int color, Drawable content) {
        // check if software round rect
        Drawable drawable;
        if (Config.API_LEVEL < 21) {
            // software round rect selector
            drawable = getStateListDrawable(SELECTOR_STATES, SELECTOR_ALPHAS, color, m_radius);
            // foreground
            if (content != null) {
                drawable = new LayerDrawable(new Drawable[] {
                    content,
                    drawable
                });
            }
        } else {
            int color2 = (SELECTOR_ALPHAS[0] * 2) << 24 | color & 0xFFFFFF;
            Drawable mask = new_RountRectDrawable(0xFFFFFFFF, m_radius);
            drawable = new RippleDrawable(ColorStateList.valueOf(color2), content, mask);
        }
        return drawable;
    }

    private Drawable getStateListDrawable(int[][] states, int[] alphas, int color, int[] radius) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        for (int index = 0; index < states.length; index += 1) {
            stateListDrawable.addState(states[index], getRountRectDrawable(alphas[index], color, radius));
        }
        return stateListDrawable;
    }

    private Drawable getRountRectDrawable(int alpha, int color, int[] radius) {
        return new_RountRectDrawable(alpha << 24 | color & 0xFFFFFF, radius);
    }

    private Drawable new_RountRectDrawable(int color, int[] radius) {
        GradientDrawable roundRectDrawable = new GradientDrawable();
        roundRectDrawable.setColor(color);
        // Each radius fills its corner's x and y slots, so m_radius order matches
        // GradientDrawable's corner order.
        roundRectDrawable.setCornerRadii(new float[] {
            radius[0],
            radius[0],
            radius[1],
            radius[1],
            radius[2],
            radius[2],
            radius[3],
            radius[3]
        });
        return roundRectDrawable;
    }

    private void updateElevation() {
        if (Config.API_LEVEL >= 21) {
            if (m_elevation > 0) {
                StateListAnimator animator = AnimatorInflater.loadStateListAnimator(getContext(), R.anim.elevator);
                setStateListAnimator(animator);
            }
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // Equal radii give a plain or rounded rectangle inset by the padding; unequal
                    // radii fall back to the background drawable's outline.
                    if (m_radius[0] == m_radius[1] && m_radius[0] == m_radius[2] && m_radius[0] == m_radius[3]) {
                        if (m_radius[0] == 0) {
                            outline.setRect(
                                m_padding[0],
                                m_padding[1],
                                getWidth() - m_padding[2],
                                getHeight() - m_padding[3]
                            );
                        } else {
                            outline.setRoundRect(
                                m_padding[0],
                                m_padding[1],
                                getWidth() - m_padding[2],
                                getHeight() - m_padding[3],
                                m_radius[0]
                            );
                        }
                    } else {
                        getBackground().getOutline(outline);
                    }
                }
            });
            // Clips children to this outline, keeping content inside the rounded corners.
            setClipToOutline(true);
        }
    }
}

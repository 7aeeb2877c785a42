package android.ext.widget;

import android.content.Context;
import android.ext.graphics.BitmapFactory;
import android.ext.util.Config;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that keeps its drawable's visibility in sync with its own on
 * older platforms and queries the maximum canvas size before drawing.
 *
 * @see android.view.View#dispatchDraw(Canvas)
 */
public class ImageView_ extends ImageView {

    public ImageView_(Context context) {
        super(context);
    }

    public ImageView_(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageDrawable(Drawable d) {
        super.setImageDrawable(d);
        updateDrawable(d);
    }

    /**
     * Only below API 19: the new drawable's visibility is set to match the view's visibility when
     * the drawable is assigned.
     */
    private void updateDrawable(Drawable d) {
        /*
         * Before KitKat, set the new drawable's visibility to match this
         * view's visibility.
         */
        if (Config.API_LEVEL < 19 && d != null) {
            // The second argument asks the drawable to restart, so an animated drawable begins
            // again when it is shown.
            d.setVisible(getVisibility() == VISIBLE, true);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        showDrawable(visibility == VISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        showDrawable(getVisibility() == VISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        showDrawable(false);
    }

    /**
     * Only up to API 14: visibility changes, attach and detach are forwarded to the drawable.
     * Detaching always reports hidden.
     */
    private void showDrawable(boolean visible) {
        if (Config.API_LEVEL <= 14/* ICE_CREAM_SANDWICH */) {
            Drawable d = getDrawable();
            if (d != null) {
                d.setVisible(visible, true);
            }
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
       /* 
        * Query the maximum canvas size before drawing.
        */
        BitmapFactory.getMaximumSize(canvas);
        super.dispatchDraw(canvas);
    }
}

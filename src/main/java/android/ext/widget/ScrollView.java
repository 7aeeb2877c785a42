/*
 * Reports the scroll view's own horizontal and vertical scroll offsets to a single Scrollable
 * listener.
 */
package android.ext.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ScrollView subclass implements Scrollable interface.
 * 
 */
public class ScrollView extends android.widget.ScrollView implements Scrollable {
    private Scrollable.OnScrollChangeListener m_listener;

    public ScrollView(Context context) {
        super(context);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnScrollChangeListener(Scrollable.OnScrollChangeListener listener) {
        // Only one listener is kept; a new call replaces it, and null stops reporting.
        m_listener = listener;
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (m_listener != null) {
            m_listener.onScrollChanged(l, t);
        }
    }
}

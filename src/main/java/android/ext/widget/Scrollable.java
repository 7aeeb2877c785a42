/*
 * Lets a scrolling view report its offsets to one OnScrollChangeListener.
 */
package android.ext.widget;

public interface Scrollable {

    public void setOnScrollChangeListener(OnScrollChangeListener listener);

    public static interface OnScrollChangeListener {
        
        public void onScrollChanged(int scrollX, int scrollY);
    }
}

/*
 * Keeps the list's scroll position across data changes and state restores by remembering the first
 * visible row's position, item id and top offset. rememberSelectedPosition or onSaveInstanceState
 * captures these values, and onRestoreInstanceState reloads them. handleDataChanged then looks the
 * id up again, scrolls back and uses the remembered values only once. The list also reports a
 * coarse vertical scroll offset to a Scrollable listener.
 */
package android.ext.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

/**
 * ListView subclass that restores its scroll position after data changes.
 * Duplicate ids are not handled.
 */
public class ListView extends android.widget.ListView implements Scrollable {
    /**
     * INVALID_POSITION here means nothing is waiting to be restored.
     */
    private int mSyncPosition = INVALID_POSITION;
    private long mSyncRowId = INVALID_ROW_ID;
    /**
     * Pixel top of the first visible child, passed back to setSelectionFromTop; it is negative
     * when that row is partly scrolled off.
     */
    private int mSpecificTop = 0;

    public ListView(Context context) {
        super(context);
    }

    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void rememberSelectedPosition() {
        int count = getCount();
        if (count > 0) {
            mSyncPosition = getFirstVisiblePosition();
            mSyncRowId = getItemIdAtPosition(mSyncPosition);
            View child = getChildAt(0);
            /* Remember top item offset */
            mSpecificTop = (child != null) ? child.getTop() : 0;
        }
    }

    /**
     * Returns the first position whose id matches the remembered one, so with duplicate ids the
     * earliest wins. If the id is gone, the old position is clamped: a remembered 10 with 4 items
     * left gives 3.
     */
    private int findSyncPosition() {
        int count = getCount();
        if (count == 0) {
            return INVALID_POSITION;
        }
        /* Find id that equals to remembered one */
        for (int pos = 0; pos < count; pos++) {
            long rowId = getItemIdAtPosition(pos);
            if (rowId == mSyncRowId) {
                return pos;
            }
        }
        /* Return closest position */
        return Math.min(mSyncPosition, count - 1);
    }

    @Override
    protected void handleDataChanged() {
        super.handleDataChanged();

        if (mSyncPosition != INVALID_POSITION) {
            int newPos = findSyncPosition();
            if (newPos != INVALID_POSITION) {
                /* Restore remembered position and top item offset */
                setSelectionFromTop(newPos, mSpecificTop);
            }
            // Cleared even when no position was found, so a remembered position is applied at most
            // once.
            mSyncPosition = INVALID_POSITION;
        }
    }

    @Override
    public void setOnScrollChangeListener(final Scrollable.OnScrollChangeListener listener) {
        setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int scrollX = 0;
                int scrollY = 0;
                // With no visible items both offsets stay 0. Once the first item has scrolled out,
                // its exact offset is unknown, so Integer.MAX_VALUE is reported. scrollX is always
                // 0.
                if (visibleItemCount > 0) {
                    if (firstVisibleItem == 0) {
                        View child = getChildAt(0);
                        scrollY = -child.getTop();
                    } else {
                        scrollY = Integer.MAX_VALUE;
                    }
                }
                listener.onScrollChanged(scrollX, scrollY);
            }
        });
    }

    public void onSaveInstanceState(Bundle state) {
        rememberSelectedPosition();
        if (mSyncPosition != INVALID_POSITION) {
            state.putInt("syncPosition", mSyncPosition);
            state.putLong("syncRowId", mSyncRowId);
            state.putInt("specificTop", mSpecificTop);
        }
    }

    public void onRestoreInstanceState(Bundle state) {
        if (state != null) {
            mSyncPosition = state.getInt("syncPosition", INVALID_POSITION);
            mSyncRowId = state.getLong("syncRowId", INVALID_ROW_ID);
            mSpecificTop = state.getInt("specificTop", 0);
        }
        // With no items yet, the loaded values wait for the next handleDataChanged call.
        if (getCount() > 0) {
            handleDataChanged();
        }
    }
}

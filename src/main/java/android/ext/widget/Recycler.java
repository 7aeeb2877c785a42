/*
 * Pools views by adapter view type so they can be reused. A view's tag is mapped back to an
 * adapter position to find its type, and views whose tag no longer maps to a position are not
 * pooled. obtain hands out pooled views oldest first, and validate checks whether a view can still
 * serve a given index.
 */
package android.ext.widget;

import android.view.View;

import java.util.ArrayList;

/**
 * Keeps recycled views per adapter view type.
 */
class Recycler {
    
    private ArrayAdapter m_adapter;
    private ArrayList<View>[] m_recyclers;
    
    public Recycler(ArrayAdapter adapter) {
        m_adapter = adapter;
        
        int count = adapter.getViewTypeCount();
        // The number of pools is fixed here, so getItemViewType must stay within 0 to count-1.
        m_recyclers = new ArrayList[count];
        for (int i = 0; i < count; i++) {
            m_recyclers[i] = new ArrayList<View>();
        }
    }
    
    public int size() {
        int size = 0;
        for (int i = 0; i < m_recyclers.length; i++) {
            size += m_recyclers[i].size();
        }
        return size;
    }
    
    public void recycle(View view) {
        int pos = m_adapter.getPosition(view.getTag());
        if (pos != ListView.INVALID_POSITION) {
            int type = m_adapter.getItemViewType(pos);
            m_recyclers[type].add(view);

            // The adapter is told about each view only after it is stored.
            m_adapter.recycleView(type, view, pos, view.getTag());
        }
    }
        
    public View obtain(int index) {
        int type = m_adapter.getItemViewType(index);
        return m_recyclers[type].isEmpty() ? null : m_recyclers[type].remove(0);
    }
    
    public View validate(View view, int index) {
        int pos = m_adapter.getPosition(view.getTag());
        if (pos == ListView.INVALID_POSITION) {
            view = null;
        } else {
            int oldType = m_adapter.getItemViewType(pos);
            int newType = m_adapter.getItemViewType(index);
            if (oldType != newType) {
                view = null;
            }
        }
        return view;
    }
}

/*
 * Backs list and spinner widgets with an in-memory list, keeping a full list of items and a
 * separate list of the items currently shown, which filtering can replace. Edits go to the full
 * list, while counts, lookups, positions and sorting use the shown list; the two are one object
 * until a filter publishes a different list, and clear makes them one again. Each change notifies
 * registered observers unless notification is switched off. getView inflates a layout resource,
 * passes the view to the populateView hooks and tags it with its item, which recycleView later
 * reads back to find the item and its position.
 */
package android.ext.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ArrayAdapter<T> implements Filterable, ListAdapter, SpinnerAdapter {

    /**
     * Returned by getItemId(T) for an item that is not shown; it cannot collide with a real id,
     * since ids are non-negative positions.
     */
    public static final long INVALID_ITEM_ID = Long.MIN_VALUE;

    private final DataSetObservable m_observable = new DataSetObservable();


    private Context m_context;
    private LayoutInflater m_inflater;
    private int[] m_resources;
    private ArrayList<T> m_items;
    /**
     * Read by counts, lookups and getView; while it is the same object as m_items, edits to the
     * full list show at once.
     */
    private ArrayList<T> m_results;
    private Filter m_filter;
    private boolean m_notifyOnChange = true;

    public ArrayAdapter(Context context, int resource) {
        this(context, resource, null);
    }

    public ArrayAdapter(Context context, int resource, ArrayList<T> items) {
        this(context, new int[] {resource}, items);
    }

    public ArrayAdapter(Context context, int[] resources) {
        this(context, resources, null);
    }

    public ArrayAdapter(Context context, int[] resources, ArrayList<T> items) {
        m_context = context;
        // A caller's list is kept, not copied, so changes made to it directly notify no observers.
        m_items = (items != null) ? items : new ArrayList<T>();
        m_results = m_items;
        m_inflater = LayoutInflater.from(context);
        m_resources = resources;
    }

    public Context getContext() {
        return m_context;
    }

    public LayoutInflater getLayoutInflater() {
        return m_inflater;
    }

    @Override
    public boolean isEmpty() {
        return (getCount() == 0);
    }

    @Override
    public int getCount() {
        return m_results.size();
    }

    @Override
    public T getItem(int position) {
        return m_results.get(position);
    }

    public T getItem(long item_id) {
        T result;
        int position = getPosition(item_id);
        if (position != AdapterView.INVALID_POSITION) {
            result = getItem(position);
        } else {
            result = null;
        }
        return result;
    }

    public ArrayList<T> getItems() {
        return m_results;
    }

    public ArrayList<T> getAllItems() {
        return m_items;
    }

    @Override
    public int getViewTypeCount() {
        return m_resources.length;
    }

    /**
     * getViewTypeCount reports one type per resource, but this always returns 0, so only the first
     * resource is inflated unless a subclass overrides it.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public long getItemId(T item) {
        int position = getPosition(item);
        return (position != AdapterView.INVALID_POSITION) ? getItemId(position) : INVALID_ITEM_ID;
    }

    /**
     * Ids are positions in the shown list and change on every insert, removal, sort or filter,
     * which is why hasStableIds returns false.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getPosition(T item) {
        return m_results.indexOf(item);
    }

    /**
     * Linear scan; with the default ids, id 3 is found at position 3 when at least four items are
     * shown, otherwise INVALID_POSITION.
     */
    public int getPosition(long item_id) {
        int result = AdapterView.INVALID_POSITION;
        int count = getCount();
        for (int position = 0; position < count; position += 1) {
            if (getItemId(position) == item_id) {
                result = position;
                break;
            }
        }
        return result;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Defaults to isEnabled, so getView installs no listener; returning true for a disabled row
     * makes that row forward taps as item clicks.
     */
    public boolean isClickable(int position) {
        return isEnabled(position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    /**
     * An equal item (by equals) already present is replaced at its index, otherwise the item is
     * appended; the result is always true.
     */
    public boolean add(T item) {
        int index = m_items.indexOf(item);
        if (index != -1) {
            m_items.set(index, item);
        } else {
            m_items.add(item);
        }
        if (m_notifyOnChange) {
            notifyDataSetChanged();
        }
        return true;
    }

    public void insert(T item, int index) {
        m_items.add(index, item);
        if (m_notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public T replace(T item, int index) {
        T result = m_items.set(index, item);
        if (m_notifyOnChange) {
            notifyDataSetChanged();
        }
        return result;
    }

    /**
     * The index is into the full list, which no longer matches shown positions once a filter has
     * published a separate list.
     */
    public T remove(int position) {
        T result = m_items.remove(position);
        if (m_notifyOnChange) {
            notifyDataSetChanged();
        }
        return result;
    }

    public boolean remove(T item) {
        boolean result = m_items.remove(item);
        if (m_notifyOnChange) {
            notifyDataSetChanged();
        }
        return result;
    }

    public void clear() {
        // Replaces both fields with one new shared list, dropping any filter result; a list passed
        // to the constructor is left untouched.
        m_items = m_results = new ArrayList<T>();
        if (m_notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Sorts the shown list in place; the full list is reordered only while both fields are the
     * same object.
     */
    public void sort(Comparator comparator) {
        performSort(m_results, comparator);
        if (m_notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * The four-argument hooks delegate to the three-argument ones, which do nothing, so a subclass
     * overrides whichever form it needs.
     */
    protected void populateView(int recourse, View view, int position, T item) {
        populateView(recourse, view, item);
    }

    protected void populateView(int recourse, View view, T item) {
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // find view

        int recourse = getItemViewType(position);
        View view = (convertView == null) ?
            m_inflater.inflate(m_resources[recourse], parent, false) :
            convertView;

        // populate view

        T item = getItem(position);
        populateView(recourse, view, position, item);

        // add click listener if position is clickable

        if (!isEnabled(position) && isClickable(position)) {
            // The parent must be an AdapterView, or this cast throws.
            final AdapterView adapterView = (AdapterView) parent;
            final int itemPosition = position;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adapterView.performItemClick(view, itemPosition, getItemId(itemPosition));
                }
            });
        } else {
            // setOnClickListener marks a view clickable even when given null, so
            // setClickable(false) must follow; a clickable recycled row would take taps the
            // AdapterView handles as item clicks.
            view.setOnClickListener(null);
            view.setClickable(false);
        }

        // set tag

        view.setTag(item);
        return view;
    }

    protected void recycleView(int recourse, View view, int position, T item) {
        recycleView(recourse, view, item);
    }

    protected void recycleView(int recourse, View view, T item) {
    }

    /**
     * Looks the tagged item up in the shown list and skips the hooks when it is gone; the position
     * passed is the item's current one.
     */
    public final void recycleView(View view) {
        @SuppressWarnings("unchecked")
        T item = (T) view.getTag();
        int position = getPosition(item);
        if (position != -1) {
           int recourse = getItemViewType(position);
           recycleView(recourse, view, position, item);
        }
    }

    /**
     * Returns the old setting so a caller can silence notification for a batch of edits, restore
     * it, then call notifyDataSetChanged once.
     */
    public boolean setNotifyOnChange(boolean state) {
        boolean result = m_notifyOnChange;
        m_notifyOnChange = state;
        return result;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        m_observable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        m_observable.unregisterObserver(observer);
    }

    public void notifyDataSetChanged() {
        m_observable.notifyChanged();
    }

    public void notifyDataSetInvalidated() {
        m_observable.notifyInvalidated();
    }

    @Override
    public android.widget.Filter getFilter() {
        // Through android.widget.Filter, filtering runs on a worker thread and results publish on
        // the main thread, whereas filter() does both on the calling thread.
        if (m_filter == null) {
            m_filter = new ArrayFilter();
        }
        return m_filter;
    }

    /**
     * Returns the full list itself, so publishing this default makes the shown list the full list
     * again.
     */
    protected ArrayList<T> performFiltering(CharSequence prefix, ArrayList<T> items) {
        return items;
    }

    private void publishResults(ArrayList<T> results) {
        m_results = results;
        if (m_notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void filter(CharSequence prefix) {
        filter(prefix, null);
    }

    public void filter(CharSequence prefix, Filter.FilterListener listener) {
        ArrayList<T> results = performFiltering(prefix, m_items);
        publishResults(results);
        if (listener != null) {
            listener.onFilterComplete(results.size());
        }
    }

    private class ArrayFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            // Always starts from the full list, never from the previous result.
            ArrayList<T> results = ArrayAdapter.this.performFiltering(prefix, m_items);
            FilterResults filterResults = new FilterResults();
            filterResults.values = results;
            filterResults.count = results.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence prefix, android.widget.Filter.FilterResults filterResults) {
            @SuppressWarnings("unchecked")
            ArrayList<T> results = (ArrayList<T>) filterResults.values;
            ArrayAdapter.this.publishResults(results);
        }
    }

    protected void performSort(ArrayList<T> items, Comparator<T> comparator) {
        Collections.sort(items, comparator);
    }
}

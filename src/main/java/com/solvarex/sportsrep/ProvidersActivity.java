/*
 * Shows providers grouped under category headers in a checkable list and writes the user's choices
 * back to the filter when the screen closes. loadProviders fetches the providers in a BaseTask and
 * uses Collections_sort to order each run of providers under its category by name.
 * onProgressUpdate then derives one checked flag per row into m_states. That array is shared by
 * the click listener, by the adapter that draws the checks and by saveProviders, so its indexes
 * match positions in m_providers. saveProviders runs from finish; it selects or unselects each
 * provider whose flag differs from the filter and then sends the filter through API.updateFilter.
 */
package com.solvarex.sportsrep;

import android.content.Context;
import android.ext.widget.ArrayAdapter;
import android.ext.widget.ImageViewUtils;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Provider;
import com.solvarex.sportsrep.stats.Stats;
import com.solvarex.sportsrep.tasks.BaseTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ProvidersActivity extends BaseActivity {

    /**
     * Holds the sorted list once it has loaded; it stays null until onProgressUpdate runs, so
     * saveProviders does nothing if the screen closes before loading finishes.
     */
    private ArrayList<Provider> m_providers;
    /**
     * One checked flag per row of m_providers, at the same index; the adapter holds this same
     * array, so writes here appear after notifyDataSetChanged.
     */
    private boolean[] m_states;

    @Override
    protected void onCreate(Bundle savedInstanceState, Object[] extras) {
        // Set the content view.

        setContentView(R.layout.providers);
        fitsActionBarOverlay((ViewGroup) getContentView(),true);

        // Load providers.

        loadProviders();
    }

    @Override
    protected void onResume(boolean fromRestart) {
        super.onResume(fromRestart);

        // Track for statistics.

        Stats.onOpenSettings("providers");
    }

    /**
     * Rewrites _providers in place: categories keep their positions and each run of non-category
     * providers between them is sorted with comparator, including any providers before the first
     * category. With name order, [C1, b, a, C2, d, c] becomes [C1, a, b, C2, c, d].
     */
    private void Collections_sort(ArrayList<Provider> _providers, Comparator<Provider> comparator) {
        // Order the providers within categories.

        ArrayList<Provider> providers = new ArrayList<Provider>();
        ArrayList<Provider> subList = new ArrayList<Provider>();

        for (Provider provider : _providers) {
            if (provider.isCategory()) {
                // A category closes the run gathered so far, so that run is sorted and flushed
                // before the category itself is appended.
                if (subList.size() > 0) {
                    Collections.sort(subList, comparator);
                    providers.addAll(subList);
                    subList.clear();
                }

                providers.add(provider);
            } else
                subList.add(provider);
        }

        // Flushes the run after the last category, which no later category closes inside the loop.
        if (subList.size() > 0) {
            Collections.sort(subList, comparator);
            providers.addAll(subList);
            subList.clear();
        }

        // Results are copied back into the caller's list instead of being returned, so
        // loadProviders keeps using the same reference.
        _providers.clear();
        _providers.addAll(providers);
    }

    private void loadProviders() {
        // Load providers.

        new BaseTask<ArrayList<Provider>>(this) {
            @Override
            protected void doInBackground() throws Exception {
                ArrayList<Provider> providers = API.getProviders(ProvidersActivity.this,true);

                // Order the providers within categories.

                Collections_sort(providers,Provider.ORDER_BY_NAME);
                publishProgress(providers);
            }
            @Override
            protected void onProgressUpdate(ArrayList<Provider> result) {
                // Results that arrive after the activity is destroyed are dropped, so no views of
                // a dead activity are touched.
                if (!ProvidersActivity.this.isDestroyed()) {
                    m_providers = result;

                    // Calculate states.

                    m_states = new boolean[result.size()];

                    boolean state,filtered;
                    int cnt,i = 0;

                    for (Provider provider : result) {
                        state = false;

                        if (provider.isCategory()) {
                            // A category is checked when any of its providers is.

                            cnt = result.size();
                            // Scans forward from the row after the category and stops at the next
                            // category, so only its own run counts; a run of one filtered and one
                            // unfiltered provider gives true.
                            for (int j = i + 1; j < cnt; j++) {
                                provider = result.get(j);
                                if (provider.isCategory())
                                    break;

                                filtered = ProvidersActivity.this.isFiltered(provider);
                                state |= !filtered;
                            }
                        }
                        else if (!ProvidersActivity.this.isFiltered(provider))
                            state = true;

                        // i advances once per row, which keeps m_states aligned with result.
                        m_states[i++] = state;
                    }

                    // Display providers.

                    ListView providers_l = ((ListView) ProvidersActivity.this.findViewById(R.id.providers));
                    providers_l.setAdapter(new ProvidersAdapter(ProvidersActivity.this,result,m_states));
                    providers_l.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Change checked state.

                            m_states[position] = !m_states[position];

                            ProvidersAdapter adapter = (ProvidersAdapter)parent.getAdapter();
                            Provider provider = adapter.getItem(position);

                            // A category's new flag is copied down to every provider in its run,
                            // so checking the header checks them all and unchecking it clears
                            // them.
                            if (provider.isCategory()) {
                                // Change states for category.

                                Provider _provider;
                                int cnt = adapter.getCount();

                                for (int i = position + 1; i < cnt; i++) {
                                    _provider = adapter.getItem(i);
                                    if (_provider.isCategory())
                                        break;

                                    m_states[i] = m_states[position];
                                }
                            } else {
                                // Recompute the state of the category above.

                                int c = position;
                                // Walks up to the nearest category, stopping at row 0; if row 0 is
                                // not a category either, the check below skips the update.
                                while (c > 0 && !adapter.getItem(c).isCategory())
                                    c--;

                                if (adapter.getItem(c).isCategory()) {
                                    boolean any = false;
                                    int cnt = adapter.getCount();

                                    // For example, a category over p1 (checked) and p2
                                    // (unchecked): clicking p1 unchecks it, the OR over the run is
                                    // false, and the category is unchecked.
                                    for (int i = c + 1; i < cnt && !adapter.getItem(i).isCategory(); i++)
                                        any |= m_states[i];

                                    m_states[c] = any;
                                }
                            }

                            // Refresh view.

                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }.execute();
    }

    /**
     * Compares each provider's flag with its current selection and acts only on differences,
     * logging each change with the "settings" source; categories are skipped but still advance i
     * so it keeps matching m_states.
     */
    private void saveProviders() {
        if (m_providers != null) {
            // Save checked states.

            int i = 0;
            boolean state,filtered;

            for (Provider provider : m_providers) {
                if (provider.isCategory()) {
                    i++;
                    continue;
                }

                state = m_states[i];
                // Despite its name, filtered is true when the provider is currently selected, so
                // state != filtered means the user changed that row.
                filtered = !isFiltered(provider);

                if (state != filtered)
                    if (state) {
                        selectProvider(provider);
                        Stats.onSelectProvider(provider,"settings");
                    } else {
                        unselectProvider(provider);
                        Stats.onUnselectProvider(provider,"settings");
                    }

                i++;
            }

            // The filter is sent once, after all selections have changed, rather than once per
            // provider.
            API.updateFilter(this, getFilter());
        }
    }

    @Override
    public void finish() {

        // Saving before super.finish writes the changes whenever this activity is closed through
        // finish.
        saveProviders();
        super.finish();
    }

    /**
     * Draws category rows and provider rows from two layouts and reads each check from the
     * activity's m_states array, which it holds by reference.
     */
    private static class ProvidersAdapter extends ArrayAdapter<Provider> {

        private boolean[] m_states;

        public ProvidersAdapter(Context context, ArrayList<Provider> _objects, boolean[] states) {
            // getItemViewType returns 0 for categories and 1 for providers, in the same order as
            // these two layouts.
            super(context,new int[] {R.layout.category_item,R.layout.provider_item},_objects);

            // Set variables.

            m_states = states;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).isCategory() ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Categories are not enabled.

            return getItemViewType(position) != 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list consult isEnabled per row, where category rows report
            // as disabled.
            return false;
        }

        @Override
        public boolean isClickable(int position) {
            return true;
        }

        @Override
        protected void populateView(int type,View view,int position,Provider provider) {
            // Set icon.

            ImageView icon = (ImageView)view.findViewById(R.id.icon);

            // The icon is set only when the inflated layout has an icon view, and it is requested
            // at size 40.
            if (icon != null)
                ImageViewUtils.setImageBitmap(icon,API.getProviderIconUrl(getContext(),provider.id,40));

            // Set name.

            TextView name = (TextView)view.findViewById(R.id.name);
            name.setText(provider.name);
            // A provider flagged new_ gets the new_ drawable to the right of its name; 0 leaves
            // the other sides empty and removes it for providers that are not new.
            name.setCompoundDrawablesWithIntrinsicBounds(0,0,provider.new_ ? R.drawable.new_ : 0,0);

            // Set description.

            TextView desc = (TextView)view.findViewById(R.id.desc);
            if (desc != null)
                desc.setText(provider.desc);

            // Set checked state.

            CheckedTextView check = (CheckedTextView)view.findViewById(R.id.check);
            // position indexes m_states directly, so the array must match the adapter's items in
            // length and order; both layouts must also contain the name and check views, which are
            // used without null checks.
            check.setChecked(m_states[position]);
        }
    }
}

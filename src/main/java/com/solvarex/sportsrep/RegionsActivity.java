/*
 * Lists regions by name with the current one checked and bold, and switches the app to another
 * region when one is tapped. loadRegions fetches and sorts the regions in a BaseTask and builds
 * the list. Tapping a different region calls restartApp, which shows a blocking progress dialog
 * and loads the config and session for that region. It then starts services and opens HomeActivity
 * with a reset argument. If loading fails, the check moves back to the region the API reports and
 * the error is rethrown.
 */
package com.solvarex.sportsrep;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.ext.os.AsyncTask;
import android.ext.widget.ArrayAdapter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Region;
import com.solvarex.sportsrep.stats.Stats;
import com.solvarex.sportsrep.tasks.BaseTask;

import java.util.ArrayList;
import java.util.Collections;

public class RegionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState, Object[] extras) {
        // Set the content view.

        setContentView(R.layout.regions);
        fitsActionBarOverlay((ViewGroup) getContentView(),true);

        // Load regions.

        loadRegions();
    }

    @Override
    protected void onResume(boolean fromRestart) {
        super.onResume(fromRestart);

        // Track for statistics.

        Stats.onOpenSettings("editions");
    }

    private void loadRegions() {
        // Load regions.

        new BaseTask<ArrayList<Region>>(this) {
            @Override
            protected void doInBackground() throws Exception {
                // Order the regions by name.

                ArrayList<Region> regions = API.getRegions(RegionsActivity.this);
                Collections.sort(regions,Region.ORDER_BY_NAME);

                publishProgress(regions);
            }
            @Override
            protected void onProgressUpdate(ArrayList<Region> result) {
                if (!RegionsActivity.this.isDestroyed()) {
                    // Captured once when the list is built, so the click listener compares each
                    // tap against the region that was active when the screen opened.
                    final int regionId = API.getRegionId();

                    // Display regions.

                    ListView regions_l = (ListView)RegionsActivity.this.findViewById(R.id.regions);

                    regions_l.setAdapter(new RegionsAdapter(RegionsActivity.this,result,regionId));
                    regions_l.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            RegionsAdapter adapter = (RegionsAdapter) parent.getAdapter();
                            Region region = adapter.getItem(position);
                            // The check moves to the tapped row at once, before any restart work
                            // starts.
                            adapter.setRegionId(region.id);
                            adapter.notifyDataSetChanged();

                            // Save region and restart app.

                            if (region.id != regionId)
                                restartApp(region.id);
                            else
                                RegionsActivity.this.finish();

                            // Track for statistics.

                            Stats.onChangeEdition(API.getRegion(regionId),region);
                        }
                    });
                }
            }
        }.execute();
    }

    /**
     * start is taken before the task runs and is later passed to Stats.onOpenSession together with
     * the new session.
     */
    private void restartApp(final int regionId) {
        // Display progress.

        final ProgressDialog m_progress = new ProgressDialog(this);
        m_progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be cancelled, so the user cannot dismiss it while the region is being
        // switched.
        m_progress.setCancelable(false);

        // Reload region and restart application.

        final long start = System.currentTimeMillis();

        new AsyncTask<Void>(this) {
            @Override
            protected void onPreExecute() {
                m_progress.setMessage(RegionsActivity.this.getString(R.string.restart_app));
                m_progress.show();
            }
            @Override
            protected void doInBackground() throws Exception {
                try {
                    // The config for the new region is loaded before the session is opened;
                    // publishProgress is reached only if both calls return without throwing.
                    API.getConfig(RegionsActivity.this,regionId);
                    API.getSession(RegionsActivity.this,"settings");

                    publishProgress((Void)null);
                }
                catch (Exception e) {
                    // The restore is posted to the activity and checks isDestroyed first, because
                    // the failure may arrive after the screen is gone; it resets the check to
                    // whatever API.getRegionId reports.
                    RegionsActivity.this.post(new Runnable() {
                        @Override
                        public void run() {
                            // Restore checked region.

                            if (!RegionsActivity.this.isDestroyed()) {
                                final ListView regions_l = (ListView)RegionsActivity.this.findViewById(R.id.regions);
                                RegionsAdapter adapter = (RegionsAdapter) regions_l.getAdapter();
                                adapter.setRegionId(API.getRegionId());
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });

                    // Rethrown so the task still sees the failure after the list has been
                    // restored.
                    throw e;
                }
            }
            @Override
            protected void onProgressUpdate(Void result) {
                // Track for statistics.

                Stats.onOpenSession(RegionsActivity.this,start,"change edition");

                // Restart application.

                SplashActivity.startServices(RegionsActivity.this);

                Intent intent = new Intent(RegionsActivity.this,HomeActivity.class);
                intent.putExtra("arg0","reset");
                RegionsActivity.this.startActivity(intent);
            }
            @Override
            protected void onPostExecute() {
                // The dialog is local to restartApp, so this is the only place that closes it.
                m_progress.dismiss();
            }
        }.execute();
    }

    private static class RegionsAdapter extends ArrayAdapter<Region> {

        /**
         * Id of the region drawn as checked and bold; setRegionId changes it when a row is tapped
         * or a switch fails, and rows redraw after notifyDataSetChanged.
         */
        private int m_regionId;

        public RegionsAdapter(Context context, ArrayList<Region> _objects, int regionId) {
            super(context,R.layout.region_item,_objects);

            // Set variables.

            m_regionId = regionId;
        }

        public void setRegionId(int regionId) {
            m_regionId = regionId;
        }

        @Override
        protected void populateView(int type,View view,Region region) {
            // A single comparison drives both the bold text and the check, so the two always
            // agree.
            boolean bold = region.id == m_regionId;

            // Set name.

            TextView name = (TextView) view.findViewById(R.id.name);
            name.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            name.setText(region.name);

            // Set checked state.

            CheckedTextView check = (CheckedTextView) view.findViewById(R.id.check);
            check.setChecked(bold);
        }
    }
}

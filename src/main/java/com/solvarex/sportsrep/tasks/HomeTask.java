/*
 * Loads the home screen's tag tiles into a TagsGridAdapter. The adapter is shown in a draggable
 * GridView or Workspace inside a pull-to-refresh layout, or, for a FlowActivity, it is an adapter
 * passed in with no view of this task's own. As a BaseTask, onPreExecute hides the view on a first
 * load, and doInBackground fetches home tags for the favorites and publishes them, or publishes
 * the plain favorites if the fetch throws. onProgressUpdate merges the tags, prunes non-favorites
 * and, on a first load, adds placeholder tiles and plays a flip-in animation. m_first gates those
 * first-load steps and pull-to-refresh; the TagsObserver callbacks keep the adapter current
 * between loads.
 */
package com.solvarex.sportsrep.tasks;

import android.ext.view.animation.Rotate3dAnimation;
import android.ext.view.animation.SimpleAnimationListener;
import android.ext.widget.GridLayout;
import android.ext.widget.GridView;
import android.ext.widget.Workspace;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.solvarex.sportsrep.BaseActivity;
import com.solvarex.sportsrep.FlowActivity;
import com.solvarex.sportsrep.HomeActivity;
import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.adapters.TagsGridAdapter;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Tag;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class HomeTask extends BaseTask<ArrayList<Tag>> implements BaseActivity.TagsObserver, OnRefreshListener {
	
	private TagsGridAdapter m_adapter;
	private GridView m_grid;
	private Workspace m_workspace;
	private ViewGroup m_menu;
	private PullToRefreshLayout m_pullToRefreshView;
	/**
	 * m_first stays true until a first load reaches onPostExecute; m_refreshing is set only by a
	 * pull gesture so onPostExecute knows to stop the indicator.
	 */
	private boolean m_refreshing, m_first = true;
	/**
	 * Wall-clock time at which the last layout animation ends, read by isAnimating.
	 */
	private long m_time = 0;
	
	/**
	 * Modes for the first constructor: GRID and WORKSPACE each build their own view, and any other
	 * value runs neither branch.
	 */
	public static final int GRID = 0;
	public static final int WORKSPACE = 1;
	public static final int MENU = 2;
	
	/**
	 * Per-item animation length in milliseconds, and the delay factor handed to the layout
	 * animation controller.
	 */
	private static final int  DURATION = 500;
	private static final float DELAY = 0.25f;
	
	@SuppressWarnings("deprecation")
	public HomeTask(final HomeActivity context, ArrayList<Tag> tags, int mode) {
		super(context);
		
		if (mode == GRID) {
			m_adapter = new TagsGridAdapter(context, this, mode);
			m_adapter.setComparator(new Tag.ORDER_BY_POSITION(context));
			
			int spacing = m_adapter.getSpacing();
			// getRefreshableView also stores m_pullToRefreshView, which the call after this branch
			// relies on.
			m_grid = (GridView) getRefreshableView(R.id.grid_);
			m_grid.setAdapter(m_adapter);
			m_grid.setNumColumns(m_adapter.getNumColumns());
			m_grid.setColumnWidth(m_adapter.getColumnWidth());
			m_grid.setRowHeight(m_adapter.getRowHeight());
			m_grid.setHorizontalSpacing(spacing);
			m_grid.setVerticalSpacing(spacing);
			m_grid.setPadding(spacing, spacing, spacing, spacing);
			m_grid.setDragEnabled(true);
			m_grid.setOnItemClickListener(m_adapter);
			m_grid.setOnItemUpdatedListener(context);
			m_grid.setOnItemDeletedListener(m_adapter);
			m_grid.setVisibility(View.VISIBLE);
		}
		else if (mode == WORKSPACE) {
			m_adapter = new TagsGridAdapter(context, this, mode);
			m_adapter.setComparator(new Tag.ORDER_BY_POSITION(context));
			
			int spacing = m_adapter.getSpacing();
			m_workspace = (Workspace) getRefreshableView(R.id.workspace_);
			m_workspace.setAdapter(m_adapter);
			m_workspace.setColumnCount(m_adapter.getNumColumns());
			m_workspace.setRowCount(m_adapter.getNumRows());
			m_workspace.setColumnWidth(m_adapter.getColumnWidth());
			m_workspace.setRowHeight(m_adapter.getRowHeight());
			m_workspace.setHorizontalSpacing(spacing);
			m_workspace.setVerticalSpacing(spacing);
			m_workspace.setDragEnabled(true);
			m_workspace.setOnItemClickListener(m_adapter);
			m_workspace.setOnItemUpdatedListener(context);
			m_workspace.setOnItemDeletedListener(m_adapter);
			m_workspace.setVisibility(View.VISIBLE);
		}
		
		// Runs after either branch so the pull-to-refresh layout found by getRefreshableView is
		// already stored.
		context.fitsActionBarOverlay(m_pullToRefreshView, true, R.id.hover);
		
		// Tags supplied up front clear m_first before execute, so no hiding, placeholders or intro
		// animation happen.
		if (tags != null) {
			m_first = false;
			execute(tags);
		}
	}
	
	@SuppressWarnings("deprecation")
	public HomeTask(FlowActivity context, int mode, TagsGridAdapter adapter) {
		super(context);
		
		adapter.setComparator(new Tag.ORDER_BY_POSITION(context));
		m_adapter = adapter;
		m_menu = (ViewGroup) context.findViewById(R.id.home_);
		
		// With items already present, the run skips the first-load path and is given null data.
		if (adapter.getCount() > 0) {
			m_first = false;
			execute(null);
		}
	}
	
	/**
	 * Cancels any run, empties the adapter and starts again as a first load, so placeholders and
	 * the intro animation return.
	 */
	public void reset() {
		cancel();
		m_adapter.clear();
		m_first = true;
		execute();
	}
	
	public int getCount() {
		int count = m_adapter.getCount();
		// Leaves out the trailing null slot added on first load; 5 items with a null last gives 4.
		if (count > 0 && m_adapter.getItem(count - 1) == null) count -= 1;
		return count;
	}
	
	public Tag getItem(int position) {
		return m_adapter.getItem(position);
	}
	
	public ArrayList<Tag> getItems() {
		return m_adapter.getAllItems();
	}
	
	private boolean hasSavedNews() {
		return getActivity().getSavedNews().size() > 0;
	}
	
	@Override
	protected void onPreExecute() {
		if (m_first) {
			if (m_grid != null) m_grid.setVisibility(View.INVISIBLE);
			if (m_workspace != null) m_workspace.setVisibility(View.INVISIBLE);
			super.onPreExecute();
		}
	}
	
	@Override
	protected void doInBackground() throws Exception {
		// Favorites are read before the request so the catch block can still publish them.
		ArrayList<Tag> _tags = getActivity().getFavorites(true);
		try {
			ArrayList<Tag> tags = API.getHome(getContext(), _tags, 3, getActivity().hasCounters());
			publishProgress(tags);
		}
		catch (Exception ex) {
			// Publishes a copy of the favorites so the tiles still fill, then rethrows so the
			// failure still reaches BaseTask.
			publishProgress(new ArrayList<Tag>(_tags));
			throw ex;
		}
	}
	
	@Override
	protected void onProgressUpdate(ArrayList<Tag> data) {
		// Change notifications stay off while the list is edited in several steps and are turned
		// back on at the end.
		m_adapter.setNotifyOnChange(false);
		
		if (data != null) m_adapter.addAll(data);
		
		if (m_first) {
			Tag tag = getActivity().getFakeFavorite(-1002);
			// The saved-news tile is added only when saved news exist; the null entry is an empty
			// trailing slot that getCount leaves out.
			if (hasSavedNews()) m_adapter.add(tag);
			if (m_grid != null || m_workspace != null) m_adapter.add(null);
		}
		
		// drop tags that are no longer favorites
		ArrayList<Tag> tmp = new ArrayList<Tag>();
		// Stale tags are collected and removed after the loop rather than removed while iterating.
		for (Tag tag : getItems()) {
			if (tag != null && !getActivity().isFavorite(tag)) tmp.add(tag);
		}
		m_adapter.removeAll(tmp);
		
		// update favorite tags
		getActivity().setUpdateScanTag(false);
		// Scan-tag updates are switched off around this batch and run once afterwards.
		if (data != null) for (Tag tag : data) {
			if (tag != null) getActivity().updateFavorite(tag);
		}
		getActivity().setUpdateScanTag(true);
		getActivity().updateScanTag();
		
		// update the adapter
		if (data != null) m_adapter.notifyDataSetChanged();
		
		// reset change flag
		m_adapter.setNotifyOnChange(true);
		
		if (m_first) {
			if (m_grid != null) m_grid.setVisibility(View.VISIBLE);
			if (m_workspace != null) m_workspace.setVisibility(View.VISIBLE);
			// Rotates from +90 to 0 degrees; a nonzero start angle makes alpha go from 0 to 1.
			if (m_grid != null || m_workspace != null) startLayoutAnimation(0, +90, 0, null);
		}
	}
	
	@Override
	protected void onPostExecute() {
		// super.onPostExecute runs only on the first load, matching the super.onPreExecute call
		// made only then.
		if (m_first) {
			super.onPostExecute();
			m_first = false;
		}
		
		// stop pull-to-refresh animation
		if (m_refreshing) {
			m_pullToRefreshView.setRefreshComplete();
			m_refreshing = false;
		}
	}
	
	public void startLayoutAnimation(final int fadeInOrOut, int startAngle, int endAngle, final Runnable next) {
		// Alpha follows the start angle: startAngle 0 gives 1 to 0 (fade out), while +90 gives 0
		// to 1 (fade in).
		float startAlpha = (startAngle == 0)? 1f : 0f, endAlpha = 1f - startAlpha;
		Animation anim = new Rotate3dAnimation(0, 0, startAngle, endAngle, startAlpha, endAlpha, 3, 0, 3, 0.5f);
		anim.setDuration(DURATION);
		anim.setFillAfter(true);
		// With 4 columns, modulo is 5 and the controller's third argument is 5000 minus
		// fadeInOrOut.
		int modulo = m_adapter.getNumColumns() + 1;
		GridLayout.GridLayoutAnimationController controller = new GridLayout.GridLayoutAnimationController(anim, DELAY, modulo * 1000 - fadeInOrOut, modulo);
		
		SimpleAnimationListener listener = new SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// The view stays visible only if it faded in; then the optional next action runs.
				if (m_grid != null) m_grid.setVisibility((endAlpha == 1f)? View.VISIBLE : View.INVISIBLE);
				if (m_workspace != null) m_workspace.setVisibility((endAlpha == 1f)? View.VISIBLE : View.INVISIBLE);
				if (next != null) next.run();
			}
		};
		
		if (m_grid != null) {
			m_grid.setLayoutAnimation(controller);
			m_grid.setLayoutAnimationListener(listener);
			m_grid.scheduleLayoutAnimation();
		}
		
		if (m_workspace != null) {
			m_workspace.setLayoutAnimation(controller);
			m_workspace.setLayoutAnimationListener(listener);
			m_workspace.scheduleLayoutAnimation();
		}
		
		// Storing the end time lets isAnimating answer without an animation listener.
		m_time = System.currentTimeMillis() + controller.getDuration();
	}
	
	public boolean isAnimating() {
		return System.currentTimeMillis() < m_time;
	}
	
	public void touch() {
		// Has no effect before the first load finishes; afterwards it shows the view and re-sorts
		// by position.
		if (!m_first) {
			if (m_grid != null) m_grid.setVisibility(View.VISIBLE);
			if (m_workspace != null) m_workspace.setVisibility(View.VISIBLE);
			m_adapter.sort();
		}
	}
	
	public void recycle() {
		if (m_grid != null) m_grid.recycle();
		if (m_workspace != null) m_workspace.recycle();
	}
	
	/* TagsObserver */
	
	@Override
	public void onTagsReset() {
	}
	
	@Override
	public void onTagAdded(Tag tag) {
		m_adapter.add(tag);
	}
	
	@Override
	public void onTagUpdated(Tag tag) {
		// An update for a tag not already in the adapter is ignored.
		if (m_adapter.getPosition(tag) != -1) m_adapter.add(tag);
	}
	
	@Override
	public void onTagRemoved(Tag tag) {
		m_adapter.remove(tag);
	}
	
	/* OnRefreshListener */
	
	@Override
	public void onRefreshStarted(View view) {
		// During a first load the pull is ended at once; otherwise m_refreshing lets onPostExecute
		// stop the indicator after refresh(true).
		if (!m_first) {
			m_refreshing = true;
			refresh(true);
		}
		else m_pullToRefreshView.setRefreshComplete();
	}
	
	@SuppressWarnings("unchecked")
	private <V extends View> V getRefreshableView(int resid) {
		// Stores the pull-to-refresh layout as a side effect and registers only the given view as
		// pullable, with this task as listener.
		m_pullToRefreshView = (PullToRefreshLayout) getActivity().findViewById(R.id.ptr_layout);
		V view = (V) getActivity().findViewById(resid);
		ActionBarPullToRefresh.from(getActivity()).theseChildrenArePullable(new View[] { view }).listener(this).setup(m_pullToRefreshView);
		return view;
	}
}

/*
 * Loads a tag's news in the background and feeds it into the adapter behind one view type (list,
 * gallery, grid, 3D gallery, magazine workspace or news slider), plus an optional detail adapter
 * that receives the same items. A constructor builds the view and sets the page sizes.
 * doInBackground then fetches a page from the API, or the saved news. onProgressUpdate merges that
 * page into the adapters, with a trailing null item meaning more pages exist, and onPostExecute
 * clears the per-run flags. The flags m_first, m_more, m_update and m_refreshing tell a first
 * load, a next-page load, a newer-items check and a pull-to-refresh apart. setTag resets all of
 * them.
 */
package com.solvarex.sportsrep.tasks;

import android.ext.net.HttpClient;
import android.ext.text.format.NumberFormat;
import android.ext.widget.Gallery3d;
import android.ext.widget.ListView;
import android.ext.widget.ViewSlider;
import android.ext.widget.Workspace;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.SeekBar;

import com.solvarex.sportsrep.FlowActivity;
import com.solvarex.sportsrep.NewsActivity;
import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.adapters.BaseAdapter;
import com.solvarex.sportsrep.adapters.FlowListAdapter;
import com.solvarex.sportsrep.adapters.NewsAdapter;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Cache;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.offline.Offline;
import com.solvarex.sportsrep.stats.Stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class FlowTask extends BaseTask<ArrayList<News>> implements SeekBar.OnSeekBarChangeListener, OnRefreshListener
{
	public static final int LIST = 0, GRID = 2, GRID3D = 3, GALLERY = 4, GALLERY3D = 5, MAG = 6, SLIDER = 7;
	
	/**
	 * Stays true until the first load finishes. While true, the base start/end handling runs, and
	 * sorting and pull-to-refresh are refused.
	 */
	private boolean m_first = true;
	
	private Tag m_tag;
	private int m_index;
	/**
	 * m_adapter backs the main view. m_adapter2, when set, is a detail adapter that gets the same
	 * additions, removals and sorting.
	 */
	public BaseAdapter<News> m_adapter;
	private NewsAdapter m_adapter2;
	private int m_currentId;
	private boolean m_edito;
	private ViewSlider m_slider;
	private ListView m_list;
	private SeekBar m_seekbar;
	private Gallery m_gallery;
	private GridView m_grid;
	private Gallery3d m_gallery3d;
	private Workspace m_workspace;
	private PullToRefreshLayout m_pullToRefreshView;
	
	/**
	 * m_more appends older items after the last one, and m_update fetches items newer than the
	 * first one. m_refreshing marks a run started by pull-to-refresh. m_no_more means no
	 * placeholder row is kept, and m_tracker means display stats were already sent.
	 */
	private boolean m_more, m_no_more, m_update, m_refreshing, m_tracker;
	/**
	 * m_size is the page size requested per fetch. m_maxSize bounds the gap-filling loop in
	 * doInBackground.
	 */
	private int m_maxSize, m_size;
	
	public FlowTask(FlowActivity activity, Tag tag, int index, ArrayList<News> flow, int type, NewsAdapter _adapter, int _currentId)
	{
		super(activity, activity.findViewById(R.id.flow));
		
		m_tag = tag;
		m_index = index;
		
		if (type == LIST)
		{
			FlowListAdapter adapter = new FlowListAdapter(activity, this, type);
			adapter.setComparator(getComparator(tag, index));
			adapter.setEmptyView(activity.findViewById(R.id.no_news));
			m_adapter = adapter;
			
			m_list = (ListView)getRefreshableView(R.id.list);
			m_list.setAdapter(adapter);
			m_list.setOnItemClickListener(adapter);
			m_list.setOnItemLongClickListener(adapter);
			m_list.setVisibility(View.VISIBLE);
			
			if (_adapter != null)
			{
				View list = activity.findViewById(R.id.flow);
				list.getLayoutParams().width = _adapter.getListWidth();
			}
			
			m_size = getResources().getInteger(R.integer.flow_size);
			m_maxSize = getResources().getInteger(R.integer.flow_max_size);
		}
		else if (type == GALLERY)
		{
			FlowListAdapter adapter = new FlowListAdapter(activity, this, type);
			adapter.setComparator(getComparator(tag, index));
			adapter.setEmptyView(activity.findViewById(R.id.no_news));
			m_adapter = adapter;
			
			m_gallery = (Gallery)getRefreshableView(R.id.gallery);
			m_gallery.setAdapter(adapter);
			m_gallery.setOnItemClickListener(adapter);
			m_gallery.setOnItemLongClickListener(adapter);
			m_gallery.setVisibility(View.VISIBLE);
			
			m_seekbar = (SeekBar)activity.findViewById(R.id.seekbar);
			m_seekbar.setOnSeekBarChangeListener(this);
			
			m_size = getResources().getInteger(R.integer.flow_max_size);
			m_maxSize = getResources().getInteger(R.integer.flow_max_size);
		}
		else if (type == GRID || type == GRID3D || type == GALLERY3D)
		{
			FlowListAdapter adapter = new FlowListAdapter(activity, this, type);
			adapter.setComparator(getComparator(tag, index));
			adapter.setEmptyView(activity.findViewById(R.id.no_news));
			m_adapter = adapter;
			
			int spacing = adapter.getSpacing();
			if (type == GRID)
			{
				m_grid = (GridView)getRefreshableView(R.id.grid);
				m_grid.setAdapter(adapter);
				m_grid.setNumColumns(adapter.getNumColumns());
				m_grid.setColumnWidth(adapter.getPreviewWidth());
				m_grid.setHorizontalSpacing(spacing);
				m_grid.setVerticalSpacing(spacing);
				m_grid.setPadding(spacing, spacing, spacing, spacing);
				m_grid.setOnItemClickListener(adapter);
				m_grid.setOnItemLongClickListener(adapter);
				m_grid.setVisibility(View.VISIBLE);
			}
			else
			{
				m_gallery3d = (Gallery3d)getRefreshableView(R.id.gallery3d);
				m_gallery3d.setAdapter(adapter);
				m_gallery3d.setRowCount(adapter.getNumRows());
				m_gallery3d.setColumnWidth(adapter.getPreviewWidth());
				m_gallery3d.setRowHeight(adapter.getPreviewHeight());
				m_gallery3d.setHorizontalSpacing(spacing);
				m_gallery3d.setVerticalSpacing(spacing);
				m_gallery3d.getChildAt(0).setPadding(spacing, spacing, spacing, spacing);
				m_gallery3d.setOnItemClickListener(adapter);
				m_gallery3d.setOnItemLongClickListener(adapter);
				m_gallery3d.setOnVisibilityChangeListener(adapter);
				m_gallery3d.setVisibility(View.VISIBLE);
			}
			
			int size = getResources().getInteger(R.integer.gallery_size);
			m_maxSize = getResources().getInteger(R.integer.flow_max_size);
			int numColumns = adapter.getNumColumns();
			int numRows = adapter.getNumRows();
			// Rounds the gallery size up to a whole number of columns (grid) or rows (3D views).
			// For example, size 10 with 3 columns gives (3 - 1 + 10) / 3 * 3 = 12.
			m_size = (type == GRID ? (numColumns - 1 + size) / numColumns * numColumns : (numRows - 1 + size) / numRows * numRows);
		}
		else if (type == MAG)
		{
			FlowListAdapter adapter = new FlowListAdapter(activity, this, type);
			adapter.setComparator(getComparator(tag, index));
			adapter.setEmptyView(activity.findViewById(R.id.no_news));
			m_adapter = adapter;
			
			m_workspace = (Workspace)getRefreshableView(R.id.workspace);
			m_workspace.setAdapter(adapter);
			m_workspace.setStaticView(adapter.getStaticView(m_workspace));
			m_workspace.setOnItemClickListener(adapter);
			m_workspace.setOnVisibilityChangeListener(adapter);
			m_workspace.setVisibility(View.VISIBLE);
			
			m_size = getResources().getInteger(R.integer.flow_size);
			m_maxSize = getResources().getInteger(R.integer.flow_max_size);
		}
		
		m_slider = (ViewSlider)activity.findViewById(R.id.slider);
		m_currentId = _currentId;
		// Edito content is requested when this screen was started for a result, or when the layout
		// has no slider.
		m_edito = (activity.getCallingActivity() != null || m_slider == null);
		
		if (_adapter != null)
		{
			_adapter.setComparator(getComparator(tag, index));
			_adapter.setEmptyView(activity.findViewById(R.id.news).findViewById(R.id.no_news));
			m_adapter2 = _adapter;
		}
		
		if (m_slider != null)
		{
			activity.fitsActionBarOverlay((ViewGroup)m_list.getParent(), true, R.id.list);
			activity.fitsActionBarOverlay((ViewGroup)m_slider.getParent(), true, R.id.slider);
		}
		else
			activity.fitsActionBarOverlay(m_pullToRefreshView, true, R.id.list);
		
		// A detail adapter that already holds items means the task resumes instead of loading
		// fresh. A null among its items signals that more pages remain, so m_no_more is set to
		// false in that case.
		if (_adapter != null)
		{
			if (_adapter.getCount() > 0)
			{
				m_first = false;
				m_more = true;
				m_no_more = !_adapter.getItems().contains(null);
				m_adapter.addAll(flow);
				execute(null);
			}
		}
		else if (flow != null)
		{
			m_first = false;
			m_more = true;
			// A caller-supplied flow containing a null placeholder still has pages to load.
			m_no_more = !flow.contains(null);
			execute(flow);
		}
	}
	
	/**
	 * Builds a task whose only view is the news slider, driven directly by the given adapter. It
	 * skips the first-load state when that adapter already has items.
	 */
	public FlowTask(NewsActivity activity, Tag tag, int index, int type, NewsAdapter adapter, int currentId)
	{
		super(activity);
		
		m_tag = tag;
		m_index = index;
		
		adapter.setComparator(getComparator(tag, index));
		adapter.setEmptyView(activity.findViewById(R.id.no_news));
		m_adapter = adapter;
		m_size = getResources().getInteger(R.integer.flow_size);
		m_maxSize = getResources().getInteger(R.integer.flow_max_size);
		
		m_slider = (ViewSlider)getRefreshableView(R.id.slider);
		m_currentId = currentId;
		m_edito = (activity.getCallingActivity() != null);
		
		// m_pullToRefreshView is only assigned inside getRefreshableView, so that call must come
		// before this line.
		activity.fitsActionBarOverlay(m_pullToRefreshView, true, R.id.slider, R.id.share);
		
		if (adapter.getCount() > 0)
		{
			m_first = false;
			m_more = true;
			m_no_more = !adapter.getItems().contains(null);
			execute(null);
		}
	}
	
	/**
	 * Chooses the sort order. A negative index gives ORDER_BY_RATE(-index), so -3 gives
	 * ORDER_BY_RATE(3), and index 2 gives ORDER_BY_RATE(0). Otherwise tag -1015 gets no
	 * comparator, tag -1002 and social tags sort by date, and RSS and all other tags sort by id.
	 */
	private Comparator getComparator(Tag tag, int index)
	{
		return (index < 0 ? new News.ORDER_BY_RATE(-index) : index == 2 ? new News.ORDER_BY_RATE(0) : (tag.id == -1015 ? null : (tag.id == -1002 ? News.ORDER_BY_DATE : (tag.isRSS() ? News.ORDER_BY_ID : (tag.isSocial() ? News.ORDER_BY_DATE : News.ORDER_BY_ID)))));
	}
	
	/**
	 * Cancels any running load and empties both adapters. It then resets every flag, so the next
	 * run behaves as a first load for the new tag.
	 */
	public void setTag(Tag tag, int index)
	{
		cancel();
		m_tag = tag; m_index = index;
		
		m_adapter.clear();
		m_adapter.setComparator(getComparator(tag, index));
		if (m_adapter2 != null) { m_adapter2.clear(); m_adapter2.setComparator(getComparator(tag, index)); }
		
		m_more = m_no_more = m_update = m_tracker = false;
		m_first = true;
		execute();
	}
	
	public Tag getTag()
	{ return m_tag; }
	
	public int getIndex()
	{ return m_index; }
	
	/**
	 * Counts real items only, leaving out the trailing null placeholder. For example, 21 entries
	 * ending in null give 20.
	 */
	public int getCount()
	{
		int count = m_adapter.getCount();
		if (count > 0 && m_adapter.getItem(count - 1) == null) count--;
		return count;
	}
	
	public News getItem(int position)
	{ return m_adapter.getItem(position); }
	
	public ArrayList<News> getItems()
	{ return m_adapter.getAllItems(); }
	
	/**
	 * A page shorter than requested means the source has run out. For example, 18 items returned
	 * for a request of 20 gives true.
	 */
	private static boolean EOF(int flowSize, int size)
	{ return (flowSize < size); }
	
	@Override
	protected void onPreExecute()
	{
		// Only the first load hides the empty views, so "no news" does not show while the first
		// page is still pending.
		if (m_first)
		{
			View empty = m_adapter.getEmptyView();
			if (empty != null) empty.setVisibility(View.GONE);
			
			if (m_adapter2 != null)
			{
				empty = m_adapter2.getEmptyView();
				if (empty != null) empty.setVisibility(View.GONE);
			}
			
			super.onPreExecute();
		}
	}
	
	@Override
	protected void doInBackground() throws Exception
	{
		int count = getCount();
		
		// Tag -1002 reads saved news from the activity. Because it is never paged, it is marked as
		// having no more pages.
		if (m_tag.id == -1002)
		{
			ArrayList<News> flow = getActivity().getSavedNews();
			Thread.sleep(100);
			m_no_more = true;
			publishProgress(flow);
		}
		else
		{
			try
			{
				int startId = 0;
				// The cursor for an update is the first item's id + 1. For a next page it is the
				// last real item's id. With items 500 down to 481, an update starts at 501 and a
				// next page starts at 481.
				if ((m_more || m_update) && count > 0)
					startId = (m_update ? getItem(0).id + 1 : getItem(count - 1).id);
				
				// Tag -1015 and social tags request everything at once, so the check below always
				// marks them as having no more pages.
				int size = ((m_tag.id == -1015 || m_tag.isSocial()) ? Integer.MAX_VALUE : m_size);
				if ((m_grid != null || m_gallery3d != null) && startId == 0) size--; //one item less on the first page
				
				boolean edito = (m_edito && !m_tag.isGallery() && !m_tag.isVideos()); //no edito for gallery or video tags
				ArrayList<News> flow = API.getFlow(getContext(), m_tag, m_index, startId, size, edito);
				m_no_more = (EOF(flow.size(), size) || size == Integer.MAX_VALUE);
				
				// An auto-refresh over items already shown keeps fetching older pages. It stops
				// once the new pages overlap the shown items, the source runs out, or m_maxSize is
				// reached. This avoids a gap between the fresh items and the old ones.
				if (count > 0 && !m_more && !m_update)
				{
					while (!m_no_more && flow.size() < m_maxSize && Collections.disjoint(getItems(), flow))
					{
						startId = flow.get(flow.size() - 1).id;
						ArrayList<News> _flow = API.getFlow(getContext(), m_tag, m_index, startId, size, edito);
						m_no_more = EOF(_flow.size(), size);
						flow.addAll(_flow);
					}
				}
				
				if (Offline.shouldSaveFlow(getContext()) && HttpClient.isConnected(getContext()))
					Cache.saveFlow(getContext(), m_tag, flow);
				
				// A native ad is set up only on a first page of an edito flow for a tag that
				// allows ads.
				if (startId == 0 && m_edito && m_tag.isAdvertisable())
					getActivity().setupNativeAd(flow, API.getAdverts(getContext(), "NativeAd"));
				
				publishProgress(flow);
			}
			catch (Exception e)
			{
				// Publishes an empty page with m_no_more set, so the placeholder row goes away. It
				// then rethrows so the base class still sees the failure.
				m_no_more = true;
				publishProgress(new ArrayList<News>());
				throw e;
			}
		}
	}
	
	@Override
	protected void onProgressUpdate(ArrayList<News> flow)
	{
		int count = getCount();
		// An auto-refresh is a run that is not a first load, a next page, an update or a
		// pull-to-refresh. Only then does the list keep its selected position.
		boolean autorefresh = (!m_first && !m_more && !m_update && !m_refreshing);
		if (autorefresh && m_list != null) m_list.rememberSelectedPosition();
		
		// Change notifications are held back during the clear, add and remove steps, so each
		// adapter is notified at most once at the end.
		m_adapter.setNotifyOnChange(false);
		if (m_adapter2 != null) m_adapter2.setNotifyOnChange(false);
		
		if (flow != null)
		{
			// Tag -1015 fetches its whole flow each time, so the old contents are replaced instead
			// of appended to.
			if (m_tag.id == -1015)
			{
				m_adapter.clear();
				if (m_adapter2 != null) m_adapter2.clear();
			}
			m_adapter.addAll(flow);
			if (m_adapter2 != null) m_adapter2.addAll(flow);
		}
		
		// The null entry at the end stands for a load-more row. It is dropped once the flow is
		// exhausted.
		if (m_no_more)
		{
			m_adapter.remove(null);
			if (m_adapter2 != null) m_adapter2.remove(null);
		}
		else
		{
			m_adapter.add(null);
			if (m_adapter2 != null) m_adapter2.add(null);
		}
		
		// Only the tag's main index (2 for tag -1006, 1 otherwise) updates the tag summary. That
		// means resetting the new count, storing a three-item preview and setting the top index,
		// which also becomes the last-read index.
		if (m_index == (m_tag.id == -1006 ? 2 : 1))
		{
			m_tag.newCount = 0;
			m_tag.flow = Tag.getFlow(getItems(), 3);
			m_tag.topIdx = Tag.getTopIdx(getItems());
			m_tag.lastIdx = m_tag.topIdx;
		}
		
		// For tags -1001 and -1014, each aggregable favorite is marked read. Its last index
		// becomes whichever of the two top indexes has the larger magnitude.
		if (m_tag.id == -1001 || m_tag.id == -1014)
			for (Tag tag : getActivity().getFavorites())
				if (tag.isAggregable())
				{
					tag.newCount = 0;
					tag.lastIdx = (Math.abs(tag.topIdx) > Math.abs(m_tag.topIdx) ? tag.topIdx : m_tag.topIdx);
				}
		
		getActivity().updateFavorite(m_tag);
		
		// The slider jumps to the item with the requested id once. When that item is found, flow
		// is set to null, which skips the data-change notice and the display tracking below.
		if (m_currentId != 0)
		{
			if (m_slider != null)
			{
				int currentIndex = m_adapter.getPosition(m_currentId);
				if (currentIndex != AdapterView.INVALID_POSITION)
				{
					m_slider.setCurrentView(currentIndex);
					flow = null;
				}
			}
			m_currentId = 0;
		}
		
		if (flow != null) m_adapter.notifyDataSetChanged();
		m_adapter.setNotifyOnChange(true);
		
		if (flow != null && m_adapter2 != null) m_adapter2.notifyDataSetChanged();
		if (m_adapter2 != null) m_adapter2.setNotifyOnChange(true);
		
		if (autorefresh || m_refreshing) //make toast
		{
			// diff counts only real items added by this run. For example, going from 20 to 23
			// items gives a "3 more" toast, while no gain on a pull-to-refresh gives the
			// no-more-news toast.
			int diff = getCount() - count;
			if (diff > 0)
				getActivity().makeToast(getResources().getQuantityString(R.plurals.more_news, diff, NumberFormat.format(diff)));
			else if (m_refreshing) getActivity().makeToast(getResources().getString(R.string.no_more_news));
		}
		
		// Display stats are sent once, for the first published flow, and only when there is no
		// detail adapter.
		if (!m_tracker && flow != null && m_adapter2 == null)
		{
			for (News news : flow) if (news != null)
				Stats.onDisplayNews(news);
			m_tracker = true;
		}
		
		if (m_list != null) m_adapter.updateComments();
		if (m_gallery != null) notifyItemSelected(m_gallery, m_gallery.getSelectedItemPosition());
		// The seek bar's range is the tag's total count. Its secondary progress is the number of
		// adapter entries, placeholder included.
		if (m_seekbar != null) { m_seekbar.setMax(m_tag.count); m_seekbar.setSecondaryProgress(m_adapter.getCount()); }
	}
	
	@Override
	protected void onPostExecute()
	{
		if (m_first)
		{
			super.onPostExecute();
			m_first = false;
		}
		
		if (m_refreshing)
		{
			m_pullToRefreshView.setRefreshComplete();
			m_refreshing = false;
		}
		
		// Clearing these flags makes the next run an auto-refresh unless update or
		// onRefreshStarted sets them again.
		m_update = m_more = false;
	}
	
	private void notifyItemSelected(AdapterView parent, int position)
	{
		// The cast holds because only the FlowActivity constructor creates a gallery.
		AdapterView.OnItemSelectedListener listener = (FlowActivity)getActivity();
		listener.onItemSelected(parent, null, position, 0);
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar bar)
	{ }
	
	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromuser)
	{
		// Only user drags preview an item. The setProgress call in _onProgressChanged passes false
		// for fromuser, so it does not come back through here.
		if (fromuser) _onProgressChanged(bar, progress, false);
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar bar)
	{ _onProgressChanged(bar, bar.getProgress(), true); }
	
	private void _onProgressChanged(SeekBar bar, int progress, boolean select)
	{
		// Clamps the progress to the last loaded position. For example, progress 50 with 31
		// entries selects position 30 and snaps the thumb back.
		int position = Math.min(progress, m_adapter.getCount() - 1);
		
		if (select)
			m_gallery.setSelection(position, true);
		else
			notifyItemSelected(m_gallery, position);
		
		if (position != progress) m_seekbar.setProgress(position);
	}
	
	/**
	 * Re-sorts after outside changes, but only once data has loaded. Passing full also re-sorts
	 * the detail adapter.
	 */
	public void touch(boolean full)
	{
		if (!m_first)
		{
			m_adapter.sort();
			if (full && m_adapter2 != null)
				m_adapter2.sort();
		}
	}
	
	/**
	 * more = true loads the next older page, but only while pages remain. false fetches items
	 * newer than the first one.
	 */
	public void update(boolean more)
	{
		if (more)
		{
			if (!m_no_more)
			{
				m_more = true;
				execute();
			}
		}
		else
		{ m_update = true; execute(); }
	}
	
	public void recycle()
	{
		if (m_list != null) recycle(m_list);
		if (m_grid != null) recycle(m_grid);
		if (m_gallery != null) recycle(m_gallery);
		if (m_gallery3d != null) m_gallery3d.recycle();
		if (m_workspace != null) m_workspace.recycle();
		
		if (m_slider != null) m_slider.recycle();
	}
	
	/**
	 * Hands each currently attached child view back to the adapter.
	 */
	private void recycle(AdapterView view)
	{
		int l = view.getChildCount();
		for (int i = 0; i < l; i++)
		{
			View child = view.getChildAt(i);
			m_adapter.recycleView(child);
		}
	}

	@Override
	public void onRefreshStarted(View view)
	{
		// During the first load a pull cannot be honoured, so the indicator is stopped at once.
		// Otherwise m_refreshing makes the run show a toast and stop the indicator in
		// onPostExecute.
		if (!m_first)
		{
			m_refreshing = true;
			refresh(true);
		}
		else
		{
			m_pullToRefreshView.setRefreshComplete();
		}
	}
	
	/**
	 * Also stores the pull-to-refresh layout in m_pullToRefreshView. It makes the slider pullable
	 * alongside the requested view.
	 */
	private View getRefreshableView(int resourceId)
	{
		m_pullToRefreshView = (PullToRefreshLayout)getActivity().findViewById(R.id.ptr_layout);
		View refreshableView = getActivity().findViewById(resourceId);
		View extra = getActivity().findViewById(R.id.slider);
		
		ActionBarPullToRefresh.from(getActivity())
		.theseChildrenArePullable(new View[]{ refreshableView, extra })
		.listener(this)
		.setup(m_pullToRefreshView);
		return refreshableView;
	}
}

/*
 * Turns the news list of a FlowTask into item views, where a null item stands for a trailing
 * "more" slot whose appearance asks the task to load more with update(true). Filtering keeps only
 * visible news, and sorting reuses NewsAdapter.sort so pinned items keep their places. Subclasses
 * supply layout params, binding and recycling. In gallery or magazine mode, binding is left to the
 * visibility and page callbacks. A click opens a gallery, video or news screen and then cancels
 * the task.
 */
package com.solvarex.sportsrep.adapters;

import android.ext.widget.GridView;
import android.ext.widget.Workspace;
import android.view.View;
import android.view.ViewGroup;

import com.solvarex.sportsrep.BaseActivity;
import com.solvarex.sportsrep.FlowActivity;
import com.solvarex.sportsrep.GalleryActivity;
import com.solvarex.sportsrep.NewsActivity;
import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.VideoActivity;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.stats.Stats;
import com.solvarex.sportsrep.tasks.FlowTask;

import java.util.ArrayList;
import java.util.Comparator;

public abstract class FlowAdapter extends BaseAdapter<News> implements GridView.OnVisibilityChangeListener, Workspace.OnPageChangeListener, Workspace.OnVisibilityChangeListener {

	private FlowTask	m_flow;

	private boolean	m_list;
	private boolean	m_gallery;
	private boolean	m_mag;

	public static final int	MORE		= 0;
	public static final int	NORMAL	= 1;
	public static final int	EDITO		= 2;
	public static final int	EDITO2	= 3;

	public FlowAdapter(BaseActivity activity, int[] resources, FlowTask flow, int type) {
		super(activity, resources, null, News.ORDER_BY_DATE);

		m_flow = flow;

		// Only list mode, which needs type 0 and a non-tablet screen, separates the edito view
		// types in getItemViewType.
		m_list = type == 0 && !isTablet();
		m_gallery = type == 3 || type == 5;
		m_mag = type == 6;
	}

	// Filtering

	@Override
	protected ArrayList<News> performFiltering(CharSequence constraint, ArrayList<News> flow) {
		ArrayList<News> results = new ArrayList<News>();
		for (News news : flow) {
			if (news.visible) {
				results.add(news);
			}
		}
		return results;
	}

	// Sorting

	@Override
	protected void performSort(ArrayList<News> flow, Comparator<News> comp) {
		NewsAdapter.sort(flow, comp);
	}

	// Views

	private int getListItemViewType(News news, int position) {
		// A news with a section or an editoType of 0 is NORMAL; otherwise the item at position 0
		// is EDITO and any later one is EDITO2.
		if (news.section != null || news.editoType == 0) {
			return NORMAL;
		}
		if (position == 0) {
			return EDITO;
		}
		return EDITO2;
	}

	@Override
	public int getItemViewType(int position) {
		News news = getItem(position);
		if (news == null) {
			return MORE;
		}
		return m_list ? getListItemViewType(news, position) : NORMAL;
	}

	@Override
	public long getItemId(int position) {
		News news = getItem(position);
		// The null "more" slot gets Long.MIN_VALUE as its id.
		return news != null ? news.id : Long.MIN_VALUE;
	}

	@Override
	protected void populateView(int type, View view, int position, News news) {
		// Layout params are set for every type, MORE included, before the type decides what else
		// happens.
		populateLayoutParams(type, view.getLayoutParams(), position, news);

		switch (type) {
			case MORE:
				// In gallery or magazine mode, binding the MORE slot loads nothing; loading is
				// then triggered by onVisibilityChanged (gallery) or onPageChanged.
				if (!m_gallery && !m_mag) {
					m_flow.update(true);
				}
				return;
		}
		if (!m_gallery && !m_mag) {
			populateView(view, position, news);
		}
	}

	protected abstract void populateLayoutParams(int type, ViewGroup.LayoutParams params, int position, News news);

	protected abstract void populateView(View view, int position, News news);

	@Override
	protected void recycleView(int type, View view, int position, News news) {
		switch (type) {
			case MORE:
				return;
		}
		recycleView(view, position, news);
	}

	protected abstract void recycleView(View view, int position, News news);

	@Override
	protected void onItemClick(int type, View view, News news) {
		if (type == MORE) {
			return;
		}
		Tag tag = m_flow.getTag();

		// _index is the task's own index and goes to the video and news screens; index is the
		// clicked item's position in this adapter.
		int _index = m_flow.getIndex();
		ArrayList<News> flow = getItems();
		int index = getPosition(news);

		if (tag.isGallery()) {
			getActivity().startActivity(GalleryActivity.class, tag, flow, index);
		}
		else if (tag.isVideos()) {
			getActivity().startActivity(VideoActivity.class, tag, _index, news);
		}
		else {
			// The cast assumes the host is a FlowActivity; when it already shows news, only its
			// current index moves and no new screen is started.
			if (((FlowActivity) getActivity()).isNews()) {
				((FlowActivity) getActivity()).setCurrentIndex(index);
			}
			else {
				getActivity().startActivity(isTablet() ? FlowActivity.class : NewsActivity.class, tag, _index, flow, index);
			}
		}
		// Reached after every non-MORE click, whichever branch ran.
		m_flow.cancel();
	}

	@Override
	protected boolean onItemLongClick(int type, View view, final News news) {
		if (type == MORE) {
			return false;
		}
		// Long-press deletion is offered only when the task's tag id is -1002; the stats call and
		// the deletion run only after the user confirms.
		if (m_flow.getTag().id == -1002) {
			CharSequence message = getString(R.string.ask_delete_news);
			getActivity().showConfirmationMessage(message, new Runnable() {

				@Override
				public void run() {
					Stats.onDeleteNews(news);
					getActivity().deleteNews(news);
				}
			});
			return true;
		}
		return false;
	}

	// Events

	@Override
	public void onVisibilityChanged(View view, int visibility) {
		// The view's tag holds the bound news, and its position gives the view type.
		News news = (News) view.getTag();
		int position = getPosition(news);

		int type = getItemViewType(position);
		switch (type) {
			case MORE:
				if (m_gallery && visibility == View.VISIBLE) {
					m_flow.update(true);
				}
				return;
		}
		if (visibility == View.VISIBLE) {
			populateView(view, position, news);
		}
		else {
			recycleView(view, position, news);
		}
	}

	@Override
	public void onPageChanged(Workspace workspace, int index) {
		int pageCount = workspace.getPageCount();
		// getPosition(null) != -1 means a "more" slot is still in the list, so reaching the last
		// page loads more.
		if (index == pageCount - 1 && getPosition((News) null) != -1) {
			m_flow.update(true);
		}
	}
}

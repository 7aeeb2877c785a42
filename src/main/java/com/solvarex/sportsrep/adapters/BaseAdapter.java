/*
 * Base list adapter for the activity's screens. It takes a snapshot of display and region flags
 * from the activity when it is built. Items added through add and addAll are kept in comparator
 * order. Each notifyDataSetChanged rereads the webview, image-cache and data-control preferences,
 * toggles an optional empty view and can re-run the filter. It can also fetch Facebook comment
 * counts for News items. The final click, long-click, update and delete callbacks are mapped to
 * overridable hooks that receive the view type and item.
 */
package com.solvarex.sportsrep.adapters;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.ext.net.HttpClient;
import android.ext.preference.Preferences;
import android.ext.util.Log;
import android.ext.widget.ArrayAdapter;
import android.ext.widget.GridView;
import android.ext.widget.Workspace;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.AdapterView;

import com.facebook.android.helpers.FbClient;
import com.solvarex.sportsrep.BaseActivity;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.offline.Offline;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

import org.json.JSONObject;

public abstract class BaseAdapter<T> extends ArrayAdapter<T>
									implements	GridView.OnItemDeletedListener,
												GridView.OnItemUpdatedListener,
												Workspace.OnItemDeletedListener,
												Workspace.OnItemUpdatedListener,
												AdapterView.OnItemClickListener,
												AdapterView.OnItemLongClickListener
{
	public static final Typeface Typeface_CONDENSED			= Typeface.create("sans-serif-condensed", Typeface.NORMAL);
	public static final Typeface Typeface_CONDENSED_BOLD	= Typeface.create("sans-serif-condensed", Typeface.BOLD);

	/**
	 * These public flags are recomputed by initConfig on construction and on every
	 * notifyDataSetChanged.
	 */
	public boolean WEBVIEW = false;
	public boolean CACHE = false;
	public boolean IMAGES = false;

	private BaseActivity m_activity;
	private boolean m_landscape;
	private boolean m_large;
	private boolean m_tablet;
	private boolean m_black;
	private boolean m_premium;
	private boolean m_china;
	private boolean m_chinese;

	private boolean m_filter;
	private View	m_emptyView;

	private Comparator<T> m_comparator;
	private int m_selectedPosition = 0;
	
	private FbClient m_client = new FbClient(API.getString("facebook"));

	/**
	 * Wraps the single layout resource in a one-element array for the main constructor.
	 */
	public BaseAdapter(BaseActivity activity, int resource, ArrayList<T> data, Comparator<T> comparator)
	{
		this(activity, new int[]{resource}, data, comparator);
	}

	public BaseAdapter(BaseActivity activity, int[] resources, ArrayList<T> data, Comparator<T> comparator)
	{
		super(activity, resources, data);

		m_activity	= activity;
		// These flags are read once here and do not follow later changes in the activity.
		m_landscape = activity.isLandscape();
		m_large		= activity.isLarge();
		m_tablet	= activity.isTablet();
		m_black		= activity.isBlack();
		m_premium	= activity.isPremium();
		m_china		= BaseActivity.isChina();
		m_chinese	= BaseActivity.isChinese();

		m_filter	= false;
		m_comparator = comparator;

		initConfig();
	}
	
	private void initConfig()
	{
		SharedPreferences preferences = Preferences.getSharedPreferences(getContext());

		WEBVIEW = preferences.getBoolean("webview", false);
		CACHE = Offline.shouldSaveImages(getContext());

		boolean dataControl = preferences.getBoolean("data_control", false);
		// Images stay on unless data control is enabled while on 3G. For example, data_control
		// true on 3G gives false; data_control false gives true on any network.
		IMAGES = !dataControl || !HttpClient.is3G(getContext());
	}

	public BaseActivity	getActivity()
	{
		return m_activity;
	}

	public Resources	getResources()
	{
		return m_activity.getResources();
	}

	public String getString(int resource)
	{
		return m_activity.getString(resource);
	}

	public boolean isLandscape()
	{
		return m_landscape;
	}

	public boolean isLarge()
	{
		return m_large;
	}

	public boolean isTablet()
	{
		return m_tablet;
	}

	public boolean isBlack()
	{
		return m_black;
	}

	public boolean isPremium()
	{
		return m_premium;
	}

	public boolean isChina()
	{
		return m_china;
	}

	public boolean isChinese()
	{
		return m_chinese;
	}

	/**
	 * Notifications are turned off while adding so the list is sorted and notified once. The
	 * earlier notify setting is then restored and decides whether that one notification happens.
	 */
	public void addAll(Collection<T> items)
	{
		boolean changed = setNotifyOnChange(false);

		for(T item : items)
		{
			super.add(item);
		}

		sort();

		if(changed)
		{
			notifyDataSetChanged();
		}

		setNotifyOnChange(changed);
	}

	/**
	 * Always returns true; the item's final position is decided by sort, not by append order.
	 */
	@Override
	public boolean add(T item)
	{
		boolean changed = setNotifyOnChange(false);
		super.add(item);
		sort();

		if(changed)
		{
			notifyDataSetChanged();
		}

		setNotifyOnChange(changed);

		return true;
	}

	/**
	 * Always throws, as does replace, so items can only enter through the sorting add methods.
	 */
	@Override
	public void insert(T item, int position)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public T replace(T item, int position)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * No sort follows, since removing items leaves the remaining order unchanged.
	 */
	public void removeAll(Collection<T> items)
	{
		boolean changed = setNotifyOnChange(false);

		for(T item : items)
		{
			super.remove(item);
		}

		if(changed)
		{
			notifyDataSetChanged();
		}

		setNotifyOnChange(changed);
	}

	@Override
	public T remove(int position)
	{
		return super.remove(position);
	}

	@Override
	public boolean remove(T item)
	{
		return super.remove(item);
	}

	@Override
	public void clear()
	{
		// Any stored selection is reset to the first position when the list is emptied.
		m_selectedPosition = 0;
		super.clear();
	}

	public void setFilter(boolean filter)
	{
		m_filter = filter;
	}

	public boolean isFiltered()
	{
		return m_filter;
	}

	/**
	 * Re-runs the filter with a fixed constraint while notifications are held back, then notifies
	 * the parent. Unlike notifyDataSetChanged, it skips initConfig and the empty-view update.
	 */
	private void super_notifyDataSetChanged()
	{
		if(m_filter)
		{
			boolean changed = setNotifyOnChange(false);
			filter("dummy");
			setNotifyOnChange(changed);
		}

		super.notifyDataSetChanged();
	}

	public void setComparator(Comparator<T> comparator)
	{
		m_comparator = comparator;
	}

	public Comparator<T> getComparator()
	{
		return m_comparator;
	}

	/**
	 * With no comparator the order is kept, but a notification is still sent if notifications are
	 * enabled.
	 */
	public void sort()
	{
		boolean changed = setNotifyOnChange(false);

		if(m_comparator != null)
		{
			super.sort(m_comparator);
		}

		if(changed)
		{
			notifyDataSetChanged();
		}

		setNotifyOnChange(changed);
	}

	public void setEmptyView(View view)
	{
		m_emptyView = view;
	}

	public View getEmptyView()
	{
		return m_emptyView;
	}

	@Override
	public void notifyDataSetChanged()
	{
		initConfig();

		if(m_emptyView != null)
		{
			// The empty view is shown only when the item count is zero; otherwise it is set to
			// GONE.
			m_emptyView.setVisibility(getCount() == 0 ? View.VISIBLE : View.GONE);
		}

		super_notifyDataSetChanged();
	}

	public void setSelection(int position)
	{
		m_selectedPosition = position;
		notifyDataSetChanged();
	}

	public int getSelectedItemPosition()
	{
		return m_selectedPosition;
	}

	/**
	 * Expects every item to be a News or null, because of the cast. Only items whose comments
	 * value is -1 and that canComment allows are requested, in one batch.
	 */
	public void updateComments()
	{
		if(!canComment())
		{
			return;
		}

		ArrayList<News> newsFlow = new ArrayList<News>();

		for(News news : (ArrayList<News>)(ArrayList)getAllItems())
		{
			if(news != null && news.comments == -1 && canComment(news))
			{
				newsFlow.add(news);
			}
		}

		if(newsFlow.size() > 0)
		{
			updateComments(newsFlow, false);
		}
	}

	public void updateComments(News news)
	{
		if(!canComment())
		{
			return;
		}

		ArrayList<News> newsFlow = new ArrayList<News>();

		if(canComment(news))
			newsFlow.add(news);

		if(newsFlow.size() > 0)
		{
			updateComments(newsFlow, true);
		}
	}

	/**
	 * Joins the share links with commas. For example, news with links a and b gives "a,b", sent as
	 * the "ids" parameter of a GET on "/".
	 */
	private void updateComments(final ArrayList<News> newsFlow, final boolean pageView)
	{
		StringBuffer ids = new StringBuffer();
		for(News news : newsFlow)
		{
			if(ids.length() != 0)
			{
				ids.append(',');
			}

			ids.append(news.shareLink);
		}

		Log.d("Requesting " + newsFlow.size() + " comments to Facebook");

		Bundle parameters = new Bundle();
		parameters.putString("ids", ids.toString());
		m_client.request(m_activity, "/", parameters, "GET", null, new FbClient.RequestListener()
		{
			@Override
            public void onComplete(JSONObject response)
			{
				try
				{
					for(News news : newsFlow)
					{
						// Counts are looked up by share link, and a missing "comments" field gives
						// 0. A link absent from the response throws; that leaves the remaining
						// items unchanged, skips the notify and is logged through onError.
						news.comments = response.getJSONObject(news.shareLink).optInt("comments", 0);
					}

					// A single-item request does a full notify. Batch requests use
					// super_notifyDataSetChanged, which skips the config reload and the empty
					// view.
					if(pageView)
					{
						BaseAdapter.this.notifyDataSetChanged();
					}
					else
					{
						BaseAdapter.this.super_notifyDataSetChanged();
					}
				}
				catch(Throwable e)
				{
					onError(e);
				}
			}

			@Override
			public void onError(Throwable e)
			{
				Log.e(e);
			}

			@Override
			public void onCancel()
            {

            }
        });
	}

	public boolean canComment()
	{
		return m_activity.canComment();
	}

	public boolean canComment(News news)
	{
		return m_activity.canComment(news);
	}

	protected void onItemClick(int type, View view, T item)
	{
		/* Do nothing */
	}

	@Override
	public final void onItemClick(final AdapterView parent, View view, int position, long id)
	{
		// In a spinner, a click is passed on only when it lands on the already selected position;
		// for other parents every click is forwarded.
		if(parent instanceof AbsSpinner)
		{
			if(position == parent.getSelectedItemPosition())
			{
				onItemClick(getItemViewType(position), view, getItem(position));
			}
		}
		else
		{
			onItemClick(getItemViewType(position), view, getItem(position));
		}
	}

	protected boolean onItemLongClick(int type, View view, T item)
	{
		return false;
	}

	@Override
	public final boolean onItemLongClick(AdapterView parent, View view, int position, long id)
	{
		// Long clicks on a spinner entry other than the selected one are not handled and return
		// false.
		if(parent instanceof AbsSpinner)
		{
			if(position != parent.getSelectedItemPosition())
			{
				return false;
			}
		}

		return onItemLongClick(getItemViewType(position), view, getItem(position));
	}

	protected void onItemUpdated(int type, View view, T item)
	{
		/* Do nothing */
	}

	@Override
	public final void onItemUpdated(ViewGroup parent, View view, int position, long id)
	{
		// Forwards to the typed hook with the position's view type and item; onItemDeleted below
		// does the same.
		onItemUpdated(getItemViewType(position), view, getItem(position));
	}

	protected boolean onItemDeleted(int type, View view, T item)
	{
		return false;
	}

	@Override
	public final boolean onItemDeleted(ViewGroup parent, View view, int position, long id)
	{
		return onItemDeleted(getItemViewType(position), view, getItem(position));
	}
}

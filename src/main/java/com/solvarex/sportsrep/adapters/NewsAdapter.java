/*
 * Shows one news per page, picking one of four layouts by view type, and news.type is used
 * directly as that type. Each type has a Populator in a parallel array that binds and recycles its
 * views. Populators reach adapter helpers through back-calls. Before handing off, populateView
 * resets the scroll position and sets padding. Sorting keeps the leading edito and sponsored items
 * at their original indexes.
 */
package com.solvarex.sportsrep.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.ext.widget.ViewSlider;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.solvarex.sportsrep.BaseActivity;
import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NewsAdapter extends BaseAdapter<News> {

	/**
	 * Screen density, used by dip to turn dp sizes into pixels.
	 */
	private float				m_density	= getResources().getDisplayMetrics().density;

	private Populator[]	m_populators;

	public static final int	MORE				= 0;
	public static final int	NORMAL			= 1;
	public static final int	SURVEY			= 2;
	public static final int	RATING			= 3;

	public NewsAdapter(BaseActivity activity, Tag tag, ArrayList<News> flow) {
		super(activity, new int[] { R.layout.news_more, R.layout.news_normal, R.layout.news_survey, R.layout.news_rating }, flow, News.ORDER_BY_DATE);

		// The order must match the layout array and the constants MORE, NORMAL, SURVEY and RATING,
		// because the view type indexes both.
		m_populators = new Populator[] { new NewsAdapterMore(this), new NewsAdapterNormal(this, tag), new NewsAdapterSurvey(this),
				new NewsAdapterRating(this) };
	}

	// Tools

	private int dip(int size) {
		// The result is truncated to an int: with density 1.5, dip(50) gives 75.
		return (int) (size * m_density);
	}

	public int getListWidth() {
		int listWidth = 0;
		if (isTablet()) {
			int windowWidth = getActivity().getWindowWidth();
			// At density 1 and width 1280 this gives 1280*40/256+200 = 400, above the 320 floor.
			// At density 2 and width 800 it gives 125+400 = 525, so the 640 floor wins.
			// Non-tablets get 0.
			listWidth = windowWidth * 40 / 256 + dip(200);
			listWidth = Math.max(listWidth, dip(320));
		}
		return listWidth;
	}

	// Refresh

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		// The slider may be absent from the layout, hence the null check.
		ViewSlider slider = (ViewSlider) getActivity().findViewById(R.id.slider);
		if (slider != null) {
			slider.notifyViewChanged();
		}
	}

	// Sorting

	@Override
	protected void performSort(ArrayList<News> flow, Comparator<News> comp) {
		sort(flow, comp);
	}

	static void sort(ArrayList<News> flow, Comparator<News> comp) {
		// Among the first 100 items, the item at index 0 is pinned if it has a non-zero editoType,
		// and any sponsored item is pinned. SparseArray keeps their indexes in ascending order.
		SparseArray<News> editos = new SparseArray<News>();
		int n = Math.min(flow.size(), 100);
		for (int i = 0; i < n; i++) {
			News news = flow.get(i);
			if (news != null && (i == 0 && news.editoType != 0 || news.isSponsored())) {
				editos.put(i, news);
			}
		}
		n = editos.size();
		// Removing from the highest index down keeps the lower indexes valid.
		for (int i = n - 1; i >= 0; i--) {
			int index = editos.keyAt(i);
			flow.remove(index);
		}
		Collections.sort(flow, comp);
		// Reinserting in ascending order returns each item to its old index: pins at 0 and 3 are
		// removed at 3, then 0, and re-added at 0, then 3.
		for (int i = 0; i < n; i++) {
			int index = editos.keyAt(i);
			flow.add(index, editos.valueAt(i));
		}
	}

	// Views

	@Override
	public int getItemViewType(int position) {
		News news = getItem(position);
		// news.type must lie within 0 to 3, since it indexes m_populators.
		return news != null ? news.type : MORE;
	}

	@Override
	public long getItemId(int position) {
		News news = getItem(position);
		return news != null ? news.id : Long.MIN_VALUE;
	}

	@Override
	protected void populateView(int type, View view, News news) {
		int paddingTop = 0;
		if (type != MORE) {
			ScrollView scroller = (ScrollView) view.findViewById(R.id.scroller);
			// Scrolling resets only when the view held a different news, so rebinding the same
			// news keeps its place.
			if (view.getTag() != news) {
				scroller.scrollTo(0, 0);
			}
			// Tablets in portrait get 50dp of bottom padding inside the scroller.
			scroller.getChildAt(0).setPadding(0, 0, 0, isTablet() && !isLandscape() ? dip(50) : 0);
		}
		// MORE and RATING pages, news without medias and every tablet page start below the action
		// bar; other pages get zero top padding.
		if (type == MORE || type == RATING || !news.hasMedias() || isTablet()) {
			paddingTop += getActivity().getActionBarHeight();
		}
		ViewGroup viewGroup = (ViewGroup) view;
		View _view = viewGroup.getChildAt(0);
		_view.setPadding(_view.getPaddingLeft(), paddingTop, _view.getPaddingRight(), _view.getPaddingBottom());

		m_populators[type].populateView(view, news);
	}

	@Override
	protected void recycleView(int type, View view, News news) {
		m_populators[type].recycleView(view, news);
	}

	private static class NewsAdapterMore extends Populator {

		public NewsAdapterMore(NewsAdapter adapter) {
			super(adapter);
		}

		@Override
		public void populateView(View view, News news) {}

		@Override
		public void recycleView(View view, News news) {}
	}

	/**
	 * The WEBVIEW, CACHE and IMAGES flags are copied from the adapter when the populator is built,
	 * so later changes on the adapter don't reach it.
	 */
	public static abstract class Populator {

		public boolean	WEBVIEW				= false;
		public boolean	CACHE					= false;
		public boolean	IMAGES					= false;

		private NewsAdapter	m_adapter;

		public Populator(NewsAdapter adapter) {
			m_adapter = adapter;

			WEBVIEW = adapter.WEBVIEW;
			CACHE = adapter.CACHE;
			IMAGES = adapter.IMAGES;
		}

		public Context getContext() {
			return m_adapter.getContext();
		}

		public BaseActivity getActivity() {
			return m_adapter.getActivity();
		}

		public Resources getResources() {
			return m_adapter.getResources();
		}

		public boolean isLandscape() {
			return m_adapter.isLandscape();
		}

		public boolean isLarge() {
			return m_adapter.isLarge();
		}

		public boolean isTablet() {
			return m_adapter.isTablet();
		}

		public boolean isBlack() {
			return m_adapter.isBlack();
		}

		public boolean isPremium() {
			return m_adapter.isPremium();
		}

		public boolean isChina() {
			return m_adapter.isChina();
		}

		public boolean isChinese() {
			return m_adapter.isChinese();
		}

		public boolean canComment() {
			return m_adapter.canComment();
		}

		public boolean canComment(News news) {
			return m_adapter.canComment(news);
		}

		public int dip(int size) {
			return m_adapter.dip(size);
		}

		/**
		 * Inflated with no parent, so the caller must attach the view itself.
		 */
		public View inflate(int resourceId) {
			return m_adapter.getLayoutInflater().inflate(resourceId, null, false);
		}

		public abstract void populateView(View view, News news);

		public abstract void recycleView(View view, News news);
	}
}

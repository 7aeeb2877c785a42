/*
 * Shows a tabbed catalog of tags grouped by category, plus a search page that looks tags up as the
 * user types, and lets a tap on any tag toggle it as a favorite. The catalog map is either fetched
 * once in a background task or retained across recreation. setupTabs then builds one tab and one
 * empty GridView per category, and setCategory attaches adapters to the visible page and its
 * neighbours. Typed text flows through afterTextChanged, the delayed search, loadResults and then
 * setResults or addResults; a null item acts as a "more" cell that triggers a second,
 * RSS-inclusive query. A ViewFlipper switches between the catalog (child 0) and search (child 1),
 * and getCurrentTab encodes search mode as -1, which is saved and restored.
 */
package com.solvarex.sportsrep;

import android.content.res.Configuration;
import android.ext.graphics.filters.BlackAndWhiteColorFilter;
import android.ext.text.format.NumberFormat;
import android.ext.util.ArrayMap;
import android.ext.widget.SliderTabStrip;
import android.ext.widget.ViewSlider;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.solvarex.sportsrep.adapters.TagsGridAdapter;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.social.RSS;
import com.solvarex.sportsrep.stats.Stats;
import com.solvarex.sportsrep.tasks.BaseTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

public class CatalogActivity extends SearchActivity
	implements SliderTabStrip.OnTabChangeListener,
		ViewSlider.OnViewChangeListener, TextWatcher,
		AdapterView.OnItemClickListener {

	/**
	 * Minimum typed length before afterTextChanged starts a search; shorter text clears the
	 * results instead.
	 */
	private static final int COMPLETION_THRESHOLD = 2;
	/**
	 * Milliseconds search() waits before running loadResults for a typed query.
	 */
	private static final int SEARCH_REQUEST_DELAY = 1000;
	/**
	 * Applied in populateView to images of tags that are not favorites; favorites are drawn with
	 * no filter.
	 */
	private static final ColorFilter READ_FILTER = new BlackAndWhiteColorFilter();

	/**
	 * Result set in onCreate; setFavorite replaces it with RESULT_FOR_REFRESH once any favorite is
	 * toggled.
	 */
	private static final int RESULT_OK = -1;
	private static final int RESULT_FOR_REFRESH = 84017154;

	/**
	 * Category name mapped to its tags, in tab order: keyAt/valueAt indices match tab and slider
	 * page indices. Null until loaded, and handed back through onRetainInstanceState.
	 */
	private ArrayMap<String, ArrayList<Tag>> m_catalog;
	/**
	 * Last query accepted by afterTextChanged, or null when the text is under the threshold;
	 * loadResults drops replies whose text no longer equals it.
	 */
	private String m_text;
	/**
	 * Set once the user taps the "more" cell; afterwards plain searches also fetch the rss=true
	 * set and no placeholder cell is added. Saved under "rss".
	 */
	private boolean m_more = false;

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] more) {

		getWindow().setSoftInputMode(32);
		setContentView(R.layout.catalog);
		fitsActionBarOverlay(getContentView());

		int currentTab = 0;
		if (savedInstanceState != null) {
			// The retained catalog is read only when a saved bundle exists, so a fresh start
			// always goes through loadCatalog.
			m_catalog = (ArrayMap<String, ArrayList<Tag>>) getRetainedInstanceState();
			currentTab = savedInstanceState.getInt("currentTab");
			m_more = savedInstanceState.getBoolean("rss");
		}

		setActionBarButton(R.id.search, 1, R.string.options_search, R.drawable.ic_btn_search, false);
		setActionBarButton(R.id.close, 2, R.string.close, R.drawable.ic_btn_close, false);

		if (isTablet()) {
			setActionBarButton(R.id.regions, 3, getString(R.string.options_regions), ic_btn_regions(REGION_CODE()), false);
			setActionBarButton(R.id.providers, 4, R.string.options_providers, R.drawable.ic_btn_providers, false);
		}
		EditText edit = (EditText) findViewById(R.id.edit);
		// Keeps the RGB of the field's default text color and forces alpha to 0x80, e.g.
		// 0xFF202020 becomes 0x80202020.
		edit.setHintTextColor(0x80000000 | (edit.getTextColors().getDefaultColor() & 0x00FFFFFF));
		edit.addTextChangedListener(this);
		edit.setOnEditorActionListener(this);
		edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

		ImageButton speak = (ImageButton) findViewById(R.id.speak);
		speak.setOnClickListener(this);
		speak.setVisibility(isSpeechRecognizerEnabled() ? View.VISIBLE : View.GONE);

		// -1 means the activity was saved while on the search page; onSearchClosed skips its tab
		// callback here because no tabs exist yet.
		if (currentTab == -1)
			onSearchPressed();
		else
			onSearchClosed();

		// A retained catalog avoids a network load; otherwise loadCatalog calls setupTabs itself
		// when the data arrives.
		if (m_catalog == null) {
			loadCatalog(currentTab);
		} else {
			setupTabs(currentTab);
		}
		setResult(RESULT_OK);
	}

	@Override
	protected void onResume(boolean forced) {
		super.onResume(forced);

		// On the search page getCurrentTab is -1, so the tab name reported is null.
		Stats.onOpenCatalog(getTabName(getCurrentTab()));
	}

	/** Return ISO 3166-1 Alpha-2 country code for this country, or just ISO 639-1 language code string */
	private String REGION_CODE() {
		// Falls back to the upper-cased language when the locale has no country, e.g. a locale
		// with only language "de" gives "DE"; "GB" is reported as "UK".
		Locale locale = API.getLocale();

		String result = locale.getCountry();
		if (result.equals(""))
			result = locale.getLanguage().toUpperCase();
		if (result.equals("GB"))
			result = "UK";
		return result;
	}

	/**
	 * Draws a 32dp square icon: a white 24dp square inset by 4dp, with the region code drawn bold
	 * and centered over it.
	 */
	private Drawable ic_btn_regions(String code) {

		Bitmap bmp = Bitmap.createBitmap(dip(32), dip(32), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);

		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

		final int WHITE = 0xffffffff;
		p.setColor(WHITE);
		p.setStyle(Paint.Style.FILL);
		c.drawRect(new Rect(dip(4), dip(4), dip(28), dip(28)), p);

		final int BLACK = 0x00000000;
		p.setColor(BLACK);
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

		p.setTypeface(Typeface.DEFAULT_BOLD);
		p.setTextSize(dip(16));
		p.setTextAlign(Paint.Align.CENTER);

		// Three quarters of the text size approximates the glyph height, so the baseline sits half
		// of that below the center and the text looks vertically centered.
		float fh = p.getTextSize() * 0.75f;
		c.drawText(code, dip(32) / 2, dip(32) / 2 + fh / 2f, p);

		return new BitmapDrawable(getResources(), bmp);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (m_catalog != null) {
			setupTabs(getCurrentTab());
		}

		ViewSlider slider = (ViewSlider) findViewById(R.id.categories);
		for (int i = 0, n = slider.getChildCount(); i < n; i += 1) {
			GridView results = (GridView) slider.getChildAt(i);
			updateLayout(results);
		}
		GridView results = (GridView) findViewById(R.id.results);
		updateLayout(results);

		onResume(true);
	}

	/**
	 * Replaces the grid's adapter with a new TagsAdapter holding the same items and comparator,
	 * then reapplies its column layout; grids that have no adapter yet are left alone.
	 */
	private void updateLayout(GridView results) {

		TagsAdapter adapter = (TagsAdapter) results.getAdapter();
		if (adapter != null) {
			TagsAdapter copy = new TagsAdapter(this, adapter.getItems(), adapter.getComparator());
			setAdapter(results, copy);
		}
	}

	private void setAdapter(GridView results, TagsAdapter adapter) {

		int spacing = adapter.getSpacing();
		// Centers the grid by splitting the width left after the columns and spacings; e.g. window
		// 1080, 3 columns of 300, spacing 20: (1080 - 3*320 - 20) / 2 = 50 on each side.
		int padding = (getWindowWidth() - adapter.getNumColumns() * (adapter.getColumnWidth() + spacing) - spacing) / 2;

		results.setAdapter(adapter);
		results.setNumColumns(adapter.getNumColumns());
		results.setColumnWidth(adapter.getColumnWidth());
		results.setHorizontalSpacing(spacing);
		results.setVerticalSpacing(spacing);
		results.setPadding(spacing, spacing, spacing, spacing);
		results.setOnItemClickListener(this);

		ViewGroup parent = (ViewGroup) results.getParent();
		parent.setPadding(padding, 0, padding, 0);
	}

	/**
	 * Clears and rebuilds both the tab strip and the slider from m_catalog, adding one tab and one
	 * grid per key in the same order; a -1 (search) index opens page 0.
	 */
	private void setupTabs(int currentTab) {

		SliderTabStrip tabs = (SliderTabStrip) findViewById(R.id.tabs);
		tabs.removeAllTabs();

		for (String category : m_catalog.keys()) {
			tabs.addTextTab(category);
		}

		ViewSlider slider = (ViewSlider) findViewById(R.id.categories);
		slider.removeAllViews();

		// one empty grid per category; adapters are attached lazily in setCategory()
		for (ArrayList<Tag> list : m_catalog.values()) {
			GridView results = new GridView(this, null);
			results.setClipToPadding(false);
			slider.addView(results);
		}

		slider.setOnViewChangeListener(this);
		slider.setTabs(tabs);
		slider.setCurrentView(currentTab == -1 ? 0 : currentTab);

		tabs.setOnTabChangeListener(this);
	}

	private int getCurrentTab() {
		// Returns -1 while the search page is shown; otherwise the selected tab, with a negative
		// index clamped to 0.
		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flipper);
		SliderTabStrip tabs = (SliderTabStrip) findViewById(R.id.tabs);
		return (flipper.getDisplayedChild() == 0) ? Math.max(tabs.getCurrentTab(), 0) : -1;
	}

	private String getTabName(int tabIndex) {
		// null in search mode, "" while the catalog is not loaded, else the category key at that
		// index.
		return (tabIndex == -1) ? null : ((m_catalog == null) ? "" : m_catalog.keyAt(tabIndex));
	}

	@Override
	public void onTabChanged(int tabIndex) {
		Stats.onOpenCatalog(getTabName(tabIndex));
		setCategory(tabIndex);
	}

	@Override
	public void onViewChanged(int newViewIndex) {
		setCategory(newViewIndex);
	}

	/**
	 * Fetches the catalog off the UI thread and hands it over through publishProgress; it is
	 * applied only if the activity still exists.
	 */
	private void loadCatalog(final int currentTab) {
		new BaseTask<ArrayMap<String, ArrayList<Tag>>>(this) {

			@Override
			protected void onPreExecute() {
				// -1 shows the empty view with no text while loading.
				onFilterComplete(-1);
				super.onPreExecute();
			}

			@Override
			protected void doInBackground() throws Exception {
				ArrayMap<String, ArrayList<Tag>> catalog = API.getCatalog(CatalogActivity.this);
				for (ArrayList<Tag> tags : catalog.values()) {
					for (Tag tag : tags) {
						// Tags with these ids are swapped in place for getFakeFavorite's tag; set
						// keeps the list size, so the iteration continues.
						if (tag.id == -1001 || tag.id == -1014) {
							Tag fakeTag = getFakeFavorite(tag.id);
							tags.set(tags.indexOf(tag), fakeTag);
						}
					}
				}
				publishProgress(catalog);
			}

			@Override
			protected void onProgressUpdate(ArrayMap<String, ArrayList<Tag>> values) {

				if (!CatalogActivity.this.isDestroyed()) {
					m_catalog = values;
					setupTabs(currentTab);
				}
			}

		}.execute();
	}

	/**
	 * With rss false the results replace the grid, and when m_more is already set the rss=true
	 * results are appended too; with rss true they are added to the existing adapter.
	 */
	private void loadResults(final String text, final boolean rss) {
		new BaseTask<ArrayList<Tag>>(this) {

			@Override
			protected void onPreExecute() {
				onFilterComplete(-1);
				super.onPreExecute();
			}

			@Override
			protected void doInBackground() throws Exception {
				int n = getResources().getInteger(R.integer.tags_search_size);
				ArrayList<Tag> results = API.searchTags(CatalogActivity.this, text, n, true, rss);
				if (!rss && m_more) {
					results.addAll(API.searchTags(CatalogActivity.this, text, n, true, true));
				}
				publishProgress(results);
			}

			@Override
			protected void onProgressUpdate(ArrayList<Tag> tags) {

				// Replies for a query the user has since changed are dropped.
				if (!CatalogActivity.this.isDestroyed() && text.equals(m_text)) {
					if (!rss) {
						setResults(tags);
					} else {
						addResults(tags);
					}
				}
			}

		}.execute();
	}

	/**
	 * -1 reruns the search with the current text. Otherwise the tab is selected and, on a posted
	 * runnable, adapters are attached or refreshed for pages from min(current, tab-1) to
	 * max(current, tab+1), clamped to existing pages; e.g. current 0, tab 3, 6 pages gives pages 0
	 * to 4. The slider is then moved to the tab on a second post.
	 */
	private void setCategory(final int tabIndex) {
		if (tabIndex == -1) {
			search(m_text);
		} else {
			SliderTabStrip tabs = (SliderTabStrip) findViewById(R.id.tabs);
			if (tabs.getTabCount() > 0) {
				tabs.setCurrentTab(tabIndex);
			}
			post(new Runnable() {

				@Override
				public void run() {
					if (!isDestroyed()) {
						final ViewSlider slider = (ViewSlider) findViewById(R.id.categories);
						for (int i = Math.max(Math.min(slider.getCurrentViewIndex(), tabIndex - 1), 0),
								n = Math.min(Math.max(slider.getCurrentViewIndex(), tabIndex + 1), slider.getChildCount() - 1);
								i <= n; i += 1) {
							GridView results = (GridView) slider.getChildAt(i);
							TagsAdapter adapter = (TagsAdapter) results.getAdapter();
							if (adapter == null) {
								ArrayList<Tag> list = m_catalog.valueAt(i);
								adapter = new TagsAdapter(CatalogActivity.this, list, null);
								setAdapter(results, adapter);
							} else {
								// Existing pages are refreshed so favorite marks changed elsewhere
								// are redrawn.
								adapter.notifyDataSetChanged();
							}
						}

						if (slider.getCurrentViewIndex() != tabIndex) {
							post(new Runnable() {

								@Override
								public void run() {
									if (!isDestroyed()) {
										slider.setCurrentView(tabIndex, true);
									}
								}

							});
						}
					}
				}

			});
			// A positive count hides the empty view while the catalog page is shown.
			onFilterComplete(1);
		}
	}

	/** run as task with delay to avoid too many requests while typing */
	private void search(final String text) {

		// Empty text clears the result grid and resets m_more, so the next query starts without
		// the expanded set.
		if (text == null || text.length() == 0) {
			GridView results = (GridView) findViewById(R.id.results);
			results.setAdapter(null);

			m_more = false;
			onFilterComplete(-1);
			_postDelayed(null, 0);

		} else _postDelayed(new Runnable() {

			@Override
			public void run() {
				loadResults(text, false);
			}
		}, SEARCH_REQUEST_DELAY);
	}

	private void clear() {
		EditText edit = (EditText) findViewById(R.id.edit);
		edit.setText(null);
	}

	/**
	 * Results are sorted with Tag.ORDER_BY_COUNT; a null "more" cell is appended when RSS is
	 * enabled by the server setting or locally and the set is not yet expanded.
	 */
	private void setResults(ArrayList<Tag> tags) {

		GridView results = (GridView) findViewById(R.id.results);

		TagsAdapter adapter = new TagsAdapter(this, tags, Tag.ORDER_BY_COUNT);
		setAdapter(results, adapter);

		boolean newsRSSEnabled = (API.getInt("rss") != 0) || RSS.isEnabled(this);
		if (newsRSSEnabled && !m_more)
			adapter.add(null);

		Stats.onSearchResults(m_text, adapter.getItems());

		onFilterComplete(adapter.getCount());
	}

	/**
	 * Assumes the grid already holds an adapter from setResults, since rss loads start only from
	 * tapping the "more" cell; the placeholder is removed once the extra tags are in.
	 */
	private void addResults(ArrayList<Tag> tags) {

		GridView results = (GridView) findViewById(R.id.results);
		TagsAdapter adapter = (TagsAdapter) results.getAdapter();

		{
			adapter.addAll(tags);
			adapter.remove(null);
		}
		Stats.onSearchResults(m_text, adapter.getItems());

		onFilterComplete(adapter.getCount());
	}

	/**
	 * Grid adapter for catalog and search pages: populateView shows the count only when positive,
	 * grays out non-favorites and checks favorites; performSort runs the base sort and then
	 * fixSort.
	 */
	private class TagsAdapter extends TagsGridAdapter {

		public TagsAdapter(BaseActivity activity, ArrayList<Tag> tags, Comparator<Tag> cmp) {
			super(activity, null, activity.isTablet() ? 1 : 0);
			setComparator(cmp);
			addAll(tags);
		}

		@Override
		protected void populateView(View view, Tag tag) {
			// newCount is cleared on the tag itself before the base rendering runs.
			tag.newCount = 0;
			super.populateView(view, tag);

			TextView count = (TextView) view.findViewById(R.id.count);
			count.setText(CatalogActivity.this.getQuantityString(tag, tag.count, NumberFormat.format(tag.count)));
			count.setVisibility((tag.count > 0) ? View.VISIBLE : View.GONE);

			boolean isFavorite = CatalogActivity.this.isFavorite(tag);
			ImageView img = (ImageView) view.findViewById(R.id.img);
			img.setColorFilter((isFavorite) ? null : READ_FILTER);

			CheckedTextView check = (CheckedTextView) view.findViewById(R.id.check);
			check.setChecked(isFavorite);
			check.setVisibility(View.VISIBLE);
		}

		@Override
		protected void performSort(ArrayList<Tag> items, Comparator<Tag> comparator) {
			super.performSort(items, comparator);
			CatalogActivity.this.fixSort(items);
		}

	}

	/**
	 * E.g. "a" clears the search, "ab" searches; repeating the same text does not start another
	 * request.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (s.length() < COMPLETION_THRESHOLD) {
			m_text = null;
			search(null);
		} else if (!s.toString().equals(m_text)) {
			m_text = s.toString();
			search(m_text);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * -1 shows the empty view with no text (loading), 0 shows the "no tags" message, any positive
	 * count hides it.
	 */
	public void onFilterComplete(int count) {

		TextView empty = (TextView) findViewById(R.id.no_tags);
		empty.setText((count == -1) ? null : getString(R.string.no_tags));
		empty.setVisibility((count == -1) ? View.VISIBLE : ((count == 0) ? View.VISIBLE : View.GONE));
	}

	private void setFavorite(Tag tag, boolean favorite) {

		if (favorite) {
			addFavorite(tag);
			Stats.onAddFavorite(tag, "topic catalog");
		} else {
			removeFavorite(tag);
			Stats.onRemoveFavorite(tag, "topic catalog");
		}
		setResult(RESULT_FOR_REFRESH);
	}

	@Override
	protected void onCreateMenuItems(Menu menu) {
		if (!isTablet()) {
			addMenuItem(menu, R.id.regions, R.string.options_regions);
			addMenuItem(menu, R.id.providers, R.string.options_providers);
		}
	}

	@Override
	protected boolean onClick(int id) {
		switch (id) {
			case R.id.providers:
				startActivity(ProvidersActivity.class);
				break;
			case R.id.regions:
				startActivity(RegionsActivity.class);
				break;
			case R.id.search:
				onSearchPressed();
				break;
			case R.id.close:
				// First press clears the text (afterTextChanged then resets m_text to null); a
				// press with no text closes the search page.
				if (m_text != null) {
					clear();
				} else {
					onSearchClosed();
				}
				break;
			case R.id.speak:
				closeSoftKeyboard();
				startSpeechRecognizer();
				break;
			default:
				return false;
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {

		Tag tag = (Tag) parent.getItemAtPosition(position);
		// A null item is the "more" cell added by setResults.
		if (tag == null) {
			m_more = true;
			loadResults(m_text, true);
		} else {
			CheckedTextView check = (CheckedTextView) view.findViewById(R.id.check);
			// Toggles against the current check state, then repopulates the cell so the image
			// filter and check mark match.
			setFavorite(tag, !check.isChecked());

			TagsAdapter adapter = (TagsAdapter) parent.getAdapter();
			adapter.populateView(view, tag);
		}
	}

	@Override
	public void onBackPressed() {

		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flipper);
		// On the search page Back returns to the catalog instead of finishing.
		if (flipper.getDisplayedChild() != 0) {
			onSearchClosed();
		} else finish();
	}

	@Override
	public void onSearchPressed() {

		setActionBarButtonVisibility(R.id.search, false);
		setActionBarButtonVisibility(R.id.close, true);

		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flipper);
		flipper.setDisplayedChild(1);
		ViewFlipper flipper2 = (ViewFlipper) findViewById(R.id.flipper2);
		flipper2.setDisplayedChild(1);

		// -1 logs the search page and reruns search with the current text.
		onTabChanged(-1);
		openSoftKeyboard();
	}

	private void onSearchClosed() {

		setActionBarButtonVisibility(R.id.search, true);
		setActionBarButtonVisibility(R.id.close, false);

		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flipper);
		flipper.setDisplayedChild(0);
		ViewFlipper flipper2 = (ViewFlipper) findViewById(R.id.flipper2);
		flipper2.setDisplayedChild(0);

		// getTabName and setCategory need the catalog's tabs, so this waits until they are built.
		if (((SliderTabStrip) findViewById(R.id.tabs)).getTabCount() > 0) {
			onTabChanged(getCurrentTab());
		}
		closeSoftKeyboard();
	}

	@Override
	protected Object onRetainInstanceState() {
		// Handed back in onCreate through getRetainedInstanceState so recreation skips the reload.
		return m_catalog;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// -1 is saved while on the search page, so onCreate reopens search.
		outState.putInt("currentTab", getCurrentTab());
		outState.putBoolean("rss", m_more);

		super.onSaveInstanceState(outState);
	}

}

/*
 * Shows the news items of one Tag, in a layout chosen once in onCreate from the device, the tag
 * and the saved state: a list, a mag workspace, a landscape gallery, a grid, or a tablet split
 * view where a ViewSlider of articles sits beside the list. onCreate reads the launch args and any
 * restored Bundle, sets m_type and m_adapter, and builds one FlowTask that loads items into the
 * views; m_adapter being non-null is what every isNews() check tests. Tab changes (mood tabs or
 * event sections) and filter menu items retarget that same FlowTask through setTag. In split mode
 * each slider page change sets m_news, which then drives the action bar, menu, share data, adverts
 * and Stats. Tutorial and crouton flags are read from preferences in onCreate and written back in
 * onSavePreferences, and the "expand" flag is kept both in the Bundle and in preferences.
 */
package com.solvarex.sportsrep;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.ext.net.HttpClient;
import android.ext.text.Html;
import android.ext.text.format.DateUtils;
import android.ext.view.animation.SimpleAnimationListener;
import android.ext.webkit.DefaultWebViewClient;
import android.ext.widget.ListView;
import android.ext.widget.Scrollable;
import android.ext.widget.SliderTabStrip;
import android.ext.widget.ViewSlider;
import android.ext.widget.Workspace;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvarex.sportsrep.adapters.FlowAdapter;
import com.solvarex.sportsrep.adapters.FlowListAdapter;
import com.solvarex.sportsrep.adapters.NewsAdapter;
import com.solvarex.sportsrep.adapters.TagsGridAdapter;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Event;
import com.solvarex.sportsrep.cms.Mood;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Provider;
import com.solvarex.sportsrep.cms.Section;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.offline.Offline;
import com.solvarex.sportsrep.stats.Stats;
import com.solvarex.sportsrep.tagnav.TagNav;
import com.solvarex.sportsrep.tasks.FlowTask;
import com.solvarex.sportsrep.tasks.HomeTask;

import java.util.ArrayList;

/**
 * Acts as the listener for its own tab strip, article slider, mag workspace and gallery selection,
 * and as the news observer it registers at the end of onCreate and unregisters in onDestroy.
 */
public class FlowActivity extends BaseActivity implements SliderTabStrip.OnTabChangeListener, ViewSlider.OnViewChangeListener, Workspace.OnPageChangeListener, AdapterView.OnItemSelectedListener, BaseActivity.NewsObserver {

	/**
	 * Durations in milliseconds passed to setListExpand and setHomeExpand; those methods treat a
	 * duration of 0 as a silent change that skips the expand stats.
	 */
	private static final int SLIDE_DURATION		= 150;
	private static final int EXPAND_DURATION	= 300;
	private static final int CLOSE_DURATION		= 300;
	/**
	 * Delay before a gallery selection is reported to Stats; postMessage drops the pending report
	 * when another selection arrives first, so only a selection held this long is counted.
	 */
	private static final int SAFETY_DELAY		= 500;

	/**
	 * Loader for the current tag and filter; set to null in onDestroy, so the paths that can run
	 * late check it first.
	 */
	private FlowTask 		m_flow;
	private Tag				m_tag;
	/**
	 * Current filter value handed to FlowTask: 1, 2, 3 or 257 from the filter menu, or minus the
	 * mood tab index for tag -1006.
	 */
	private int				m_index;
	/**
	 * One of the FlowTask layout constants, fixed in onCreate; isList, isMag and isGalleryType
	 * compare against it.
	 */
	private int 			m_type;
	/**
	 * Last mag page reported to Stats; starting at -1 means the first onPageChanged always
	 * reports.
	 */
	private int 			m_currentPage		= -1;
	/**
	 * Tutorial and crouton flags loaded from preferences; each is set to true when its screen or
	 * message is shown or dismissed, and saved in onSavePreferences.
	 */
	private boolean 		m_trained;
	private boolean 		m_crouton;
	private boolean 		m_rss;
	private boolean 		m_tutorial;
	private boolean 		m_tutorial2;
	/**
	 * One-shot flag set in onCreate when items were passed in on a fresh launch; the first
	 * onResume then calls update instead of touch/refresh and clears it.
	 */
	private boolean 		m_refresh;
	/**
	 * Article shown by the slider or gallery, or null when none; most article menu actions do
	 * nothing while it is null.
	 */
	private News			m_news;
	/**
	 * Only created in the tablet split layout; its presence is what isNews() reports.
	 */
	private NewsAdapter		m_adapter;
	/**
	 * Created lazily by showWebView and then reused by hiding and showing it.
	 */
	private WebView			m_webview;
	/**
	 * The one delayed runnable still pending on m_handler, so postMessage can cancel it.
	 */
	private Runnable 		m_lastMessage;
	private final Handler	m_handler		= new Handler();

	/**
	 * Collapses an expanded list in portrait as soon as the slider is touched; returning false
	 * leaves the event to the slider so the swipe still happens.
	 */
	private final View.OnTouchListener EXPAND = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent e) {
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				if (!isLandscape() && isListExpanded()) {
					setListExpand(false, EXPAND_DURATION);
				}
			}
			return false;
		}
	};

	/**
	 * Rebuilds the home panel's row each time the TagsGridAdapter reports a change; the adapter is
	 * read from the row's tag, which setHomeExpand(true) stores before registering this observer.
	 */
	private final DataSetObserver OBSERVER = new DataSetObserver() {
		@Override
		public void onChanged() {
			LinearLayout gridView = (LinearLayout) ((ViewGroup) findViewById(R.id.home_)).getChildAt(0);
			gridView.removeAllViews();
			TagsGridAdapter adapter = (TagsGridAdapter) gridView.getTag();
			int spacing = adapter.getSpacing();
			int index = 0;
			for (Tag tag : adapter.getItems()) {
				FrameLayout frame = (FrameLayout) adapter.getView(index, null, gridView);
				// Only the gaps between frames get spacing: with three tags and spacing 8 the left
				// margins are 0, 8, 8.
				if (index != 0) {
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) frame.getLayoutParams();
					params.leftMargin = spacing;
				}
				frame.setForeground(getResources().getDrawable(R.drawable.grid_selector));
				frame.setOnClickListener(CLICK);
				gridView.addView(frame);
				index++;
			}
		}
	};

	/**
	 * Shared by the grid frames and the modal overlay; a frame click is forwarded to the adapter
	 * using the frame's child index, and any click, including one on the modal, closes the home
	 * panel.
	 */
	private final View.OnClickListener CLICK = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view.getId() != R.id.modal) {
				ViewGroup gridView = (ViewGroup) view.getParent();
				int index = gridView.indexOfChild(view);
				TagsGridAdapter adapter = (TagsGridAdapter) gridView.getTag();
				if (adapter != null) {
					// No AdapterView exists here, so null is passed and the row index stands in
					// for the adapter position.
					adapter.onItemClick(null, view, index, adapter.getItemId(index));
				}
			}
			setHomeExpand(false, SLIDE_DURATION);
		}
	};

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle state, Object[] args) {

		// Get arguments
		m_tag = (Tag) args[0];
		// Without args[1] the filter defaults to 2 for tag -1006, which maps to its first "all"
		// tab, and to 1 for every other tag.
		m_index = args.length > 1 ? (Integer) args[1] : m_tag.id == -1006 ? 2 : 1;
		// The remaining args are optional: preloaded items, the slider index to open at and the id
		// of the current article.
		ArrayList<News> items = args.length > 2 ? (ArrayList<News>) args[2] : null;
		int currentIndex = args.length > 3 ? (Integer) args[3] : -1;
		int currentId = args.length > 4 ? (Integer) args[4] : 0;
		int currentTab = 0;
		int currentPage = 0;

		// Get previous state
		if (state != null) {
			// Items come back from onRetainInstanceState, which returns null for an empty flow, so
			// a rotation with no items reloads through m_flow.execute().
			items = (ArrayList<News>) getRetainedInstanceState();
			m_tag.count = state.getInt("count");
			currentIndex = state.getInt("currentIndex", -1);
			currentId = state.getInt("currentId");
			m_index = state.getInt("currentFilter");
			currentTab = state.getInt("currentTab");
			currentPage = state.getInt("currentPage");
		} else if (m_tag.count == -1 && items != null) {
			if (!items.contains(null)) {
				items.add(null);
			}
			m_tag.count = items.size() - 1;
		}
		// Force black theme
		if (isNightMode() || isGallery()) {
			// The theme is set before setContentView so the inflated views pick it up.
			setTheme(R.style.Theme_Black);
		}
		// Tablet NEWS or MAG
		boolean split = isTablet() && !isGallery();
		if (split && isMagEnabled()) {
			split = currentIndex != -1 || currentId != 0;
		}
		// Create layout
		setContentView(split ? R.layout.tablet : R.layout.flow);
		setActionBarCounterVisibility(isTablet());

		// Setup ActionBar
		setActionBarButton(R.id.favorite, 1, R.string.options_favorite, isBlack() ? R.drawable.ic_btn_star_inverse : R.drawable.ic_btn_star, isFavorite(m_tag));
		setActionBarButton(R.id.slideshow, 2, R.string.options_slideshow, R.drawable.ic_btn_slideshow, false);
		setActionBarButton(R.id.tags, 3, R.string.options_tags, R.drawable.ic_btn_tags, false);
		setActionBarButton(R.id.share, 4, R.string.options_share, R.drawable.ic_ab_share, false);
		Event event = API.getEvent(m_tag);
		if (event != null && event.headerUrl != null) {
			setActionBarHeader(event.headerUrl, event.headerInverseUrl);
		} else {
			setActionBarTitle(m_tag.name, null);
		}
		if (m_tag.id == -1015) {
			setActionBarTitle(m_tag.name, getUpdateTime());
		}
		if (!m_tag.isFavoritable()) {
			setActionBarButtonVisibility(R.id.favorite, false);
		}
		if (!m_tag.isGallery()) {
			setActionBarButtonVisibility(R.id.slideshow, false);
		}
		if (!m_tag.isTaggable()) {
			setActionBarButtonVisibility(R.id.tags, false);
		}
		// Share starts hidden; onViewChanged shows it per article in the split view.
		if (!split || m_tag.id == -1002) {
			setActionBarButtonVisibility(R.id.share, false);
		}

		// Init properties
		if (!isGallery()) {
			// GRID, GRID3D and GALLERY3D match none of isList, isGalleryType or isMag, so those
			// screens skip list, gallery and mag setup.
			if (!split) {
				// In the split layout the side panel is always a list, so mag only applies to the
				// single-pane layout.
				m_type = isMagEnabled() ? FlowTask.MAG : FlowTask.LIST;
			} else {
				m_type = FlowTask.LIST;
			}
		} else {
			if (m_tag.isGallery()) {
				m_type = !isTablet() ? FlowTask.GRID : FlowTask.GRID3D;
			} else {
				m_type = !isTablet() ? FlowTask.GALLERY : FlowTask.GALLERY3D;
			}
		}
		// GALLERY runs only in landscape. If the screen is still portrait at this point,
		// creation throws.
		if (isGalleryType()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			if (!isLandscape()) {
				throw new IllegalStateException();
			}
		}

		// isNews() reads this field, so every isNews branch has to come after this assignment.
		m_adapter = split ? new NewsAdapter(this, m_tag, items) : null;

		// Setup view slider
		if (isNews()) {
			ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
			slider.setAdapter(m_adapter, currentIndex);
			slider.setOnTouchListener(EXPAND);
			slider.setOnViewChangeListener(this);
			// The counter starts at 0 of 0 until onViewChanged reports the first article.
			setFadeActionBarEnabled(false); // manual setup
			setActionBarCounter(0, 0);
		}

		// Init flow task
		m_flow = new FlowTask(this, m_tag, m_index, items, m_type, m_adapter, currentId);
		if (items == null) {
			m_flow.execute();
		}

		// Init mag layout
		if (isMag()) {
			Workspace view = (Workspace) findViewById(R.id.workspace);
			view.setCurrentPage(currentPage);
			view.setOnPageChangeListener(this);
		}
		// Update the given flow on first resume
		if (state == null && getCallingActivity() == null && items != null) {
			m_refresh = true;
		}

		// Init tabs
		SliderTabStrip tabs = (SliderTabStrip) findViewById(R.id.tabs);

		if (m_tag.id == -1006) {
			tabs.addTextTab(getString(R.string.all));
			for (Mood mood : API.getMoods(this)) {
				tabs.addIconTab(new BitmapDrawable(getResources(), mood.icon));
			}
			// Tab and filter are mapped both ways: filter 2 selects tab 0 and filter -3 selects
			// tab 3, the inverse of onTabChanged.
			if (m_index == 2) {
				currentTab = 0;
			} else {
				currentTab = -m_index;
			}
		}
		if (event != null && event.tagId == m_tag.id) {
			for (Section section : event.sections) {
				tabs.addTextTab(section.name);
			}
		}
		// The strip is only shown, and the list only wrapped in a tab slider, with two or more
		// tabs; the listener and current tab are set even for a single tab.
		if (tabs.getTabCount() > 0) {
			if (tabs.getTabCount() > 1) {
				tabs.setVisibility(View.VISIBLE);
				setupScroll(tabs);
			}
			tabs.setOnTabChangeListener(this);
			tabs.setCurrentTab(currentTab);
		}
		if (isList()) {
			ListView view = (ListView) findViewById(R.id.list);
			view.onRestoreInstanceState(state);
			setupScroll(view);
		}
		// Init GalleryView
		if (isGalleryType()) {
			Gallery gallery = (Gallery) findViewById(R.id.gallery);
			gallery.setOnItemSelectedListener(this);

			View timeline = findViewById(R.id.timeline);
			timeline.setVisibility(View.VISIBLE);
		}
		if (isNews()) {
			// Expand state comes from the Bundle after a recreate, from preferences when mag is
			// enabled, and otherwise defaults to expanded; duration 0 applies it without animation
			// or stats.
			boolean expand;
			if (state != null) {
				expand = state.getBoolean("expand");
			} else if (isMagEnabled()) {
				expand = getPreferences().getBoolean("expand", false);
			} else {
				expand = true;
			}
			setListExpand(expand, 0);
			setHomeExpand(state != null ? state.getBoolean("expand2") : false, 0);
		}
		// In the split view the NDEF message is set per article in onViewChanged instead.
		if (!isNews()) {
			setNdefPushMessage(getUri(m_tag, null));
		}
		if (isList() && !isNews() || isMag()) {
			// The list's background is moved to the window, so the list itself draws no
			// background.
			View view = findViewById(R.id.list);
			setWindowBackground(view.getBackground());
			view.setBackgroundDrawable(null);
		}
		// Setup advert
		if (isList() && !isNews() && m_tag.isAdvertisable()) {
			ArrayList<String> keywords = new ArrayList<String>();
			if (!m_tag.isSpecial()) {
				keywords.add(m_tag.name);
			}
			setupAdvert(0, API.getAdverts(this, "Bottom"), keywords, true);
		}
		if (isMag() && m_tag.isAdvertisable()) {
			ArrayList<String> keywords = new ArrayList<String>();
			if (!m_tag.isSpecial()) {
				keywords.add(m_tag.name);
			}
			setupAdvert(R.id.rectangle, API.getAdverts(this, "Mrect"), keywords, true);
		}
		// Show tutorial
		boolean stop = false;
		if (isList() && !isNews() || isMag()) {
			SharedPreferences preferences = getPreferences();
			m_tutorial2 = preferences.getBoolean("tutorial2", false);
			m_trained = preferences.getBoolean("trained", false);
			m_crouton = preferences.getBoolean("crouton", false);
			m_rss = preferences.getBoolean("rss", false);

			if (!stop && !m_tutorial2 && !isChild() && m_tag.isTaggable()) {
				startActivity(TutorialActivity.class, new Object[] { 2, m_tag });
				// Flags are set when the tutorial starts, so onSavePreferences records it as shown
				// even if the user leaves it early.
				m_tutorial2 = true;
				stop = true;
			}
			if (!stop && !m_trained && !isChild() && m_tag.isProfilable() && TagNav.isEnabled(this) && TagNav.isTrained(this)) {
				startActivity(TutorialActivity.class, 3);
				m_trained = true;
				stop = true;
			}
			// The crouton for tag -1015 is shown on every creation until it is clicked, since only
			// onClick's crouton case sets m_crouton.
			if (!m_crouton && isChild() && m_tag.id == -1015) {
				String msg = getString(R.string.tuto_digest, getString(R.string.tag_digest));
				msg += "\n" + getString(!isTablet() ? R.string.tuto_digest_swipe : R.string.tuto_digest_swipe_tablet);
				showCrouton(msg);
			}
			if (!m_rss && !isChild() && m_tag.isRSS()) {
				showCrouton(getString(R.string.rss_disclaimer, getAppName()));
			}
		}
		if (isNews()) {
			SharedPreferences preferences = getPreferences();
			m_tutorial = preferences.getBoolean("tutorial", false);
			if (!stop && !m_tutorial) {
				startActivity(TutorialActivity.class, 4);
				m_tutorial = true;
			}
		}
		registerNewsObserver(this);
	}

	@Override
	protected void onResume(boolean restart) {
		super.onResume(restart);

		if (restart) {
			setActionBarButtonChecked(R.id.favorite, isFavorite(m_tag));
		}
		if (m_flow != null) {
			// Stats for opening the flow are skipped while the parent HomeActivity reports it is
			// bouncing.
			if (!isBouncing()) {
				trackOpenFlow(m_flow.getTag(), m_flow.getIndex());
			}
			if (m_refresh) {
				m_flow.update(false);
				m_refresh = false;
			} else {
				// Without the one-shot refresh the task is touched and, except in mag mode,
				// refreshed without force.
				m_flow.touch(true);
				if (!isMag()) {
					m_flow.refresh(false);
				}
			}
		}
		if (isGalleryType()) {
			// The gallery selection is replayed so the counter, date and delayed stats match the
			// current item.
			Gallery gallery = (Gallery) findViewById(R.id.gallery);
			int position = gallery.getSelectedItemPosition();
			onItemSelected(gallery, null, position, 0);
		}
		// After a restart the trained tutorial is checked again, in case TagNav became trained
		// while this screen was stopped.
		if ((isList() && !isNews() || isMag()) && restart) {
			if (!m_trained && !isChild() && m_tag.isProfilable() && TagNav.isEnabled(this) && TagNav.isTrained(this)) {
				startActivity(TutorialActivity.class, 3);
				m_trained = true;
			}
		}
	}

	@Override
	protected void onStop() {
		if (m_flow != null) {
			// The task releases its resources before the activity stops.
			m_flow.recycle();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Teardown: the observer is removed, the task cancelled and cleared so later callbacks see
		// null, the home panel closed to unregister its observers, and any pending stats runnable
		// cancelled.
		unregisterNewsObserver(this);
		setNdefPushMessage(null);
		if (m_flow != null) {
			m_flow.cancel();
			m_flow = null;
		}
		if (isNews()) {
			setHomeExpand(false, 0);
		}
		postMessage(null, 0);
		super.onDestroy();
	}

	private boolean isList() {
		return m_type == FlowTask.LIST;
	}

	/**
	 * Only the phone GALLERY type matches; GALLERY3D does not.
	 */
	private boolean isGalleryType() {
		return m_type == FlowTask.GALLERY;
	}

	private boolean isMag() {
		return m_type == FlowTask.MAG;
	}

	public boolean isNews() {
		return m_adapter != null;
	}

	/**
	 * Based on the tag, unlike isGalleryType, which is based on the chosen layout.
	 */
	private boolean isGallery() {
		return m_tag.isGallery() || m_tag.isVideos();
	}

	/**
	 * Matches the -1003 tag directly or the id that API.getTagId maps -1003 to.
	 */
	private boolean isBreakingNews(Tag tag) {
		return tag.id == -1003 || tag.id == API.getTagId(-1003);
	}

	@Override
	public void onTabChanged(int index) {
		if (m_tag.id == -1006) {
			if (index == 0) {
				setActionBarTitle(m_tag.name, getString(R.string.all));
				setFilter(2);
			} else {
				setActionBarTitle(m_tag.name, API.getMood(this, index).name);
				setFilter(-index);
			}
		}
		Event event = API.getEvent(m_tag);
		if (event != null && event.tagId == m_tag.id) {
			Section section = event.sections.get(index);
			// Re-selecting the section the flow already shows does nothing, which avoids reloading
			// and re-tracking it.
			if (m_flow.getTag().id == section.tagId) {
				return;
			}
			Tag tag = m_tag;
			int filter = m_index;
			// A section with its own tag starts at filter 1, while a section on the event's own
			// tag keeps the current filter.
			if (m_tag.id != section.tagId) {
				tag = Tag.makeTag(this, section.tagId, section.name, null);
				filter = 1;
			}
			m_flow.setTag(tag, filter);
			trackOpenFlow(tag, filter);

			if (section.url != null) {
				// In the split view with a single section, the side list is hidden and only the
				// web page and slider area stay.
				if (isNews() && event.sections.size() == 1) {
					findViewById(R.id.flow).setVisibility(View.GONE);
				}
				View anchor = findViewById(isNews() ? R.id.slider : R.id.list);
				showWebView((ViewGroup) anchor.getParent(), section.url);
			} else {
				hideWebView();
			}
		}
		SliderTabStrip tabs = (SliderTabStrip) findViewById(R.id.tabs);
		if (tabs.getTabCount() > 1) {
			updateSlider(index);
		}
	}

	/**
	 * The list's parent is pushed below the action bar overlay by the tab strip height before the
	 * list is wrapped in the tab slider.
	 */
	private void setupScroll(SliderTabStrip tabs) {
		setFadeActionBarEnabled(false); // manual setup
		View layout = (View) findViewById(R.id.list).getParent();
		fitsActionBarOverlay(layout, tabs.getLayoutParams().height);
		setupSlider(tabs);
	}

	private void setupScroll(final ListView list) {
		// Fades the action bar according to how far the first row's preview has scrolled; nothing
		// happens unless row 0 is on screen and has a preview.
		list.setOnScrollChangeListener(new Scrollable.OnScrollChangeListener() {
			@Override
			public void onScrollChanged(int x, int y) {
				Activity parent = getParent();
				// When embedded in a parent activity and paused, scroll changes are ignored.
				if (parent != null && isPaused()) {
					return;
				}
				View top = list.getFirstVisiblePosition() == 0 ? list.getChildAt(0) : null;
				if (top != null) {
					if (top.getPaddingTop() != 0) { // safety
						// A first row with top padding gets y = Integer.MAX_VALUE instead of its
						// real scroll position.
						y = Integer.MAX_VALUE;
					}
					// Item view type 2 of row 0 is passed to fadeActionBar as the video flag.
					boolean video = list.getAdapter().getItemViewType(0) == 2;
					View preview = top.findViewById(R.id.preview);
					if (preview != null) {
						fadeActionBar(preview, y, video);
					}
				}
			}
		});
	}

	/**
	 * Only in list mode: the list's parent is emptied into a new FrameLayout and replaced by a
	 * ViewSlider with one page per tab, where page 0 holds the real content and the other pages
	 * are progress placeholders.
	 */
	private void setupSlider(final SliderTabStrip tabs) {
		if (isList()) {
			ViewGroup parent = (ViewGroup) findViewById(R.id.list).getParent();

			FrameLayout layout = new FrameLayout(this);
			int index = parent.getChildCount() - 1;
			// Walking from the last child down and inserting at 0 keeps the order: children A, B,
			// C move as C, then B C, then A B C.
			for (int i = index; i >= 0; --i) {
				View view = parent.getChildAt(i);
				parent.removeViewAt(i);
				layout.addView(view, 0);
			}
			// change layout
			ViewSlider slider = new ViewSlider(this);
			parent.addView(slider);

			for (int i = 0, l = tabs.getTabCount(); i < l; ++i) {
				if (i == 0) {
					slider.addView(layout, -1, -1);
				} else {
					// Placeholders are padded by the action bar height so their spinner is not
					// under the overlay bar.
					View view = getLayoutInflater().inflate(R.layout.progress, null, false);
					view.setPadding(0, getActionBarHeight(), 0, 0);
					slider.addView(view, -1, -1);
				}
			}
			slider.setOnViewChangeListener(new ViewSlider.OnViewChangeListener() {
				@Override
				public void onViewChanged(int index) {
					// Swiping the slider selects the matching tab, which in turn calls
					// updateSlider through onTabChanged.
					tabs.setCurrentTab(index);
				}
			});
			if (isTablet()) {
				View list = findViewById(R.id.list);
				slider.setBackgroundDrawable(list.getBackground());
				list.setBackgroundDrawable(null);
			}
			slider.setTabs(tabs);
		}
	}

	/**
	 * Moves the single content page to the selected tab's slot: with content at 0 and tab 2
	 * selected, removal leaves P1 P2, and insertion at 2 gives P1 P2 content.
	 */
	private void updateSlider(int index) {
		if (isList()) {
			View listView = (View) findViewById(R.id.list).getParent();
			ViewSlider slider = (ViewSlider) listView.getParent();
			int value = slider.indexOfChild(listView);
			if (value == index) {
				return;
			}
			slider.removeView(listView);
			slider.addView(listView, index);
			slider.setCurrentView(index, true);
		}
	}

	/**
	 * Measures the crouton with AT_MOST window bounds to get its height before layout, then shifts
	 * the list's parent down by that height; the R.id.crouton case in onClick hides it again.
	 */
	private void showCrouton(String msg) {
		View crouton = findViewById(R.id.crouton);
		crouton.setOnClickListener(this);
		crouton.setVisibility(View.VISIBLE);

		TextView text = (TextView) ((ViewGroup) crouton).getChildAt(0);
		text.setText(msg);

		// Measure
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(getWindowWidth(), View.MeasureSpec.AT_MOST);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(getWindowHeight(), View.MeasureSpec.AT_MOST);
		crouton.measure(widthMeasureSpec, heightMeasureSpec);

		View layout = (View) findViewById(R.id.list).getParent();
		fitsActionBarOverlay(layout, crouton.getMeasuredHeight());
	}

	private void hideCrouton() {
		View crouton = findViewById(R.id.crouton);
		crouton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
		crouton.setVisibility(View.GONE);

		View layout = (View) findViewById(R.id.list).getParent();
		// The offset is undone with the negative height, then the layout is animated from that
		// height to 0 so the content slides up instead of jumping.
		fitsActionBarOverlay(layout, -crouton.getHeight());

		Animation anim = new TranslateAnimation(0, 0, crouton.getHeight(), 0);
		anim.setDuration(300);
		layout.startAnimation(anim);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void showWebView(ViewGroup parent, String url) {
		// The web view is built once and, on later calls, only made visible and pointed at the new
		// URL; the progress view stays visible until the first page finishes.
		if (m_webview == null) {
			final View progress = parent.findViewById(R.id.progress);
			progress.setVisibility(View.VISIBLE);

			m_webview = new WebView(this);
			m_webview.setBackgroundColor(Color.WHITE);
			m_webview.setWebViewClient(new DefaultWebViewClient(true) {
				@Override
				public void onPageFinished(WebView view, String url) {
					progress.setVisibility(View.GONE);
					super.onPageFinished(view, url);
				}
			});
			m_webview.getSettings().setAppCacheEnabled(true);
			m_webview.getSettings().setDatabaseEnabled(true);
			m_webview.getSettings().setDomStorageEnabled(true);
			m_webview.getSettings().setJavaScriptEnabled(true);

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			lp.setMargins(0, getActionBarHeight(), 0, 0);
			// Inserted just below the parent's last child, so that child stays on top, and offset
			// by the action bar height.
			parent.addView(m_webview, parent.getChildCount() - 1, lp);
			m_webview.loadUrl(url);
		} else {
			m_webview.setVisibility(View.VISIBLE);
			m_webview.loadUrl(url);
		}
		View layout = findViewById(R.id.ptr_layout);
		// The R.id.ptr_layout view is disabled while the web page is shown; hideWebView enables it
		// again.
		layout.setEnabled(false);
	}

	private void hideWebView() {
		if (m_webview != null) {
			m_webview.setVisibility(View.GONE);
		}
		findViewById(R.id.ptr_layout).setEnabled(true);
	}

	/**
	 * The flow is only retargeted and tracked when the value actually changes, but the value is
	 * always stored.
	 */
	private void setFilter(int index) {
		if (m_index != index) {
			m_flow.setTag(m_flow.getTag(), index);
			trackOpenFlow(m_flow.getTag(), index);
		}
		m_index = index;
	}

	/**
	 * Reports the tag and index read from m_flow, plus a display event for each non-null item, but
	 * only outside the split view; in mag mode the current page is also reported and stored in
	 * m_currentPage.
	 */
	private void trackOpenFlow(Tag tag, int index) {
		if (!isNews()) {
			Stats.onOpenFlow(m_flow.getTag(), m_flow.getIndex(), isFavorite(m_tag));
			for (News news : m_flow.getItems()) {
				if (news != null) {
					Stats.onDisplayNews(news);
				}
			}
		}
		if (isMag()) {
			Workspace view = (Workspace) findViewById(R.id.workspace);
			Stats.onOpenFlowPage(m_flow.getTag(), m_currentPage = view.getCurrentPageIndex());
		}
	}

	private boolean isBouncing() {
		return (getParent() instanceof HomeActivity) && ((HomeActivity) getParent()).isBouncing();
	}

	@Override
	public void onPageChanged(Workspace workspace, int page) {
		// Stats only count a real page change, while the adapter is told about every call.
		if (m_flow != null && m_currentPage != page) {
			Tag tag = m_flow.getTag();
			m_currentPage = page;
			Stats.onOpenFlowPage(tag, page);
		}
		FlowListAdapter adapter = (FlowListAdapter) workspace.getAdapter();
		adapter.onPageChanged(workspace, page);
	}

	/**
	 * Slides the side list (R.id.flow) by its width w and moves the article area with it. In
	 * portrait, collapsing moves the article area from w to 0, and expanding moves it from 0 to w,
	 * ending with left padding w and right padding -w.
	 */
	private void setListExpand(boolean visible, int duration) {
		if (isList()) {
			int listFrom, listTo, newsFrom, newsTo;
			final int marginCopy, newsToCopy; // final for animation listener

			View list = findViewById(R.id.flow);
			final View news = findViewById(isLandscape() ? R.id.banner : R.id.news);

			int width = list.getLayoutParams().width;

			// In landscape with w = 300 the banner starts with left padding 300; collapsing slides
			// it to -150 and ends with slider padding 150 on each side, which centres it;
			// expanding slides it back from -150 to 0 with padding 300.
			marginCopy = isLandscape() ? width : 0;

			listFrom = 0;
			listTo = -width;

			newsFrom = isLandscape() ? 0 : width;
			newsTo = isLandscape() ? -width / 2 : 0;
			final boolean shown = visible;

			if (visible) {
				int swap = listFrom;
				listFrom = listTo;
				listTo = swap;

				swap = newsFrom;
				newsFrom = newsTo;
				newsTo = swap;
			}
			newsToCopy = newsTo;

			Animation anim = new TranslateAnimation(listFrom, listTo, 0, 0);
			anim.setDuration(duration);
			list.startAnimation(anim);
			list.setVisibility(visible ? View.VISIBLE : View.GONE);

			anim = new TranslateAnimation(newsFrom, newsTo, 0, 0);
			anim.setDuration(duration);
			// fillAfter keeps the article area at its end offset until the listener clears the
			// animation and applies the matching padding, so it does not jump back in between.
			anim.setFillAfter(true);

			setMargins(news, marginCopy, 0, false);

			anim.setAnimationListener(new SimpleAnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					news.setAnimation(null);
					setMargins(news, marginCopy + newsToCopy, -newsToCopy, !shown);
				}
			});
			news.startAnimation(anim);
			news.setVisibility(View.VISIBLE);

			// Favorite and tags buttons are only shown while the list is expanded.
			setActionBarButtonVisibility(R.id.favorite, visible && m_tag.isFavoritable());
			setActionBarButtonVisibility(R.id.tags, visible && m_tag.isTaggable());

			ImageButton arrow = (ImageButton) findViewById(R.id.expand);
			arrow.setOnClickListener(this);
			arrow.setVisibility(View.VISIBLE);

			if (visible && duration != 0) {
				Stats.onExpandList();
			}
		}
	}

	/**
	 * Puts the padding either on the outer view or on its inner R.id.slider, with zeros on the
	 * other; fill_parent selects the slider.
	 */
	private void setMargins(View view, int left, int right, boolean fill_parent) {
		view.setPadding(fill_parent ? 0 : left, 0, fill_parent ? 0 : right, 0);
		view.findViewById(R.id.slider).setPadding(!fill_parent ? 0 : left, 0, !fill_parent ? 0 : right, 0);
	}

	/**
	 * Always false outside list mode; otherwise true when R.id.flow is visible.
	 */
	private boolean isListExpanded() {
		if (isList()) {
			View view = findViewById(R.id.flow);
			return view.getVisibility() == View.VISIBLE;
		}
		return false;
	}

	/**
	 * Opening builds a fresh adapter and HomeTask for the favorites and keeps the adapter on the
	 * row and the task on the panel, because OBSERVER and CLICK read the first and closing reads
	 * the second to unregister it.
	 */
	private void setHomeExpand(boolean visible, int duration) {
		ViewGroup view = (ViewGroup) findViewById(R.id.home_);
		if (visible) {
			TagsGridAdapter adapter = new TagsGridAdapter(this, null, 1);
			LinearLayout layout = (LinearLayout) view.getChildAt(0);

			adapter.registerDataSetObserver(OBSERVER);
			layout.setTag(adapter);

			HomeTask task = new HomeTask(this, 2, adapter);
			task.execute(getFavorites(true));

			view.setVisibility(View.VISIBLE);
			view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));
			view.setTag(task);
			registerTagsObserver(task);
		} else {
			LinearLayout layout = (LinearLayout) view.getChildAt(0);
			// Only unregisters when an adapter is stored, so closing a panel that was never opened
			// skips that step.
			if (layout.getTag() != null) {
				((TagsGridAdapter) layout.getTag()).unregisterDataSetObserver(OBSERVER);
			}
			layout.setTag(null);

			view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_down));
			view.setVisibility(View.GONE);

			HomeTask task = (HomeTask) view.getTag();
			unregisterTagsObserver(task);
		}
		// The modal overlay is shown together with the panel, and clicking it closes the panel
		// through CLICK.
		View modal = findViewById(R.id.modal);
		modal.setOnClickListener(CLICK);
		modal.setVisibility(visible ? View.VISIBLE : View.GONE);

		ImageButton arrow = (ImageButton) findViewById(R.id.expand2);
		arrow.setOnClickListener(this);
		arrow.setVisibility(View.VISIBLE);

		if (visible && duration != 0) {
			Stats.onExpandHome();
		}
	}

	private boolean isHomeExpanded() {
		ViewGroup view = (ViewGroup) findViewById(R.id.home_);
		return view.getVisibility() == View.VISIBLE;
	}

	/**
	 * Keeps at most one pending runnable: any previous one is cancelled, and passing null only
	 * cancels.
	 */
	private void postMessage(Runnable task, long time) {
		if (m_lastMessage != null) {
			m_handler.removeCallbacks(m_lastMessage);
			m_lastMessage = null;
		}
		if (task != null) {
			m_handler.postDelayed(task, time);
			m_lastMessage = task;
		}
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		m_news = (News) parent.getItemAtPosition(position);
		if (m_news != null) {
			// The counter is 1-based against the tag's total, so position 4 of 20 shows 5 of 20.
			setActionBarCounter(position + 1, m_tag.count);

			View timeline = findViewById(R.id.timeline);
			TextView date = (TextView) timeline.findViewById(R.id.date);
			date.setText(DateUtils.formatDateTime(this, m_news.pubDate, 65552));

			// Track stats with safety delay
			if (position == parent.getSelectedItemPosition()) { // check
				final News news = m_news;
				postMessage(new Runnable() {
					@Override
					public void run() {
						Stats.onOpenVideoPreview(news, m_tag);
					}
				}, SAFETY_DELAY);
			}
		} else {
			setActionBarCounter(0, 0);
		}
		SeekBar seekbar = (SeekBar) findViewById(R.id.seekbar);
		// The seek bar follows every selection, including a null item.
		seekbar.setProgress(position);
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
	}

	@Override
	public boolean isFavorite(Tag tag) {
		// A breaking-news tag is replaced by a tag carrying API.getTagId(tag.id), so add, remove
		// and check all use the same id.
		return super.isFavorite(isBreakingNews(tag) ? Tag.makeTag(this, API.getTagId(tag.id), tag.name, null) : tag);
	}

	@Override
	public boolean addFavorite(Tag tag) {
		return super.addFavorite(isBreakingNews(tag) ? Tag.makeTag(this, API.getTagId(tag.id), tag.name, null) : tag);
	}

	@Override
	public boolean removeFavorite(Tag tag) {
		return super.removeFavorite(isBreakingNews(tag) ? Tag.makeTag(this, API.getTagId(tag.id), tag.name, null) : tag);
	}

	private void setGallery(Tag tag, boolean value) {
		// Persists the gallery choice for this tag id; the gallery menu case then calls recreate
		// so onCreate picks the new layout.
		API.setGalleryTagId(this, tag.id, value);
	}

	@Override
	public void onViewChanged(int position) {
		// INVALID_POSITION clears the article; a valid position can still hold null, such as the
		// trailing null entry added in onCreate.
		if (position != AdapterView.INVALID_POSITION) {
			m_news = m_adapter.getItem(position);
		} else {
			m_news = null;
		}
		if (m_news != null) {
			if (m_news.section != null) {
				setActionBarTitle(m_tag.name, m_news.section.name);
			}
			setActionBarCounter(position + 1, m_tag.count);
			setActionBarButtonVisibility(R.id.share, m_news.isShareable() && m_tag.id != -1002);

			readNews(m_news);

			Stats.onOpenNews(m_news, m_tag);
			setNdefPushMessage(getUri(m_tag, m_news));
			setShareData(m_news);

			ArrayList<String> keywords = new ArrayList<String>();
			if (!m_tag.isSpecial()) {
				keywords.add(m_tag.name);
			}
			// Advert keywords are the tag name, unless the tag is special, plus each article tag
			// name not already listed.
			for (Tag tag : m_news.tags) {
				if (!keywords.contains(tag.name)) {
					keywords.add(tag.name);
				}
			}
			setupAdvert(R.id.banner, API.filterAdverts(this, m_news.adverts, "Bottom"), keywords, false);
		} else {
			setActionBarCounter(0, 0);
			// Landing on a null entry at a valid position asks the flow to update with force, and
			// clears the share data and banner advert.
			if (m_flow != null && position != AdapterView.INVALID_POSITION) {
				m_flow.update(true);
			}
			setNdefPushMessage(getUri(m_tag, null));
			setShareData(null);
			setupAdvert(R.id.banner, null, null, false);
		}
		ListView list = (ListView) findViewById(R.id.list);
		// The side list's selection is kept in step with the slider.
		setSelection(list, position);

		if (m_tag.id != -1002) {
			m_adapter.updateComments();
		}
		// While speaking, the speak case is run again, so speech moves on to the newly shown
		// article.
		if (isSpeaking()) {
			onClick(R.id.speak);
		}
	}

	/**
	 * Moves the slider only when the index differs, then collapses an expanded list in portrait,
	 * as EXPAND does on touch.
	 */
	public void setCurrentIndex(int index) {
		ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
		if (slider.getCurrentViewIndex() != index) {
			slider.setCurrentView(index);
		}
		if (!isLandscape() && isListExpanded()) {
			setListExpand(false, EXPAND_DURATION);
		}
	}

	/**
	 * Scrolls only when the selection changes. A row at or above the first visible one goes to the
	 * top; a row at or past the last visible one is placed using the first child's height as its
	 * height, so with height 800 and a 100-pixel child it sits at offset 700; any other row keeps
	 * its current top.
	 */
	private void setSelection(ListView list, int position) {
		FlowAdapter adapter = (FlowAdapter) list.getAdapter();
		if (adapter.getSelectedItemPosition() != position) {
			adapter.setSelection(position);
			if (position <= list.getFirstVisiblePosition()) {
				list.setSelectionFromTop(position, 0);
			} else if (position >= list.getLastVisiblePosition()) {
				int y = list.getHeight();
				View view = list.getChildAt(0);
				list.setSelectionFromTop(position, y - (view != null ? view.getHeight() : 0));
			} else {
				View view = list.getChildAt(position - list.getFirstVisiblePosition());
				list.setSelectionFromTop(position, view.getTop());
			}
		}
	}

	@Override
	protected void onFontSizeChanged() {
		// A font size change redraws the flow through touch.
		m_flow.touch(true);
	}

	@Override
	public boolean onNavigateUp() {
		navigateUp(false);
		return true;
	}

	private void navigateUp(boolean back) {
		// Back returns to the caller when started for a result; the split view with mag goes up to
		// this tag's flow, and anything else goes up to home.
		if (back && getCallingActivity() != null) {
			finish();
		} else if (isNews() && isMagEnabled()) {
			navigateUpTo(FlowActivity.class, m_tag);
		} else {
			navigateUpTo(HomeActivity.class);
		}
	}

	@Override
	protected void onCreateMenuItems(Menu menu) {
		// Flow-level items appear outside the split view, or in it only while the list is
		// expanded.
		if (!isNews() || isListExpanded()) {
			// The filter submenu is only offered while the flow still shows m_tag rather than a
			// section tag; the checked values 1, 2, 3 and 257 match the onClick cases.
			if (m_tag.isFilterable() && m_flow.getTag() == m_tag) {
				SubMenu submenu = addSubMenu(menu, R.id.filter_by, R.string.filter_by);
				addCheckableMenuItem(submenu, R.id.filter_by_date, R.string.filter_by_date, m_index == 1);
				addCheckableMenuItem(submenu, R.id.filter_by_rate, R.string.filter_by_rate, m_index == 2);
				if (TagNav.isEnabled(this) && TagNav.isTrained(this)) {
					addCheckableMenuItem(submenu, R.id.filter_by_interest, R.string.filter_by_interest, m_index == 3);
				}
				if (!m_tag.isVideos()) {
					addCheckableMenuItem(submenu, R.id.filter_by_video, R.string.filter_by_video, m_index == 257);
				}
				submenu.setGroupCheckable(1, true, true);
			}
			// && binds tighter than ||, so a favorite qualifies only if it is not fake, while
			// notifiable and breaking-news tags always qualify.
			if (m_tag.isNotifiable() || isBreakingNews(m_tag) || isFavorite(m_tag) && !m_tag.isFake()) {
				addCheckableMenuItem(menu, R.id.notifs, R.string.options_notifs, hasNotifications(m_tag));
			}
			if (m_tag.isExtendable() && API.getLinks(this, null).size() > 0) {
				addMenuItem(menu, R.id.extend, R.string.options_extend);
			}
			if (m_tag.isRSS()) {
				addCheckableMenuItem(menu, R.id.gallery, R.string.options_gallery, m_tag.isGallery());
			}
			if (m_tag.isOfflinable() && HttpClient.isConnected(this)) {
				addMenuItem(menu, R.id.offline, R.string.options_offline);
			}
		}
		if (isNews() && m_news != null) {
			if (m_news.isSaveable()) {
				if (m_tag.id != -1002) {
					addMenuItem(menu, R.id.save, R.string.options_save);
				} else {
					addMenuItem(menu, R.id.delete, R.string.options_delete);
				}
			}
			if (!isSpeaking()) {
				addMenuItem(menu, R.id.speak, R.string.options_speak);
			} else {
				addMenuItem(menu, R.id.stop, R.string.options_stop);
			}
			if (m_news.isLinkifiable() && !isChina()) {
				addCheckableMenuItem(menu, R.id.links, R.string.options_links, hasLinks());
			}
		}
		if (!isGallery() && (!isChild() || isWhiteByDefault())) {
			addCheckableMenuItem(menu, R.id.night, R.string.options_night, isNightMode());
		}
		if (isNews() || isMag()) {
			addMenuItem(menu, R.id.fonts, R.string.options_fonts);
		}
		if (isNews() && m_news != null) {
			Provider provider = getProvider(m_news.provId);
			if (provider != null && provider.isFilterable() && m_tag.id != -1002) {
				MenuItem item = addCheckableMenuItem(menu, R.id.filter, R.string.options_filter, isFiltered(provider));
				// The item's title is used as a format string and filled in with the provider
				// name.
				item.setTitle(String.format(item.getTitle().toString(), m_news.provName));
			}
			SharedPreferences preferences = getSharedPreferences();
			// The push item only appears when the "debug" shared preference is set.
			boolean DEBUG = preferences.getBoolean("debug", false);
			if (DEBUG && m_news.isPushable()) {
				addMenuItem(menu, R.id.push, R.string.tag_breaking_news);
			}
		}
		if (!isPremium() && m_tag.isAdvertisable()) {
			addMenuItem(menu, R.id.report, R.string.options_report);
		}
		addMenuItem(menu, R.id.help, R.string.options_help);
	}

	@Override
	protected boolean onClick(int id) {
		switch (id) {
		case R.id.comments:
			if (m_news != null) {
				showComments(m_news, m_adapter);
			}
			return true;
		case R.id.delete:
			if (m_news != null) {
				Stats.onDeleteNews(m_news);
				makeToast(getString(R.string.news_deleted));
				deleteNews(m_news);
			}
			return true;
		case R.id.extend:
			showExtend(m_tag);
			return true;
		case R.id.favorite:
			if (!isFavorite(m_tag)) {
				addFavorite(m_tag);

				Stats.onAddFavorite(m_tag, "topic");
				makeToast(getString(R.string.favorite_added));
			} else {
				removeFavorite(m_tag);

				Stats.onRemoveFavorite(m_tag, "topic");
				makeToast(getString(R.string.favorite_removed));
			}
			setActionBarButtonChecked(R.id.favorite, isFavorite(m_tag));
			return true;
		case R.id.filter:
			if (m_news != null) {
				Provider provider = getProvider(m_news.provId);
				// Toggles the provider: a filtered provider is selected again, otherwise it is
				// unselected; the resulting filter is then sent to API.
				if (isFiltered(provider)) {
					selectProvider(provider);

					Stats.onSelectProvider(provider, "article");
					makeToast(getString(R.string.provider_selected, m_news.provName));
				} else {
					unselectProvider(provider);

					Stats.onUnselectProvider(provider, "article");
					makeToast(getString(R.string.provider_unselected, m_news.provName));
				}
				API.updateFilter(this, getFilter());
			}
			return true;
		case R.id.filter_by_video:
			setFilter(257);
			return true;
		case R.id.filter_by_date:
			setFilter(1);
			return true;
		case R.id.filter_by_rate:
			setFilter(2);
			return true;
		case R.id.filter_by_interest:
			setFilter(3);
			return true;
		case R.id.fonts:
			showFontChooser();
			return true;
		case R.id.gallery:
			setGallery(m_tag, !m_tag.isGallery());
			// The layout depends on isGallery, so the activity is recreated to rebuild it.
			recreate();
			return true;
		case R.id.help:
			startActivity(HelpActivity.class);
			return true;
		case R.id.links:
			setLinks(!hasLinks());
			return true;
		case R.id.night:
			setNightMode(!isNightMode());
			return true;
		case R.id.notifs:
			if (!hasNotifications(m_tag)) {
				setNotifications(m_tag, true);

				Stats.onActivateNotification(m_tag, "topic");
				makeToast(getString(R.string.notif_added));
			} else {
				setNotifications(m_tag, false);

				Stats.onDesactivateNotification(m_tag, "topic");
				makeToast(getString(R.string.notif_removed));
			}
			return true;
		case R.id.offline:
			Offline.saveFlow(this, m_tag);
			return true;
		case R.id.push:
			if (m_news != null) {
				pushNews(m_news);
			}
			return true;
		case R.id.rate:
			if (m_news != null) {
				showMoods(m_news);
			}
			return true;
		case R.id.report:
			HelpActivity.showConversation(this, isNews() ? "article" : isGallery() ? "gallery" : isMag() ? "mag" : "list");
			return true;
		case R.id.save:
			if (m_news != null) {
				saveNews(m_news);

				Stats.onSaveNews(m_news);
				makeToast(getString(R.string.news_saved));
			}
			return true;
		case R.id.share:
			if (m_news != null) {
				startActivity(ShareActivity.class, m_news);
			}
			return true;
		case R.id.slideshow:
			startActivity(SlideShowActivity.class, m_tag);
			return true;
		case R.id.speak:
			if (m_news != null) {
				speak(m_news.title + "\n\n" + Html.stripHtml(m_news.desc), API.getLocale());
			}
			return true;
		case R.id.stop:
			if (m_news != null) {
				stop();
			}
			return true;
		case R.id.tags:
			startActivity(CloudActivity.class, m_tag);
			return true;
		case R.id.image:
			if (m_news != null) {
				if (m_news.isVideo()) {
					startActivity(VideoActivity.class, new Object[] { m_tag, m_index, m_news });
				} else {
					startActivity(GalleryActivity.class, new Object[] { m_news, m_tag, 0 });
				}
			}
			return true;
		case R.id.crouton:
			hideCrouton();
			// Dismissing records which croutons were seen, according to the tag kind, for
			// onSavePreferences.
			if (m_tag.id == -1015) {
				m_crouton = true;
			}
			if (m_tag.isRSS()) {
				m_rss = true;
			}
			return true;
		case R.id.more:
			if (m_news != null) {
				Stats.onOpenLink(m_news);
				platformRequest(m_news.link);
			}
			return true;
		case R.id.expand:
			setListExpand(!isListExpanded(), EXPAND_DURATION);
			return true;
		case R.id.expand2:
			setHomeExpand(!isHomeExpanded(), SLIDE_DURATION);
			return true;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// In the split view, back first closes an open home panel before navigating.
		if (isNews() && isHomeExpanded()) {
			setHomeExpand(false, SLIDE_DURATION);
		} else {
			navigateUp(true);
		}
	}

	@Override
	public void onSearchPressed() {
		startActivity(SearchActivity.class);
	}

	@Override
	public void onNewsSaved(News news) {
		// Only tag -1002 tracks saves and deletes: the count changes and the item is added to or
		// removed from the list adapter and, in the split view, the article adapter too.
		if (m_tag.id == -1002) {
			m_tag.count++;

			m_flow.m_adapter.add(news);
			if (m_adapter != null) {
				m_adapter.add(news);
			}
		}
	}

	@Override
	public void onNewsDeleted(News news) {
		if (m_tag.id == -1002) {
			m_tag.count--;

			m_flow.m_adapter.remove(news);
			if (m_adapter != null) {
				m_adapter.remove(news);
			}
		}
	}

	@Override
	public void onNewsRated(News news, int rate) {
		// Copies the new ratings onto the first item with the same id.
		for (News item : m_flow.getItems()) {
			if (item != null && item.id == news.id) {
				item.ratings = news.ratings;
				item.rates = news.rates;
				break;
			}
		}
		if (isNews() && news.type != 1) {
			// In the split view, items whose type is not 1 force a redraw so the mood display
			// updates.
			m_flow.touch(false); // force mood refresh
		}
	}

	@Override
	public void onNewsUnrated(News news, int rate) {
		onNewsRated(news, rate);
	}

	@Override
	protected Object onRetainInstanceState() {
		// The items retained here are read back by getRetainedInstanceState in onCreate; an empty
		// flow retains nothing.
		return m_flow != null && m_flow.getCount() > 0 ? m_flow.getItems() : null;
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		state.putInt("count", m_tag.count);
		state.putInt("currentFilter", m_index);
		state.putInt("currentTab", ((SliderTabStrip) findViewById(R.id.tabs)).getCurrentTab());
		ListView list = (ListView) findViewById(R.id.list);
		list.onSaveInstanceState(state);

		ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
		// currentIndex is only written when a slider exists, so onCreate falls back to -1.
		if (slider != null) {
			state.putInt("currentIndex", slider.getCurrentViewIndex());
		}
		// 0 is stored when no article is shown, the same default onCreate uses for "no current
		// id".
		state.putInt("currentId", m_news != null ? m_news.id : 0);
		state.putInt("currentPage", ((Workspace) findViewById(R.id.workspace)).getCurrentPageIndex());

		if (isNews()) {
			state.putBoolean("expand", isListExpanded());
		}
		if (isNews()) {
			state.putBoolean("expand2", isHomeExpanded());
		}
		super.onSaveInstanceState(state);
	}

	@Override
	protected void onSavePreferences(SharedPreferences.Editor editor) {
		// "expand" is also written to preferences, and onCreate reads it from there when mag is
		// enabled and there is no Bundle.
		if (isNews()) {
			editor.putBoolean("expand", isListExpanded());
		}
		if (isNews()) {
			editor.putBoolean("tutorial", m_tutorial);
		}
		// Each flag is saved only in the mode that read it in onCreate, so a default value from
		// another mode does not overwrite it.
		if (isList() && !isNews() || isMag()) {
			editor.putBoolean("tutorial2", m_tutorial2);
		}
		if (isList() && !isNews() || isMag()) {
			editor.putBoolean("trained", m_trained);
		}
		if (isList() && !isNews() || isMag()) {
			editor.putBoolean("crouton", m_crouton);
		}
		if (isList() && !isNews() || isMag()) {
			editor.putBoolean("rss", m_rss);
		}
		super.onSavePreferences(editor);
	}
}

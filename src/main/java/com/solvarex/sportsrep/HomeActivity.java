/*
 * Shows the home screen of favorite tags, as a grid on phones or a paged workspace on tablets,
 * loaded and drawn by a HomeTask. It also hosts an embedded FlowActivity in a drawer through a
 * LocalActivityManager. The embedded activity is created lazily when the drawer slides or opens,
 * and paused when the drawer closes. It is destroyed on onPause with the drawer closed, or on
 * onDestroy, and its saved state travels across recreation in a Bundle. One-time prompt flags, an
 * encoded monthly bounce counter, an edit count and the last featured tag are read from
 * preferences in onCreate and written back in onSavePreferences. After tag updates arrive,
 * onUpdate may bounce the drawer and shows at most one prompt from a fixed priority chain.
 */
package com.solvarex.sportsrep;

import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.content.res.ResourcesUtils;
import android.ext.net.HttpClient;
import android.ext.os.AsyncTask;
import android.ext.util.Log;
import android.ext.widget.ArrayAdapter;
import android.ext.widget.DialogAdapter;
import android.ext.widget.DrawerLayout;
import android.ext.widget.GridView;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.Workspace;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.sportsrep.adapters.TagsGridAdapter;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Provider;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.offline.Offline;
import com.solvarex.sportsrep.stats.Stats;
import com.solvarex.sportsrep.tagnav.TagNav;
import com.solvarex.sportsrep.tasks.HomeTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class HomeActivity extends BaseActivity implements DrawerLayout.DrawerListener, GridView.OnItemUpdatedListener, Workspace.OnItemUpdatedListener, BaseActivity.TagsObserver {
	/**
	 * Key under which the embedded activity is registered; startActivity, getActivity and
	 * destroyActivity must all use the same key.
	 */
	private static final String ACTIVITY_ID = "digest";
	
	/**
	 * Delay in milliseconds between preloading the embedded activity and bouncing the drawer in
	 * bounce().
	 */
	private static final int BOUNCE_DELAY = 2000;
	
	/**
	 * Embedded drawer activity, null whenever it has not been created or was destroyed; lifecycle
	 * calls are forwarded only while it exists.
	 */
	private BaseActivity m_activity;
	private HomeTask m_home;
	
	private boolean m_rate;
	private boolean m_tutorial;
	private boolean m_trained;
	private boolean m_warning;	
	/**
	 * Last featured tag id considered by addTag, persisted so the same suggestion is not offered
	 * again.
	 */
	private int m_featured;
	/**
	 * Count of edit sessions, raised at most once per activity instance through m_edited.
	 */
	private int m_edit;
	/**
	 * Encoded as month key times 1000 plus bounces this month; see setNbBounces and getNbBounces.
	 */
	private int m_bounce;
	
    private LocalActivityManager m_manager;
    /**
     * Saved embedded-activity state from savedState, consumed and cleared by the first
     * startActivity.
     */
    private Bundle m_state;
    
    /**
     * Set once the drawer has been opened; stops any further bounce for this session and month.
     */
    private boolean m_opened;
    private boolean m_edited;
    /**
     * Pending tag reset, deferred until onResume calls m_home.reset().
     */
    private boolean m_reset;
    /**
     * True once onUpdate has run since the last resume, so it runs at most once per resume.
     */
    private boolean m_updated;
    /**
     * Requests a forced HomeTask refresh on the next resume or tag update.
     */
    private boolean m_refresh;
	
    /**
     * m_bounced limits bounces to one per session; m_bouncing marks a bounce in progress until the
     * drawer next closes.
     */
    private boolean m_bounced;
    private boolean m_bouncing = false;

    @Override
	protected void onCreate(Bundle savedState, Object[] args) {
    	boolean opened = false;
    	if (args.length > 0) {
    		// A first argument of "digest" asks for the drawer to start open; saved state below
    		// overrides it.
    		opened = ((String)args[0]).equals("digest");
    	}
    	
    	int currentPage = 0;
    	
        ArrayList<Tag> tags = null;
		if (savedState != null) {
			// Tags retained by onRetainInstanceState; when present, HomeTask reuses them and is
			// not executed again.
			tags = (ArrayList<Tag>)getRetainedInstanceState();
			currentPage = savedState.getInt("currentPage");
			opened = savedState.getBoolean("opened");
			m_state = savedState.getBundle("state");
		}
        
		// The theme must be set before setContentView to affect the inflated layout.
		if (isNightMode() && isWhiteByDefault()) {
			setTheme(R.style.Theme_Black);
		}
		
        setContentView(R.layout.home);
                
		SharedPreferences settings = getPreferences();
		m_rate = settings.getBoolean("rate", false);
		m_tutorial = settings.getBoolean("tutorial", false);
		m_trained = settings.getBoolean("trained", false);
		m_warning = settings.getBoolean("warning", false);
		m_bounce = settings.getInt("bounce", 0);
		m_edit = settings.getInt("edit", 0);
		m_featured = settings.getInt("featured", 0);
		
		setActionBarLogo(R.drawable.logo, R.drawable.logo_inverse);
		
		setActionBarButton(R.id.search, 1, R.string.options_search, R.drawable.ic_btn_search, false);
		setActionBarButton(R.id.profile, 2, R.string.options_profile, R.drawable.ic_btn_profile, false);
		setActionBarButton(R.id.digest, 3, R.string.options_digest, R.drawable.ic_btn_digest, false);
		
		if (isNightMode() && isWhiteByDefault()) {
			setWindowBackground(ResourcesUtils.getDrawable(this, android.R.attr.windowBackground));
		}
		
		if (!isTablet()) {
			setActionBarButtonVisibility(R.id.digest, false);
		}
		
		// 1: paged workspace on tablets, 0: grid on phones
		int viewType = isTablet() ? 1 : 0;
		
		m_home = new HomeTask(this, tags, viewType);
		if (tags == null) {
			m_home.execute();
		}
		
		// Only the tablet workspace restores its page; the phone grid has no page.
		if (viewType == 1) {
	    	Workspace workspace = (Workspace)findViewById(R.id.workspace_);
	    	workspace.setCurrentPage(currentPage);
		}
		
		// The drawer listener is attached before openDrawer or closeDrawer, so those calls can
		// reach onDrawerOpened or onDrawerClosed.
		setupDrawer();
		if (opened) {
			openDrawer();
		}
		else {
			closeDrawer();
		}
				
		// Both this activity and HomeTask observe tag changes; both are unregistered in onDestroy.
		registerTagsObserver(this);
		registerTagsObserver(m_home);
		
    	checkProviders();
		
		if (!isTablet()) setupAdvert(R.id.banner, API.getAdverts(this, "BottomHome"), null, true);
	}
    
    @Override
    protected void onRestart(Object[] args) {
    	// A "reset" argument reloads the prompt flags and clears the session flags as on a fresh
    	// start; m_edit and m_featured keep their values, and m_reset makes onResume reset the tag
    	// list.
    	boolean reset = false;
    	if (args.length > 0) {
    		reset = ((String)args[0]).equals("reset");
    	}

    	if (reset) {
  			SharedPreferences settings = getPreferences();
  			m_rate = settings.getBoolean("rate", false);
  			m_tutorial = settings.getBoolean("tutorial", false);
  			m_trained = settings.getBoolean("trained", false);
  			m_warning = settings.getBoolean("warning", false);
  			m_bounce = settings.getInt("bounce", 0);
  			m_opened = false;
  			m_bounced = false;
  			m_updated = false;
  			m_refresh = false;
  			m_reset = true;
  			
  			checkProviders();
  			
  			if (!isTablet()) setupAdvert(R.id.banner, API.getAdverts(this, "BottomHome"), null, true);
    	}
    }

	@Override
	protected void onPause() {
		// With the drawer closed the embedded activity is destroyed outright; with it open it is
		// only paused, so it can resume in place.
		if (!isDrawerOpened()) {
			stopActivity();
		}
		else {
			getLocalActivityManager().dispatchPause(isFinishing());
		}
		super.onPause();
	}
    
	@Override
	protected void onResume(boolean restored) {
		super.onResume(restored);
		
		if (m_home != null) {
			// Reset runs before touch and refresh so the refresh works on the reset list;
			// m_updated is cleared so the next onTagUpdated may run onUpdate again.
			if (m_reset) {
				m_home.reset();
				m_reset = false;
			}
			m_home.touch();
			m_updated = false;
			m_home.refresh(m_refresh);
			m_refresh = false;
		}
		// Home stats are counted only when the home screen itself is visible; otherwise resume is
		// forwarded to the embedded activity.
		if (!isDrawerOpened()) {
			Stats.onOpenHome();
		}
		else {
			getLocalActivityManager().dispatchResume();
		}
	}
	
    @Override
    protected void onStop() {
    	if (m_home != null) {
    		m_home.recycle();
    	}
    	if (isDrawerOpened()) {
    		getLocalActivityManager().dispatchStop();
    	}
		super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	unregisterTagsObserver(this);
		unregisterTagsObserver(m_home);
		
		// The task is cancelled and dropped before the embedded activity is destroyed.
		if (m_home != null) {
			m_home.cancel();
			m_home = null;
		}
		stopActivity();
		super.onDestroy();
    }
	
    private LocalActivityManager getLocalActivityManager() {
		if (m_manager == null) {
			// Created lazily; the false argument puts the manager in multiple-activity mode.
			m_manager = new LocalActivityManager(this, false);
		}
	    return m_manager;
    }
    
    private void startActivity() {
    	// Creates the embedded flow for tag -1015 only once; dispatchCreate must come before
    	// startActivity so the restored m_state applies, and clearing m_state keeps later restarts
    	// fresh. The window's decor view is then placed into the drawer frame.
    	if (m_activity == null) {
    		Intent intent = new Intent(this, FlowActivity.class);
    		intent.putExtra("arg0", Tag.makeTag(this, -1015, null, null));
    		intent.putExtra("caller", getComponentName());
    		getLocalActivityManager().dispatchCreate(m_state);
    		m_state = null;
    		Window window = getLocalActivityManager().startActivity(ACTIVITY_ID, intent);
    		m_activity = (BaseActivity)getLocalActivityManager().getActivity(ACTIVITY_ID);
    		getLocalActivityManager().dispatchResume();
			FrameLayout drawer = (FrameLayout)findViewById(R.id.drawer);
			if (window != null) {
				drawer.addView(window.getDecorView());
			}
    	}
    }
    
    private void pauseActivity() {
    	// Pauses and stops only a running embedded activity; resumeActivity below undoes this only
    	// when it is paused.
    	if (m_activity != null && !m_activity.isPaused()) {
    		getLocalActivityManager().dispatchPause(false);
    		getLocalActivityManager().dispatchStop();
    	}
    }
    
    private void resumeActivity() {
    	if (m_activity != null && m_activity.isPaused()) {
    		getLocalActivityManager().dispatchResume();
    	}
    }
    
    private void stopActivity() {
    	if (m_activity != null) {
			// Destroys with finishing set, then empties the drawer frame so a later startActivity
			// can add a fresh decor view.
			getLocalActivityManager().destroyActivity(ACTIVITY_ID, true);
    		m_activity = null;
			FrameLayout drawer = (FrameLayout)findViewById(R.id.drawer);
			drawer.removeAllViews();
    	}
    }

    private Bundle saveInstanceState() {
    	// Null when no embedded activity exists, so after recreation startActivity dispatches
    	// create with null state.
    	return m_activity != null ? getLocalActivityManager().saveInstanceState() : null;
    }

	private void setupDrawer() {
		DrawerLayout layout = (DrawerLayout)findViewById(R.id.layout);
		// The drawer comes from the bottom on tablets and from the left on phones.
		layout.setGravity(isTablet() ? Gravity.BOTTOM : Gravity.LEFT);
		layout.setDrawerListener(this);
	}

	private void openDrawer() {
		DrawerLayout layout = (DrawerLayout)findViewById(R.id.layout);
		layout.openDrawer();
	}

	private void bounceDrawer() {
		DrawerLayout layout = (DrawerLayout)findViewById(R.id.layout);
		layout.bounceDrawer();
	}

	private void closeDrawer() {
		DrawerLayout layout = (DrawerLayout)findViewById(R.id.layout);
		layout.closeDrawer();
	}

	private boolean isDrawerOpened() {
		DrawerLayout layout = (DrawerLayout)findViewById(R.id.layout);
		return layout.isDrawerOpen();
	}
	
	@Override
	public void onDrawerSlide(float slideOffset) {
		// Sliding starts or resumes the embedded activity so its content is ready while dragged;
		// bounce() calls this with 0 to preload it.
		if (m_activity == null) {
			startActivity();
		}
		else {
			resumeActivity();
		}
	}

	@Override
	public void onDrawerOpened() {
		if (m_activity == null) {
			startActivity();
		}
		else {
			resumeActivity();
		}
		
		// While the drawer covers the home screen, the title shows the update time and all three
		// action buttons are hidden.
		setActionBarTitle(getString(R.string.tag_digest), getUpdateTime());

		setActionBarButtonVisibility(R.id.search, false);
		setActionBarButtonVisibility(R.id.profile, false);
		setActionBarButtonVisibility(R.id.digest, false);
				
		// Marks the drawer as found by the user, which also blocks bounces for the rest of the
		// month.
		notifyOpened();
	}

	@Override
	public void onDrawerClosed() {
		if (m_activity != null) {
			pauseActivity();
			// Closing at the end of a bounce is not a visit by the user, so it is kept out of the
			// home stats.
			if (!isBouncing()) {
				Stats.onOpenHome();
			}
		}
		
		setActionBarLogo(R.drawable.logo, R.drawable.logo_inverse);
		
		setActionBarButtonVisibility(R.id.search, true);
		setActionBarButtonVisibility(R.id.profile, true);
		// The digest button comes back only on tablets, matching onCreate.
		setActionBarButtonVisibility(R.id.digest, isTablet());
		
		// Any close ends the bouncing state.
		notifyBounced();
	}

	@Override
    public void onItemUpdated(ViewGroup parent, View child, int position, long id) {
		// Counts one edit per activity instance, the first time an item update arrives while its
		// container is in edit mode.
		if (!m_edited && parent.isInEditMode()) {
			m_edit++;
			m_edited = true;
		}
		TagsGridAdapter adapter = (TagsGridAdapter)getAdapter(parent);
		adapter.onItemUpdated(parent, child, position, id);
    }
	
	private ArrayAdapter getAdapter(ViewGroup parent) {
		// Resolves the adapter of either container type; onItemUpdated expects it to be a
		// TagsGridAdapter.
		return parent instanceof android.ext.widget.GridView ? ((android.ext.widget.GridView)parent).getAdapter() : parent instanceof Workspace ? ((Workspace)parent).getAdapter() : null;
	}
	
    private void checkProviders() {
		new AsyncTask<ArrayList<Provider>>(this) {
			@Override
			protected void doInBackground() throws Exception {
				try {
					// Providers are fetched and sorted by name in the background; any error is
					// logged and no dialog appears.
					ArrayList<Provider> providers = API.getProviders(HomeActivity.this, false);
					Collections.sort(providers, Provider.ORDER_BY_NAME);
					publishProgress(providers);
				}
				catch (Exception e) {
					Log.e(e);
				}
			}

			@Override
			protected void onProgressUpdate(ArrayList<Provider> result) {
				// Skipped after destruction; only providers not already in the filter are kept, so
				// the dialog lists only new ones.
				if (!HomeActivity.this.isDestroyed()) {
					ArrayList<Provider> providers = new ArrayList<Provider>();
					for (Provider provider : result) {
						if (!HomeActivity.this.getFilter().contains(provider)) {
							providers.add(provider);
						}
					}
					HomeActivity.this.updateFilter(providers);
				}
			}

		}.execute();
    }
	
    private void updateFilter(final ArrayList<Provider> providers) {
    	// With no new providers, no dialog is shown.
    	if (providers.size() > 0) {
    		final ProvidersAdapter adapter = new ProvidersAdapter(this, providers);
    		AlertDialog dlg = new AlertDialog.Builder(this)
    		    .setTitle(getString(R.string.dialog_providers_title))
    	        .setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int whichButton) {
    					Provider provider = (Provider)adapter.getItem(whichButton);
    					provider.filter = !provider.filter;
    					adapter.notifyDataSetChanged();
    				}
    			})
    		    .setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    				}
    			})
    			.create();
    		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					HomeActivity.this.saveFilter(providers);
				}
			});
    		showDialog(dlg, "new providers");
    	}
    }
	
    private static class ProvidersAdapter extends DialogAdapter<Provider> {
		public ProvidersAdapter(Context context, ArrayList<Provider> providers) {
			super(context, R.layout.provider_item, providers);
		}
		
		@Override
		protected void populateView(int position, View view, Provider provider) {
			ImageView icon = (ImageView)view.findViewById(R.id.icon);
			ImageViewUtils.setImageBitmap(icon, API.getProviderIconUrl(this.getContext(), provider.id, 40));
			
			TextView name = (TextView)view.findViewById(R.id.name);
			name.setText(provider.name);
			name.setCompoundDrawablesWithIntrinsicBounds(0, 0, provider.new_ ? R.drawable.new_ : 0, 0);
			
			TextView desc = (TextView)view.findViewById(R.id.desc);			
			desc.setText(provider.desc);

			CheckedTextView check = (CheckedTextView)view.findViewById(R.id.check);
			// Checked means the provider is not filtered out.
			check.setChecked(!provider.filter);
		}
    }
	
    private void saveFilter(ArrayList<Provider> providers) {
    	// A provider left unfiltered is selected, a filtered one unselected, each logged under
    	// "new providers"; the whole filter is then sent to the API.
    	for (Provider provider : providers) {
    		if (!provider.filter) {
    			selectProvider(provider);
    			Stats.onSelectProvider(provider, "new providers");
    		}
    		else {
    			unselectProvider(provider);
    			Stats.onUnselectProvider(provider, "new providers");
    		}
    	}
    	API.updateFilter(this, getFilter());
    }
    
    private void resetFavorites() {
		// The reset runs only after the user confirms.
		showConfirmationMessage(getString(R.string.reset_favorites), new Runnable() {
			@Override
			public void run() {
				resetFavorites(true);
			}
		});
    }
    
	@Override
	public boolean onNavigateUp() {
		navigateUp(false);
		return true;
	}

	private void navigateUp(boolean finish) {
		// Up only closes an open drawer; back also finishes the activity, but only when the drawer
		// is already closed.
		if (isDrawerOpened()) {
			closeDrawer();
		}
		else if (finish) {
			Stats.onCloseSession();
			finish();
		}
	}
	
	@Override
    protected void onCreateMenuItems(Menu menu) {
		// While the drawer is open the menu comes from the embedded activity; on API 14 and up the
		// first child of its decor view loses its padding first.
		if (isDrawerOpened()) {
			if (m_activity != null) {
				if (API_LEVEL >= 14) {	
					ViewGroup decor = (ViewGroup)m_activity.getWindow().getDecorView();
					decor.getChildAt(0).setPadding(0, 0, 0, 0);
				}
				m_activity.onCreateMenuItems(menu);
			}
		}
		else {
			if (!isTablet()) {
				addMenuItem(menu, R.id.digest, R.string.options_digest);
			}
			addMenuItem(menu, R.id.edit, R.string.options_edit);
			addMenuItem(menu, R.id.reset, R.string.options_reset);
			if (HttpClient.isConnected(this)) {
				addMenuItem(menu, R.id.offline, R.string.options_offline);
			}
			if (isWhiteByDefault()) {
				addCheckableMenuItem(menu, R.id.night, R.string.options_night, isNightMode());
			}
			addMenuItem(menu, R.id.settings, R.string.options_settings);
			addMenuItem(menu, R.id.help, R.string.options_help);
		}
    }

	@Override
	protected boolean onClick(int id) {
		boolean handled = false;
		if (isDrawerOpened()) {
			if (m_activity != null) {
				handled = m_activity.onClick(id);
			}
		}
		else {
			switch (id) {
				case R.id.offline:
					// The clone keeps sorting and inserting off the stored favorites. The digest
					// tag -1015 goes first, then the fake favorites, then the sorted favorites;
					// favorites B and A with one fake F give -1015, F, A, B.
					ArrayList<Tag> favorites = (ArrayList<Tag>)getFavorites().clone();
					Collections.sort(favorites, Tag.ORDER_BY_NAME);
					favorites.add(0, Tag.makeTag(this, -1015, null, null));
					favorites.addAll(1, getFakeFavorites());
					Offline.saveFlows(this, favorites);
					handled = true;
					break;
				case R.id.settings:
					// Set so the home list refreshes on return from settings.
					m_refresh = true;
					startActivity(SettingsActivity.class);
					handled = true;
					break;
				case R.id.night:
					// handled serves briefly as the new night mode value; the result is still
					// true.
					handled = !isNightMode();
					setNightMode(handled);
					handled = true;
					break;
				case R.id.help:
					m_refresh = true;
					startActivity(HelpActivity.class);
					handled = true;
					break;
				case R.id.profile:
					startActivity(ProfileActivity.class);
					handled = true;
					break;
				case R.id.search:
					startActivity(SearchActivity.class);
					handled = true;
					break;
				case R.id.digest:
					openDrawer();
					handled = true;
					break;
				case R.id.edit:
					startActivity(TutorialActivity.class, 0);
					handled = true;
					break;
				case R.id.reset:
					resetFavorites();
					Stats.onResetHome();
					handled = true;
					break;
			}
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		navigateUp(true);
	}
	
	@Override
	public void onSearchPressed() {
		startActivity(SearchActivity.class);
	}
	
	@Override
	public void onTagAdded(Tag tag) {
		// A new tag with no flow, or an empty first title, has no content yet, so a refresh is
		// requested on the next update.
		if (tag.flow.size() == 0 || tag.flow.get(0).title.equals("")) {
			m_refresh = true;
		}
	}
	
	@Override
	public void onTagUpdated(Tag tag) {
		// Runs the refresh deferred by onTagAdded; onUpdate runs only when visible with the drawer
		// closed, and once per resume.
		if (m_refresh) {
			m_home.refresh(true);
			m_refresh = false;
		}
		if (!isPaused() && !isDrawerOpened() && !m_updated) {
			onUpdate();
			m_updated = true;
		}
	}

	@Override
	public void onTagRemoved(Tag tag) {
		// Do Nothing
	}

	@Override
	public void onTagsReset() {
		// While paused, the reset waits for onResume, and a pending refresh is dropped.
		if (isPaused()) {
			m_refresh = false;
			m_reset = true;
		}
		else {
			m_home.reset();
		}
	}
	
	private void onUpdate() {
		// Bouncing is decided separately; then at most one prompt runs, in priority order: rating
		// when getSessionCount() equals 10, tutorial 0 from the second session on, tutorial 1 once
		// TagNav is enabled and trained, the data warning on 3G for Chinese users, else the
		// featured tag -1010 if the API has one.
		if (shouldBounce()) {
			bounce();
			notifyBouncing();
		}
		if (!m_rate && getSessionCount() == 10) {
			rateApp();
			m_rate = true;
		}
		else if (!m_tutorial && getSessionCount() >= 2) {
			startActivity(TutorialActivity.class, 0);
			m_tutorial = true;
		}
		else if (!m_trained && TagNav.isEnabled(this) && TagNav.isTrained(this)) {
			startActivity(TutorialActivity.class, 1);
			m_trained = true;
		}
		else if (!m_warning && isChinese() && HttpClient.is3G(this)) {
			showWarningMessage();
			m_warning = true;
		}
		else if (API.getTagId(-1010) != 0) {
			addTag(API.getTagId(-1010));
		}
	}
	
	private void rateApp() {
		// Shown only when the market is installed; "yes" opens the market URL from the API.
		if (isMarketInstalled(this)) {
			showDialog(new AlertDialog.Builder(this)
            	.setTitle(getString(R.string.dialog_rate_app_title))
            	.setMessage(getString(R.string.rate_app, getAppName()))
            	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						platformRequest(API.getUrl("market"));
					}
				})
			    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
            	.create(), "rate app");
		}
	}
	
	/**
	 * Month key of year times 100 plus the zero-based Calendar.MONTH, so the key changes every
	 * month; times 1000 it still fits in an int for four-digit years.
	 */
	private static int MONTHS() {
		Calendar cal = Calendar.getInstance();
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		return year * 100 + month;
	}
	
	private void setNbBounces(int val) {
		// The count takes the low three digits, so val must stay within 0 to 999.
		m_bounce = MONTHS() * 1000 + val;
	}
	
	private int getNbBounces() {
		// A count stored under another month reads as 0, which resets the limit monthly: key K
		// with count 2 reads 2 while MONTHS() is K, and 0 once it differs.
		int months = m_bounce / 1000;
		return MONTHS() != months ? 0 : m_bounce % 1000;
	}

	private boolean shouldBounce() {
		// Bounces only if the drawer was not opened or bounced this session and fewer than three
		// bounces happened this month.
		return !m_opened && !m_bounced && getNbBounces() < 3;
	}
	
	private void notifyOpened() {
		// 999 is far above the limit of three, so no bounce follows until the month changes.
		setNbBounces(999);
		m_opened = true;
	}
	
	private void notifyBouncing() {
		setNbBounces(getNbBounces() + 1);
		m_bounced = true;
		m_bouncing = true;
	}
	
	private void notifyBounced() {
		m_bouncing = false;
	}
	
	private void bounce() {
		// The first post preloads the embedded activity at once, and the second bounces 2000 ms
		// later, giving the content time to be created; both do nothing if the activity is
		// destroyed or the user has opened the drawer.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isDestroyed() && !m_opened) {
					onDrawerSlide(0.0f);
				}
			}
		}, 0);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isDestroyed() && !m_opened) {
					bounceDrawer();
				}
			}
		}, BOUNCE_DELAY);
	}
	
	public boolean isBouncing() {
		// True from notifyBouncing until the next onDrawerClosed, unless the drawer was really
		// opened.
		return m_bouncing && !m_opened;
	}
	
    private void showWarningMessage() {
		showConfirmationMessage(getString(R.string.dialog_data_control_title),
				getString(R.string.data_control_message),new Runnable() {
					@Override
					public void run() {
						// Accepting opens AdvancedActivity and asks for a home refresh on return.
						m_refresh = true;
						startActivity(AdvancedActivity.class);
					}
				});
    }
	
	private boolean addTag(int tagId) {
		boolean added = false;
		// m_featured is updated even when the tag is already a favorite, so each featured id is
		// considered once; true is returned only when the confirmation is shown.
		if (m_featured != tagId) {
			m_featured = tagId;
			final Tag tag = Tag.makeTag(this, tagId, "", null);
			if (!isFavorite(tag)) {
				showConfirmationMessage(API.getString("featured"), new Runnable() {
					@Override
					public void run() {
						addFavorite(tag);
						Stats.onAddFavorite(tag, "suggest topic");
						m_home.refresh(true);
					}
				});
				added = true;
			}
		}
		return added;
	}
	
	@Override
	protected Object onRetainInstanceState() {
    	// Items are retained only when at least one is loaded; otherwise onCreate receives null
    	// and runs HomeTask again.
    	return m_home != null && m_home.getCount() > 0 ? m_home.getItems() : null;		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("opened", isDrawerOpened());
    	// The page index is saved here, but onCreate restores it only on tablets.
    	outState.putInt("currentPage", ((Workspace)findViewById(R.id.workspace_)).getCurrentPageIndex());
		outState.putBundle("state", saveInstanceState());
    	super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onSavePreferences(SharedPreferences.Editor editor) {
		// Persists the flags and counters under the same keys onCreate reads, so one-time prompts
		// stay shown once across restarts.
		editor.putBoolean("rate", m_rate);
		editor.putBoolean("tutorial", m_tutorial);
		editor.putBoolean("trained", m_trained);
		editor.putBoolean("warning", m_warning);
		editor.putInt("bounce", m_bounce);
		editor.putInt("edit", m_edit);
		editor.putInt("featured", m_featured);
		super.onSavePreferences(editor);
	}
}

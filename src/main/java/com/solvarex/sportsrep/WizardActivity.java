/*
 * Runs a first-launch wizard: a ViewSlider of pages with parallax text and a sliding background, a
 * grid of top tags the user can mark as favorites, and buttons to create, connect or disconnect an
 * account. On a fresh start, existing favorites are moved into DEFAULTS and cleared, and a
 * "wizard" preference is set pending. Fetched tags and DEFAULTS survive recreation through the
 * retained-instance array, and the page index survives through the Bundle. Every exit goes through
 * finish(boolean, boolean), which clears the pending flag, restores DEFAULTS if nothing was chosen
 * and reports stats.
 */
package com.solvarex.sportsrep;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.ext.content.res.ResourcesUtils;
import android.ext.graphics.filters.BlackAndWhiteColorFilter;
import android.ext.preference.Preferences;
import android.ext.text.TextUtils;
import android.ext.text.format.NumberFormat;
import android.ext.util.Log;
import android.ext.widget.ViewSlider;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvarex.sportsrep.accounts.Account;
import com.solvarex.sportsrep.accounts.AccountException;
import com.solvarex.sportsrep.accounts.AccountManager;
import com.solvarex.sportsrep.adapters.TagsGridAdapter;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.stats.Stats;
import com.solvarex.sportsrep.tasks.BaseTask;

import java.util.ArrayList;
import java.util.Comparator;

public class WizardActivity extends BaseActivity implements ViewSlider.OnScrollChangeListener, ViewSlider.OnViewChangeListener, AdapterView.OnItemClickListener {

	/**
	 * Greys out the image of each tag that is not a favorite; favorites get a null filter instead.
	 */
	private static final ColorFilter READ_FILTER = new BlackAndWhiteColorFilter();

	/**
	 * Holds the favorites that existed before the wizard, so finish() can restore them when the
	 * user picks none.
	 */
	private final ArrayList<Tag> DEFAULTS = new ArrayList<Tag>();

	/**
	 * Cached top tags, kept across recreation so rotating does not fetch them again.
	 */
	private ArrayList<Tag> m_results;
	/**
	 * Stays null if decoding the background ran out of memory; onScrollChanged checks for that.
	 */
	private SliderDrawable m_background;
	/**
	 * Id of the account button whose screen was opened (create or connect), or -1 when none is
	 * waiting; onResume consumes it.
	 */
	private int m_result = -1;
	/**
	 * Furthest page index reached; finish reports m_maxIndex + 1 as pages seen.
	 */
	private int m_maxIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] savedComponents) {
		setContentView(R.layout.wizard);

		int currentIndex = 0;

		if (savedInstanceState != null) {
			Object[] retained = (Object[]) getRetainedInstanceState();
			// Retained state can be null even with a Bundle, and then the results are fetched
			// again.
			if (retained != null) {
				m_results = (ArrayList<Tag>) retained[0];
				DEFAULTS.addAll((ArrayList<Tag>) retained[1]);
			}
			currentIndex = savedInstanceState.getInt("currentIndex");
		}

		findViewById(R.id.skip).setOnClickListener(this);
		findViewById(R.id.swipe1).setOnClickListener(this);
		findViewById(R.id.swipe2).setOnClickListener(this);
		findViewById(R.id.swipe3).setOnClickListener(this);
		findViewById(R.id.swipe4).setOnClickListener(this);
		findViewById(R.id.create).setOnClickListener(this);
		findViewById(R.id.connect).setOnClickListener(this);
		findViewById(R.id.done).setOnClickListener(this);

		// An OutOfMemoryError is swallowed, so the slider simply gets no background.
		try {
			Drawable d = getResources().getDrawable(R.drawable.wizard_background);
			m_background = new SliderDrawable(d);
		} catch (OutOfMemoryError dropped) {
		}

		ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
		slider.setBackgroundDrawable(m_background);
		slider.setOnViewChangeListener(this);
		slider.setOnScrollChangeListener(this);
		slider.setCurrentView(currentIndex);

		if (!isTablet() && isLandscape()) {
			TextView title1 = (TextView) findViewById(R.id.title1);
			title1.setText(null);
		}

		TextView message2 = (TextView) findViewById(R.id.message2);
		message2.setText(TextUtils.replaceAll(message2.getText(), "%s", getAppName()));

		TextView title3 = (TextView) findViewById(R.id.title3);
		title3.setText(TextUtils.replaceAll(title3.getText(), "%s", getString(R.string.tag_digest)));

		updateLayout(R.id.title1);
		updateLayout(R.id.title2);
		updateLayout(R.id.title3);
		updateLayout(R.id.title4);

		if (m_results == null)
			loadResults();
		else
			setResults(m_results);
		setPending(true);

		// Runs only on a fresh start; after recreation, DEFAULTS already came from retained state
		// and favorites must not be moved a second time.
		if (savedInstanceState == null) {
			DEFAULTS.addAll(getFavorites());
			getFavorites().clear();
		}

		updateStatus();
	}

	@Override
	protected void onResume(boolean restart) {
		if (m_result != -1) {
			// The result is taken from the current connection state, because the account screen is
			// opened with startActivity and returns no result.
			int resultCode = AccountManager.isConnected(this) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
			onActivityResult(m_result, resultCode);
			m_result = -1;
		}
		super.onResume(restart);
		Stats.onOpenWizard();
	}

	private void setPending(boolean pending) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean("wizard", pending);
		editor.apply();
	}

	public static boolean isPending(Context context) {
		return Preferences.getSharedPreferences(context).getBoolean("wizard", false);
	}

	/**
	 * Sets the title's parent to 60% of the usable height, and weight 0 makes that height stick;
	 * e.g. window 1000, padding 20, bar 60 gives (1000 - 40 - 60) * 60 / 100 = 540.
	 */
	private void updateLayout(int titleId) {
		int height = getWindowHeight();
		height -= getResources().getDimensionPixelSize(R.dimen.wizard_padding) * 2;
		height -= getResources().getDimensionPixelSize(R.dimen.wizard_bar_height);

		View view = (View) findViewById(titleId).getParent();
		((LinearLayout.LayoutParams) view.getLayoutParams()).height = height * 60 / 100;
		((LinearLayout.LayoutParams) view.getLayoutParams()).weight = 0;
	}

	@Override
	public int getActionBarHeight() {
		return ResourcesUtils.getDimensionPixelSize(this, R.attr.actionBarSize);
	}

	private void loadResults() {
		new BaseTask<ArrayList<Tag>>(this) {

			@Override
			protected void doInBackground() throws Exception {
				// The tags come back through publishProgress, and onProgressUpdate drops them if
				// the activity is already destroyed.
				ArrayList<Tag> results = API.getTopTags(WizardActivity.this, 7, true);
				publishProgress(results);
			}

			@Override
			protected void onProgressUpdate(ArrayList<Tag> results) {
				if (!isDestroyed()) {
					m_results = results;
					setResults(results);
				}
			}

		}.execute();
	}

	private void setResults(ArrayList<Tag> results) {
		GridView gridView = (GridView) findViewById(R.id.results);

		TagsAdapter adapter = new TagsAdapter(this, results, null);
		int spacing = adapter.getSpacing();
		int width = getWindowWidth();
		int columnWidth = adapter.getColumnWidth();
		int numColumns = adapter.getNumColumns();
		// Centres the grid, whose width is numColumns * (columnWidth + spacing) + spacing given
		// its own padding; e.g. width 720, 3 columns of 200, spacing 10 gives (720 - 630 - 10) / 2
		// = 40 per side.
		int paddingH = (width - numColumns * (columnWidth + spacing) - spacing) / 2;

		gridView.setAdapter(adapter);
		gridView.setNumColumns(adapter.getNumColumns());
		gridView.setColumnWidth(adapter.getColumnWidth());
		gridView.setHorizontalSpacing(spacing);
		gridView.setVerticalSpacing(spacing);
		gridView.setPadding(spacing, spacing, spacing, spacing);
		gridView.setOnItemClickListener(this);

		ViewGroup container = (ViewGroup) gridView.getParent();
		container.setPadding(paddingH, 0, paddingH, 0);
	}

	private String getQuantityString(Tag tag, int quantity, String arg) {
		int id = R.plurals.news;

		// Gallery is tested before videos; news is the fallback plural.
		if (tag.isGallery())
			id = R.plurals.photos;
		else if (tag.isVideos())
			id = R.plurals.videos;
		return getResources().getQuantityString(id, quantity, arg);
	}

	/**
	 * Acts only on RESULT_OK: with no favorites yet it refreshes the button and jumps to page 4,
	 * the tag grid, otherwise it goes home and finishes as logged in.
	 */
	private void onActivityResult(int requestCode, int resultCode) {
		if (resultCode == Activity.RESULT_OK) {
			if (getFavorites().size() == 0) {
				updateStatus();
				setCurrentPage(4);
			} else {
				startActivity(HomeActivity.class);
				finish(true, false);
			}
		}
	}

	/**
	 * The one button swaps its id between connect and disconnect so onClick routes it, which is
	 * why both ids are tried when finding it.
	 */
	private void updateStatus() {
		TextView button = (TextView) findViewById(R.id.connect);

		if (button == null)
			button = (TextView) findViewById(R.id.disconnect);
		if (AccountManager.isConnected(this)) {
			button.setId(R.id.disconnect);
			button.setText(getText(R.string.wizard_disconnect));
		} else {
			button.setId(R.id.connect);
			button.setText(getText(R.string.wizard_connect));
		}
	}

	private void disconnect() {
		AccountManager.disconnect(this, new AccountManager.Listener() {

			@Override
			public void onSuccess(Account account) {
				updateStatus();
			}

			@Override
			public void onFailure(AccountException e) {
				Log.e(e);
				showErrorMessage(e.getMessage(), false);
			}

		});
	}

	private void setFavorite(Tag tag, boolean like) {
		if (like) {
			addFavorite(tag);
			Stats.onAddFavorite(tag, "wizard");
		} else {
			removeFavorite(tag);
			Stats.onRemoveFavorite(tag, "wizard");
		}
	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int index, long id) {
		Tag tag = (Tag) adapterView.getItemAtPosition(index);
		CheckedTextView check = (CheckedTextView) view.findViewById(R.id.check);
		// The new state is the opposite of what the checkbox shows now, and populateView then
		// redraws the cell to match.
		setFavorite(tag, !check.isChecked());

		TagsAdapter adapter = (TagsAdapter) adapterView.getAdapter();
		adapter.populateView(view, tag);
	}

	private int getCurrentPage() {
		ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
		return slider.getCurrentViewIndex();
	}

	private void setCurrentPage(int index) {
		ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
		slider.setCurrentView(index, true);
	}

	@Override
	protected boolean onClick(int id) {
		boolean handled = true;

		switch (id) {
			case R.id.disconnect:
				disconnect();
				break;

			case R.id.create:
				// Recording m_result lets onResume check the account state when the user comes
				// back.
				startActivity(WizardAccountActivity.class, Boolean.TRUE);
				m_result = id;
				break;

			case R.id.connect:
				startActivity(WizardAccountActivity.class, Boolean.FALSE);
				m_result = id;
				break;

			// Leaves without the favorites check; finish counts zero favorites for a skip.
			case R.id.skip:
				startActivity(HomeActivity.class);
				finish(false, true);
				break;

			case R.id.swipe1:
			case R.id.swipe2:
			case R.id.swipe3:
			case R.id.swipe4:
				swipe();
				break;

			case R.id.done:
				// Done needs at least one favorite; otherwise a hint is shown and the wizard stays
				// open.
				if (getFavorites().size() > 0) {
					startActivity(HomeActivity.class);
					finish(false, false);
				} else {
					makeToast(getString(R.string.wizard_help));
				}
				break;

			default:
				// Unknown ids return false so they are not reported as handled.
				handled = false;
		}
		return handled;
	}

	private void swipe() {
		int index = getCurrentPage();
		setCurrentPage(index + 1);
	}

	@Override
	public void onViewChanged(int index) {
		if (index > m_maxIndex)
			m_maxIndex = index;
	}

	@Override
	public void onScrollChanged(int index, float scrollX) {
		ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
		int width = slider.getWidth();
		float ofs = -(index + scrollX) * width;
		setTranslationX(R.id.title1, ofs * 1.5f);
		setTranslationX(R.id.image1, ofs * 1.0f);
		setTranslationX(R.id.image1b, ofs * 1.0f);
		setTranslationX(R.id.message1, ofs * 0.5f);

		// Layout order is title3's page second and title2's page third, so the offsets follow that
		// order.
		ofs += width;
		setTranslationX(R.id.title3, ofs * 1.5f);
		setTranslationX(R.id.image3, ofs * 1.0f);
		setTranslationX(R.id.message3, ofs * 0.5f);

		ofs += width;
		setTranslationX(R.id.title2, ofs * 1.5f);
		setTranslationX(R.id.image2, ofs * 1.0f);
		setTranslationX(R.id.message2, ofs * 0.5f);

		ofs += width;
		setTranslationX(R.id.title4, ofs * 1.5f);
		setTranslationX(R.id.image4, ofs * 1.0f);
		setTranslationX(R.id.message4, ofs * 0.5f);

		ofs += width;
		setTranslationX(R.id.title5, ofs * 1.5f);
		setTranslationX(R.id.message5, ofs * 1.0f);
		setTranslationX(R.id.results, ofs * 0.5f);

		if (m_background != null) {
			int count = slider.getChildCount();
			// Maps progress over all pages to 0..1; with 5 children, index 2 and scrollX 0 gives
			// 0.5.
			float ratio = (index + scrollX) / (count - 1);
			m_background.setOffset(ratio);
		}
	}

	private void setTranslationX(int viewId, float translationX) {
		findViewById(viewId).setTranslationX(translationX);
	}

	@Override
	protected Object onRetainInstanceState() {
		// Index 0 is the results and index 1 is DEFAULTS, the order onCreate reads them back in.
		return new Object[] { m_results, DEFAULTS };
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("currentIndex", getCurrentPage());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Clears the pending flag first; when no favorites were chosen, DEFAULTS are put back before
	 * favorites are reset.
	 */
	private void finish(boolean logged, boolean skipped) {
		setPending(false);

		int count = getFavorites().size();
		if (count == 0)
			getFavorites().addAll(DEFAULTS);
		resetFavorites(true);

		int total = m_maxIndex + 1;
		// The favorites count is reported as zero for logged-in or skipped exits.
		if (logged || skipped)
			count = 0;
		Stats.onCloseWizard(total, count, skipped);
		super.finish();
	}

	/***
	 * Classes ****************************************************************************
	 */

	public static class WizardAccountActivity extends AccountActivity {
	}

	/**
	 * Scales the image to the bounds' height, enlarges it until it is at least 1.2 times the
	 * bounds' width, and slides it left by m_dx * offset. E.g. 500x1000 image in 600x800 bounds:
	 * dw = 400, xd ≈ 0.667, scaled to 720x1440, m_dx = -120, m_dy = -320.
	 */
	private static class SliderDrawable extends LayerDrawable {

		private int m_dx;
		private int m_dy;
		private float m_ofs;

		public SliderDrawable(Drawable drawable) {
			super(new Drawable[] { drawable });
		}

		@Override
		public void setBounds(int left, int top, int right, int bottom) {
			int iw = getIntrinsicWidth();
			int ih = getIntrinsicHeight();

			int sw = right - left;
			int sh = bottom - top;

			int dw = iw * sh / ih;
			int dh = sh;

			float xd = dw / (float) sw;
			if (xd < 1.2f) {
				dw = (int) (dw * 1.2f / xd);
				dh = (int) (dh * 1.2f / xd);
			}

			// m_dx is zero or negative, so offsets from 0 to 1 move the image left by up to its
			// extra width; m_dy centres it vertically.
			m_dx = sw - dw;
			m_dy = (sh - dh) / 2;
			// New bounds reset the slide to the start until the next setOffset.
			m_ofs = 0;
			super.setBounds(0, 0, dw, dh);
		}

		public void setOffset(float ofs) {
			m_ofs = ofs;
			invalidateSelf();
		}

		@Override
		public void draw(Canvas canvas) {
			canvas.save();
			canvas.translate((int) (m_dx * m_ofs), m_dy);
			super.draw(canvas);
			canvas.restore();
		}

	}

	/**
	 * Grid adapter that draws each tag as a checkable cell showing its favorite state and item
	 * count.
	 */
	private class TagsAdapter extends TagsGridAdapter {

		public TagsAdapter(BaseActivity activity, ArrayList<Tag> items, Comparator<Tag> comparator) {
			super(activity, null, activity.isTablet() ? 1 : 0);
			setComparator(comparator);
			addAll(items);
		}

		@Override
		protected void populateView(View view, Tag tag) {
			// The tag's newCount is cleared before the base class fills the cell.
			tag.newCount = 0;
			super.populateView(view, tag);

			TextView count = (TextView) view.findViewById(R.id.count);
			count.setText(getQuantityString(tag, tag.count, NumberFormat.format(tag.count)));
			// The count text is hidden when the tag has no items.
			count.setVisibility(tag.count > 0 ? View.VISIBLE : View.GONE);

			boolean isFav = isFavorite(tag);

			ImageView img = (ImageView) view.findViewById(R.id.img);
			img.setColorFilter(isFav ? null : READ_FILTER);

			CheckedTextView check = (CheckedTextView) view.findViewById(R.id.check);
			check.setChecked(isFav);
			check.setVisibility(View.VISIBLE);
		}

	}

}

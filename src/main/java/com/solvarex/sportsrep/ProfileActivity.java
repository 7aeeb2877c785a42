/*
 * Shows the user's interest profile: a 3D tag cloud with counts of read, rated and shared items,
 * or a tutorial with a training bar until the profile is trained and the user chooses to see it.
 * onCreate restores the cloud shape and tutorial flag from preferences and the current tag from
 * saved state, then picks a state from TagNav's enabled and trained checks and the flag. Tags are
 * fetched on a background task and handed to the cloud through setupTags. Clicking a tag animates
 * the cloud out and opens the flow. onSavePreferences writes the shape and flag back, and
 * onSaveInstanceState the current tag.
 */
package com.solvarex.sportsrep;

import android.content.SharedPreferences;
import android.ext.content.res.ResourcesUtils;
import android.ext.graphics.drawable.CenterDrawable;
import android.ext.support.ConfigurationCompat;
import android.ext.text.format.NumberFormat;
import android.ext.view.ViewUtils;
import android.ext.widget.TextViewUtils;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvarex.sportsrep.accounts.AccountManager;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.stats.Stats;
import com.solvarex.sportsrep.tagnav.TagNav;
import com.solvarex.sportsrep.tasks.BaseTask;
import com.solvarex.sportsrep.widget.Cloud3dView;

import java.util.ArrayList;

public class ProfileActivity extends BaseActivity
	implements Cloud3dView.OnTagClickListener
{
	/**
	 * Set once the user leaves the tutorial with the show button and kept in the "tutorial"
	 * preference; when set, a trained profile opens directly on the cloud.
	 */
	private boolean m_tutorial;

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] args)
	{
		// The theme must be switched before setContentView so the layout inflates with the black
		// theme.
		if (isNightMode() && isWhiteByDefault()) {
			setTheme(R.style.Theme_Black);
		}
		setContentView(R.layout.profile);
		fitsActionBarOverlay(getContentView());

		// Read the preferences
		SharedPreferences preferences = getPreferences();
		int shape = preferences.getInt("currentShape", 0);
		m_tutorial = preferences.getBoolean("tutorial", false);

		Tag currentTag = null;
		// A current tag exists only when the activity is recreated; on a fresh start the cloud
		// gets no selection.
		if (savedInstanceState != null) {
			currentTag = (Tag) savedInstanceState.getParcelable("currentTag");
		}

		// Initialize the 3D cloud
		Cloud3dView cloud = (Cloud3dView) findViewById(R.id.cloud);
		cloud.setShape(shape);
		cloud.setRadius(isLandscape() ? 0.7f : 0.8f);
		cloud.setOnTagClickListener(this);
		cloud.requestFocus();

		// Setup the buttons
		findViewById(R.id.flat).setOnClickListener(this);
		findViewById(R.id.sphere).setOnClickListener(this);
		findViewById(R.id.barrel).setOnClickListener(this);

		// Setup the profile
		if (TagNav.isEnabled(this)) {
			showProfile(true);

			// Trained with the flag set loads the cloud with the restored tag; trained without it
			// shows the tutorial with a show button; untrained shows the tutorial without one.
			// Tutorial branches clear the flag, so the saved preference keeps the tutorial until
			// show is pressed.
			if (TagNav.isTrained(this)) {
				if (m_tutorial) {
					loadTags(currentTag);
				} else {
					showTutorial(true);
					m_tutorial = false;
				}
			} else {
				showTutorial(false);
				m_tutorial = false;
			}
		} else {
			showProfile(false);

			// Display a warning instead
			showErrorMessage(getString(R.string.dialog_warning_title),
				getString(R.string.profile_disabled), true);
		}
	}

	@Override
	protected void onResume(boolean restart)
	{
		// On restart the cloud is animated back in over 1000 ms before the base resume runs.
		if (restart) {
			Cloud3dView cloud = (Cloud3dView) findViewById(R.id.cloud);
			cloud.startLayoutAnimation(false, true, 1000);
		}
		super.onResume(restart);

		// The second argument is the negated flag, so it is true whenever the tutorial has not
		// been dismissed.
		Stats.onOpenProfile(TagNav.isTrained(this), !m_tutorial);
	}

	private void showProfile(boolean enable)
	{
		// Alpha 128 of 255 gives about half opacity; the level is set on the 0 to 10000 drawable
		// level scale.
		int alpha = 128;
		int level = 7500;

		TextView read = (TextView) findViewById(R.id.read);
		TextView rate = (TextView) findViewById(R.id.rate);
		TextView share = (TextView) findViewById(R.id.share);

		int tab = tab_icon(isBlack());
		TextViewUtils.setColorFilter(read, 0, tab);
		TextViewUtils.setColorFilter(share, 0, tab);

		tab = tab_text(isBlack());
		read.setTextColor(tab);
		rate.setTextColor(tab);
		share.setTextColor(tab);

		// Colors are applied in both cases, but the counters are filled in only when the profile
		// is enabled.
		if (enable) {
			read.setText(NumberFormat.format(TagNav.getNbRead(this)));
			rate.setText(NumberFormat.format(TagNav.getNbRate(this)));
			share.setText(NumberFormat.format(TagNav.getNbShare(this)));
		}

		Cloud3dView cloud = (Cloud3dView) findViewById(R.id.cloud);

		// Fade the background drawable
		Drawable drawable = cloud.getBackground();
		drawable.setAlpha(alpha);
		drawable.setLevel(level);

		// Center the background on half the smallest screen width
		int smallest = ConfigurationCompat.smallestScreenWidthDp(this);
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Example: a 360 dp smallest width at density 2.0 gives 720 px, so the background is
		// centered at 360, 360.
		smallest = (int) (smallest * displayMetrics.density);
		int fx = smallest / 2;
		int fy = smallest / 2;

		cloud.setBackgroundDrawable(new CenterDrawable(drawable, 0, fx, fy));
	}

	private int tab_icon(boolean night_mode)
	{
		return ResourcesUtils.getColor(this, R.attr.tabTextColor);
	}

	private int tab_text(boolean night_mode)
	{
		return getResources().getColor(!night_mode ? R.color.profile_text :
			R.color.profile_text_inverse);
	}

	private void showTutorial(boolean trained)
	{
		View tutorial = findViewById(R.id.tutorial);

		// Scale the tutorial
		float scale = TutorialActivity.computeScale(this);
		ViewUtils.scale(tutorial, scale);

		// Show tutorial
		tutorial.setVisibility(View.VISIBLE);

		// The connect button shows only when no account is connected.
		findViewById(R.id.connect).setVisibility(!AccountManager.isConnected(this) ? View.VISIBLE : View.GONE);
		findViewById(R.id.connect).setOnClickListener(this);

		if (trained) {
			((TextView) findViewById(R.id.message1)).setText(getString(R.string.profile_message1b));
			((TextView) findViewById(R.id.message2)).setText(getString(R.string.profile_message2b));

			findViewById(R.id.show).setVisibility(View.VISIBLE);
			findViewById(R.id.show).setOnClickListener(this);
		} else {
			((TextView) findViewById(R.id.message1)).setText(getString(R.string.profile_message1, getAppName()));
			((TextView) findViewById(R.id.message2)).setText(getString(R.string.profile_message2));
		}

		// Compute the training percentage
		int max = 50;
		// Reads are capped at 50 before scaling: 12 reads give round(100 × 12 / 50) = 24%, and 80
		// reads are capped to 50 and give 100%.
		int nb_read = Math.min(TagNav.getNbRead(this), max);
		int percent = (nb_read > 0) ? Math.round(100f * nb_read / max) : 0;

		View vseen = findViewById(R.id.bar1);
		((LinearLayout.LayoutParams) vseen.getLayoutParams()).weight = percent;
		View vunseen = findViewById(R.id.bar2);
		((LinearLayout.LayoutParams) vunseen.getLayoutParams()).weight = 100 - percent;

		TextView text;
		// Below 20% the label goes on the unseen bar, whose segment is wider; both bars must be
		// TextViews for this cast.
		if (percent < 20) {
			text = (TextView) vunseen;
		} else {
			text = (TextView) vseen;
		}
		text.setText(percent + "%");

		// Update the graph
		ImageView interest = (ImageView) findViewById(R.id.interest);
		interest.setImageLevel(7500);	// 0-10000

		// Hide cloud
		findViewById(R.id.cloud).setVisibility(View.GONE);
		findViewById(R.id.buttons).setVisibility(View.GONE);
	}

	private void hideTutorial()
	{
		findViewById(R.id.tutorial).setVisibility(View.GONE);	// Hide tutorial
		findViewById(R.id.cloud).setVisibility(View.VISIBLE);	// Show cloud
		findViewById(R.id.buttons).setVisibility(View.VISIBLE);	// Show buttons
	}

	private void loadTags(final Tag selected)
	{
		new BaseTask<ArrayList<Tag>>(this)
		{
			@Override
			protected void doInBackground()
				throws Exception
			{
				int max = getResources().getInteger(R.integer.tags_cloud_size);
				ArrayList<Tag> tags = TagNav.getTags(ProfileActivity.this, max);
				// The list is published to onProgressUpdate, which drops it if the activity was
				// destroyed meanwhile.
				publishProgress(tags);
			}

			@Override
			protected void onProgressUpdate(ArrayList<Tag> tags)
			{
				if (!ProfileActivity.this.isDestroyed()) {
					ProfileActivity.this.setupTags(tags, selected);
				}
			}
		}.execute();
	}

	private void setupTags(ArrayList<Tag> tags, Tag currentTag)
	{
		// A null or empty result becomes one placeholder tag with id 0 labeled from no_tags, which
		// onTagClick ignores.
		if (tags == null || tags.size() == 0) {
			tags = new ArrayList<>();
			tags.add(Tag.makeTag(this, 0, getString(R.string.no_tags), null));
		}
		Cloud3dView cloud = (Cloud3dView) findViewById(R.id.cloud);
		cloud.setTags(tags);
		cloud.setCurrentTag(currentTag);
		cloud.startLayoutAnimation(true, false, 1000);
	}

	@Override
	public void onTagClick(Cloud3dView cloud, final Tag tag, int position)
	{
		if (tag.id != 0) {	// Avoid dummy zero ids
			// Animate the cloud out before opening the flow
			final Cloud3dView fcloud = (Cloud3dView) findViewById(R.id.cloud);
			fcloud.startLayoutAnimation(false, false, 500);

			// The delay matches the 500 ms out-animation, so the flow opens after the cloud has
			// left.
			postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					startActivity(FlowActivity.class, tag);
				}
			}, 500);
		}
	}

	@Override
	protected boolean onClick(int id)
	{
		boolean consumed = true;

		switch (id) {
			case R.id.flat:
				// Shapes 0, 1 and 2 are the values the cloud reports back through getShape and
				// that are stored under "currentShape".
				setShape(0);
				break;

			case R.id.sphere:
				setShape(1);
				break;

			case R.id.barrel:
				setShape(2);
				break;

			case R.id.connect:
				startActivity(AccountActivity.class);
				break;

			case R.id.show:
				// Show hides the tutorial, sets the flag so later launches skip it, and loads the
				// tags with no selection.
				hideTutorial();
				m_tutorial = true;	// No tutorial next
				loadTags(null);
				break;

			default:
				// Unmatched ids return false so the base activity can handle them.
				consumed = false;
				break;
		}
		return consumed;
	}

	private void setShape(int shape)
	{
		Cloud3dView cloud = (Cloud3dView) findViewById(R.id.cloud);
		cloud.setShape(shape, 500);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		Cloud3dView cloud = (Cloud3dView) findViewById(R.id.cloud);
		// The current tag is stored here so onCreate can restore the cloud's selection after
		// recreation.
		savedInstanceState.putParcelable("currentTag", cloud.getCurrentTag());

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onSavePreferences(SharedPreferences.Editor preferences)
	{
		Cloud3dView cloud = (Cloud3dView) findViewById(R.id.cloud);
		preferences.putInt("currentShape", cloud.getShape());
		preferences.putBoolean("tutorial", m_tutorial);

		super.onSavePreferences(preferences);
	}
}

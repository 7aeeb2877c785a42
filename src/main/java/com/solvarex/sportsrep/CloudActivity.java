/*
 * Shows a 3D tag cloud built from a News item's tags or loaded for a given Tag, and opens
 * FlowActivity for the tag tapped. onCreate reads the shape from preferences and the selected tag
 * from saved state, then initTags either trims the news tags or starts loadTags; both paths end in
 * setupTags. Shape buttons change the shape with animation; the shape is stored in preferences and
 * the selected tag in instance state.
 */
package com.solvarex.sportsrep;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.stats.Stats;
import com.solvarex.sportsrep.tasks.BaseTask;
import com.solvarex.sportsrep.widget.Cloud3dView;

import java.util.ArrayList;

public class CloudActivity extends BaseActivity
	implements Cloud3dView.OnTagClickListener {

	/**
	 * Tag the cloud was opened for; stays null when opened from a News.
	 */
	private Tag m_tag;

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] more) {

		setWindowAnimations(R.anim.none, R.anim.zoom_enter, R.anim.zoom_exit, R.anim.none);
		setWindowDimAmount(0.8f);

		setContentView(R.layout.cloud);

		// Default 1 is the shape the sphere button selects.
		int currentShape = getPreferences().getInt("currentShape", 1);

		Tag currentTag = null;
		if (savedInstanceState != null) {
			currentTag = savedInstanceState.getParcelable("currentTag");
		}

		Cloud3dView cloud = (Cloud3dView) findViewById(R.id.cloud);
		cloud.setShape(currentShape);
		cloud.setRadius(isLandscape() ? 0.7f : 0.8f);
		cloud.setOnTagClickListener(this);
		cloud.requestFocus();

		findViewById(R.id.home_as_up).setOnClickListener(this);
		findViewById(R.id.flat).setOnClickListener(this);
		findViewById(R.id.sphere).setOnClickListener(this);
		findViewById(R.id.barrel).setOnClickListener(this);

		initTags(more[0], currentTag);
	}

	@Override
	protected void onResume(boolean forced) {
		super.onResume(forced);

		Cloud3dView cloud = (Cloud3dView) findViewById(R.id.cloud);

		Stats.onOpenCloud(m_tag, cloud.getShape());
	}

	/** always false on cloud display */
	@Override
	public boolean isDialog() {
		return false;
	}

	/**
	 * more[0] is a News or a Tag; news tags are copied so trimming to the first n leaves the
	 * News's own list unchanged.
	 */
	private void initTags(Object obj, Tag currentTag) {
		if (obj instanceof News) {
			int n = getResources().getInteger(R.integer.tags_cloud_size);
			ArrayList<Tag> tags = new ArrayList<>(((News) obj).tags);
			while (tags.size() > n) {
				tags.remove(tags.size() - 1);
			}
			setupTags(tags, currentTag);
		} else {
			m_tag = (Tag) obj;
			loadTags(m_tag, currentTag);
		}
	}

	private void loadTags(final Tag tag, final Tag currentTag) {
		new BaseTask<ArrayList<Tag>>(this) {

			@Override
			protected void doInBackground() throws Exception {
				// Id -1002 takes tags from getSavedNewsTags instead of the API, trimmed to the
				// same limit.
				if (tag.id != -1002) {
					int n = getResources().getInteger(R.integer.tags_cloud_size);
					ArrayList<Tag> tags = API.getTags(CloudActivity.this, tag, n);
					publishProgress(tags);
				} else {
					int n = getResources().getInteger(R.integer.tags_cloud_size);
					ArrayList<Tag> tags = getSavedNewsTags();
					while (tags.size() > n) {
						tags.remove(tags.size() - 1);
					}
					publishProgress(tags);
				}
			}

			@Override
			protected void onProgressUpdate(ArrayList<Tag> tags) {

				if (!CloudActivity.this.isDestroyed()) {
					setupTags(tags, currentTag);
				}
			}

		}.execute();
	}

	private void setupTags(ArrayList<Tag> tags, final Tag currentTag) {

		// A null or empty list becomes one tag with id 0 showing the "no tags" text; onTagClick
		// ignores id 0.
		if (tags == null || tags.size() == 0) {
			tags = new ArrayList<Tag>();
			tags.add(Tag.makeTag(this, 0, getString(R.string.no_tags), null));
		}
		Cloud3dView cloud = (Cloud3dView) findViewById(R.id.cloud);
		cloud.setTags(tags);
		cloud.setCurrentTag(currentTag);
		cloud.startLayoutAnimation(true, false, 1000);
	}

	@Override
	public void onTagClick(Cloud3dView parent, final Tag tag, int position) {
		if (tag.id == 0) return;

		Cloud3dView cloud = (Cloud3dView) findViewById(R.id.cloud);
		cloud.startLayoutAnimation(false, false, 500);
		postDelayed(new Runnable() {

			@Override
			public void run() {
				Stats.onCloudSelection(tag);
				startActivity(FlowActivity.class, tag);

				finish();
			}
		}, 500);
	}

	@Override
	protected boolean onClick(int id) {
		switch (id) {
			case R.id.flat:
				setShape(0);
				break;
			case R.id.sphere:
				setShape(1);
				break;
			case R.id.barrel:
				setShape(2);
				break;
			default:
				return false;
		}
		return true;
	}

	private void setShape(int shape) {

		Cloud3dView cloud = (Cloud3dView) findViewById(R.id.cloud);
		cloud.setShape(shape, 500);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("currentTag", ((Cloud3dView) findViewById(R.id.cloud)).getCurrentTag());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onSavePreferences(SharedPreferences.Editor editor) {
		editor.putInt("currentShape", ((Cloud3dView) findViewById(R.id.cloud)).getShape());
		super.onSavePreferences(editor);
	}

}

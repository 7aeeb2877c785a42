/*
 * Runs a search screen where text typed into an autocomplete field becomes a debounced tag search,
 * and the results fill its drop-down. afterTextChanged stores the current text in m_text and calls
 * search, which posts a delayed runnable through _postDelayed. Only one pending runnable is kept,
 * so each new edit cancels the previous request. The background task applies its results only
 * while its text still equals m_text, so answers for older input are dropped. Picking an item
 * opens FlowActivity with that tag, and a voice result is written into the field so that it
 * follows the same text-change path.
 */
package com.solvarex.sportsrep;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.ext.support.TintManager;
import android.ext.text.format.NumberFormat;
import android.ext.widget.ArrayAdapter;
import android.ext.widget.TextViewUtils;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvarex.sportsrep.adapters.BaseAdapter;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.social.RSS;
import com.solvarex.sportsrep.stats.Stats;
import com.solvarex.sportsrep.tasks.BaseTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SearchActivity extends BaseActivity implements TextWatcher, AdapterView.OnItemClickListener, TextView.OnEditorActionListener
{
	/**
	 * Debounce in milliseconds: a search starts only after the text has stayed unchanged for one
	 * second.
	 */
	private static final int				SEARCH_REQUEST_DELAY			= 1000;
	/**
	 * Minimum length for enoughToFilter: with 2, typing "a" clears the results, while "ab"
	 * schedules a search.
	 */
	private static final int				COMPLETION_THRESHOLD			= 2;
	/**
	 * Tags the speech-recognizer request so onActivityResult can tell its result apart.
	 */
	private static final int				VOICE_RECOGNITION_REQUEST_CODE	= 1234;

	private final Handler					m_handler						= new Handler();

	/**
	 * The one search runnable still waiting on m_handler, kept so that _postDelayed can cancel it.
	 */
	private Runnable						m_lastMessage;
	/**
	 * Text of the latest scheduled search, or null while the field is too short; it skips repeat
	 * searches and lets onProgressUpdate discard stale results.
	 */
	private String							m_text;

	@Override
	protected void onCreate(Bundle savedInstanceState, Object[] data)
	{
		setWindowAnimations(R.anim.none, R.anim.home_enter, R.anim.home_exit, R.anim.none);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		if (isNightMode() && isWhiteByDefault())
			setTheme(R.style.Theme_Black_Dialog);

		setContentView(R.layout.search);
		{
			setActionBarLogo(R.drawable.logo, R.drawable.logo_inverse);

			setActionBarButton(R.id.close, 1, R.string.close, R.drawable.ic_btn_close, false);
			setActionBarButton(R.id.speak, 2, R.string.options_search, R.drawable.ic_btn_speak, false);

			AutoCompleteTextView edit = (AutoCompleteTextView) findViewById(R.id.edit);
			edit.setThreshold(COMPLETION_THRESHOLD);
			// Keeps the RGB of the default text color and sets alpha to 0x80, so the hint is drawn
			// at half opacity; for example, 0xFF202020 becomes 0x80202020.
			edit.setHintTextColor(0x80 << 24 | edit.getTextColors().getDefaultColor() & 0xFFFFFF);
			edit.addTextChangedListener(this);
			edit.setDropDownBackgroundDrawable(TintManager.getDrawable(this, R.drawable.abc_popup_background_mtrl_mult));
			edit.setOnEditorActionListener(this);
			edit.setOnItemClickListener(this);
			edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

			// A click on the action bar is consumed with no effect in onClick, but a click on the
			// content area finishes the screen, so tapping outside the bar closes search.
			findViewById(R.id.action_bar_).setOnClickListener(this);
			findViewById(android.R.id.content).setOnClickListener(this);
			findViewById(R.id.close).setOnClickListener(this);
		}
		updateLayout();
	}

	@Override
	protected void onResume(boolean fromPause)
	{
		super.onResume(fromPause);

		// Subclasses that are CatalogActivity skip this stat, and also skip the layout refresh in
		// onConfigurationChanged.
		if (!(this instanceof CatalogActivity))
		{
			Stats.onOpenSearch();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any pending search so its runnable cannot call loadResults after the activity is
		// destroyed.
		_postDelayed(null, 0);

		super.onDestroy();
	}

	@Override
	public boolean isDialog()
	{
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if (!(this instanceof CatalogActivity))
		{
			// Restores the logo to wrap-content and the field to a fixed 400dp, both with weight
			// 0, so that isWide measures natural widths rather than the weighted layout of the
			// previous configuration.
			resetLayout();
			updateLayout();
			// Reruns the resume path, which also logs the open-search stat again.
			onResume(true);
		}
	}

	private void resetLayout()
	{
		View actionBar = findViewById(R.id.action_bar_);
		actionBar.getLayoutParams().height = getActionBarHeight();

		findViewById(R.id.logo).setVisibility(View.VISIBLE);
		findViewById(R.id.speak).setVisibility(View.VISIBLE);

		View logo = findViewById(R.id.logo);
		LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) logo.getLayoutParams();
		lp1.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp1.weight = 0;

		View edit = findViewById(R.id.edit);
		LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) edit.getLayoutParams();
		lp2.width = dip(400);
		lp2.weight = 0;
	}

	/**
	 * Measures the action bar with no width limit and compares the result with the window width,
	 * which tells whether the logo, the 400dp field and the buttons fit side by side.
	 */
	private boolean isWide()
	{
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

		View actionBar = findViewById(R.id.action_bar_);
		actionBar.measure(widthMeasureSpec, heightMeasureSpec);

		return getWindowWidth() > actionBar.getMeasuredWidth();
	}

	/**
	 * When the bar is wide, the logo takes the leftover space (width 0, weight 1) and the field
	 * keeps its fixed width; otherwise the logo is hidden and the field stretches. The speak
	 * button appears only when a speech recognizer can be resolved.
	 */
	private void updateLayout()
	{
		boolean isWide = isWide();

		View fill = findViewById(isWide ? R.id.logo : R.id.edit);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) fill.getLayoutParams();
		lp.width = 0;
		lp.weight = 1;

		findViewById(R.id.logo).setVisibility((isWide ? View.VISIBLE : View.GONE));
		findViewById(R.id.speak).setVisibility(!isSpeechRecognizerEnabled() ? View.GONE : View.VISIBLE);
	}

	private void loadResults(final String text)
	{
		// Read on the UI thread before the task starts; RSS tags are included when the server
		// setting "rss" is non-zero or RSS is enabled locally.
		final boolean rss = API.getInt("rss") != 0 || RSS.isEnabled(this);

		new BaseTask<ArrayList<Tag>>(this)
		{
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();

				// The close button stays hidden while the request runs and is shown again in
				// onPostExecute.
				SearchActivity.this.setActionBarButtonVisibility(R.id.close, false);
			}

			@Override
			protected void doInBackground() throws Exception
			{
				int size = getResources().getInteger(R.integer.tags_search_size);

				// When rss is set, a second call that differs only in its last argument is made,
				// and its tags are appended after these.
				ArrayList<Tag> tags = API.searchTags(SearchActivity.this, text, size, false, false);
				if (rss)
				{
					tags.addAll(API.searchTags(SearchActivity.this, text, size, false, true));
				}

				publishProgress(tags);
			}

			@Override
			protected void onProgressUpdate(ArrayList<Tag> tags)
			{
				// Drops results if the activity is gone or the user has typed something else since
				// this search was scheduled.
				if (!SearchActivity.this.isDestroyed() && text.equals(m_text))
				{
					SearchActivity.this.setResults(tags);
				}
			}

			@Override
			protected void onPostExecute()
			{
				super.onPostExecute();

				SearchActivity.this.setActionBarButtonVisibility(R.id.close, true);
			}

		}.execute();
	}

	protected String getQuantityString(Tag tag, int quantity, String formattedQuantity)
	{
		// Picks the photos plurals for galleries, videos for video tags, and news for everything
		// else.
		int resId = R.plurals.news;
		if (tag.isGallery())
		{
			resId = R.plurals.photos;
		}
		else if (tag.isVideos())
		{
			resId = R.plurals.videos;
		}

		return getResources().getQuantityString(resId, quantity, formattedQuantity);
	}

	/**
	 * Moves null and RSS tags to the end and keeps the relative order of both groups: [R1, A, R2,
	 * B] becomes [A, B, R1, R2]. After a move, i stays put because the next element has shifted
	 * into slot i, and l shrinks so moved items are not checked again.
	 */
	protected void fixSort(ArrayList<Tag> tags)
	{
		// keep rss items at the end
		for (int i = 0, l = tags.size(); i < l;)
		{
			Tag tag = tags.get(i);
			if (tag == null || tag.isRSS())
			{
				tags.remove(tag);
				tags.add(tag);
				l--;
			}
			else
			{
				i++;
			}
		}
	}

	/**
	 * Cancels the previously posted runnable before posting the new one, so at most one is
	 * pending. Passing null only cancels.
	 */
	protected void _postDelayed(Runnable message, long delay)
	{
		if (m_lastMessage != null)
		{
			m_handler.removeCallbacks(m_lastMessage);
			m_lastMessage = null;
		}

		if (message != null)
		{
			m_handler.postDelayed(message, delay);
			m_lastMessage = message;
		}
	}

	private void search(final String text)
	{
		// Empty text detaches the adapter so no stale suggestions remain, and cancels any pending
		// search.
		if (text == null || text.length() == 0)
		{
			AutoCompleteTextView edit = (AutoCompleteTextView) findViewById(R.id.edit);
			edit.setAdapter((ArrayAdapter<?>) null);

			_postDelayed(null, 0);
		}
		else
		{
			_postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					loadResults(text);
				}

			}, SEARCH_REQUEST_DELAY);
		}
	}

	private void clear()
	{
		AutoCompleteTextView edit = (AutoCompleteTextView) findViewById(R.id.edit);
		// Clearing the text fires afterTextChanged, which resets m_text and the results.
		edit.setText(null);
	}

	private void setResults(ArrayList<Tag> tags)
	{
		AutoCompleteTextView edit = (AutoCompleteTextView) findViewById(R.id.edit);

		// Rows are ordered by count. sort() then calls performSort, which also moves RSS tags to
		// the end.
		TagsAdapter adapter = new TagsAdapter(this, tags, Tag.ORDER_BY_COUNT);

		edit.setAdapter(adapter);

		adapter.sort();

		edit.showDropDown();

		// m_text equals the request text here, because onProgressUpdate only calls this method
		// when the two match.
		Stats.onSearchResults(m_text, tags);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		AutoCompleteTextView edit = (AutoCompleteTextView) findViewById(R.id.edit);

		// Resetting m_text to null means that retyping the same text after going below the
		// threshold starts a new search. Equal text, such as a voice match identical to the field,
		// is not searched twice.
		if (!edit.enoughToFilter())
		{
			m_text = null;

			search(null);
		}
		else if (!s.toString().equals(m_text))
		{
			m_text = s.toString();

			search(m_text);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		boolean consumed = false;
		switch (actionId)
		{
			case EditorInfo.IME_NULL:
				// A hardware Enter sends both a key-down and a key-up event. Only key-down acts,
				// but both are consumed so neither reaches default handling.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				{
					// hardware enter: react on key down only
					if (event.getAction() == KeyEvent.ACTION_DOWN)
					{
						showDropDown();
						closeSoftKeyboard();
					}

					consumed = true;
				}
				break;

			case EditorInfo.IME_ACTION_SEARCH:
				showDropDown();
				closeSoftKeyboard();

				consumed = true;
				break;
		}

		return consumed;
	}

	private void showDropDown()
	{
		EditText edit = (EditText) findViewById(R.id.edit);
		if (edit instanceof AutoCompleteTextView)
		{
			((AutoCompleteTextView) edit).showDropDown();
		}
	}

	@Override
	protected boolean onClick(int id)
	{
		switch (id)
		{
			// With an active query, close only clears the text; when m_text is null it falls
			// through and finishes the activity.
			case R.id.close:
				if (m_text != null)
				{
					clear();
					break;
				}

			case android.R.id.content:
				finish();
				break;

			// Consumed with no action, so taps on the bar itself do not close the screen.
			case R.id.action_bar_:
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
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		Tag tag = (Tag) parent.getItemAtPosition(position);
		{
			Stats.onSearchSelection(tag);
		}

		closeSoftKeyboard();
		// Finishing after the launch means that going back from FlowActivity skips this screen.
		startActivity(FlowActivity.class, tag);
		finish();
	}

	protected void openSoftKeyboard()
	{
		EditText edit = (EditText) findViewById(R.id.edit);

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(edit, 0);
	}

	protected void closeSoftKeyboard()
	{
		EditText edit = (EditText) findViewById(R.id.edit);

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}

	protected boolean isSpeechRecognizerEnabled()
	{
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
		// The speech button and voice search depend on at least one activity handling
		// ACTION_RECOGNIZE_SPEECH.
		return list.size() > 0;
	}

	protected void startSpeechRecognizer()
	{
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK)
		{
			// Use the best match as the search text
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			{
				// The first match is the recognizer's best guess. Setting it runs
				// afterTextChanged, which schedules a search.
				EditText edit = (EditText) findViewById(R.id.edit);
				if (matches.size() > 0)
				{
					edit.setText(matches.get(0));
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private class TagsAdapter extends BaseAdapter<Tag>
	{
		public TagsAdapter(BaseActivity activity, ArrayList<Tag> tags, Comparator<Tag> comparator)
		{
			super(activity, R.layout.search_item, tags, comparator);
		}

		@Override
		protected void populateView(int position, View view, Tag item)
		{
			TextView name = (TextView) view.findViewById(R.id.name);
			name.setText(item.name);

			int icon;
			{
				if (item.isRSS())
				{
					icon = R.drawable.ic_rss;
				}
				else
				{
					icon = R.drawable.ic_tag;
				}
			}

			name.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
			TextViewUtils.setColorFilter(name, 2, name.getTextColors().getDefaultColor());

			TextView count = (TextView) view.findViewById(R.id.count);
			count.setText(SearchActivity.this.getQuantityString(item, item.count, NumberFormat.format(item.count)));
			// INVISIBLE rather than GONE keeps the row's layout when the count is zero.
			count.setVisibility(item.count > 0 ? View.VISIBLE : View.INVISIBLE);
		}

		@Override
		protected void performSort(ArrayList<Tag> tags, Comparator<Tag> comparator)
		{
			// The comparator sort runs first, then fixSort moves RSS and null entries to the end.
			super.performSort(tags, comparator);

			SearchActivity.this.fixSort(tags);
		}
	}
}

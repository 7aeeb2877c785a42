/*
 * Runs the about screen, with contact, licenses and terms buttons. Five taps on the logo either
 * turn debug mode off or ask for a password to turn it on. After 30 seconds without a handled
 * click, or on a long press of the logo, the EASTER runnable adds a game view. It then turns the
 * licenses and terms buttons into Play and High scores, and the version text into a score line.
 * The best score and nickname are read from preferences when the game appears and written back in
 * onSavePreferences. High-score entry and display go through EasterEggDB callbacks.
 */
package com.solvarex.sportsrep;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.ext.text.Html;
import android.ext.text.StringUtils;
import android.ext.util.Log;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torvotro.phoenix.Phoenix;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Region;
import com.solvarex.sportsrep.easter.EasterEgg;
import com.solvarex.sportsrep.easter.EasterEggDB;
import com.solvarex.sportsrep.stats.Stats;
import com.solvarex.sportsrep.stats.StatsDE;

import java.security.MessageDigest;
import java.util.ArrayList;

public class AboutActivity extends BaseActivity implements View.OnLongClickListener {
	private Button m_start;
	private Button m_scores;
	private TextView m_score;
	
	private int m_best;
	private String m_nickname;
	private int m_count = 0;
	private EasterEgg m_easter;

	/**
	 * Idle time in milliseconds before the game appears. Each handled click and each resume
	 * restart the timer, and onPause cancels it.
	 */
	private static final int EASTER_DELAY = 30000;
	private static final String PLAY = "Play!";
	private static final String HIGH_SCORES = "High scores";
	private static final String SCORE = "Score: %s\nBest: %s";
	private static final String NICKNAME_TITLE = "You made a high score!";
	private static final String NICKNAME_HINT = "Enter your initials";
	
	@Override
	protected void onCreate(Bundle state, Object[] extras) {
		if (isDialog()) {
			setDialogContentView(R.layout.splash, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
		} else {
			setContentView(R.layout.splash);
		}
		
		findViewById(R.id.logo).setOnClickListener(this);
		findViewById(R.id.logo).setOnLongClickListener(this);
		
		findViewById(R.id.sponsor).setVisibility(View.GONE);
		findViewById(R.id.buttons).setVisibility(View.VISIBLE);
		findViewById(R.id.contact).setOnClickListener(this);
		findViewById(R.id.contact).setVisibility(View.VISIBLE);
		findViewById(R.id.licenses).setOnClickListener(this);
		findViewById(R.id.cgu).setOnClickListener(this);
		
		View publisher = findViewById(R.id.publisher);
		// The publisher row is hidden when the publisher name equals the app name.
		publisher.setVisibility(getPublisherName().equals(getAppName()) ? View.GONE : View.VISIBLE);
		
		TextView version = (TextView) findViewById(R.id.version);
		version.setText(getAppVersion());

	}
	
	@Override
	protected void onPause() {
		// Cancels the pending game start so the view is not added while the activity is paused.
		removeCallbacks(EASTER);
		super.onPause();
	}

	@Override
	protected void onResume(boolean restored) {
		postDelayed(EASTER, EASTER_DELAY);
		super.onResume(restored);
		Stats.onOpenAbout();
	}
	
	@Override
	protected boolean onClick(int id) {
		switch (id) {

		case R.id.logo:
			debug();
			break;
			
		case R.id.contact:
			showContact();
			break;
			
		case R.id.licenses:
			// m_easter is non-null only after EASTER has run. From then on, these two buttons act
			// as game controls.
			if (m_easter != null) {
				startGame();
			} else {
				showLicenses();
			}
			break;
			
		case R.id.cgu:
			if (m_easter != null) {
				showHighScores();
			} else {
				showCgu();
			}
			break;

		default:
			return false;
		}
		
		// Only handled clicks reach this point, because the default case returns early. Each of
		// them restarts the idle timer.
		removeCallbacks(EASTER);
		postDelayed(EASTER, EASTER_DELAY);
		
		return true;
	}

	@Override
	public boolean onLongClick(View v) {
		
		switch (v.getId()) {

			case R.id.logo:
				// Cancels the pending timer and starts the game at once. run() does nothing if the
				// game is already shown.
				removeCallbacks(EASTER);
				EASTER.run();
				return true;
				
			default:
				return false;
		}
	}
	
	private void showContact() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_contact_title));
		AlertDialog dlg = dialogBuilder.setItems(R.array.contacts, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 picks the "contact" URL and any other item picks "contact2". substring
				// drops the first seven characters, the length of "mailto:", leaving the bare
				// address.
				String email = API.getUrl(which == 0 ? "contact" : "contact2");
				Log.sendCrashReport(AboutActivity.this, email.substring("mailto:".length()), null, getInfo());
			}
		}).create();
		showDialog(dlg, "contact");
	}
	
	private String getInfo() {
		// The text starts with two blank lines so the user has room to write above the device
		// details.
		StringBuffer buf = new StringBuffer("\n\n");
		buf.append("Application: " + getAppName() + " " + getAppVersion() + "\n");
		buf.append("Edition: " + getRegionName() + "\n");
		buf.append("Platform: Android " + Build.VERSION.RELEASE + "\n");
		buf.append("Device: " + getDeviceModel() + "\n");
		buf.append("User ID: " + Phoenix.id(this));
		return buf.toString();
	}
	
	private String getRegionName() {
		Region region = API.getRegion(API.getRegionId());
		// An unknown region yields an empty edition name.
		return region != null ? region.name : "";
	}

	private String getDeviceModel() {
		String model = Build.MODEL;
		String manuf = StringUtils.capitalize(Build.MANUFACTURER);
		// The capitalized manufacturer is prefixed only when the model lacks it. For example,
		// MODEL "X1" with MANUFACTURER "maker" gives "Maker X1", while a model "Maker X1" is kept
		// as is.
		if (!model.startsWith(manuf)) model = manuf + " " + model;
		return model;
	}
	
	private void showLicenses() {
		showWebView(getString(R.string.dialog_licenses_title), "file:///android_asset/licenses.html", null, "licenses");
	}
	
	private void showCgu() {
		View view = null;
		// Only for region id 9 on non-tablets, a checkbox row for StatsDE is shown below the terms
		// page.
		if (API.getRegionId() == 9 && !isTablet()) {
			Context context = new ContextThemeWrapper(this, R.style.Theme);
			view = LayoutInflater.from(context).inflate(R.layout.stats_check, null, false);
			final CheckedTextView check = (CheckedTextView) view.findViewById(R.id.check);
			check.setChecked(StatsDE.isEnabled(this));
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap anywhere on the row flips both the stored flag and the checkbox, so
					// the two stay in step.
					boolean checked = check.isChecked();
					StatsDE.setEnabled(AboutActivity.this, !checked);
					check.setChecked(!checked);
				}
			});
		}
		showWebView(getString(R.string.dialog_cgu_title), API.getUrl("cgu"), view, "cgu");
	}

	/**
	 * Returns the Base64 of the MD5 digest of the UTF-8 bytes, or an empty string if hashing
	 * fails.
	 */
	private static String MD5(String s) {
		String res = "";
		try {
			MessageDigest dig = MessageDigest.getInstance("MD5");
			byte[] bytes = dig.digest(s.getBytes("UTF-8"));
			res = Base64.encodeToString(bytes, Base64.NO_WRAP);
		} catch (Exception ignored) {
		}
		return res;
	}
	
	private void debug() {
		m_count++;
		// Acts on every fifth tap, then resets the counter, so taps 5, 10, 15 and so on each
		// trigger it.
		if (m_count == 5) {
			boolean DEBUG = getSharedPreferences().getBoolean("debug", false);
			if (DEBUG) {
				setDebug(false);
			} else {
				showPassword();
			}
			m_count = 0;
		}
	}

	private void showPassword() {
		Context context = new ContextThemeWrapper(this, R.style.Theme);
		final EditText edit = new EditText(context);
		edit.setBackgroundDrawable(null);
		edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		edit.setHint("Password");
		
		FrameLayout layout = new FrameLayout(context);
		layout.setPadding(dip(12), dip(8), dip(12), dip(4));
		layout.addView(edit);

		AlertDialog dlg = new AlertDialog.Builder(this).setTitle(getString(R.string.debug_title)).setView(layout).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The digest of the entered text is compared with a stored digest, so the plain
				// password never appears in the code.
				if (MD5(edit.getText().toString()).equals("bE3pzie20M+3r4bPWMNBFw==")) {
					setDebug(true);
				} else {
					makeToast("Invalid password");
				}
			}
		}).create();
		
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		showDialog(dlg);
	}
	
	private void setDebug(boolean debug) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean("debug", debug);
		// apply() writes the preference asynchronously; the toast shows straight away.
		editor.apply();
		makeToast(getString(R.string.debug_title) + ": " + (debug ? "ON" : "OFF"));
	}
	
	private final Runnable EASTER = new Runnable() {
		public void run() {
			// The guard keeps the game from being added after destruction or being added twice.
			if (!isDestroyed() && m_easter == null) {
				m_easter = new EasterEgg(AboutActivity.this);
				m_easter.setOnGameOverListener(new EasterEgg.OnGameOverListener() {
					@Override
					public void onGameOver() {
						stopGame();
					}
				});
				ViewGroup content = (ViewGroup) getContentView();
				// Index 0 places the game view behind the existing children, so the buttons stay
				// on top.
				content.addView(m_easter, 0);
				m_start = (Button) findViewById(R.id.licenses);
				m_start.setText(PLAY);
				m_scores = (Button) findViewById(R.id.cgu);
				m_scores.setText(HIGH_SCORES);
				m_best = getPreferences().getInt("score", 0);
				m_nickname = getPreferences().getString("nickname", null);
				m_score = (TextView) findViewById(R.id.version);
				// Shows a current score of 0 next to the stored best until the first game ends.
				m_score.setText(String.format(SCORE, 0, m_best));
				fadeIn(m_easter);
				fadeOut(findViewById(R.id.logo));
			}
		}
	};
	
	private void fadeIn(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			view.setVisibility(View.VISIBLE);
			view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
		}
	}
	
	private void fadeOut(View view) {
		// The fade-out animation is started before the view is set to GONE.
		if (view.getVisibility() == View.VISIBLE) {
			view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
			view.setVisibility(View.GONE);
		}
	}
	
	private void startGame() {
		// Both buttons are disabled during play, so a second start or the scores dialog cannot
		// begin mid-game.
		m_start.setEnabled(false);
		m_start.setClickable(false);
		m_scores.setEnabled(false);
		m_scores.setClickable(false);
		m_score.setVisibility(View.GONE);
		m_easter.start();
	}
	
	private void stopGame() {
		m_start.setEnabled(true);
		m_start.setClickable(true);
		m_scores.setEnabled(true);
		m_scores.setClickable(true);
		int score = m_easter.getScore();
		// Only positive scores are submitted to the score database. m_best is still raised by any
		// higher score.
		if (score > 0) {
			addScore(score);
		}
		if (score > m_best) m_best = score;
		m_score.setVisibility(View.VISIBLE);
		m_score.setText(String.format(SCORE, score, m_best));
	}
	
	private void addScore(int score) {
		// NAME_GETTER answers through the dialog in showInput, and SCORES_SETTER displays any list
		// it is given.
		EasterEggDB.addScore(this, score, NAME_GETTER, SCORES_SETTER);
	}

	private final EasterEggDB.NameGetter NAME_GETTER = new EasterEggDB.NameGetter() {
		public void getName(final EasterEggDB.NameSetter setter) {
			showInput(setter);
		}
	};
	
	private void showInput(final EasterEggDB.NameSetter setter) {
		Context context = new ContextThemeWrapper(this, R.style.Theme);
		final EditText edit = new EditText(context);
		edit.setBackgroundDrawable(null);
        // Input is uppercase and capped at three characters. It is prefilled with the last
        // nickname.
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
        edit.setText(m_nickname);
        edit.setHint(NICKNAME_HINT);
        
		FrameLayout layout = new FrameLayout(context);
		layout.setPadding(dip(12), dip(8), dip(12), dip(4));
		layout.addView(edit);
        
		AlertDialog dlg = new AlertDialog.Builder(this).setTitle(NICKNAME_TITLE).setView(layout).setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An empty entry reopens the dialog, so the setter only ever receives a non-empty
				// name.
				if (edit.getText().length() > 0) {
					m_nickname = edit.getText().toString();
					setter.setName(m_nickname);
				} else {
					showInput(setter);
				}
			}
		}).create();
		
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		showDialog(dlg);
	}
	
	private void showHighScores() {
		EasterEggDB.getHighScores(this, SCORES_SETTER);
	}

	private void showHighScores(ArrayList<EasterEggDB.HighScore> highscores) {
		StringBuffer buf = new StringBuffer("RANK   SCORE   NAME");
		int i = 0;
		for (EasterEggDB.HighScore hs : highscores) {
			// For example, rank 1 becomes "1ST ", score 1200 becomes ".....1200" at width 9, and
			// the name "AB" becomes ".AB" and then " .AB". A null entry gives a row of dots with
			// no values.
			buf.append(String.format("\n%s %s %s", pad(pos(i + 1), ' ', 4, false), pad(hs != null ? hs.score+"" : "", '.', 9, true), pad(pad(hs != null ? hs.name : "", '.', 3, true), ' ', 4, true)));
			i++;
		}
		// Spaces become &nbsp; and newlines become <br> inside <tt>, so the monospaced columns
		// survive HTML rendering.
		String msg = buf.toString().replace(" ", "&nbsp;").replace("\n", "<br>");
		showInformationMessage(HIGH_SCORES, Html.fromHtml("<tt>"+msg+"</tt>"), getString(R.string.close), null);
	}

	private static String pos(int i) {
		// 11, 12 and 13 take TH; otherwise the last digit decides. For example, 21 gives 21ST, 12
		// gives 12TH and 23 gives 23RD.
		switch (i) {
		case 11:
		case 12:
		case 13:
			return i+"TH";
		default:
			switch (i % 10) {
			case 1: return i+"ST";
			case 2: return i+"ND";
			case 3: return i+"RD";
			default: return i+"TH";
			}
		}
	}

	private static String pad(String s, char c, int n, boolean left) {
		// Strings already n characters or longer are returned unchanged. left=true puts the fill
		// characters in front.
		while (s.length() < n) {
			if (left) {
				s = c + s;
			} else {
				s = s + c;
			}
		}
		return s;
	}
	
	private final EasterEggDB.HighScoresSetter SCORES_SETTER = new EasterEggDB.HighScoresSetter() {
		public void setHighScores(ArrayList<EasterEggDB.HighScore> highscores) {
			showHighScores(highscores);
		}
	};
	
	@Override
	protected void onSavePreferences(SharedPreferences.Editor editor) {
		// Saves the best score and the nickname so EASTER can restore them next time.
		editor.putInt("score", m_best);
		editor.putString("nickname", m_nickname);
		super.onSavePreferences(editor);
	}
	
}

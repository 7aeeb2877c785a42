/*
 * Tests the game hidden on the about screen and its high-score table, which is kept in the
 * server's data account. play is a scripted player that reads each frame from the description of
 * Robolectric's legacy canvas: the bird's box from its text, the pipes from the rectangle history
 * and the score from the first text drawn. store writes a table in its stored form through
 * API.setData; open, settings, server and requested come from SettingsTest and find from
 * AboutTest. The tests check the dialogs that ask for initials, the table's order and length, and
 * the upload to the account.
 */
package com.solvarex.sportsrep.easter;

import static com.solvarex.sportsrep.AboutTest.find;
import static com.solvarex.sportsrep.SettingsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSystemClock;

import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.cms.API;

import appstart.AppStart;

// The game reads System.currentTimeMillis(): instrumenting its package puts it on Robolectric's clock, which the
// test moves on frame by frame, drawing each frame as the screen would.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.solvarex.sportsrep.easter")
public class EasterEggTest {

	/**
	 * Captures the bird's left edge, its top (negative above the screen) and its height.
	 */
	private static final Pattern BIRD = Pattern.compile("at \\((\\d+),(-?\\d+)\\) with height=(\\d+)");

	/** A player: each 20 ms frame, taps while the bird is below the gap of the next pipe, until the score shown is n. */
	static void play(EasterEgg egg, int n) {
		// Stops when the game ends or after 5000 frames, 100 s of game time at 20 ms a frame, so a
		// player that never loses cannot loop forever.
		for (int i = 0; egg.isStarted() && i < 5000; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(20));
			Canvas canvas = new Canvas(Bitmap.createBitmap(egg.getWidth(), egg.getHeight(), Bitmap.Config.ARGB_8888));
			egg.draw(canvas);
			ShadowLegacyCanvas screen = Shadow.extract(canvas);
			Matcher bird = BIRD.matcher(screen.getDescription());
			assertTrue(bird.find());
			// y is the bird's middle: a top of 100 and a height of 30 give 115.
			int left = Integer.parseInt(bird.group(1)), y = Integer.parseInt(bird.group(2)) + Integer.parseInt(bird.group(3)) / 2;
			// Mid-screen is the target when no pipe is ahead.
			float gap = egg.getHeight() / 2f;
			// Rectangles come in pairs, top pipe then bottom pipe; the first pair whose top
			// reaches past the bird's left edge is the next pipe, and its gap's middle is the
			// target. For example, a top ending at 200 and a bottom starting at 320 give 260.
			for (int r = 0; r + 1 < screen.getRectPaintHistoryCount(); r += 2) {
				ShadowCanvas.RectPaintHistoryEvent top = screen.getDrawnRect(r), bottom = screen.getDrawnRect(r + 1);
				if (top.right >= left) {
					gap = (top.bottom + bottom.top) / 2;
					break;
				}
			}
			// Taps only while the score drawn is under n and the bird is more than 24 px below the
			// target; once the score reaches n, the bird falls and the game ends with score n.
			if (Integer.parseInt(screen.getDrawnTextEvent(0).text) < n && y > gap + 24) {
				long now = SystemClock.uptimeMillis();
				egg.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, egg.getWidth() / 2f, y, 0));
			}
		}
	}

	static AlertDialog dialog(String title) {
		// Waits for the latest dialog to have this title, since one dialog can replace another.
		assertTrue(title, AppStart.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 5000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String table(AlertDialog dialog) {
		// The table uses no-break spaces, which are turned into plain ones so contains() can match
		// ordinary spaces.
		return shadowOf(dialog).getMessage().toString().replace('\u00a0', ' ');
	}

	/** The high-score table on the server's data account, in its stored form (name, score records). */
	static void store(Context context, Object... records) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Records alternate name and score, each pair written as UTF text and then an int; with no
		// records, a one-byte array is stored in place of an empty one.
		for (int i = 0; i < records.length; i += 2) {
			out.writeUTF((String) records[i]);
			out.writeInt((Integer) records[i + 1]);
		}
		API.setData(context, records.length > 0 ? bytes.toByteArray() : new byte[] {0});
	}

	@Test
	public void hiddenGameEntersHighScores() throws Exception {
		Activity about = open(settings(), "about");
		// No records: the test starts from an empty table.
		store(about);
		// A long press on the logo turns the two buttons into the game's Play and High scores
		// buttons.
		about.findViewById(R.id.logo).performLongClick();
		AppStart.settle(200);
		Button play = (Button) about.findViewById(R.id.licenses), scores = (Button) about.findViewById(R.id.cgu);
		assertEquals("Play!", play.getText().toString());
		assertEquals("High scores", scores.getText().toString());
		EasterEgg egg = find(about.getWindow().getDecorView(), EasterEgg.class);
		play.performClick();
		assertFalse(play.isEnabled());
		play(egg, 2);
		assertFalse(egg.isStarted());
		assertEquals(2, egg.getScore());
		// the score enters the table: initials are asked again while empty
		AlertDialog ask = dialog("You made a high score!");
		// Confirming with no initials asks again in a new dialog.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.settle(100);
		AlertDialog again = dialog("You made a high score!");
		assertNotSame(ask, again);
		find(again.getWindow().getDecorView(), EditText.class).setText("ABC");
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A row holds the rank, the dotted score and the initials.
		assertTrue(table(dialog("High scores")).contains("1ST  ........2  ABC"));
		assertEquals("Score: 2\nBest: 2", ((TextView) about.findViewById(R.id.version)).getText().toString());
		assertTrue(play.isEnabled());
		// The new table is posted to the server's UpdateAccount call for the account.
		assertTrue(AppStart.await(() -> requested("POST /Account/UpdateAccount", "AccountId=1190557"), 5000));
		// the table comes back from the server
		ShadowAlertDialog.reset();
		scores.performClick();
		assertTrue(table(dialog("High scores")).contains("1ST  ........2  ABC"));
	}

	// 20 scores, best first; a tie ranks below the score it ties, a score under the table asks for no name
	@Test
	public void highScoreTableRules() throws Exception {
		Context context = open(settings(), "about");
		Object[] records = new Object[40];
		// Players P0 to P19 score 40, 38, down to 2, so the table is full.
		for (int i = 0; i < 20; i++) {
			records[2 * i] = "P" + i;
			records[2 * i + 1] = 40 - 2 * i;
		}
		store(context, records);
		try {
			ArrayList<ArrayList<EasterEggDB.HighScore>> shown = new ArrayList<>();
			int polls = server.getRequests().size();
			// A score of 2 ties the lowest and ranks below it, so it falls off and no name is
			// asked; the test waits for a server request so the call is done before the next one.
			EasterEggDB.addScore(context, 2, setter -> fail("2 is under the table"), shown::add);
			assertTrue(AppStart.await(() -> server.getRequests().size() > polls, 5000));
			AppStart.settle(200);
			// 30 ties P5 (40 - 2 × 5) and goes below it to index 6; the old lowest, 2, drops out,
			// so index 19 holds 4.
			EasterEggDB.addScore(context, 30, setter -> setter.setName("TIE"), shown::add);
			assertTrue(AppStart.await(() -> shown.size() == 1, 5000));
			ArrayList<EasterEggDB.HighScore> table = shown.get(0);
			assertEquals(20, table.size());
			assertEquals("P5", table.get(5).name);
			assertEquals("TIE", table.get(6).name);
			assertEquals(30, table.get(6).score);
			assertEquals(4, table.get(19).score);
		} finally {
			// Restores an empty table even when an assertion fails.
			store(context);
		}
	}
}

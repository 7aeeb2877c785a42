/*
 * Opens articles through links into VideoActivity and drives the player by calling its completion
 * listener, since the video view does not play under Robolectric. The first test rates a clip
 * through MoodsActivity, takes the proposed next video, and closes the player with next after the
 * last one. The second checks the error path for an article with no video. The last checks that
 * the relative date counts calendar days.
 */
package com.solvarex.sportsrep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.VideoView;

import com.solvarex.sportsrep.widget.VideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import appstart.AppStart;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

	/** A video plays, the user rates its mood, the next video is proposed at the end and played; after the last one, next closes the player. */
	@Test
	public void watchRateAndContinue() throws Exception {
		Activity first = LinkSteps.open();
		int mark = LinkSteps.mark();
		// Article 1015 in tag -1009 opens the video player rather than a gallery.
		Activity video = LinkSteps.link(first, "news?regionid=1&articleid=1015&tagid=-1009");
		assertTrue(video instanceof VideoActivity);
		VideoPlayer player = video.findViewById(R.id.player);
		// The player's first child is the platform VideoView whose path and listeners are read
		// through its shadow.
		ShadowVideoView playing = shadowOf((VideoView) player.getChildAt(0));
		assertTrue(playing.getVideoPath().endsWith("/media/clip.mp4"));

		video.findViewById(R.id.rate).performClick();
		Activity moods = AppStart.follow(5000);
		assertTrue(moods instanceof MoodsActivity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(moods.getString(R.string.dialog_rate_title), shadowOf(dialog).getTitle().toString());
		// Picking the first mood sends the rating as a SetArticleRate request carrying the
		// article's id.
		shadowOf(dialog).clickOnItem(0);
		assertTrue(AppStart.await(() -> LinkSteps.requested(mark, "/Flow/SetArticleRate?", "ArticleId=1015&"), 5000));
		// The mood screen closes only after the rating has been handled, so the test waits for it.
		assertTrue(AppStart.await(moods::isFinishing, 2000));

		// Calling the listener by hand stands for the clip reaching its end.
		playing.getOnCompletionListener().onCompletion(null);
		View card = video.findViewById(R.id.dialog);
		assertTrue(AppStart.await(() -> card.getVisibility() == View.VISIBLE, 5000));
		assertTrue(AppStart.texts(card).contains("Rally review: the season's best stages"));
		// Tapping the proposed card loads the next clip into the same view.
		video.findViewById(R.id.dialog_content).performClick();
		assertTrue(AppStart.await(() -> playing.getVideoPath().endsWith("/media/review.mp4"), 5000));

		playing.getOnCompletionListener().onCompletion(null);
		// After the last clip, next has no video to go to, so the player finishes.
		player.getVideoController().findViewById(R.id.next).performClick();
		assertTrue(AppStart.await(video::isFinishing, 5000));
	}

	/** A link to an article without a video opens the player, which shows the error and closes. */
	@Test
	public void articleWithoutVideo() throws Exception {
		Activity video = LinkSteps.link(LinkSteps.open(), "news?regionid=1&articleid=1001&tagid=-1009");
		assertTrue(video instanceof VideoActivity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is the platform's stock unknown-error text for a video view.
		assertEquals(video.getString(android.R.string.VideoView_error_text_unknown), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppStart.await(video::isFinishing, 2000));
	}

	/** The video's date: a day back across the new year is "Yesterday". */
	@Test
	public void relativeDateCountsCalendarDays() throws Exception {
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.set(2024, java.util.Calendar.DECEMBER, 31, 20, 0, 0);
		long time = cal.getTimeInMillis();
		// From 20:00 on 31 December to 10:00 on 1 January is only 14 hours, yet it crosses a
		// calendar day and a year, so the result must be "Yesterday" rather than a count of hours.
		cal.set(2025, java.util.Calendar.JANUARY, 1, 10, 0, 0);
		assertEquals("Yesterday", android.ext.text.format.DateUtils.getRelativeTimeSpanString(StartSteps.app(), time, cal.getTimeInMillis()));
	}
}

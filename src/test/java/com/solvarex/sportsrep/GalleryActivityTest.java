package com.solvarex.sportsrep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.ext.widget.ViewSlider;
import android.ext.widget.ZoomImageView;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import appstart.AppStart;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

	/** A shared link to a picture of the Photos topic opens the gallery; the user pages, zooms, sets a wallpaper, shares and saves. */
	@Test
	public void galleryOfPhotosTopic() throws Exception {
		Activity first = LinkSteps.open();
		int mark = LinkSteps.mark();
		Activity gallery = LinkSteps.link(first, "news?regionid=1&articleid=1014&tagid=-1008");
		assertTrue(gallery instanceof GalleryActivity);
		View decor = gallery.getWindow().getDecorView();
		assertTrue(AppStart.await(() -> AppStart.texts(decor).contains("Baseline\n\nCourt Side"), 5000));

		// the next page of the flow comes from the server after the last picture loaded, and the counter shows
		ViewSlider slider = gallery.findViewById(R.id.slider);
		assertTrue(AppStart.await(() -> LinkSteps.requested(mark, "/Flow/GetArticles?", "Tags=-8&", "BottomArticleId=1014&"), 5000));
		assertTrue(AppStart.await(() -> AppStart.texts(decor).contains("1/2"), 5000));
		LinkSteps.swipeLeft(slider);
		assertEquals(1, slider.getCurrentViewIndex());
		assertTrue(AppStart.texts(decor).contains("2/2"));
		assertTrue(AppStart.texts(decor).contains("First laps\n\nSports Wire"));

		// a double tap zooms the picture in to fill the screen
		ZoomImageView img = slider.getCurrentView().findViewById(R.id.img);
		assertTrue(AppStart.await(() -> img.getDrawable() != null, 5000));
		float fit = img.getScale();
		img.performClick();
		img.performClick();
		AppStart.settle(500);
		assertTrue(img.getScale() > fit);

		// set as wallpaper: confirm, then the picture goes to the wallpaper manager
		gallery.findViewById(R.id.wallpaper).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(gallery.getString(R.string.ask_save_wallpaper), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WallpaperManager wm = WallpaperManager.getInstance(RuntimeEnvironment.getApplication());
		assertTrue(AppStart.await(() -> shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM) != null, 5000));

		gallery.findViewById(R.id.save).performClick();
		assertEquals(gallery.getString(R.string.news_saved), ShadowToast.getTextOfLatestToast());
		gallery.findViewById(R.id.share).performClick();
		assertEquals(ShareActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
	}

	/** From an article, the gallery shows that article's own pictures: counted, without paging, and without share and save. */
	@Test
	public void picturesOfAnArticle() throws Exception {
		Activity first = LinkSteps.open();
		Activity news = LinkSteps.link(first, "news?regionid=1&articleid=1014&tagid=21&tagname=Grand%20Slams");
		assertTrue(AppStart.await(() -> news.findViewById(R.id.image) != null, 5000));
		int mark = LinkSteps.mark();
		news.findViewById(R.id.image).performClick();
		Activity gallery = AppStart.follow(5000);
		assertTrue(gallery instanceof GalleryActivity);
		View decor = gallery.getWindow().getDecorView();
		assertTrue(AppStart.await(() -> AppStart.texts(decor).containsAll(Arrays.asList("Baseline", "1/4")), 5000));
		assertEquals(View.GONE, gallery.findViewById(R.id.share).getVisibility());
		assertEquals(View.GONE, gallery.findViewById(R.id.save).getVisibility());
		LinkSteps.swipeLeft(gallery.findViewById(R.id.slider));
		assertTrue(AppStart.texts(decor).containsAll(Arrays.asList("Night session", "2/4")));
		assertFalse(LinkSteps.requested(mark, "/Flow/GetArticles?"));
	}
}

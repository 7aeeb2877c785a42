package com.solvarex.sportsrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.ext.widget.ViewSlider;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.solvarex.sportsrep.cms.News;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import appstart.AppStart;
import stubserver.CmsServer;

/** J13 read and swipe, J14 mood rating, J15 saved news, J16 text to speech, J17 the article's other actions. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/** A tap on the list's article with this title; the screen it opens. */
	static Activity open(Activity flow, String title) throws Exception {
		ListView list = FlowTest.list(flow);
		int position = FlowTest.titles(list.getAdapter()).indexOf(title);
		assertTrue(title, position >= 0);
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			list.setSelection(position);
			AppStart.settle(200);
		}
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getAdapter().getItemId(position));
		Activity next = AppStart.follow(5000);
		assertNotNull(next);
		AppStart.settle(300);
		return next;
	}

	static ViewSlider slider(Activity activity) {
		return (ViewSlider)activity.findViewById(R.id.slider);
	}

	/** The texts of the article shown. */
	static List<String> page(Activity activity) {
		return AppStart.texts(slider(activity).getCurrentView());
	}

	/** A finger swipes the article to the left, to the next one. */
	static void next(Activity activity) {
		View slider = slider(activity);
		int[] location = new int[2];
		slider.getLocationInWindow(location);
		float y = location[1] + slider.getHeight() / 2f;
		StartSteps.swipe(activity, location[0] + slider.getWidth() * 0.9f, y, location[0] + slider.getWidth() * 0.1f, y, false);
		AppStart.settle(600);
	}

	/** The article's button with this id, shown on its page. */
	static View button(Activity activity, int id) {
		View view = slider(activity).getCurrentView().findViewById(id);
		return view != null && view.isShown() ? view : null;
	}

	static Intent started() {
		return shadowOf(StartSteps.app()).getNextStartedActivity();
	}

	@Test
	public void articleOpensFromTheListAndSwipesOnFetchingMore() throws Exception {
		CmsServer server = AppStart.server();
		Activity flow = FlowSteps.tile("Latest news");
		ListView list = FlowTest.list(flow);
		// the last article shown above the placeholder, which has not asked for more yet
		list.setSelection(16);
		AppStart.settle(300);
		int last = list.getLastVisiblePosition();
		assertTrue(last < 20 && list.getAdapter().getItem(20) == null);
		int before = server.getRequests().size();
		Activity news = open(flow, FlowTest.titles(list.getAdapter()).get(last));
		assertEquals(NewsActivity.class, news.getClass());
		assertEquals(last, slider(news).getCurrentViewIndex());
		assertTrue(page(news).contains(FlowTest.titles(list.getAdapter()).get(last)));
		assertTrue(page(news).contains("Latest news") || "Latest news".contentEquals(((BaseActivity)news).getSupportActionBar().getTitle()));

		// swiping shows the next ones; swiping onto the end asks for the articles below the last one
		long bottom = list.getAdapter().getItemId(19);
		for (int i = last; i < 19; i++) {
			next(news);
			assertEquals(i + 1, slider(news).getCurrentViewIndex());
		}
		assertTrue(page(news).contains(FlowTest.titles(list.getAdapter()).get(19)));
		assertFalse(FlowTest.asked(before, "&BottomArticleId=" + bottom + "&"));
		next(news);
		assertTrue(AppStart.await(() -> FlowTest.asked(before, "&Tags=-1&") && FlowTest.asked(before, "&BottomArticleId=" + bottom + "&PageSize=20&"), 10000));
		assertTrue(AppStart.await(() -> page(news).contains("Clay season opens under grey skies"), 10000));
		assertEquals(20, slider(news).getCurrentViewIndex());
		assertEquals(25, slider(news).getViewCount());
	}
}

/*
 * Robolectric tests of the tag cloud screen, opened either from a topic's flow menu or directly
 * with an article or a single topic in the "arg0" extra. shown reads the cloud view's private
 * m_tags list by reflection, so the checks see the tags the view holds rather than anything drawn.
 * The first test follows Home to topic 12's flow and then its cloud: it checks that one GetTags
 * request is made and that a tap opens the tapped topic's flow. The second test checks that an
 * article's own tags need no request, that the buttons switch the shape, and that a lone topic
 * gets an inert placeholder.
 */
package com.solvarex.sportsrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.ext.preference.Preferences;

import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.widget.Cloud3dView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import appstart.AppStart;

/** The tag cloud of a section or an article. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

	static List<String> shown(Activity cloud) {
		List<String> names = new ArrayList<String>();
		// The view's m_tags field is read as a List<Tag> and mapped to names in list order.
		for (Tag tag : ReflectionHelpers.<List<Tag>>getField(cloud.findViewById(R.id.cloud), "m_tags"))
			names.add(tag.name);
		return names;
	}

	@Test
	public void sectionCloudOpensATopic() throws Exception {
		Activity home = SearchTest.home();
		// a user who has seen the flow's tips
		Preferences.getSharedPreferences(home, FlowActivity.class).edit().putBoolean("tutorial2", true).putBoolean("tutorial", true).commit();
		// Topic 12's tile; with its tips marked as seen, no tutorial gets in the way of the menu.
		Activity flow = CatalogTest.open(home, 12, FlowActivity.class);
		// The count is read before the menu click, so the later +1 counts only the cloud's own
		// request.
		int asked = SearchTest.requests("/Flow/GetTags?Version=104&PackageId=100&RegionId=1&Tags=12&");
		shadowOf(flow).clickMenuItem(R.id.tags);
		CloudActivity cloud = SearchTest.next(CloudActivity.class);
		assertTrue(AppStart.await(() -> shown(cloud).contains("Champions League"), 5000));
		assertEquals(asked + 1, SearchTest.requests("/Flow/GetTags?Version=104&PackageId=100&RegionId=1&Tags=12&"));

		ProfileTest.tap(cloud, "Champions League");
		Activity next = SearchTest.next(FlowActivity.class);
		// The next flow receives the tapped Tag in the "arg0" extra; Champions League is expected
		// to carry id 13.
		assertEquals(13, ((Tag)next.getIntent().getExtras().get("arg0")).id);
		assertTrue(cloud.isFinishing());
	}

	@Test
	public void articleTagsPlaceholderAndShapes() throws Exception {
		AppStart.server();
		Application app = RuntimeEnvironment.getApplication();
		Activity splash = AppStart.start(AppStart.launcherIntent());
		News news = null;
		// Picks article 1008 from the latest list. If it is absent, news stays null and that null
		// is passed as the extra.
		for (News n : ProfileTest.latest(splash))
			if (n.id == 1008)
				news = n;

		// an article (as the article screen opens it): its own tags, nothing asked of the server
		int asked = SearchTest.requests("/Flow/GetTags");
		Activity cloud = AppStart.start(new Intent(app, CloudActivity.class).putExtra("arg0", news));
		assertEquals(2, shown(cloud).size());
		assertTrue(shown(cloud).containsAll(Arrays.asList("Champions League", "Premier League")));
		assertEquals(asked, SearchTest.requests("/Flow/GetTags"));

		// sphere by default; the buttons change the shape
		Cloud3dView view = (Cloud3dView)cloud.findViewById(R.id.cloud);
		assertEquals(Cloud3dView.SPHERE, view.getShape());
		cloud.findViewById(R.id.flat).performClick();
		assertEquals(Cloud3dView.FLAT, view.getShape());
		cloud.findViewById(R.id.barrel).performClick();
		assertEquals(Cloud3dView.BARREL, view.getShape());

		// a topic seen with no other: the placeholder, which a tap leaves alone
		Activity lone = AppStart.start(new Intent(app, CloudActivity.class).putExtra("arg0", Tag.makeTag(app, 51, "Tour de France", null)));
		// A lone topic gives a cloud of exactly one tag, the placeholder text.
		assertTrue(AppStart.await(() -> shown(lone).size() == 1, 5000));
		assertEquals("No topic found", shown(lone).get(0));
		// Drains every pending start, so the assertNull below sees only starts caused by the tap.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		ProfileTest.tap(lone, "No topic found");
		// Gives the tap 700 ms to take effect before checking that nothing started and the screen
		// stayed open.
		AppStart.settle(700);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(lone.isFinishing());
	}
}

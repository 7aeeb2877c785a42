package com.solvarex.sportsrep.tagnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import appstart.AppStart;

/** The reading profile's rules: weights of reads, rates and shares, fading, training, scores and the top tags. */
@RunWith(RobolectricTestRunner.class)
public class TagNavTest {

	@After
	public void forget() {
		TagNav.clearProfile(RuntimeEnvironment.getApplication());
	}

	static List<Integer> ids(List<Tag> tags) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Tag tag : tags)
			ids.add(tag.id);
		return ids;
	}

	@Test
	public void readRateShareWeighFadeTrainAndScore() throws Exception {
		AppStart.server();
		Context app = RuntimeEnvironment.getApplication();
		TagNav.clearProfile(app);
		// the latest news of the stand-in, by id (fetched off the UI thread, as the app does)
		HashMap<Integer, News> news = new HashMap<Integer, News>();
		for (int tag : new int[] { 12, 13, 31 }) {
			FutureTask<ArrayList<News>> task = new FutureTask<ArrayList<News>>(() -> API.getFlow(app, Tag.makeTag(app, tag, null, null), 1, 0, 50, false));
			new Thread(task).start();
			for (News n : task.get())
				news.put(n.id, n);
		}
		News both = news.get(1008), league = news.get(1025), other = news.get(1012);	// tags 13+12, 12, 12+14

		TagNav.read(app, both);						// 13: 1, 12: 1
		TagNav.rate(app, league);					// 12: 0.99 + 2 (a rate weighs twice a read)
		TagNav.share(app, both);					// a share three times: 13: 0.9801 + 3, 12: 2.9601 + 3
		assertEquals(Arrays.asList(12, 13), ids(TagNav.getTags(app, 10)));
		assertEquals(100, TagNav.getTags(app, 10).get(0).weight);
		assertEquals(67, TagNav.getTags(app, 10).get(1).weight);	// 3.9801 / 5.9601
		assertEquals(Arrays.asList(12), ids(TagNav.getTags(app, 1)));
		assertEquals(1, TagNav.getNbRead(app));
		assertEquals(1, TagNav.getNbRate(app));
		assertEquals(1, TagNav.getNbShare(app));

		// a news scores by its known tags against the top one
		assertEquals(1.0, TagNav.getScore(app, league), 1e-6);
		assertEquals(1.0, TagNav.getScore(app, both), 1e-6);
		assertEquals(3.9801 / 5.9601, TagNav.getScore(app, news.get(1024)), 1e-4);	// tag 13 alone
		assertEquals(0.0, TagNav.getScore(app, news.get(1018)), 1e-6);	// tag 31 unknown

		// kept on the device: the profile comes back after a restart
		ReflectionHelpers.setStaticField(TagNav.class, "m_profile", null);
		assertEquals(1, TagNav.getNbRate(app));
		assertEquals(Arrays.asList(12, 13), ids(TagNav.getTags(app, 10)));

		// trained from 50 reads on
		ArrayList<News> reads = new ArrayList<News>();
		for (int i = 0; i < 48; i++)
			reads.add(other);
		TagNav.train(app, reads);
		assertEquals(49, TagNav.getNbRead(app));
		assertFalse(TagNav.isTrained(app));
		TagNav.read(app, other);
		assertTrue(TagNav.isTrained(app));
		// 13, not read since, has faded below the others
		assertEquals(Arrays.asList(12, 14, 13), ids(TagNav.getTags(app, 10)));
	}
}

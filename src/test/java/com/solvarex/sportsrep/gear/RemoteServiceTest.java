/*
 * Tests play the watch app's part against RemoteService with the stub CMS server. bind creates the
 * service and wraps its binder as IRemoteService; every request carries a caller-chosen id, and
 * the callback files whatever comes back under that id. answer polls for the id and casts it to
 * the type the caller asks for, so a test can send several requests and then read their answers in
 * any order. The tests check the permission guarding the service, then the home topics, the
 * config, a flow, an article, an icon and an image, and how errors reach the watch.
 */
package com.solvarex.sportsrep.gear;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.solvarex.sportsrep.Manifest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appstart.AppStart;
import stubserver.CmsServer;

/** The watch app binds gear.RemoteService and asks for config, topics, flows, articles and pictures. */
@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/** What the watch app received, by request id. */
	private final Map<Integer, Object> answers = new ConcurrentHashMap<>();

	private final IRemoteServiceCallback callback = new IRemoteServiceCallback.Stub() {
		public void onConfigReceived(int id, Bundle config) { answers.put(id, config); }
		public void onHomeReceived(int id, List<Bundle> tags) { answers.put(id, tags); }
		public void onFlowReceived(int id, List<Bundle> flow) { answers.put(id, flow); }
		public void onNewsReceived(int id, Bundle news) { answers.put(id, news); }
		public void onProviderIconReceived(int id, Bitmap icon) { answers.put(id, icon); }
		public void onImageReceived(int id, Bitmap image) { answers.put(id, image); }
		// An error is kept as "error: " plus its message, so tests can tell it from data and
		// compare it as text.
		public void onThrowException(int id, String message) { answers.put(id, "error: " + message); }
	};

	private IRemoteService bind() {
		Intent intent = new Intent().setComponent(new ComponentName(app, RemoteService.class));
		// Calls onBind directly, without a real service connection.
		return IRemoteService.Stub.asInterface(Robolectric.buildService(RemoteService.class, intent).create().get().onBind(intent));
	}

	@SuppressWarnings("unchecked")
	private <T> T answer(int id) {
		assertTrue("no answer to request " + id, AppStart.await(() -> answers.containsKey(id), 20000));
		return (T)answers.get(id);
	}

	@Test
	public void watchAppGetsNews() throws Exception {
		CmsServer server = AppStart.server();
		PackageManager pm = app.getPackageManager();
		// The service must require BIND_SERVICE, and that permission must be signature-level.
		assertEquals(Manifest.permission.BIND_SERVICE, pm.getServiceInfo(new ComponentName(app, RemoteService.class), 0).permission);
		assertEquals(PermissionInfo.PROTECTION_SIGNATURE, pm.getPermissionInfo(Manifest.permission.BIND_SERVICE, 0).protectionLevel);

		IRemoteService service = bind();
		service.getHome(1, callback);
		List<Bundle> home = answer(1);
		// The first five home entries must come in this order, by id and name.
		assertEquals("[-5 Selected for you, -1 Latest news, -8 Photos, -9 Videos, -3 Breaking news]",
			home.subList(0, 5).stream().map(b -> b.getInt("id") + " " + b.getString("name")).toList().toString());
		assertTrue(home.stream().anyMatch(b -> b.getInt("id") == 12 && "Premier League".equals(b.getString("name"))));

		service.getConfig(2, "com.example.watch", 360, 360, callback);
		Bundle config = answer(2);
		assertEquals("1", config.getString("RegionId"));
		assertEquals("100", config.getString("PackageId"));
		assertTrue(config.keySet().containsAll(List.of("NewsService", "ImageService", "Filter", "InterstitialImageUrl", "InterstitialDisplayRate")));

		// tag 0 is the top stories
		service.getFlow(3, 0, null, 3, callback);
		List<Bundle> flow = answer(3);
		assertEquals(3, flow.size());
		Bundle first = flow.get(0);
		assertEquals("Quarter-final draw made", first.getString("title"));
		assertEquals("sportsrep://news?regionid=1&articleid=1024&tagid=-1005&tagname=Selected%20for%20you&source=gear", first.getString("link"));

		service.getNews(4, 12, "Premier League", 1025, callback);
		// The icon is asked at 40 px and must come back 40 wide; the image must come back at the
		// 100 by 80 size asked.
		service.getProviderIcon(5, first.getInt("provId"), 40, callback);
		service.getImage(6, first.getString("imageUrl"), 100, 80, callback);
		assertEquals("Captain ruled out for a month", ((Bundle)answer(4)).getString("title"));
		Bitmap icon = answer(5), image = answer(6);
		assertEquals(40, icon.getWidth());
		assertEquals(100, image.getWidth());
		assertEquals(80, image.getHeight());
		assertTrue(server.getRequests().stream().anyMatch(r -> r.contains("/Flow/GetArticles?") && r.contains("Source=gear")));
	}

	@Test
	public void errorsReachTheWatch() throws Exception {
		CmsServer server = AppStart.server();
		IRemoteService service = bind();
		// An article id the server lacks comes back as the service's "Article not found" error.
		service.getNews(1, 0, null, 999999, callback);
		assertEquals("error: Article not found", answer(1));
		server.setFailure(500);
		try {
			service.getFlow(2, 12, "Premier League", 3, callback);
			// With the server failing, the image fetch gets nothing it can decode, and reports
			// that error.
			service.getImage(3, server.getBaseUrl() + "/media/none.png", -1, -1, callback);
			assertTrue(answer(2).toString().startsWith("error: "));
			assertEquals("error: Could not decode image", answer(3));
		} finally {
			server.setFailure(0);
		}
	}
}

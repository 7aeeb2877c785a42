/*
 * Tests query the app's two read-only content providers through the ContentResolver, from a worker
 * thread as another app's binder call would arrive, against the stub CMS server. base builds each
 * URI from the authority the manifest declares. query flattens every cursor row into
 * "column=value" strings, so whole rows compare with List.of, and failure gives back the exception
 * a query threw, or null. The tests cover the topic list, article pages limited by size, each
 * provider's own columns, deep links, and how errors reach the caller.
 */
package com.solvarex.sportsrep.content;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appstart.AppStart;
import stubserver.CmsServer;

/** Another app reads topics and articles through the providers of the manifest. */
@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private String base(Class<?> provider) throws Exception {
		// Reading the authority from the PackageManager keeps the test in step with the manifest.
		return "content://" + app.getPackageManager().getProviderInfo(new ComponentName(app, provider), 0).authority + "/";
	}

	/** The rows of a query as "column=value" strings, asked from another thread as a binder call from another app. */
	private List<List<String>> query(String uri, String... projection) throws Throwable {
		try {
			return Executors.newSingleThreadExecutor().submit(() -> {
				List<List<String>> rows = new ArrayList<>();
				// An empty projection is passed as null, so the cursor has all columns;
				// try-with-resources closes it.
				try (Cursor c = app.getContentResolver().query(Uri.parse(uri), projection.length > 0 ? projection : null, null, null, null)) {
					while (c.moveToNext()) {
						List<String> row = new ArrayList<>();
						for (int i = 0; i < c.getColumnCount(); i++) {
							// A null value prints as "null" through the string concatenation, as
							// in "Abstract=null".
							row.add(c.getColumnName(i) + "=" + c.getString(i));
						}
						rows.add(row);
					}
				}
				return rows;
			}).get();
		} catch (ExecutionException e) {
			// Unwraps the ExecutionException, so callers see the provider's own exception type and
			// message.
			throw e.getCause();
		}
	}

	private Throwable failure(String uri, String... projection) {
		try {
			query(uri, projection);
			// null means the query succeeded.
			return null;
		} catch (Throwable e) {
			return e;
		}
	}

	@Test
	public void otherAppReadsTopicsAndArticles() throws Throwable {
		CmsServer server = AppStart.server();
		String base = base(GenericContentProvider.class);

		List<List<String>> topics = query(base + "topics");
		// Only the first row is checked by position: the digest topic with id -1015 must come
		// first, the rest just be present.
		assertEquals(List.of("Id=-1015", "Name=Daily digest"), topics.get(0));
		assertTrue(topics.contains(List.of("Id=-1003", "Name=Breaking news")));
		assertTrue(topics.contains(List.of("Id=12", "Name=Premier League")));

		List<List<String>> articles = query(base + "articles/-1000?size=3");
		// size=3 in the URI must reach the server as PageSize=3, with Source=provider.
		assertTrue(server.getRequests().stream().anyMatch(r -> r.contains("/Flow/GetArticles?") && r.contains("PageSize=3&") && r.contains("Source=provider")));
		assertEquals(3, articles.size());
		assertEquals(List.of("Id", "ProviderName", "ProviderIconUrl", "Title", "PubDate", "Description", "ImageUrls", "RelatedTopicIds",
			"RelatedTopicNames", "DeepLink", "WebLink", "ShareLink"), articles.get(0).stream().map(s -> s.substring(0, s.indexOf('='))).toList());
		assertTrue(articles.get(0).contains("Title=Trade rumours: forward on the move"));
		assertTrue(articles.get(0).contains("DeepLink=sportsrep://news?regionid=1&articleid=1026&tagid=-1000&tagname=Latest%20news&source=provider"));

		// a topic id alone: the name is looked up for the deep link
		List<List<String>> premier = query(base + "articles/12", "Title", "DeepLink");
		assertEquals(List.of("Title=Captain ruled out for a month",
			"DeepLink=sportsrep://news?regionid=1&articleid=1025&tagid=12&tagname=Premier%20League&source=provider"), premier.get(0));
	}

	@Test
	public void acerColumnsAndFailures() throws Throwable {
		CmsServer server = AppStart.server();
		String acer = base(AcerContentProvider.class), generic = base(GenericContentProvider.class);

		// The second provider has its own column set; size=2 limits the page to two rows.
		List<List<String>> rows = query(acer + "articles/-1000?size=2", "Provider", "Title", "Abstract", "NR_TopicID", "NR_TopicName", "NR_ArticleID", "NR_Score");
		assertEquals(List.of("Provider=Sports Rep", "Title=Trade rumours: forward on the move", "Abstract=null", "NR_TopicID=-1000",
			"NR_TopicName=Latest news", "NR_ArticleID=1026", "NR_Score=0"), rows.get(0));
		assertEquals(2, rows.size());

		// each provider knows only its own columns; the tag must be a number; the providers are read-only
		assertEquals("Unknown column name: Provider", failure(generic + "articles/-1000", "Title", "Provider").getMessage());
		assertEquals("Unknown column name: Title", failure(generic + "topics", "Title").getMessage());
		// A tag that is not a number fails with a NumberFormatException, an unknown path with an
		// IllegalArgumentException, and an insert with an UnsupportedOperationException.
		assertTrue(failure(acer + "articles/latest") instanceof NumberFormatException);
		assertTrue(failure(generic + "tags") instanceof IllegalArgumentException);
		assertThrows(UnsupportedOperationException.class, () -> app.getContentResolver().insert(Uri.parse(generic + "topics"), new ContentValues()));

		// the server failing fails the query
		server.setFailure(500);
		try {
			Throwable e = failure(generic + "articles/-1000");
			// A server error reaches the caller as a plain RuntimeException that wraps the server
			// failure as its cause.
			assertEquals(RuntimeException.class, e.getClass());
			assertNotNull(e.getCause());
		} finally {
			server.setFailure(0);
		}
	}
}

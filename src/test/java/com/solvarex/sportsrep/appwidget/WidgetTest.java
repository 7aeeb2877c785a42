/*
 * Widget tests play the launcher's and the system's part by hand, with Robolectric's
 * ShadowAppWidgetManager as the host. place reads a provider's appwidget-provider metadata to
 * create the widget with its initial layout and, when given a topic, runs the configurator
 * activity named there. Every click, option change or broadcast is followed by runServices,
 * because the widget's views are redrawn through the services the app starts. Collection widgets
 * get their rows through WidgetAdapter's IRemoteViewsFactory binder on a worker thread, and
 * clickRow lays those rows out in the widget's ListView to tap one. The stub server's setFailure
 * switches server errors on and off to test stored and error states, and each test turns it back
 * off in a finally block.
 */
package com.solvarex.sportsrep.appwidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.android.internal.widget.IRemoteViewsFactory;
import com.solvarex.sportsrep.FlowActivity;
import com.solvarex.sportsrep.NewsActivity;
import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.SplashActivity;
import com.solvarex.sportsrep.appwidget.v11.WidgetAdapter;
import com.solvarex.sportsrep.appwidget.v11.WidgetListProvider;
import com.solvarex.sportsrep.appwidget.v11.WidgetStackProvider;
import com.solvarex.sportsrep.cms.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import appstart.AppStart;
import stubserver.CmsServer;

/** Home-screen widgets placed, configured, drawn, tapped and removed as a launcher does it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * The android attribute namespace, used to read initialLayout and configure from the provider
	 * XML.
	 */
	private static final String ANDROID = "http://schemas.android.com/apk/res/android";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The host holds, for each widget id, its current views and its provider instance.
	 */
	private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
	/**
	 * Grows with every service start, so each startCommand gets a new start id, as the system
	 * would give it.
	 */
	private int startId;

	/** Runs the widget services the app has started, as the system would. */
	@SuppressWarnings("unchecked")
	private void runServices() throws Exception {
		// Runs the main looper's posted work first, so services queued by that work are in the
		// queue before it is drained.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// The loop runs until the queue is empty, so services that a running service starts in
		// turn are handled in the same call.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> cls = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
			// Only services under this test's package, such as those in v3 and v11, are run; any
			// other queued service is taken off the queue and skipped.
			if (cls.getName().startsWith(WidgetTest.class.getPackage().getName())) {
				Robolectric.buildService(cls, intent).create().startCommand(0, ++startId);
			}
		}
	}

	/** Places a widget: its appwidget-provider XML (from the manifest) gives the first layout and the configurator, in which the user picks a topic. */
	private int place(Class<? extends AppWidgetProvider> provider, String topic) throws Exception {
		Bundle meta = app.getPackageManager().getReceiverInfo(new ComponentName(app, provider), PackageManager.GET_META_DATA).metaData;
		XmlResourceParser xml = app.getResources().getXml(meta.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		// Skips to the first start tag, the appwidget-provider root, whose attributes are read
		// below.
		while (xml.next() != XmlPullParser.START_TAG) {
		}
		// getAttributeResourceValue gives 0 when the attribute is absent.
		int id = host.createWidget(provider, xml.getAttributeResourceValue(ANDROID, "initialLayout", 0));
		runServices();
		if (topic != null) {
			// Builds the intent a launcher sends to configure the widget: the configure activity
			// named in the XML, with the new widget id.
			configure(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(app, xml.getAttributeValue(ANDROID, "configure"))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id), topic);
			// A finished configuration makes the app queue a widget update, so the services run
			// again.
			runServices();
		}
		return id;
	}

	private void configure(Intent intent, String topic) throws Exception {
		Activity configurator = AppStart.start(intent);
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		int i = 0;
		// Searches the dialog's rows for the Tag whose name equals the topic; the topic has to be
		// among the rows.
		while (!topic.equals(((Tag)dialog.getListView().getItemAtPosition(i)).name)) {
			i++;
		}
		shadowOf(dialog).clickOnItem(i);
		// A configurator must answer RESULT_OK and return the same widget id; the default of -1
		// keeps a missing extra from matching.
		assertEquals(Activity.RESULT_OK, shadowOf(configurator).getResultCode());
		assertEquals(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0), shadowOf(configurator).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	private List<String> texts(int id) {
		return AppStart.texts(host.getViewFor(id));
	}

	private void await(int id, String text) {
		// Polls for up to 60 s, and on failure shows the widget's current texts.
		assertTrue(text + " not in " + texts(id), AppStart.await(() -> texts(id).contains(text), 60000));
	}

	private void click(int id, int viewId) throws Exception {
		// The click goes to the view the host holds; whatever it starts is then handled by
		// runServices, or read later by opened().
		host.getViewFor(id).findViewById(viewId).performClick();
		runServices();
	}

	/** The system's broadcast to the widget's provider. */
	private void broadcast(String action, int id) throws Exception {
		// Calls the provider's onReceive directly with both the id array and the single id, in
		// place of the system's broadcast.
		host.getAppWidgetProviderFor(id).onReceive(app, new Intent(action)
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		runServices();
	}

	/** The activity a tap opened; DeepLinkActivity goes through SplashActivity when the app has not run lately. */
	private Intent opened() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// A tap that reached SplashActivity must carry "widget" as its source; the intent it wraps
		// in EXTRA_INTENT is the real target. getNextStartedActivity also takes the intent off the
		// queue.
		if (intent.getComponent().getClassName().equals(SplashActivity.class.getName())) {
			assertEquals("widget", intent.getStringExtra(SplashActivity.EXTRA_SOURCE));
			intent = intent.getParcelableExtra(SplashActivity.EXTRA_INTENT);
		}
		return intent;
	}

	/** The rows of a collection widget, as the launcher gets them: through the binder of the RemoteViewsService named in the widget's views, on a binder thread. */
	private List<RemoteViews> rows(int id) throws Exception {
		// The shadow keeps its widget records in a private widgetInfos map, so reflection reads
		// the last RemoteViews set for this id.
		Object info = ((Map<?, ?>)ReflectionHelpers.getField(host, "widgetInfos")).get(id);
		Intent intent = null;
		// Takes the adapter intent from the SetRemoteViewsAdapterIntent action; if there are
		// several, the last one is kept.
		for (Object action : (List<?>)ReflectionHelpers.getField(ReflectionHelpers.getField(info, "lastRemoteViews"), "mActions")) {
			if (action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent")) {
				intent = ReflectionHelpers.getField(action, "mIntent");
			}
		}
		// A final copy, so the lambda below can capture the intent.
		Intent bind = intent;
		// Each call builds a new WidgetAdapter service and turns its binder into the factory
		// interface.
		IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(Robolectric.buildService(WidgetAdapter.class, bind).create().get().onBind(bind));
		// The factory is called on its own single thread, as a launcher calls it from a binder
		// thread; get() waits for the list.
		return Executors.newSingleThreadExecutor().submit(() -> {
			List<RemoteViews> rows = new ArrayList<>();
			// onDataSetChanged must run first, so the factory has loaded its data before getCount
			// is read.
			factory.onDataSetChanged();
			for (int i = 0; i < factory.getCount(); i++) {
				rows.add(factory.getViewAt(i));
			}
			factory.onDestroy(bind);
			return rows;
		}).get();
	}

	private List<String> texts(RemoteViews row) {
		// Inflates the row with no parent just to read its texts.
		return AppStart.texts(row.apply(app, null));
	}

	/** Taps a row of the list widget. */
	private void clickRow(int id, List<RemoteViews> rows, int position) throws Exception {
		ListView list = host.getViewFor(id).findViewById(R.id.list);
		// The host's list has no adapter of its own, so one is set that inflates each fetched
		// RemoteViews row in turn.
		list.setAdapter(new BaseAdapter() {
			public int getCount() { return rows.size(); }
			public Object getItem(int i) { return rows.get(i); }
			public long getItemId(int i) { return i; }
			public View getView(int i, View convert, ViewGroup parent) { return rows.get(i).apply(app, parent); }
		});
		// Measures and lays the list out at 800 by 5000 px, so that every row exists as a child;
		// in a shorter list getChildAt(10) could be null and the tap on the last row would fail.
		list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 800, 5000);
		list.performItemClick(list.getChildAt(position), position, position);
		runServices();
	}

	@Test
	public void singleItemWidget() throws Exception {
		AppStart.server();
		int id = place(com.solvarex.sportsrep.appwidget.v3.WidgetProvider.class, "Latest news");
		await(id, "Trade rumours: forward on the move");
		assertEquals("Latest news", texts(id).get(0));

		click(id, R.id.right);
		await(id, "Captain ruled out for a month");
		click(id, R.id.content);
		Intent news = opened();
		assertEquals(NewsActivity.class.getName(), news.getComponent().getClassName());
		// One tap to the right leaves the second article shown, so the news intent carries
		// position 1.
		assertEquals(1, news.getIntExtra("arg3", -1));
	}

	@Test
	public void singleItemWidgetRules() throws Exception {
		CmsServer server = AppStart.server();
		int id = place(com.solvarex.sportsrep.appwidget.v3.WidgetProvider.class, null);
		// no topic yet: no retry hint, a tap opens the configurator
		await(id, "No topic chosen for widget " + id);
		click(id, R.id.no_news);
		Intent configurator = shadowOf(app).getNextStartedActivity();
		assertEquals(com.solvarex.sportsrep.appwidget.v3.WidgetConfigurator.class.getName(), configurator.getComponent().getClassName());

		configure(configurator, "Latest news");
		// The failure is set after configuring but before the queued update runs, so the first
		// load fails with nothing stored.
		server.setFailure(500);
		try {
			// no server and nothing stored: the error with a retry hint, and a tap retries
			runServices();
			assertTrue(AppStart.await(() -> texts(id).toString().contains("Tap to retry"), 60000));
			server.setFailure(0);
			click(id, R.id.no_news);
			await(id, "Trade rumours: forward on the move");
			click(id, R.id.right);
			await(id, "Captain ruled out for a month");

			// a taller widget shows more title lines
			Bundle options = new Bundle();
			options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
			options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 180);
			AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options);
			runServices();
			assertEquals(5, ((TextView)host.getViewFor(id).findViewById(R.id.title)).getMaxLines());

			// no server: the stored flow, from its first item
			server.setFailure(500);
			// With the server failing again, an update falls back to the stored flow and starts
			// over at its first article.
			broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
			await(id, "Trade rumours: forward on the move");
		} finally {
			server.setFailure(0);
		}

		// removed: its topic and stored flow are gone
		broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED, id);
		// Deleting the widget must remove its widget-<id>.xml file and its tagId setting, which
		// then reads back as the default 0.
		assertFalse(List.of(app.fileList()).contains("widget-" + id + ".xml"));
		assertEquals(0, WidgetConfig.getInt(app, id, "tagId", 0));
	}

	@Test
	public void listAndStackWidgets() throws Exception {
		AppStart.server();
		int list = place(WidgetListProvider.class, "Latest news");
		assertEquals("Latest news", texts(list).get(0));
		List<RemoteViews> rows = rows(list);
		// Eleven rows: ten articles and a last "Show more" row at index 10.
		assertEquals(11, rows.size());
		assertTrue(texts(rows.get(1)).contains("Captain ruled out for a month"));
		assertEquals(List.of("Show more"), texts(rows.get(10)));

		clickRow(list, rows, 1);
		Intent news = opened();
		assertEquals(NewsActivity.class.getName(), news.getComponent().getClassName());
		assertEquals(1, news.getIntExtra("arg3", -1));
		clickRow(list, rows, 10);
		Intent flow = opened();
		assertEquals(FlowActivity.class.getName(), flow.getComponent().getClassName());
		// "Show more" opens the flow screen on the topic with id -1000.
		assertEquals(-1000, ((Tag)flow.getParcelableExtra("arg0")).id);

		int stack = place(WidgetStackProvider.class, "Videos");
		assertEquals("Videos", texts(stack).get(0));
		List<String> all = new ArrayList<>();
		for (RemoteViews row : rows(stack)) {
			all.addAll(texts(row));
		}
		assertTrue(all.contains("Highlights: comeback at the riverside"));
		// The stack widget has no "Show more" row.
		assertFalse(all.contains("Show more"));
	}

	@Test
	public void collectionWidgetRules() throws Exception {
		CmsServer server = AppStart.server();
		int list = place(WidgetListProvider.class, null);
		List<RemoteViews> rows = rows(list);
		// An unconfigured list widget gives a single row with its message; tapping it opens the
		// list configurator.
		assertEquals(List.of("No topic chosen for widget " + list), texts(rows.get(0)));
		clickRow(list, rows, 0);
		Intent configurator = shadowOf(app).getNextStartedActivity();
		assertEquals(com.solvarex.sportsrep.appwidget.v11.WidgetListConfigurator.class.getName(), configurator.getComponent().getClassName());
		configure(configurator, "Latest news");
		runServices();
		assertEquals(11, rows(list).size());

		server.setFailure(500);
		try {
			// no server: the stored flow, still with one "more" row
			rows = rows(list);
			assertEquals(11, rows.size());
			assertTrue(texts(rows.get(0)).contains("Trade rumours: forward on the move"));
			assertEquals(List.of("Show more"), texts(rows.get(10)));
			// nothing stored: the error with a retry hint
			int stack = place(WidgetStackProvider.class, "Latest news");
			rows = rows(stack);
			assertEquals(1, rows.size());
			assertTrue(texts(rows.get(0)).toString().contains("Tap to retry"));
		} finally {
			server.setFailure(0);
		}

		broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED, list);
		assertFalse(List.of(app.fileList()).contains("widget-" + list + ".xml"));
	}
}

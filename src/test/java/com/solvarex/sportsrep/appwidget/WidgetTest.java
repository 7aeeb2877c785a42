package com.solvarex.sportsrep.appwidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.solvarex.sportsrep.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import appstart.AppStart;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
	private final ShadowAppWidgetManager host = shadowOf(manager);
	private int startId;

	/** Runs the services the app has started, as the system would. */
	@SuppressWarnings("unchecked")
	private void runServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			System.out.println("service: " + intent + " " + intent.getExtras());
			Class<? extends Service> cls = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(cls, intent).create().startCommand(0, ++startId);
		}
	}

	@Test
	public void singleItemWidget() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		AppStart.server();
		System.out.println("T " + System.currentTimeMillis());
		int id = host.createWidget(com.solvarex.sportsrep.appwidget.v3.WidgetProvider.class, R.layout.widget_loading);
		runServices();
		AppStart.settle(2000);
		System.out.println("view: " + AppStart.texts(host.getViewFor(id)));
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, com.solvarex.sportsrep.appwidget.v3.WidgetConfigurator.class)
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Activity activity = AppStart.start(configure);
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		System.out.println("dialog: " + AppStart.texts(dialog.getListView()));
		shadowOf(dialog).clickOnItem(2);
		runServices();
		System.out.println("await: " + AppStart.await(() -> AppStart.texts(host.getViewFor(id)).size() > 2, 60000));
		System.out.println("T " + System.currentTimeMillis());
		runServices();
		AppStart.settle(1000);
		View view = host.getViewFor(id);
		System.out.println("view: " + AppStart.texts(view));
		view.findViewById(R.id.right).performClick();
		runServices();
		AppStart.settle(500);
		System.out.println("view: " + AppStart.texts(host.getViewFor(id)));
		host.getViewFor(id).findViewById(R.id.content).performClick();
		runServices();
		AppStart.settle(500);
		System.out.println("next: " + shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void listProbe() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		AppStart.server();
		int id = host.createWidget(com.solvarex.sportsrep.appwidget.v11.WidgetListProvider.class, R.layout.widget_list);
		runServices();
		Activity activity = AppStart.start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, com.solvarex.sportsrep.appwidget.v11.WidgetListConfigurator.class)
			.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(2);
		runServices();
		View view = host.getViewFor(id);
		System.out.println("view: " + AppStart.texts(view));
		final android.widget.ListView list = view.findViewById(R.id.list);
		Object info = ((java.util.Map<?, ?>)org.robolectric.util.ReflectionHelpers.getField(host, "widgetInfos")).get(id);
		android.widget.RemoteViews rv = org.robolectric.util.ReflectionHelpers.getField(info, "lastRemoteViews");
		Intent adapterIntent = null;
		for (Object action : (java.util.List<?>)org.robolectric.util.ReflectionHelpers.getField(rv, "mActions")) {
			System.out.println("action " + action.getClass().getName());
			if (action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent")) adapterIntent = org.robolectric.util.ReflectionHelpers.getField(action, "mIntent");
		}
		System.out.println("adapter intent " + adapterIntent + " " + adapterIntent.getExtras());
		final Intent ai = adapterIntent;
		final java.util.List<android.widget.RemoteViews> rows = new java.util.ArrayList<>();
		com.android.internal.widget.IRemoteViewsFactory f = com.android.internal.widget.IRemoteViewsFactory.Stub.asInterface(
				Robolectric.buildService(com.solvarex.sportsrep.appwidget.v11.WidgetAdapter.class, ai).create().get().onBind(ai));
		java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> {
			f.onDataSetChanged();
			for (int i = 0; i < f.getCount(); i++) rows.add(f.getViewAt(i));
			f.onDestroy(ai);
			return null;
		}).get();
		for (android.widget.RemoteViews r : rows) System.out.println("row " + AppStart.texts(r.apply(app, list)));
		list.setAdapter(new android.widget.BaseAdapter() {
			public int getCount() { return rows.size(); }
			public Object getItem(int i) { return null; }
			public long getItemId(int i) { return i; }
			public View getView(int i, View convert, android.view.ViewGroup parent) { return rows.get(i).apply(app, parent); }
		});
		list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 800, 4000);
		System.out.println("children " + list.getChildCount());
		list.performItemClick(list.getChildAt(1), 1, 1);
		runServices();
		System.out.println("next: " + shadowOf(app).getNextStartedActivity());
		int last = rows.size() - 1;
		list.performItemClick(list.getChildAt(last), last, last);
		runServices();
		System.out.println("next: " + shadowOf(app).getNextStartedActivity());
	}
}

package com.solvarex.sportsrep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

import appstart.AppStart;

@RunWith(RobolectricTestRunner.class)
public class FlowProbe2Test {
	static void step(String name, FlowTest.ThrowingRunnable r) { FlowTest.step(name, r); }

	static void menu(Activity a) {
		org.robolectric.fakes.RoboMenu m = new org.robolectric.fakes.RoboMenu(a);
		a.onPrepareOptionsMenu(m);
		for (int i = 0; i < m.size(); i++) {
			System.out.println("  item " + m.getItem(i).getTitle() + " checked=" + m.getItem(i).isChecked() + (m.getItem(i).hasSubMenu() ? " sub=" : ""));
			if (m.getItem(i).hasSubMenu()) for (int j = 0; j < m.getItem(i).getSubMenu().size(); j++) System.out.println("     sub " + m.getItem(i).getSubMenu().getItem(j).getTitle() + " " + m.getItem(i).getSubMenu().getItem(j).isChecked());
		}
	}

	static String reqs(int from) throws Exception {
		java.util.List<String> r = AppStart.server().getRequests();
		StringBuilder b = new StringBuilder();
		for (String s : r.subList(from, r.size())) if (!s.contains("/i.img") && !s.contains("/t/") && !s.contains("icon.img")) b.append("\n    ").append(s);
		return b.toString();
	}

	@org.junit.Ignore
	@Test
	public void latest() throws Exception {
		Activity flow = FlowSteps.tile("Latest news");
		ListView list = (ListView) flow.findViewById(R.id.list);
		AppStart.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2, 5000);
		System.out.println("LIST " + list.getAdapter().getCount() + " last " + list.getAdapter().getItem(list.getAdapter().getCount() - 1));
		menu(flow);
		int[] n = {AppStart.server().getRequests().size()};
		step("scroll", () -> {
			list.setSelection(list.getAdapter().getCount() - 1);
			AppStart.settle(1500);
			System.out.println("LIST " + list.getAdapter().getCount() + " reqs " + reqs(n[0]));
			n[0] = AppStart.server().getRequests().size();
		});
		step("pull", () -> {
			AppStart.server().setTimeOffset(60 * 60000);
			list.setSelection(0);
			AppStart.settle(500);
			View ptr = flow.findViewById(R.id.ptr_layout);
			int[] loc = new int[2]; list.getLocationInWindow(loc);
			float x = loc[0] + list.getWidth() / 2f, y = loc[1] + list.getHeight() / 3;
			System.out.println("ptr " + ptr + " en " + ptr.isEnabled() + " loc " + loc[1] + " h " + list.getHeight() + " canUp " + list.canScrollVertically(-1) + " listener " + org.robolectric.util.ReflectionHelpers.getField(ptr, "m_listener"));
			long t = android.os.SystemClock.uptimeMillis();
			flow.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			for (int i = 1; i <= 10; i++) flow.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * 60, 0));
			flow.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + 600, 0));
			AppStart.settle(1500);
			System.out.println("PULL toast " + ShadowToast.getTextOfLatestToast() + " LIST " + list.getAdapter().getCount() + " reqs " + reqs(n[0]));
			AppStart.server().setTimeOffset(0);
			n[0] = AppStart.server().getRequests().size();
		});
		step("filter", () -> {
			shadowOf(flow).clickMenuItem(R.id.filter_by_rate);
			AppStart.settle(1000);
			System.out.println("RATE LIST " + list.getAdapter().getCount() + " reqs " + reqs(n[0]));
			n[0] = AppStart.server().getRequests().size();
			menu(flow);
			shadowOf(flow).clickMenuItem(R.id.filter_by_video);
			AppStart.settle(1000);
			System.out.println("VIDEO LIST " + list.getAdapter().getCount() + " reqs " + reqs(n[0]));
			for (int i = 0; i < list.getChildCount(); i++) System.out.println("  row " + AppStart.texts(list.getChildAt(i)));
			n[0] = AppStart.server().getRequests().size();
		});
	}

	@Test
	public void moods() throws Exception {
		Activity flow = FlowSteps.tile("Most rated");
		ListView list = (ListView) flow.findViewById(R.id.list);
		AppStart.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2, 5000);
		System.out.println("MOODS " + AppStart.texts(flow.getWindow().getDecorView()));
		int[] n = {AppStart.server().getRequests().size()};
		android.ext.widget.SliderTabStrip tabs = (android.ext.widget.SliderTabStrip) flow.findViewById(R.id.tabs);
		System.out.println("tabs " + tabs.getTabCount() + " vis " + tabs.isShown() + " cur " + tabs.getCurrentTab());
		step("tab2", () -> {
			FlowSteps.click(((android.view.ViewGroup) tabs.getChildAt(0)).getChildAt(2));
			AppStart.settle(1500);
			System.out.println("TAB2 " + list.getAdapter().getCount() + " reqs " + reqs(n[0]) + "\n " + AppStart.texts(flow.getWindow().getDecorView()));
			n[0] = AppStart.server().getRequests().size();
		});
	}

	@Test
	public void events() throws Exception {
		Activity flow = FlowSteps.tile("Grand Slams");
		ListView list = (ListView) flow.findViewById(R.id.list);
		AppStart.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1, 5000);
		int[] n = {AppStart.server().getRequests().size()};
		android.ext.widget.SliderTabStrip tabs = (android.ext.widget.SliderTabStrip) flow.findViewById(R.id.tabs);
		System.out.println("EV tabs " + tabs.getTabCount() + " " + AppStart.texts(flow.getWindow().getDecorView()));
		for (int t : new int[] {1, 3, 0}) step("tab" + t, () -> {
			FlowSteps.click(((android.view.ViewGroup) tabs.getChildAt(0)).getChildAt(t));
			AppStart.settle(1500);
			ListView l = (ListView) flow.findViewById(R.id.list);
			System.out.println("TAB " + t + " cur " + tabs.getCurrentTab() + " " + l.getAdapter().getCount() + " reqs " + reqs(n[0]) + "\n " + AppStart.texts(flow.getWindow().getDecorView()));
			android.webkit.WebView wv = org.robolectric.util.ReflectionHelpers.getField(flow, "m_webview");
			if (wv != null) System.out.println(" web " + wv.isShown() + " " + shadowOf(wv).getLastLoadedUrl());
			n[0] = AppStart.server().getRequests().size();
		});
	}

	@Test
	public void star() throws Exception {
		Activity flow = FlowSteps.tile("Premier League");
		int[] n = {AppStart.server().getRequests().size()};
		menu(flow);
		step("star", () -> {
			shadowOf(flow).clickMenuItem(R.id.favorite);
			AppStart.settle(1000);
			System.out.println("STAR " + ShadowToast.getTextOfLatestToast() + reqs(n[0]));
			n[0] = AppStart.server().getRequests().size();
			shadowOf(flow).clickMenuItem(R.id.favorite);
			AppStart.settle(1000);
			System.out.println("STAR2 " + ShadowToast.getTextOfLatestToast() + reqs(n[0]));
			n[0] = AppStart.server().getRequests().size();
		});
		step("notifs", () -> {
			shadowOf(flow).clickMenuItem(R.id.notifs);
			AppStart.settle(500);
			System.out.println("NOTIFS " + ShadowToast.getTextOfLatestToast() + " " + android.ext.preference.Preferences.getSharedPreferences(flow).getAll());
			menu(flow);
		});
		step("extend", () -> {
			shadowOf(flow).clickMenuItem(R.id.extend);
			AppStart.settle(500);
			android.app.Dialog d = ShadowDialog.getLatestDialog();
			System.out.println("EXTEND " + d + " " + AppStart.texts(d.getWindow().getDecorView()));
			if (d instanceof android.app.AlertDialog) {
				ListView l = ((android.app.AlertDialog) d).getListView();
				l.performItemClick(l.getChildAt(0), 0, 0);
				AppStart.settle(500);
				System.out.println("  started " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() + " toast " + ShadowToast.getTextOfLatestToast());
			}
		});
		step("offline", () -> {
			shadowOf(flow).clickMenuItem(R.id.offline);
			AppStart.settle(2000);
			android.app.Dialog d = ShadowDialog.getLatestDialog();
			System.out.println("OFFLINE " + d + " " + d.isShowing() + " " + AppStart.texts(d.getWindow().getDecorView()) + reqs(n[0]));
			System.out.println(" files " + java.util.Arrays.toString(flow.getFilesDir().list()) + " cache " + java.util.Arrays.toString(flow.getCacheDir().list()));
		});
	}
}

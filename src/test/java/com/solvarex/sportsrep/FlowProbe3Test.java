package com.solvarex.sportsrep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.ext.widget.ViewSlider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

import appstart.AppStart;

@RunWith(RobolectricTestRunner.class)
public class FlowProbe3Test {
	static void step(String name, FlowTest.ThrowingRunnable r) { FlowTest.step(name, r); }
	static String reqs(int from) throws Exception { return FlowProbe2Test.reqs(from); }

	static ListView list(Activity flow) {
		ListView list = (ListView) flow.findViewById(R.id.list);
		AppStart.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1, 5000);
		return list;
	}

	static void swipeLeft(Activity a, View v) {
		int[] loc = new int[2]; v.getLocationInWindow(loc);
		float y = loc[1] + v.getHeight() / 2f;
		StartSteps.swipe(a, loc[0] + v.getWidth() * 0.9f, y, loc[0] + v.getWidth() * 0.1f, y, false);
		AppStart.settle(1000);
	}

	@Test
	public void phoneSwipe() throws Exception {
		Activity flow = FlowSteps.tile("Latest news");
		ListView list = list(flow);
		int[] n = {AppStart.server().getRequests().size()};
		System.out.println("COUNT " + list.getAdapter().getCount());
		list.setSelection(18);
		AppStart.settle(500);
		int pos = 19;
		View row = null;
		for (int i = 0; i < list.getChildCount(); i++) if (list.getFirstVisiblePosition() + i == pos) row = list.getChildAt(i);
		list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
		Activity news = AppStart.follow(3000);
		System.out.println("NEWS " + news + " reqs " + reqs(n[0]));
		n[0] = AppStart.server().getRequests().size();
		ViewSlider slider = (ViewSlider) news.findViewById(R.id.slider);
		System.out.println("cur " + slider.getCurrentViewIndex() + " of " + slider.getViewCount() + " " + AppStart.texts(slider.getCurrentView()));
		step("swipe", () -> {
			swipeLeft(news, slider);
			System.out.println("cur " + slider.getCurrentViewIndex() + " of " + slider.getViewCount() + " " + AppStart.texts(slider.getCurrentView()) + " reqs " + reqs(n[0]));
			n[0] = AppStart.server().getRequests().size();
			swipeLeft(news, slider);
			System.out.println("cur " + slider.getCurrentViewIndex() + " of " + slider.getViewCount() + " " + AppStart.texts(slider.getCurrentView()) + " reqs " + reqs(n[0]));
		});
		step("save", () -> {
			shadowOf(news).clickMenuItem(R.id.save);
			AppStart.settle(500);
			System.out.println("SAVE " + ShadowToast.getTextOfLatestToast() + " files " + java.util.Arrays.toString(news.getFilesDir().list()));
			news.finish();
			flow.finish();
			AppStart.settle(500);
			Activity home = null;
			System.out.println("tiles? ");
		});
	}

	@Test
	public void comments() throws Exception {
		Activity flow = FlowSteps.tile("Premier League");
		ListView list = list(flow);
		int pos = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItemId(i) == 1012) pos = i;
		System.out.println("pos " + pos + " count " + list.getAdapter().getCount());
		list.setSelection(pos);
		AppStart.settle(300);
		View row = list.getChildAt(pos - list.getFirstVisiblePosition());
		list.performItemClick(row, pos, 1012);
		Activity news = AppStart.follow(3000);
		AppStart.settle(1000);
		ViewSlider slider = (ViewSlider) news.findViewById(R.id.slider);
		System.out.println("page " + AppStart.texts(slider.getCurrentView()));
		for (int id : new int[] {R.id.comments, R.id.more, R.id.image, R.id.tags}) step("v " + news.getResources().getResourceEntryName(id), () -> {
			View v = slider.getCurrentView().findViewById(id);
			System.out.println(" view " + v + " shown " + (v != null && v.isShown()));
			if (v != null && v.isShown()) FlowSteps.click(v); else shadowOf(news).clickMenuItem(id);
			AppStart.settle(800);
			android.content.Intent in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			System.out.println(" started " + in + " toast " + ShadowToast.getTextOfLatestToast());
			android.app.Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing()) { System.out.println(" dialog " + d.getClass().getName()); android.webkit.WebView w = findWeb(d.getWindow().getDecorView()); if (w != null) System.out.println(" url " + shadowOf(w).getLastLoadedUrl()); d.dismiss(); }
		});
	}

	static android.webkit.WebView findWeb(View v) {
		if (v instanceof android.webkit.WebView) return (android.webkit.WebView) v;
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) { android.webkit.WebView w = findWeb(((android.view.ViewGroup) v).getChildAt(i)); if (w != null) return w; }
		return null;
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void tablet() throws Exception {
		Activity flow = FlowSteps.tile("Premier League");
		System.out.println("TABLET " + flow + " " + AppStart.texts(flow.getWindow().getDecorView()));
		AppStart.settle(1000);
		ListView list = list(flow);
		ViewSlider slider = (ViewSlider) flow.findViewById(R.id.slider);
		System.out.println("slider " + slider + " cur " + (slider == null ? -1 : slider.getCurrentViewIndex()));
		step("tap", () -> {
			list.performItemClick(list.getChildAt(2), 2, list.getAdapter().getItemId(2));
			AppStart.settle(1000);
			System.out.println("cur " + slider.getCurrentViewIndex() + " " + AppStart.texts(slider.getCurrentView()));
			swipeLeft(flow, slider);
			System.out.println("cur " + slider.getCurrentViewIndex() + " " + AppStart.texts(slider.getCurrentView()) + " sel " + ((com.solvarex.sportsrep.adapters.FlowAdapter) list.getAdapter()).getSelectedItemPosition());
		});
	}
}

package com.solvarex.sportsrep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import appstart.AppStart;

@RunWith(RobolectricTestRunner.class)
public class FlowTest {

	static void step(String name, ThrowingRunnable r) {
		try {
			r.run();
			System.out.println("STEP " + name + " ok");
		} catch (Throwable t) {
			System.out.println("STEP " + name + " FAILED " + t);
			t.printStackTrace(System.out);
		}
	}

	interface ThrowingRunnable {
		void run() throws Exception;
	}

	@Test
	public void probe() throws Exception {
		Activity flow = FlowSteps.tile("Premier League");
		ListView list = (ListView) flow.findViewById(R.id.list);
		AppStart.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2, 5000);
		System.out.println("LIST " + list.getAdapter().getCount() + " " + list.getChildCount());
		for (int i = 0; i < list.getChildCount(); i++) System.out.println("  row " + AppStart.texts(list.getChildAt(i)));
		step("menu", () -> {
			android.view.Menu m = shadowOf(flow).getOptionsMenu();
			System.out.println("MENU " + m);
			for (int i = 0; m != null && i < m.size(); i++) System.out.println("  item " + m.getItem(i).getTitle() + " vis=" + m.getItem(i).isVisible() + (m.getItem(i).hasSubMenu() ? " sub=" + m.getItem(i).getSubMenu().size() : ""));
		});
		step("favorite", () -> {
			shadowOf(flow).clickMenuItem(R.id.favorite);
			AppStart.settle(500);
			System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
		});
		Activity[] nw = new Activity[1];
		step("open", () -> {
			list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
			nw[0] = AppStart.follow(3000);
			System.out.println("NEWS " + nw[0]);
			AppStart.settle(1000);
		});
		Activity news = nw[0];
		step("menu", () -> {
			org.robolectric.fakes.RoboMenu m = new org.robolectric.fakes.RoboMenu(news);
			news.onPrepareOptionsMenu(m);
			for (int i = 0; i < m.size(); i++) System.out.println("  item " + m.getItem(i).getTitle() + " vis=" + m.getItem(i).isVisible());
		});
		android.ext.widget.ViewSlider slider = (android.ext.widget.ViewSlider) news.findViewById(R.id.slider);
		step("page", () -> System.out.println("PAGE " + slider.getCurrentViewIndex() + " " + AppStart.texts(slider.getCurrentView())));
		step("rate", () -> {
			View rate = slider.getCurrentView().findViewById(R.id.rate);
			System.out.println("rate view " + rate + " shown " + (rate != null && rate.isShown()));
			FlowSteps.click(rate);
			AppStart.settle(500);
			android.widget.PopupWindow pw = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			System.out.println("popup " + pw + " " + (pw != null && pw.isShowing()));
			android.widget.ListView pl = (android.widget.ListView) pw.getContentView().findViewById(android.R.id.list);
			View content = pw.getContentView();
			System.out.println(" content " + content + " texts " + AppStart.texts(content));
			android.widget.AdapterView<?> av = content instanceof android.widget.AdapterView ? (android.widget.AdapterView<?>) content : null;
			if (av != null) { av.performItemClick(av.getChildAt(2), 2, 0); }
			AppStart.settle(1000);
			System.out.println(" toast " + ShadowToast.getTextOfLatestToast() + " showing " + pw.isShowing());
			System.out.println(" page " + AppStart.texts(slider.getCurrentView()));
		});
		for (int id : new int[] {R.id.save, R.id.speak, R.id.filter, R.id.more, R.id.comments, R.id.tags, R.id.image}) {
			step("click " + news.getResources().getResourceEntryName(id), () -> {
				ShadowToast.reset();
				View v = slider.getCurrentView().findViewById(id);
				if (v != null && v.isShown()) { System.out.println(" view click " + FlowSteps.click(v)); }
				else { System.out.println(" menu click " + shadowOf(news).clickMenuItem(id)); }
				AppStart.settle(1000);
				if (org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance() != null) {
					android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
					System.out.println(" tts " + shadowOf(tts).getLastSpokenText());
					if (shadowOf(tts).getLastSpokenText() == null) { org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.US); shadowOf(tts).getOnInitListener().onInit(0); System.out.println(" tts2 " + shadowOf(tts).getSpokenTextList()); }
				}
				System.out.println(" toast " + ShadowToast.getTextOfLatestToast());
				android.content.Intent in = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
				System.out.println(" started " + in + (in != null && in.getExtras() != null ? " " + in.getExtras().keySet() : ""));
				if (org.robolectric.shadows.ShadowDialog.getLatestDialog() != null) System.out.println(" dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing() + AppStart.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()));
			});
		}
		System.out.println(AppStart.server().getRequests());
	}
}

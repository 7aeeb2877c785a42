package com.solvarex.sportsrep;

import android.app.Activity;
import android.ext.preference.Preferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;
import appstart.AppStart;

@RunWith(RobolectricTestRunner.class)
public class J8ProbeTest {
	static long t0 = System.currentTimeMillis();
	static void p(String s) { System.out.println((System.currentTimeMillis() - t0) + " " + s); }
	@Test
	public void probe() throws Exception {
		p("begin");
		AppStart.server();
		Activity a = AppStart.start(AppStart.launcherIntent());
		p("splash");
		android.content.Intent[] n = new android.content.Intent[1];
		AppStart.await(() -> (n[0] = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 20000);
		p("started " + n[0]);
		Activity w = AppStart.start(n[0]);
		p("wizard " + w);
		android.widget.GridView g = (android.widget.GridView) w.findViewById(R.id.results);
		AppStart.await(() -> g.getCount() > 0, 5000);
		p("grid " + g.getCount());
		g.performItemClick(g.getChildAt(0), 0, 0);
		w.findViewById(R.id.done).performClick();
		Activity h = AppStart.follow(8000);
		p("home " + h);
		AppStart.settle(3000);
		p("settled");
		System.out.println(AppStart.texts(h.getWindow().getDecorView()));
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) System.out.println("dialog " + d.isShowing() + AppStart.texts(d.getWindow().getDecorView()));
		System.out.println(AppStart.server().getRequests());
	}
}

package com.solvarex.sportsrep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.ext.preference.Preferences;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import appstart.AppStart;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class J10ProbeTest {
	static Activity open(Class<?> c, Object... args) throws Exception {
		AppStart.server();
		Preferences.getSharedPreferences(RuntimeEnvironment.getApplication(), SplashActivity.class).edit().putLong("time", 1).commit();
		Activity splash = AppStart.start(AppStart.launcherIntent());
		Intent[] n = new Intent[1];
		AppStart.await(() -> (n[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 8000);
		((android.ext.app.Activity) splash).startActivity(c, args);
		return AppStart.follow(3000);
	}

	static void dump(Activity a) {
		System.out.println("== " + a + " " + AppStart.texts(a.getWindow().getDecorView()));
		if (ShadowDialog.getLatestDialog() != null) System.out.println("   dialog " + AppStart.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
	}

	@Test
	public void homeProbe() throws Exception {
		long t0 = System.currentTimeMillis();
		Activity h = SearchTest.home();
		System.out.println("home took " + (System.currentTimeMillis() - t0));
		dump(h);
		android.view.View g = h.findViewById(R.id.grid_);
		System.out.println("grid " + g);
		walk(g, "");
	}

	static void walk(android.view.View v, String ind) {
		if (v == null) return;
		System.out.println(ind + v.getClass().getSimpleName() + " id=" + v.getId() + " click=" + v.hasOnClickListeners() + " lp=" + v.getLayoutParams().getClass().getSimpleName() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
		if (v instanceof android.view.ViewGroup && ind.length() < 12)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) walk(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
	}

	@Test
	public void moreProbe() throws Exception {
		Activity h = SearchTest.home();
		com.solvarex.sportsrep.tasks.HomeTask t = org.robolectric.util.ReflectionHelpers.getField(h, "m_home");
		android.view.View m = CatalogTest.more(h.findViewById(R.id.grid_));
		System.out.println("more " + m + " click " + (m == null ? null : m.hasOnClickListeners()) + " anim " + t.isAnimating());
		m.performClick();
		System.out.println("after click anim " + t.isAnimating() + " la " + ((android.ext.widget.GridView) h.findViewById(R.id.grid_)).getLayoutAnimation());
		android.view.View decor = h.getWindow().getDecorView();
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 20; i++) {
			AppStart.settle(100);
			android.view.ViewGroup gl = (android.view.ViewGroup) ((android.view.ViewGroup) ((android.view.ViewGroup) h.findViewById(R.id.grid_)).getChildAt(0)).getChildAt(0);
			System.out.println(i + " anim " + t.isAnimating() + " child0 anim " + gl.getChildAt(0).getAnimation() + " la " + gl.getLayoutAnimation() + " uptime " + android.os.SystemClock.uptimeMillis()
				+ " next " + shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		}
	}

	@Test
	public void flowCloud() throws Exception {
		Activity f = open(FlowActivity.class, com.solvarex.sportsrep.cms.Tag.makeTag(RuntimeEnvironment.getApplication(), 12, "Premier League", null));
		AppStart.settle(2000);
		dump(f);
		shadowOf(f).clickMenuItem(R.id.tags);
		Activity c = AppStart.follow(3000);
		AppStart.settle(1500);
		System.out.println("CLOUD " + c);
		android.view.View v = c.findViewById(R.id.cloud);
		System.out.println("size " + v.getWidth() + "x" + v.getHeight());
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b));
		android.graphics.RectF[] r = org.robolectric.util.ReflectionHelpers.getField(v, "m_bounds");
		java.util.ArrayList<?> t = org.robolectric.util.ReflectionHelpers.getField(v, "m_tags");
		for (int i = 0; i < r.length; i++) System.out.println("  " + ((com.solvarex.sportsrep.cms.Tag) t.get(i)).name + " " + r[i]);
	}

	@Test
	public void searchClick() throws Exception {
		Activity a = open(SearchActivity.class);
		android.widget.AutoCompleteTextView e = (android.widget.AutoCompleteTextView) a.findViewById(R.id.edit);
		e.setText("cl");
		AppStart.await(() -> e.getAdapter() != null, 5000);
		AppStart.settle(200);
		System.out.println("showing " + e.isPopupShowing() + " count " + e.getAdapter().getCount());
		android.widget.ListPopupWindow pop = org.robolectric.util.ReflectionHelpers.getField(e, "mPopup");
		android.widget.ListView l = pop.getListView();
		System.out.println("list " + l + " " + (l == null ? 0 : l.getChildCount()));
		for (int i = 0; l != null && i < l.getChildCount(); i++) System.out.println(" row " + AppStart.texts(l.getChildAt(i)));
		l.performItemClick(l.getChildAt(0), 0, 0);
		System.out.println("finishing " + a.isFinishing() + " text " + e.getText());
		Intent n = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		System.out.println("next " + n + " " + (n != null ? n.getExtras().get("arg0") : null));
	}

	@Test
	public void catalog() throws Exception {
		Activity a = open(CatalogActivity.class);
		AppStart.settle(3000);
		dump(a);
		System.out.println("REQ " + AppStart.server().getRequests());
		android.ext.widget.ViewSlider s = (android.ext.widget.ViewSlider) a.findViewById(R.id.categories);
		GridView g = (GridView) s.getChildAt(0);
		System.out.println("grid " + g.getAdapter() + " " + (g.getAdapter() == null ? 0 : g.getAdapter().getCount()) + " children " + g.getChildCount());
	}

	@Test
	public void cloud() throws Exception {
		Activity a = open(CloudActivity.class, com.solvarex.sportsrep.cms.Tag.makeTag(RuntimeEnvironment.getApplication(), 12, "Premier League", null));
		AppStart.settle(3000);
		dump(a);
		System.out.println("REQ " + AppStart.server().getRequests());
	}

	@Test
	public void profile() throws Exception {
		Activity a = open(ProfileActivity.class);
		AppStart.settle(2000);
		dump(a);
	}

	@Test
	public void tutorials() throws Exception {
		for (int i = 0; i < 5; i++) {
			Activity a = open(TutorialActivity.class, i);
			dump(a);
			a.findViewById(R.id.tutorial).performClick();
			System.out.println("finishing " + a.isFinishing());
		}
	}
}

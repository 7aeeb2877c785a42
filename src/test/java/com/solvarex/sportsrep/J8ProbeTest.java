package com.solvarex.sportsrep;

import android.view.View;
import com.solvarex.sportsrep.cms.Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import appstart.AppStart;

@RunWith(RobolectricTestRunner.class)
public class J8ProbeTest {
	@Test
	public void probe() throws Exception {
		StartSteps.quiet();
		HomeActivity home = StartSteps.home(5);
		android.ext.widget.GridView grid = (android.ext.widget.GridView)home.findViewById(R.id.grid_);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Tag t = (Tag)grid.getAdapter().getItem(i);
			if (t == null) continue;
			View v = StartSteps.tile(home, t.name);
			System.out.println(t.name + " pos " + Integer.toHexString(t.position) + " _pos " + t._position + " w " + Integer.toHexString(t.width) + " h " + Integer.toHexString(t.height) + " view " + (v == null ? null : v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight()));
		}
		View more = StartSteps.tile(home, "");
		System.out.println("more " + more.getLeft() + "," + more.getTop());
		com.solvarex.sportsrep.tasks.HomeTask task = (com.solvarex.sportsrep.tasks.HomeTask)org.robolectric.util.ReflectionHelpers.getField(home, "m_home");
		System.out.println("animating " + task.isAnimating() + " hasClick " + more.hasOnClickListeners() + " " + more.getClass() + " child " + ((android.view.ViewGroup)more).getChildAt(0));
		more.performClick();
		System.out.println("animating after click " + task.isAnimating());
		android.view.ViewGroup gl = (android.view.ViewGroup)more.getParent();
		System.out.println("gl anim " + gl.getLayoutAnimation() + " listener " + gl.getLayoutAnimationListener() + " child anim " + more.getAnimation());
		AppStart.settle(1500);
		System.out.println("after settle " + org.robolectric.Shadows.shadowOf(StartSteps.app()).peekNextStartedActivity());
		View decor = home.getWindow().getDecorView();
		android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 100; i++) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16)); decor.draw(canvas); }
		System.out.println("child anim " + more.getAnimation() + (more.getAnimation() != null ? " ended " + more.getAnimation().hasEnded() + " start " + more.getAnimation().getStartTime() + " now " + android.view.animation.AnimationUtils.currentAnimationTimeMillis() : ""));
		System.out.println("after frames " + org.robolectric.Shadows.shadowOf(StartSteps.app()).peekNextStartedActivity());
		System.out.println("cols " + grid.getNumColumns() + " colw " + grid.getColumnWidth() + " rowh " + grid.getRowHeight());
	}
}

package com.solvarex.sportsrep;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import appstart.AppStart;

@RunWith(RobolectricTestRunner.class)
public class J11ProbeTest {
	static void dump(View v, String ind) {
		String id = "";
		try { id = v.getId() != View.NO_ID ? v.getResources().getResourceEntryName(v.getId()) : ""; } catch (Exception e) {}
		System.out.println(ind + v.getClass().getSimpleName() + " " + id + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "") + (v.hasOnClickListeners() ? " CLICK" : "") + " vis=" + v.getVisibility());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}
	@Test
	public void probe() throws Exception {
		AppStart.server();
		AppStart.start(AppStart.launcherIntent());
		Activity w = AppStart.follow(8000);
		Activity d = AppStart.start(new Intent(Intent.ACTION_VIEW, Uri.parse("sportsrep://flow?regionid=1&tagid=-1008")).setClassName(w, DeepLinkActivity.class.getName()));
		Activity f = AppStart.follow(8000);
		AppStart.settle(2000);
		dump(f.getWindow().getDecorView(), "");
	}
}

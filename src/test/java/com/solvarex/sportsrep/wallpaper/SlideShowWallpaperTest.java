package com.solvarex.sportsrep.wallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Binder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.WindowManager;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import appstart.AppStart;
import stubserver.CmsServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SlideShowWallpaperTest.ScreenOn.class)
public class SlideShowWallpaperTest {

	/** The screen is on: a display's committed state is its state (Robolectric leaves it unknown, which hides every wallpaper). */
	@Implements(Display.class)
	public static class ScreenOn extends ShadowDisplay {
		@RealObject
		private Display display;

		@Implementation
		protected int getCommittedState() {
			return display.getState();
		}
	}

	private static CmsServer server;
	private static int mark;

	/** Binds the live wallpaper as the system does, attaches an engine to it and shows it. */
	private static IWallpaperEngine attach(boolean preview) throws Exception {
		server = AppStart.server();
		AppStart.start(AppStart.launcherIntent());
		AppStart.follow(8000);
		mark = server.getRequests().size();
		SlideShowWallpaper service = Robolectric.setupService(SlideShowWallpaper.class);
		IWallpaperService binder = IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)));
		IWallpaperEngine[] engine = new IWallpaperEngine[1];
		binder.attach(new IWallpaperConnection.Stub() {
			public void attachEngine(IWallpaperEngine e, int displayId) {
				engine[0] = e;
			}

			public void engineShown(IWallpaperEngine e) {
			}

			public ParcelFileDescriptor setWallpaper(String name) {
				return null;
			}

			public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {
			}

			public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) {
			}
		}, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview, 320, 470, new Rect(), Display.DEFAULT_DISPLAY,
				WallpaperManager.FLAG_SYSTEM, null);
		assertTrue(AppStart.await(() -> engine[0] != null, 2000));
		engine[0].setVisibility(true);
		return engine[0];
	}

	/** The picture the engine shows. */
	private static Object shown(IWallpaperEngine engine) {
		return ReflectionHelpers.getField(ReflectionHelpers.getField(engine, "mEngine"), "m_bmp");
	}

	/** Waits until the engine shows another picture than the given one and returns when, in the device's time. */
	private static long next(IWallpaperEngine engine, Object from) {
		assertTrue(AppStart.await(() -> shown(engine) != null && shown(engine) != from, 15000));
		return SystemClock.uptimeMillis();
	}

	/** The live wallpaper shows the Photos topic, flips to its next picture every 30 s, and waits while it is hidden. */
	@Test
	public void liveWallpaperFlipsPhotos() throws Exception {
		IWallpaperEngine engine = attach(false);
		long first = next(engine, null);
		List<String> requests = server.getRequests();
		assertTrue(requests.subList(mark, requests.size()).stream()
				.anyMatch(r -> r.startsWith("GET /Flow/GetArticles?") && r.contains("&Tags=-8&") && r.endsWith("&Source=wallpaper")));
		long second = next(engine, shown(engine)) - first;
		assertTrue(second > 29000 && second < 33000);

		engine.setVisibility(false);
		Object hidden = shown(engine);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		AppStart.settle(300);
		assertSame(hidden, shown(engine));
		engine.setVisibility(true);
		next(engine, hidden);
		engine.destroy();
	}

	/** The preview in the wallpaper picker flips every 5 s. */
	@Test
	public void previewFlipsFaster() throws Exception {
		IWallpaperEngine engine = attach(true);
		long first = next(engine, null);
		long second = next(engine, shown(engine)) - first;
		assertTrue(second > 4500 && second < 8000);
	}
}

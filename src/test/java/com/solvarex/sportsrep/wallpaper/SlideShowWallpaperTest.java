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

import appstart.AppStart;
import stubserver.CmsServer;

@RunWith(RobolectricTestRunner.class)
public class SlideShowWallpaperTest {

	/** Binds the live wallpaper as the system does and attaches an engine to it; returns the engine. */
	private static IWallpaperEngine attach(boolean preview) throws Exception {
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

	private static CmsServer server;

	private static long pictures(int from) {
		List<String> requests = server.getRequests();
		return requests.subList(from, requests.size()).stream().filter(r -> r.startsWith("GET /i.img?") && r.endsWith("&a=c")).count();
	}

	private static void wait(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		AppStart.settle(300);
	}

	/** J27: the live wallpaper shows the Photos topic and flips to the next picture every 30 s while it is visible. */
	@Test
	public void liveWallpaperFlipsPhotos() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		server = AppStart.server();
		AppStart.start(AppStart.launcherIntent());
		AppStart.follow(8000);
		int mark = server.getRequests().size();
		IWallpaperEngine engine = attach(false);
		assertTrue(AppStart.await(() -> server.getRequests().stream()
				.anyMatch(r -> r.startsWith("GET /Flow/GetArticles?") && r.contains("&Tags=-8&") && r.endsWith("&Source=wallpaper")), 5000));
		assertTrue(AppStart.await(() -> pictures(mark) == 1, 5000));
		wait(5);
		assertEquals(1, pictures(mark));
		wait(30);
		AppStart.settle(2000);
		System.out.println("DBG " + server.getRequests().subList(mark, server.getRequests().size()));
		assertTrue(AppStart.await(() -> pictures(mark) == 2, 5000));

		// hidden behind an app, the slideshow waits
		engine.setVisibility(false);
		wait(65);
		assertEquals(2, pictures(mark));
		engine.destroy();
	}

	/** The preview in the wallpaper picker flips every 5 s. */
	@Test
	public void previewFlipsFaster() throws Exception {
		server = AppStart.server();
		AppStart.start(AppStart.launcherIntent());
		AppStart.follow(8000);
		int mark = server.getRequests().size();
		attach(true);
		assertTrue(AppStart.await(() -> pictures(mark) == 1, 5000));
		wait(5);
		assertTrue(AppStart.await(() -> pictures(mark) == 2, 5000));
	}
}

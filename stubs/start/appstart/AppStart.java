package appstart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.CmsServer;

/**
 * The app's start (README): the stand-in content server comes up, then the app starts under
 * Robolectric from the manifest's launcher activity with the real Application. The main looper
 * runs until the app settles, each activity the app starts is followed, and each screen is printed
 * (activity, title, texts) and saved as a PNG under target/screens/.
 * Run: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * The helpers are shared with the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private static CmsServer server;

	/** Starts the stand-in server once and points the app's first GetConfig at it (JVM proxy settings). */
	public static CmsServer server() throws java.io.IOException {
		if (server == null) {
			server = CmsServer.start(0);
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	/** The intent that a launcher sends: MAIN/LAUNCHER of the manifest. */
	public static Intent launcherIntent() {
		Application app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> cls = (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Runs the main looper (and lets background work finish) for about the given time. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds or the time is up; tells whether it holds. */
	public static boolean await(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			settle(50);
		}
		return true;
	}

	/** The next activity the app has started (waiting for it up to the given time), started for real, or null. */
	public static Activity follow(long millis) throws ClassNotFoundException {
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, millis);
		if (next[0] == null || next[0].getComponent() == null) {
			return null;
		}
		return start(next[0]);
	}

	/** The texts shown in a view tree. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView)view).getText();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Prints a screen and saves its picture. */
	public static void show(Activity activity, int index) {
		View decor = activity.getWindow().getDecorView();
		System.out.println("== screen " + index + ": " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
		System.out.println("   texts: " + texts(decor));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("   dialog: " + texts(dialog.getWindow().getDecorView()));
		}
		if (decor.getWidth() > 0 && decor.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File file = new File("target/screens/" + index + "-" + activity.getClass().getSimpleName() + ".png");
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				System.out.println("   picture: " + file);
			} catch (Exception e) {
				System.out.println("   picture failed: " + e);
			}
		}
	}

	@Test
	public void start() throws Exception {
		server();
		Activity activity = start(launcherIntent());
		for (int i = 1; activity != null && i <= 10; i++) {
			Activity shown = activity;
			activity = follow(8000);
			settle(1000);
			show(shown, i);
		}
	}
}

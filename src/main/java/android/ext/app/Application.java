/*
 * Extends the multidex application class so it logs its own creation and termination, and so that
 * on low memory it drops cached resources and every bitmap held in memory before handing over to
 * the platform. Static package-level hooks pass activity create, pause, resume and destroy events
 * to Stats.
 */
package android.ext.app;

import android.content.Context;
import android.ext.content.res.ResourcesUtils;
import android.ext.graphics.BitmapMemoryCache;
import android.ext.util.Log;
import android.support.multidex.MultiDexApplication;

import com.solvarex.sportsrep.stats.Stats;

public class Application extends MultiDexApplication {
	
	@Override
	public void onCreate() {
		Log.d(">>>>>>>>>>>>>> "+getClass().getName()+" CREATE <<<<<<<<<<<<<<");
		
		super.onCreate();
		Stats.onCreateApplication(this);
		
	}
	
	@Override
	public void onLowMemory() {
		Log.w("Application running low on memory!");
		Application.onLowMemory(this);
		super.onLowMemory();
	}
	
	@Override
	public void onTerminate() {
		Log.d(">>>>>>>>>>>>>> "+getClass().getName()+" TERMINATE <<<<<<<<<<<<<<");
		
		super.onTerminate();
		Stats.onTerminateApplication(this);
	}
	
	/**
	 * Package-visible so other code in this package can run the same cleanup that onLowMemory
	 * runs: it resets the Resources caches, then evicts the in-memory bitmap cache and asks for a
	 * GC.
	 */
	static void onLowMemory(Context ctx) {
		ResourcesUtils.clearCache(ctx);
		BitmapMemoryCache.clear();
	}
	
	static void onActivityCreate(Activity activity) {
		Stats.onCreateActivity(activity);
	}
	
	static void onActivityPause(Activity activity) {
		Stats.onPauseActivity(activity);
	}
	
	static void onActivityResume(Activity activity) {
		Stats.onResumeActivity(activity);
	}
	
	static void onActivityDestroy(Activity activity) {
		Stats.onDestroyActivity(activity);
	}
	
}

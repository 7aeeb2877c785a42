/*
 * Process-wide LRU of decoded bitmaps keyed by URL, sized in bytes to one eighth of the VM's
 * maximum heap. put skips any bitmap that needs a fifth of that capacity or more. clear evicts
 * everything, logs memory figures in MB and requests a GC; both the low-memory and the
 * out-of-memory paths call it.
 */
package android.ext.graphics;

import android.ext.util.Log;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public final class BitmapMemoryCache {
	
	private static final LruCache<String, Bitmap> CACHE;
	
	static {
		int MAX_MEMORY = (int)Runtime.getRuntime().maxMemory();
		int CACHE_SIZE = (MAX_MEMORY / 8);
		Log.d("Creating memory image cache ("+(CACHE_SIZE/(1024*1024))+" MB)");
		CACHE = new LruCache<String, Bitmap>(CACHE_SIZE){
			@Override
			protected int sizeOf(String url, Bitmap bmp) {
				// Sizing by bytes makes both the capacity and size() byte counts, not entry
				// counts.
				return getByteCount(bmp);
			}
		};
	}
	
	private static int getByteCount(Bitmap bmp) {
		return bmp.getRowBytes() * bmp.getHeight();
	}
	
	private BitmapMemoryCache() { }
	
	public static long size() {
		return CACHE.size();
	}
	
	public static Bitmap get(String url) {
		return CACHE.get(url);
	}
	
	public static void put(String url, Bitmap bmp) {
		// Big bitmaps may fill our memory cache very fast...
		int MAX_SIZE = CACHE.maxSize()/5;
		// With a 64 MB heap the cache holds 8 MB and rejects bitmaps of 1,677,721 bytes or more. A
		// 1080x1920 ARGB bitmap, at 8,294,400 bytes, is never cached there.
		if (getByteCount(bmp) < MAX_SIZE) {
			CACHE.put(url, bmp);
		}
	}
	
	public static void clear() {
		Log.d("Clearing memory image cache");
		CACHE.evictAll();
		debug();
		System.gc();
	}
	
	private static void debug() {
		Log.d(String.format("cacheSize=%.02f cacheMaxSize=%.02f vmTotalMemory=%.02f vmFreeMemory=%.02f vmMaxMemory=%.02f",
				size(CACHE.size()),
				size(CACHE.maxSize()),
				size(Runtime.getRuntime().totalMemory()),
				size(Runtime.getRuntime().freeMemory()),
				size(Runtime.getRuntime().maxMemory())));
	}
	
	private static float size(long size) {
		return (size / (1024f*1024f));
	}
	
}

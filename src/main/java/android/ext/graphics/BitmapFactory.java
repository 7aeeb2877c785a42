/*
 * Loads bitmaps by URL through the memory cache, an optional disk cache and HTTP download, and
 * holds shared sizing settings. decodeUrl(ctx,url,allowBlocking,allowCaching) checks
 * BitmapMemoryCache first. When blocking is allowed it then reads the disk cache and finally
 * downloads. Hits from disk or network are copied into memory, and new downloads are written to
 * disk on the disk cache's executor. The disk cache is static state switched by
 * setDiskCacheEnabled, and the background tasks capture it in a final local.
 */
package android.ext.graphics;

import android.content.Context;
import android.ext.net.HttpClient;
import android.ext.net.HttpConnection;
import android.ext.os.SimpleAsyncTask;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class BitmapFactory {
	
	public static final Executor DEFAULT_EXECUTOR = Executors.newFixedThreadPool(5);
	
	private static int MAXIMUM_SIZE;
	private static int SAMPLE_SIZE;
	
	private static BitmapDiskCache m_cache;
	
	private BitmapFactory() { }
	
	public static void setMaximumSize(int size) {
		MAXIMUM_SIZE = size;
	}
	
	public static int getMaximumSize(Canvas canvas) {
		// Without a canvas this returns 2048 but does not store it, so a later call with a canvas
		// still computes the cap from canvas.getMaximumBitmapHeight(), limited to 4096.
		if (MAXIMUM_SIZE == 0) {
			if (canvas == null) {
				return 2048;
			}
			
			MAXIMUM_SIZE = Math.min(canvas.getMaximumBitmapHeight(), 4096);
		}
		return MAXIMUM_SIZE;
	}
	
	
	public static void setSampleSize(int size) {
		SAMPLE_SIZE = size;
	}
	
	public static int getSampleSize(Context ctx) {
		if (SAMPLE_SIZE == 0) {
			DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
			int MAX_MEMORY = (int)Runtime.getRuntime().maxMemory();
			// Gives 2 when the heap holds fewer than ten full-screen ARGB bitmaps. For example, a
			// 64 MB heap with a 1080x1920 screen gives 67108864/8294400 = 8, which is below 10, so
			// the result is 2.
			SAMPLE_SIZE = ((MAX_MEMORY/(metrics.widthPixels*4*metrics.heightPixels))<10) ? 2 : 1;
		}
		return SAMPLE_SIZE;
	}
	
	public static synchronized void setDiskCacheEnabled(Context ctx, boolean enabled) {
		if (enabled) {
			if (m_cache == null) {
				// If open fails, m_cache stays null and the next enabling call tries again.
				m_cache = BitmapDiskCache.open(ctx);
			}
		} else {
			if (m_cache != null) {
				// Disabling deletes the stored files as well as closing the cache.
				m_cache.clear();
				m_cache.close();
			}
			m_cache = null;
		}
	}
	
	public static boolean isDiskCacheEnabled() {
		return (m_cache != null);
	}
	
	public static long getMemoryCacheSize() {
		return BitmapMemoryCache.size();
	}
	
	public static long getDiskCacheSize() {
		return (m_cache != null) ? m_cache.size() : 0;
	}
	
	public static Bitmap decodeUrl(Context ctx, String url, boolean allowBlocking, boolean allowCaching) {
		if (allowBlocking && allowCaching) {
			// Opening the disk cache does file-system work, so it happens only on calls that may
			// block and also want caching.
			BitmapFactory.setDiskCacheEnabled(ctx, true);
		}
		
		Bitmap bmp = BitmapMemoryCache.get(url);
		if (bmp != null) {
			final BitmapDiskCache _cache = m_cache;
			if (_cache != null) {
				// On a memory hit the disk entry's LRU order is refreshed: inline when blocking is
				// allowed, otherwise on the disk cache executor if caching is allowed.
				if (allowBlocking) {
					_cache.touch(url);
				} else if (allowCaching) {
					final String _url = url;
					new SimpleAsyncTask(_cache.getExecutor()) {
						@Override
						protected void doInBackground() throws Exception {
							_cache.touch(_url);
						}
					}.execute();
				}
			}
			return bmp;
		}
		
		// Non-blocking calls that miss memory return null without reading disk or network.
		if (allowBlocking) {
			if (m_cache != null) {
				try {
					bmp = m_cache.get(url);
				} catch(OutOfMemoryError er) {
					Log.w("Out of memory error, retry...");
					BitmapMemoryCache.clear();
					try {
						bmp = m_cache.get(url);
					} catch(OutOfMemoryError er2) {
						Log.e("Out of memory error", er2);
						return null;
					}
				}
				
				if (bmp != null) {
					BitmapMemoryCache.put(url, bmp);
					return bmp;
				}
			}
			
			bmp = decodeUrl(ctx, url);
			if (bmp != null) {
				BitmapMemoryCache.put(url, bmp);
				final BitmapDiskCache _cache = m_cache;
				// The download is written to disk only when caching is allowed, and it runs in the
				// background.
				if (_cache != null && allowCaching) {
					final String _url = url;
					final Bitmap _bmp = bmp;
					new SimpleAsyncTask(_cache.getExecutor()) {
						@Override
						protected void doInBackground() throws Exception {
							_cache.put(_url, _bmp);
						}
					}.execute();
				}
				return bmp;
			}
		}
		
		return null;
	}
	
	public static Bitmap decodeUrl(Context ctx, String url) {
		// The loop runs at most twice. An OutOfMemoryError or EOFException on the first pass
		// clears retry and loops again, and the same error on the second pass returns null. Any
		// other IOException returns null at once.
		boolean retry = true;
		while(true) {
			try {
				HttpConnection cnx = HttpClient.doGet(ctx, url);
				
				try {
					InputStream in = new PatchInputStream(cnx.getInputStream());
					
					Bitmap bmp = android.graphics.BitmapFactory.decodeStream(in);
					if (bmp == null) throw new IOException("BitmapFactory returned null");
					
					return bmp;
				} finally {
					// The connection is released whether decoding succeeds or throws.
					cnx.disconnect();
				}
			} catch(OutOfMemoryError er) {
				// Retry once
				if (retry) {
					Log.w("Out of memory error, retry...");
					BitmapMemoryCache.clear();
				} else {
					Log.e("Out of memory error", er);
					return null;
				}
			} catch(EOFException ex) {
				// Retry once
				if (retry) {
					Log.w("CDN error, retry...");
				} else {
					Log.e("Could not decode URL "+url, ex);
					return null;
				}
			} catch(IOException ex) {
				Log.e("Could not decode URL "+url, ex);
				return null;
			}
			retry = false;
		}
	}
	
	/**
	 * Wraps the HTTP stream so skip keeps going until n bytes are skipped or the stream ends.
	 */
	private static class PatchInputStream extends FilterInputStream {
		
		public PatchInputStream(InputStream in) {
			super(in);
		}
		
		@Override
		public long skip(long n) throws IOException {
			long m = 0;
			while(m < n) {
				long _m = in.skip(n-m);
				if (_m == 0L) {
					// When the inner skip makes no progress, reading one byte tells end of stream
					// (stop) from a stall (count that byte). For example, n=100 with skips of 40
					// then 0 reads one byte, so m becomes 41 and the loop continues.
					if (read() < 0) {
						break;
					}
					_m = 1;
				}
				m += _m;
			}
			return m;
		}
		
	}
	
}

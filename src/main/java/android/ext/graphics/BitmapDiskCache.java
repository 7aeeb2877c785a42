/*
 * Persistent bitmap store on top of DiskLruCache, where each URL maps to one PNG value keyed by
 * the hex MD5 of the URL. open returns null instead of throwing, and BitmapFactory treats null as
 * the disk cache being off. get decodes a snapshot; put compresses into an editor, then commits or
 * aborts; touch refreshes the LRU order. Each of these logs and swallows IOException. getExecutor
 * exposes DiskLruCache's own executor so BitmapFactory can run background writes and touches
 * there.
 */
package android.ext.graphics;

import android.content.Context;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;

public class BitmapDiskCache {
	
	private static final int VERSION = 1;
	private static final int MAX_SIZE = 10;
	
	private static final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	
	private DiskLruCache m_cache;
	
	private BitmapDiskCache(Context ctx) throws IOException {
		// External storage is used when it is mounted or built in. If getExternalCacheDir still
		// returns null, the internal cache directory is used instead.
		boolean useExternalStorage = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !Environment.isExternalStorageRemovable());
		File cacheDir = useExternalStorage ? ctx.getExternalCacheDir() : null;
		if (cacheDir == null) {
			cacheDir = ctx.getCacheDir();
		}
		
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		// Room for about ten full-screen images at 4 bytes per pixel: 1080x1920 gives
		// 4*1080*1920*10 = 82,944,000 bytes, logged as 79 MB.
		int maxSize = 4 * metrics.widthPixels * metrics.heightPixels * MAX_SIZE;
		Log.d("Opening disk image cache ("+(maxSize/(1024*1024))+" MB)");
		// The value count is 1, so each entry's only stream is index 0 in get and put. Changing
		// VERSION makes DiskLruCache drop entries written under the old version.
		m_cache = DiskLruCache.open(new File(cacheDir, "images"), VERSION, 1, maxSize);
	}
	
	public static BitmapDiskCache open(Context ctx) {
		try {
			return new BitmapDiskCache(ctx);
		} catch(IOException ex) {
			Log.e("Could not open disk image cache", ex);
		}
		return null;
	}
	
	/**
	 * Sets m_cache to null after closing, so size() then reports 0.
	 */
	public synchronized void close() {
		if (m_cache != null) {
			Log.d("Closing disk image cache");
			try {
				m_cache.close();
			} catch(IOException ex) {
				Log.e("Could not close disk image cache", ex);
			}
			m_cache = null;
		}
	}
	
	public long size() {
		return m_cache == null ? 0 : m_cache.size();
	}
	
	private static String getKey(String url) {
		try {
			// MD5 of the UTF-8 bytes always yields 16 bytes, which become a 32-character key of
			// 0-9 and a-f. Both the algorithm and the charset are ones Java platforms must
			// provide.
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(url.getBytes("UTF-8"));
			return toString(bytes);
		} catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	private static String toString(byte[] bytes) {
		char[] buf = new char[bytes.length*2];
		int j = 0;
		for(int i=0; i<bytes.length; i++) {
			int b = bytes[i];
			// Bytes are sign-extended when widened, but the masks keep each nibble in 0..15. For
			// example, byte 0xAB (-85) gives 'a' then 'b'.
			buf[j++] = DIGITS[(b & 0xF0) >> 4];
			buf[j++] = DIGITS[b & 0x0F];
		}
		return new String(buf);
	}
	
	public Bitmap get(String url) {
		DiskLruCache.Snapshot snapshot;
		try {
			snapshot = m_cache.get(getKey(url));
			// A null snapshot means no entry for this URL.
			if (snapshot == null) {
				return null;
			}
		} catch(IOException ex) {
			Log.e("Could not read "+url+" from disk image cache", ex);
			return null;
		}
		
		Bitmap bmp;
		try {
			InputStream _in = snapshot.getInputStream(0);
			if (_in == null) throw new IOException("Could not get InputStream");
			
			InputStream in = new BufferedInputStream(_in);
			try {
				bmp = android.graphics.BitmapFactory.decodeStream(in);
				if (bmp == null) throw new IOException("BitmapFactory returned null");
			} finally {
				in.close();
			}
		} catch(IOException ex) {
			Log.e("Could not read "+url+" from disk image cache", ex);
			return null;
		} finally {
			// The snapshot is closed on every path once it is obtained, including decode failures.
			snapshot.close();
		}
		
		return bmp;
	}
	
	public void put(String url, Bitmap bmp) {
		DiskLruCache.Editor editor;
		try {
			editor = m_cache.edit(getKey(url));
			if (editor == null) throw new IOException("Could not get Editor");
		} catch (IOException ex) {
			Log.e("Could not write "+url+" to disk image cache", ex);
			return;
		}
		
		try {
			OutputStream out = new BufferedOutputStream(editor.newOutputStream(0));
			try {
				// PNG is lossless, and Bitmap.compress ignores the quality argument for it. The
				// entry is committed only after the stream has been closed.
				boolean success = bmp.compress(Bitmap.CompressFormat.PNG, 0, out);
				if (!success) throw new IOException("Bitmap compression failed");
			} finally {
				out.close();
			}
			editor.commit();
		} catch (IOException ex) {
			Log.e("Could not write "+url+" to disk image cache", ex);
			// Aborting drops the partly written entry so it never becomes readable.
			try { editor.abort(); } catch(IOException _ex) { }
		}
	}
	
	public void touch(String url) {
		try {
			m_cache.touch(getKey(url));
		} catch(IOException ex) {
			Log.e("Could not touch "+url+" from disk image cache", ex);
		}
	}
	
	public void clear() {
		Log.d("Clearing disk image cache");
		try {
			// DiskLruCache.delete closes the cache and removes every stored file.
			m_cache.delete();
		} catch (IOException ex) {
			Log.e("Could not clear disk image cache", ex);
		}
	}
	
	ExecutorService getExecutor() {
		return m_cache.executorService;
	}
	
}

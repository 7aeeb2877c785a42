/*
 * Turns a URL into a Drawable. URLs ending in ".gif" (case-sensitive) are fetched over HTTP into
 * an animated MovieDrawable. Any other URL is decoded through BitmapFactory and wrapped in a
 * BitmapDrawable. Failures end in null rather than an exception.
 */
package android.ext.graphics.drawable;

import android.content.Context;
import android.ext.graphics.BitmapFactory;
import android.ext.net.HttpClient;
import android.ext.net.HttpConnection;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.util.concurrent.Executor;

public final class DrawableFactory {
	public static final Executor DEFAULT_EXECUTOR = BitmapFactory.DEFAULT_EXECUTOR;

	private DrawableFactory() {
	}

	public static Drawable decodeUrl(Context context, String url, boolean allowBlocking, boolean allowCaching) {
		Drawable drawable = null;
		// A GIF is fetched only when blocking is allowed, and allowCaching does not apply to it;
		// otherwise null is returned.
		if (url.endsWith(".gif")) {
			if (allowBlocking) drawable = decodeUrl(context, url);
		} else {
			Bitmap bmp = BitmapFactory.decodeUrl(context, url, allowBlocking, allowCaching);
			if (bmp != null) drawable = new BitmapDrawable(context.getResources(), bmp);
		}
		return drawable;
	}

	private static Drawable decodeUrl(Context context, String url) {
		Drawable drawable;
		try {
			HttpConnection cnx = HttpClient.doGet(context, url);
			try {
				InputStream in = cnx.getInputStream();
				// The constructor reads the whole stream, so disconnecting in finally afterwards
				// is done only once the data has been read.
				drawable = new MovieDrawable(in, cnx.getContentLength());
			} finally {
				cnx.disconnect();
			}
		} catch (OutOfMemoryError oome) {
			Log.e("Out of memory error", oome);
			drawable = null;
		} catch (Exception e) {
			Log.e("Could not decode URL " + url, e);
			drawable = null;
		}
		return drawable;
	}
}

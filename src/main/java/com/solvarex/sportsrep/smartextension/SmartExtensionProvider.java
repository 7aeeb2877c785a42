/*
 * Serves remote images as read-only PNG content under this provider's authority. getUri turns an
 * image URL, first resized through API.getImageUrl, into a content URI by folding the scheme
 * separator into a path segment, and getUrl turns it back. openFile recovers the URL, decodes the
 * bitmap, writes it as PNG to a temporary cache file and returns a read-only descriptor on it.
 * Inserting, updating and deleting throw, and query returns no cursor.
 */
package com.solvarex.sportsrep.smartextension;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.ext.graphics.BitmapFactory;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.solvarex.sportsrep.cms.API;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SmartExtensionProvider extends ContentProvider {
	private static final String AUTHORITY = "com.solvarex.sportsrep.smartextension.provider";
	private static final String URL_PREFIX = "content://" + AUTHORITY + "/";
	private static final int IMAGE_WIDTH = 200;


	@Override
	public boolean onCreate() {
		return true;
	}

	public static String getUri(Context context, String url) {
		if (url == null)
			return null;

		url = API.getImageUrl(context, url, IMAGE_WIDTH, -1, 17);
		return URL_PREFIX + url.replace("://", "/");
	}

	public static String getUrl(Context context, String uri) {
		if (uri == null)
			return null;

		// only the scheme separator was replaced by getUri
		return uri.substring(URL_PREFIX.length()).replaceFirst("/", "://");
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String str = uri.toString();
		// Only read mode is served; any other mode, or a URI outside this authority, ends in
		// FileNotFoundException carrying the URI.
		if (str.startsWith(URL_PREFIX) && mode.equals("r")) {
			try {
				Bitmap bitmap = BitmapFactory.decodeUrl(getContext(), getUrl(getContext(), str), true, true);
				if (bitmap == null)
					throw new IOException("Could not decode URI " + str);

				File file = File.createTempFile(getClass().getName(), null, getContext().getCacheDir());
				try {
					FileOutputStream output = new FileOutputStream(file);
					try {
						// PNG is lossless, so the quality argument 0 has no effect.
						bitmap.compress(Bitmap.CompressFormat.PNG, 0, output);
					} finally {
						output.close();
					}

					// If deleting the temp file fails, the IOException thrown from finally
					// replaces this return and surfaces as FileNotFoundException.
					return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
				} finally {
					// the open descriptor keeps the data readable once the file is removed
					if (!file.delete())
						throw new IOException("Could not delete temp file");
				}
			} catch (IOException e) {
				// openFile may only throw FileNotFoundException, so decode and file errors are
				// converted and keep their message.
				throw new FileNotFoundException(e.getMessage());
			}
		}

		throw new FileNotFoundException(str);
	}

	@Override
	public String getType(Uri url) {
		// Every URI reports PNG, which matches the format openFile writes.
		return "image/png";
	}

	@Override
	public Uri insert(Uri url, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri url, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int delete(Uri url, String s, String[] sa) {
		throw new UnsupportedOperationException(); 
	}
}

/*
 * Loads images into ImageView instances and uses the view's tag to remember which URL or resource
 * the view currently shows. setImageBitmap first tries a synchronous decode through
 * DrawableFactory. If that gives nothing, it clears the view, stores the URL as the tag and starts
 * an ImageDownloadTask. The task shows a sibling progress view, decodes in the background and
 * applies the result only if the tag is still the same URL. Optional ImageListener callbacks
 * receive the drawable (or null), or an error.
 */
package android.ext.widget;

import android.content.Context;
import android.content.res.Resources;
import android.ext.graphics.drawable.CenterDrawable;
import android.ext.graphics.drawable.DrawableFactory;
import android.ext.os.AsyncTask;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.solvarex.sportsrep.R;

public final class ImageViewUtils {
	
	private ImageViewUtils() {
	}
	
	public static void setImageBitmap(ImageView img, String url) {
		setImageBitmap(img, url, true);
	}
	
	public static void setImageBitmap(ImageView img, String url, boolean cache) {
		setImageBitmap(img, url, cache, null);
	}
	
	/**
	 * With url null the view is cleared and the listener gets onLoad(null). A URL equal to the
	 * current tag counts as already shown, so no decode or download starts and the listener gets
	 * the current drawable.
	 */
	public static void setImageBitmap(ImageView img, String url, boolean cache, ImageListener listener) {
		if (url == null) {
			img.setImageDrawable(null);
			img.setTag(null);
			notifyLoad(listener, null);
		} else {
			Object tag = img.getTag();
			if (url.equals(tag)) {
				Drawable d = img.getDrawable();
				notifyLoad(listener, d);
			} else {
			    // This is the synchronous attempt; the background task repeats the same call with
			    // true as the third argument.
			    Drawable d = DrawableFactory.decodeUrl(img.getContext(), url, false, cache);
				if (d != null) {
					img.setImageDrawable(d);
					img.setTag(url);
                    notifyLoad(listener, d);
                } else {
                    img.setImageDrawable(null);
                    // The tag is set before the task starts so the task can later check, by
                    // reference, that this view still waits for this same URL string.
                    img.setTag(url);
        			new ImageDownloadTask(img, url, cache, listener).execute();
                }
			}
		}
	}
	
	public static void setImageResource(ImageView img, int resourceId) {
		try {
			img.setImageResource(resourceId);
			img.setTag("res://" + resourceId);
		} catch (OutOfMemoryError e) {
			img.setImageDrawable(null);
			img.setTag(null);
		}
	}
	
	private static void notifyLoad(ImageListener listener, Drawable d) {
		if (listener != null) {
			listener.onLoad(d);
		}
	}
	
	private static void notifyError(ImageListener listener, Exception e) {
		if (listener != null) {
			listener.onError(e);
		}
	}
	
	public static interface ImageListener {
		
		public void onLoad(Drawable d);
		
		public void onError(Exception e);
	}
	
	private static class ImageDownloadTask extends AsyncTask<Drawable> {
		
		private ImageView m_img;
		private View m_progress;
		private String m_url;
		private boolean m_cache;
		private ImageListener m_listener;
		
		public ImageDownloadTask(ImageView img, String url, boolean cache, ImageListener listener) {
			super(img.getContext(), DrawableFactory.DEFAULT_EXECUTOR);
			m_img = img;
			
			// The progress view is looked up under the image's parent; if no view there has that
			// id, m_progress stays null and progress display is skipped.
			View parent = (View) img.getParent();
			m_progress = parent.findViewById(R.id.img_progress);
			
			m_url = url;
			m_cache = cache;
			m_listener = listener;
		}
		
		@Override
		protected void onPreExecute() {
			if (m_progress != null) {
				m_progress.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected void doInBackground() throws Exception {
		    // The decoded drawable, possibly null, goes to publishProgress; onProgressUpdate
		    // handles both the null and the non-null case.
		    Drawable d = DrawableFactory.decodeUrl(getContext(), m_url, true, m_cache);
			publishProgress(d);
		}
		
		@Override
		protected void onProgressUpdate(Drawable d) {
			// The reference comparison drops results for a view that has since been given another
			// URL, a resource or null. On failure a broken-image icon is centered in a drawable
			// sized to the view, and the tag is cleared so the next request for this URL decodes
			// again.
			if (d == null && m_img.getTag() == m_url) {
				Resources resources = getContext().getResources();
				Drawable broken = resources.getDrawable(R.drawable.ic_broken);
				Drawable placeholder = new CenterDrawable(broken, 0) {
					
					@Override
					public int getIntrinsicWidth() {
						return m_img.getWidth();
					}
					
					@Override
					public int getIntrinsicHeight() {
						return m_img.getHeight();
					}
				};
				m_img.setImageDrawable(placeholder);
				m_img.setTag(null);
				notifyError(m_listener, new Exception("Could not decode URL " + m_url));
			} else if (m_img.getTag() == m_url) {
				m_img.setImageDrawable(d);
				notifyLoad(m_listener, d);
				// The fade-in runs only for a successfully loaded image.
				m_img.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
			}
		}
		
		@Override
		protected void onPostExecute() {
			if (m_progress != null) {
				m_progress.setVisibility(View.GONE);
			}
		}
	}
}

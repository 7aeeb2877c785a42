package android.ext.widget;

import android.content.Context;
import android.ext.graphics.drawable.DrawableFactory;
import android.ext.os.AsyncTask;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;

import com.solvarex.sportsrep.R;

/**
 * Fills the image layer (id R.id.img) of an inline-image layer drawable from a URL. When the
 * image is in, the progress layer (id R.id.img_progress) is emptied and the transition fades the
 * image in. A null URL leaves the image slot empty and hides the progress layer.
 */
public final class ImageSpanUtils {
	
	private static final int FADE_DURATION = 300;
	
	private ImageSpanUtils() {
	}
	
	public static void setImageDrawable(Context context, LayerDrawable layer, String url, boolean cache) {
		if (url == null) {
			setImage(layer, null, false);
			return;
		}
		
		// A cached image is set at once; otherwise the download runs in the background while the
		// progress layer keeps spinning.
		Drawable d = DrawableFactory.decodeUrl(context, url, false, cache);
		if (d != null) {
			setImage(layer, d, false);
		} else {
			new ImageDownloadTask(context, layer, url, cache).execute();
		}
	}
	
	private static void setImage(LayerDrawable layer, Drawable d, boolean fade) {
		layer.setDrawableByLayerId(R.id.img, (d != null) ? d : new ColorDrawable(0));
		layer.setDrawableByLayerId(R.id.img_progress, new ColorDrawable(0));
		if (layer instanceof TransitionDrawable) {
			TransitionDrawable transition = (TransitionDrawable) layer;
			if (fade) {
				transition.resetTransition();
				transition.startTransition(FADE_DURATION);
			} else {
				transition.startTransition(0);
			}
		}
		layer.invalidateSelf();
	}
	
	private static class ImageDownloadTask extends AsyncTask<Drawable> {
		
		private final LayerDrawable m_layer;
		private final String m_url;
		private final boolean m_cache;
		
		public ImageDownloadTask(Context context, LayerDrawable layer, String url, boolean cache) {
			super(context, DrawableFactory.DEFAULT_EXECUTOR);
			m_layer = layer;
			m_url = url;
			m_cache = cache;
		}
		
		@Override
		protected void doInBackground() throws Exception {
			publishProgress(DrawableFactory.decodeUrl(getContext(), m_url, true, m_cache));
		}
		
		@Override
		protected void onProgressUpdate(Drawable d) {
			// On failure the slot stays empty and the spinner stops.
			setImage(m_layer, d, d != null);
		}
	}
}

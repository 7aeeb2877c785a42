/*
 * Live wallpaper whose engine draws the current picture of a SlideShow and cross-fades from the
 * previous picture. SlideShow hands each new bitmap to onImageChanged, which keeps the old one,
 * stamps the time and calls update. While less than FADE_DURATION has passed, update draws both
 * bitmaps and posts itself again to step the fade. drawBitmap scales each image to cover the
 * surface, places it by the launcher scroll offsets (centred in preview), and returns the resized
 * bitmap so later frames reuse it.
 */
package com.solvarex.sportsrep.wallpaper;

import android.content.Context;
import android.ext.graphics.BitmapUtils;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.dreams.SlideShow;

public class SlideShowWallpaper extends WallpaperService {
	
	class SlideShowEngine extends Engine implements SlideShow.Listener {
		
		private final Paint paint = new Paint();
		
		private final RectF destRect = new RectF();
		
		private Bitmap m_bmp, m_old;
		
		private SlideShow m_slideshow;
		
		private long m_start;
		
		private static final int FADE_DURATION = 1000;
		
		private float m_xofs, m_yofs;
		
		public SlideShowEngine(Context context) {
			m_slideshow = new SlideShow(context);
			m_slideshow.setTag(Tag.makeTag(context, -1008, null, null));
			m_slideshow.setSize(context.getResources().getInteger(R.integer.wallpaper_size));
			m_slideshow.setFlippingDelay(30000); // 1/2 min
			m_slideshow.setRefreshDelay(21600000); // 6 hours
			m_slideshow.setCache(true);
			m_slideshow.setInteractive(false);
			m_slideshow.setSource("wallpaper");
			m_slideshow.setListener(this);
		}
		
		@Override
		public void onCreate(SurfaceHolder sh) {
			// Previews flip faster so a change shows while the picker is open.
			if (isPreview()) m_slideshow.setFlippingDelay(5000); // 5 sec for previews
			
			m_slideshow.start();
			update();
		}
		
		@Override
		public void onDestroy() {
			m_slideshow.stop();
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			// Hidden wallpapers pause the slideshow; on showing again it resumes and redraws at
			// once.
			if (!visible) {
				m_slideshow.pause();
			}
			else {
				m_slideshow.resume();
				update();
			}
		}
		
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			m_xofs = xOffset;
			m_yofs = yOffset;
			update();
		}
		
		private void update() {
			if (!isVisible()) {
				Log.w("Update requested but wallpaper is not visible");
				return;
			}
			
			SurfaceHolder sh = getSurfaceHolder();
			Canvas c = sh.lockCanvas();
			
			if (c != null) try {
				if (m_bmp != null) {
					Rect r = sh.getSurfaceFrame();
					
					// Previews ignore scroll offsets and centre the image.
					float xofs = !isPreview()? m_xofs : 0.5f;
					float yofs = !isPreview()? m_yofs : 0.5f;
					
					int delay = (int) (System.currentTimeMillis() - m_start);
					if (delay < FADE_DURATION) {
						if (m_old != null) {
							paint.setAlpha(255);
							paint.setFilterBitmap(false);
							m_old = drawBitmap(c, m_old, r, xofs, yofs, paint);
						}
						
						// Alpha grows with elapsed time: 250 ms into the fade gives 250*255/1000 =
						// 63.
						paint.setAlpha(delay * 0xFF / FADE_DURATION);
						paint.setFilterBitmap(false);
						m_bmp = drawBitmap(c, m_bmp, r, xofs, yofs, paint);
						
						// keep fading until the duration is over
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								// Each frame queues another update until the fade time is over.
								update();
							}
						});
					}
					else {
						// Once the fade is done the old bitmap is no longer drawn, so it is
						// dropped.
						if (m_old != null) m_old = null;
						
						// fade done: draw with bitmap filtering
						paint.setAlpha(255);
						paint.setFilterBitmap(true);
						m_bmp = drawBitmap(c, m_bmp, r, xofs, yofs, paint);
					}
				}
			}
			finally {
				sh.unlockCanvasAndPost(c);
			}
		}
		
		private Bitmap drawBitmap(Canvas c, Bitmap bmp, Rect r, float xofs, float yofs, Paint p) {
			int bw = bmp.getWidth();
			int bh = bmp.getHeight();
			int rw = r.width();
			int rh = r.height();
			
			float s;
			// Picks the larger scale so the image covers the surface: a 1000x500 bitmap on
			// 800x1200 gives s = 2.4, size 2400x1200, and x = xofs*(800-2400), so -800 at 0.5.
			if (bw * rh < rw * bh) s = rw / (float) bw;
			else s = rh / (float) bh;
			
			// calculate destination
			float x, w = s * bw;
			float y, h = s * bh;
			
			if (s != 1f) {
				try {
					// If resizing runs out of memory, the original is kept and the canvas scales
					// it into the same destination rectangle.
					bmp = BitmapUtils.resize(bmp, (int) w, (int) h);
				}
				catch (OutOfMemoryError ex) {
				}
			}
			
			x = xofs * (rw - w);
			y = yofs * (rh - h);
			destRect.set(x, y, x + w, y + h);
			
			c.drawBitmap(bmp, null, destRect, p);
			return bmp;
		}
		
		// slide-show callback
		
		@Override
		public void onImageChanged(Bitmap bmp) {
			// The previous image is kept only to fade it out under the new one.
			m_old = m_bmp;
			m_bmp = bmp;
			m_start = System.currentTimeMillis();
			update();
		}
	}
	
	@Override
	public Engine onCreateEngine() {
		return new SlideShowEngine(this);
	}
}

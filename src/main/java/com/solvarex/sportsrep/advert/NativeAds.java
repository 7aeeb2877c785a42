/*
 * Loads one Facebook native ad synchronously and wraps it in a News item. load starts the request
 * on the UI thread through a Loader and blocks the calling thread on the loader's monitor for up
 * to TIMEOUT ms. The ad callbacks store the result and wake the waiting thread. The returned News
 * keeps the NativeAd in its tag, which the static helpers cast back to read the star rating and
 * call-to-action and to register clickable views.
 */
package com.solvarex.sportsrep.advert;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.ImpressionListener;
import com.facebook.ads.NativeAd;
import com.solvarex.sportsrep.BaseActivity;
import com.solvarex.sportsrep.cms.News;

import java.util.Arrays;

public final class NativeAds {
	private static final int TIMEOUT=5000; //(msecs)
	
	private NativeAds() {
	}
	// ---------------------------------------------------------------------------------------------
	private static class Loader implements AdListener,ImpressionListener {
		private static final String TAG="FacebookAds";
		private Context m_context;
		private News m_result;
		
		public Loader(Context context) {
			m_context=context;
		}
		public void load(String info1,String info2) {
			NativeAd advert=new NativeAd(m_context,info1);
			advert.setAdListener(this);
			advert.setImpressionListener(this);
			advert.loadAd();
		}
		private void setResult(Ad ad,boolean ok) {
// Store result and wake up waiting thread
			synchronized (this) {
				// A failed request stores null, so load returns null just as it does after a
				// timeout.
				m_result=(ok?makeNews(m_context,(NativeAd)ad):null);
				unlock();
			}
		}
		public News getResult() {
			return m_result;
		}
	// AdListener interface methods
		public void onAdLoaded(Ad ad) {
			Log.d(TAG,"Ad loaded");
			setResult(ad,true);
		}
		public void onError(Ad ad,AdError error) {
			Log.e(TAG,"Ad error: "+error.getErrorMessage());
			setResult(ad,false);
		}
		public void onAdClicked(Ad ad) {
			Log.d(TAG,"Ad clicked");
		}
	// ImpressionListener interface methods
		public void onLoggingImpression(Ad ad) {
			Log.d(TAG,"Ad impression");
		}
    // Handle manual advert loading
		public void lock() {
			// wait releases the monitor so setResult can enter; an interrupt restores the thread's
			// flag and returns with whatever result has been set.
			try { wait(TIMEOUT); } catch (InterruptedException error) { Thread.currentThread().interrupt(); }
		}
		public void unlock() {
			notifyAll();
		}
	}
	// ---------------------------------------------------------------------------------------------
	public static String[] getDefaultParams() {
		String params[]=new String[2];
		params[0]="YOUR_FACEBOOK_PLACEMENT_ID";
		return params;
	}
	public static float getRating(News news) {
		NativeAd.Rating rating=((NativeAd)news.tag).getAdStarRating();
		// The rating is rescaled to five stars: value 8 of scale 10 gives 5*8/10 = 4.0, and a
		// missing rating gives 0.
		return (rating==null)?0f:(float)(5.0*rating.getValue()/rating.getScale());
	}
	public static String getAction(News news) {
		NativeAd advert=(NativeAd)news.tag;
		return advert.getAdCallToAction();
	}
	public static void setOnClickListener(View view,News news,View... buttons) {
		NativeAd advert=(NativeAd)news.tag;
// Register clickable layout elements
		Log.d(Loader.TAG,"Ad register "+((buttons.length>0)?"ON":"OFF"));
		// Passing no buttons unregisters the view from the ad.
		if (buttons.length>0) advert.registerViewForInteraction(view,Arrays.asList(buttons)); else advert.unregisterView();
	}
	public static News load(Context context,final String info1,final String info2) {
		News news=null;
// Start loading on the UI thread and wait (with timeout) for the result
		final Loader loader=new Loader(context);
		// The monitor is held before the UI task is posted, so setResult blocks until lock has
		// started waiting and its notify is not lost.
		synchronized (loader) {
			((BaseActivity)context).runOnUiThread(new Runnable() {
				public void run() {
					loader.load(info1,info2);
				}
			});
			loader.lock();
			news=loader.getResult();
		}
// Return result
		return news;
	}
	private static News makeNews(Context context,NativeAd advert) {
		News news=News.makeNews(99,advert.getAdTitle(),advert.getAdBody(),"<p>"+advert.getAdSocialContext()+"</p>",advert.getAdCoverImage().getUrl(),null);
		news.editoType=9;
		news.provIcon=advert.getAdIcon().getUrl();
		// The tag keeps the NativeAd for getRating, getAction and setOnClickListener, which cast
		// it back.
		news.tag=advert;
		return news;
	}
}

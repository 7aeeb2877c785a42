/*
 * Exposes news, configuration and images to a bound client through an IRemoteService binder. Each
 * incoming call starts a ServiceTask that fetches its data off the main thread and then replies
 * through the client's callback with the same requestId. Any exception, whether from fetching or
 * from delivering the reply, is logged, and fetch errors are also reported to the client as a
 * message. The helper methods below build the home tag list, read cached "config" preferences and
 * flatten Tag and News objects into Bundles.
 */
package com.solvarex.sportsrep.gear;

import android.app.Service;
import android.content.Intent;
import android.ext.graphics.BitmapFactory;
import android.ext.preference.Preferences;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.solvarex.sportsrep.DeepLinkActivity;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Provider;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.db.Database;
import com.samsung.accessory.SANotification;

import java.util.ArrayList;
import java.util.Collections;

public class RemoteService extends Service {
	/**
	 * Runs getResult in the background and passes either its value or the exception it threw back
	 * to onPostExecute, which runs on the main thread. There, onResult or onError is picked with
	 * an instanceof check, and anything those throw is only logged.
	 */
	private static abstract class ServiceTask<T> extends AsyncTask<Void, Void, Object> {
		@Override
		protected Object doInBackground(Void... unused) {
			Object result;
			try {
				result = getResult();
			} catch (Exception e) {
				result = e;
				Log.e(e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				if (result instanceof Exception) {
					onError((Exception)result);
				} else {
					onResult((T)result);
				}
			} catch (Exception e) {
				Log.e(e);
			}
		}

		protected abstract T getResult() throws Exception;

		protected abstract void onResult(T result) throws Exception;

		protected abstract void onError(Exception e) throws Exception;
	}

	private final IRemoteService.Stub m_binder = new IRemoteService.Stub() {
		@Override
		public void getConfig(final int requestId, final String applicationId, final int width, final int height, final IRemoteServiceCallback callback) {
			new ServiceTask<Bundle>() {
				@Override
				protected Bundle getResult() throws Exception {
					Bundle config = new Bundle();
					config.putString("PackageId", "" + API.getPackageId());
					config.putString("RegionId", "" + API.getRegionId());
					config.putString("NewsService", getPreference("NewsService"));
					config.putString("ImageService", getPreference("ImageService"));
					config.putString("Filter", getFilter());
					// Interstitial settings are stored per screen size, so a 360x360 client reads
					// "GearInterstitialImageUrl360x360".
					config.putString("InterstitialImageUrl", getPreference("GearInterstitialImageUrl" + width + "x" + height));
					config.putString("InterstitialClickUrl", getPreference("GearInterstitialClickUrl" + width + "x" + height));
					config.putString("InterstitialDisplayRate", getPreference("GearInterstitialDisplayRate"));
					// A square screen is recorded as version 2 and any other shape as version 3.
					SANotification.setGearVersion(RemoteService.this, width == height ? 2 : 3);
					SANotification.setGearPackage(RemoteService.this, applicationId);
					return config;
				}

				@Override
				protected void onResult(Bundle config) throws Exception {
					callback.onConfigReceived(requestId, config);
				}

				@Override
				protected void onError(Exception e) throws Exception {
					callback.onThrowException(requestId, e.getMessage());
				}
			}.execute();
		}

		@Override
		public void getHome(final int requestId, final IRemoteServiceCallback callback) {
			new ServiceTask<ArrayList<Tag>>() {
				@Override
				protected ArrayList<Tag> getResult() throws Exception {
					ArrayList<Tag> tags = Database.loadFavorites(RemoteService.this);
					// Favourites are sorted by name first. The addTag calls then put the special
					// tags at the front in this fixed order, each one moving the insertion index
					// along.
					Collections.sort(tags, Tag.ORDER_BY_NAME);
					int i = 0;
					i = addTag(-1005, i, tags);
					i = addTag(-1000, i, tags);
					i = addTag(-1008, i, tags);
					i = addTag(-1009, i, tags);
					// If only -1005 and -1009 qualify besides -1003, the list becomes [-1005,
					// -1009, -1003, favourites by name…].
					addTag(-1003, i, tags);
					return tags;
				}

				@Override
				protected void onResult(ArrayList<Tag> tags) throws Exception {
					callback.onHomeReceived(requestId, toBundleList(tags));
				}

				@Override
				protected void onError(Exception e) throws Exception {
					callback.onThrowException(requestId, e.getMessage());
				}
			}.execute();
		}

		@Override
		public void getFlow(final int requestId, int tagId, String tagName, final int size, final IRemoteServiceCallback callback) {
			// Tag id 0 falls back to -1005 for flows; getNews below uses -1000 instead.
			final Tag tag = Tag.makeTag(RemoteService.this, tagId == 0 ? -1005 : tagId, tagName, null);
			new ServiceTask<ArrayList<News>>() {
				@Override
				protected ArrayList<News> getResult() throws Exception {
					return API.getFlow(RemoteService.this, tag, 1, 0, size, false, "gear");
				}

				@Override
				protected void onResult(ArrayList<News> flow) throws Exception {
					callback.onFlowReceived(requestId, toBundleList(tag, flow));
				}

				@Override
				protected void onError(Exception e) throws Exception {
					callback.onThrowException(requestId, e.getMessage());
				}
			}.execute();
		}

		@Override
		public void getNews(final int requestId, int tagId, String tagName, final int newsId, final IRemoteServiceCallback callback) {
			final Tag tag = Tag.makeTag(RemoteService.this, tagId == 0 ? -1000 : tagId, tagName, null);
			new ServiceTask<News>() {
				@Override
				protected News getResult() throws Exception {
					return API.getNews(RemoteService.this, tag, newsId, "gear");
				}

				@Override
				protected void onResult(News news) throws Exception {
					if (news != null) {
						callback.onNewsReceived(requestId, toBundle(tag, news));
					} else {
						callback.onThrowException(requestId, "Article not found");
					}
				}

				@Override
				protected void onError(Exception e) throws Exception {
					callback.onThrowException(requestId, e.getMessage());
				}
			}.execute();
		}

		@Override
		public void getProviderIcon(final int requestId, final int provId, final int size, final IRemoteServiceCallback callback) {
			new ServiceTask<Bitmap>() {
				@Override
				protected Bitmap getResult() throws Exception {
					return API.getProviderIcon(RemoteService.this, provId, size);
				}

				@Override
				protected void onResult(Bitmap bmp) throws Exception {
					if (bmp != null) {
						callback.onProviderIconReceived(requestId, bmp);
					} else {
						callback.onThrowException(requestId, "Could not decode image");
					}
				}

				@Override
				protected void onError(Exception e) throws Exception {
					callback.onThrowException(requestId, e.getMessage());
				}
			}.execute();
		}

		@Override
		public void getImage(final int requestId, final String url, final int width, final int height, final IRemoteServiceCallback callback) {
			new ServiceTask<Bitmap>() {
				@Override
				protected Bitmap getResult() throws Exception {
					// With both sizes -1 the image is decoded straight from the URL. Otherwise
					// API.getImage is called with 18 when both sizes are given and 17 when only
					// one is.
					return width == -1 && height == -1 ?
						BitmapFactory.decodeUrl(RemoteService.this, url) :
						API.getImage(RemoteService.this, url, width, height, width != -1 && height != -1 ? 18 : 17);
				}

				@Override
				protected void onResult(Bitmap bmp) throws Exception {
					if (bmp != null) {
						callback.onImageReceived(requestId, bmp);
					} else {
						callback.onThrowException(requestId, "Could not decode image");
					}
				}

				@Override
				protected void onError(Exception e) throws Exception {
					callback.onThrowException(requestId, e.getMessage());
				}
			}.execute();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return m_binder;
	}

	/**
	 * Only qualifying tags are inserted at index. Any existing copy is removed first so the tag is
	 * not listed twice. The returned index is where the next special tag goes.
	 */
	private int addTag(int tagId, int index, ArrayList<Tag> tags) {
		if (tagId == -1015 || tagId == -1003 || Database.isFakeFavorite(this, tagId)) {
			removeTag(tagId, tags);
			tags.add(index, Tag.makeTag(this, tagId, null, null));
			index++;
		}
		return index;
	}

	private void removeTag(int tagId, ArrayList<Tag> tags) {
		// The tag id is mapped through API.getTagId before building the tag used for removal, so
		// the removed entry is the one whose id matches after that mapping.
		Tag tag = Tag.makeTag(this, API.getTagId(tagId), null, null);
		tags.remove(tag);
	}

	private String getPreference(String key) {
		// Returns null when the key has never been stored, and that null is placed in the config
		// Bundle unchanged.
		return Preferences.getSharedPreferences(this, "config").getString(key, null);
	}

	/**
	 * @return comma separated ids of filtered providers
	 */
	private String getFilter() {
		// Providers 3 and 7 with filter set give "3,7"; no filtered providers gives an empty
		// string.
		StringBuffer buf = new StringBuffer();
		for (Provider provider : Database.loadFilter(this)) {
			if (provider.filter) {
				if (buf.length() > 0) {
					buf.append(',');
				}
				buf.append(provider.id);
			}
		}
		return buf.toString();
	}

	private String getUri(Tag tag, News news) {
		return DeepLinkActivity.getUri(this, tag, news, "gear").toString();
	}

	private String getLocale() {
		return API.getLocale().getLanguage();
	}

	private Bundle toBundle(Tag tag) {
		Bundle b = new Bundle();
		// The id sent to the client is mapped through API.getTagId rather than being the raw tag
		// id.
		b.putInt("id", API.getTagId(tag.id));
		b.putString("name", tag.name);
		return b;
	}

	private ArrayList<Bundle> toBundleList(ArrayList<Tag> tags) {
		ArrayList<Bundle> results = new ArrayList<>();
		for (Tag tag : tags) {
			results.add(toBundle(tag));
		}
		return results;
	}

	private Bundle toBundle(Tag tag, News news) {
		Bundle b = new Bundle();
		b.putInt("id", news.id);
		b.putInt("type", news.type);
		b.putInt("provId", news.provId);
		b.putString("provName", news.provName);
		b.putString("provIcon", news.provIcon);
		b.putString("title", news.title);
		b.putLong("pubDate", news.pubDate);
		b.putString("desc", news.desc);
		if (news.copyright != null) {
			b.putString("copyright", news.copyright);
		}
		if (news.medias.size() > 0) {
			b.putString("imageUrl", news.medias.get(0).url);
		}
		// The link is a deep-link URI tagged "gear", and locale is the API locale's language code.
		b.putString("link", getUri(tag, news));
		b.putString("locale", getLocale());
		return b;
	}

	private ArrayList<Bundle> toBundleList(Tag tag, ArrayList<News> flow) {
		ArrayList<Bundle> results = new ArrayList<>();
		for (News news : flow) {
			results.add(toBundle(tag, news));
		}
		return results;
	}
}

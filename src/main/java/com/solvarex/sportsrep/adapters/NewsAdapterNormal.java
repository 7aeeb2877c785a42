package com.solvarex.sportsrep.adapters;

import android.ext.app.Activity;
import android.ext.content.res.ResourcesUtils;
import android.ext.graphics.BitmapFactory;
import android.ext.graphics.BitmapMemoryCache;
import android.ext.graphics.drawable.AnimatedDrawable;
import android.ext.graphics.drawable.CenterDrawable;
import android.ext.graphics.drawable.LayerDrawable_;
import android.ext.text.Html;
import android.ext.text.StringUtils;
import android.ext.text.format.DateUtils;
import android.ext.text.format.NumberFormat;
import android.ext.widget.FlowLayout;
import android.ext.widget.ImageSpanUtils;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.ScrollView;
import android.ext.widget.Scrollable;
import android.ext.widget.TextViewUtils;
import android.ext.widget.WebTextView;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvarex.sportsrep.CloudActivity;
import com.solvarex.sportsrep.FlowActivity;
import com.solvarex.sportsrep.GalleryActivity;
import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.advert.NativeAds;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Advert;
import com.solvarex.sportsrep.cms.Media;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;

import java.util.ArrayList;

public class NewsAdapterNormal extends NewsAdapter.Populator {

	/**
	 * Format arguments are, in order, the background colour, the href and the visible text;
	 * getLink fills them.
	 */
	private static final String LINK = "<a style=\"background-color: %s; text-decoration: none;\" href=\"%s\">%s</a>";

	/**
	 * Tag whose feed is being shown; addTags leaves it out of the tag strip, and its id of -1002
	 * hides rating and comments.
	 */
	private Tag		m_tag;
	/**
	 * Header image size, where the width is the window width minus the list width in landscape.
	 */
	int				m_width;
	int				m_height;
	int				m_width2;
	int				m_height2;

	public NewsAdapterNormal(NewsAdapter adapter, Tag tag) {
		super(adapter);
		m_tag = tag;
		// Sizes depend only on window metrics and resources, so they are computed once here rather
		// than per bind.
		m_width = computePreviewWidth(adapter);
		m_height = computePreviewHeight(adapter);
		m_width2 = computeInlineWidth(adapter);
		m_height2 = computeInlineHeight(adapter);
	}

	private int computePreviewWidth(NewsAdapter adapter) {
		int windowWidth = getActivity().getWindowWidth();
		return windowWidth - (isLandscape() ? adapter.getListWidth() : 0);
	}

	private int computePreviewHeight(NewsAdapter adapter) {
		int windowHeight = getActivity().getWindowHeight();
		// On phones the action bar height is added, which enlarges the available height.
		if (!isTablet()) windowHeight += getActivity().getActionBarHeight();
		// The height is two thirds of the width, capped at half the window height and never below
		// 165dp; e.g. a width of 1080 and a height of 1920 give min(720, 960) = 720.
		return Math.max(Math.min(computePreviewWidth(adapter) * 2 / 3, windowHeight * 50 / 100), dip(165));
	}

	private int computeInlineWidth(NewsAdapter adapter) {
		int previewWidth = computePreviewWidth(adapter);
		// Inline images span the preview width minus the news margin on both sides.
		return previewWidth - getResources().getDimensionPixelSize(R.dimen.news_margin) * 2;
	}

	private int computeInlineHeight(NewsAdapter adapter) {
		int maxHeight = BitmapFactory.getMaximumSize(null);
		return maxHeight; 
	}

	void setupScroll(final View view, final News news) {
		ScrollView scroller = (ScrollView)view.findViewById(R.id.scroller);
		scroller.setOnScrollChangeListener(new Scrollable.OnScrollChangeListener() {
			@Override
			public void onScrollChanged(int l, int t) {
				// The real scroll offset is passed only when the content's first child has no top
				// padding or on tablets; otherwise Integer.MAX_VALUE is passed to fadeActionBar.
				t = ((ViewGroup)view).getChildAt(0).getPaddingTop() == 0 || isTablet() ? t : Integer.MAX_VALUE;
				boolean parallax = news.hasMedias();
				View image = view.findViewById(R.id.image);
				getActivity().fadeActionBar(image, t, parallax);
			}
		});
	}

	private String getTitle(String title, String copyright) {
		if (copyright != null) {
			if (title != null) title += "\n\n";
			else title = "";
			title += copyright;
		}
		return title;
	}

	private String getDescription(String desc, String copyright) {
		int p = desc.indexOf("<img src=\"media://0\"/>");
		// If under 150 characters of plain text come before the first inline media image, every
		// copy of that image tag is removed from the description.
		if (p != -1) {
			if (Html.stripHtmlDirty(desc.substring(0, p)).length() < 150)
				desc = desc.replace("<img src=\"media://0\"/>", "");
		}
		if (copyright != null) {
			desc += "<p>"+copyright+"</p>";
		}
		return desc;
	}

	private int edito_background(boolean sponsored) {
		return  getResources().getColor(
					!sponsored ? R.color.edito_background : R.color.sponsored_background);
	}

	private int	edito_text(boolean sponsored) {
		return getResources().getColor(
					!sponsored ? R.color.edito_text : R.color.sponsored_text);
	}

	private int	mood_text(boolean inverse) {
		return getResources().getColor(
					!inverse ? R.color.mood_text : R.color.mood_text_inverse);
	}

	private Drawable dropdown(boolean inverse) {
		return getResources().getDrawable(!inverse ? R.drawable.ic_ab_dropdown : R.drawable.ic_ab_dropdown_inverse);
	}

	void ImageViewUtils_setImageBitmap(final ImageView img, final String url) {
		final View download = ((View)img.getParent()).findViewById(R.id.download);
		// A download has to be tapped only when IMAGES is off, the view's tag is not already this
		// url and the bitmap is not in the memory cache.
		boolean clickToDownload = !IMAGES && !url.equals(img.getTag()) && BitmapMemoryCache.get(url) == null;
		if (!clickToDownload) {
			ImageViewUtils.setImageBitmap(img, url, CACHE);
			download.setVisibility(View.GONE);
			download.setOnClickListener(null);
		}
		else {
			final View play = ((View)img.getParent()).findViewById(R.id.play);
			// The play icon's current visibility is saved so it can be restored after the tapped
			// download.
			final int visibility = play != null ? play.getVisibility() : View.GONE;
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View zview) {
					ImageViewUtils.setImageBitmap(img, url, CACHE);
					download.setVisibility(View.GONE);
					download.setOnClickListener(null);
					if (play != null) play.setVisibility(visibility);
				}
			};
			// The image is cleared, the download view is shown and the play icon is hidden until
			// the user taps.
			ImageViewUtils.setImageBitmap(img, null);
			download.setVisibility(View.VISIBLE);
			download.setOnClickListener(listener);
			if (play != null) play.setVisibility(View.GONE);
		}
	}

	void ImageSpanUtils_setImageDrawable(LayerDrawable d, String url) {
		// Unlike the ImageView variant there is no tap to load here; without IMAGES and a cache
		// hit the span just gets a null url.
		boolean clickToDownload = !IMAGES && BitmapMemoryCache.get(url) == null;
		if (!clickToDownload) {
			ImageSpanUtils.setImageDrawable(getContext(), d, url, CACHE);
		}
		else {
			ImageSpanUtils.setImageDrawable(getContext(), d, null, CACHE);
		}
	}

	/**
	 * Builds a three-layer drawable of gallery background, image slot and progress spinner for an
	 * inline description image.
	 */
	private LayerDrawable inflateDrawable() {
		Drawable background = ResourcesUtils.getDrawable(getContext(), android.R.attr.galleryItemBackground);
		Drawable img = new ColorDrawable(0);
		Drawable progress = new AnimatedDrawable(new CenterDrawable(new ProgressBar(getContext()).getIndeterminateDrawable(), 0), 3500);
		LayerDrawable layer = new LayerDrawable_(new Drawable[]{background, img, progress}) {
			public boolean setDrawableByLayerId(int id, Drawable d) {
				// Replacement drawables with a positive intrinsic size are wrapped in a
				// CenterDrawable before they enter the layer.
				if (d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0)
					d = new CenterDrawable(d, 1);
		        return super.setDrawableByLayerId(id, d);
			}
		};
		// These ids let ImageSpanUtils find the image and progress layers by id.
		layer.setId(1,	R.id.img);
		layer.setId(2,	R.id.img_progress);
		((TransitionDrawable)layer).startTransition(0);
		((AnimatedDrawable)progress).stop();
		return layer;
	}

	private void fadeIn(View view) {
		// Visibility checks make repeated calls do nothing, so a toggle never replays an
		// animation.
		if (view.getVisibility() != View.VISIBLE) {
			view.setVisibility(View.VISIBLE);
			view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_up));
		}
	}

	private void fadeOut(View view) {
		if (view.getVisibility() == View.VISIBLE) {
			view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_down));
			view.setVisibility(View.GONE);
		}
	}

	private String getLink(String text, String url) {
		int color = ResourcesUtils.getColor(getContext(), R.attr.textColorLinkBackground);
		return String.format(LINK, Html.getColor(color), url, text);
	}

	private String getUrl(Tag tag) {
		return "tag://"+tag.id;
	}

	private	String linkify(String text, ArrayList<Tag> tags) {
		StringBuffer buf = new StringBuffer();
		String s = StringUtils.normalize(text, false);
		String[] names = new String[tags.size()];
		for (int i=0; i<names.length; ++i)
			names[i] = StringUtils.normalize(tags.get(i).name, false);
		int p = 0;
		int l = s.length();
		while (p < l) {
			char c = 0;
			// Non-letter characters are copied through until a letter or a '<' starts a word or a
			// tag.
			while (p < l && (!Character.isLetter(c = s.charAt(p)) && c != '<')) {
				buf.append(text.charAt(p++));
			}
			if (p == l) break;
			if (c == '<') {
				// Existing anchors are copied whole up to "</a>" so no link is nested inside
				// another; a tag with no closing text ends the scan and drops the rest.
				if (s.startsWith("<a href=", p)) {
					int end = s.indexOf("</a>", p);
					if (end >= 0) {
						buf.append(text.substring(p, end+4));
						p = end + 4;
					}
					else p = l;
				}
				else {
					int end = s.indexOf('>', p);
					if (end >= 0) {
						buf.append(text.substring(p, end+1));
						p = end + 1;
					}
					else p = l;
				}
				continue;
			}
			boolean found = false;
			for (int i=0; i<names.length; ++i) {
				// Names are tried only at the start of a letter run, and the character after the
				// name must not be a letter; e.g. "Real" does not match inside "Realistic".
				if (names[i] != null && s.startsWith(names[i], p)) {
					int start = p;
					int end = p + names[i].length();
					if (end == l || !Character.isLetter(s.charAt(end))) {
						// Nulling the name links each tag only at its first occurrence.
						names[i] = null;
						found = true;
						buf.append(getLink(text.substring(start, end), getUrl(tags.get(i))));
						p = end;
						break;
					}
				}
			}
			if (!found) {
				// With no match, the whole word is copied so no name can start in the middle of
				// it.
				while (p < l && Character.isLetter(s.charAt(p))) {
					buf.append(text.charAt(p++));
				}
			}
		}
		return buf.toString();
	}
	
	private String linkify(String text) {
		return text.replaceAll("<img src=\"(media://\\d+)\"/?>", "<a href=\"$1\">$0</a>");
	}
	
	/**
	 * Adds up to max tags other than m_tag, plus a "..." button if any tags remain. For example,
	 * with tags A, current, B, C, D and max 3, it adds A, B and C, stops at D and adds "...",
	 * which returns 4.
	 */
	private int addTags(FlowLayout layout, News news, int max) {
		int size = news.tags.size();
		layout.removeAllViews();
		int n = 0;
		int i;
		for (i = 0; i < size; i++) {
			Tag tag = news.tags.get(i);
			if (!tag.equals(m_tag)) {
				if (n == max) break;
				addTag(layout, tag.name, tag);
				++n;
			}
		}
		if (i < size) {
			addTag(layout, "...", news);
			++n;
		}
		return n;
	}

	private void addTag(FlowLayout layout, String name, final Object arg) {
		Button b = (Button)inflate(R.layout.tag_item);
		b.setTextSize(getActivity().getFontSize());
		b.setText(name);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A Tag opens its feed; the "..." button passes the News to the cloud screen
				// instead.
				if (arg instanceof Tag) getActivity().startActivity(FlowActivity.class, arg);
				else getActivity().startActivity(CloudActivity.class, arg);
			}
		});
		layout.addView(b);
	}
	
    @Override
	public void populateView(View view, final News news) {

		// The scroll listener is attached again on every bind, so it refers to the news currently
		// shown.
		setupScroll(view, news);

		ImageView icon = (ImageView)view.findViewById(R.id.icon);
		ImageViewUtils.setImageBitmap(icon, API.getProviderIconUrl(getContext(), news, 30));

		TextView provider = (TextView)view.findViewById(R.id.provider);
		provider.setText(news.provName);

		TextView date = (TextView)view.findViewById(R.id.date);
		date.setText(DateUtils.formatDateTime(getContext(), news.pubDate));
		
		TextView edito = (TextView)view.findViewById(R.id.edito);
		edito.setBackgroundColor(edito_background(news.isSponsored()));
		edito.setTextColor(edito_text(news.isSponsored()));
		edito.setText(API.getEditoLabel(getContext(), news.editoType));
		edito.setVisibility(edito.getText().length() > 0 ? View.VISIBLE : View.GONE);

		FrameLayout rate = (FrameLayout)view.findViewById(R.id.rate);
		rate.setForeground(dropdown(isBlack()));
		rate.setVisibility(news.isRateable() && m_tag.id != -1002 ? View.VISIBLE : View.GONE);
		rate.setOnClickListener(getActivity());

		int maxRate = news.maxRate();
		ImageView mood = (ImageView)view.findViewById(R.id.mood);
		mood.setImageBitmap(API.getMood(getContext(), maxRate).icon);
		// Share of the top mood among all ratings; e.g. 10 of 40 votes gives 25%, and a 0% result
		// hides the label.
		int rates = maxRate > 0 ? news.rates[maxRate-1] : 0;
		int p = news.ratings > 0 ? Math.round(100.0f * rates / news.ratings) : 0;
		TextView ratings = (TextView)view.findViewById(R.id.ratings);
		ratings.setTextColor(mood_text(isBlack()));
		ratings.setText(p > 0 ? p+"%" : "");
		ratings.setVisibility(p > 0 ? View.VISIBLE : View.GONE);

		View image = view.findViewById(R.id.image);
		ImageView img = (ImageView)image.findViewById(R.id.img);
		if (news.medias.size() > 0) {

			Media media = news.medias.get(0);
			image.getLayoutParams().width = m_width;
			image.getLayoutParams().height = m_height;

			View play = view.findViewById(R.id.play);
			play.setVisibility(media.isVideo() ? View.VISIBLE : View.GONE);

			TextView gallery = (TextView)view.findViewById(R.id.gallery_);
			gallery.setText(NumberFormat.format(news.medias.size()));
			gallery.setVisibility(news.medias.size() > 1 ? View.VISIBLE : View.GONE);

			View info = view.findViewById(R.id.info);
			TextView overlay = (TextView)view.findViewById(R.id.overlay);
			// A recycled view keeps the overlay open only if it was opened for this same news.
			if (overlay.getTag() != news)
				overlay.setVisibility(View.GONE);

			info.setVisibility(View.GONE);
			if (media.title != null || media.copyright != null) {
				final View _overlay = overlay;
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (_overlay.getVisibility() != View.VISIBLE)
							fadeIn(_overlay);
						else
							fadeOut(_overlay);
					}
				};
				info.setVisibility(View.VISIBLE);
				info.setOnClickListener(listener);
				overlay.setTextSize(getActivity().getFontSize() * 0.9f);
				overlay.setText(getTitle(media.title, media.copyright));
				overlay.setOnClickListener(listener);
				overlay.setTag(news);
			}

			FrameLayout.LayoutParams lpGallery = (FrameLayout.LayoutParams)gallery.getLayoutParams();
			// The media-count badge moves left by 32dp to make room when the info button is
			// visible.
			lpGallery.setMargins(0, 0, info.getVisibility() == View.VISIBLE ? dip(32) : 0, 0);

			String url = API.getImageUrl(getContext(), media.url, m_width, m_height, 34);
			ImageViewUtils_setImageBitmap(img, url);
			image.setVisibility(View.VISIBLE);
			image.setOnClickListener(getActivity());
			
		}
		else {
			image.setVisibility(View.GONE);
			ImageViewUtils.setImageBitmap(img, null);
		}

		TextView title = (TextView)view.findViewById(R.id.title);
		title.setTextSize(getActivity().getFontSize() * 1.6f);
		title.setText(news.title);

		WebTextView.UrlHandler handler = new WebTextView.UrlHandler() {
			public void updateDrawState(TextPaint ds, String url) {
				if (url.startsWith("tag://")) {
					ds.bgColor = ResourcesUtils.getColor(getContext(), R.attr.textColorLinkBackground);
					ds.setUnderlineText(false);
				}
			}
			public boolean onClick(String url) {
				if (url.startsWith("tag://")) {
					// Each tag in news.tags whose id matches is opened; an id that is not a number
					// throws from parseInt.
					int tagId = Integer.parseInt(url.substring("tag://".length()));
					for (Tag tag : news.tags) {
						if (tag.id == tagId)
							getActivity().startActivity(FlowActivity.class, tag);
					}
				}
				else
				if (url.startsWith("media://")) {
					int index = Integer.parseInt(url.substring("media://".length()));
					// The gallery gets the news, the current tag and the index of the tapped
					// media.
					getActivity().startActivity(GalleryActivity.class, new Object[]{ news, m_tag, index });
				}
				else return false;
				return true;
			}
		};

		WebTextView.ImageHandler loader = new WebTextView.ImageHandler() {
			@Override
			public String updateUrl(String url, Rect r) {
				Media media = getMedia(url);
				if (media != null) {
					int width, height;
					// Without known dimensions the inline image uses a 3:2 box. Otherwise the
					// height keeps the aspect ratio; e.g. a 1200x800 media at a width of 1000
					// gives a height of 666.
					if (media.width == 0 || media.height == 0) {
						width = m_width2;
						height = width * 2 / 3;
					}
					else {
						width = m_width2;
						height = media.height * width / media.width;
					}
					r.set(0, 0, width, height);
					url = API.getImageUrl(getContext(), media.url, m_width2, m_height2, 32);
				}
				return url;
			}
			@Override
			public Drawable getDrawable(String url) {
				LayerDrawable d = inflateDrawable();
				ImageSpanUtils_setImageDrawable(d, url);
				return d;
			}

			private Media getMedia(String url) {
				if (url.startsWith("media://")) {
					int index = Integer.parseInt(url.substring("media://".length()));
					// An index past the media list returns null, and updateUrl then leaves the url
					// and bounds unchanged.
					if (index < news.medias.size())
						return news.medias.get(index);
				}
				return null;
			}

		};

		String news_desc = getDescription(news.desc, news.copyright);
		// Tags are linked before images are wrapped so that linkify(text, tags) sees the raw img
		// tags and not the new anchors.
		if (news.isLinkifiable() && getActivity().hasLinks() && !isChina()) news_desc = linkify(news_desc, news.tags);
		news_desc = linkify(news_desc);

		WebTextView desc = (WebTextView)view.findViewById(R.id.desc);
		desc.setUseWebView(WEBVIEW);
		desc.setUrlHandler(handler);
		desc.setImageHandler(loader);
		
		desc.setTextSize(getActivity().getFontSize());
		desc.setText(news_desc);
		// With WEBVIEW on below API level 16, the whole view is drawn in a software layer.
		if (WEBVIEW && Activity.API_LEVEL < 16)
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		TextView comments = (TextView)view.findViewById(R.id.comments);
		TextViewUtils.setColorFilter(comments, 0, comments.getTextColors().getDefaultColor());
		comments.setTextSize(getActivity().getFontSize());
		comments.setVisibility(news.isCommentable() && canComment(news) && m_tag.id != -1002 ? View.VISIBLE : View.GONE);
		comments.setOnClickListener(getActivity());
		if (news.comments > 0) {
			comments.setText(getResources().getQuantityString(R.plurals.comments, news.comments,
							NumberFormat.format(news.comments)));
		}
		else comments.setText(getResources().getString(R.string.no_comments));

		ArrayList<Advert> adverts = API.filterAdverts(getContext(), news.adverts, "HTMLInjection");
        getActivity().setupAffiliation(view, R.id.affiliation, adverts, news);

		FlowLayout tags = (FlowLayout)view.findViewById(R.id.tags);
		int nbTags = addTags(tags, news, 3);
		((View)tags.getParent()).setVisibility(nbTags > 0 ? View.VISIBLE : View.GONE);

		// The view tag holds the news bound earlier; if it was a native ad,
		// NativeAds.setOnClickListener is called with it before the new news is bound.
		if (view.getTag() != null) {
			News _news = (News)view.getTag();
			if (_news.isNativeAd())
				NativeAds.setOnClickListener(view, _news);
		}
		if (news.isNativeAd()) {
			Button more = (Button)view.findViewById(R.id.more);
			more.setText(NativeAds.getAction(news));
			more.setVisibility(View.VISIBLE);
			NativeAds.setOnClickListener(view, news, more);
		} else {
			Button more = (Button)view.findViewById(R.id.more);
			more.setText(getResources().getString(R.string.read_more));
			// For normal news the button shows only when there is a link, and clicks go to the
			// activity.
			more.setVisibility(news.link != null ? View.VISIBLE : View.GONE);
			more.setOnClickListener(getActivity());
		}
	}
	
	@Override
	public void recycleView(View view, News news) {
		// Only the header image and description are cleared; the other fields are overwritten on
		// the next populateView.
		ImageView img = (ImageView)view.findViewById(R.id.image).findViewById(R.id.img);
		ImageViewUtils.setImageBitmap(img, null);

		WebTextView desc = (WebTextView)view.findViewById(R.id.desc);
		desc.setText(null);
	}

}

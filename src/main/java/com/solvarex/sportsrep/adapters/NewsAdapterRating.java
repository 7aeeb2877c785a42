/*
 * Binds a rating item view, with the provider icon and name, the first media image at a fixed
 * preview size, the title, an HTML link and a survey built from the description. Image loading
 * goes through ImageViewUtils_setImageBitmap, so the download-on-tap rule applies. Recycling
 * clears only the image.
 */
package com.solvarex.sportsrep.adapters;

import android.ext.text.Html;
import android.ext.widget.ImageViewUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.News;

public class NewsAdapterRating extends NewsAdapterSurvey {
	
	public NewsAdapterRating(NewsAdapter adapter) {
		super(adapter);
		// The preview size comes from rating dimension resources and overrides m_width and
		// m_height after super runs.
		m_width = getResources().getDimensionPixelSize(R.dimen.rating_preview_width);
		m_height = getResources().getDimensionPixelSize(R.dimen.rating_preview_height);
	}

    @Override
	public void populateView(View view, News news) {

		ImageView icon = (ImageView)view.findViewById(R.id.icon);
		ImageViewUtils.setImageBitmap(icon, API.getProviderIconUrl(getContext(), news, 20));

		TextView provider = (TextView)view.findViewById(R.id.provider);
		provider.setText(news.provName);

		View image = view.findViewById(R.id.image);
		ImageView img = (ImageView)image.findViewById(R.id.img);
		if (news.medias.size() > 0) {
			image.setVisibility(View.VISIBLE);
			String url = API.getImageUrl(getContext(), news.medias.get(0).url, m_width, m_height, 2);
			ImageViewUtils_setImageBitmap(img, url);
		}
		else {
			image.setVisibility(View.GONE);
			ImageViewUtils.setImageBitmap(img, null);
		}

		TextView title = (TextView)view.findViewById(R.id.title);		
		title.setText(news.title);
		
		TextView link = (TextView)view.findViewById(R.id.link);	
		// news.link is parsed as HTML, and LinkMovementMethod makes its anchors clickable.
		link.setText(Html.fromHtml(news.link));
		link.setMovementMethod(LinkMovementMethod.getInstance());

		// The survey is built from the news description.
		setupSurvey(view, news.desc, news);

	}
	
	@Override
	public void recycleView(View view, News news) {
		ImageView img = (ImageView)view.findViewById(R.id.image).findViewById(R.id.img);
		ImageViewUtils.setImageBitmap(img, null);
	}

}

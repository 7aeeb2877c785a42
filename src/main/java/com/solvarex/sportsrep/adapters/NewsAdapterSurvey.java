/*
 * Renders a survey news item: a header with provider icon, provider name, date, a survey label and
 * an optional first media image, followed by one row per choice. If the user has not voted yet,
 * the rows are a voting list; otherwise they show results with percentage bars, and the user's
 * earlier choice is highlighted. populateView(View, News) fills the header and then calls
 * setupSurvey. setupSurvey builds the rows and attaches their click listeners. A click on a
 * different choice removes the old vote, records the new one and rebuilds the whole view through
 * populateView(View, News). Vote counters on the News object are read and may be raised in place.
 */
package com.solvarex.sportsrep.adapters;

import android.content.res.ColorStateList;
import android.ext.app.Activity;
import android.ext.content.res.ResourcesUtils;
import android.ext.net.HttpClient;
import android.ext.text.Html;
import android.ext.text.format.DateUtils;
import android.ext.text.format.NumberFormat;
import android.ext.widget.ImageViewUtils;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Media;
import com.solvarex.sportsrep.cms.News;

public class NewsAdapterSurvey extends NewsAdapterNormal {

  /**
   * Choices used when rateType is 4. A row's rate is its index plus one, so "*****" is rate 1, and
   * each row's rating bar shows the string's length.
   */
  private static final String[] STARS = { "*****", "****", "***", "**", "*" };

  public NewsAdapterSurvey(NewsAdapter adapter) {
    super(adapter, null);
  }

  /**
   * Rough width of 6 dip per character plus 32 dip of room, e.g. "100%" gives dip(4 * 6 + 32) =
   * dip(56).
   */
  private int stringWidth(String s) {
    return dip((s.length() * 6) + 32);
  }

  /**
   * Widest estimate over all strings; an empty array gives 0.
   */
  private int stringWidth(String[] ss) {
    int width = 0;
    for (String s : ss) {
      width = Math.max(width, stringWidth(s));
    }
    return width;
  }

  private int results(boolean inverse) {
    return getResources().getColor(!inverse ? R.color.results : R.color.results_inverse);
  }
  private int list_selector(boolean inverse) {
    return getResources().getColor(!inverse ? R.color.list_selector_pressed : R.color.list_selector_inverse_pressed);
  }

  /**
   * An unselected row gets the theme's listSelector, and a selected row gets a solid pressed
   * colour, wrapped in a ripple on API 21 and above. Padding is saved first and restored
   * afterwards, because setting a background drawable can replace the view's padding with the
   * drawable's own.
   */
  private void setSelector(View view, boolean selected, boolean inverse) {
    Drawable selector = ResourcesUtils.getDrawable(getContext(), android.R.attr.listSelector);
    if (selected) {
      selector = new ColorDrawable(list_selector(inverse));
      if (Activity.API_LEVEL >= 21) {
        selector = new RippleDrawable(ColorStateList.valueOf(list_selector(inverse)),
          selector, selector);
      }
    }
    @SuppressWarnings("deprecation")
    Rect padding = new Rect(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
      view.getPaddingBottom());
    view.setBackgroundDrawable(selector);
    view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
  }

  void setupSurvey(View view, String msg, final News news) {
    // oldRate is the user's earlier choice counted from 1; the loop below treats 0 as not yet
    // voted.
    final int oldRate = getActivity().getNewsRate(news);
    // If the user has voted but that choice's count is still zero, one vote is added locally to
    // the total and to that choice, so the user's own vote shows in the results. rates must have
    // at least oldRate entries.
    if (oldRate > 0 && news.rates[oldRate - 1] == 0) {
      news.ratings++;
      news.rates[oldRate - 1]++;
    }
    // The displayed number is ratings minus one, e.g. ratings 11 shows 10. It is coloured through
    // an HTML font tag for Html.fromHtml.
    String ratings = "<font color=\"" + Html.getColor(results(isBlack())) + "\">" + NumberFormat.format(news.ratings - 1) + "</font>";
    TextView question = (TextView) view.findViewById(R.id.survey_question);
    question.setTextSize(getActivity().getFontSize() * 1.6f);
    question.setText(msg);
    TextView result = (TextView) view.findViewById(R.id.survey_result);
    result.setText(oldRate > 0 ? Html.fromHtml(getResources().getString(R.string.survey_result, ratings)) :
      getResources().getString(R.string.survey_hint));
    ViewGroup list = (ViewGroup) view.findViewById(R.id.survey_list);
    // Tablets get a fixed list width; other devices fill the parent.
    list.getLayoutParams().width = isTablet() ? getResources().getDimensionPixelSize(R.dimen.survey_list_width) : ViewGroup.LayoutParams.MATCH_PARENT;
    // Clears rows from any earlier build, since a vote rebuilds the same view and would otherwise
    // add a second set of rows.
    list.removeAllViews();
    View divider = inflate(R.layout.divider);
    list.addView(divider, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    String choices[] = news.rateType != 4 ? news.choices : STARS;
    final boolean stars = news.rateType == 4;
    View item = null;
    // These widths are computed once for all rows so the text and percent columns line up.
    final int choiceWidth = stringWidth(choices);
    final int percentWidth = stringWidth("100%");
    final int maxWidth = m_width2 - dip(50);
    int count = 0;
    for (final String choice : choices) {
      if (oldRate == 0) {
        item = inflate(stars ? R.layout.survey_stars_item : R.layout.survey_item);
        populateView(item, news, choice);
      } else {
        item = inflate(stars ? R.layout.survey_stars_result_item : R.layout.survey_result_item);
        // rates is indexed from 0 by count, so it needs one entry per choice. The selected row is
        // the one whose 1-based position equals oldRate.
        populateView(item, news, choice, oldRate == count + 1, news.rates[count],
          news.ratings, choiceWidth, percentWidth, maxWidth);
      }
      final int newRate = count + 1;
      item.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View _view) {
          // A click on the row already chosen does nothing. When offline, only a toast is shown.
          // Otherwise the previous vote is removed before the new one is recorded, and the full
          // repopulate switches the rows to the results layout.
          if (oldRate != newRate) {
            if (!HttpClient.isConnected(getContext())) {
              getActivity().makeToast("Network connection error");
            } else {
              if (oldRate != 0) getActivity().unrateNews(news, oldRate);
              getActivity().rateNews(news, newRate);
              populateView(view, news);
            }
          }
        }
      });
      list.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // A divider follows every row, and one more sits above the first row, so n choices give n +
      // 1 dividers.
      divider = inflate(R.layout.divider);
      list.addView(divider, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      ++count;
    }
  }

  private void populateView(View view, News news, String choice) {
    setSelector(view, false, isBlack());
    TextView text = (TextView) view.findViewById(R.id.text);
    if (text != null) text.setText(choice);
    RatingBar stars = (RatingBar) view.findViewById(R.id.stars);
    // Star rows show the choice length as the rating, e.g. "***" shows 3.
    if (stars != null) stars.setRating(choice.length());
  }

  private void populateView(View view, News news, String choice, boolean selected,
    int votes, int totalVotes, int choiceWidth, int percentWidth, int maxWidth) {
    setSelector(view, selected, isBlack());
    TextView text = (TextView) view.findViewById(R.id.text);
    // The text column is capped so that text plus percent column fit within maxWidth.
    if (text != null) text.getLayoutParams().width = Math.min(choiceWidth, maxWidth - percentWidth);
    if (text != null) text.setText(choice);
    RatingBar stars = (RatingBar) view.findViewById(R.id.stars);
    if (stars != null) stars.setRating(choice.length());
    int percent = 0;
    // Rounded share of votes, e.g. 3 of 7 gives 42.86, which rounds to 43. With no votes every row
    // shows 0%.
    if (totalVotes > 0) percent = Math.round((100f * votes) / totalVotes);
    View bar1 = view.findViewById(R.id.bar1);
    // The two weights add up to 100, so bar1 fills the percent share of the row and bar2 fills the
    // rest.
    if (bar1 != null) ((LinearLayout.LayoutParams) bar1.getLayoutParams()).weight = percent;
    View bar2 = view.findViewById(R.id.bar2);
    if (bar2 != null) ((LinearLayout.LayoutParams) bar2.getLayoutParams()).weight = 100 - percent;
    TextView result = (TextView) view.findViewById(R.id.result);
    if (bar2 != null) result.getLayoutParams().width = percentWidth;
    result.setText(percent + "%");
  }

  @Override
  public void populateView(View view, News news) {
    setupScroll(view, news);
    ImageView icon = (ImageView) view.findViewById(R.id.icon);
    ImageViewUtils.setImageBitmap(icon, API.getProviderIconUrl(getContext(), news, 30));
    TextView provider = (TextView) view.findViewById(R.id.provider);
    provider.setText(news.provName);
    TextView date = (TextView) view.findViewById(R.id.date);
    date.setText(DateUtils.formatDateTime(getContext(), news.pubDate));
    TextView edito = (TextView) view.findViewById(R.id.edito);
    edito.setText(getResources().getString(R.string.edito_survey).toUpperCase());
    edito.setVisibility(View.VISIBLE);
    View image = view.findViewById(R.id.image);
    ImageView img = (ImageView) image.findViewById(R.id.img);
    // Only the first media is shown, sized m_width by m_height. The activity handles clicks on the
    // image.
    if (news.medias.size() > 0) {
      Media media = news.medias.get(0);
      image.getLayoutParams().width = m_width;
      image.getLayoutParams().height = m_height;
      String url = API.getImageUrl(getContext(), media.url, m_width, m_height, 34);
      ImageViewUtils_setImageBitmap(img, url);
      image.setVisibility(View.VISIBLE);
      image.setOnClickListener(getActivity());
    } else {
      // Clearing the bitmap keeps a reused view from showing the previous item's image.
      image.setVisibility(View.GONE);
      ImageViewUtils.setImageBitmap(img, null);
    }
    setupSurvey(view, news.title, news);
  }

  @Override
  public void recycleView(View view, News news) {
    // Releases the image bitmap when the row view is recycled.
    ImageView image = (ImageView) view.findViewById(R.id.image).findViewById(R.id.img);
    ImageViewUtils.setImageBitmap(image, null);
  }
}

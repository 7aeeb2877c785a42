/*
 * Shows how readers rated a news item by mood, either as a dialog or as a small popup anchored to
 * a view, and records the user's new choice. Each row draws one mood's icon, name, a bar split by
 * its share of all ratings, and its count, with the user's current mood highlighted. Both forms
 * send a clicked row through onItemClick, which unrates and rates through the activity, and both
 * report dismissal to the activity's onMoodsChanged. The News counts are changed in place before
 * the list is built.
 */
package com.solvarex.sportsrep;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.ext.content.res.ResourcesUtils;
import android.ext.net.HttpClient;
import android.ext.text.format.NumberFormat;
import android.ext.widget.DialogAdapter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.support.v7.widget.ListPopupWindow;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Mood;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.stats.Stats;

import java.util.ArrayList;

public class MoodsPopup {
  private BaseActivity m_activity;

  public MoodsPopup(BaseActivity activity) {
    m_activity = activity;
  }

  private Context getContext() {
    return m_activity;
  }

  private BaseActivity getActivity() {
    return m_activity;
  }

  private Resources getResources() {
    return m_activity.getResources();
  }

  public void show(final News news) {
    show(news, null);
  }

  public void show(final News news, View anchor) {
    // Count the current rate if it is missing from the news rates
    final int otherRate = getActivity().getNewsRate(news);
    // Rates are 1-based and rates[] is 0-based, so rate r counts at index r-1. The user's own vote
    // is added only when that slot is still zero; e.g. rate 3 with rates {4,1,0} and ratings 5
    // becomes {4,1,1} and 6.
    if (otherRate > 0 && news.rates[otherRate - 1] == 0) {
      ++news.ratings;
      ++news.rates[otherRate - 1];
    }

    // Show moods
    if (anchor != null) {
      showMoods(news, anchor);
    } else {
      showMoods(news);
    }
  }

  /**
   * The inverse colour is for rows drawn on a black popup.
   */
  private int list_selector(boolean inverse) {
    int res_id = (!inverse ? R.color.list_selector_pressed : R.color.list_selector_inverse_pressed);

    return getResources().getColor(res_id);
  }

  /**
   * The current row gets a solid pressed colour, wrapped in a ripple on API 21 and above, while
   * other rows keep the theme's list selector. Padding is saved and restored because replacing the
   * background can reset the view's padding.
   */
  private void setSelector(View view, boolean current, boolean inverse) {
    // Choose state ripple drawable (Android 5.0 and above) or color (older Android versions)
    Drawable drawable = ResourcesUtils.getDrawable(getContext(), android.R.attr.listSelector);
    if (current) {
      drawable = new ColorDrawable(list_selector(inverse));
      if (Config.API_LEVEL >= 21)
        drawable = new RippleDrawable(ColorStateList.valueOf(list_selector(inverse)), drawable, drawable);
    }

    // Save paddings
    Rect padding = new Rect(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());

    // Set background
    view.setBackgroundDrawable(drawable);// Android 5.0 and above: RippleDrawable, Older: ColorDrawable

    // Restore paddings
    view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
  }

  /**
   * Dialog form: rows use the full-size layout and are never inverse.
   */
  private void showMoods(final News news) {
    // Build mood adapter
    MoodsAdapter adapter = new MoodsAdapter(getContext(), API.getMoods(getContext()), news, false);

    // The dialog's position is turned into a rate in onItemClick as position + 1, so moods must be
    // ordered by rate starting at 1.
    AlertDialog dlg = new AlertDialog.Builder(getContext()).setTitle(getResources().getString(R.string.dialog_rate_title)).setAdapter(adapter, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int position) {
        // Handle item click
        onItemClick(news, position);
      }
    }).create();
    // Dismissal fires after a pick or a cancel alike, so the activity learns of either.
    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        MoodsPopup.this.onDismiss();
      }
    });
    getActivity().showDialog(dlg);
  }

  @SuppressWarnings("deprecation")
  private void showMoods(final News news, View anchor) {
    // Build mood adapter
    final MoodsAdapter adapter = new MoodsAdapter(getContext(), API.getMoods(getContext()), news, true);

    // Compute maximum width
    int maxWidth = getResources().getDisplayMetrics().widthPixels / 2;
    // Make maximum width not smaller than popup min width
    maxWidth = Math.max(maxWidth, getResources().getDimensionPixelSize(R.dimen.abc_config_prefDialogWidth));

    // Show popup anchored to the given view
    final ListPopupWindow popup = new ListPopupWindow(getContext(), null, R.attr.popupMenuStyle);
    // Popup width is the widest measured row, capped at half the screen or the preferred dialog
    // width if larger; e.g. a 1080 px screen gives 540, so rows measuring 600 get 540.
    popup.setContentWidth(Math.min(measureContentWidth(adapter), maxWidth));
    popup.setAnchorView(anchor);// View for position
    // The offsets differ by API level, placing the popup slightly differently against the anchor.
    if (Config.API_LEVEL >= 21) {
      popup.setHorizontalOffset(getActivity().dip(5));
      popup.setVerticalOffset(getActivity().dip(5));
    } else {
      popup.setHorizontalOffset(getActivity().dip(13));
      popup.setVerticalOffset(getActivity().dip(-3));
    }
    popup.setDropDownGravity(Gravity.RIGHT | Gravity.TOP);
    popup.setAdapter(adapter);// Adapter

    // Make modal to catch any outside touches and perform popup dismiss
    popup.setModal(true);

    // Set listeners and show popup
    popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      // The popup does not close itself on a click, so it is dismissed here, which also fires the
      // dismiss listener.
      @Override
      public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Handle item click
        MoodsPopup.this.onItemClick(news, position);

        // Dismiss popup
        popup.dismiss();
      }
    });
    popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        MoodsPopup.this.onDismiss();
      }
    });
    popup.show();
  }

  /**
   * Each row is built and measured with no width limit, passing the last view back for reuse. The
   * temporary FrameLayout parent is needed so that inflated rows get layout params. An empty
   * adapter gives 0.
   */
  private int measureContentWidth(ListAdapter adapter) {
    int width = 0;
    final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

    ViewGroup parent = new FrameLayout(getContext());
    View view = null;
    for (int i = 0, l = adapter.getCount(); i < l; i++) {
      view = adapter.getView(i, view, parent);

      // Measure views
      view.measure(widthSpec, heightSpec);

      // Compute maximum width
      width = Math.max(width, view.getMeasuredWidth());
    }

    return width;
  }

  /**
   * Picking the current mood does nothing. Without a connection only a toast is shown and no
   * counts change. Otherwise the old rate is removed before the new one is added, so the news
   * holds only one vote from the user.
   */
  private void onItemClick(final News news, int position) {
    int oldRate = getActivity().getNewsRate(news);
    int newRate = position + 1;

    // Check if rate was changed and rate it
    if (oldRate != newRate) {
      // Check network connection
      if (!HttpClient.isConnected(getContext())) {
        getActivity().makeToast("Network connection error");
      } else {
        // A rate of 0 means the news was not rated yet.
        if (oldRate != 0) {
          // Unrate news if news was already rated
          getActivity().unrateNews(news, oldRate);
          Stats.onUnrateNews(news, oldRate);
        }

        // Rate news
        getActivity().rateNews(news, newRate);
        Stats.onRateNews(news, newRate);
      }
    }
  }

  private void onDismiss() {
    getActivity().onMoodsChanged();
  }

  /**
   * Binds each Mood to a row and holds the news and the user's rate for computing shares and the
   * highlight.
   */
  private class MoodsAdapter extends DialogAdapter<Mood> {
    private News m_news;
    private int m_rate;
    private boolean m_inverse;

    public MoodsAdapter(Context context, ArrayList<Mood> moods, News news, boolean popup) {
      super(context, popup ? R.layout.mood_item_small : R.layout.mood_item, moods);

      // Inverse colours apply only to the popup form on a black activity.
      m_inverse = (popup ? MoodsPopup.this.getActivity().isBlack() : false);
      m_news = news;
      // The rate is read once here, so the highlight does not follow a change made while the list
      // is open.
      m_rate = MoodsPopup.this.getActivity().getNewsRate(news);
    }

    @Override
    protected void populateView(int type, View view, Mood mood) {
      // Icon
      ImageView icon = (ImageView) view.findViewById(R.id.icon);
      icon.setImageBitmap(mood.icon);

      // Name
      TextView name = (TextView) view.findViewById(R.id.name);
      name.setText(mood.name);

      // Compute rate in %
      int rates = m_news.rates[mood.rate - 1];
      // The share is rounded to a whole percent, and zero ratings give 0 instead of dividing by
      // zero; e.g. 3 of 8 is 37.5 and becomes 38.
      int percent = (m_news.ratings > 0 ? Math.round(100.0f * rates / m_news.ratings) : 0);

      // Selector
      MoodsPopup.this.setSelector(view, mood.rate == m_rate ? true : false, m_inverse);

      // Bar
      View bar1 = view.findViewById(R.id.bar1);
      ((LinearLayout.LayoutParams) bar1.getLayoutParams()).weight = percent;
      // The two weights always sum to 100, so the filled part takes exactly the mood's share of
      // the row.
      View bar2 = view.findViewById(R.id.bar2);
      ((LinearLayout.LayoutParams) bar2.getLayoutParams()).weight = 100 - percent;

      // Ratings
      TextView ratings = (TextView) view.findViewById(R.id.ratings);
      // The count is formatted with NumberFormat and followed by a trailing space.
      ratings.setText(NumberFormat.format(rates) + " ");

      // Light text colours keep the name and count readable on the black background.
      if (m_inverse) {
        name.setTextColor(MoodsPopup.this.getResources().getColor(R.color.primary_text_inverse));
        ratings.setTextColor(MoodsPopup.this.getResources().getColor(R.color.mood_text_inverse));
      }
    }
  }
}

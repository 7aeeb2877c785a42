/*
 * Base for adapters that list tags, where a null item stands for a "more" entry. Items map to two
 * view types: populating and recycling of real tags go to the subclass, while the "more" entry
 * only gets layout params. A click on "more" opens the catalog. A click on a tag opens an
 * interstitial advert or the tag's flow. A click on a news item inside a tag opens a gallery,
 * video or news screen. When a HomeTask is given, each click first runs its layout animation and
 * opens the screen only from the animation's callback, and clicks made during an animation are
 * dropped. The update and delete callbacks manage favourites.
 */
package com.solvarex.sportsrep.adapters;

import android.view.View;
import android.view.ViewGroup;

import com.solvarex.sportsrep.BaseActivity;
import com.solvarex.sportsrep.CatalogActivity;
import com.solvarex.sportsrep.FlowActivity;
import com.solvarex.sportsrep.GalleryActivity;
import com.solvarex.sportsrep.InterstitialActivity;
import com.solvarex.sportsrep.NewsActivity;
import com.solvarex.sportsrep.VideoActivity;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Advert;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.stats.Stats;
import com.solvarex.sportsrep.tasks.HomeTask;

import java.util.ArrayList;

public abstract class TagsAdapter extends BaseAdapter<Tag> {

  /**
   * Callbacks below treat a view type equal to MORE as the null "more" entry, which is never
   * populated, opened as a tag, updated or deleted.
   */
  public static final int NORMAL = 0;
  public static final int MORE = 1;

  /**
   * May be null, in which case clicks open their screen at once with no animation.
   */
  HomeTask m_home;

  public TagsAdapter(BaseActivity activity, int[] resources, HomeTask home) {
    // Items are sorted by name.
    super(activity, resources, null, Tag.ORDER_BY_NAME);
    m_home = home;
  }

  protected abstract void populateLayoutParams(int type, ViewGroup.LayoutParams lp, Tag tag);
  protected abstract void populateView(View view, Tag tag);
  protected abstract void recycleView(View view, Tag tag);

  @Override
  public int getItemViewType(int position) {
    Tag tag = getItem(position);
    return (tag != null) ? NORMAL : MORE;
  }

  @Override
  public long getItemId(int position) {
    Tag tag = getItem(position);
    // The "more" entry gets the fixed id Long.MIN_VALUE.
    return (tag != null) ? tag.id : Long.MIN_VALUE;
  }

  @Override
  protected void populateView(final int type, View view, final Tag tag) {
    // Layout params are set for both types, so subclasses get a null tag here for the "more"
    // entry.
    populateLayoutParams(type, view.getLayoutParams(), tag);
    if (type != MORE) {
      populateView(view, tag);
    }
  }

  @Override
  protected void recycleView(final int type, View view, final Tag tag) {
    if (type != MORE) {
      recycleView(view, tag);
    }
  }

  @Override
  protected void onItemClick(final int type, final View view, final Tag tag) {
    if (m_home == null) {
      onItemClick(type, tag);
    } else if (!m_home.isAnimating()) {
      // The animation starts from the clicked tag's position, and the screen opens only once it
      // finishes.
      m_home.startLayoutAnimation(getPosition(tag), 0, -90, new Runnable() {
        @Override public void run() {
          onItemClick(type, tag);
        }
      });
    }
  }

  private void onItemClick(int type, Tag tag) {
    if (type == MORE) {
      getActivity().startActivity(CatalogActivity.class);
    } else {
      // Users who are not premium, and not capped, see an interstitial first if any
      // "FlowInterstitial" advert exists for the tag. In that case the flow is not opened here.
      if (!isPremium() && !InterstitialActivity.isCapping()) {
        ArrayList<Advert> adverts = API.getAdverts(getContext(), "FlowInterstitial", tag);
        if (adverts != null && adverts.size() > 0) {
          getActivity().startActivity(InterstitialActivity.class, adverts, tag);
          return;
        }
      }
      getActivity().startActivity(FlowActivity.class, tag);
    }
  }

  protected void onItemClick(final int type, final View view, final int index, final Tag tag, final News news) {
    if (m_home == null) {
      onItemClick(type, index, tag, news);
    } else if (!m_home.isAnimating()) {
      m_home.startLayoutAnimation(getPosition(tag), 0, -90, new Runnable() {
        @Override public void run() {
          onItemClick(type, index, tag, news);
        }
      });
    }
  }

  private void onItemClick(int type, int index, Tag tag, News news) {
    if (type != MORE) {
      // Tag id -1006 opens tab 2; every other tag opens tab 1.
      int tab = (tag.id == -1006) ? 2 : 1;
      // Gallery tags receive the clicked index. The video and news branches read the news item,
      // and the news branch uses news.id, so news must not be null there.
      if (tag.isGallery()) {
        getActivity().startActivity(GalleryActivity.class, tag, tag.flow, index);
      } else if (tag.isVideos()) {
        getActivity().startActivity(VideoActivity.class, tag, tab, news);
      } else {
        // Tablets open the flow screen and phones open the news screen, both positioned at the
        // clicked news id.
        getActivity().startActivity(isTablet() ? FlowActivity.class : NewsActivity.class,
          tag, tab, null, -1, news.id);
      }
    }
  }

  @Override
  protected void onItemUpdated(final int type, final View view, final Tag tag) {
    if (type != MORE) {
      getActivity().updateFavorite(tag);
    }
  }

  @Override
  protected boolean onItemDeleted(final int type, final View view, final Tag tag) {
    // The "more" entry is never deleted. Tag -1002 clears all news instead of removing a
    // favourite. Both tag cases log the removal with source "home" and return true.
    boolean delete;
    if (type == MORE) {
      delete = false;
    } else if (tag.id != -1002) {
      delete = true;
      getActivity().removeFavorite(tag);
      Stats.onRemoveFavorite(tag, "home");
    } else {
      getActivity().deleteAllNews(); delete = true;
      Stats.onRemoveFavorite(tag, "home");
    }
    return delete;
  }
}

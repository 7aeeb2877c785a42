/*
 * Shows a full-screen, swipeable gallery in one of two modes: the media list of a single News, or
 * a paged flow of news for a Tag in which each news item supplies its first media. In flow mode,
 * m_flow and the adapter's list are kept index-aligned, and a trailing null in both marks a
 * loading placeholder. When the slider displays that placeholder, populateView starts a FlowTask,
 * which inserts the next page just before it and drops it once a short page shows the end was
 * reached. m_tag.count feeds the position counter. Taps toggle the system UI, double taps zoom,
 * and the index, zoom and UI visibility are saved and restored.
 */
package com.solvarex.sportsrep;

import android.app.ProgressDialog;
import android.content.Context;
import android.ext.os.AsyncTask;
import android.ext.support.DisplayCompat;
import android.ext.widget.ArrayAdapter;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.ViewSlider;
import android.ext.widget.ZoomImageView;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Media;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.stats.Stats;

import java.util.ArrayList;

public class GalleryActivity extends BaseActivity implements ViewSlider.OnViewChangeListener, View.OnClickListener {
    /**
     * Its count is the total shown in the "n / total" counter; it may be raised as pages load.
     */
    private Tag m_tag;
    /**
     * Non-null only in single-news mode; onViewChanged and onClick test it to pick the mode.
     */
    private News m_news;
    /**
     * Flow mode only; index i holds the news for slider item i, with an optional trailing null as
     * the loading placeholder.
     */
    private ArrayList<News> m_flow;
    private MediaAdapter m_adapter;
    /**
     * Whether the system UI and overlay are shown; it is persisted under "showTitle".
     */
    private boolean m_showTitle = true;

    private static final int DOUBLE_TAP_TIMEOUT = 300;
    /**
     * Time of the last handled click, used to tell a single tap from a double tap.
     */
    private long m_lastClick = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState, Object[] args) {
        setWindowAnimations(R.anim.none, R.anim.zoom_enter, R.anim.zoom_exit, R.anim.none);

        setContentView(R.layout.gallery);

        int currentIndex = 0;
        ArrayList<Media> medias = new ArrayList<Media>();
        // args[2] is an optional start index; args[0] is a News (args[1] its Tag) or a Tag
        // (args[1] a possibly null news list).
        if (args.length > 2) {
            currentIndex = (Integer) args[2];
        }
        if (args[0] instanceof News) {
            m_news = (News) args[0];
            medias = m_news.medias;
            m_tag = (Tag) args[1];
            // In single-news mode, the counter total is just the number of media in that news.
            m_tag.count = medias.size();
        } else {
            m_tag = (Tag) args[0];
            m_flow = (args[1] != null ? (ArrayList<News>) args[1] : new ArrayList<News>());

            // A count of -1 means the total is unknown. A placeholder is added so one more page is
            // tried, and the count becomes the loaded size; for 10 news: 11 entries, count 10.
            if (m_tag.count == -1) {
                if (!m_flow.contains(null)) {
                    m_flow.add(null);
                }
                m_tag.count = m_flow.size() - 1;
            }
            // size counts only real news. For example, with count 50 and 20 loaded, a placeholder
            // is appended; with count 20 and 20 loaded, none is.
            int size = m_flow.size();
            if (m_flow.contains(null)) {
                size--;
            }
            if (size < m_tag.count && !m_flow.contains(null)) {
                m_flow.add(null);
            }
            // Builds the media list in the same order as m_flow, with the placeholder mapped to a
            // null media, so an index means the same item in both lists.
            for (News news : m_flow) {
                if (news != null) {
                    medias.add(getMedia(news));
                } else {
                    medias.add(null);
                }
            }
        }

        // A restored state overrides the start index passed in args.
        if (savedInstanceState != null) {
            m_showTitle = savedInstanceState.getBoolean("showTitle", true);
            currentIndex = savedInstanceState.getInt("currentIndex");
        }

        findViewById(R.id.home_as_up).setOnClickListener(this);
        findViewById(R.id.wallpaper).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);

        // In portrait the action buttons become icon-only. setTooltip must run first, because it
        // stores the label text that setShowWithText then clears.
        if (!isLandscape()) {
            setTooltip(findViewById(R.id.wallpaper));
            setTooltip(findViewById(R.id.share));
            setTooltip(findViewById(R.id.save));

            setShowWithText(findViewById(R.id.wallpaper), false);
            setShowWithText(findViewById(R.id.share), false);
            setShowWithText(findViewById(R.id.save), false);
        }

        // Single-news mode keeps only the wallpaper action.
        if (m_news != null) {
            findViewById(R.id.share).setVisibility(View.GONE);
            findViewById(R.id.save).setVisibility(View.GONE);
        }

        m_adapter = new MediaAdapter(this, medias);

        ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
        slider.setInterceptTouchEvent(false);
        slider.setOnViewChangeListener(this);
        slider.setAdapter(m_adapter, currentIndex);

        TextView title = (TextView) findViewById(R.id.title);
        title.setTextSize(getFontSize());
        title.setOnClickListener(this);

        // Restores the zoom of the current image; only attempted when there is at least one item.
        if (savedInstanceState != null && m_adapter.getCount() > 0) {
            ZoomImageView img = (ZoomImageView) slider.getCurrentView().findViewById(R.id.img);
            img.onRestoreInstanceState(savedInstanceState);
        }

        DisplayMetrics metrics = DisplayCompat.getRealMetrics(this);
        View bounds = (View) findViewById(R.id.overlay).getParent();
        // The overlay's container takes half of the real screen height.
        bounds.getLayoutParams().height = metrics.heightPixels / 2;

        setNavigationBarVisibility(m_showTitle);

        fitsSystemWindows(findViewById(R.id.action_bar_), findViewById(R.id.overlay));
    }

    private void setShowWithText(View v, boolean showText) {
        if (!showText) {
            TextView tv = (TextView) v;
            tv.setText(null);
            tv.setCompoundDrawablePadding(0);
        }
    }

    private void setTooltip(View v) {
        // The label is kept in the view tag so the long-press tooltip can still show it after the
        // text is cleared.
        v.setTag(((TextView) v).getText());

        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showTooltip(v, v.getTag() + "");
                return true;
            }
        });
    }

    /**
     * Returns the scale at which the drawable covers the whole view, taking the larger of the two
     * axis ratios. The cross-multiplied test avoids division. Example: drawable 1000x500 in view
     * 1080x1920 gives 1000*1920 not below 1080*500, so the scale is 1920/500 = 3.84. A zero
     * drawable size yields 1.0.
     */
    private static float computeCropScale(int drawableWidth, int drawableHeight, int viewWidth, int viewHeight) {
        float scale = 1.0f;

        if (drawableWidth != 0 && drawableHeight != 0) {
            /*
             * CENTER_CROP
             */
            if (drawableWidth * viewHeight < viewWidth * drawableHeight) {
                scale = (float) viewWidth / (float) drawableWidth;
            } else {
                scale = (float) viewHeight / (float) drawableHeight;
            }
        }
        return scale;
    }

    /**
     * Returns the scale at which the whole drawable fits inside the view, the smaller axis ratio.
     * For 1000x500 in 1080x1920 this is 1080/1000 = 1.08; a zero size yields 1.0.
     */
    private static float computeFitScale(int drawableWidth, int drawableHeight, int viewWidth, int viewHeight) {
        float scale = 1.0f;

        if (drawableWidth != 0 && drawableHeight != 0) {
            /*
             * FIT_START, FIT_CENTER, FIT_END
             */
            if (drawableWidth * viewHeight < viewWidth * drawableHeight) {
                scale = (float) viewHeight / (float) drawableHeight;
            } else {
                scale = (float) viewWidth / (float) drawableWidth;
            }
        }
        return scale;
    }

    /**
     * Called with a placeholder view, so the task can drive that view's progress indicator.
     */
    private void update(View view) {
        FlowTask task = new FlowTask(this, view);
        task.execute();
    }

    /**
     * Loads the next page of the tag's flow and splices it in before the trailing placeholder.
     */
    private class FlowTask extends AsyncTask<ArrayList<News>> {
        private View m_progress;
        private int m_size;

        public FlowTask(Context context, View view) {
            super(context);

            // The page size; a page shorter than this means the flow has ended.
            m_size = getResources().getInteger(R.integer.gallery_size);
            m_progress = view.findViewById(R.id.img_progress);
        }

        @Override
        protected void onPreExecute() {
            m_progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected void doInBackground() throws Exception {
            // Entry size-2 is the last real news before the placeholder, so its id marks where to
            // continue. With only the placeholder present, 0 is sent. For [a, b, null], lastId is
            // b.id.
            int lastId = (m_flow.size() > 1 ? m_flow.get(m_flow.size() - 2).id : 0);

            ArrayList<News> result = API.getFlow(GalleryActivity.this, m_tag, 1, lastId, m_size, false);

            publishProgress(result);
        }

        @Override
        protected void onProgressUpdate(ArrayList<News> result) {
            // Results are ignored if the activity was destroyed while loading.
            if (!isDestroyed()) {
                // Change notification is suspended so the batch of inserts and the placeholder
                // removal trigger a single refresh at the end.
                m_adapter.setNotifyOnChange(false);
                // Inserting at size-1 in m_flow and at count-1 in the adapter places each item
                // before the placeholder in both lists, keeping their indices aligned.
                m_flow.addAll(m_flow.size() - 1, result);
                for (News news : result) {
                    Media media = getMedia(news);
                    m_adapter.insert(media, m_adapter.getCount() - 1);
                }
                // A short page is the last one, so the placeholder is removed from both lists.
                if (result.size() < m_size) {
                    m_flow.remove(null);
                    m_adapter.remove(null);
                }
                int loaded = (m_flow.contains(null) ? m_flow.size() - 1 : m_flow.size());
                // The counter total only grows, to match what has actually been loaded.
                if (m_tag.count < loaded) {
                    m_tag.count = loaded;
                }
                m_adapter.notifyDataSetChanged();
                m_adapter.setNotifyOnChange(true);
            }
        }

        @Override
        protected void onPostExecute() {
            m_progress.setVisibility(View.GONE);
        }
    }

    private String getTitle(String title, String copyright) {
        if (copyright != null) {
            if (title != null) {
                title = title + "\n\n";
            } else {
                title = "";
            }
            title = title + copyright;
        }
        return title;
    }

    private Media getMedia(News news) {
        Media media;
        if (news.medias.size() > 0) {
            media = news.medias.get(0);
        } else {
            media = Media.makeImage("foo://", 0, 0);
        }
        if (media.title == null) {
            media.title = news.title;
        }
        if (media.copyright == null) {
            media.copyright = news.provName;
        }
        return media;
    }

    @Override
    public void onViewChanged(int index) {
        // An index of -1 means no current view; the placeholder also yields a null media.
        Media media = (index != -1 ? m_adapter.getItem(index) : null);

        if (media != null) {
            // The counter is shown only for galleries of more than one item.
            if (m_tag.count > 1) {
                setActionBarCounter(index + 1, m_tag.count);
            }
            TextView title = (TextView) findViewById(R.id.title);
            title.setText(getTitle(media.title, media.copyright));
            title.setVisibility(title.getText().length() > 0 ? View.VISIBLE : View.GONE);

            if (m_news != null) {
                Stats.onOpenImage(m_news, m_tag);
            } else {
                // Relies on m_flow and the adapter being index-aligned, so the news matches the
                // media shown.
                News news = m_flow.get(index);
                readNews(news);
                Stats.onOpenImage(news, m_tag);
            }
        } else {
            // On the placeholder, the counter is reset and the title hidden.
            if (m_tag.count > 1) {
                setActionBarCounter(0, 0);
            }
            TextView title = (TextView) findViewById(R.id.title);
            title.setText(null);
            title.setVisibility(View.GONE);
        }
        if (m_adapter.getCount() > 0) {
            ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
            ZoomImageView img = (ZoomImageView) slider.getCurrentView().findViewById(R.id.img);
        }
        setNavigationBarVisibility(m_showTitle);
    }

    private void fadeIn(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        }
    }

    private void fadeOut(View v) {
        if (v.getVisibility() == View.VISIBLE) {
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            v.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSystemUiVisibilityChange(int visibility) {
        // The title and overlay count as shown only when no system UI flags are set.
        m_showTitle = (visibility == View.SYSTEM_UI_FLAG_VISIBLE);

        if (m_showTitle) {
            setActionBarVisibility(true);
            fadeIn(findViewById(R.id.overlay));
        } else {
            setActionBarVisibility(false);
            fadeOut(findViewById(R.id.overlay));
        }
    }

    /**
     * Two view types share one layout: type 0 for a real media and type 1 for the null
     * placeholder, which triggers loading when populated.
     */
    private class MediaAdapter extends ArrayAdapter<Media> {
        /**
         * Caps both the fit and the crop zoom at 4x.
         */
        private static final float MAX_SCALE = 4.0f;

        private int m_width;
        private int m_height;

        public MediaAdapter(Context context, ArrayList<Media> medias) {
            super(context, new int[]{R.layout.gallery_item, R.layout.gallery_item}, medias);

            DisplayMetrics metrics = DisplayCompat.getRealMetrics(context);
            // Real display size, used as the view size for the scale calculations.
            m_width = metrics.widthPixels;
            m_height = metrics.heightPixels;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            // Also refreshes the slider so its views reflect the changed list.
            ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
            slider.notifyViewChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return (getItem(position) != null ? 0 : 1);
        }

        private float getFitScale(Drawable d) {
            float scale = computeFitScale(d.getIntrinsicWidth(), d.getIntrinsicHeight(), m_width, m_height);
            return Math.min(scale, MAX_SCALE);
        }

        private float getCropScale(Drawable d) {
            float scale = computeCropScale(d.getIntrinsicWidth(), d.getIntrinsicHeight(), m_width, m_height);
            return Math.min(scale, MAX_SCALE);
        }

        @Override
        protected void populateView(int viewType, View convertView, Media item) {
            if (viewType != 0) {
                // Populating the placeholder view is what starts loading the next page.
                update(convertView);
            } else {
                final ZoomImageView img = (ZoomImageView) convertView.findViewById(R.id.img);
                img.setOnClickListener(GalleryActivity.this);

                final ImageViewUtils.ImageListener listener = new ImageViewUtils.ImageListener() {
                    @Override
                    public void onLoad(Drawable d) {
                        if (d != null) {
                            float scale = getFitScale(d);
                            // The minimum zoom is the fit scale but never above 1. A small image
                            // with a fit scale of 2 can still be zoomed out to its natural size,
                            // while a large one with a fit scale of 0.5 stops at 0.5.
                            img.setMinScale(Math.min(scale, 1));
                            img.setScale(scale);
                        }
                    }

                    @Override
                    public void onError(Exception exception) {

                    }
                };

                // Requests a square image on the longer screen side, so it is large enough in
                // either orientation.
                int width = Math.max(m_width, m_height);
                int height = width;
                String url = API.getImageUrl(getContext(), item.url, width, height, 32);

                ImageViewUtils.setImageBitmap(img, url, false, listener);
            }
        }

        @Override
        protected void recycleView(int viewType, View convertView, Media item) {
            ZoomImageView img = (ZoomImageView) convertView.findViewById(R.id.img);
            // Clears the image by setting a null url when the view is recycled.
            ImageViewUtils.setImageBitmap(img, null, false);
        }
    }

    @Override
    protected boolean onClick(int viewId) {
        long now = System.currentTimeMillis();

        ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
        // The news for the current slide: always m_news in single-news mode, or the flow entry at
        // the slider index, or null when there is none.
        News news = (m_news != null ? m_news : (slider.getCurrentViewIndex() != -1 ? m_flow.get(slider.getCurrentViewIndex()) : null));

        switch (viewId) {
            default:
                // Other ids are reported unhandled and leave m_lastClick unchanged.
                return false;

            case R.id.title:
            case R.id.img:
                // A first tap schedules a check after the timeout. It counts as a single tap only
                // if no later click has changed m_lastClick by then. Example: taps at 1000 and
                // 1200 ms make the second a double tap, and at 1300 the check sees 1200, not 1000,
                // and does nothing.
                if (now > m_lastClick + DOUBLE_TAP_TIMEOUT) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDestroyed()) {
                                if (m_lastClick == now) {
                                    onSingleTapConfirmed();
                                }
                            }
                        }
                    }, DOUBLE_TAP_TIMEOUT);
                } else {
                    onDoubleTap();
                }
                break;

            case R.id.wallpaper:
                if (news != null) {
                    setWallpaper(news);
                }
                break;

            case R.id.share:
                if (news != null) {
                    startActivity(ShareActivity.class, news);
                }
                break;

            case R.id.save:
                if (news != null) {
                    saveNews(news);
                    Stats.onSaveNews(news);

                    makeToast(getString(R.string.news_saved));
                }
                break;
        }
        // Recorded for every handled id, so a button click also cancels a pending single tap.
        m_lastClick = now;
        return true;
    }

    private void onSingleTapConfirmed() {
        setNavigationBarVisibility(!m_showTitle);
    }

    /**
     * Toggles between fit and crop: any scale other than fit animates to fit, and an exact fit
     * animates to crop.
     */
    private void onDoubleTap() {
        ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
        ZoomImageView img = (ZoomImageView) slider.getCurrentView().findViewById(R.id.img);
        Drawable d = img.getDrawable();
        if (d != null) {
            float fitScale = m_adapter.getFitScale(d);
            float cropScale = m_adapter.getCropScale(d);
            if (img.getScale() != fitScale) {
                img.animateScale(fitScale);
            } else {
                img.animateScale(cropScale);
            }
        }
    }

    /**
     * After confirmation, uses the bitmap of the image currently shown; a drawable that is not a
     * BitmapDrawable gets an error message instead.
     */
    private void setWallpaper(final News news) {
        showConfirmationMessage(getString(R.string.ask_save_wallpaper), new Runnable() {
            @Override
            public void run() {
                ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
                ZoomImageView img = (ZoomImageView) slider.getCurrentView().findViewById(R.id.img);
                Drawable d = img.getDrawable();
                if (d != null) {
                    if (d instanceof BitmapDrawable) {
                        setWallpaperAsync(((BitmapDrawable) d).getBitmap());
                        Stats.onSetWallpaper(news);
                    } else {
                        showErrorMessage("Animated GIF are not supported", false);
                    }
                }
            }
        });
    }

    /**
     * Shows a non-cancelable progress dialog while the Bitmap overload of setWallpaper runs in the
     * background, and dismisses it in onPostExecute.
     */
    private void setWallpaperAsync(final Bitmap bmp) {
        final ProgressDialog m_progress = new ProgressDialog(this);
        m_progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_progress.setCancelable(false);

        new AsyncTask<Void>(this) {
            @Override
            protected void onPreExecute() {
                m_progress.setMessage(getString(R.string.saving_wallpaper));
                m_progress.show();
            }

            @Override
            protected void doInBackground() throws Exception {
                setWallpaper(bmp);
            }

            @Override
            protected void onProgressUpdate(Void value) {

            }

            @Override
            protected void onPostExecute() {
                m_progress.dismiss();
            }
        }.execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys written here are the ones read back in onCreate.
        savedInstanceState.putBoolean("showTitle", m_showTitle);

        ViewSlider slider = (ViewSlider) findViewById(R.id.slider);
        savedInstanceState.putInt("currentIndex", slider.getCurrentViewIndex());

        if (m_adapter.getCount() > 0) {
            // Saves the current image's zoom state; only done when there is at least one item.
            ZoomImageView img = (ZoomImageView) slider.getCurrentView().findViewById(R.id.img);
            img.onSaveInstanceState(savedInstanceState);
        }
        super.onSaveInstanceState(savedInstanceState);
    }
}

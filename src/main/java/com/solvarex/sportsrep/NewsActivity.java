/*
 * Shows a tag's news articles in a horizontal ViewSlider, one article per page, and keeps the
 * action bar, share data, NFC message, advert and options menu in step with the visible article.
 * onCreate takes the tag, an index and an optional preloaded list either from its args or from the
 * state saved on recreation. It passes the list to a NewsAdapter that backs the slider and to a
 * FlowTask that shares that adapter. onViewChanged runs whenever the slider settles on a page and
 * stores the article in m_news, which menu building, clicks and rating callbacks then read. The
 * flow task is refreshed on resume, recycled on stop and cancelled on destroy, and its items are
 * handed back through retained state.
 */
package com.solvarex.sportsrep;

import android.content.SharedPreferences;
import android.ext.text.Html;
import android.ext.widget.ViewSlider;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.solvarex.sportsrep.adapters.NewsAdapter;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Event;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Provider;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.stats.Stats;
import com.solvarex.sportsrep.tasks.FlowTask;

import java.util.ArrayList;

//------------------------------------------------------------------------------------------------//

public class NewsActivity extends BaseActivity
    implements ViewSlider.OnScrollChangeListener, ViewSlider.OnViewChangeListener,
    BaseActivity.NewsObserver
{
    //--------------------------------------------------------------------------------------------//

    private Tag m_tag;
    /**
     * Passed to the FlowTask and VideoActivity; for tag -1006 a negative value also selects a
     * mood, through its negation, for the subtitle.
     */
    private int m_index;
    /**
     * Set only on a fresh start with preloaded items and no calling activity; the first onResume
     * consumes it to call update instead of touch.
     */
    private boolean m_refresh;
    /**
     * Article on the current slider page, or null when the page holds none or no page is selected.
     */
    private News m_news;
    private NewsAdapter m_adapter;
    private FlowTask m_flow;
    /**
     * Written to preferences in onSavePreferences, so the tutorial opens only while the stored
     * flag is false.
     */
    private boolean m_tutorial;

    //--------------------------------------------------------------------------------------------//
    // State
    //--------------------------------------------------------------------------------------------//

    @Override
    protected void onCreate(Bundle inState, Object[] args)
    {
        // Expected args: [0] Tag, [1] index, [2] item list or null, and optionally [3] the page to
        // show and [4] the current article id; missing ones default to -1 and 0.
        m_tag = (Tag)args[0];
        m_index = (Integer)args[1];

        ArrayList<News> items = (ArrayList<News>)args[2];
        int currentIndex = (args.length>3) ? (int)(Integer)args[3] : -1;
        int currentId = (args.length>4) ? (int)(Integer)args[4] : 0;

        // On recreation the args list is replaced by the retained items, which are the flow task's
        // items or null, and the count and position come from the keys written in
        // onSaveInstanceState.
        if (inState!=null)
        {
            items = (ArrayList<News>)getRetainedInstanceState();

            m_tag.count = inState.getInt("count");

            currentIndex = inState.getInt("currentIndex", -1);
            currentId = inState.getInt("currentId");
        }
        else if (m_tag.count==-1)
        {
            // Only when the count is still unknown (-1) is it derived from the preloaded list.
            if (items!=null)
            {
                // A single trailing null entry is appended, and the count excludes it: 5 articles
                // become a list of 6 with count 5.
                if (!items.contains(null))
                    items.add(null);

                m_tag.count = items.size()-1;
            }
        }

        if (isNightMode())
            setTheme(R.style.Theme_Black);

        setContentView(R.layout.news);

        setActionBarCounterVisibility(isTablet());
        setActionBarButton(R.id.share, 1, R.string.options_share, R.drawable.ic_ab_share, false);
        setActionBarButton(R.id.tags, 2, R.string.options_tags, R.drawable.ic_btn_tags, false);

        // An event header image takes precedence over the plain tag-name title.
        Event event = API.getEvent(m_tag);
        if (event!=null&&event.headerUrl!=null)
            setActionBarHeader(event.headerUrl, event.headerInverseUrl);
        else
            setActionBarTitle(m_tag.name, null);

        // For tag -1006 the title is always reset to the tag name; a negative index such as -3
        // adds API.getMood(this, 3).name as subtitle.
        if (m_tag.id==-1006)
            if (m_index>=0)
                setActionBarTitle(m_tag.name, null);
            else
                setActionBarTitle(m_tag.name, API.getMood(this, -m_index).name);

        if (m_tag.id==-1002)
            setActionBarButtonVisibility(R.id.share, false);

        m_adapter = new NewsAdapter(this, m_tag, items);

        ViewSlider slider = (ViewSlider)findViewById(R.id.slider);
        slider.setOnScrollChangeListener(this);
        slider.setAdapter(m_adapter, currentIndex);
        slider.setOnViewChangeListener(this);

        // The task fills the same adapter; it only executes here when nothing was preloaded or
        // retained, otherwise it starts from the existing items.
        m_flow = new FlowTask(this, m_tag, m_index, 7, m_adapter, currentId);
        if (items==null)
            m_flow.execute();

        if (inState==null&&getCallingActivity()==null&&items!=null)
            m_refresh = true;

        // The flag is set to true right after launching the tutorial so that onSavePreferences
        // persists it.
        m_tutorial = getPreferences().getBoolean("tutorial", false);
        if (!m_tutorial)
        {
            startActivity(TutorialActivity.class, 4);
            m_tutorial = true;
        }

        // Paired with unregisterNewsObserver in onDestroy.
        registerNewsObserver(this);
    }

    @Override
    protected void onResume(boolean inResume)
    {
        super.onResume(inResume);

        // m_flow is null only after onDestroy.
        if (m_flow!=null)
        {
            if (m_refresh)
            {
                // The one-shot refresh requested in onCreate takes priority over the ordinary
                // touch on resume.
                m_flow.update(false);
                m_refresh = false;
            }
            else
            {
                m_flow.touch(true);
            }
        }
    }

    @Override
    protected void onStop()
    {
        if (m_flow!=null)
            m_flow.recycle();

        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        unregisterNewsObserver(this);

        // Clears the NFC push message that onViewChanged sets for each article.
        setNdefPushMessage(null);

        if (m_flow!=null)
        {
            m_flow.cancel();
            // Nulling the task makes the null checks in onResume, onStop, onViewChanged and
            // onRetainInstanceState skip it.
            m_flow = null;
        }

        super.onDestroy();
    }

    //--------------------------------------------------------------------------------------------//
    // Slider events
    //--------------------------------------------------------------------------------------------//

    @Override
    public void onViewChanged(int position)
    {
        // Position -1 means the slider shows no page; other positions may still map to a null
        // item.
        if (position!=-1)
            m_news = m_adapter.getItem(position);
        else
            m_news = null;

        if (m_news!=null)
        {
            if (m_news.section!=null)
                setActionBarTitle(m_tag.name, m_news.section.name);

            // The counter is one-based, so position 0 displays as 1 of m_tag.count.
            setActionBarCounter(position+1, m_tag.count);
            // Share stays hidden for tag -1002 on every page, as already set in onCreate.
            setActionBarButtonVisibility(R.id.share, m_news.isShareable()&&m_tag.id!=-1002);
            setActionBarButtonVisibility(R.id.tags, m_news.isTaggable());

            readNews(m_news);

            Stats.onOpenNews(m_news, m_tag);

            setNdefPushMessage(getUri(m_tag, m_news));
            setShareData(m_news);

            // Advert keywords: the tag name followed by the news tags, without duplicates
            ArrayList<String> keywords = new ArrayList<String>();
            if (!m_tag.isSpecial())
                keywords.add(m_tag.name);
            for (Tag tag : m_news.tags)
                if (!keywords.contains(tag.name))
                    keywords.add(tag.name);
            setupAdvert(0, API.filterAdverts(this, m_news.adverts, "Bottom"), keywords, false);
        }
        else
        {
            setActionBarCounter(0, 0);
            // A real page with no article asks the flow task to update; at position -1 nothing is
            // requested.
            if (m_flow!=null&&position!=-1)
                m_flow.update(true);

            setNdefPushMessage(null);
            setShareData(null);

            setupAdvert(0, null, null, false);
        }

        // Comments are refreshed for every tag except -1002, whatever the page held.
        if (m_tag.id!=-1002)
            m_adapter.updateComments();

        // While speech is active, re-sending the speak click reads the newly shown article, or
        // does nothing if there is none.
        if (isSpeaking())
            onClick(R.id.speak);
    }

    @Override
    public void onScrollChanged(int position, float positionOffset)
    {
        // A negative offset is a drag toward the previous page, so the pair is renormalised to the
        // left page with a positive offset: position 3 with offset -0.25 becomes position 2 with
        // offset 0.75.
        if (position>0&&positionOffset<0)
        {
            position -= 1;
            positionOffset = 1-(-positionOffset);
        }

        ViewSlider slider = (ViewSlider)findViewById(R.id.slider);
        if (position>=0 && position<slider.getViewCount())
        {
            View currentView = slider.getViewAt(position);
            if (currentView!=null)
            {
                int currentScroll = getScrollY(currentView);
                View currentImage = currentView.findViewById(R.id.image);

                // With no offset, or on the last page, only the current page drives the fade;
                // otherwise the fade is blended between this page and the next by positionOffset.
                if (positionOffset<=0 || position+1>=slider.getViewCount())
                {
                    fadeActionBar(currentImage, currentScroll, false);
                }
                else
                {
                    View nextView = slider.getViewAt(position+1);
                    if (nextView!=null)
                    {
                        int nextScroll = getScrollY(nextView);
                        View nextImage = nextView.findViewById(R.id.image);

                        fadeActionBar(currentImage, currentScroll, nextImage, nextScroll, positionOffset);
                    }
                }
            }
        }
    }

    /**
     * Requires a ViewGroup whose first child exists, and which holds a ScrollView with id scroller
     * whenever that child has no top padding.
     */
    private int getScrollY(View view)
    {
        int scrollY;

        // A padded first child means the content has no scrollable header image
        if (((ViewGroup)view).getChildAt(0).getPaddingTop()!=0)
        {
            // Integer.MAX_VALUE exceeds any real scroll offset, so such a page reports the largest
            // possible scroll.
            scrollY = Integer.MAX_VALUE;
        }
        else
        {
            ScrollView scroller = (ScrollView)view.findViewById(R.id.scroller);
            scrollY = scroller.getScrollY();
        }

        return scrollY;
    }

    //--------------------------------------------------------------------------------------------//

    @Override
    protected void onFontSizeChanged()
    {
        // Rebinds the slider pages so that they pick up the new font size.
        m_adapter.notifyDataSetChanged();
    }

    //--------------------------------------------------------------------------------------------//
    // Navigation
    //--------------------------------------------------------------------------------------------//

    @Override
    public void setActionBarButton(int id, int index, int textId, int imageId, boolean checked)
    {
        super.setActionBarButton(id, index, textId, imageId, checked);
    }

    @Override
    public void setActionBarButtonVisibility(int id, boolean visible)
    {
        super.setActionBarButtonVisibility(id, visible);
    }

    @Override
    public boolean onNavigateUp()
    {
        // Up always goes to FlowActivity for this tag and reports the event as handled.
        navigateUp(false);

        return true;
    }

    private void navigateUp(boolean inBackPressed)
    {
        // Back finishes only when another activity started this one for a result; otherwise it
        // behaves like Up.
        if (inBackPressed&&getCallingActivity()!=null)
            finish();
        else
            navigateUpTo(FlowActivity.class, m_tag);
    }

    //--------------------------------------------------------------------------------------------//
    // Options Menu
    //--------------------------------------------------------------------------------------------//

    @Override
    protected void onCreateMenuItems(Menu menu)
    {
        // Article-specific items are added only while a page with an article is shown.
        if (m_news!=null)
        {
            // Saveable articles offer Save, except under tag -1002, where the same slot offers
            // Delete.
            if (m_news.isSaveable())
                if (m_tag.id!=-1002)
                    addMenuItem(menu, R.id.save, R.string.options_save);
                else
                    addMenuItem(menu, R.id.delete, R.string.options_delete);

            if (!isSpeaking())
                addMenuItem(menu, R.id.speak, R.string.options_speak);
            else
                addMenuItem(menu, R.id.stop, R.string.options_stop);

            if (m_news.isLinkifiable()&&!isChina())
                addCheckableMenuItem(menu, R.id.links, R.string.options_links, hasLinks());
        }
        addCheckableMenuItem(menu, R.id.night, R.string.options_night, isNightMode());
        addMenuItem(menu, R.id.fonts, R.string.options_fonts);

        if (m_news!=null)
        {
            Provider provider = getProvider(m_news.provId);
            if (provider!=null&&provider.isFilterable()&&m_tag.id!=-1002)
            {
                // The filter item's title is a format string that receives the provider name, and
                // its check state mirrors isFiltered.
                MenuItem menuItem = addCheckableMenuItem(menu, R.id.filter, R.string.options_filter, isFiltered(provider));
                menuItem.setTitle(String.format(menuItem.getTitle().toString(), m_news.provName));
            }

            // The push item appears only when the shared "debug" preference is true.
            boolean DEBUG = getSharedPreferences().getBoolean("debug", false);
            if (DEBUG)
                if (m_news.isPushable())
                    addMenuItem(menu, R.id.push, R.string.tag_breaking_news);
        }

        // The report item is added only for users who are not premium viewing an advertisable tag.
        if (!isPremium()&&m_tag.isAdvertisable())
            addMenuItem(menu, R.id.report, R.string.options_report);

        addMenuItem(menu, R.id.help, R.string.options_help);
    }

    @Override
    protected boolean onClick(int id)
    {
        // Every listed id returns true even when m_news is null and nothing happens; unlisted ids
        // return false.
        switch (id)
        {
            case R.id.image:
                if (m_news!=null)
                    if (m_news.isVideo())
                        startActivity(VideoActivity.class, m_tag, m_index, m_news);
                    else
                        startActivity(GalleryActivity.class, m_news, m_tag, 0);
                return true;

            case R.id.speak:
                if (m_news!=null)
                    speak(m_news.title+"\n\n"+Html.stripHtml(m_news.desc), API.getLocale());
                return true;

            case R.id.stop:
                if (m_news!=null)
                    stop();
                return true;

            case R.id.links:
                setLinks(!hasLinks());
                return true;

            case R.id.night:
                setNightMode(!isNightMode());
                return true;

            case R.id.fonts:
                showFontChooser();
                return true;

            case R.id.filter:
                if (m_news!=null)
                {
                    Provider provider = getProvider(m_news.provId);
                    // A provider that is currently filtered is selected, and an unfiltered one is
                    // unselected; the API then receives the resulting filter.
                    if (isFiltered(provider))
                    {
                        selectProvider(provider);
                        Stats.onSelectProvider(provider, "article");
                        makeToast(getString(R.string.provider_selected, m_news.provName));
                    }
                    else
                    {
                        unselectProvider(provider);
                        Stats.onUnselectProvider(provider, "article");
                        makeToast(getString(R.string.provider_unselected, m_news.provName));
                    }

                    API.updateFilter(this, getFilter());
                }
                return true;

            case R.id.rate:
                if (m_news!=null)
                    showMoods(m_news);
                return true;

            case R.id.save:
                if (m_news!=null)
                {
                    saveNews(m_news);
                    Stats.onSaveNews(m_news);
                    makeToast(getString(R.string.news_saved));
                }
                return true;

            case R.id.delete:
                if (m_news!=null)
                {
                    // The statistic and the toast are issued before deleteNews while m_news still
                    // refers to the article.
                    Stats.onDeleteNews(m_news);
                    makeToast(getString(R.string.news_deleted));
                    deleteNews(m_news);
                }
                return true;

            case R.id.more:
                if (m_news!=null)
                {
                    Stats.onOpenLink(m_news);
                    platformRequest(m_news.link);
                }
                return true;

            case R.id.comments:
                if (m_news!=null)
                    showComments(m_news, m_adapter);
                return true;

            case R.id.tags:
                if (m_news!=null)
                    startActivity(CloudActivity.class, m_news);
                return true;

            case R.id.share:
                if (m_news!=null)
                    startActivity(ShareActivity.class, m_news);
                return true;

            case R.id.report:
                HelpActivity.showConversation(this, "article");
                return true;

            case R.id.help:
                startActivity(HelpActivity.class);
                return true;

            case R.id.push:
                if (m_news!=null)
                    pushNews(m_news);
                return true;
        }

        return false;
    }

    @Override
    public void onBackPressed()
    {
        navigateUp(true);
    }

    @Override
    public void onSearchPressed()
    {
        startActivity(SearchActivity.class);
    }

    //--------------------------------------------------------------------------------------------//
    // NewsObserver interface
    //--------------------------------------------------------------------------------------------//

    @Override
    public void onNewsSaved(News news)
    {
        // Only the list for tag -1002 reacts; the count moves with the adapter so that the counter
        // matches the number of pages.
        if (m_tag.id==-1002)
        {
            m_tag.count += 1;
            m_adapter.add(news);
        }
    }

    @Override
    public void onNewsDeleted(News news)
    {
        if (m_tag.id==-1002)
        {
            m_tag.count -= 1;
            m_adapter.remove(news);
        }
    }

    @Override
    public void onNewsRated(News news, int rate)
    {
        // Matching is by id, so a different News instance for the same article still updates the
        // ratings shown on the current page.
        if (m_news!=null&&m_news.id==news.id)
        {
            m_news.ratings = news.ratings;
            m_news.rates = news.rates;
        }
    }

    @Override
    public void onNewsUnrated(News news, int rate)
    {
        // Unrating refreshes the same rating fields as rating.
        onNewsRated(news, rate);
    }

    //--------------------------------------------------------------------------------------------//
    // Life Cycle
    //--------------------------------------------------------------------------------------------//

    @Override
    protected Object onRetainInstanceState()
    {
        // Returning null when the task has no items makes onCreate start with no list and execute
        // the flow task again.
        if (m_flow!=null&&m_flow.getCount()>0)
            return m_flow.getItems();
        else
            return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // These three keys are read back in onCreate when inState is not null.
        outState.putInt("count", m_tag.count);

        ViewSlider slider = (ViewSlider)findViewById(R.id.slider);
        outState.putInt("currentIndex", slider.getCurrentViewIndex());
        // 0 is stored when no article is shown.
        outState.putInt("currentId", m_news!=null ? m_news.id : 0);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onSavePreferences(SharedPreferences.Editor editor)
    {
        // Persists that the tutorial has been launched, which onCreate checks.
        editor.putBoolean("tutorial", m_tutorial);

        super.onSavePreferences(editor);
    }

    //--------------------------------------------------------------------------------------------//
}

//------------------------------------------------------------------------------------------------//

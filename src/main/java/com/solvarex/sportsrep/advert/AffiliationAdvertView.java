/*
 * Base for simpler ad views that keep a context, id and name and leave the widget and the loading
 * to subclasses. request goes straight to load, without AdvertView's one-shot check, timeout or
 * listener callbacks.
 */
package com.solvarex.sportsrep.advert;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class AffiliationAdvertView
{
    // <-- ########## Instance variables ##################################### -->

    private Context m_context;
    private int m_id;
    private String m_name;

    // <-- ########## Class constructor ###################################### -->

    public AffiliationAdvertView(Context context, int id, String name)
    {
        // Init instance
        m_context = context;
        m_id = id;
        m_name = name;
    }

    // <-- ########## Getters ################################################ -->

    public Context getContext()
    {
        return m_context;
    }

    public int getId()
    {
        return m_id;
    }

    public String getName()
    {
        return m_name;
    }

    // <-- ########## View management ######################################## -->

    public void attach(ViewGroup parent)
    {
        // getView must return a widget here. It is added with match-parent width and wrap-content
        // height, made non-focusable, and given software layer rendering.
        View view = getView();
        view.setFocusable(false);
        parent.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    protected abstract View getView();

    // <-- ########## Advert loading ######################################## -->

    protected abstract void load(String adspaceId, String keywords);

    // <-- ########## API management ######################################## -->

    public void request(String adspaceId, String keywords)
    {
        load(adspaceId, keywords);
    }
}

/*
 * A fallback ad view with no widget that fails every request. load reports failure at once, so
 * listeners get onFailure through the normal path, and its default parameters leave the array
 * untouched.
 */
package com.solvarex.sportsrep.advert;

import android.app.Activity;
import android.view.View;

public class FakeAdvertView extends AdvertView
{
    // <-- ########## Class constructor ###################################### -->

    public FakeAdvertView(Activity activity, int type)
    {
        // Id -1 has no entry in the base class's id table.
        this(activity, -1, "Unknown", type);
    }

    protected FakeAdvertView(Activity activity, int id, String name, int type)
    {
        super(activity, id, name, type);
    }

    // <-- ########## Default parameters ##################################### -->

    public static void getDefaultParams(String[] params, int type)
    {
    }

    // <-- ########## View management ######################################## -->

    @Override
    protected View getView()
    {
        return null;
    }

    // <-- ########## Advert loading ######################################## -->

    @Override
    protected void load(String adspaceId, String keywords)
    {
        // Runs synchronously inside request, so the result is already FAILURE before any timer is
        // posted.
        notifyFailure();
    }
}

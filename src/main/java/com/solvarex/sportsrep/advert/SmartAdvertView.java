package com.solvarex.sportsrep.advert;

import android.app.Activity;
import android.view.View;

/**
 * Smart AdServer (SMARTV2). Its SDK is not part of this project, so the advert has no view and
 * every request fails, which passes the slot to the next network.
 */
public class SmartAdvertView extends AdvertView
{
    // <-- ########## Class constructor ###################################### -->

    public SmartAdvertView(Activity activity, int type)
    {
        super(activity, SMARTV2, "Smart", type);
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
        notifyFailure();
    }
}

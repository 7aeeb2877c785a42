package com.solvarex.sportsrep.advert;

import android.app.Activity;

/**
 * Smart AdServer (SMARTV2). Its SDK is not part of this project, so the advert has no view and
 * every request fails, which passes the slot to the next network.
 */
public class SmartAdvertView extends FakeAdvertView
{
    // <-- ########## Class constructor ###################################### -->

    public SmartAdvertView(Activity activity, int type)
    {
        super(activity, SMARTV2, "Smart", type);
    }
}

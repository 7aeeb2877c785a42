package com.solvarex.sportsrep.advert;

import android.app.Activity;

/**
 * YOC. Its SDK is not part of this project, so the advert has no view and
 * every request fails, which passes the slot to the next network.
 */
public class YocAdvertView extends FakeAdvertView
{
    // <-- ########## Class constructor ###################################### -->

    public YocAdvertView(Activity activity, int type)
    {
        super(activity, YOC, "Yoc", type);
    }
}

/*
 * Stands in for an advert network. The constructor picks a slot size in dp from the advert's full
 * type, getView hands out a grey centred TextView, and load writes the adspace id and any keywords
 * into it before reporting success. The size only shapes non-interstitial slots; interstitials
 * fill their parent.
 */
package com.solvarex.sportsrep.advert;

import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Debug advert: a grey placeholder of the slot's size (dp) naming the adspace, which always loads.
 */
public class TestAdvertView extends AdvertView
{
    // <-- ########## Instance variables ##################################### -->

    private TextView m_adview;
    private int m_width, m_height;

    // <-- ########## Class constructor ###################################### -->

    public TestAdvertView(Activity activity, int type)
    {
        super(activity, TEST, "Test", type);

        // Any type other than the three named ones gets 320 x 50 dp.
        switch (getFullType())
        {
            case RECTANGLE:
                m_width = 300; m_height = 250;
                break;
            case FULL_BANNER:
                m_width = 468; m_height = 60;
                break;
            case LEADERBOARD:
                m_width = 728; m_height = 90;
                break;
            default:
                m_width = 320; m_height = 50;
                break;
        }

        m_adview = new TextView(activity);
        m_adview.setGravity(Gravity.CENTER);
        m_adview.setBackgroundColor(Color.LTGRAY);
        m_adview.setTextColor(Color.DKGRAY);
    }

    // <-- ########## Default parameters ##################################### -->

    public static void getDefaultParams(String[] params, int type)
    {
        // The caller's array must hold at least two entries: the default adspace id and no
        // keywords. The type is not used.
        params[0] = "test";
        params[1] = null;
    }

    // <-- ########## View management ######################################## -->

    @Override
    protected View getView()
    {
        return m_adview;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        if (isInterstitial())
            return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 50 dp at
        // density 1.33 is 66.5, plus 0.5 is 67.0, which casts to 67 px instead of truncating to
        // 66.
        return new FrameLayout.LayoutParams((int)(m_width * metrics.density + 0.5f), (int)(m_height * metrics.density + 0.5f), Gravity.CENTER);
    }

    /**
     * Shown in the slot itself, not in an activity of its own, so an interstitial closes on the 5 s timer.
     */
    @Override
    public boolean isAutoclose()
    {
        return false;
    }

    // <-- ########## Advert loading ######################################## -->

    @Override
    protected void load(String adspaceId, String keywords)
    {
        m_adview.setText("Test advert " + adspaceId + (keywords != null ? " (" + keywords + ")" : ""));
        // Success is posted rather than called directly, so load returns to its caller before
        // listeners hear of the result.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                notifySuccess();
            }
        });
    }
}

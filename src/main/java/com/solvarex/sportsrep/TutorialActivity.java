package com.solvarex.sportsrep;

import android.content.Context;
import android.ext.text.TextUtils;
import android.ext.view.ViewUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.stats.Stats;

/**
 * Manages tutorials.
 */
public class TutorialActivity extends BaseActivity {
    /**
     * These values index the 5-entry LAYOUTS array in onCreate. They must stay 0–4 and match its
     * size.
     */
    public static final int HOME_EDIT = 0;
    public static final int HOME_TRAINED = 1;
    public static final int LIST_CLOUD = 2;
    public static final int LIST_TRAINED = 3;
    public static final int NEWS_SWIPE = 4;

    private int m_type;

    @Override
    protected void onCreate(Bundle state, Object[] args) {
        // Use zoom in/out animation
        setWindowAnimations(R.anim.none, R.anim.zoom_enter, R.anim.zoom_exit, R.anim.none);
        setWindowDimAmount(0.8F);

        // Fill layouts array
        int[] LAYOUTS = new int[5];
        LAYOUTS[HOME_EDIT] = (isTablet() ? (isLandscape() ? R.layout.tuto_home_edit_tablet_land : R.layout.tuto_home_edit_tablet) : (isLandscape() ? R.layout.tuto_home_edit_land : R.layout.tuto_home_edit));
        LAYOUTS[HOME_TRAINED] = R.layout.tuto_home_trained;
        LAYOUTS[LIST_CLOUD] = R.layout.tuto_list_cloud;
        LAYOUTS[LIST_TRAINED] = R.layout.tuto_list_trained;
        LAYOUTS[NEWS_SWIPE] = (isTablet() ? R.layout.tuto_news_swipe_tablet : R.layout.tuto_news_swipe);

        // Get tutorial type and set its layout
        m_type = (Integer)args[0];
        // args[0] must be an Integer between 0 and 4, otherwise the cast or the lookup throws.
        setContentView(LAYOUTS[m_type]);

        // Update some tutorials
        switch (m_type) {
            case LIST_CLOUD:
                // Add trademark sign
                TextView message = (TextView)findViewById(R.id.message1);
                // The resource text writes "(TM)", which is replaced by the ™ sign.
                message.setText(TextUtils.replaceAll(message.getText(), "(TM)", "\u2122"));
                break;
            case LIST_TRAINED:
                // Update images
                for (int i = 0; i < 4; i++) {
                    // This relies on interest1..interest4 having consecutive ids.
                    ImageView interest = (ImageView)findViewById(R.id.interest1 + i);
                    // The levels are 2500, 5000, 7500 and 10000, i.e. quarters of the 0–10000
                    // drawable level range.
                    interest.setImageLevel((i + 1) * 10000 / 4);
                }
                break;
        }

        // Remove extra padding if necessary
        if (hasOptionsMenuKey()) {
            View padding = findViewById(R.id.padding);
            // Not every tutorial layout has a padding view.
            if (padding != null) {
                padding.setPadding(0, 0, 0, 0);
            }
        }

        // Set scale factor
        View tutorial = findViewById(R.id.tutorial);
        ViewUtils.scale(tutorial, computeScale(this));

        // Listen for tap
        tutorial.setOnClickListener(this);
    }

    @Override
    protected void onResume(boolean restart) {
        super.onResume(restart);
        // Initialize stats tracker
        Stats.onOpenTutorial("tutorial");
    }

    @Override
    public boolean isDialog() {
        return false;
    }

    /**
     * Computes tutorial scale factor.
     * <p>
     * Scale is based on tuto_font_size so tutorials match on all devices.
     *
     * @param context Context.
     * @return Scale factor.
     */
    public static float computeScale(Context context) {
        float textSize = context.getResources().getDimensionPixelSize(R.dimen.tuto_font_size);
        // The scale is the font size in px divided by 18dp in px. Example: density 2 gives 18dp =
        // 36px, so a 54px font gives a scale of 1.5.
        return textSize / dip(context, 18);
    }

    /**
     * Converts display independant pixels to pixels.
     *
     * @param context Context.
     * @param value Display independent pixels.
     * @return Pixels.
     */
    private static int dip(Context context, int value) {
        // The result is truncated: 18 × 1.33 = 23.94 becomes 23.
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected boolean onClick(int itemId) {
        boolean result = true;
        switch (itemId) {
            case R.id.tutorial:
                // A tap anywhere closes the tutorial. LIST_CLOUD also opens the cloud for the tag
                // passed as "arg1", when there is one.
                if (m_type == LIST_CLOUD) {
                    // Open the cloud of the passed tag, if any
                    Tag tag = (Tag) getIntent().getExtras().get("arg1");
                    if (tag != null) {
                        startActivity(CloudActivity.class, tag);
                    }
                }
                finish();
                break;
            default:
                result = false;
        }
        return result;
    }
}

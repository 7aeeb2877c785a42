/*
 * Saves the News passed in extras[0], records the save for statistics, shows a confirmation toast
 * and closes at once without setting a layout.
 */
package com.solvarex.sportsrep;

import android.os.Bundle;

import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.stats.Stats;

public class SaveActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState, Object[] extras) {
        // Save news.

        News news = (News)extras[0];
        saveNews(news);

        // Track for statistics.

        Stats.onSaveNews(news);

        // Display message and close.

        makeToast(getString(R.string.news_saved));
        finish();
    }
}

package com.solvarex.sportsrep;

import android.os.Bundle;

import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.stats.Stats;

/**
 * Hosts only the moods dialog. The popup calls onMoodsChanged when it is dismissed, which ends
 * this activity.
 */
public class MoodsActivity extends BaseActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState, Object... params) {
    // Get news
    News news = (News) params[0];

    // Show moods dialog
    new MoodsPopup(this).show(news);
  }

  @Override
  protected void onResume(boolean resuming) {
    super.onResume(resuming);

    Stats.onOpenDialog("moods", true);
  }

  @Override
  public void onMoodsChanged() {
    // Close activity once moods dialog is dismissed
    finish();
  }
}

package com.solvarex.sportsrep;

import android.ext.util.Log;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.solvarex.sportsrep.advert.AdvertView;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Advert;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.widget.VideoPlayer;

import java.util.ArrayList;

public class InterstitialActivity extends BaseActivity {
  public static final int RESULT_CANCELED = 0;
  /**
   * As ints these are -1 and -2, while RESULT_CANCELED is 0, so callers can tell success, error
   * and back-press apart.
   */
  public static final int RESULT_OK = 0xFFFFFFFF;
  public static final int RESULT_ERROR = 0xFFFFFFFE;

  private Tag m_tag;
  private static int m_count = 0;
  private boolean m_close = false;
  private boolean m_success = false;

  @Override
  protected void onCreate(Bundle savedInstanceState, Object... params) {
    // Get tag
    m_tag = (params.length > 1 ? (Tag) params[1] : null);

    if (isNightMode() && isWhiteByDefault())
      setTheme(R.style.Theme_Black_Dialog);

    // Setup view
    setContentView(R.layout.interstitial);

    // Setup advert in interstitial activity
    ArrayList<Advert> interstitials = (ArrayList) params[0];
    // If no advert can be set up, the activity closes at once. Otherwise the progress bar stays
    // until the advert is loaded or fails.
    if (!setupAdvert(R.id.interstitial, interstitials, null, false))
      onInterstitialClosed();
    else
      showProgress(true);
  }

  @Override
  protected void onResume(boolean resuming) {
    super.onResume(resuming);

    // Close interstitial once activity is visible
    if (m_close) {
      onInterstitialClosed();
      m_close = false;
    }
  }

  @Override
  protected void onDestroy() {
    // Makes sure pause handling still runs when the activity is destroyed without having been
    // paused first.
    if (!isPaused())
      onPause();

    super.onDestroy();
  }

  @Override
  public boolean isDialog() {
    return false;
  }

  public static void initCapping() {
    // The next isCapping call returns true once, then the counter is back at 0.
    m_count = 1; // Skip the next interstitial request
  }

  /**
   * Each true result uses up one from the counter. Once it reaches 0 or below, requests are no
   * longer skipped.
   */
  public static boolean isCapping() {
    boolean capping = false;

    if (m_count > 0) {
      // Capping threshold NOT reached
      Log.d("Skipped interstitial request!");

      --m_count;

      capping = true;
    }

    return capping;
  }

  /**
   * For example, a value of 3 gives a counter of 2: two requests are skipped and the third is
   * shown. A value of 0 gives -1, which never caps.
   */
  public static void resetCapping() {
    // Set capping threshold
    m_count = API.getInt("interstitial") - 1;// We use 0-based counter for capping, while actual number is 1-based
  }

  private void showProgress(boolean show) {
    // Show/hide progress bar
    View progress = findViewById(R.id.progress);
    progress.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  private void scheduleCloseInterstitial(int timeout) {
    if (!isDestroyed()) {
      // Notify interstitial is shown
      onInterstitialShown();

      // Schedule interstitial close
      m_close = true;
      if (timeout != -1) {// if not autoclosed
        postDelayed(new Runnable() {
          @Override
          public void run() {
            // Whichever comes first, this timer or onResume, closes the interstitial. The m_close
            // check stops the other one from closing it a second time.
            if (!isDestroyed() && m_close) {// If not destroyed and interstitial was not closed on activity resume
              onInterstitialClosed();
              m_close = false;
            }
          }
        }, timeout);
      }
    }
  }

  @Override
  protected void onAdvertLoaded(AdvertView adview, long remaining) {
    m_success = true;

    // Reset interstitial capping, or video capping if tag is not specified and activity is not a Splash
    if (m_tag != null || this instanceof SplashActivity)
      resetCapping();
    else
      VideoPlayer.resetCapping();

    if (adview.isView()) {
      // Show interstitial
      View layout = findViewById(R.id.interstitial);
      layout.setVisibility(View.VISIBLE);

      // Run enter animation
      layout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.activity_open_enter));
    }

    super.onAdvertLoaded(adview, remaining);

    // Schedule interstitial close
    scheduleCloseInterstitial(!adview.isAutoclose() ? 5000 : -1);
  }

  @Override
  protected void onAdvertFailed(AdvertView adview, long remaining) {
    super.onAdvertFailed(adview, remaining);

    // Schedule interstitial close
    scheduleCloseInterstitial(0);
  }

  protected void onInterstitialShown() {
    // Hide progress
    showProgress(false);
  }

  protected void onInterstitialClosed() {
    // Switch to appropriate screen
    if (m_tag != null)
      startActivity(FlowActivity.class, m_tag);

    setResult(m_success ? RESULT_OK : RESULT_ERROR);
    finish();
  }

  @Override
  public void onBackPressed() {
    // Clearing m_close stops a pending timer or resume from finishing the activity again with a
    // different result.
    m_close = false;
    setResult(RESULT_CANCELED);
    finish();
  }
}

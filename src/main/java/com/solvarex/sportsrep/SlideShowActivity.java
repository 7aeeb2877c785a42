/*
 * Runs a full-screen slideshow for the Tag passed as the first data element, keeping the screen
 * on. onCreate configures the SlideShow with the slideshow_size integer, 5-second flips, no
 * refresh, no cache and no interaction, then starts it. Each lifecycle callback reaches the
 * slideshow before the base class: pause, resume, stop on destroy, and configuration changes.
 */
package com.solvarex.sportsrep;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.dreams.SlideShow;
import com.solvarex.sportsrep.stats.Stats;

public class SlideShowActivity extends BaseActivity implements SlideShow.Activity
{
	private SlideShow	m_slideshow;

	@Override
	protected void onCreate(Bundle state, Object[] data)
	{
		setKeepScreenOn(true);
		setSystemUiVisibility(1);

		m_slideshow = new SlideShow(this, this);
		// data[0] must be a Tag; an empty data array throws here.
		m_slideshow.setTag((Tag) data[0]);
		m_slideshow.setSize(getResources().getInteger(R.integer.slideshow_size));
		// Each slide stays for 5000 ms before flipping.
		m_slideshow.setFlippingDelay(5000);
		m_slideshow.setRefreshDelay(0);
		m_slideshow.setCache(false);
		m_slideshow.setInteractive(false);
		m_slideshow.setSource("slideshow");
		m_slideshow.start();
	}

	@Override
	protected void onPause()
	{
		m_slideshow.pause();
		{
			super.onPause();
		}
	}

	@Override
	protected void onResume(boolean fromPause)
	{
		m_slideshow.resume();
		{
			super.onResume(fromPause);

			Stats.onOpenSlideShow();
		}
	}

	@Override
	protected void onDestroy()
	{
		m_slideshow.stop();
		{
			super.onDestroy();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config)
	{
		m_slideshow.onConfigurationChanged(config);
		{
			super.onConfigurationChanged(config);
		}
	}

	@Override
	public void fitsSystemWindows(View view)
	{
		// Forwards the SlideShow.Activity callback to the base helper, passing null as its first
		// argument.
		fitsSystemWindows(null, view);
	}
}

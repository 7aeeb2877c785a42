/*
 * Serves as the shared abstract base for the app's screens. It reports activity starts, stops and
 * idle sessions to Stats, and drives either the support action bar or a custom in-layout bar with
 * id action_bar_, which it fades and parallaxes as content scrolls. It also runs an advert
 * waterfall plus native and affiliation ads, text-to-speech, sharing, comment and web dialogs, and
 * per-user preferences kept in SharedPreferences. Favorites, saved news, read and rate flags and
 * the provider filter sit in static caches loaded lazily from Database, so every activity in the
 * process sees the same lists, and changes are broadcast to static TagsObserver and NewsObserver
 * sets. Subclasses plug in through onResume(boolean), onClick(int), onCreateMenuItems and the
 * on...Changed hooks, because the lifecycle and menu callbacks they would otherwise override are
 * final.
 */
package com.solvarex.sportsrep;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.content.res.ResourcesUtils;
import android.ext.graphics.drawable.CenterDrawable;
import android.ext.net.HttpClient;
import android.ext.net.HttpUtils;
import android.ext.nfc.NfcManager;
import android.ext.os.ParcelableUtils;
import android.ext.preference.Preferences;
import android.ext.support.DrawableCompat;
import android.ext.support.share.ShareActionProvider;
import android.ext.text.format.DateUtils;
import android.ext.text.format.NumberFormat;
import android.ext.util.IntArray;
import android.ext.util.Log;
import android.ext.widget.DialogAdapter;
import android.ext.widget.ImageViewUtils;
import android.ext.widget.ViewSlider;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.MenuItemCompat;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.helpers.FbCommentsBox;
import com.solvarex.sportsrep.accounts.AccountManager;
import com.solvarex.sportsrep.adapters.NewsAdapter;
import com.solvarex.sportsrep.advert.AdvertListener;
import com.solvarex.sportsrep.advert.AdvertView;
import com.solvarex.sportsrep.advert.AffiliationAdvertView;
import com.solvarex.sportsrep.advert.NativeAds;
import com.solvarex.sportsrep.billing.BillingClient;
import com.solvarex.sportsrep.billing.BillingClientImplV3;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Advert;
import com.solvarex.sportsrep.cms.Link;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Provider;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.db.Database;
import com.solvarex.sportsrep.social.ShareProvider;
import com.solvarex.sportsrep.stats.Stats;
import com.solvarex.sportsrep.tagnav.TagNav;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

/**
 * Subclasses can't override onStart, onRestart, onResume, onClick(View) or the three options-menu
 * callbacks, which are final. Share target selection and clicks on custom action bar buttons are
 * routed back into this class.
 */
public abstract class BaseActivity extends Activity implements ShareActionProvider.OnShareTargetSelectedListener, View.OnClickListener
{
	/**
	 * Default for getFontSize when neither the older int preference nor the string one exists.
	 */
	private static final int DEFAULT_FONT_SIZE=18;
	/**
	 * Upper bound for the action bar background alpha: at full opacity the bar gets (int)(229*1.0)
	 * = 229 of 255. cross_fade declares a local with the same name set to 255, which hides this
	 * constant inside that method.
	 */
	private static final int MAX_ALPHA=229;

	/**
	 * Bounds that setFontSize clamps to. The font chooser maps dialog row n to 14+2n, so row 4
	 * gives 22.
	 */
	public static final int MIN_FONT_SIZE=14;
	public static final int MAX_FONT_SIZE=22;

	/**
	 * Filled in order with package id, region id and news id by pushNews.
	 */
	private static final String PUSH_URL="http://push.alerts.example/Pages/News/Feeds/AlertingMobile.aspx?PackageId=%s&RegionId=%s&ArticleId=%s";

	/**
	 * Set by onRestart and read and cleared by the next onResume, so a resume that follows a plain
	 * pause isn't treated as a return from background.
	 */
	private boolean		m_restart=false;
	/**
	 * Reset before onResume(boolean) runs and set by its base implementation, so onResume can
	 * detect an override that skipped super.
	 */
	private boolean		m_called=false;

	@Override
	protected final void onStart()
	{
		super.onStart();
		Stats.onStartActivity(this);
	}

	@Override
	protected final void onRestart()
	{
		super.onRestart();
		// Marks that the coming onResume follows a stop, not the first creation.
		m_restart=true;
		// Recreates the screen if the night preference changed while this activity was stopped.
		if(onNightModeChangedNeeded())
			onNightModeChanged();
	}

	@Override
	protected final void onResume()
	{
		// Idle threshold of 20*60*1000 = 1,200,000 ms, or 20 minutes.
		boolean newsession=(Stats.getIdleTime()>=20*60*1000);
		// The splash screen itself never starts a new session, which keeps it from relaunching
		// itself.
		if(this instanceof SplashActivity)
			newsession=false;
		// A forced session restart happens only for the sole activity coming back from a stop. In
		// that branch onResume(boolean) is not called, so subclass resume code and advert
		// auto-refresh are skipped and SplashActivity is launched instead.
		if(newsession && Stats.getActivityCount()==1 && m_restart)
		{
			startSession(true);
			super.onResume();
		}
		else
		{
			// A return from background that isn't idle long enough still logs a session open,
			// without relaunching the splash.
			if(Stats.getActivityCount()==1 && m_restart)
				startSession(false);
			// m_called must be cleared first; otherwise a stale true from an earlier resume would
			// hide an override that forgot to call super.onResume(boolean).
			m_called=false;
			onResume(m_restart);
			if(!m_called)
				throw new RuntimeException("Activity "+getComponentName().toShortString()+" did not call through to super.onResume(boolean)");
		}
		// Cleared in both branches so the next resume after only a pause doesn't count as a
		// restart.
		m_restart=false;
	}

	protected void onStop()
	{
		// Stats is told about the stop before its activity count is read, and a count of zero then
		// triggers the app-level terminate hook.
		Stats.onStopActivity(this);
		if(Stats.getActivityCount()==0)
			onApplicationTerminate(this);
		super.onStop();
	}

	/**
	 * With force, relaunches SplashActivity tagged with source "background". Without it, only
	 * records a session opening at the current time.
	 */
	private void startSession(boolean force)
	{
		if(force)
		{
			Intent intent=new Intent(this,SplashActivity.class);
			intent.putExtra("source","background");
			startActivity(intent);
		}
		else
		{
			Stats.onOpenSession(this,System.currentTimeMillis(),"background");
		}
	}


	public boolean isBlack()
	{
		// Compares the theme's window background color with opaque black; night-style themes that
		// use another dark color return false.
		Drawable background=ResourcesUtils.getDrawable(this,android.R.attr.windowBackground);
		return DrawableCompat.getColor(background)==Color.BLACK;
	}

	public boolean isWhiteByDefault()
	{
		return getResources().getBoolean(R.bool.white_by_default);
	}

	public static boolean isChina()
	{
		// True only when the region id from API equals 10.
		return API.getRegionId()==10;
	}

	public static boolean isChinese()
	{
		// Requires an exact match with zh_CN, so zh_TW or a bare zh locale return false.
		return Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE);
	}

	public int getWindowWidth()
	{
		int width=getWindowRect().width();
		return width;
	}

	public int getWindowHeight()
	{
		// Height below the action bar, for example 1920 - 168 = 1752 px.
		int height=getWindowRect().height();
		return height-getActionBarHeight();
	}

	/**
	 * Wraps background layers tagged center, centerCrop and centerInside in CenterDrawable with
	 * modes 0, 1 and 2. Then, for a root that fills its parent, moves the background onto the
	 * window.
	 */
	private void updateBackground(boolean withActionBar)
	{
		View root=getContentView();
		Drawable d1=root.getBackground();
		if(d1 instanceof LayerDrawable)
		{
			Drawable d2;
			if((d2=((LayerDrawable)d1).findDrawableByLayerId(R.id.center))!=null)
				((LayerDrawable)d1).setDrawableByLayerId(R.id.center,new CenterDrawable(d2,0));
			if((d2=((LayerDrawable)d1).findDrawableByLayerId(R.id.centerCrop))!=null)
				((LayerDrawable)d1).setDrawableByLayerId(R.id.centerCrop,new CenterDrawable(d2,1));
			if((d2=((LayerDrawable)d1).findDrawableByLayerId(R.id.centerInside))!=null)
				((LayerDrawable)d1).setDrawableByLayerId(R.id.centerInside,new CenterDrawable(d2,2));
		}

		ViewGroup.LayoutParams params=root.getLayoutParams();
		// Only setContentView passes false here. setDialogContentView passes true, so dialog roots
		// keep their own background.
		if(d1!=null && params.width==ViewGroup.LayoutParams.MATCH_PARENT && params.height==ViewGroup.LayoutParams.MATCH_PARENT && !withActionBar)
		{
			root.setBackgroundDrawable(null);
			setWindowBackground(d1);
		}
	}

	@Override
	public void setContentView(int resourceId)
	{
		// Dialog-themed activities get their layout wrapped in dialog content at wrap_content size
		// with a title. Other activities set up the action bar before inflating, since
		// initActionBar resets the cached bar layers.
		if(isDialog())
			setDialogContentView(resourceId,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
		else
		{
			initActionBar();
			super.setContentView(resourceId);
			updateBackground(false);
		}
	}

	public void setDialogContentView(View view,int width,int height,boolean title)
	{
		super.setDialogContentView(view,width,height,title);
		updateBackground(true);
	}

	public boolean isDialog()
	{
		Drawable background=ResourcesUtils.getDrawable(this,android.R.attr.windowBackground);
		// A window background with alpha 0 is what marks the activity as dialog-themed.
		return DrawableCompat.getAlpha(background)==0;
	}

	public String getUpdateTime()
	{
		long time=System.currentTimeMillis();
		// Rounds down to the last half-hour boundary, so 10:47 is shown as 10:30 and 11:00 stays
		// 11:00.
		time=time-(time%(30*60*1000));
		String text=DateUtils.formatDateTime(this,time);
		return getString(R.string.update_time,text);
	}

	public boolean isActionBarEnabled()
	{
		// Child activities embedded in a parent never use their own support bar; they defer to the
		// parent.
		return windowActionBar() && !isChild();
	}

	/**
	 * A child returns its parent's height. A window with a support bar returns the theme's
	 * actionBarSize. Otherwise the theme size is returned only when the layout holds a custom
	 * action_bar_ group, and 0 when it doesn't.
	 */
	public int getActionBarHeight()
	{
		int height;
		if(isChild())
			height=((BaseActivity) getParent()).getActionBarHeight();
		else
			if(isActionBarEnabled())
				height=_getActionBarHeight();
			else
			{
				ViewGroup group=(ViewGroup)findViewById(R.id.action_bar_);
				height=group==null?0:ResourcesUtils.getDimensionPixelSize(this,R.attr.actionBarSize);
			}
		return height;
	}

	public void setActionBarAlpha(float alpha)
	{
		if(isActionBarEnabled())
			_setActionBarAlpha(alpha);
		else
		{
			ViewGroup group=(ViewGroup)findViewById(R.id.action_bar_);
			if(group!=null)
				group.getBackground().mutate().setAlpha((int)(MAX_ALPHA*alpha));
		}
	}

	public void setActionBarLogo(int light,int dark)
	{
		if(isActionBarEnabled())
			_setActionBarLogo(light,dark);
		else
		{
			ViewGroup group=(ViewGroup)findViewById(R.id.action_bar_);
			if(group!=null)
			{
				ImageView logo=(ImageView)group.findViewById(R.id.logo);
				// Picks the dark logo on black themes and the light one otherwise, and pads it 16
				// dp left and 8 dp top and bottom.
				logo.setImageResource(isBlack()?dark:light);
				logo.setPadding(dip(16),dip(8),0,dip(8));
			}
		}
	}

	public void setActionBarTitle(String title,String subtitle)
	{
		// The custom bar has only a title view, so the subtitle is used only on the support bar.
		if(isActionBarEnabled())
			_setActionBarTitle(title,subtitle);
		else
		{
			ViewGroup group=(ViewGroup)findViewById(R.id.action_bar_);
			if(group!=null)
			{
				TextView text=(TextView)group.findViewById(R.id.title);
				text.setText(title);
			}
		}
	}

	public void setActionBarHeader(String light,String dark)
	{
		if(isActionBarEnabled())
			_setActionBarHeader(light,dark);
		else
		{
			ViewGroup group=(ViewGroup)findViewById(R.id.action_bar_);
			if(group!=null)
			{
				ImageView header=(ImageView)group.findViewById(R.id.header);
				// Loads the header image chosen by theme and hides the title. INVISIBLE keeps the
				// title's layout space so the bar's height doesn't change.
				ImageViewUtils.setImageBitmap(header,isBlack()?dark:light);
				header.setPadding(0,dip(8),0,dip(8));
				header.setVisibility(View.VISIBLE);
				TextView title=(TextView)group.findViewById(R.id.title);
				title.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void setActionBarVisibility(boolean visible)
	{
		if(isActionBarEnabled())
			_setActionBarVisibility(visible);
		else
		{
			ViewGroup group=(ViewGroup)findViewById(R.id.action_bar_);
			int visibility=visible?View.VISIBLE:View.GONE;
			// Does nothing when the bar is already in the requested state, so the fade doesn't
			// replay.
			if(group!=null && visibility!=group.getVisibility())
				if(visibility==View.VISIBLE)
				{
					group.setVisibility(visibility);
					group.startAnimation(AnimationUtils.loadAnimation(this,R.anim.fade_in));
				}
				else
				{
					group.startAnimation(AnimationUtils.loadAnimation(this,R.anim.fade_out));
					group.setVisibility(visibility);
				}
		}
	}

	public void setActionBarCounter(int position,int count)
	{
		if(isActionBarEnabled())
			_setActionBarCounter(position,count);
		else
		{
			ViewGroup group=(ViewGroup)findViewById(R.id.action_bar_);
			if(group!=null)
			{
				TextView text=(TextView)group.findViewById(R.id.count);
				// A positive count shows the position, a slash and the count formatted by
				// NumberFormat.ellipsize with limit 1000. A count of 0 or less shows an ellipsis
				// on both sides.
				text.setText(count>0?position+"/"+NumberFormat.ellipsize(count,1000):"\u2026/\u2026");
			}
		}
	}

	public void setActionBarCounterVisibility(boolean visible)
	{
		if(isActionBarEnabled())
			_setActionBarCounterVisibility(visible);
		else
		{
			ViewGroup group=(ViewGroup)findViewById(R.id.action_bar_);
			if(group!=null)
			{
				TextView text=(TextView)group.findViewById(R.id.count);
				text.setVisibility(visible?View.VISIBLE:View.GONE);
			}
		}
	}

	public void setActionBarButton(int id,int position,int textId,int iconId,boolean checked)
	{
		// Resolves the text and icon resources, then defers to the Drawable overload.
		Drawable icon=getResources().getDrawable(iconId);
		setActionBarButton(id,position,getString(textId),icon,checked);
	}

	/**
	 * On a support bar the button becomes an OptionsItem stored under its position. On a custom
	 * bar an existing ImageButton with that id is configured; buttons missing from the layout are
	 * ignored. The label goes into the view tag for the long-press tooltip, and clicks reach
	 * onClick(View) and then onClick(int).
	 */
	public void setActionBarButton(final int id,final int position,String text,Drawable icon,boolean checked)
	{
		if(isActionBarEnabled())
			_setActionBarButton(id,position,text,icon,checked);
		else
		{
			ViewGroup group=(ViewGroup)findViewById(R.id.action_bar_);
			if(group!=null)
			{
				ImageButton button=(ImageButton)group.findViewById(id);
				if(button!=null)
				{
					button.setImageDrawable(icon);
					// An empty state set stands for unchecked, and merge is true so the state is
					// merged with the button's own drawable state.
					button.setImageState((checked?STATE_CHECKED:STATE_UNCHECKED),true);
					button.setOnClickListener(this);
					button.setTag(text);
					button.setOnLongClickListener(TOOLTIP);
				}
			}
		}
	}

	public void setActionBarButtonVisibility(int id,boolean visible)
	{
		if(isActionBarEnabled())
			_setActionBarButtonVisibility(id,visible);
		else
		{
			ViewGroup group=(ViewGroup)findViewById(R.id.action_bar_);
			if(group!=null)
			{
				ImageButton button=(ImageButton)group.findViewById(id);
				if(button!=null)
					button.setVisibility(visible ?View.VISIBLE:View.GONE);
			}
		}
	}

	public void setActionBarButtonChecked(int id,boolean checked)
	{
		if(isActionBarEnabled())
			_setActionBarButtonChecked(id,checked);
		else
		{
			ViewGroup group=(ViewGroup)findViewById(R.id.action_bar_);
			if(group!=null)
			{
				ImageButton button=(ImageButton)group.findViewById(id);
				if(button!=null)
					button.setImageState((checked?STATE_CHECKED:STATE_UNCHECKED),true);
			}
		}
	}

	/**
	 * Shows the view tag as a toast. "" + tag turns a null tag into the text "null", and returning
	 * true consumes the long press.
	 */
	private final View.OnLongClickListener TOOLTIP=new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View view)
		{
			showTooltip(view,""+view.getTag());
			return true;
		}
	};

	/**
	 * Places the toast's right edge under the anchor's center. For a 1080 px wide window and an
	 * anchor at x=900 with width 100, the right offset is 1080-950 = 130 px, and the y offset is
	 * the anchor's vertical center.
	 */
	public void showTooltip(View anchor,String text)
	{
		int[] location=new int[2];
		anchor.getLocationOnScreen(location);
		int width=anchor.getWidth();
		int height=anchor.getHeight();
		Toast toast=Toast.makeText(this,text,Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP|Gravity.RIGHT,getWindowWidth()-(location[0]+width/2),location[1]+height/2);
		toast.show();
	}

	/**
	 * When disabled, both fadeActionBar overloads stop changing alpha; the parallax offset still
	 * applies.
	 */
	public void setFadeActionBarEnabled(boolean enabled)
	{
		m_fade=enabled;
	}

	public void fadeActionBar(View view,int scrollY,boolean parallax)
	{
		if(m_fade)
		{
			float alpha=alpha(view,scrollY);
			setActionBarAlpha(alpha);
		}
		// Parallax moves the R.id.img view so its top sits at half the scroll. With scrollY 200
		// and top 0 it shifts by 100 px. The view must contain an ImageView with that id.
		if(parallax)
		{
			ImageView img=(ImageView)view.findViewById(R.id.img);
			int top=img.getTop();
			img.offsetTopAndBottom((scrollY/2)-top);
		}
	}

	public void fadeActionBar(View firstVisibleView,int firstVisibleScrollY,View lastVisibleView,int lastVisibleScrollY,float percentVisible)
	{
		if(m_fade)
		{
			float alpha1=alpha(firstVisibleView,firstVisibleScrollY);
			float alpha2=alpha(lastVisibleView,lastVisibleScrollY);
			// Blends the two views' alphas by how much of the last view is visible. For example
			// 0.2*(1-0.25) + 1.0*0.25 = 0.4.
			float alpha=alpha1*(1-percentVisible)+alpha2*percentVisible;
			alpha=clamp(alpha);
			setActionBarAlpha(alpha);
		}
	}

	private float alpha(View view,int scrollY)
	{
		float alpha;
		// Integer.MAX_VALUE is the caller's sentinel for a fully opaque bar.
		if(scrollY==Integer.MAX_VALUE)
			alpha=1.0f;
		else
		{
			int height=view.getHeight();
			int actionBarHeight=getActionBarHeight();
			// Fraction of the view's height above the bar that has been scrolled past. With a 400
			// px view, a 100 px bar and scrollY 150, this gives 150/300 = 0.5, clamped to [0,1].
			alpha=((float)scrollY)/(height-actionBarHeight);
			alpha=clamp(alpha);
		}
		return alpha;
	}

	private float clamp(float alpha)
	{
		return Math.max(0.0f,Math.min(alpha,1.0f));
	}

	/**
	 * Mixes two colors channel by channel with weight alpha on c2 and drops their alpha. With
	 * alpha 0.5, a1=127 and a2=128, so each channel is (c2*127 + c1*128)/255. Alpha 0 returns c1's
	 * color and alpha 1 returns c2's.
	 */
	private static int cross_fade(int c1,int c2,float alpha)
	{
		int r1=Color.red(c1);
		int r2=Color.red(c2);
		int g1=Color.green(c1);
		int g2=Color.green(c2);
		int b1=Color.blue(c1);
		int b2=Color.blue(c2);
		float MAX_ALPHA=255;
		int a1=(int)(MAX_ALPHA*alpha);
		int a2=(int)(MAX_ALPHA-a1);
		int r=(r2*a1+r1*a2)/255;
		int g=(g2*a1+g1*a2)/255;
		int b=(b2*a1+b1*a2)/255;
		int color=Color.rgb(r,g,b);
		return color;
	}

	public void fitsActionBarOverlay(View view)
	{
		fitsActionBarOverlay(view,getActionBarHeight());
	}

	/**
	 * Not idempotent: each call adds the bar height to the top padding again. clipToPadding is
	 * turned off so content can scroll up under the overlaid bar. Dialogs are left untouched.
	 */
	public void fitsActionBarOverlay(View view,int actionBarHeight)
	{
		if(!isDialog())
		{
			view.setPadding(view.getPaddingLeft(),view.getPaddingTop()+actionBarHeight,view.getPaddingRight(),view.getPaddingBottom());
			if(view instanceof ViewGroup)
				((ViewGroup)view).setClipToPadding(false);
		}
	}

	public void fitsActionBarOverlay(ViewGroup view,boolean children,int... exceptions)
	{
		int actionBarHeight=getActionBarHeight();
		fitsActionBarOverlay(view,actionBarHeight,children,exceptions);
	}

	/**
	 * With children set, each direct child is padded except those whose id is in exceptions.
	 * Otherwise the group itself is padded.
	 */
	public void fitsActionBarOverlay(ViewGroup view,int actionBarHeight,boolean children,int... exceptions)
	{
		if(children)
		{
			int count=view.getChildCount();
			for(int child=0;child<count;child++)
			{
				View view_=view.getChildAt(child);
				if(IntArray.indexOf(exceptions,view_.getId())==-1)
					fitsActionBarOverlay(view_,actionBarHeight);
			}
		}
		else
			fitsActionBarOverlay(view,actionBarHeight);
	}


	/**
	 * One support action bar entry, kept in ITEMS and turned into a menu item each time the menu
	 * is prepared.
	 */
	private static class OptionsItem
	{
		public int id;
		public String label;
		public Drawable icon;
		public boolean checkable=false;
		public boolean checked=false;
		public boolean visible=true;

		public OptionsItem(int id,String label,Drawable icon,boolean checkable,boolean checked)
		{
			this.id=id;
			this.label=label;
			this.icon=icon;
			this.checkable=checkable;
			this.checked=checked;
		}

		public OptionsItem(int id,String label,Drawable icon)
		{
			this(id,label,icon,false,false);
		}
	}

	/**
	 * The unchecked state is an empty array; colorize compares icon states with it to decide
	 * whether to tint.
	 */
	private static final int[] STATE_CHECKED={android.R.attr.state_checked       };
	private static final int[] STATE_UNCHECKED={													};

	/**
	 * One-based flow positions where native ads are inserted when the advert gives no list of its
	 * own.
	 */
	private static final int[] DEFAULT_POSITIONS=new int[]{3,9};

	/**
	 * Static mirrors of the preferences, set on every read or write; -1 means not read yet.
	 */
	private static int m_counters=-1;
	private static int m_mag=-1;
	private static int m_links=-1;
	private static int m_night=-1;
	private static int m_fontSize=-1;

	/**
	 * Each row holds 10 (width, height) pairs. setDefaultSizes uses row 0 for the first 10 tags
	 * and then alternates rows 1 and 2.
	 */
	private static final int[][] DEFAULT_LANDSCAPE_SIZES=new int[][]{
		{2, 2,  1, 2,  1, 1,  1, 2,  1, 1,  1, 1,  1, 1,  1, 1,  1, 1,  1, 1},
		{1, 1,  1, 1,  1, 1,  1, 2,  1, 2,  2, 2,  1, 1,  1, 1,  1, 1,  1, 1},
		{1, 1,  2, 2,  1, 1,  1, 1,  1, 1,  1, 2,  1, 2,  1, 1,  1, 1,  1, 1},
	};
	private static final int[][] DEFAULT_PORTRAIT_SIZES=new int[][]{
		{2, 2,  1, 1,  1, 1,  1, 1,  2, 1,  2, 1,  1, 1,  1, 1,  1, 1,  1, 1},
		{1, 1,  2, 1,  2, 2,  1, 1,  1, 1,  1, 1,  2, 1,  1, 1,  1, 1,  1, 1},
		{1, 1,  2, 2,  1, 1,  1, 1,  1, 1,  1, 1,  1, 1,  2, 1,  2, 1,  1, 1},
	};

	/**
	 * Aggregate fake tags that updateScanTag rebuilds from the aggregable favorites.
	 */
	private static final int[] SCAN_IDS={-1001,-1014};

	private boolean m_fade=true;
	/**
	 * Last tint applied to bar icons. 0 means none yet, so the first nonzero color always
	 * repaints.
	 */
	private int m_color=0;

	/**
	 * Keyed by button position. SparseArray walks keys in ascending order, so lower positions
	 * appear first in the bar. Key 0 is reserved for the counter.
	 */
	private final SparseArray<OptionsItem> ITEMS=new SparseArray<OptionsItem>();

	/**
	 * Lazily built cross-fade layers for the support bar; initActionBar clears them.
	 */
	private LayerDrawable m_background=null;
	private LayerDrawable m_logo=null;
	private FrameLayout m_header=null;

	private Menu m_menu=null;
	/**
	 * Set when the framework asks for the menu before the activity is created; onPostCreate then
	 * invalidates the menu once.
	 */
	private boolean m_invalidateOptionsMenuNeeded=false;

	/**
	 * Skips the work when the color is unchanged, since _setActionBarAlpha calls this on every
	 * scroll step.
	 */
	private void setTitleIconsColor(int color)
	{
		if(color!=m_color)
		{
			m_color=color;
			setNavigationIconColor(color);
			if(m_menu!=null)
				setActionMenuIconsColor(m_menu,color);
		}
	}

	private void setNavigationIconColor(int color)
	{
		// Tints with m_color, which setTitleIconsColor assigns just before calling this.
		Drawable icon=getSupportToolbar().getNavigationIcon();
		getSupportToolbar().setNavigationIcon(colorize(icon,false));
	}

	/**
	 * Checked items keep their own colors; only items that are unchecked, or unknown to ITEMS, are
	 * tinted.
	 */
	private void setActionMenuIconsColor(Menu menu,int color)
	{
		int size=menu.size();
		for(int i=0;i<size;i++)
		{
			MenuItem item=menu.getItem(i);
			OptionsItem option=findItemById(item.getItemId());
			boolean checked=option!=null?option.checked:false;
			item.setIcon(colorize(item.getIcon(),checked));
		}
	}

	/**
	 * Child activities hide their support bar. Otherwise the cached layers and tint are cleared
	 * and the bar starts opaque, which also repaints title and icon colors for the current theme.
	 */
	private void initActionBar()
	{
		if(windowActionBar())
		{
			if(isChild())
				getSupportActionBar().hide();
			else
			{
				m_color=0;
				m_background=null;
				m_logo=null;
				m_header=null;
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setDisplayShowCustomEnabled(false);
				getSupportActionBar().setDisplayShowHomeEnabled(true);
				getSupportActionBar().setDisplayShowTitleEnabled(true);
				getSupportActionBar().setDisplayUseLogoEnabled(false);
				getSupportActionBar().setHomeButtonEnabled(true);
				setActionBarAlpha(1.0f);
			}
		}
	}

	private int _getActionBarHeight()
	{
		return ResourcesUtils.getDimensionPixelSize(this,R.attr.actionBarSize);
	}

	private void _setActionBarAlpha(float alpha)
	{
		// Two layers: a title gradient that shows as the bar turns transparent, and the theme's
		// title background that shows as it turns opaque.
		if(m_background==null)
			m_background=new LayerDrawable(new Drawable[]{getResources().getDrawable(R.drawable.title_gradient).mutate(),ResourcesUtils.getDrawable(this,R.attr.windowTitleBackground).mutate()})
			{
				@Override
				public void setBounds(int left,int top,int right,int bottom)
				{
					// a zero-width layout drops the cached background so it is rebuilt next time
					if(right==0)
						BaseActivity.this.m_background=null;
					super.setBounds(left,top,right,bottom);
				}
			};
		// At alpha 0.25 the gradient is (int)(0.75*255) = 191 and the title background is
		// (int)(229*0.25) = 57.
		m_background.getDrawable(0).setAlpha((int)((1.0f-alpha)*255));
		m_background.getDrawable(1).setAlpha((int)(MAX_ALPHA*alpha));
		getSupportActionBar().setBackgroundDrawable(m_background);
		// The logo and header each have two images: the dark one at index 0 fades out as alpha
		// rises, and the theme-chosen one at index 1 fades in.
		if(m_logo!=null)
		{
			m_logo.getDrawable(0).setAlpha((int)((1.0f-alpha)*255));
			m_logo.getDrawable(1).setAlpha((int)(255*alpha));
			getSupportActionBar().setLogo(m_logo);
		}
		if(m_header!=null)
		{
			((ImageView)m_header.getChildAt(0)).setAlpha((int)((1.0f-alpha)*255));
			((ImageView)m_header.getChildAt(1)).setAlpha((int)(255*alpha));
			getSupportActionBar().setCustomView(m_header);
		}
		int titleColor=ResourcesUtils.getColor(this,R.attr.windowTitleTextColor);
		// Title text goes from white over a transparent bar to the theme color over an opaque one.
		titleColor=cross_fade(Color.WHITE,titleColor,alpha);
		getSupportToolbar().setTitleTextColor(titleColor);
		int subtitleColor=ResourcesUtils.getColor(this,R.attr.windowTitleButtonColor);
		// The subtitle keeps the blended RGB but its alpha is forced to 0x80, which is 128 of 255.
		subtitleColor=0x80000000|(cross_fade(Color.WHITE,subtitleColor,alpha)&0xFFFFFF);
		getSupportToolbar().setSubtitleTextColor(subtitleColor);
		int iconColor=ResourcesUtils.getColor(this,R.attr.windowTitleButtonColor);
		iconColor=cross_fade(Color.WHITE,iconColor,alpha);
		setTitleIconsColor(iconColor);
	}

	private void _setActionBarLogo(int light,int dark)
	{
		// Layer 0 is always the dark logo, and layer 1 is the dark or light logo depending on the
		// theme. Both are mutated so the alpha changes stay local.
		LayerDrawable logo=new LayerDrawable(new Drawable[]{getResources().getDrawable(dark).mutate(),getResources().getDrawable(isBlack()?dark:light).mutate()});
		ImageView custom=new ImageView(this);
		custom.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.CENTER_VERTICAL));
		custom.setImageDrawable(logo);
		custom.setScaleType(ImageView.ScaleType.FIT_START);
		custom.setAdjustViewBounds(true);
		custom.setPadding(0,dip(8),0,dip(8));
		// These starting alphas match a fully opaque bar.
		logo.getDrawable(0).setAlpha(0);
		logo.getDrawable(1).setAlpha(255);
		m_logo=logo;
		// Logo mode hides the title and the up button and shows the logo as a custom view.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		FrameLayout layout=new FrameLayout(this);
		layout.addView(custom);
		getSupportActionBar().setCustomView(layout);
	}

	private void _setActionBarTitle(String title,String subtitle)
	{
		// Restores standard title mode with the up button and drops any custom view from display.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setSubtitle(subtitle);
	}

	private void _setActionBarHeader(String light,String dark)
	{
		// Two stacked full-size ImageViews for the cross-fade: index 0 gets the dark image and
		// index 1 the theme-chosen one.
		FrameLayout custom=new FrameLayout(this);
		custom.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		custom.setPadding(0,dip(8),0,dip(8));
		ImageView header=new ImageView(this);
		header.setScaleType(ImageView.ScaleType.FIT_START);
		custom.addView(header,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		ImageView header_=new ImageView(this);
		header_.setScaleType(ImageView.ScaleType.FIT_START);
		custom.addView(header_,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		header.setAlpha(0);
		header_.setAlpha(255);
		m_header=custom;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setCustomView(custom);
		ImageViewUtils.setImageBitmap(header,dark);
		ImageViewUtils.setImageBitmap(header_,isBlack()?dark:light);
	}

	private void _setActionBarVisibility(boolean visible)
	{
		if(visible)
			getSupportActionBar().show();
		else
			getSupportActionBar().hide();
	}

	private void _setActionBarCounter(int position,int count)
	{
		// Only updates the label if the counter entry exists, so
		// setActionBarCounterVisibility(true) must come first.
		OptionsItem item=ITEMS.get(0);
		if(item!=null)
		{
			item.label=count>0?position+"/"+NumberFormat.ellipsize(count,1000):"\u2026/\u2026";
			supportInvalidateOptionsMenu();
		}
	}

	private void _setActionBarCounterVisibility(boolean visible)
	{
		// Showing inserts a new entry with an empty label at key 0, which replaces any existing
		// one, so set the counter again afterwards.
		if(visible)
		{
			OptionsItem item=new OptionsItem(0,"",null);
			ITEMS.put(0,item);
			supportInvalidateOptionsMenu();
		}
		else
		{
			ITEMS.remove(0);
			supportInvalidateOptionsMenu();
		}
	}

	private void _setActionBarButton(int id,int position,String text,Drawable icon,boolean checked)
	{
		// The same position replaces the earlier button. The item is checkable when its icon is
		// stateful, so icon must be non-null.
		OptionsItem item=new OptionsItem(id,text,icon,icon.isStateful(),checked);
		ITEMS.put(position,item);
		supportInvalidateOptionsMenu();
	}

	private void _setActionBarButtonVisibility(int id,boolean visible)
	{
		OptionsItem item=findItemById(id);
		if(item!=null)
		{
			item.visible=visible;
			supportInvalidateOptionsMenu();
		}
	}

	private void _setActionBarButtonChecked(int id,boolean checked)
	{
		OptionsItem item=findItemById(id);
		if(item!=null)
		{
			item.checked=checked;
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Linear scan in key order; returns the first item with that id, or null.
	 */
	private OptionsItem findItemById(int id)
	{
		int size=ITEMS.size();
		for(int i=0;i<size;i++)
		{
			OptionsItem item=ITEMS.valueAt(i);
			if(item.id==id)
				return item;
		}
		return null;
	}

	public void setNavigationBarVisibility(boolean visible)
	{
		// On API 19 and above, hiding uses immersive fullscreen and also hides the navigation bar.
		// Older versions only dim it with low profile.
		if(visible)
			setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		else
		{
			if(API_LEVEL>=19)
				setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			else
				setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	public void fitsSystemWindows(View actionBar,View bottomBar)
	{
		// On API 19 and above, pads the top bar by the status bar inset and the right navigation
		// inset, and the bottom bar by the right and bottom insets. Either bar may be null.
		if(API_LEVEL>=19)
		{
			SystemBarTintManager.SystemBarConfig config=new SystemBarTintManager(this).getConfig();
			if(actionBar!=null)
				actionBar.setPadding(actionBar.getPaddingLeft(),actionBar.getPaddingTop()+config.getPixelInsetTop(false),actionBar.getPaddingRight()+config.getPixelInsetRight(),actionBar.getPaddingBottom());
			if(bottomBar!=null)
				bottomBar.setPadding(bottomBar.getPaddingLeft(),bottomBar.getPaddingTop(),bottomBar.getPaddingRight()+config.getPixelInsetRight(),bottomBar.getPaddingBottom()+config.getPixelInsetBottom());
		}
	}




	/**
	 * Shared by all activities and created by the first caller of getBillingClient.
	 */
	private static BillingClient m_billing;

	public static boolean isMarketInstalled(Context context)
	{
		// True when some installed activity can handle a market: details URI.
		Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=foo"));
		boolean installed=context.getPackageManager().queryIntentActivities(intent,0).size()>0;
		return installed;
	}

	public static boolean isBillingSupported(Context context)
	{
		return getBillingClient(context).isSupported();
	}

	public static BillingClient getBillingClient(Context context)
	{
		// Keeps the first context it is given for the life of the process.
		if(m_billing==null)
			m_billing=new BillingClientImplV3(context);
		return m_billing;
	}

	private static final int PREMIUM_SESSIONS=3;

	public boolean isPremium()
	{
		// The first 3 sessions are premium, so the 3rd session is premium and the 4th isn't,
		// unless this session follows an app update or the user is subscribed.
		return isUpdate() || getSessionCount()<=PREMIUM_SESSIONS || isSubscribed(this);
	}

	public static boolean isSubscribed(Context context)
	{
		BillingClient billing=getBillingClient(context);
		// Any of the four purchase ids, or a "premium" preference set to true, counts as a
		// subscription.
		return billing.isPurchased("premium")
			|| billing.isPurchased("subscription")
			|| billing.isPurchased("promo")
			|| billing.isPurchased("promo2")
			|| Preferences.getSharedPreferences(context).getBoolean("premium",false);
	}

	public static String getSubscriptionStatus(Context context)
	{
		String status;
			status=context.getString(isSubscribed(context)?R.string.subscribed_forever:R.string.not_subscribed);
		return status;
	}


	public void incSessionCount()
	{
		// Counts sessions and compares the stored version with the current one, with "1.0" as the
		// default for a first run. For example, stored "2.1" against current "2.2" sets update to
		// true for that session; the next call finds "2.2" and sets it back to false.
		SharedPreferences prefs=Preferences.getSharedPreferences(this,HomeActivity.class);
		int sessions=prefs.getInt("sessions",0);
		String version=prefs.getString("version","1.0");
		String version_=getAppVersion();
		SharedPreferences.Editor editor=prefs.edit();
		editor.putInt("sessions",sessions+1);
		editor.putString("version",version_);
		editor.putBoolean("update",!version.equals(version_));
		editor.apply();
	}

	public int getSessionCount()
	{
		SharedPreferences prefs=Preferences.getSharedPreferences(this,HomeActivity.class);
		return prefs.getInt("sessions",0);
	}

	private boolean isUpdate()
	{
		SharedPreferences prefs=Preferences.getSharedPreferences(this,HomeActivity.class);
		return prefs.getBoolean("update",false);
	}


	/**
	 * m_adview is the advert on screen and m_running the request in flight. m_pending holds a list
	 * queued while a request runs, and m_adverts the list behind the last result, which
	 * auto-refresh reuses.
	 */
	private ArrayList<Advert> m_adverts;
	private AdvertView m_adview;
	private AdvertView m_running;
	private Runnable m_lastMessage;

	private int m_resourceId;
	private boolean m_autorefresh;
	private ArrayList<Advert> m_pending;
	private ArrayList<String> m_keywords;

	/**
	 * Premium users get no adverts. If a request is running, the new list is queued and later
	 * replaces the running one through onAdvertAborted. Otherwise an empty list clears the current
	 * advert and returns false, no network returns false, and anything else starts the waterfall
	 * at the first entry.
	 */
	public boolean setupAdvert(int resourceId,ArrayList<Advert> adverts,ArrayList<String> keywords,boolean autorefresh)
	{
		boolean result=true;
		if(isPremium())
			adverts=null;
		m_resourceId=resourceId;
		m_autorefresh=autorefresh;
		m_keywords=keywords;
		if(m_running!=null)
		{
			// A list already waiting is dropped in favor of the new one and logged to Stats as
			// aborted.
			if(m_pending!=null && m_pending.size()>0)
			{
				Log.d("Pending advert aborted!");
				Stats.onAdvertRequest(m_pending.get(0),false,"Abort",0);
			}
			Log.d("Pending advert request...");
			// A null list is queued as an empty one, so the abort path still runs and then clears
			// the advert.
			m_pending=adverts==null?new ArrayList<Advert>():adverts;
		}
		else
			if(adverts==null || adverts.size()==0)
			{
				clearAdvert();
				result=false;
			}
			else
			{
				if(!HttpClient.isConnected(this))
				{
					Log.d("Offline advert request!");
					Stats.onAdvertRequest(adverts.get(0),false,"Offline",0);
					result=false;
				}
				else
					setupAdvert(resourceId,adverts,keywords,0);
			}
		return result;
	}

	/**
	 * Creates a hidden view for adverts[ofs], attaches it and posts the request. The listener then
	 * shows it, moves on to the next entry, or hands over to a queued list.
	 */
	private void setupAdvert(final int resourceId,final ArrayList<Advert> adverts,final ArrayList<String> keywords,final int ofs)
	{
		final long start=System.currentTimeMillis();
		AdvertListener listener=new AdvertListener()
		{
			@Override
			public void onSuccess(AdvertView adview)
			{
				// A view that is no longer m_running was superseded, so its result is thrown away.
				if(m_running!=adview)
				{
					adview.detach();
					onAdvertDestroyed(adview);
				}
				else
				if(m_pending!=null)
				{
					adview.detach();
					onAdvertAborted(adview);
				}
				else
				{
					// Replaces the old advert only after the new one has loaded, so the slot never
					// goes blank in between.
					clearAdvert();
					adview.setVisibility(View.VISIBLE);
					m_adview=adview;
					m_adverts=adverts;
					onAdvertLoaded(adview,start);
				}
			}

			@Override
			public void onFailure(AdvertView adview)
			{
				if(m_running!=adview)
				{
					adview.detach();
					onAdvertDestroyed(adview);
				}
				else
					if(m_pending!=null)
					{
						adview.detach();
						onAdvertAborted(adview);
					}
					else
						if(ofs+1<adverts.size())
						{
							adview.detach();
							String timeout=adview.isTimeout()?"timeout!":"KO ("+adview.getRequestTime()+"ms)";
							Log.d("Advert "+timeout);
							setupAdvert(resourceId,adverts,keywords,ofs+1);
						}
						else
						{
							// The last entry failed, so any earlier advert is removed as well.
							clearAdvert();
							adview.detach();
							m_adview=null;
							m_adverts=adverts;
							onAdvertFailed(adview,start);
						}
			}
		};
		final Advert advert=adverts.get(ofs);
		m_running=AdvertView.createAdvertView(this,advert.id,Advert.getType(advert.type));
		m_running.setBackgroundColor(isBlack()?Color.BLACK:Color.WHITE);
		m_running.setKeywords(keywords);
		m_running.setListener(listener);
		m_running.setVisibility(View.GONE);
		m_running.setTag(advert);
		// A resourceId of 0 attaches to the content view itself.
		ViewGroup parent=resourceId!=0?(ViewGroup)findViewById(resourceId):(ViewGroup)getContentView();
		m_running.attach(parent);
		final AdvertView adview=m_running;
		post(new Runnable()
		{
			@Override
			public void run()
			{
				// Posted so the request starts after attach. A view replaced before the post runs
				// never sends its request.
				if(m_running==adview)
				{
					Log.d("Requesting advert "+(ofs+1)+"/"+adverts.size()+" ("+m_running.getName()+" info1="+advert.info1+" info2="+advert.info2+")");
					Stats.onAdvertRequest(advert,false,null,0);
					m_running.request(advert.info1,advert.info2);
				}
			}
		});
	}

	public Advert getAdvert()
	{
		// The Advert behind the advert on screen, stored as its view tag, or null when none is
		// shown.
		return m_adview!=null?(Advert)m_adview.getTag():null;
	}

	private void pauseAdvert()
	{
		if(m_adview!=null)
			m_adview.pause();
	}

	private void resumeAdvert()
	{
		if(m_adview!=null)
			m_adview.resume();
	}

	/**
	 * Also forgets m_adverts, so a later auto-refresh has no list to reuse.
	 */
	private void clearAdvert()
	{
		if(m_adview!=null)
		{
			m_adview.detach();
			m_adview=null;
			m_adverts=null;
		}
	}

	private int getRequestTime(long start)
	{
		return(int)(System.currentTimeMillis()-start);
	}

	/**
	 * Overrides must call through: m_running is cleared here, and while it stays set every
	 * setupAdvert call only queues.
	 */
	protected void onAdvertLoaded(AdvertView adview,long start)
	{
		Log.d("Advert OK ("+adview.getRequestTime()+"ms)");
		Advert advert=(Advert)adview.getTag();
		Stats.onAdvertRequest(advert,true,adview.getName(),getRequestTime(start));
		m_running=null;
	}

	protected void onAdvertAborted(AdvertView adview)
	{
		Log.d("Advert aborted!");
		Stats.onAdvertRequest((Advert)adview.getTag(),false,"Abort",0);
		m_running=null;
		ArrayList<Advert> adverts=m_pending;
		m_pending=null;
		// m_pending is cleared before the call so the new request isn't aborted at once, and
		// m_running is null so it runs instead of queuing. An empty queued list clears the advert.
		setupAdvert(m_resourceId,adverts,m_keywords,m_autorefresh);
	}

	protected void onAdvertFailed(AdvertView adview,long start)
	{
		String timeout=adview.isTimeout()?"timeout!":"KO ("+adview.getRequestTime()+"ms)";
		Log.d("Advert "+timeout);
		Advert advert=(Advert)adview.getTag();
		Stats.onAdvertRequest(advert,false,adview.isTimeout()?"Timeout":"Failure",getRequestTime(start));
		m_running=null;
	}

	/**
	 * Only a view that is still current releases m_running.
	 */
	protected void onAdvertDestroyed(AdvertView adview)
	{
		Log.d("Advert already aborted...");
		if(m_running==adview)
			m_running=null;
	}

	public boolean setupAffiliation(View parent,int id,ArrayList<Advert> adverts,Object tag)
	{
		// The slot's tag records what it was filled for. The same tag object, compared by
		// identity, skips reloading; otherwise the slot is emptied and refilled, and hidden on
		// failure.
		ViewGroup group=(ViewGroup)parent.findViewById(id);
		boolean result;
		if(group.getTag()==tag)
			result=true;
		else
		{
			group.removeAllViews();
			result=setupAffiliation(group,adverts);
			if(result)
			{
				group.setTag(tag);
				group.setVisibility(View.VISIBLE);
			}
			else
			{
				group.setTag(null);
				group.setVisibility(View.GONE);
			}
		}
		return result;
	}

	/**
	 * Uses only the first advert and returns false for premium users, an empty list, no network or
	 * an unknown advert id.
	 */
	private boolean setupAffiliation(ViewGroup parent,ArrayList<Advert> adverts)
	{
		boolean result=false;
		if(isPremium())
			adverts=null;
		if(adverts==null || adverts.size()==0)
			;
		else
		{
			Advert advert=adverts.get(0);
			if(!HttpClient.isConnected(this))
				;
			else
			{
				AffiliationAdvertView adview=AdvertView.createAffiliationAdvertView(this,advert.id);
				if(adview!=null)
				{
					adview.attach(parent);
					// The request runs synchronously, so the time logged is the duration of the
					// request call itself.
					long start=System.currentTimeMillis();
					Log.d("Requesting affiliation ("+adview.getName()+" info1="+advert.info1+" info2="+advert.info2+")");
					adview.request(advert.info1,advert.info2);
					long time=System.currentTimeMillis()-start;
					Log.d("Affiliation OK ("+time+"ms)");
					result=true;
				}
			}
		}
		return result;
	}


	/**
	 * Inserts native ad news into flow in place. Nothing is inserted, and false is returned, for
	 * premium users, when there are no adverts, or when flow already holds a sponsored item.
	 */
	public boolean setupNativeAd(ArrayList<News> flow,ArrayList<Advert> adverts)
	{
		if(isPremium())
			adverts=null;
		if(adverts==null || adverts.size()==0)
			return false;
		for(News news: flow)
		{
			if(news.isSponsored())
				return false;
		}
		Advert advert=adverts.get(0);

		int[] positions=DEFAULT_POSITIONS;
		// info2 may list one-based positions separated by commas; if it can't be parsed, {3,9} is
		// kept.
		if(advert.info2!=null)
			try
			{
				positions=IntArray.parse(advert.info2,",");
			}
			catch(IllegalArgumentException ex)
			{
				Log.e(ex);
			}
		int id=0;
		// With positions {3,9} and a flow of 5 items, the first ad goes in at index 2, giving 6
		// items; then 6 < 8 stops the loop. Positions must be ascending, because an earlier insert
		// shifts later indices.
		for(int ofs: positions)
			if(flow.size()<ofs-1)
				break;
			else
			{
				long start=System.currentTimeMillis();
				Log.d("Requesting native ad (info1="+advert.info1+" info2="+advert.info2+")");
				News news=NativeAds.load(this,advert.info1,advert.info2);
				long time=System.currentTimeMillis()-start;
				Log.d("Native ad "+(news!=null?"OK":"KO")+" ("+time+"ms)");
				if(news!=null)
				{
					// Inserted ads get ids 0, 1 and so on in insertion order.
					news.id=id++;
					flow.add(ofs-1,news);
				}
			}
		return true;
	}

	public void setNdefPushMessage(Uri uri)
	{
		NfcManager.setNdefPushMessage(this,uri);
	}

	public Uri getUri(Tag tag,News news)
	{
		// Builds a deep-link URI for the tag and news with source "beam".
		return DeepLinkActivity.getUri(this,tag,news,"beam");
	}


	@Override
	protected void onPause()
	{
		// Pauses the shown advert and cuts off speech while the activity is not in front.
		pauseAdvert();
		if(m_tts!=null)
			m_tts.stop();
		super.onPause();
	}

	/**
	 * The base subclass hook. On a return from background with auto-refresh on and no request in
	 * flight, it re-requests using the last advert list. Overrides must call it, or onResume
	 * throws.
	 */
	protected void onResume(boolean restart)
	{
		super.onResume();
		if(restart)
			if(m_autorefresh)
				if(m_running==null)
					setupAdvert(m_resourceId,m_adverts,m_keywords,m_autorefresh);
		m_called=true;
	}

	@Override
	protected void onDestroy()
	{
		// Passing null either queues an empty list behind a running request or clears the shown
		// advert. A running request is then aborted, and the abort replays the empty list and
		// clears everything.
		setupAdvert(m_resourceId,null,null,false);
		if(m_running!=null)
		{
			AdvertView adview=m_running;
			adview.detach();
			onAdvertAborted(adview);
		}
		if(m_tts!=null)
		{
			m_tts.shutdown();
			m_tts=null;
		}
		// Cancels a pending delayed task, such as a TagNav read from readNews.
		_postDelayed(null,0);
		super.onDestroy();
	}

	@Override
	public void showDialog(Dialog dialog)
	{
		// List dialogs get the theme's list selector and no dividers.
		ListView lv=dialog instanceof AlertDialog?((AlertDialog)dialog).getListView():null;
		if(lv!=null)
		{
			lv.setSelector(ResourcesUtils.getDrawable(this,android.R.attr.listSelector));
			lv.setDivider(null);
		}
		super.showDialog(dialog);
		// After show, the parent of the custom view area loses its minimum height so short custom
		// content doesn't leave empty space.
		ViewGroup group=(ViewGroup)dialog.findViewById(android.R.id.custom);
		if(group!=null)
		{
			ViewGroup parent=(ViewGroup)group.getParent();
			parent.setMinimumHeight(0);
		}
	}

	public void showDialog(Dialog dialog,String name)
	{
		// Logs the dialog under name before showing it.
		Stats.onOpenDialog(name,false);
		showDialog(dialog);
	}

	public void showWebView(final String title,String url,View customView,String name)
	{
		// The web view takes all height left over by weight 1, and the optional customView sits
		// below it at its wrapped height.
		final WebView webview=new WebView(this);
		webview.setBackgroundColor(Color.WHITE);
		View view;
		if(customView!=null)
		{
			LinearLayout panel=new LinearLayout(this);
			panel.setOrientation(LinearLayout.VERTICAL);
			panel.addView(webview,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
			panel.addView(customView,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0));
			view=panel;
		}
		else
			view=webview;
		// Shows the refreshing label as title until the page finishes, then switches to title. The
		// close button's empty listener relies on AlertDialog dismissing on a button press.
		final AlertDialog dlg=new AlertDialog.Builder(this).setTitle(getString(R.string.pull_to_refresh_refreshing_label))
			.setView(view)
			.setNegativeButton(R.string.close,new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog,int whichButton)
				{
				}
			})
			.create();
		webview.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view,String url)
			{
				dlg.setTitle(title);
				super.onPageFinished(view,url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view,String url)
			{
				// Every link clicked inside the page goes to platformRequest instead, and
				// returning true keeps the web view on the first page.
				platformRequest(url);
				return true;
			}
		});
		showDialog(dlg,name);
		// The URL loads only after the dialog is shown.
		webview.loadUrl(url);
	}


	public void showMoods(News news)
	{
		// Requires the layout to have a ViewSlider whose current page has an R.id.rate view, which
		// anchors the popup.
		ViewSlider slider=(ViewSlider)findViewById(R.id.slider);
		View anchor=slider.getCurrentView().findViewById(R.id.rate);
		Stats.onOpenDialog("moods",false);
		new MoodsPopup(this).show(news,anchor);
	}

	public void onMoodsChanged()
	{
		// Moods reuse the font-size hook to refresh displayed content.
		onFontSizeChanged();
	}

	public void showComments(final News news,final NewsAdapter adapter)
	{
		// Offline shows an error. Online builds the comments URL, with provider name and title
		// URI-encoded, and refreshes the adapter's comments when the box is dismissed.
		if(!HttpClient.isConnected(this))
			showErrorMessage("Network connection error",false);
		else
		{
			String url=API.getUrl("comments");
			url+="?package_id="+API.getPackageId();
			url+="&region_id="+API.getRegionId();
			url+="&article_id="+news.id;
			url+="&provider_id="+news.provId;
			url+="&provider_name="+Uri.encode(news.provName);
			url+="&title="+Uri.encode(news.title);
			url+="&timestamp="+news.pubDate;
			FbCommentsBox dlg=new FbCommentsBox(this,url);
			dlg.setApplicationId(API.getString("facebook"));
			dlg.setUrl(news.shareLink);
			// Tablets get a 500 wide desktop box and phones a 300 wide mobile one, with 10 posts
			// each.
			dlg.setWidth(isTablet()?500:300);
			dlg.setNumPosts(10);
			dlg.setMobile(!isTablet());
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					adapter.updateComments(news);
				}
			});
			Stats.onOpenDialog("comments",false);
			dlg.show();
		}
	}

	public boolean canComment()
	{
		String url=API.getUrl("comments");
		return !url.equals("http://");
	}

	public boolean canComment(News news)
	{
		boolean result=false;
		if(canComment())
		{
			String old_domain=getResources().getString(R.string.old_app_domain);
			String domain=getResources().getString(R.string.app_domain);
			// Allowed only when the share link matches the old or current app domain and the
			// locale is not simplified Chinese.
			if(HttpUtils.match(news.shareLink,old_domain) || HttpUtils.match(news.shareLink,domain))
				if(!isChinese())
					result=true;
		}
		return result;
	}


	private ShareProvider m_activityProvider;
	private ShareActionProvider m_actionProvider;

	/**
	 * Both share providers are created once per activity. The action provider starts with a
	 * plain-text ACTION_SEND intent and reports choices to onShareTargetSelected.
	 */
	private ShareProvider getShareProvider()
	{
		if(m_activityProvider==null)
			m_activityProvider=new ShareProvider(this);
		return m_activityProvider;
	}

	private ShareActionProvider getShareActionProvider()
	{
		if(m_actionProvider==null)
		{
			m_actionProvider=new ShareActionProvider(this);
			m_actionProvider.setDefaultActionButtonVisibility(false);
			m_actionProvider.setActivityProvider(getShareProvider());
			m_actionProvider.setOnShareTargetSelectedListener(this);
			Intent share=new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			m_actionProvider.setShareIntent(share);
		}
		return m_actionProvider;
	}

	public void setShareData(News news)
	{
		// Sets the news to share and attaches the activity provider to the share action provider
		// again.
		getShareProvider().setData(news);
		getShareActionProvider().setActivityProvider(getShareProvider());
	}

	@Override
	public boolean onShareTargetSelected(ShareActionProvider provider,Intent intent)
	{
		// The share provider launches the chosen target itself, and true tells the action provider
		// not to launch it too.
		getShareProvider().startActivity(this,intent);
		return true;
	}


	public int dip(int value)
	{
		// Truncates, so 8 dp at density 1.5 is 12 px and at 2.625 is 21 px.
		return(int)(value *getResources().getDisplayMetrics().density);
	}

	/**
	 * For stateful icons, tints only the current frame. The icon counts as checked, and keeps its
	 * own colors, whenever its state differs from the empty unchecked set.
	 */
	private Drawable colorize(Drawable icon)
	{
		if(icon!=null)
		{
			Drawable base=icon;
			if(icon.isStateful())
				icon=icon.getCurrent();
			boolean checked=base.isStateful()?!Arrays.equals(base.getState(),STATE_UNCHECKED):false;
			if(!checked)
				icon.mutate().setColorFilter(m_color,PorterDuff.Mode.SRC_ATOP);
		}
		return icon;
	}

	/**
	 * Tints with m_color unless checked, mutating first so shared drawables stay untouched.
	 */
	private Drawable colorize(Drawable icon,boolean checked)
	{
		if(icon!=null && !checked)
			icon.mutate().setColorFilter(m_color,PorterDuff.Mode.SRC_ATOP);
		return icon;
	}

	public MenuItem addActionItem(Menu menu,int id,String text,Drawable icon)
	{
		// All items share group 1 and order 0, so the bar keeps insertion order.
		final int GROUP=1,ORDER=0;
		MenuItem item=menu.add(GROUP,id,ORDER,text);
		MenuItemCompat.setShowAsAction(item,MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		item.setIcon(colorize(icon));
		return item;
	}

	public MenuItem addCheckableActionItem(Menu menu,int id,String text,Drawable icon,boolean checked)
	{
		// The state must be set before addActionItem so colorize can see whether the icon is
		// checked.
		icon.setState(checked?STATE_CHECKED:STATE_UNCHECKED);
		return addActionItem(menu,id,text,icon);
	}

	public MenuItem addShareActionItem(Menu menu,int id,String text,Drawable icon)
	{
		MenuItem item=addActionItem(menu,id,text,icon);
		MenuItemCompat.setActionProvider(item,getShareActionProvider());
		// The overflow button reuses the tinted share icon.
		getShareActionProvider().setExpandActivityOverflowButtonDrawable(item.getIcon());
		return item;
	}

	protected void onCreateActionItems(Menu menu)
	{
		int size=ITEMS.size();
		for(int i=0;i<size;i++)
		{
			OptionsItem item=ITEMS.valueAt(i);
			// Hidden items are skipped. The item with the share id becomes the share provider,
			// stateful icons become checkable, and everything else is a plain action.
			if(item.visible)
				if(item.id==R.id.share)
					addShareActionItem(menu,item.id,item.label,item.icon);
				else
					if(item.checkable)
						addCheckableActionItem(menu,item.id,item.label,item.icon,item.checked);
					else
						addActionItem(menu,item.id,item.label,item.icon);
		}
	}

	public MenuItem addMenuItem(Menu menu,int id,int textId)
	{
		final int GROUP=1,ORDER=0;
		MenuItem item=menu.add(GROUP,id,ORDER,getString(textId));
		// Menu items built here always stay in the overflow menu and never show in the bar.
		MenuItemCompat.setShowAsAction(item,MenuItemCompat.SHOW_AS_ACTION_NEVER);
		return item;
	}

	public MenuItem addCheckableMenuItem(Menu menu,int id,int textId,boolean initialValue)
	{
		MenuItem item=addMenuItem(menu,id,textId);
		item.setCheckable(true);
		item.setChecked(initialValue);
		return item;
	}

	public SubMenu addSubMenu(Menu menu,int id,int textId)
	{
		final int GROUP=1,ORDER=0;
		SubMenu submenu=menu.addSubMenu(GROUP,id,ORDER,getString(textId));
		return submenu;
	}

	protected void onCreateMenuItems(Menu menu)
	{
	}

	public boolean hasOptionsMenuKey()
	{
		return ViewConfiguration.get(this).hasPermanentMenuKey();
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		// Before creation completes, the build is deferred to onPostCreate. Otherwise the menu is
		// kept so later tint changes can reach its icons.
		if(!isCreated())
			m_invalidateOptionsMenuNeeded=true;
		else
		{
			m_menu=menu;
			onCreateActionItems(menu);
		}
		return true;
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu)
	{
		if(!isCreated())
			m_invalidateOptionsMenuNeeded=true;
		else
		{
			// The menu is rebuilt from ITEMS on every prepare, so each invalidate reflects the
			// current labels, visibility and checked states.
			menu.clear();
			onCreateActionItems(menu);
			onCreateMenuItems(menu);
		}
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		// A click handled by onClick(int) invalidates the menu so a toggled checked state is
		// redrawn.
		if(onClick(item.getItemId()))
		{
			supportInvalidateOptionsMenu();
			result=true;
		}
		else
			result=super.onOptionsItemSelected(item);
		return result;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		// Builds the menu requested before creation. It runs before super so the flag is acted on
		// once creation is done.
		if(m_invalidateOptionsMenuNeeded)
			supportInvalidateOptionsMenu();
		super.onPostCreate(savedInstanceState);
	}

	protected boolean onClick(int id)
	{
		// Subclasses return true when they handled the id.
		return false;
	}

	@Override
	public final void onClick(View sender)
	{
		switch(sender.getId())
		{
			// The custom bar's up button navigates up; any other view id goes to onClick(int).
			case R.id.home_as_up:
				onNavigateUp();
				break;
			default:
				onClick(sender.getId());
				break;
		}
	}



	public void setCounters(boolean enabled)
	{
		int value=enabled?1:0;
		SharedPreferences.Editor editor=getSharedPreferences().edit();
		editor.putBoolean("newCounts",enabled);
		editor.apply();
		m_counters=value;
	}

	public boolean hasCounters()
	{
		// Counters are on by default.
		boolean counters=getSharedPreferences().getBoolean("newCounts",true);
		m_counters=counters?1:0;
		return m_counters!=0;
	}


	public void setMagEnabled(boolean enabled)
	{
		int value=enabled?1:0;
		SharedPreferences.Editor editor=getSharedPreferences().edit();
		editor.putBoolean("mag",enabled);
		editor.apply();
		m_mag=value;
	}

	public boolean isMagEnabled()
	{
		boolean mag;
		// Only tablets can enable it, and there the default is on; phones always get false.
		if(isTablet())
		{
			SharedPreferences prefs=getSharedPreferences();
			m_mag=prefs.getBoolean("mag",isTablet())?1:0;
			mag=m_mag!=0;
		}
		else
			mag=false;
		return mag;
	}


	public void setLinks(boolean enabled)
	{
		int value=enabled?1:0;
		SharedPreferences.Editor editor=getSharedPreferences().edit();
		editor.putBoolean("links",enabled);
		editor.apply();
		m_links=value;
		// Toggling links triggers a content refresh through onLinksChanged.
		onLinksChanged();
	}

	public boolean hasLinks()
	{
		boolean links=getSharedPreferences().getBoolean("links",true);
		m_links=links?1:0;
		return m_links!=0;
	}

	protected void onLinksChanged()
	{
		onFontSizeChanged();
	}


	public void setNightMode(boolean enabled)
	{
		// Child activities store the preference on their parent, since only a top-level activity
		// recreates.
		if(isChild())
			((BaseActivity)getParent()).setNightMode(enabled);
		else
		{
			int value=enabled?1:0;
			SharedPreferences.Editor editor=getSharedPreferences().edit();
			editor.putBoolean("night",enabled);
			editor.apply();
			m_night=value;
			onNightModeChanged();
		}
	}

	public boolean isNightMode()
	{
		boolean night=getSharedPreferences().getBoolean("night",false);
		m_night=night?1:0;
		// Records the value read so onRestart can tell whether it changed while the activity was
		// stopped.
		m_lastNight=m_night;
		return m_night!=0;
	}

	private int m_lastNight=-1;

	private boolean onNightModeChangedNeeded()
	{
		// Before the first isNightMode read, m_lastNight is -1 and no change is reported.
		return m_lastNight==-1?false:((m_lastNight!=0)!=isNightMode());
	}

	protected void onNightModeChanged()
	{
		if(!isChild())
			recreate();
	}


	public void setFontSize(int fontSize)
	{
		// Clamps to 14..22, so 30 becomes 22 and 10 becomes 14. The value is stored as a string
		// under "fontSize_".
		fontSize=Math.min(Math.max(MIN_FONT_SIZE,fontSize),MAX_FONT_SIZE);
		SharedPreferences.Editor editor=getSharedPreferences().edit();
		editor.putString("fontSize_",""+fontSize);
		editor.apply();
		m_fontSize=fontSize;
		onFontSizeChanged();
	}

	public int getFontSize()
	{
		SharedPreferences prefs=getSharedPreferences();
		int fontSize=prefs.getInt("fontSize",DEFAULT_FONT_SIZE);
		// The older int preference "fontSize" serves as the default for the string one, so a value
		// saved by the int key still applies.
		m_fontSize=Integer.parseInt(prefs.getString("fontSize_",""+fontSize));
		return m_fontSize;
	}

	protected void onFontSizeChanged()
	{
	}


	/**
	 * Adds value to a comma-separated list unless already present as a whole item. For example
	 * add("12,34","34") is unchanged, add("","5") is "5" and add("12","3") is "12,3".
	 */
	private static String add(String values,String value)
	{
		if(values.equals(value))
			return values;
		if(values.startsWith(value+","))
			return values;
		if(values.endsWith(","+value))
			return values;
		if(values.contains(","+value+","))
			return values;
		if(values.length()==0)
			return value;
		return values+","+value;
	}

	/**
	 * Removes one whole item, so remove("1,2,3","2") is "1,3", remove("5","5") is "" and
	 * remove("12","1") is unchanged.
	 */
	private static String remove(String values,String value)
	{
		if(values.equals(value))
			return "";
		if(values.startsWith(value+","))
			values=values.substring(value.length()+1);
		else
			if(values.endsWith(","+value))
				values=values.substring(0,values.length()-(value.length()+1));
			else
				if(values.contains(","+value+","))
					values=values.replace(","+value+",",",");
		return values;
	}

	private static boolean contains(String values,String value)
	{
		// Matches whole items only, so contains("12,34","2") is false.
		return values.equals(value) || values.startsWith(value+",") || values.endsWith(","+value) || values.contains(","+value+",");
	}

	public void setNotifications(Tag tag,boolean enabled)
	{
		SharedPreferences prefs=getSharedPreferences();
		SharedPreferences.Editor editor=prefs.edit();
		// Two special tag ids map to their own boolean preferences; any other tag is kept in the
		// "custom_news" id list.
		if(tag.id==-1015)
			editor.putBoolean("digest",enabled);
		else
			if(tag.id==-1003 || tag.id==API.getTagId(-1003))
				editor.putBoolean("breaking_news",enabled);
			else
			{
				String values=prefs.getString("custom_news","");
				editor.putString("custom_news",enabled?add(values,""+tag.id):remove(values,""+tag.id));
			}
		editor.apply();
		onNotificationsChanged();
	}

	public boolean hasNotifications(Tag tag)
	{
		SharedPreferences prefs=getSharedPreferences();
		boolean result;
		// The two special preferences default to on, while custom tags are off until added.
		if(tag.id==-1015)
			result=prefs.getBoolean("digest",true);
		else
			if(tag.id==-1003 || tag.id==API.getTagId(-1003))
				result=prefs.getBoolean("breaking_news",true);
			else
			{
				String values=prefs.getString("custom_news","");
				result=contains(values,""+tag.id);
			}
		return result;
	}

	protected void onNotificationsChanged()
	{
		// Restarts the notification schedule so it picks up the new settings.
		SplashActivity.startNotifications(this);
	}


	private TextToSpeech m_tts=null;

	/**
	 * The first call only creates the engine, and onInit calls speak again with the same text.
	 * Later calls stop current speech and switch language if needed; an unsupported language,
	 * signaled by a negative result, aborts with a toast.
	 */
	public void speak(final String text,final Locale locale)
	{
		if(m_tts!=null)
		{
			m_tts.stop();
			if(!locale.equals(m_tts.getLanguage()))
			{
				int result=m_tts.setLanguage(locale);
				if(result<0)
				{
					makeToast("Language not supported");
					return;
				}
			}
			// Below API 18 the length limit is 4000 characters; newer versions ask the engine.
			int MAX_LENGTH=4000;
			if(API_LEVEL>=18)
				MAX_LENGTH=TextToSpeech.getMaxSpeechInputLength();
			// Each blank-line-separated paragraph is spoken separately and cut to MAX_LENGTH-1
			// characters. The first paragraph flushes the queue and the rest are appended.
			String[] chunks=text.split("\n\n");
			for(int i=0;i<chunks.length;i++)
			{
				String chunk=chunks[i];
				if(chunk.length()>MAX_LENGTH)
					chunk=chunk.substring(0,MAX_LENGTH-1);
				int result=m_tts.speak(chunk,i==0?TextToSpeech.QUEUE_FLUSH:TextToSpeech.QUEUE_ADD,null);
				if(result!=TextToSpeech.SUCCESS)
				{
					// Stops at the first paragraph the engine rejects.
					makeToast("Unknown error");
					break;
				}
			}
		}
		else
			m_tts=new TextToSpeech(this,new TextToSpeech.OnInitListener()
			{
				@Override
				public void onInit(int status)
				{
					if(status!=TextToSpeech.SUCCESS)
						makeToast("Could not initialize speach engine");
					else
						speak(text,locale);
				}
			});
	}

	public void stop()
	{
		if(m_tts!=null)
			m_tts.stop();
	}

	public boolean isSpeaking()
	{
		return m_tts!=null?m_tts.isSpeaking():false;
	}


	public interface TagsObserver
	{
		public void onTagAdded(Tag tag);
		public void onTagUpdated(Tag tag);
		public void onTagRemoved(Tag tag);
		public void onTagsReset();
	}


	/**
	 * Static so every activity shares one favorites list and one set of observers. m_tags caches
	 * fake tags by id so repeated loads are merged into the same state.
	 */
	private static ArrayList<Tag> m_favorites;
	private static final HashSet<TagsObserver> m_observers=new HashSet<TagsObserver>();
	private static final SparseArray<Tag> m_tags=new SparseArray<Tag>();

	/**
	 * A full reset sorts favorites by name and reassigns every position and size, then notifies
	 * observers. A partial reset only fills in tags that have none. Fake favorites come first in
	 * the list.
	 */
	void resetFavorites(boolean fullReset)
	{

		if(fullReset)
			Collections.sort(getFavorites(),Tag.ORDER_BY_NAME);

		ArrayList<Tag> tags=getFavorites(true);

		// The saved-news fake tag takes part only while some news is saved.
		Tag tag=getFakeFavorite(-1002);
		if(isFakeFavorite(tag))
			tags.add(tag);

		setDefaultPositions(tags,fullReset);
		setDefaultSizes(tags,fullReset);

		if(fullReset)
			notifyTagsReset();
	}

	/**
	 * The loop counter always advances, so kept tags still take their slot. A tag that needs a
	 * default gets position -1 and _position set to its index in the list, and fake tags are saved
	 * at once.
	 */
	private void setDefaultPositions(ArrayList<Tag> tags,boolean fullReset)
	{
		int position=0;
		for(Tag tag: tags)
		{
			if(!fullReset)
				if(tag.position!=-1)
				{
					position++;
					continue;
				}
			tag.position=-1;
			tag._position=position;
			if(tag.isFake())
				saveFakeFavorite(tag);
			position++;
		}
	}

	/**
	 * Tags keep existing sizes on a partial reset, but the counter still advances so defaults
	 * follow list order.
	 */
	private void setDefaultSizes(ArrayList<Tag> tags,boolean fullReset)
	{
		int[][] DEFAULT_SIZES;
		if(isLandscape())
			DEFAULT_SIZES=DEFAULT_LANDSCAPE_SIZES;
		else
			DEFAULT_SIZES=DEFAULT_PORTRAIT_SIZES;
		int N=DEFAULT_SIZES[0].length/2;

		int n=0;
		for(Tag tag: tags)
		{
			if(!fullReset)
				if(tag.width!=-1 && tag.height!=-1)
				{
					n++;
					continue;
				}
			// With N = 10, tags 0-9 use row 0 and tags 10-19 row 1. Because Java's -1 % 2 is -1,
			// the first ten map to row 0. Tags 20-29 use row 2, 30-39 row 1 again, and so on. j
			// selects the pair within the row.
			int i=n/N;
			i=(i-1)%(DEFAULT_SIZES.length-1)+1;
			int j=n%N;
			if(isTablet())
			{
				tag.width=DEFAULT_SIZES[i][j*2];
				tag.height=DEFAULT_SIZES[i][j*2+1];
			}
			else
			{
				// phones pack the portrait size in the high 16 bits and the landscape size in the low 16 bits
				tag.width=(DEFAULT_PORTRAIT_SIZES[i][j*2]<<16)|DEFAULT_LANDSCAPE_SIZES[i][j*2+1];
				tag.height=(DEFAULT_PORTRAIT_SIZES[i][j*2+1]<<16)|DEFAULT_LANDSCAPE_SIZES[i][j*2];
			}
			n++;
		}

	}

	/**
	 * When false, updateScanTag leaves the scan tags unchanged.
	 */
	private boolean m_update=true;
	public void setUpdateScanTag(boolean update){m_update=update;}

	/**
	 * Each scan tag is rebuilt from scratch as the sum of counts and the concatenation of flows of
	 * all aggregable favorites. The flow is sorted by id and passed to Tag.getFlow with 3.
	 */
	public void updateScanTag()
	{
		if(m_update)
		{
			for(int scanId: SCAN_IDS)
			{
				Tag scan=getFakeFavorite(scanId);
				scan.count=0;
				scan.newCount=0;
				scan.flow=new ArrayList<News>();
				scan.topIdx=0;
				scan.lastIdx=0;
				for(Tag tag: getFavorites())
					if(tag.isAggregable())
					{
						scan.count+=tag.count;
						scan.newCount+=tag.newCount;
						scan.flow.addAll(tag.flow);
						// Keeps whichever index has the larger magnitude, sign included, so -5
						// beats 3.
						scan.topIdx=Math.abs(tag.topIdx)>Math.abs(scan.topIdx)?tag.topIdx:scan.topIdx;
						scan.lastIdx=Math.abs(tag.lastIdx)>Math.abs(scan.lastIdx)?tag.lastIdx:scan.lastIdx;
					}
				Collections.sort(scan.flow,News.ORDER_BY_ID);
				scan.flow=Tag.getFlow(scan.flow,3);
			}
		}
	}

	private Tag loadFakeFavorite(int tagId)
	{
		return Database.loadFakeFavorite(this,tagId);
	}

	private void saveFakeFavorite(Tag tag)
	{
		Database.saveFakeFavorite(this,tag);
	}

	private void setFakeFavorite(int tagId,boolean on)
	{
		Database.setFakeFavorite(this,tagId,on);
	}

	private boolean isFakeFavorite(int tagId)
	{
		return Database.isFakeFavorite(this,tagId);
	}

	/**
	 * The locale the fake-tag cache was filled under. A change empties the cache, and the tags are
	 * then rebuilt from the database.
	 */
	private static Locale LOCALE=null;

	public static void clearFakeFavorites()
	{
		m_tags.clear();
	}

	/**
	 * Loads fake favorites from the database, merges each with its cached copy via Tag.updateTag,
	 * and caches any tag seen for the first time.
	 */
	public ArrayList<Tag> getFakeFavorites()
	{
		if(!Locale.getDefault().equals(LOCALE))
		{
			clearFakeFavorites();
			LOCALE=Locale.getDefault();
		}
		ArrayList<Tag> tags=Database.loadFakeFavorites(this);
		for(Tag tag: tags)
		{
			Tag favorite=m_tags.get(tag.id);
			if(favorite==null)
				m_tags.put(tag.id,tag);
			else
				tag=Tag.updateTag(favorite,tag);
			tags.set(tags.indexOf(tag),tag);
		}
		return tags;
	}

	public Tag getFakeFavorite(int tagId)
	{
		// Always reads the database. The saved-news tag also gets its flow built from the saved
		// news.
		Tag tag=loadFakeFavorite(tagId);
		Tag favorite=m_tags.get(tag.id);
		if(favorite==null)
			m_tags.put(tag.id,tag);
		else
			tag=Tag.updateTag(favorite,tag);
		if(tagId==-1002)
			tag.flow=Tag.getFlow(getSavedNews(),3);
		return tag;
	}

	public boolean isFakeFavorite(Tag tag)
	{
		boolean result;
		// Regular tags are never fake favorites. The saved-news tag counts only while something is
		// saved, and the rest follow their database flag.
		if(!tag.isFake())
			result=false;
		else
			if(tag.id==-1002)
				result=getSavedNews().size()>0;
			else
				result=isFakeFavorite(tag.id);
		return result;
	}

	public boolean addFakeFavorite(Tag tag)
	{
		boolean result;
		if(!tag.isFake())
			result=false;
		else
		{
			// The database flag, cache and stored tag are all written before observers are told
			// and the server is updated.
			setFakeFavorite(tag.id,true);
			m_tags.put(tag.id,tag);
			saveFakeFavorite(tag);
			notifyTagAdded(tag);
			API.addTag(this,tag);
			result=true;
		}
		return result;
	}

	public boolean updateFakeFavorite(Tag tag)
	{
		boolean result;
		if(!tag.isFake())
			result=false;
		else
		{
			// Merges the incoming tag with the current stored state through Tag.updateTag before
			// caching and saving.
			Tag favorite=getFakeFavorite(tag.id);
			tag=Tag.updateTag(tag,favorite);
			m_tags.put(tag.id,tag);
			saveFakeFavorite(tag);
			notifyTagUpdated(tag);
			result=true;
		}
		return result;
	}

	public boolean removeFakeFavorite(Tag tag)
	{
		boolean result=false;
		if(tag.isFake())
		{
			setFakeFavorite(tag.id,false);
			notifyTagRemoved(tag);
			API.removeTag(this,tag);
			result=true;
		}
		return result;
	}

	/**
	 * Writes whatever the favorites list holds when it runs, not a snapshot.
	 */
	private final Runnable SAVE_FAVORITES=new Runnable()
	{
		@Override
		public void run()
		{
			Database.saveFavorites(BaseActivity.this,getFavorites());
		}
	};

	private void Database_saveFavorites(Context context,ArrayList<Tag> tags)
	{
		// Drops a pending save and posts a new one, so several edits in a row end in a single
		// write of the current list.
		removeCallbacks(SAVE_FAVORITES);
		post(SAVE_FAVORITES);
	}

	public static void clearFavorites(Context context)
	{
		// Also wipes the fake-tag cache and the stored favorites; the next getFavorites reloads
		// from the database.
		clearFakeFavorites();
		m_favorites=null;
		Database.saveFavorites(context,null);
	}

	public ArrayList<Tag> getFavorites()
	{
		// The first load also fills in missing positions and sizes through resetFavorites(false).
		if(m_favorites==null)
		{
			m_favorites=Database.loadFavorites(this);
			resetFavorites(false);
		}
		return m_favorites;
	}

	public ArrayList<Tag> getFavorites(boolean includeFakeFavorites)
	{
		ArrayList<Tag> result;
		if(!includeFakeFavorites)
			result=getFavorites();
		else
		{
			// Fake favorites come first, followed by the regular favorites.
			ArrayList<Tag> favorites=getFakeFavorites();
			favorites.addAll(getFavorites());
			result=favorites;
		}
		return result;
	}

	public Tag getFavorite(int tagId)
	{
		// Ids above -1000 are looked up in the regular list; lower ids go through getFakeFavorite.
		if(tagId>-1000)
		{
			for(Tag tag: getFavorites())
				if(tag.id==tagId)
					return tag;
			return(null);
		}
		else
			return getFakeFavorite(tagId);
	}

	public boolean isFavorite(Tag tag)
	{
		return tag.isFake()?isFakeFavorite(tag):getFavorites().contains(tag);
	}

	public boolean addFavorite(Tag tag)
	{
		boolean result;
		if(tag.isFake())
			result=addFakeFavorite(tag);
		else
		{
			// Returns false for a tag already present, as found by indexOf. getFavorites here also
			// makes sure m_favorites is loaded before it is used directly.
			if(getFavorites().indexOf(tag)!=-1)
				result=false;
			else
			{
				m_favorites.add(tag);

				notifyTagAdded(tag);
				API.addTag(this,tag);
				Database_saveFavorites(this,m_favorites);
				result=true;
			}
		}
		return result;
	}

	public boolean updateFavorite(Tag tag)
	{
		boolean result;
		if(tag.isFake())
			result=updateFakeFavorite(tag);
		else
		{
			int idx=getFavorites().indexOf(tag);
			if(idx==-1)
				result=false;
			else
			{
				Tag favorite=m_favorites.get(idx);
				// Merges the incoming tag with the stored one through Tag.updateTag and stores the
				// result in place.
				tag=Tag.updateTag(tag,favorite);
				m_favorites.set(idx,tag);
				notifyTagUpdated(tag);
				Database_saveFavorites(this,m_favorites);
				result=true;
			}
		}
		return result;
	}

	public boolean removeFavorite(Tag tag)
	{
		boolean result;
		if(tag.isFake())
			result=removeFakeFavorite(tag);
		else
		{
			int idx=getFavorites().indexOf(tag);
			if(idx==-1)
				result=false;
			else
			{
				// The removed list element, not the argument, is what observers and the server
				// receive.
				tag=m_favorites.remove(idx);
				notifyTagRemoved(tag);
				API.removeTag(this,tag);
				Database_saveFavorites(this,m_favorites);
				result=true;
			}
		}
		return result;
	}


	public interface NewsObserver
	{
		public void onNewsSaved(News news);
		public void onNewsDeleted(News news);
		public void onNewsRated(News news,int mood);
		public void onNewsUnrated(News news,int mood);
	}


	/**
	 * Static and shared like favorites. Saved news also feeds the fake tag -1002.
	 */
	private static ArrayList<News> m_savedNews;
	private static final HashSet<NewsObserver> m_observers2=new HashSet<NewsObserver>();

	public static void clearSavedNews(Context context)
	{
		m_savedNews=null;
		Database.saveNews(context,null);
	}

	public ArrayList<News> getSavedNews()
	{
		if(m_savedNews==null)
			m_savedNews=Database.loadNews(this);
		return m_savedNews;
	}

	public ArrayList<Tag> getSavedNewsTags()
	{
		// Every distinct tag of the saved news, sorted by Tag.ORDER_BY_WEIGHT.
		ArrayList<Tag> tags=new ArrayList<Tag>();
		for(News news: getSavedNews())
			for(Tag tag: news.tags)
				if(tags.contains(tag)==false)
					tags.add(tag);
		Collections.sort(tags,Tag.ORDER_BY_WEIGHT);
		return tags;
	}

	public boolean isSavedNews(News news)
	{
		return getSavedNews().contains(news);
	}

	public boolean saveNews(News news)
	{
		boolean result=false;
		if(getSavedNews().indexOf(news)==-1)
		{
			// Stores a copy with editorial type, ratings and rate counters reset, so later edits
			// to the shown news don't reach the saved list. The list is then kept in date order.
			news=(News)ParcelableUtils.clone(news);
			news.editoType=0;
			news.ratings=0;
			news.rates=new int[16];
			m_savedNews.add(news);
			Collections.sort(m_savedNews,News.ORDER_BY_DATE);
			notifyNewsSaved(news);
			Tag tag=getFakeFavorite(-1002);
			// The first saved news makes the saved-news tag appear for observers; later saves only
			// update it.
			if(m_savedNews.size()==1)
				notifyTagAdded(tag);
			else
				notifyTagUpdated(tag);
			Database.saveNews(this,m_savedNews);
			result=true;
		}
		return result;
	}

	public boolean deleteNews(News news)
	{
		boolean result;
		ArrayList<News> news_=getSavedNews();
		int idx=news_.indexOf(news);
		if(idx==-1)
			result=false;
		else
		{
			m_savedNews.remove(idx);
			notifyNewsDeleted(news);
			Tag tag=getFakeFavorite(-1002);
			// Removing the last saved news removes the tag for observers.
			if(m_savedNews.size()==0)
				notifyTagRemoved(tag);
			else
				notifyTagUpdated(tag);
			Database.saveNews(this,m_savedNews);
			result=true;
		}
		return result;
	}

	public void deleteAllNews()
	{
		ArrayList<News> news=getSavedNews();
		news.clear();
		Tag tag=getFakeFavorite(-1002);
		// Observers are told the saved-news tag is removed even when the list was already empty.
		notifyTagRemoved(tag);
		Database.saveNews(this,m_savedNews);
	}


	/**
	 * Carries one replaceable delayed task, tracked in m_lastMessage.
	 */
	private final Handler m_handler=new Handler();

	/**
	 * Cancels the previous task, then schedules r when it is non-null. Passing null only cancels.
	 */
	private void _postDelayed(Runnable r,long delayMillis)
	{
		if(m_lastMessage!=null)
		{
			m_handler.removeCallbacks(m_lastMessage);
			m_lastMessage=null;
		}
		if(r!=null)
		{
			m_handler.postDelayed(r,delayMillis);
			m_lastMessage=r;
		}
	}


	/**
	 * Static map from news id to flag bits, loaded once and then shared.
	 */
	private static SparseIntArray m_flags;

	public static void clearNewsFlags(Context context)
	{
		m_flags=null;
		Database.saveNewsFlags(context,null,0);
	}

	private SparseIntArray getNewsFlags()
	{
		if(m_flags==null)
			m_flags=Database.loadNewsFlags(this);
		return m_flags;
	}

	private int getNewsFlag(int newsId)
	{
		return getNewsFlags().get(newsId,0);
	}

	private void setNewsFlag(int newsId,int flag)
	{
		getNewsFlags().put(newsId,flag);
		// Every change is written back to the database with a limit of 1000.
		Database.saveNewsFlags(this,m_flags,1000);
	}

	// bit 0 marks a read news, bits 2-5 hold its mood rate
	private static final int NEWS_READ_FLAG=1<<0;
	private static final int NEWS_RATE_SHIFT=2;
	private static final int NEWS_RATE_MASK=0xF<<NEWS_RATE_SHIFT;

	public void readNews(final News news)
	{
		int flag=getNewsFlag(news.id);
		// Sets the read bit and keeps any rate bits.
		flag|=NEWS_READ_FLAG;
		setNewsFlag(news.id,flag);

		if(TagNav.isEnabled(this))
		{
			final News newsToRead=news;
			// The TagNav read is sent after 3 s. Reading another news within that time cancels the
			// earlier report, so only the last news stays on screen long enough to be sent.
			_postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					TagNav.read(BaseActivity.this,newsToRead);
				}
			},3000);
		}
	}

	public boolean isReadNews(News news)
	{
		int flag=getNewsFlag(news.id);
		return(flag&NEWS_READ_FLAG)!=0;
	}

	/**
	 * Expects rate from 1 to 15: 0 would index rates at -1, and the 4-bit field holds at most 15.
	 * For rate 3 on a read news the flag becomes 1 | 3<<2 = 13, and getNewsRate gives (13 & 60) >>
	 * 2 = 3.
	 */
	public void rateNews(News news,int rate)
	{
		news.ratings++;
		news.rates[rate-1]++;
		int flag=getNewsFlag(news.id);
		flag&=~NEWS_RATE_MASK;
		flag|=rate<<NEWS_RATE_SHIFT;
		setNewsFlag(news.id,flag);
		notifyNewsRated(news,rate);
		API.rateNews(this,news,rate);
		if(TagNav.isEnabled(this))
			TagNav.rate(this,news);
	}

	/**
	 * Clears only the rate bits, so the read bit survives.
	 */
	public void unrateNews(News news,int rate)
	{
		news.ratings--;
		news.rates[rate-1]--;
		int flag=getNewsFlag(news.id);
		flag&=~NEWS_RATE_MASK;
		setNewsFlag(news.id,flag);
		notifyNewsUnrated(news,rate);
		API.unrateNews(this,news,rate);
	}

	public int getNewsRate(News news)
	{
		int flag=getNewsFlag(news.id);
		return(flag&NEWS_RATE_MASK)>>NEWS_RATE_SHIFT;
	}

	public void shareNews(News news)
	{
		if(TagNav.isEnabled(this))
			TagNav.share(this,news);
	}

	public void pushNews(News news)
	{
		// The push page is opened through platformRequest with the package, region and news id
		// filled in.
		String url=String.format(PUSH_URL,API.getPackageId(),API.getRegionId(),news.id);
		platformRequest(url);
	}


	private static ArrayList<Provider> m_filter;

	/**
	 * Clears both the cached provider filter and its stored copy.
	 */
	public static void clearFilter(Context context)
	{
		m_filter=null;
		Database.saveFilter(context,null);
	}

	public ArrayList<Provider> getFilter()
	{
		if(m_filter==null)
			m_filter=Database.loadFilter(this);
		return m_filter;
	}

	public Provider getProvider(int provId)
	{
		for(Provider provider: getFilter())
			if(provider.id==provId)
				return provider;
		return null;
	}

	public boolean isFiltered(Provider provider)
	{
		// A provider not in the list is never filtered; a listed one returns its stored flag.
		int idx=getFilter().indexOf(provider);
		return idx==-1?false:m_filter.get(idx).filter;
	}

	/**
	 * Moves the provider to the end of the list with filter off and saves the list.
	 * unselectProvider does the same with filter on.
	 */
	public void selectProvider(Provider provider)
	{
		int idx=getFilter().indexOf(provider);
		if(idx!=-1)
			m_filter.remove(idx);
		provider.filter=false;
		m_filter.add(provider);
		Database.saveFilter(this,m_filter);
	}

	public void unselectProvider(Provider provider)
	{
		int idx=getFilter().indexOf(provider);
		if(idx!=-1)
			m_filter.remove(idx);
		provider.filter=true;
		m_filter.add(provider);
		Database.saveFilter(this,m_filter);
	}


	/**
	 * Observer sets are static and shared by all activities, and HashSet iteration order is
	 * unspecified, so observers mustn't rely on notification order.
	 */
	public void registerTagsObserver(TagsObserver observer)
	{
		m_observers.add(observer);
	}

	public void unregisterTagsObserver(TagsObserver observer)
	{
		m_observers.remove(observer);
	}

	private void notifyTagAdded(Tag tag)
	{
		// Scan tags are recomputed before observers run, so they see current totals.
		updateScanTag();
		for(TagsObserver observer: m_observers)
			observer.onTagAdded(tag);
	}

	private void notifyTagUpdated(Tag tag)
	{
		updateScanTag();
		for(TagsObserver observer: m_observers)
			observer.onTagUpdated(tag);
	}

	private void notifyTagRemoved(Tag tag)
	{
		updateScanTag();
		for(TagsObserver observer: m_observers)
			observer.onTagRemoved(tag);
	}

	private void notifyTagsReset()
	{
		for(TagsObserver observer: m_observers)
			observer.onTagsReset();
	}



	public void registerNewsObserver(NewsObserver observer)
	{
		m_observers2.add(observer);
	}

	public void unregisterNewsObserver(NewsObserver observer)
	{
		m_observers2.remove(observer);
	}

	private void notifyNewsSaved(News news)
	{
		for(NewsObserver observer: m_observers2)
			observer.onNewsSaved(news);
	}

	private void notifyNewsDeleted(News news)
	{
		for(NewsObserver observer: m_observers2)
			observer.onNewsDeleted(news);
	}

	private void notifyNewsRated(News news,int mood)
	{
		for(NewsObserver observer: m_observers2)
			observer.onNewsRated(news,mood);
	}

	private void notifyNewsUnrated(News news,int mood)
	{
		for(NewsObserver observer: m_observers2)
			observer.onNewsUnrated(news,mood);
	}



	static void onApplicationTerminate(Context context)
	{
		// When the last activity stops, the profile is pushed to the server, but only with TagNav
		// on and an account connected.
		if(TagNav.isEnabled(context))
			if(AccountManager.isConnected(context))
				API.updateProfile(context);
	}


	private class FontsAdapter extends DialogAdapter<String>
	{
		public FontsAdapter(Context context,ArrayList<String> items)
		{
			super(context,android.R.layout.select_dialog_singlechoice,items);
		}

		@Override
		protected void populateView(int resId,View view,int position,String text)
		{
			// Row n shows its label at size 14+2n and is checked when that matches the current
			// font size.
			int fontSize=MIN_FONT_SIZE+2*position;
			boolean checked=fontSize==getFontSize();
			CheckedTextView tv=(CheckedTextView)view;
			tv.setTextSize(fontSize);
			tv.setText(text);
			tv.setChecked(checked);
		}
	}

	private class LinksAdapter extends DialogAdapter<Link>
	{
		public LinksAdapter(Context context,ArrayList<Link> items)
		{
			super(context,R.layout.activity_item,items);
		}

		@Override
		protected void populateView(int resId,View view,Link link)
		{
			ImageView icon=(ImageView)view.findViewById(R.id.icon);
			// Each link row shows the icon for its link id and its title.
			icon.setImageResource(Link.getLinkIconId(link.id));
			TextView label=(TextView)view.findViewById(R.id.label);
			label.setText(link.title);
		}
	}

	public void showExtend(final Tag tag)
	{
		// Lists the tag's links; choosing one logs it with Stats and opens its URL through
		// platformRequest.
		final ArrayList<Link> links=API.getLinks(this,tag);
		showDialog(
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.dialog_extend_title,tag.name))
			.setAdapter(new LinksAdapter(this,links),new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int which)
					{
						Link link=links.get(which);
						Stats.onOpenLink(tag,link);
						platformRequest(link.url);
					}
				}
			)
			.create()
		,"extend");
	}

	public void showFontChooser()
	{
		ArrayList<String> fonts=new ArrayList<String>();
		for(String font: getResources().getStringArray(R.array.font_size_entries))
			fonts.add(font);
		showDialog(
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.dialog_fonts_title))
			.setAdapter(new FontsAdapter(this,fonts),new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int which)
					{
						// Dialog row 2 gives 14+2*2 = 18. Picking the current size does nothing,
						// so no refresh is triggered.
						int fontSize=MIN_FONT_SIZE+2*which;
						if(fontSize!=getFontSize())
							setFontSize(fontSize);
					}
				}
			)
			.create()
		);
	}
}

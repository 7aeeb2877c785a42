/*
 * Base class for the app's screens that wraps the activity lifecycle and passes launch arguments
 * between screens. makeIntent writes arguments as extras named arg0, arg1 and so on, and
 * parseIntent reads them back into the array handed to the subclass's onCreate(Bundle, Object[])
 * or onRestart. setDialogContentView can show the whole UI inside a Dialog; from then on
 * findViewById and getContentView search that layout instead of the window. A layout listener
 * saves the visible content frame for each orientation, in static fields and in shared
 * preferences, for getWindowRect to read. Result listeners, the "pending" saved-state flag and
 * several message-dialog helpers complete the class.
 */
package android.ext.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.ext.content.res.ResourcesUtils;
import android.ext.os.ParcelableReference;
import android.ext.os.StrictMode;
import android.ext.preference.Preferences;
import android.ext.util.Config;
import android.ext.util.Log;
import android.ext.widget.WebTextView;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.solvarex.sportsrep.R;

import java.util.ArrayList;

public abstract class Activity extends ActionBarActivity {
	private static final boolean DEBUG = false;
	
	/**
	 * Stored in place of a null argument, because a null extra reads back like a missing key and
	 * would end parseIntent's loop early; parseIntent turns it back into null.
	 */
	private static final String NULL = "NULL";
	
	public static final int API_LEVEL = Config.API_LEVEL;
	
	/**
	 * Last known content frame for each orientation, shared by every instance; filled by the
	 * layout listener in initWindowRect or lazily by getWindowRect.
	 */
	private static final Rect RECT_LAND = new Rect();
	private static final Rect RECT_PORT = new Rect();
	
	/**
	 * The view that held android.R.id.content when creation began, so clearContentView can give it
	 * that id back.
	 */
	private View m_content;
	/**
	 * When non-null the activity is in dialog mode: findViewById and getContentView look inside
	 * this view.
	 */
	private View m_dlgView;
	private Dialog m_dlg;
	private boolean m_dlgTitle;
	/**
	 * Requested dialog size after the large-screen width adjustment but before updateLayoutParams,
	 * kept so a configuration change can convert from these values again.
	 */
	private int m_dlgWidth, m_dlgHeight;
	
	/**
	 * Transition animation resources; 0 means none. The start pair is used once in onStart and the
	 * stop pair once in finish.
	 */
	private int m_startExitAnim = 0;
	private int m_startEnterAnim = 0;
	private int m_stopExitAnim = 0;
	private int m_stopEnterAnim = 0;
	/**
	 * m_created stays false while the subclass's onCreate runs and on the restarted-for-result
	 * path, so isCreated is false in both cases.
	 */
	private boolean m_created = false, m_paused = false, m_destroyed = false;
	/**
	 * Last global visible rect of the decor view; the layout listener does its work only when this
	 * changes.
	 */
	private final Rect RECT = new Rect();
	/**
	 * Set by getPreferences(); once true, every onPause writes preferences through
	 * onSavePreferences.
	 */
	private boolean m_saveOnExit = false;
	
	/**
	 * Registered result listeners; a non-empty list is saved as the "pending" flag in
	 * onSaveInstanceState.
	 */
	private final ArrayList<OnActivityResultListener> m_listeners = new ArrayList<OnActivityResultListener>();

	@Override
    protected final void onCreate(Bundle state){
		Log.d(">>>>>>>>>>>>>> " + getClass().getName() + " START <<<<<<<<<<<<<<");
		
		StrictMode.setPolicy(2);
		
        // Runs before super.onCreate so a subclass can set its theme or request window features
        // first.
        onPreCreate();

		// Captured before super.onCreate, while findViewById still searches the window because no
		// dialog view is set.
		saveContentView();
		
        try{
			super.onCreate(state);
		}
		catch(IllegalStateException e){
		}

        Application.onActivityCreate(this);
		
		m_destroyed = false;
		if(isRestartedForResult(state)){
			// Restored with a pending result while activities are not kept: the subclass's
			// onCreate is skipped, and the error dialog from isRestartedForResult finishes the
			// activity when dismissed.
			setTitle(null);
		}
		else{
        	// try to parse arguments and intent
			Object[] args = parseIntent(getIntent());
        	if(args != null){
        		// An IllegalStateException from the subclass marks the activity destroyed, so
        		// isCreated returns false and dispatchTouchEvent drops touches.
        		m_created = false;
        		try{
					onCreate(state, args);
				}
				catch(IllegalStateException e){
					m_destroyed = true;
				}
        		m_created = true;
			}
        	else finish();
			
			initWindowRect();
		}
    }

    @Override
    protected void onPause(){
		// Only runs once getPreferences() has been called; apply() writes in the background.
		if(m_saveOnExit){
        	SharedPreferences.Editor editor = getPreferences().edit();
        	onSavePreferences(editor);
        	editor.apply();
		}
		
        super.onPause();
        Application.onActivityPause(this);
        
        m_paused = true;
    }
    
    @Override
    protected void onResume(){
        // m_paused is true only after an onPause, so the first resume after creation skips this
        // call.
        if(m_paused) ParcelableReference.clearContext(this);
        
        super.onResume();
        Application.onActivityResume(this);
        
        m_paused = false;
    }

    @Override
    protected void onDestroy(){
		Log.d(">>>>>>>>>>>>>> " + getClass().getName() + " DESTROY <<<<<<<<<<<<<<");
		if(m_dlg != null){
			// The listener is removed first so this dismissal does not call finish on an activity
			// that is being destroyed.
			m_dlg.setOnDismissListener(null);
			m_dlg.dismiss();
			m_dlg = null;
		}
        ParcelableReference.clearContext(this);
    	
		super.onDestroy();
        Application.onActivityDestroy(this);
        m_destroyed = true;

		// Runs after super.onDestroy so the content-id swap and view removal happen on the final
		// view tree.
		clearContentView();
		
		WebTextView.cleanup();
    }
    
    public boolean isCreated(){
    	// True only after the subclass's onCreate returned normally and before onDestroy.
    	return m_created && !m_destroyed;
    }
    
    public boolean isPaused(){
    	return m_paused;
    }
    
    @Override
    public boolean isDestroyed(){
    	return m_destroyed;
    }

    /**
     * Subclass entry point; args holds the arg extras in order, with the null marker turned back
     * into null and ParcelableReference values unwrapped, and it is empty when there are none.
     */
    protected abstract void onCreate(Bundle state, Object[] args);
    /**
     * The default throws, so a subclass that can receive onNewIntent must override this.
     */
    protected void onRestart(Object[] args){
    	throw new UnsupportedOperationException();
    }
	
	@Override
	protected final void onNewIntent(Intent intent){
		// Set first so getIntent and getCallingActivity reflect the new launch.
		setIntent(intent);

		Log.d(">>>>>>>>>>>>>> " + getClass().getName() + " RESTART <<<<<<<<<<<<<<");
		
		// try to parse arguments and intent
		Object[] args = parseIntent(intent);
    	if(args != null) onRestart(args);
    	else finish();
	}
	
	protected void onPreCreate(){
	}

    @Override
    protected void onStart(){
        super.onStart();
        // The pair is keyed on the enter animation and cleared after use, so later onStart calls,
        // such as on returning from another screen, use default transitions.
        if(m_startEnterAnim != 0){
            overridePendingTransition(m_startEnterAnim, m_startExitAnim);
            m_startEnterAnim = 0;
	    }
    }
    
    @Override
    public void finish(){
        super.finish();
        // Applied after super.finish and keyed on the exit animation; cleared so a second finish
        // call uses no custom transition.
        if(m_stopExitAnim != 0){
            overridePendingTransition(m_stopEnterAnim, m_stopExitAnim);
            m_stopExitAnim = 0;
        }
    }
    
    @Override
	public void setTheme(int theme){
		super.setTheme(theme);

		// Re-reads the status bar colour and window background from the theme just set, so the
		// window matches it.
		setStatusBarColor(ResourcesUtils.getColor(this, android.R.attr.statusBarColor));
		setWindowBackground(ResourcesUtils.getDrawable(this, android.R.attr.windowBackground));
	}
	
	public void setStatusBarColor(int color){
		// Window.setStatusBarColor exists from API 21, so older devices ignore the call.
		if(API_LEVEL >= 21) getWindow().setStatusBarColor(color);
	}
	
	public void setNavigationBarColor(int color){
		if(API_LEVEL >= 21) getWindow().setNavigationBarColor(color);
	}

    /**
     * Each pair is given exit first, while overridePendingTransition takes enter first; onStart
     * and finish swap them back.
     */
    public void setWindowAnimations(int startExitAnim, int startEnterAnim, int stopExitAnim, int stopEnterAnim){
    	m_startExitAnim = startExitAnim;
    	m_startEnterAnim = startEnterAnim;
    	m_stopExitAnim = stopExitAnim;
    	m_stopEnterAnim = stopEnterAnim;
    }
	
	public void setWindowBackground(Drawable background){
		getWindow().setBackgroundDrawable(background);
    }
	
	public void setWindowDimAmount(float amount){
		// Outside multi-window the system dims behind the window; otherwise the background becomes
		// black with alpha 0xFF * amount, e.g. 0.5 gives 127.
		if(!isMultiWindow()){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.dimAmount = amount;
			getWindow().setAttributes(params);
		}
		else{
			ColorDrawable d = new ColorDrawable(0xFF000000);
			d.setAlpha((int)(0xFF * amount));
			setWindowBackground(d);
		}
	}
    
    public void setKeepScreenOn(boolean on){
    	getWindow().getDecorView().setKeepScreenOn(on);
    }
	
	public void setSystemUiVisibility(int visibility){
		getWindow().getDecorView().setSystemUiVisibility(visibility);
		// The hook receives the requested flags directly, not a value reported back by the system.
		onSystemUiVisibilityChange(visibility);
	}
	
	protected void onSystemUiVisibilityChange(int visibility){
	}
	
	@Override
    public boolean onNavigateUp(){
		// Up navigation only closes this screen; onSupportNavigateUp routes here too.
		finish();
        return true;
    }
	
	@Override
    public boolean onSupportNavigateUp(){
        return onNavigateUp();
    }
	
	public Toolbar getSupportToolbar(){
		// Goes through this class's findViewById, so in dialog mode it searches the dialog layout;
		// null when no such bar exists.
		return (Toolbar)findViewById(android.support.v7.appcompat.R.id.action_bar);
	}
	
	private void saveContentView(){
		m_content = findViewById(android.R.id.content);
	}
	
	/**
	 * In dialog mode the field is cleared first, so the lookups below search the window and not
	 * the dialog layout.
	 */
	private void clearContentView(){
		if(m_dlgView != null){
			m_dlgView = null;
		}
		
		if(m_content != null){
			View content = findViewById(android.R.id.content);
			// If another view has taken the content id, the ids are swapped back so the original
			// frame owns it again before being emptied.
			if(content != m_content){
				content.setId(View.NO_ID);
				m_content.setId(android.R.id.content);
			}
			m_content = null;
		}
		
		View content = findViewById(android.R.id.content);
		if(content instanceof ViewGroup){
			((ViewGroup)content).removeAllViews();
		}
	}
	
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
		// Once destroyed, or after a failed subclass onCreate, touches are reported as not
		// handled.
		return isDestroyed() ? false : super.dispatchTouchEvent(ev);
    }

    public View getContentView(){
		if(m_dlgView != null) return m_dlgView;
		View content = findViewById(android.R.id.content);
		// Returns the root of the layout given to setContentView, or null when the frame is
		// missing or empty.
		return (content instanceof ViewGroup) ? ((ViewGroup)content).getChildAt(0) : null;
	}
	
	@Override
	public View findViewById(int id){
		// Every lookup through this activity, including from the support library, searches the
		// dialog layout once one is set.
		return m_dlgView != null ? m_dlgView.findViewById(id) : super.findViewById(id);
	}
	
	private int dialogTheme(){
		TypedValue value = new TypedValue();
		// resourceId stays 0 when the attribute is not a resource reference, and Dialog treats
		// theme 0 as its default dialog theme.
		getTheme().resolveAttribute(android.R.attr.dialogTheme, value, true);
		return value.resourceId;
	}
	
	private int windowMinWidthMinor(){
		TypedValue value = new TypedValue();
		getResources().getValue(R.dimen.dialog_fixed_width_minor, value, true);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Both base and parent base are the screen width, so a % or %p fraction gives the same
		// pixels, e.g. 65% of 1080 px gives 702.
		return (int)value.getFraction(metrics.widthPixels, metrics.widthPixels);
	}
	
	private int windowMinWidthMajor(){
		TypedValue value = new TypedValue();
		getResources().getValue(R.dimen.dialog_fixed_width_major, value, true);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return (int)value.getFraction(metrics.widthPixels, metrics.widthPixels);
	}
	
	public void setDialogContentView(int view, int width, int height, boolean title){
		// Inflated without a parent, so the layout root's own size attributes are ignored and
		// width and height below apply instead.
		View layout = getLayoutInflater().inflate(view, null, false);
		setDialogContentView(layout, width, height, title);
	}
	
	public void setDialogContentView(View view, int width, int height, boolean title){
		m_dlgView = view;
		// On API 21+ large screens a wrap-content width becomes a fixed fraction of the screen
		// width, picked by orientation.
		if(API_LEVEL >= 21 && width == WindowManager.LayoutParams.WRAP_CONTENT
			&& isLarge()){
			width = isLandscape() ? windowMinWidthMajor() : windowMinWidthMinor();
		}
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
		m_dlgWidth = width;
		m_dlgHeight = height;
		m_dlgTitle = title;
		
		// Converts the stored request into the values the dialog window gets; the raw values stay
		// in m_dlgWidth and m_dlgHeight.
		updateLayoutParams(lp, title);
		
		if(m_dlg == null){
			m_dlg = new Dialog(this, dialogTheme());
			// The title choice must be made before setContentView, because the no-title feature
			// has to be requested before content is added.
			if(title) m_dlg.setTitle(getTitle());
			else m_dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_dlg.setContentView(m_dlgView, lp);
			m_dlg.setCancelable(true);
			m_dlg.setCanceledOnTouchOutside(true);
			// Copies the activity's soft input mode so the keyboard behaves as it would for the
			// full screen.
			m_dlg.getWindow().setSoftInputMode(getWindow().getAttributes().softInputMode);
			m_dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog){
					// Dismissing the dialog by back, an outside touch or code ends the activity,
					// because the dialog is its entire UI.
					Activity.this.finish();
				}
			});
			m_dlg.show();
		}
		else{
			// On later calls the title text is only set or cleared; the window feature chosen on
			// the first call stays.
			if(title) m_dlg.setTitle(getTitle());
			else m_dlg.setTitle(null);
			m_dlg.setContentView(m_dlgView, lp);
		}
	}
	
	/**
	 * Wrap-content fills the dialog window, match-parent becomes 90% of the screen, and pixel
	 * sizes pass unchanged; with a title the height shrinks again, e.g. 1920 px → 1728 → 1555
	 * after truncation.
	 */
	private void updateLayoutParams(ViewGroup.LayoutParams lp, boolean title){
		switch(lp.width){
			case WindowManager.LayoutParams.WRAP_CONTENT:
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				break;
			case WindowManager.LayoutParams.MATCH_PARENT:
				lp.width = (int)(getResources().getDisplayMetrics().widthPixels * 0.9f);
				break;
		}
		switch(lp.height){
			case WindowManager.LayoutParams.WRAP_CONTENT:
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;
				break;
			case WindowManager.LayoutParams.MATCH_PARENT:
				lp.height = (int)(getResources().getDisplayMetrics().heightPixels * 0.9f);
				if(title) lp.height *= 0.9f;
				break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		if(m_dlgView != null){
			// Reset to the stored request because lp already holds converted sizes; converting
			// again uses the new screen metrics.
			ViewGroup.LayoutParams lp = m_dlgView.getLayoutParams();
			lp.width = m_dlgWidth;
			lp.height = m_dlgHeight;
			updateLayoutParams(lp, m_dlgTitle);
			m_dlgView.invalidate();
		}
		
		// reapply the toolbar text appearances
		Toolbar toolbar = getSupportToolbar();
		if(toolbar != null){
			toolbar.setTitleTextAppearance(this, R.style.Widget_ActionBar_Title);
			toolbar.setSubtitleTextAppearance(this, R.style.Widget_ActionBar_Subtitle);
		}
		
		super.onConfigurationChanged(newConfig);
	}
	
	public String getAppName(){
		return getString(R.string.app_name);
	}
	
	public String getPublisherName(){
		return getString(R.string.app_publisher);
	}
	
	public String getAppVersion(){
		return getPackageInfo(this).versionName;
	}
	
	public boolean isTablet(){
		return Config.isTablet(this);
	}
	
	public boolean isLarge(){
		return Config.isLarge(this); 
	}
	
	public boolean isLandscape(){
		return Config.isLandscape(this);
	}
	
	/**
	 * Returns null when the package manager cannot find the component, so callers must check.
	 */
	public static ActivityInfo getActivityInfo(Activity activity){
        ActivityInfo info = null;
        try{
            info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        }
        catch(PackageManager.NameNotFoundException e){
        }
        return info;
    }
	
	/**
	 * Returns null when the lookup fails.
	 */
	public static ApplicationInfo getApplicationInfo(Context context){
        ApplicationInfo info = null;
        try{
            info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        }
        catch(PackageManager.NameNotFoundException e){
        }
        return info;
    }
    
    /**
     * Returns null when the lookup fails.
     */
    public static PackageInfo getPackageInfo(Context context){
        PackageInfo info = null;
        try{
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch(PackageManager.NameNotFoundException e){
        }
        return info;
    }
	
	protected boolean windowActionBar(){
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(R.attr.windowActionBar, value, true);
        // A boolean attribute resolves to non-zero data for true; if the attribute does not
        // resolve, data stays 0 and reads as false.
        return value.data != 0;
    }
	
	protected boolean windowActionBarOverlay(){
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(R.attr.windowActionBarOverlay, value, false);
        return value.data != 0;
    }
	
	private Rect loadRect(String key){
		SharedPreferences prefs = getSharedPreferences();
		// Only width and height are stored, so the rect always starts at 0,0; a missing key gives
		// 0 and an empty rect, which getWindowRect treats as unknown.
		int width = prefs.getInt(key + ".width", 0);
		int height = prefs.getInt(key + ".height", 0);
		return new Rect(0, 0, width, height);
	}
	
	private void saveRect(String key, Rect r){
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putInt(key + ".width", r.width());
		editor.putInt(key + ".height", r.height());
		editor.apply();
	}
	
	private void initWindowRect(){
        ViewTreeObserver observer = getWindow().getDecorView().getViewTreeObserver();
		// The listener stays attached to the decor view and runs on every global layout pass.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				Rect globalRect = new Rect();
				getWindow().getDecorView().getGlobalVisibleRect(globalRect);
				if(!globalRect.equals(RECT)){
					RECT.set(globalRect);
					
					// Fullscreen layouts are skipped so the saved frame only reflects windows with
					// system bars.
					if(!isFullscreen()){
						Rect rect = new Rect();
						getWindowVisibleDisplayFrame(rect);
						if(!rect.isEmpty()){
							boolean landscape = isLandscape();
							// The cache is static, so the first instance to see a new frame
							// updates it for every screen, and preferences are only written when
							// it changes.
							Rect R = landscape ? RECT_LAND : RECT_PORT;
							if(!R.equals(rect)){
								saveRect(landscape ? "land" : "port", rect);
								R.set(rect);
							}
						}
					}
				}
			}
		});
    }
	
	private void getWindowVisibleDisplayFrame(Rect r){
        // Uses super.findViewById to bypass the dialog redirect, so it always measures the
        // activity's content frame.
        View view = super.findViewById(android.R.id.content);
		r.set(0, 0, view.getWidth(), view.getHeight());
		// The frame minus padding, e.g. a 1080×1700 frame with 60 px top padding gives (0, 60,
		// 1080, 1700).
		r.left += view.getPaddingLeft();
		r.top += view.getPaddingTop();
		r.right -= view.getPaddingRight();
		r.bottom -= view.getPaddingBottom();
	}
	
	public Rect getWindowRect(){
		boolean landscape = isLandscape();
		// The returned Rect is the shared static cache itself, so callers must not modify it.
		Rect windowRect = landscape ? RECT_LAND : RECT_PORT;
		
		if(windowRect.isEmpty()){
			Rect rect = loadRect(landscape ? "land" : "port");
			windowRect.set(rect);
		}
		
		if(windowRect.isEmpty()){
			final DisplayMetrics metrics = getResources().getDisplayMetrics();
			final int statusBarHeight = getResources().getDimensionPixelSize(R.dimen.status_bar_height);
			// Fallback when nothing is known, not saved: e.g. 1080×1920 with a 72 px status bar
			// gives (0, 72, 1080, 1920).
			windowRect.set(0, statusBarHeight, metrics.widthPixels, metrics.heightPixels);
		}
		
		return windowRect;
	}
	
	public boolean isMultiWindow(){
		return false;
	}
	
	public boolean isFullscreen(){
		return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	@Override
	public void onLowMemory(){
		Log.w("Activity running low on memory!");
		Application.onLowMemory(this);
		
		super.onLowMemory();
	}
	
	@Override
	public final Object onRetainCustomNonConfigurationInstance(){
		// Final so subclasses use onRetainInstanceState, whose value comes back through
		// getRetainedInstanceState after a configuration change.
		return onRetainInstanceState();
	}
	
	protected Object onRetainInstanceState(){
		return null;
	}
	
	protected Object getRetainedInstanceState(){
		return getLastCustomNonConfigurationInstance();
	}
	
	public SharedPreferences getPreferences(){
		// Has a side effect: from now on onPause saves through onSavePreferences. These are the
		// activity-private preferences, unlike getSharedPreferences.
		m_saveOnExit = true;
		return getPreferences(MODE_PRIVATE);
	}
	
	public SharedPreferences getSharedPreferences(){
		return Preferences.getSharedPreferences(this);
	}
	
	public SharedPreferences getSharedPreferences(String name){
		return Preferences.getSharedPreferences(this, name);
	}
	
	protected void onSavePreferences(SharedPreferences.Editor editor){
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean result;
		switch (keyCode){
			case KeyEvent.KEYCODE_BACK:
				// Back and search are handled on key down, and onKeyUp consumes the matching up
				// event so the framework does not act on them a second time.
				onBackPressed();
				result = true;
				break;
			case KeyEvent.KEYCODE_SEARCH:
				onSearchPressed();
				result = true;
				break;
			default:{
				result = super.onKeyDown(keyCode, event);
			}
		}
		
		return result;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		boolean result;
		switch (keyCode){
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_SEARCH:
				result = true;
				break;
			default:
				result = super.onKeyUp(keyCode, event);
		}
		
		return result;
	}
	
	@Override
	public void onBackPressed(){
		finish();
	}
	
	public void onSearchPressed(){
	}

	/**
	 * Reads arg0, arg1, … until the first missing key, so keys after a gap are ignored. With no
	 * extras it returns an empty array, never null.
	 */
	private Object[] parseIntent(Intent intent){
		Bundle params = intent.getExtras();

        Object[] args = {};

        if(params != null){
            // read required and optional parameters
            for(int i = 0; ; i++){
                Object param = params.get("arg" + i);
                if(param == null) break;
                if(param.equals(NULL)) param = null;
                if(param instanceof ParcelableReference){
                    param = ((ParcelableReference)param).get();
                }

                // Grows the array by one per argument; e.g. arg0="x", arg1=the null marker gives
                // ["x", null].
                Object[] tmp = new Object[args.length + 1];
                System.arraycopy(args, 0, tmp, 0, args.length);
                tmp[args.length] = param;
                args = tmp;
            }
        }
		
		return args;
	}
	
	/**
	 * Integers, strings, booleans and Parcelables go in as they are; null becomes the marker; any
	 * other object is wrapped in a ParcelableReference tied to this activity.
	 */
	private Intent makeIntent(Class c, Object[] args){
		Intent intent = new Intent(this, c);
		
		// pass arguments
        if(args != null){
            for(int i = 0; i < args.length; i++){
                Object arg = args[i];
                if(arg == null) intent.putExtra("arg" + i, NULL);
                else if(arg instanceof Integer) intent.putExtra("arg" + i, (Integer)arg);
                else if(arg instanceof String) intent.putExtra("arg" + i, (String)arg);
                else if(arg instanceof Boolean) intent.putExtra("arg" + i, (Boolean)arg);
                else if(arg instanceof Parcelable) intent.putExtra("arg" + i, (Parcelable)arg);
                else intent.putExtra("arg" + i, new ParcelableReference(this, arg));
            }
        }
		
		return intent;
	}
	
	public void startActivity(Class c){
        // The cast passes no arguments at all rather than one null argument, which would be sent
        // as arg0.
        startActivity(c, (Object[])null);
    }
    
    public void startActivity(Class c, Object arg){
        startActivity(c, new Object[]{arg});
    }
	
	public void startActivity(Class c, Object... args){
		startActivity(c, args, 0);
	}
    
    public void startActivity(Class c, Object[] args, int flags){
        Intent intent = makeIntent(c, args);
        
        // 0x40000000 is a local flag here: when set, no "caller" extra is added, and it is cleared
        // before the remaining flags reach the intent.
        if((flags & 0x40000000) == 0){
        	// provide caller information
        	intent.putExtra("caller", getComponentName());
        }
		else flags &= ~0x40000000;
        
        // start activity
        if(flags != 0) intent.addFlags(flags);
        startActivity(intent);
    }
	
	@Override
	public ComponentName getCallingActivity(){
		// Reads the "caller" extra set by startActivity, so it is null for launches that did not
		// come through that method or that set the skip flag.
		return (ComponentName)getIntent().getParcelableExtra("caller");
	}
	
	public void navigateUpTo(Class c){
		navigateUpTo(c, null);
	}
	
	public void navigateUpTo(Class c, Object arg){
		ComponentName name = getCallingActivity();
		// If c launched this screen, finishing returns to it; otherwise c is started fresh,
		// without a caller extra, and this screen closes with the close animations.
		if(name != null && name.getClassName().equals(c.getName())){
			finish();
		}
		else{
			startActivity(c, arg != null ? new Object[]{arg} : null, 0x40000000);
			finish();
			overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
		int count = m_listeners.size();
        // Listeners run newest first; walking indices downward lets a listener remove itself
        // without skipping the ones still to run.
        for(int i = count - 1; i >= 0; i--){
			m_listeners.get(i).onActivityResult(requestCode, resultCode, data);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
    }
	
	public void addOnActivityResultListener(OnActivityResultListener l){
		m_listeners.add(l);
	}
	
	public void removeOnActivityResultListener(OnActivityResultListener l){
		m_listeners.remove(l);
	}
	
	public static interface OnActivityResultListener{
        public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
    }
	
	private boolean isRestartedForResult(Bundle state){
    	// "pending" is true when result listeners were registered at save time; with activities
    	// not kept, the awaited result cannot arrive, so the error is shown and normal creation is
    	// skipped.
    	if(state != null){
    		boolean pendingResult = state.getBoolean("pending", false);
    		if(pendingResult){
				if(isDontKeepActivitiesOptionEnabled()){
					showErrorMessage("Activity destroyed before getting result. Please uncheck the \"Don't keep activities\" developer option in your device settings.", true);
					return true;
				}
		    	
				Log.w("Activity destroyed before getting result");
    		}
    	}
    	return false;
	}
	
	@Override
    protected void onSaveInstanceState(Bundle state){
		super.onSaveInstanceState(state);
		// save pending request status
    	state.putBoolean("pending", m_listeners.size() > 0);
    }
	
	// Views
	
    public void post(Runnable action){
        // Runs on the UI thread through the decor view's queue.
        getWindow().getDecorView().post(action);
    }

    public void postDelayed(Runnable action, long delay){
        getWindow().getDecorView().postDelayed(action, delay);
    }
    
    public void removeCallbacks(Runnable action){
        getWindow().getDecorView().removeCallbacks(action);
    }
	
	public static void makeToast(Context context, CharSequence message){
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	
	public void makeToast(CharSequence message){
		makeToast(this, message);
	}
	
	public void showDialog(Dialog dialog){
		try{
			dialog.show();
		}
		catch(WindowManager.BadTokenException e){
			Log.w("Could not show Dialog", e);
		}
	}
	
	public void showConfirmationMessage(CharSequence message, final Runnable next){
		showConfirmationMessage(null, message, next);
	}
	
	public void showConfirmationMessage(CharSequence title, CharSequence message, final Runnable next){
		showConfirmationMessage(title, message, getText(android.R.string.ok), getText(android.R.string.cancel), next);
	}
	
	public void showConfirmationMessage(CharSequence title, CharSequence message, 
	CharSequence positiveButton, CharSequence negativeButton, final Runnable next){
		AlertDialog dlg = new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(positiveButton, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					// next runs only on the positive button; cancel, back or an outside touch do
					// nothing.
					if(next != null) next.run();
				}
			})
			.setNegativeButton(negativeButton, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					// do nothing
				}
			})
			.create();
		
		showDialog(dlg);
	}
	
	public void showInformationMessage(CharSequence message, final Runnable next){
		showInformationMessage(getText(R.string.dialog_info_title), message, next);
	}
	
	public void showInformationMessage(CharSequence title, CharSequence message, final Runnable next){
		showInformationMessage(title, message, getText(R.string.continue_), next);
	}
	
	public void showInformationMessage(CharSequence title, CharSequence message, CharSequence positiveButton, final Runnable next){
		AlertDialog dlg = new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(positiveButton, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					// do nothing
				}
			})
			.create();
		
		// next runs on any dismissal, whether by the button, back or an outside touch.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog){
				if(next != null) next.run();
			}
		});
		
		showDialog(dlg);
	}
	
	public void showWarningMessage(CharSequence message, final Runnable next){
		showWarningMessage(getText(R.string.dialog_warning_title), message, next);
	}
	
	public void showWarningMessage(CharSequence title, CharSequence message, final Runnable next){
		showWarningMessage(title, message, getText(R.string.continue_), next);
	}
	
	public void showWarningMessage(CharSequence title, CharSequence message, CharSequence positiveButton, final Runnable next){
		AlertDialog dlg = new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(positiveButton, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					// do nothing
				}
			})
			.create();
		
		// As with information messages, next runs on every dismissal.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog){
				if(next != null) next.run();
			}
		});
		
		showDialog(dlg);
	}

	public void showErrorMessage(CharSequence message, final boolean finish){
		showErrorMessage(getText(R.string.dialog_error_title), message, finish);
	}
	
	public void showErrorMessage(CharSequence title, CharSequence message, final boolean finish){
		showErrorMessage(title, message, getText(R.string.close), finish);
	}
	
	public void showErrorMessage(CharSequence title, CharSequence message, CharSequence positiveButton, final boolean finish){
		AlertDialog dlg = new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(positiveButton, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					// do nothing
				}
			})
			.create();
		
		// With finish true, any way of closing the dialog ends the activity.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog){
				if(finish) Activity.this.finish();
			}
		});
		
		showDialog(dlg);
	}
	
	private boolean isDontKeepActivitiesOptionEnabled(){
		boolean enabled;
		if(API_LEVEL >= 17){
			// The setting moved to Settings.Global in API 17; a missing value reads as 0, which
			// means disabled.
			enabled = android.provider.Settings.Global.getInt(getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1;
		}
		else enabled = android.provider.Settings.System.getInt(getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) == 1;
		
		return enabled;
	}
	
	// Services
	
	@Override
	public boolean bindService(Intent i, final ServiceConnection cnx, final int flags){
		boolean result = false;
		try{
			// Any failure is logged and reported as false, the same as a refused binding.
			result = super.bindService(i, cnx, flags);
		}
		catch(Exception e){ 
			Log.w(e);
		}
		return result;
	}
	
	@Override
	public void unbindService(ServiceConnection cnx){
		try{
			// Failures, such as unbinding a connection that is not bound, are logged and ignored.
			super.unbindService(cnx);
		}
		catch(Exception e){
			Log.w(e);
		}
	}
	
	@Override
	public void unregisterReceiver(BroadcastReceiver receiver){
		try{
			// Unregistering a receiver that was never registered is logged and ignored instead of
			// thrown.
			super.unregisterReceiver(receiver);
		}
		catch(Exception e){
			Log.w(e);
		}
	}
	
    public static void platformRequest(Context context, String url){
        try{
			Log.d("Performing platformRequest for URL: " + url);
            // Any failure, including no app handling the URL or a null URL, is logged and shown to
            // the user as a short toast.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
            context.startActivity(intent);
        }
        catch(Exception e){
			Log.e(e);
            makeToast(context, Log.getThrowableString(e));
        }
    }
    
    public void platformRequest(String url){
        platformRequest(this, url);
    }
}

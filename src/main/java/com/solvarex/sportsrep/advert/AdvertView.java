/*
 * Creates ad views by numeric network id through reflection and gives every subclass one request
 * lifecycle. A single request call runs load, and subclasses report back through notifySuccess or
 * notifyFailure. The first outcome reaches the listener once, on the UI thread or through the
 * view's handler. The state in m_result moves from unknown to loading to one final value, and for
 * interstitials a timer can claim the timeout result first. Views go into a parent with attach and
 * come out with detach, which also runs the subclass destroy hook. Interstitial show, hide and
 * close events reach the host activity through reflective calls.
 */
package com.solvarex.sportsrep.advert;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.ext.location.LocationManager;
import android.ext.support.ConfigurationCompat;
import android.ext.util.Config;
import android.ext.util.Log;
import android.location.Location;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

public abstract class AdvertView
{
    public static final boolean DEBUG = false;

    // <-- ########## Constants ############# -->
    public static final int MAX_KEYWORDS = 5;
    public static final int DISPLAY_TIMEOUT = 5000;
    /**
     * Milliseconds an interstitial request may stay pending before TIMEOUT is declared; other
     * types get no timer.
     */
    public static final int REQUEST_TIMEOUT = 5000;

    // <-- ########## Advert Id ############## -->
    public static final int MOCEAN = 27;
    /**
     * These ids are the keys of CLASSES below; an id with no entry makes every factory lookup
     * fail.
     */
    public static final int MOPUB = 17;
    public static final int INMOBI = 14;
    public static final int YOC = 39;
    public static final int LIGATUS = 44;
    public static final int GENERIC = 45;
    public static final int FACEBOOK = 46;
    public static final int ADMOB = 1;
    public static final int DFP = 40;
    public static final int AFS = 31;
    public static final int GUJ = 29;
    public static final int AMOBEE = 26;
    public static final int SMARTV2 = 25;

    // <-- ########## Advert Type ############## -->
    public static final int INTERSTITIAL = 0;
    public static final int BANNER = 1;
    public static final int RECTANGLE = 2;
    public static final int FULL_BANNER = 3;
    public static final int LEADERBOARD = 4;

    // <-- ########## Advert Test ############## -->
    public static final int TEST = 99;

    // <-- ########## Result ################ -->
    private static final int LOADING = -1;
    /**
     * UNKNOWN and LOADING are the only values at or below LOADING, so the notify methods and the
     * timeout treat both as still pending; SUCCESS, FAILURE and TIMEOUT are final.
     */
    private static final int UNKNOWN = -2;
    private static final int SUCCESS = 0;
    private static final int FAILURE = 1;
    private static final int TIMEOUT = 2;

    // <-- ########## Classes ################ -->
    private static final SparseArray<Class> CLASSES;
    /**
     * The factories look up constructors and a static method on these classes, so each class must
     * expose the signature that a given factory asks for.
     */
    static
    {
        // Classes-based advert management
        CLASSES = new SparseArray<Class>();

        CLASSES.put(MOCEAN, MoceanAdvertView.class);
        CLASSES.put(MOPUB, MoPubAdvertView.class);
        CLASSES.put(INMOBI, InMobiAdvertView.class);
        CLASSES.put(YOC, YocAdvertView.class);
        CLASSES.put(LIGATUS, LigatusAdvertView.class);
        CLASSES.put(GENERIC, GenericAdvertView.class);
        CLASSES.put(FACEBOOK, FacebookAdvertView.class);
        CLASSES.put(ADMOB, GoogleAdsAdvertView.AdMob.class);
        CLASSES.put(DFP, GoogleAdsAdvertView.DoubleClick.class);
        CLASSES.put(AFS, GoogleAdsAdvertView.SearchAds.class);
        CLASSES.put(GUJ, GuJAdvertView.class);
        // Two ids share one class here, so both create the same implementation.
        CLASSES.put(AMOBEE, GuJAdvertView.class);
        CLASSES.put(SMARTV2, SmartAdvertView.class);

        CLASSES.put(TEST, TestAdvertView.class);
    }

    // <-- ########## Static variables ###################################### -->
    
    private static Context m_context;

    // <-- ########## Instance variables ##################################### -->

    private Activity m_activity;
    private int m_id;
    private String m_name;
    private int m_type;

    private ArrayList<String> m_keywords;
    private int m_backgroundColor = -1;

    private Object m_tag;

    private AdvertListener m_listener;
    /**
     * Set when request starts; getRequestTime measures from it.
     */
    private long m_start = 0;

    /**
     * Bound to the looper of the thread that constructs the view, so posted tasks, the timeout and
     * runOnUiThread's fallback all run on that thread.
     */
    private final Handler m_handler = new Handler();
    /**
     * Starts as UNKNOWN, and request proceeds only from this value, which makes each view
     * single-use.
     */
    private int m_result = UNKNOWN;

    // <-- ########## Factory methods ######################################## -->

    public static AdvertView createAdvertView(Activity activity, int id, int type)
    {
        AdvertView adview;
        // Any failure here falls to the catch: an unknown id, a class without a public (Activity,
        // int) constructor, a throwing constructor, or a class that is not an AdvertView. So this
        // factory never returns null; for example, GENERIC maps to a class with only a Context
        // constructor and yields the fallback view.
        try
        {
            // Get advert view class
            Class clazz = CLASSES.get(id);
            if (clazz == null)
                throw new RuntimeException("Unknown advert ID " + id);

            // Get constructor and creates instance
            Constructor constructor = clazz.getConstructor(Activity.class, int.class);
            adview = (AdvertView)constructor.newInstance(activity, type);
        }
        catch (Throwable e)
        {
            Log.e(e);
            // The fallback has no widget and reports failure as soon as it is requested, so
            // callers still get the normal listener path.
            adview = new FakeAdvertView(activity, type);
        }
        return adview;
    }

    public static AffiliationAdvertView createAffiliationAdvertView(Context context, int id)
    {
        AffiliationAdvertView adview = null;
        // Unlike the other factory, a failure leaves adview null and callers must check for it;
        // FACEBOOK, for instance, fails here because its class has no single-Context constructor.
        try
        {
            // Get advert view class
            Class clazz = CLASSES.get(id);
            if (clazz == null)
                throw new RuntimeException("Unknown advert ID " + id);

            // Get constructor and creates instance
            Constructor constructor = clazz.getConstructor(Context.class);
            adview = (AffiliationAdvertView)constructor.newInstance(context);
        }
        catch (Throwable e)
        {
            Log.e(e);
        }
        return adview;
    }

    // <-- ########## Protected constructor ################################# -->

    protected AdvertView(Activity activity, int id, String name, int type)
    {
        // Init static
        if (m_context == null)
            m_context = activity.getApplicationContext();

        // Init instance
        m_activity = activity;

        // The static context is set only by the first view constructed. Later views reuse that
        // application context, and it, not the activity, is what getContext and getResources
        // return.
        m_id = id;
        m_name = name;
        m_type = type;
    }

    // <-- ########## Getters ################################################ -->

    public Context getContext()
    {
        return m_context;
    }

    public Activity getActivity()
    {
        return m_activity;
    }

    public Resources getResources()
    {
        return m_context.getResources();
    }

    public int getId()
    {
        return m_id;
    }

    public String getName()
    {
        return m_name;
    }

    public int getType()
    {
        return m_type;
    }

    public int getFullType()
    {
        // Populate actual type
        if (m_type == BANNER)
        {
            // BANNER is resolved by screen size: below large it stays BANNER, exactly large gives
            // FULL_BANNER, and anything larger gives LEADERBOARD. Every other type is returned
            // unchanged.
            int layoutSize = ConfigurationCompat.screenLayoutSize(getContext());
            if (layoutSize < Configuration.SCREENLAYOUT_SIZE_LARGE)
                return BANNER;
            if (layoutSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
                return FULL_BANNER;
            return LEADERBOARD;
        }
        return m_type;
    }

    public boolean isInterstitial()
    {
        return m_type == INTERSTITIAL;
    }

    public boolean isAutoclose()
    {
        // Fixed to true here; subclasses may override it.
        return true;
    }

    // <-- ########## Keywords management ################################### -->

    public void setKeywords(ArrayList<String> keywords)
    {
        m_keywords = keywords;
    }

    public ArrayList<String> getKeywords()
    {
        return m_keywords;
    }

    // <-- ########## Location management ################################### -->

    public Location getLocation()
    {
        return LocationManager.getLocation(getContext());
    }

    // <-- ########## Views management ###################################### -->

    public boolean isView()
    {
        // A view with no widget, such as the fallback, returns false here.
        return (getView() != null);
    }

    protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        // By default the ad spans the parent's width, wraps its own height and is centered.
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    }

    private ViewGroup.LayoutParams updateLayoutParams(ViewGroup parent, ViewGroup.LayoutParams lp)
    {
        // Correction for linear layout parents
        if (parent instanceof LinearLayout && lp instanceof FrameLayout.LayoutParams)
        {
            LinearLayout.LayoutParams _lp = new LinearLayout.LayoutParams((FrameLayout.LayoutParams)lp);
            _lp.gravity = ((FrameLayout.LayoutParams)lp).gravity;
            lp = _lp;
        }
        return lp;
    }

    public void attach(ViewGroup parent)
    {
        // An index of -1 appends the view after the parent's existing children.
        attach(parent, -1);
    }

    public void attach(ViewGroup parent, int index)
    {
        attach(parent, index, generateDefaultLayoutParams());
    }

    public void attach(ViewGroup parent, int index, ViewGroup.LayoutParams lp)
    {
        // Skipped when there is no widget or it already has a parent, so repeated attach calls add
        // it only once.
        if (getView() != null && getView().getParent() == null)
        {
            parent.addView(getView(), index, updateLayoutParams(parent, lp));
            getView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public void detach()
    {
        // Destroy
        try
        {
            // The subclass destroy runs inside a try, so a failing SDK teardown cannot stop the
            // view removal, timer cancellation and activity clearing that follow.
            destroy();
        }
        catch (Throwable e)
        {
            Log.e(e);
        }

        // Detach view from parent
        if (getView() != null && getView().getParent() != null)
        {
            ViewGroup parent = (ViewGroup)getView().getParent();
            parent.removeView(getView());
        }

        // Remove pending timeout
        m_handler.removeCallbacks(_TIMEOUT);

        // Void activity
        m_activity = null;
    }

    protected abstract View getView();

    // <-- ########## Life cycle ############################################# -->

    public void pause()
    {
    }

    public void resume()
    {
    }

    protected void destroy()
    {
    }

    public boolean isDestroyed()
    {
        // Becomes true once detach clears the activity; from then on the interstitial
        // notifications do nothing.
        return (m_activity == null);
    }

    // <-- ########## View management ######################################## -->

    public void setBackgroundColor(int color)
    {
        m_backgroundColor = color;
    }

    public int getBackgroundColor()
    {
        return m_backgroundColor;
    }

    public void setVisibility(int visibility)
    {
        if (getView() != null)
            getView().setVisibility(visibility);
    }

    public int getVisibility()
    {
        // A view with no widget reports GONE.
        return (getView() != null ? getView().getVisibility() : View.GONE);
    }

    // <-- ########## Tag management ######################################## -->

    public void setTag(Object tag)
    {
        m_tag = tag;
    }

    public Object getTag()
    {
        return m_tag;
    }

    // <-- ########## Advert loading ######################################## -->

    protected abstract void load(String adspaceId, String keywords);

    // <-- ########## API management ######################################## -->

    public void request(String adspaceId, String keywords)
    {
        // Only the first call proceeds. Any later call finds m_result no longer UNKNOWN, logs an
        // IllegalStateException and returns without notifying anyone.
        try
        {
            // Test counter
            if (m_result != UNKNOWN)
            {
                Log.e(new IllegalStateException("AdvertView request() method cannot be called twice."));
                return;
            }

            // Init result
            m_result = LOADING;
            // The start time is taken before load, so getRequestTime includes it. The interstitial
            // timer is posted after load returns, so a load that already notified synchronously,
            // as the fallback's does, leaves a timer that later finds a final result and does
            // nothing.
            m_start = System.currentTimeMillis();

            // Load advert
            load(adspaceId, keywords);

            // Program timeout
            if (isInterstitial())
                m_handler.postDelayed(_TIMEOUT, REQUEST_TIMEOUT);
        }
        catch (Throwable e)
        {
            // Call error
            Log.e(e);
            // An exception from load or from scheduling becomes an ordinary failure callback.
            notifyFailure();
        }
    }

    public int getRequestTime()
    {
        // Example: a success reported 1200 ms after request started gives 1200.
        return (int)(System.currentTimeMillis() - m_start);
    }

    protected void post(Runnable task)
    {
        m_handler.post(task);
    }

    protected void postDelayed(Runnable task, long delay)
    {
        m_handler.postDelayed(task, delay);
    }

    protected void runOnUiThread(Runnable task)
    {
        // Runs the task inline when already on the UI thread; otherwise it queues the task on
        // m_handler's thread.
        if (!Config.isOnUiThread())
            post(task);
        else
            task.run();
    }

    // <-- ########## Events management ##################################### -->

    private final Runnable _TIMEOUT = new Runnable()
    {
        @Override
        public void run()
        {
            // Acts only if nothing was reported within REQUEST_TIMEOUT; a success or failure that
            // arrives later sees TIMEOUT and is only logged.
            if (m_result <= LOADING)
            {
                // Declare timeout
                m_result = TIMEOUT;

                // Call error
                callFailure();
            }
        }
    };
    
    public boolean isTimeout()
    {
        return (m_result == TIMEOUT);
    }

    /**
     * m_listener is checked when the outcome is declared, and a listener that throws is logged
     * rather than propagated.
     */
    private void callSuccess()
    {
        // Test event listener
        if (m_listener != null)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        m_listener.onSuccess(AdvertView.this);
                    }
                    catch (Throwable e)
                    {
                        Log.e(e);
                    }
                }
            });
        }
    }

    private void callFailure()
    {
        // Test event listener
        if (m_listener != null)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        m_listener.onFailure(AdvertView.this);
                    }
                    catch (Throwable e)
                    {
                        Log.e(e);
                    }
                }
            });
        }
    }

    /**
     * Only the first outcome counts. Example: an interstitial that loads at 6000 ms was already
     * failed by the 5000 ms timer, so this call only logs. The timer is cancelled either way.
     */
    protected void notifySuccess()
    {
        // Test result
        if (m_result <= LOADING)
        {
            // Declare success
            m_result = SUCCESS;

            // Call success
            callSuccess();
        }
        else
        {
            Log.d("Advert OK (after timeout)");
        }

        // Remove all timeouts
        m_handler.removeCallbacks(_TIMEOUT);
    }

    /**
     * Mirrors notifySuccess: a failure after any final result, including a repeated failure, is
     * only logged.
     */
    protected void notifyFailure()
    {
        // Test result
        if (m_result <= LOADING)
        {
            // Declare failure
            m_result = FAILURE;

            // Call failure
            callFailure();
        }
        else
        {
            Log.d("Advert KO (after timeout)");
        }

        // Remove all timeouts
        m_handler.removeCallbacks(_TIMEOUT);
    }

    /**
     * Looks up a no-argument method declared directly on activityClass, since getDeclaredMethod
     * does not see inherited methods. It opens access to the method and calls it on the activity;
     * any reflection or invocation error is logged and swallowed.
     */
    private static void invoke(Activity activity, String methodName, Class activityClass)
    {
        try
        {
            Method method = activityClass.getDeclaredMethod(methodName);
            method.setAccessible(true);
            method.invoke(activity);
        }
        catch (Throwable e)
        {
            Log.e(e);
        }
    }

    /**
     * Calls the activity's onPause directly, outside the framework lifecycle, while an
     * interstitial covers it; notifyInterstitialHidden calls onResume to balance this.
     */
    protected void notifyInterstitialShown()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (m_activity != null)
                    invoke((Activity)m_activity, "onPause", Activity.class);
            }
        });
    }

    protected void notifyInterstitialHidden()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (m_activity != null)
                    invoke((Activity)m_activity, "onResume", Activity.class);
            }
        });
    }

    protected void notifyInterstitialClosed()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The lookup uses the activity's runtime class, so onInterstitialClosed is called
                // only when that exact class declares it; otherwise the error is logged.
                if (m_activity != null)
                    invoke((Activity)m_activity, "onInterstitialClosed", m_activity.getClass());
            }
        });
    }

    public void setListener(AdvertListener listener)
    {
        m_listener = listener;
    }

    // <-- ########## Default parameters ##################################### -->
    
    public static String[] getDefaultParams(int id, int type)
    {
        // Init result
        String[] params = new String[2];
        // The id's static getDefaultParams(String[], int) fills params[0] and params[1] and is
        // invoked with a null receiver. Example: FACEBOOK with BANNER sets its banner placement id
        // and a null second entry. On any failure the fallback leaves both entries null.
        try
        {
            // Get advert view class
            Class clazz = CLASSES.get(id);
            if (clazz == null)
                throw new RuntimeException("Unknown advert ID " + id);

            // Get method and call it
            Method method = clazz.getMethod("getDefaultParams", String[].class, int.class);
            method.invoke(null, params, type);
        }
        catch (Throwable e)
        {
            Log.e(e);
            FakeAdvertView.getDefaultParams(params, type);
        }
        return params;
    }
}

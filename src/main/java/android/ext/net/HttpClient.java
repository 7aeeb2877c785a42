package android.ext.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.ext.util.Config;
import android.ext.util.Log;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Http client implementation using GET and POST requests.
 */
public final class HttpClient
{
  private static final int CONNECTION_TIMEOUT = 10000;
  private static final int RETRY_TIMEOUT = 10000;
  private static final int READ_TIMEOUT = 30000;

  private static final int RETRY_DELAY = 1000;
  private static final int MAX_REDIRECTS = 5;

  private static ConnectivityManager m_manager = null;
  private static NetworkInfo m_active = null;

  private HttpClient()
  {
    // HttpClient is an utility class.
  }

  /**
   * Gets the connectivity manager for the given context and listen
   * for changes in active network to update in a cached active network info.
   * 
   * @param context The context.
   * @return The connectivity manager.
   */
  private static ConnectivityManager getConnectivityManager(Context context)
  {
    // The manager and its receiver are created once per process. The application context is used
    // so the receiver does not hold a shorter-lived context.
    if (m_manager == null && context != null)
    {
      context = context.getApplicationContext();
      
      m_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      
      IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
      BroadcastReceiver receiver = new BroadcastReceiver()
      {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
          // Runs on every connectivity change and refreshes the cache read by UI-thread callers.
          m_active = m_manager.getActiveNetworkInfo();
        }
        
      };
      
      context.registerReceiver(receiver, filter);
    }
    
    return (m_manager);
  }
  
  /**
   * Gets the current active network info.
   * 
   * @param context The context.
   * @return The active network info.
   */
  private static NetworkInfo getActiveNetworkInfo(Context context)
  {
    NetworkInfo active = m_active;
    
    // Off the UI thread, or before the manager exists, the service is queried directly. On the UI
    // thread the value cached by the broadcast receiver is used.
    if (m_manager == null || !Config.isOnUiThread())
    {
      // Query the connectivity manager when it is not yet initialized
      // or when not on the UI thread; otherwise use the cached info.
      active = getConnectivityManager(context).getActiveNetworkInfo();
    }
    
    return (active);
  }
  
  /**
   * Gets the name of the current active network.
   * 
   * @param context The context.
   * @param defValue The value to return if there is not an active connection.
   * @return The network name.
   */
  public static String getNetworkType(Context context, String defValue)
  {
    NetworkInfo active = getActiveNetworkInfo(context);
    if (active != null)
    {
      // Mobile networks report their subtype name; other networks report their type name.
      if (active.getType() == ConnectivityManager.TYPE_MOBILE)
      {
        defValue = active.getSubtypeName();
      }
      else
      {
        defValue = active.getTypeName();
      }
    }
    
    return (defValue);
  }

  /**
   * Tests if network connection with the server is opened.
   * 
   * @param context The context.
   * @return <code>true</code> if connected to an access point.
   */
  public static boolean isConnected(Context context)
  {
    NetworkInfo active = getActiveNetworkInfo(context);
    return (active != null && active.isConnected());
  }

  /**
   * Tests if a network connection with the server is pending.<br>
   * <i>This method requires <code>android.permission.ACCESS_NETWORK_STATE</code>
   * permission.</i>
   * 
   * @param context The context.
   * @return <code>true</code> if connecting.
   */
  public static boolean isConnecting(Context context)
  {
    boolean connecting = false;
    
    if (isConnected(context))
    {
      // Not in connecting state when connection is opened.
    }
    else
    {
      // Any network in the CONNECTING state counts, not only the active one.
      NetworkInfo[] networks = getConnectivityManager(context).getAllNetworkInfo();
      for (NetworkInfo info : networks)
      {
        if (info.getState() == NetworkInfo.State.CONNECTING)
        {
          connecting = true;
        }
      }
    }
    
    return (connecting);
  }

  /**
   * Tests if server is connected using 3G network.
   * 
   * @param context The context.
   * @return <code>true</code> if connected to a 3G network.
   */
  public static boolean is3G(Context context)
  {
    NetworkInfo active = getActiveNetworkInfo(context);
    return (active != null && active.isConnected() && active.getType() == ConnectivityManager.TYPE_MOBILE);
  }

  /**
   * Tests if server is connected using WIFI network.
   * 
   * @param context The context.
   * @return <code>true</code> if connected to a WIFI network.
   */
  public static boolean isWIFI(Context context)
  {
    boolean connected = false;
    
    NetworkInfo active = getActiveNetworkInfo(context);
    if (active != null && active.isConnected())
    {
      if (active.getType() == ConnectivityManager.TYPE_WIFI)
      {
        connected = true;
      }
    }
    
    return (connected);
  }

  /**
   * Ensure the network connection is opened, a retry may be performed if
   * network is in connecting state.
   * 
   * @param context The context.
   * @exception IOException thrown if network unavailable.
   */
  private static void ensureConnection(Context context) throws IOException
  {
    final long start = System.currentTimeMillis();
    // Polls every RETRY_DELAY ms until nothing is connecting. After more than RETRY_TIMEOUT ms
    // (10000 ms, about 11 polls) it throws. An interrupted sleep is ignored and polling goes on.
    while (isConnecting(context))
    {
      if (System.currentTimeMillis() - start > RETRY_TIMEOUT)
      {
        throw new ConnectException("Network connection timeout");
      }
      else
      {
        // Wait for network connection... 
      }
      
      Log.w("Network is connecting, retry...");
      try
      {
        Thread.sleep(RETRY_DELAY);
      }
      catch (Exception e)
      {
        // Ignored.
      }
    }
  }
  
  /**
   * Performs a GET http request for the given url.
   * 
   * @param context The context.
   * @param url The url.
   * @return The http connection.
   * @exception IOException thrown if aninput/output or connection error occurs.
   */
  public static HttpConnection doGet(Context context, String url) throws IOException
  {
    Log.d("Performing GET " + url);
    
    return (doRequest(context, null, url, null));
  }

  /**
   * Performs a http request for the given url. If there is no form,
   * a <code>GET</code> method is performed ; a <code>POST</code> method otherwise.
   * 
   * @param context The context.
   * @param url The url.
   * @param form Optional parameters (<i>may be <code>null</code>)</i> 
   * @return The http connection.
   * @exception IOException thrown if aninput/output or connection error occurs.
   */
  public static HttpConnection doPost(Context context, String url, Properties form) throws IOException
  {
    Log.d("Performing " + (form != null ? "POST" : "GET") + 
          " " + url);

    return (doRequest(context, null, url, form));
  }

  /**
   * Performs a http request with additional http headers.
   * 
   * @param context The context.
   * @param headers The http headers (<i>may be <code>null</code>)</i>
   * @param url The url.
   * @param form Optional parameters (<i>may be <code>null</code>)</i> 
   * @return The http connection.
   * @exception IOException thrown if aninput/output or connection error occurs.
   */
  public static HttpConnection doRequest(Context context, Properties headers, String url, Properties form) throws IOException
  {
    // Without a connectivity manager, the request goes out without checking the network state.
    if (getConnectivityManager(context) != null)
    {
      // Wait for network connection...
      ensureConnection(context);
    }
    else
    {
      // No connectivity manager available.
    }

    try
    {
      // The try count starts at 0; the private overload raises it once for each redirect it
      // follows.
      HttpConnection cnx = doRequest(headers, url, form, 0);
      // A null result means the server gave no valid HTTP status line (response code -1).
      if (cnx == null)
      {
        throw new ConnectException("HTTP connection error");
      }
      else
      {
        // Http connection success...
      }
      
      return (cnx);
    }
    catch (HttpError e)
    {
      throw (e);
    }
    catch (IOException e)
    {
      // A failed request is reported as a disconnect only when the device really has no active
      // connection. Otherwise the original error is kept.
      if (getConnectivityManager(context) != null)
      {
        if (!isConnected(context)) 
        {
          throw new ConnectException("Network is disconnected");
        }
        else
        {
          // Network still connected.
        }
      }
      else
      {
        // Network connection status unknown.
      }

      final String host = Uri.parse(url).getHost();
      // Requests to loopback, link-local or wildcard addresses are reported as HTTP 450 rather
      // than as a plain I/O error.
      if (host != null && HttpUtils.isLocalHost(host))
      {
        throw new HttpError(url, 450, "Host " + host + " is black listed");
      }
      else
      {
        // Not blacklisted.
      }
      
      throw (e);
    }
  }
  
  private static HttpConnection doRequest(Properties headers, String url, Properties form, int tries) throws IOException
  {
    HttpURLConnection cnx = (HttpURLConnection) new URL(url).openConnection(); 
    try
    {
      cnx.setConnectTimeout(CONNECTION_TIMEOUT);
      cnx.setReadTimeout(READ_TIMEOUT);
      // Redirects are followed by hand below, so the hop count can be capped and relative
      // locations resolved.
      cnx.setInstanceFollowRedirects(false);
      cnx.setUseCaches(true);

      if (headers != null)
      {
        Enumeration<Object> e = headers.keys();
        while (e.hasMoreElements())
        {
          final String key = (String) e.nextElement();
          final String value = headers.getProperty(key);
     
          cnx.setRequestProperty(key, value);
        }
      }
      else
      {
        // No specific http headers.
      }
      
      if (form != null)
      {
        cnx.setRequestProperty("content-type", "application/x-www-form-urlencoded;charset=" + "UTF-8");
        // Enabling output makes HttpURLConnection send a POST. Any non-null form, even an empty
        // one, gives a POST.
        cnx.setDoOutput(true);
        if (form.size() > 0)
        {
          OutputStream out = cnx.getOutputStream();
          out.write(HttpUtils.getForm(form).getBytes("UTF-8"));
          out.flush();
          out.close();
        }
        else
        {
          // An empty form is still sent as a POST, with an empty body.
          cnx.getOutputStream().close();
        }
      }
      else
      {
        // Java will use a GET method by default.
      }

      final int errorCode = cnx.getResponseCode();
      if (errorCode != -1)
      {
        // A valid http response was received.
      }
      else
      {
        cnx.disconnect();
        return (null);
      }
      
      // Handle any response code in the range 3xx and follows up to 5 redirections.
      if ((errorCode / 100) == 3)
      {
        url = cnx.getHeaderField("location");
        if (url != null)
        {
          // Up to MAX_REDIRECTS hops are followed. With 5, the sixth Location header throws.
          if (++tries > MAX_REDIRECTS)
          {
            throw new IOException("Too many redirects");
          }

          if (url.startsWith("/"))
          {
            URL base = cnx.getURL();
            url = base.getProtocol() + "://" + base.getAuthority() + url;
          }
          else
          {
            // This is an absolute url.
          }
          
          cnx.disconnect();
          
          // Headers and form are sent again to the redirect target, so a POST stays a POST.
          return (doRequest(headers, url, form, tries));
        }
        else
        {
          // Header "Location" not found, response code must be processed.
        }
      }
      else
      {
        // No actual redirection.
      }
      
      if (errorCode == 200)
      {
        // Http code "OK".
      }
      else
      {
        final String errorMessage = cnx.getResponseMessage();
        // Any status other than 200, including a 3xx with no Location header, ends as an
        // HttpError.
        throw new HttpError(url, errorCode, errorMessage);
      }
      
      // On success the caller owns the connection and must call disconnect() on it.
      return (new HttpConnection(cnx));
    }
    catch (IOException e)
    {
      // HttpError is also an IOException, so the connection is released on non-200 responses as
      // well as on I/O failures.
      cnx.disconnect();
      throw (e);
    }
  }
}

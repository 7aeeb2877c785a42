package android.ext.net;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Http client utility to filter http requests and handle http content.
 */
public final class HttpUtils
{
  private HttpUtils()
  {
    // HttpUtils is an utility class.
  }
  
  /**
   * Tests if hostname is localhost.
   * 
   * @param host The hostname.
   * @return <code>true</code> if hostname is localhost.
   */
  public static boolean isLocalHost(String host)
  {
    boolean result = false;
    try
    {
      // A name that is not a literal address may need a DNS lookup here, which can block.
      InetAddress addr = InetAddress.getByName(host);
      result = addr.isAnyLocalAddress() || addr.isLinkLocalAddress() || addr.isLoopbackAddress();
    }
    catch (Exception e)
    {
      // Unknown host, not considered local.
    }
    
    return (result);
  }
  
  /**
   * Tests if hostname is blacklisted, i.e. listed in <code>/etc/hosts</code>.
   * 
   * @param host The hostname.
   * @return <code>true</code> if hostname is blacklisted.
   */
  public static boolean isBlackListed(String host)
  {
    boolean result = false;
    try
    {
      FileInputStream in = new FileInputStream("/etc/hosts");
      try
      {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"));

        String line;
        while ((line = reader.readLine()) != null)
        {
          // Comments are dropped and only whole host names after the address are compared.
          // Any read error gives false.
          final String names = (line.replaceFirst("#.*", "").trim().replaceFirst("^\\S+", "") + " ").replaceAll("\\s+", " ");
          if (names.contains(" " + host + " "))
          {
            result = true;
            break;
          }
          else
          {
            // Host not yet found, continue...
          }
        }
      }
      finally
      {
        in.close();
      }
    }
    catch (Exception e)
    {
      // Exception occured, not blacklisted.
    }

    return (result);
  }
  
  /**
   * Tests if url match hostname.
   * 
   * @param url The url.
   * @param domain The host domain.
   * @return The <code>true</code> if url hostname match the domain.
   */
  public static boolean match(String url, String domain)
  {
    boolean result = false;
    try
    {
      String host = new URL(url).getHost();
      
      if (domain.charAt(0) == '*')
      {
        // Remove star character from domain.
        domain = domain.substring(1);
        
        if (host.length() >= domain.length())
        {
          host = host.substring(host.length() - domain.length());
        }
        else
        {
          // Host length too short.
          return (result);
        }
      }
      else
      {
        // Full match without jockers...
      }
      
      result = host.equalsIgnoreCase(domain);
    }
    catch (MalformedURLException e)
    {
      // Malformed url.
    }
    
    return (result);
  }

  /**
   * Gets a query parameter as string.
   * 
   * @param uri The url.
   * @param parameter The parameter name.
   * @param defValue The value to return if parameter does not exist.
   * @return The query parameter.
   */
  public static String getQueryParameter(Uri uri, String parameter, String defValue)
  {
    String value = uri.getQueryParameter(parameter);
    
    return (value != null ? value : defValue);
  }

  /**
   * Gets a query parameter as integer.
   * 
   * @param uri The url.
   * @param parameter The parameter name.
   * @param defValue The value to return if parameter does not exist.
   * @return The query parameter.
   */
  public static int getQueryParameter(Uri uri, String parameter, int defValue)
  {
    try
    {
      String value = uri.getQueryParameter(parameter);
      if (value != null)
      {
        // A value that is not an integer falls back to defValue.
        defValue = Integer.parseInt(value);
      }
    }
    catch (NumberFormatException e)
    {
      // Not a number, value is not an integer...
    }
    
    return (defValue);
  }

  /**
   * Gets the parameters as string.
   * 
   * @param form The parameters.
   * @return The encoded parameters.
   */
  public static String getForm(Properties form)
  {
    StringBuffer buf = new StringBuffer();
    
    // Parameters come out in Hashtable order, not insertion order. For example {a=1, b="x y"}
    // gives "a=1&b=x+y" or "b=x+y&a=1".
    Enumeration<Object> e = form.keys();
    while (e.hasMoreElements())
    {
      final String key = (String) e.nextElement();
      final String value = form.getProperty(key);

      if (buf.length() > 0)
      {
        buf.append('&');
      }
      else
      {
        // First parameter.
      }
      
      buf.append(URLEncoder.encode(key)).append('=').append(URLEncoder.encode(value));
    }
    
    return (buf.toString());
  }
  
  /**
   * Gets a http content from an InputStream.
   * 
   * @param in The inputStream.
   * @param contentType The content content type.
   * @return The http content.
   * @exception IOException thrown if an error occurs.
   */
  public static String getContent(InputStream in, String contentType) throws IOException
  {
    String charset = "iso-8859-1";
    if (contentType != null)
    {
      final int index = contentType.indexOf("charset=");
      if (index != -1)
      {
        // The charset ends at the next ';' and quotes are dropped. For example "text/html;
        // charset=UTF-8" gives "UTF-8". With no charset, ISO-8859-1 is used.
        charset = contentType.substring(index + 8).split(";")[0].trim().replace("\"", "");
      }
      else
      {
        // Content Charset not defined.
      }
    }
    else
    {
      // Content Type not defined.
    }
   
    final StringBuffer buf = new StringBuffer();
    
    BufferedReader br = new BufferedReader(new InputStreamReader(in, charset));
    
    String line;
    while ((line = br.readLine()) != null)
    {
      // Line endings are normalized to '\n', and a '\n' is added even after a last line that had
      // none.
      buf.append(line + '\n');
    }
    
    return (buf.toString());
  }
}

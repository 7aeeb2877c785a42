package android.ext.net;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Http connection implementation.
 */
public class HttpConnection
{
  private HttpURLConnection m_cnx;
  private InputStream m_in;
  
  HttpConnection(HttpURLConnection cnx)
  {
    m_cnx = cnx;
  }

  /**
   * Indicates the size of the content specified by this connection.
   * 
   * @return The content length or <code>-1</code> if not known.
   */
  public int getContentLength()
  {
    return (m_cnx.getContentLength());
  }

  /**
   * Gets the content type of this connection if known.
   * 
   * @return The content type or <code>null</code> if not known.
   */
  public String getContentType()
  {
    return (m_cnx.getContentType());
  }

  /** 
   * Gets the date of this connection if known.
   * 
   * @return The date of this connection in milliseconds since January 1 1970
   * or <code>0</code> if not known.
   */
  public long getDate()
  {
    return (m_cnx.getDate());
  }

  /**
   * Gets the input stream from this connection.
   * 
   * @return The input stream.
   * @exception IOException thrown if an input/output error occurs.
   */
  public InputStream getInputStream() throws IOException
  {
    // The buffered wrapper is created on the first call. Later calls return the same stream, so
    // reads continue where they stopped.
    if (m_in == null)
    {
      InputStream in = m_cnx.getInputStream();
      
      m_in = new BufferedInputStream(in);
    }
    else
    {
      // No need to create a buffered input stream.
    }
    
    return (m_in);
  }

  /**
   * Disconnects this connection.
   */
  public void disconnect()
  {
    // Safe to call more than once. After it runs m_cnx is null, so the other accessors must not be
    // used.
    if (m_in != null)
    {
      // Close any input stream.
      try
      {
        m_in.close();
      }
      catch (IOException e)
      {
        // Ignore all errors while closing connection...
      }
      
      m_in = null;
    }
    else
    {
      // Connection not accesed yet.
    }
    
    if (m_cnx != null)
    {
      // Disconnect http connection.
      m_cnx.disconnect();
      m_cnx = null;
    }
    else
    {
      // Connection already disconnected.
    }
  }
}

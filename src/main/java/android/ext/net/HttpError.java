package android.ext.net;

import java.io.IOException;

/**
 * Http error to notice that an http connection was
 * performed with success, but the response code was
 * not <code>200</code> (i.e OK).
 */
public class HttpError extends IOException
{
  private String m_url;
  private int m_errorCode;
  private String m_errorMessage;
  
  public HttpError(String url, int errorCode, String errorMessage)
  {
    // The message reads, for example, "HTTP error 404: Not Found". HttpClient also uses code 450
    // for local hosts.
    super("HTTP error " + errorCode + ": " + errorMessage);
    
    m_url = url;
    m_errorCode = errorCode;
    m_errorMessage = errorMessage;
  }

  /**
   * Gets the url that generated this http error. 
   * 
   * @return The url.
   */
  public String getUrl()
  {
    return (m_url);
  }

  /**
   * Gets the error code.
   * 
   * @return The error code.
   */
  public int getErrorCode()
  {
    return (m_errorCode);
  }

  /**
   * Gets the error message.
   * 
   * @return The error message.
   */
  public String getErrorMessage()
  {
    return (m_errorMessage);
  }
}

package com.talsatro.trip.jxp.internal.http;

import java.util.StringTokenizer;

/**
 * Simple class to hold the name/value part of a cookie
 */
public class HttpCookie {
  private String m_name = null ;
  private String m_value = null ;
  private String m_path = null ;

  /**
   * Create a new cookie
   * 
   * @param cookie the string representation of the cookie as returned by
   *               the http response
   */
  public
  HttpCookie (String cookie)
  {
    // Elements without "=" (such as Secure) are skipped. The first element with a value is taken
    // as name/value, and of the rest only Path is kept.
    StringTokenizer tok = new StringTokenizer (cookie, ";") ;
    int nrtoks = tok.countTokens() ;
    
    // Loop through cookie elements until we have picked the name/value part.
    // Return path properties as found
    for (int i = 0 ; i < nrtoks ; i++) {
      String element = tok.nextToken() ;
      StringTokenizer subtok = new StringTokenizer (element.trim(), "=") ;
      String value = null ;
      String name = subtok.nextToken() ;
      
      if (subtok.hasMoreTokens()) {
        // Switching the delimiter to "" returns the rest of the element including its leading "=",
        // so values containing "=" stay whole: "ID=a=b" gives "a=b".
        value = subtok.nextToken ("").substring (1) ;
      }
      if (name.equalsIgnoreCase ("Path") && value != null) {
        m_path = value ;
      } else if (m_name == null && value != null) {
        m_name = name ;
        m_value = value ;
      }
    }
  }
  
  /**
   * @return the name part of the cookie
   */
  public String
  getName ()
  {
    return m_name ;
  }

  /**
   * @return the value part of the cookie
   */
  public String
  getValue ()
  {
    return m_value ;
  }

  /**
   * @return the path part of the cookie
   */
  public String
  getPath ()
  {
    return m_path ;
  }

  /**
   * @return simple name/value tuple intended to be used in the Cookie request
   *         header
   */
  public String
  toString ()
  {
    return m_name + "=" + m_value ;
  }
}

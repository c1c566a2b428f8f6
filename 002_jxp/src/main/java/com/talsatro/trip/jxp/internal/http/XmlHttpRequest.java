package com.talsatro.trip.jxp.internal.http;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.internal.utils.DOMWriter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * A super class that posts XML API requests over http for the http based
 * connection layers.
 */
public class XmlHttpRequest {
  private final static Charset m_codec = Charset.forName ("utf-8") ;
  
  protected URL m_url = null ;
  /**
   * Captured once from the first response that sets JSESSIONID and sent on every later request;
   * never replaced.
   */
  private HttpCookie m_cookie = null ;
  
  /**
   * Create a new super
   */
  protected
  XmlHttpRequest ()
  {
    return ;
  }

  /**
   * Perform an xml api transaction with the URL defined in the specific
   * subclass
   * 
   * The request is posted as utf-8.
   * 
   * @param request what to post on URL
   * @return the XML response contained in the response body
   * @throws TdbException
   */
  public Document
  XmlApi (Document request) throws TdbException {
    HttpURLConnection conn = null ;
    
    if (m_url == null) {
      throw new TdbException (-1, "Target URL not constructed") ;
    }
    try {
      String reqstr = DOMWriter.nodeToString (request, false) ;
      ByteBuffer bytes = m_codec.encode (reqstr) ;

      conn = (HttpURLConnection) m_url.openConnection () ;
      conn.setDoInput (true) ;
      conn.setDoOutput (true) ;
      conn.setRequestMethod ("POST") ;
      conn.setRequestProperty ("Content-type",
                               "text/xml; charset=utf-8") ;
      // Byte count after UTF-8 encoding, not character count; "é" counts as 2.
      conn.setRequestProperty ("Content-length",
                               String.valueOf (bytes.limit())) ;
      // If we have our cookie, send it
      if (m_cookie != null) {
        conn.setRequestProperty ("Cookie", m_cookie.toString()) ;
      }
      // The encoded buffer starts at position 0, so array() from 0 to limit() is exactly the
      // request body.
      conn.getOutputStream().write (bytes.array(), 0, bytes.limit()) ;
      InputStream is = conn.getInputStream () ;
      // getInputStream normally throws IOException for error statuses, which becomes code -2
      // below; this check covers other non-200 codes.
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new TdbException (-2, conn.getResponseMessage()) ;
      }
      
      // On first request we have no cookie yet. Pick the Set-Cookie header
      // and create a cookie
      if (m_cookie == null) {
        Map hdrs = conn.getHeaderFields() ;
        Iterator it = hdrs.keySet().iterator() ;
        
        while (it.hasNext()) {
          String name = (String) it.next() ;
      
          // The header map uses a null key for the status line; the name match is case-sensitive.
          if (name != null && name.equals ("Set-Cookie")) {
            List l = (List) hdrs.get (name) ;
            Iterator lit = l.iterator() ;
        
            while (lit.hasNext()) {
              HttpCookie cookie = new HttpCookie ((String) lit.next()) ;
          
              if (cookie.getName().equalsIgnoreCase ("JSESSIONID")) {
                m_cookie = cookie ;
                break ;
              }
            }
            break ;
          }
        }
      }
         
      // Return as parsed XML
      return DOMUtils.parse (is) ;
    } catch (ClassCastException e) {
      throw new TdbException (-1, e) ;
    } catch (IOException e) {
      throw new TdbException (-2, e) ;
    } catch (Exception e) {
      throw new TdbException (-999, e) ;
    } finally {
      if (conn != null) {
        conn.disconnect() ;
      }
    }
  }
  
}

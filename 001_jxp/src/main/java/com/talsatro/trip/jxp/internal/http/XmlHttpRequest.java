/*
 * Posts an XML request document to a URL that subclasses set in m_url, and parses the XML reply
 * into a Document. XmlApi turns the request into a string, encodes it as UTF-8 and sends it as a
 * POST body. The first JSESSIONID cookie returned is kept and sent on every later call, so calls
 * on one instance share one server session.
 */
package com.talsatro.trip.jxp.internal.http;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.internal.utils.DOMWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Class for sending XML messages over http connection
 * <dl>
 * <dt>Package:</dt>
 * <dd>com.talsatro.trip.jxp.internal.http</dd>
 * <dt>Classname:</dt>
 * <dd>XmlHttpRequest</dd>
 * </dl>
 *
 */

public class XmlHttpRequest {
	
  private static final Charset m_codec = Charset.forName("utf-8");
  /**
   * Assigned by subclass constructors; XmlApi fails with code -1 while it is still null.
   */
  protected URL                m_url = null;
  /**
   * Session cookie taken from a response that carried JSESSIONID; once set it is never replaced.
   */
  private HttpCookie	       m_cookie = null;

  protected XmlHttpRequest() {
	}

    public boolean isConnected() {
      return true;
    }
	/**
	 * Sends xml message through http connection
	 * 
	 * @param request XML message
	 * @return XML message
	 */	
	public Document XmlApi(Document request) throws TdbException {
    HttpURLConnection conn = null;

    if( m_url == null ) 
      throw new TdbException(-1, "Target URL not constructed");

    try {
      String reqstr = DOMWriter.nodeToString(request, false);
      // Content-length is taken from the encoded byte count, not the string length, because a
      // non-ASCII character takes more than one UTF-8 byte.
      ByteBuffer bytes = m_codec.encode(reqstr);

      conn = (HttpURLConnection)m_url.openConnection();
      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-type", "text/xml; charset=utf-8");
      conn.setRequestProperty("Content-length", String.valueOf(bytes.limit()));
      if( m_cookie != null ) {
        conn.setRequestProperty("Cookie", m_cookie.toString());
      }

      OutputStream os = conn.getOutputStream();
      os.write(bytes.array(),0,bytes.limit());
      InputStream is = conn.getInputStream();
      if( conn.getResponseCode() != 200 ) {
      	throw new TdbException(-2, conn.getResponseMessage());
      }
      // Headers are only scanned while no cookie is held, so later Set-Cookie values are ignored.
      if( m_cookie == null ) {
        Map hdrs = conn.getHeaderFields();
        Iterator hit = hdrs.keySet().iterator();
        while( hit.hasNext() ) {
          String k = (String)hit.next();
          if( k != null && k.equals("Set-Cookie") ) {
            List l = (List)hdrs.get(k);
            Iterator lit = l.iterator();
            while( lit.hasNext() ) {
              HttpCookie cookie = new HttpCookie((String)lit.next());
              if( cookie.getName().equalsIgnoreCase("JSESSIONID") ) {
                  m_cookie = cookie;
                  break;
              }
            }
            // Stops after the Set-Cookie header even when none of its values named JSESSIONID.
            break;
          }
        }
      }
      return DOMUtils.parse(is);
    }
    catch (ClassCastException e) {
    	throw new TdbException(-1, e);
    }
    catch (IOException e) {
    	throw new TdbException(-2, e);
    } catch (Exception e) {
    	throw new TdbException(-999, e);
    } finally {
      if( conn != null ) conn.disconnect();
    }		
	}
}

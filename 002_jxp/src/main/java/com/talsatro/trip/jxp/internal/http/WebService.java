package com.talsatro.trip.jxp.internal.http;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbHostInterface;
import com.talsatro.trip.jxp.session.TdbInterfaceType;

import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WebService extends XmlHttpRequest implements TdbHostInterface {
  private final static String WEB_SERVICE_URL = "/tripxpi/ws" ;
  
  /**
   * Create a new http connection layer connecting to the web service using the
   * server with its default port
   * 
   * @param server the server host name
   */
  public
  WebService (String server) throws TdbException {
    this (server, 80) ;
  }

  /**
   * Create a new http connection layer connecting to the web service using the
   * server and port to connect to
   * 
   * @param server the server host name
   * @param port the connection port
   */
  public
  WebService (String server, 
               int port) throws TdbException {
    try {
      m_url = new URL ("http", server, port, WEB_SERVICE_URL) ;
    } catch (MalformedURLException e) {
      throw new TdbException (-2, e) ;
    }
  }
  
  /**
   * Create a new http connection layer connecting to the web service using the
   * server and port to connect to
   * 
   * @param server the server host name
   * @param port the connection port
   * @param inifile the web service to connect to
   * @param timeout for alternate timeouts
   */
  public
  WebService (String server, int port, String inifile, int timeout) throws TdbException {
	  this(server, port);
	  // A setup request is posted only when an ini file or a positive timeout is given; otherwise
	  // nothing is sent until the first call.
	  if(inifile != null || timeout > 0){
		  Document request = DOMUtils.createRequest (null, "WS_REQ") ; 
		  Element root = request.getDocumentElement () ;
		  
		  if(inifile != null){
			  root.setAttribute("INIFILE", inifile);
		  }
		  if(timeout > 0){
			  DOMUtils.setIntegerAttr(root, "TIMEOUT", timeout);
		  }
		  
		  // The response is discarded, but this first request captures the JSESSIONID cookie, so
		  // later requests carry the same session cookie.
		  XmlApi (request) ;
	  }
  }
  
  public TdbInterfaceType
  getInterfaceType()
  {
    return TdbInterfaceType.WEB ;
  }

  
  public void
  close()
  {
    return ;
  }
  
  public void
  reconnect() throws TdbException
  {
    return ;
  }
}

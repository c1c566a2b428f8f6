package com.talsatro.trip.jxp.internal.http;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbHostInterface;
import com.talsatro.trip.jxp.session.TdbInterfaceType;

import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Web-service session connection and API
 * <dl>
 * <dt>Package:</dt>
 * <dd>com.talsatro.trip.jxp.internal.http</dd>
 * <dt>Classname:</dt>
 * <dd>WebService</dd>
 * </dl>
 *
 */
public class WebService extends XmlHttpRequest implements TdbHostInterface {
	
	/**
	 * Path joined to host and port to form the endpoint that every XmlApi call posts to.
	 */
	private static final String WEB_SERVICE_URL = "/tripxpi/ws";
	
	public WebService(String server) throws TdbException {
		// Defaults to port 80.
		this(server, 80);
	}
	
	public WebService(String server, int port) throws TdbException {
		super();
		try {
			m_url = new URL("http", server, port, WEB_SERVICE_URL);
		} catch (MalformedURLException e) {
			throw new TdbException(-2, e);
		}
	}
	/**
	 * Creates TRIP connection through web-service interface
	 * 
	 * @param server Server name
	 * @param port Port number
	 * @param iniFile TRIP INIFILE
	 * @param timeout Connection timeout
	 */
	public WebService(String server, int port, String iniFile, int timeout)
			throws TdbException {
		this(server, port);
		// The constructor sends a WS_REQ message only when there is something to configure. With a
		// null iniFile and a timeout of zero or less, no request is made here.
		if (iniFile != null || timeout > 0) {		  
			// The reply is discarded. Only a thrown TdbException reaches the caller, so a failed
			// send aborts construction.
			Document request = DOMUtils.createRequest(null, "WS_REQ");
			Element root = request.getDocumentElement();
			if(iniFile != null) root.setAttribute("INIFILE", iniFile);
			// A timeout of zero or less leaves out the TIMEOUT attribute.
			if(timeout > 0) DOMUtils.setIntegerAttr(root, "TIMEOUT", timeout);
			/**
			 * Send request message to service
			 */			
			XmlApi(request);
		}
	}
	/**
	 * Closes web-service connection
	 * (HTTP is connectionless)
	 */
	@Override
	public void close() {}
	/**
	 * Retrieves version info from web-service interface
	 * (not implemented)
	 * 
	 * @return version of web-service interface
	 */
	@Override
	public int[] getKernelVersion() throws TdbException {
		return new int[4];
	}
	/**
	 * Is not implemented
	 */	
	@Override
	public void reconnect() throws TdbException {
	}

  /**
   * Returns session interface type.
   * @return constant {@link TdbInterfaceType#WEB}
   */
  @Override
  public TdbInterfaceType getInterfaceType() {
    return TdbInterfaceType.WEB;
  }		
}

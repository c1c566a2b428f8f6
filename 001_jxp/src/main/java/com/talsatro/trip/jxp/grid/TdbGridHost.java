package com.talsatro.trip.jxp.grid;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Description of back-end server of Grid.
 */
public class TdbGridHost extends TdbMessageProvider implements DOMSink, Iterable<TdbGridHostPublication> {

  Vector<TdbGridHostPublication> m_pubs;
  String m_name;
  String m_inifile;
  int m_port;
  int m_timeout;

  /**
   * Construct new host representation for certain back-end server.
   * 
   * @param session
   *          Connection session object.
   * @param name
   *          Back-end server IP address or DNS name.
   */
  public TdbGridHost(TdbSession session, String name) throws TdbException {
    super(session, TdbInterfaceType.GRID);
    m_pubs = new Vector<TdbGridHostPublication>();
    m_name = name;
    m_inifile = "";
    m_port = 0;
    m_timeout = 0;
  }

  /**
   * Construct new host representation for certain back-end server.
   * <p>
   * Use {@link #setName(String)} and {@link #setIniFile(String)} to initialize object.
   * 
   * @param session
   *          Connection session object.
   * @see #setName(String)
   * @see #setIniFile(String)
   */
  public TdbGridHost(TdbSession session) throws TdbException {
    super(session, TdbInterfaceType.GRID);
    m_pubs = new Vector<TdbGridHostPublication>();
    m_name = "";
    m_inifile = "";
    m_port = 0;
    m_timeout = 0;
  }

  /**
   * Returns host IP address or name.
   * 
   * @return IP address or name.
   */
  public String getName() {
    return m_name;
  }

  /**
   * Sets new name for host that will be stored in cluster.
   * 
   * @param name
   *          Host IP address or name.
   */
  public void setName(String name) {
    m_name = name;
  }

  /**
   * Returns iniFile of host.
   * 
   * @return Path to iniFile.
   */
  public String getIniFile() {
    return m_inifile;
  }

  /**
   * Sets new iniFile for host that will be stored in cluster.
   * 
   * @param inifile
   *          Path to iniFile.
   */
  public void setIniFile(String inifile) {
    m_inifile = inifile;
  }

  /**
   * Returns back-end port.
   * 
   * @return Port number.
   */
  public int getPort() {
    return m_port;
  }

  /**
   * Sets new value for back-end port that will be stored in cluster.
   * 
   * @param port
   *          Port number.
   */
  public void setPort(int port) {
    m_port = port;
  }

  /**
   * Returns time in seconds after that Grid should drop connection to back-end.
   * 
   * @return Time in seconds.
   */
  public int getTimeout() {
    return m_timeout;
  }

  /**
   * Sets new time for back-end server timer.
   * 
   * @param timeout
   *          Time in seconds.
   */
  public void setTimeout(int timeout) {
    m_timeout = timeout;
  }

  /**
   * Returns iterator of host publications.
   * 
   * @return Iterator.
   * @see #publications()
   */
  @Override
  public Iterator<TdbGridHostPublication> iterator() {
    return publications().iterator();
  }

  /**
   * Returns publications of list in this back-end server.
   * 
   * @return Unmodifiable list of publications.
   * @see #iterator()
   */
  public List<TdbGridHostPublication> publications() {
    return Collections.unmodifiableList(m_pubs);
  }

  /**
   * Adds publication description into list in this back-end server.
   * <p>
   * Use after {@link TdbGridHost#get()} and {@link TdbGridHost#remove()}. To save it into
   * server use {@link TdbGridHost#put()}.
   * 
   * @param publication
   *          Publication description to add into list.
   * @see #iterator()
   * @see #publications()
   */
  public void add(TdbGridHostPublication publication) {
    m_pubs.add(new TdbGridHostPublication(publication));
  }

  /**
   * Sends get back-end request and waits for response.
   * 
   * @see #remove()
   */
  public void get() throws TdbException {
    Document req = DOMUtils.createRequest(getSession(), "PROXY_HOST_REQ"); //$NON-NLS-1$
    Element root = req.getDocumentElement();
    root.setAttribute("OP", "GET"); //$NON-NLS-1$ //$NON-NLS-2$
    root.setAttribute("NAME", m_name); //$NON-NLS-1$
    m_pubs.clear();
    xmlTransaction(req, "PROXY_HOST_RES", this, this); //$NON-NLS-1$
  }

  /**
   * Sends new host description to server and waits for response.
   */
  public void put() throws TdbException {
    Document req = DOMUtils.createRequest(getSession(), "PROXY_HOST_REQ"); //$NON-NLS-1$
    Element root = req.getDocumentElement();
    root.setAttribute("OP", "PUT"); //$NON-NLS-1$ //$NON-NLS-2$
    root.setAttribute("ADDRESS", m_name); //$NON-NLS-1$
    root.setAttribute("INIFILE", m_inifile); //$NON-NLS-1$
    DOMUtils.setIntegerAttr(root, "PORT", m_port); //$NON-NLS-1$
    DOMUtils.setIntegerAttr(root, "TIMEOUT", m_timeout); //$NON-NLS-1$
    for (Iterator<TdbGridHostPublication> it = m_pubs.iterator(); it.hasNext();) {
      Element node = req.createElement("PUB"); //$NON-NLS-1$
      TdbGridHostPublication pub = it.next();
      node.setAttribute("BASE", pub.getDatabase()); //$NON-NLS-1$
      node.setAttribute("CLUSTER", pub.getCluster()); //$NON-NLS-1$
      root.appendChild(node);
    }
    xmlTransaction(req, "PROXY_HOST_RES", this, this); //$NON-NLS-1$
  }

  /**
   * Sends host removal requeston server and waits for response.
   * 
   * @see #get()
   */
  public void remove() throws TdbException {
    Document req = DOMUtils.createRequest(getSession(), "PROXY_HOST_REQ"); //$NON-NLS-1$
    Element root = req.getDocumentElement();
    root.setAttribute("OP", "DELETE"); //$NON-NLS-1$ //$NON-NLS-2$
    root.setAttribute("NAME", m_name); //$NON-NLS-1$
    xmlTransaction(req, "PROXY_HOST_RES", this, this); //$NON-NLS-1$
  }

  /**
   * Implementaton of DOMSink interface. Incoming answer parser.
   */
  @Override
  public void sinkNode(Node node, final Object arg) {
    // Select only element type for comparison
    if (node.getNodeType() != Node.ELEMENT_NODE) {
      return;
    }

    String type = node.getNodeName();
    Element elem = (Element) node;
    if (type.equals("PUB")) { //$NON-NLS-1$
      // Response contains new PUB node element
      String db = elem.getAttribute("BASE"); //$NON-NLS-1$
      String cl = elem.getAttribute("CLUSTER"); //$NON-NLS-1$
      if ((db.length() > 0) && (cl.length() > 0)) {
        m_pubs.add(new TdbGridHostPublication(db, cl));
      }
    } else if (type.equals("HOST")) { //$NON-NLS-1$
      // Response contains new HOST node element
      m_name = elem.getAttribute("ADDRESS"); //$NON-NLS-1$
      m_inifile = elem.getAttribute("INIFILE"); //$NON-NLS-1$
      m_port = Integer.valueOf(elem.getAttribute("PORT")); //$NON-NLS-1$
      m_timeout = Integer.valueOf(elem.getAttribute("TIMEOUT")); //$NON-NLS-1$
    }
  }
}

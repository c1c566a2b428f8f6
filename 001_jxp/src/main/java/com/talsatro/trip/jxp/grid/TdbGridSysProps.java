package com.talsatro.trip.jxp.grid;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Grid system properties.
 */
public class TdbGridSysProps extends TdbMessageProvider implements DOMSink {
  /**
   * A key present here hides the property from reads and makes put() send it with DELETE="T". Only
   * the key matters; the Boolean value is never read.
   */
  private Map<String, Boolean> m_deletes;
  /**
   * Values are held by name as last fetched or set, and a null value can be stored through the
   * public setters.
   */
  private Map<String, String> m_props;

  /**
   * Construct new instance of Grid system properties.
   * 
   * @param session
   *          Connection session object.
   */
  public TdbGridSysProps(TdbSession session) throws TdbException {
    super(session, TdbInterfaceType.GRID);
    m_props = new HashMap<String, String>();
    m_deletes = new HashMap<String, Boolean>();
  }

  /**
   * Returns all properties available in this instance.
   * <p>
   * Map contains pairs (name := value). Deleted in removal methods properties
   * are not included in map.
   * 
   * @return Map of available properties.
   * @see #remove(String)
   * @see #unremove(String)
   * @see #getAnonymousPassword()
   * @see #getAnonymousUser()
   * @see #getAuthenticationServer()
   * @see #getUseConsoleLogging()
   * @see #getUseDebugMessages()
   */
  public Map<String, String> properties() {
    // This builds a fresh copy, so changes to the returned map do not reach this instance.
    Map<String, String> props = new HashMap<String, String>();
    Set<String> keys = m_props.keySet();
    for (String key : keys) {
      if (!m_deletes.containsKey(key)) {
        props.put(key, m_props.get(key));
      }
    }
    return props;
  }

  /**
   * Returns name of user authentication server.
   * 
   * @return Name of authentication server.
   */
  public String getAuthenticationServer() {
    return getProperty("AUTHSERVER"); //$NON-NLS-1$
  }

  /**
   * Sets new value for authentication server.
   * 
   * @param server
   *          User authentication server.
   */
  public void setAuthenticationServer(String server) {
    setProperty("AUTHSERVER", server); //$NON-NLS-1$
  }

  /**
   * Returns anonymous user name.
   * 
   * @return User name.
   */
  public String getAnonymousUser() {
    return getProperty("ANONYMOUSUSER"); //$NON-NLS-1$
  }

  /**
   * Sets new value for anonymous user.
   * 
   * @param name
   *          Anonymous user name.
   */
  public void setAnonymousUser(String name) {
    setProperty("ANONYMOUSUSER", name); //$NON-NLS-1$
  }

  /**
   * Returns anonymous user password.
   * 
   * @return User password.
   */
  public String getAnonymousPassword() {
    return getProperty("ANONYMOUSPASSWORD"); //$NON-NLS-1$
  }

  /**
   * Sets new value for anonymous user password.
   * 
   * @param name
   *          Anonymous user password.
   */
  public void setAnonymousPassword(String name) {
    setProperty("ANONYMOUSPASSWORD", name); //$NON-NLS-1$
  }

  /**
   * Returns whether Grid will use console output for messages.
   * 
   * @return <code>true</code> if use, otherwise <code>false</code>.
   */
  public boolean getUseConsoleLogging() {
    return getBooleanProperty("CONSOLE"); //$NON-NLS-1$
  }

  /**
   * Sets new value for indication whether Grid shall use console output for messages.
   * 
   * @param log
   *          <code>true</code> shall Grid use console output otherwise <code>false</code>.
   */
  public void setUseConsoleLogging(boolean log) {
    setBooleanProperty("CONSOLE", log); //$NON-NLS-1$
  }

  /**
   * Returns whether Grid shall output debug messages.
   * 
   * @return <code>true</code> if shall, otherwise <code>false</code>.
   */
  public boolean getUseDebugMessages() {
    return getBooleanProperty("DEBUG"); //$NON-NLS-1$
  }

  /**
   * Sets new value for indication whether Grid shall output debug messages.
   * 
   * @param messages
   *          <code>true</code> shall Grid output messages otherwise <code>false</code>.
   */
  public void setUseDebugMessages(boolean messages) {
    setBooleanProperty("DEBUG", messages); //$NON-NLS-1$
  }

  /**
   * Marks property to be removed from Grid settings on next save (put()) call.
   * 
   * @param name
   *          Property name.
   * @see #unremove(String)
   * @see #put()
   */
  public void remove(String name) {
    // This only marks the name, and m_props keeps the value. A name absent from m_props is never
    // sent, because put() walks only m_props keys.
    m_deletes.put(name, true);
  }

  /**
   * Removes removal mark from property.
   * 
   * @param name
   *          Property name.
   * @see #remove(String)
   * @see #put()
   */
  public void unremove(String name) {
    // Has no effect if the name was not marked.
    m_deletes.remove(name);
  }

  /**
   * Sends get system properties request and waits for response.
   * 
   */
  public void get() throws TdbException {
    Document req = DOMUtils.createRequest(getSession(), "PROXY_SYSPROPS_REQ"); //$NON-NLS-1$
    Element root = req.getDocumentElement();
    root.setAttribute("OP", "GET"); //$NON-NLS-1$ //$NON-NLS-2$

    // Both maps are cleared before the request, so unsaved values and removal marks are discarded.
    // If the transaction throws, the instance may be left empty or partly filled.
    m_props.clear();
    m_deletes.clear();
    xmlTransaction(req, "PROXY_SYSPROPS_RES", this, this); //$NON-NLS-1$
  }

  /**
   * Sends new system properties to server and waits for response.
   * 
   * @see #get()
   */
  public void put() throws TdbException {
    Document req = DOMUtils.createRequest(getSession(), "PROXY_SYSPROPS_REQ"); //$NON-NLS-1$
    Element root = req.getDocumentElement();
    root.setAttribute("OP", "PUT"); //$NON-NLS-1$ //$NON-NLS-2$

    // Every known property is sent, not only changed ones, and removal marks are not cleared after
    // put().
    Set<String> keys = m_props.keySet();
    for (String key : keys) {
      String val = m_props.get(key);
      Element node = req.createElement("PROPERTY"); //$NON-NLS-1$
      node.setAttribute("NAME", key); //$NON-NLS-1$
      // A removal mark, a null value and an empty value all become DELETE="T". For example,
      // setAuthenticationServer("") deletes AUTHSERVER on save.
      if (m_deletes.containsKey(key) || val == null || (val.length() == 0)) {
        // Property marked for removal or empty, signal server to remove this property
        node.setAttribute("DELETE", "T"); //$NON-NLS-1$ //$NON-NLS-2$
      } else {
        node.setAttribute("VALUE", val); //$NON-NLS-1$
      }
      root.appendChild(node);
    }

    xmlTransaction(req, "PROXY_SYSPROPS_RES", this); //$NON-NLS-1$
  }

  /**
   * Implementation of DOMSink interface. Incoming answer parser.
   */
  @Override
  public void sinkNode(Node node, final Object arg) {
    // Select only PROPERTY node elements
    String node_name = node.getNodeName();
    // No node-type check is needed: non-element nodes report names such as #text or #comment, so
    // only elements named PROPERTY get past this test.
    if (!node_name.equals("PROPERTY")) //$NON-NLS-1$
    {
      return;
    }
    Element elem = (Element) node;

    // Extract name and value attributes
    String name = elem.getAttribute("NAME"); //$NON-NLS-1$
    // A missing VALUE is stored as an empty string, which put() later turns into a delete request.
    String val = elem.getAttribute("VALUE"); //$NON-NLS-1$
    boolean enc = elem.getAttribute("ENCRYPTED").equals("T"); //$NON-NLS-1$ //$NON-NLS-2$

    // Encrypted property values are not supported
    if (enc)
    {
      throw new RuntimeException("Unimplemented method"); //$NON-NLS-1$
    }
    m_props.put(name, val);
  }

  /**
   * Returns property value or <code>null</code> if property does not exists.
   * 
   * @param name
   *          Property name.
   * @return Property value.
   */
  private String getProperty(String name) {
    String val = m_props.get(name);
    // A marked property reads as null even though its value is still held.
    if ((val == null) || m_deletes.containsKey(name)) {
      return null;
    }
    return val;
  }

  /**
   * Returns boolean value (T or F) of property or <code>false</code> if property
   * does not exists or property value not equal to T.
   * 
   * @param name
   *          Property name.
   * @return "T" string means <code>true</code> boolean value.
   */
  private boolean getBooleanProperty(String name) {
    String val = getProperty(name);
    // Only the exact string "T" is true; "F", "t", missing and marked properties all read false.
    return ((val != null) && (val.equals("T"))); //$NON-NLS-1$
  }

  /**
   * Sets value to property.
   * 
   * @param name
   *          Property name.
   * @param val
   *          Property value.
   */
  private void setProperty(String name, String val) {
    m_props.put(name, val);
    // Setting a value cancels any pending removal mark.
    m_deletes.remove(name); // Remove from deletes
  }

  /**
   * Sets boolean (T or F) value to property.
   * 
   * @param name
   *          Property name.
   * @param val
   *          <code>true</code> is value "T" otherwise "F".
   */
  private void setBooleanProperty(String name, boolean val) {
    setProperty(name, val ? "T" : "F"); //$NON-NLS-1$ //$NON-NLS-2$
  }
}

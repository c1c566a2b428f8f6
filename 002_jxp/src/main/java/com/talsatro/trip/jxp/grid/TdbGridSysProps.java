package com.talsatro.trip.jxp.grid;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Interface to get, edit and put properties on a Grid server
 */

public class TdbGridSysProps extends TdbMessageProvider implements DOMSink {
  /**
   * Values as last read from the server or set locally; a null or empty value is sent as a
   * deletion by put().
   */
  private Map<String, String> m_props ;
  /**
   * Used as a set of names pending removal; only keys also present in m_props ever reach the
   * server.
   */
  private Map<String, Boolean> m_deletes ;
  

  public
  TdbGridSysProps (TdbSession session) throws TdbException {
    super (session, TdbInterfaceType.GRID) ;
    m_props = new HashMap<String, String>() ;
    m_deletes = new HashMap<String, Boolean>() ;
  }

  /**
   * @return all known properties that are not marked for removal
   */
  public Map<String, String>
  properties () {
    // Returns a fresh copy, so changes to it do not affect this object.
    Map<String, String> props = new HashMap<String, String>() ;
    
    for (String key : m_props.keySet()) {
      if (!m_deletes.containsKey (key)) {
        props.put (key, m_props.get (key)) ;
      }
    }
    return props ;
  }

  /**
   * @return host name of TRIP authentication server or null if unset
   */
  public String
  getAuthenticationServer () {
    return getProperty ("AUTHSERVER") ;
  }
  
  /**
   * Set host name of TRIP authentication server
   * @param server host name to set, or null or empty string to unset
   */
  public void
  setAuthenticationServer (String server) {
    setProperty ("AUTHSERVER", server) ;
  }
  
  /**
   * @return TRIP user name for anonymous access or null if unset
   */
  public String
  getAnonymousUser () {
    return getProperty ("ANONYMOUSUSER") ;
  }
  
  /**
   * Set TRIP user name for anonymous access
   * @param name user name to set, or null or empty string to unset
   */
  public void
  setAnonymousUser (String name) {
    setProperty ("ANONYMOUSUSER", name) ;
  }
  
  /**
   * @return TRIP password for anonymous access or null if unset
   */
  public String
  getAnonymousPassword () {
    return getProperty ("ANONYMOUSPASSWORD") ;
  }
  
  /**
   * Set TRIP password for anonymous access
   * @param name password to set, or null or empty string to unset
   */
  public void
  setAnonymousPassword (String name) {
    setProperty ("ANONYMOUSPASSWORD", name) ;
  }
  
  /**
   * Should a list of console logs be written into trace?
   */
  public boolean
  getUseConsoleLogging () {
    return getBooleanProperty ("CONSOLE") ;
  }
  
  /**
   * Set if a list of console logs should be written into trace
   * @param log true or false to set
   */
  public void
  setUseConsoleLogging (boolean log) {
    setBooleanProperty ("CONSOLE", log) ;
  }
  
  /**
   * Should debug messages be enabled?
   */
  public boolean
  getUseDebugMessages () {
    return getBooleanProperty ("DEBUG") ;
  }
  
  /**
   * Set if debug messages should be enabled
   * @param messages true or false to set
   */
  public void
  setUseDebugMessages (boolean messages) {
    setBooleanProperty ("DEBUG", messages) ;
  }
  
  /**
   * Remove this property when changes are written to the server
   * @param name property name to remove
   */
  public void
  remove (String name) {
    // Marks the name only; a name never read or set is not in m_props and so is not sent by put().
    m_deletes.put (name, true) ;
  }
  
  /**
   * Unremove a property
   * @param name the property name that was removed
   */
  public void
  unremove (String name) {
    m_deletes.remove (name) ;
  }
  
  /**
   * Get properties from a TRIP grid server
   * 
   * @throws TdbException
   */
  public void
  get () throws TdbException {
    Document req = DOMUtils.createRequest (getSession(),
                                           "PROXY_SYSPROPS_REQ") ;
    Element root = req.getDocumentElement() ;

    root.setAttribute("OP", "GET") ;
    // Both maps are emptied first, so unsent edits and removals are discarded and only what the
    // server returns remains.
    m_props.clear () ;
    m_deletes.clear () ;
    xmlTransaction (req, "PROXY_SYSPROPS_RES", this, this) ;
  }
  
  /**
   * Put properties to a TRIP grid server
   * 
   * @throws TdbException
   */
  public void
  put () throws TdbException {
    Document req = DOMUtils.createRequest (getSession(),
                                           "PROXY_SYSPROPS_REQ") ;
    Element root = req.getDocumentElement() ;
    
    root.setAttribute ("OP", "PUT") ;
    for (String key : m_props.keySet()) {
      String val = m_props.get (key) ;
      Element child = req.createElement ("PROPERTY") ;
      
      child.setAttribute ("NAME", key) ;
      // Removed, null and empty values all become DELETE="T", so setting an empty string unsets
      // the property.
      if (m_deletes.containsKey (key) || val == null || val.length() == 0) {
        child.setAttribute ("DELETE", "T") ;
      } else {
        child.setAttribute ("VALUE", val) ;
      }
      root.appendChild (child) ;
    }
    xmlTransaction (req, "PROXY_SYSPROPS_RES", this) ;
  }
  
  @Override
  public void
  sinkNode (Node node, Object arg) {
    if (node.getNodeName().equals ("PROPERTY")) {
      Element elem = (Element) node ;
      String name = elem.getAttribute ("NAME") ;
      // DOM returns an empty string for a missing attribute, so a PROPERTY without VALUE is stored
      // as "" and would be sent back as a deletion.
      String val = elem.getAttribute ("VALUE") ;
      boolean hidden = elem.getAttribute ("ENCRYPTED").equals ("T") ;
      
      m_props.put (name, val) ;
    }
  }
  
  private String
  getProperty (String name) {
    String val = m_props.get (name) ;
    
    return val == null || m_deletes.containsKey (name) ? null : val ;
  }
  
  private boolean
  getBooleanProperty (String name) {
    String val = getProperty (name) ;
    
    // Only "T" reads true; unset, removed or any other value reads false.
    return val != null && val.equals ("T") ;
  }
  
  private void
  setProperty (String name, String val) {
    m_props.put (name, val) ;
    // Setting a value cancels a pending removal of the same name.
    m_deletes.remove (name) ;
  }
  
  private void
  setBooleanProperty (String name, boolean val) {
    // false is stored as "F" rather than unsetting the property.
    setProperty (name, val ? "T" : "F") ;
  }
  
}

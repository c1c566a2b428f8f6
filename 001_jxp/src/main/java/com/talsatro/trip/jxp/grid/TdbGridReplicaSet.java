package com.talsatro.trip.jxp.grid;

import com.talsatro.trip.jxp.TdbControlObject;
import com.talsatro.trip.jxp.TdbControlObjectProvider;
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
 * Representation of Grid replica set.
 */
public class TdbGridReplicaSet extends TdbMessageProvider implements DOMSink, TdbControlObjectProvider, Iterable<TdbGridReplicaSetMember> {

  /**
   * Members are host and base pairs held locally: get() replaces them from the server, put() sends
   * the whole list, and add() changes only this list.
   */
  private Vector<TdbGridReplicaSetMember> m_members;
  private TdbControlObject m_ob;

  /**
   * Constructs new empty replica set.
   * 
   * @param session
   *          Connection session object.
   */
  public TdbGridReplicaSet(TdbSession session) throws TdbException {
    this(session, new TdbControlObject());
  }

  /**
   * Constructs new empty replica set.
   * 
   * @param ob
   *          Optional control object.
   * @param session
   *          Connection session object.
   */
  public TdbGridReplicaSet(TdbSession session, TdbControlObject ob) throws TdbException {
    super(session, TdbInterfaceType.GRID);
    m_ob = ob;
    m_members = new Vector<TdbGridReplicaSetMember>();
  }

  /**
   * Returns name of this set.
   * 
   * @return Set name.
   */
  public String getName() {
    return m_ob.getName();
  }

  /**
   * Sets new name to this replica set.
   * 
   * @param name
   *          Set name.
   */
  public void setName(String name) {
    m_ob.setName(name);
  }

  /**
   * Returns comment of this set.
   * 
   * @return Set comment.
   */
  public String getComment() {
    return m_ob.getComment();
  }

  /**
   * Sets new comment for this set.
   * 
   * @param comment
   *          Set comment.
   */
  public void setComment(String comment) {
    m_ob.setComment(comment);
  }

  /**
   * Returns control object of this replica set.
   * 
   * @return Control object.
   */
  @Override
  public TdbControlObject getControlObject() {
    return m_ob;
  }

  /**
   * Checks whether replica set member in this set.
   * 
   * @param member
   *          Replica set member.
   * @return <code>true</code> if replica set contains this member, otherwise
   *         <code>false</code>.
   */
  public boolean contains(TdbGridReplicaSetMember member) {
    return m_members.contains(member);
  }

  /**
   * Returns iterator of set members.
   * 
   * @return Iterator.
   */
  @Override
  public Iterator<TdbGridReplicaSetMember> iterator() {
    return members().iterator();
  }

  /**
   * Returns members of this replica set.
   * 
   * @return List of replica set members.
   */
  public List<TdbGridReplicaSetMember> members() {
    // This is a read-only view of the live list, not a snapshot, so it reflects later add() and
    // get() calls.
    return Collections.unmodifiableList(m_members);
  }

  /**
   * Adds member into list in this replica set.
   * <p>
   * Use {@link TdbGridReplicaSet#get()} or {@link TdbGridReplicaSet#get(String)} and
   * {@link TdbGridReplicaSet#remove()} or {@link TdbGridReplicaSet#remove(String)}. To
   * save it into server use {@link TdbGridReplicaSet#put()}.
   * 
   * @param member
   *          Member to add into list.
   */
  public void add(TdbGridReplicaSetMember member) {
    // Stores a new member built from the argument, so contains() relies on the member's equals
    // rather than on identity.
    m_members.add(new TdbGridReplicaSetMember(member));
  }

  /**
   * Sends replica set creation request and waits for response.
   * 
   * @param name
   *          New set name.
   * @param comment
   *          New set comment.
   * @throws TdbException
   * @see #create()
   */
  public void create(String name, String comment) throws TdbException {
    // A null name is not taken from the control object here; create() does that explicitly. A null
    // or empty comment is allowed and adds no text node.
    if ((name == null) || (name.length() == 0)) {
      throw new TdbException(-6);
    }

    Document req = DOMUtils.createRequest(getSession(), "PROXY_REPSET_REQ"); //$NON-NLS-1$
    Element root = req.getDocumentElement();
    root.setAttribute("OP", "CREATE"); //$NON-NLS-1$ //$NON-NLS-2$
    root.setAttribute("NAME", name); //$NON-NLS-1$
    // The comment goes in the request's text content, not in an attribute.
    if ((comment != null) && (comment.length() > 0)) {
      root.appendChild(req.createTextNode(comment));
    }
    // The reply is sunk into the control object only, so the member list is untouched.
    xmlTransaction(req, "PROXY_REPSET_RES", this, m_ob); //$NON-NLS-1$
  }

  /**
   * Sends replica set creation request using control object values and waits
   * for response.
   * 
   * @see #create(String, String)
   * @throws TdbException
   */
  public void create() throws TdbException {
    // A null or empty name in the control object fails with -6 in create(String, String).
    create(m_ob.getName(), m_ob.getComment());
  }

  /**
   * Sends replica set removal request and waits for response.
   * 
   * @param name
   *          Set name.
   * @throws TdbException
   * @see #remove()
   */
  public void remove(String name) throws TdbException {
    if ((name == null) || (name.length() == 0)) {
      throw new TdbException(-6);
    }

    Document req = DOMUtils.createRequest(getSession(), "PROXY_REPSET_REQ"); //$NON-NLS-1$
    Element root = req.getDocumentElement();
    root.setAttribute("OP", "DELETE"); //$NON-NLS-1$ //$NON-NLS-2$
    root.setAttribute("NAME", name); //$NON-NLS-1$
    xmlTransaction(req, "PROXY_REPSET_RES", this); //$NON-NLS-1$
  }

  /**
   * Sends replica set removal request using control object and waits for
   * response.
   * 
   * @see #remove(String)
   * @throws TdbException
   */
  public void remove() throws TdbException {
    remove(m_ob.getName());
  }

  /**
   * Sends replica set rename request and waits for response.
   * 
   * @param newname
   *          New set name.
   * @throws TdbException
   */
  public void rename(String newname) throws TdbException {
    // The old name comes from the control object and is sent as NAME, with the target as NEWNAME.
    // The control object's name is not set here.
    if ((newname == null) || (newname.length() == 0) || (m_ob.getName().length() == 0)) {
      throw new TdbException(-6);
    }

    Document req = DOMUtils.createRequest(getSession(), "PROXY_REPSET_REQ"); //$NON-NLS-1$
    Element root = req.getDocumentElement();
    root.setAttribute("OP", "RENAME"); //$NON-NLS-1$ //$NON-NLS-2$
    root.setAttribute("NAME", m_ob.getName()); //$NON-NLS-1$
    root.setAttribute("NEWNAME", newname); //$NON-NLS-1$
    xmlTransaction(req, "PROXY_REPSET_RES", this, m_ob); //$NON-NLS-1$
  }

  /**
   * Sends get replica set request and waits for response.
   * 
   * @param name
   *          Set name
   * @see #get()
   */
  public void get(String name) throws TdbException {
    // The given name is not stored in the control object by this method, so put() and rename()
    // still send the control object's name.
    if ((name == null) || (name.length() == 0)) {
      throw new TdbException(-6);
    }

    Document req = DOMUtils.createRequest(getSession(), "PROXY_REPSET_REQ"); //$NON-NLS-1$
    Element root = req.getDocumentElement();
    root.setAttribute("OP", "GET"); //$NON-NLS-1$ //$NON-NLS-2$
    root.setAttribute("NAME", name); //$NON-NLS-1$
    // The list is cleared first so it ends with exactly the members in the response. Unsaved add()
    // calls are lost.
    m_members.clear();
    // This object is the sink, so MEMBER elements go into the list and OBJECT elements are handed
    // to the control object.
    xmlTransaction(req, "PROXY_REPSET_RES", this, this); //$NON-NLS-1$
  }

  /**
   * Sends get replica set request using control object and waits for response.
   * 
   * @see #get(String)
   */
  public void get() throws TdbException {
    get(m_ob.getName());
  }

  /**
   * Sends changed members list to server and waits for response.
   */
  public void put() throws TdbException {
    if (m_ob.getName().length() == 0) {
      throw new TdbException(-6);
    }

    Document req = DOMUtils.createRequest(getSession(), "PROXY_REPSET_REQ"); //$NON-NLS-1$
    Element root = req.getDocumentElement();
    root.setAttribute("OP", "PUT"); //$NON-NLS-1$ //$NON-NLS-2$
    root.setAttribute("NAME", m_ob.getName()); //$NON-NLS-1$

    // Every member is sent with HOST and BASE, and an empty list sends a PUT with no MEMBER
    // children.
    for (Iterator<TdbGridReplicaSetMember> it = m_members.iterator(); it.hasNext();) {
      Element node = req.createElement("MEMBER"); //$NON-NLS-1$
      TdbGridReplicaSetMember m = it.next();
      node.setAttribute("HOST", m.getHost()); //$NON-NLS-1$
      node.setAttribute("BASE", m.getName()); //$NON-NLS-1$
      root.appendChild(node);
    }

    xmlTransaction(req, "PROXY_REPSET_RES", this, m_ob); //$NON-NLS-1$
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

    String node_name = node.getNodeName();
    Element elem = (Element) node;
    if (node_name.equals("MEMBER")) { //$NON-NLS-1$
      // Response contains new MEMBER node element
      String host = elem.getAttribute("HOST"); //$NON-NLS-1$
      String name = elem.getAttribute("BASE"); //$NON-NLS-1$
      // getAttribute() gives an empty string for a missing attribute, so a MEMBER lacking HOST or
      // BASE is skipped. For example, HOST="h1" with no BASE adds nothing.
      if ((host.length() > 0) && (name.length() > 0)) {
        m_members.add(new TdbGridReplicaSetMember(host, name));
      }
    } else if (node_name.equals("OBJECT")) { //$NON-NLS-1$
      // Response contains new OBJECT node element
      m_ob.sinkNode(node, arg);
    }
  }
}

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
 * Representation of Grid cluster.
 */
public class TdbGridCluster extends TdbMessageProvider implements DOMSink, TdbControlObjectProvider, Iterable<TdbGridClusterMember> {

  /**
   * Members are held locally: get() replaces them from the server, put() sends the whole list
   * back, and add() changes only this list until put() is called.
   */
  private Vector<TdbGridClusterMember> m_members;
  /**
   * Name and comment live in the control object; rename(), get(), put() and remove() read the name
   * from it.
   */
  private TdbControlObject m_ob;

  /**
   * Constructs new empty cluster.
   * 
   * @param session
   *          Connection session object.
   */
  public TdbGridCluster(TdbSession session) throws TdbException {
    this(session, new TdbControlObject());
  }

  /**
   * Constructs new empty cluster.
   * 
   * @param ob
   *          Optional control object.
   * @param session
   *          Connection session object.
   */
  public TdbGridCluster(TdbSession session, TdbControlObject ob) throws TdbException {
    super(session, TdbInterfaceType.GRID);
    m_ob = ob;
    m_members = new Vector<TdbGridClusterMember>();
  }

  /**
   * Returns control object of this cluster.
   * 
   * @return Control object.
   */
  @Override
  public TdbControlObject getControlObject() {
    return m_ob;
  }

  /**
   * Returns name of this cluster.
   * 
   * @return Cluster name.
   */
  public String getName() {
    return m_ob.getName();
  }

  /**
   * Sets new name to this cluster.
   * 
   * @param name
   *          Cluster name.
   */
  public void setName(String name) {
    m_ob.setName(name);
  }

  /**
   * Returns comment of this cluster.
   * 
   * @return Cluster comment.
   */
  public String getComment() {
    return m_ob.getComment();
  }

  /**
   * Sets new comment for this cluster.
   * 
   * @param comment
   *          Cluster comment.
   */
  public void setComment(String comment) {
    m_ob.setComment(comment);
  }

  /**
   * Returns members of this cluster.
   * 
   * @return Unmodifiable list of cluster members.
   * @see #iterator()
   */
  public List<TdbGridClusterMember> members() {
    // This is a read-only view of the live list, not a snapshot, so it reflects later add() and
    // get() calls.
    return Collections.unmodifiableList(m_members);
  }

  /**
   * Returns iterator of cluster members.
   * 
   * @return Iterator.
   * @see #members()
   */
  @Override
  public Iterator<TdbGridClusterMember> iterator() {
    return members().iterator();
  }

  /**
   * Adds member into list in this cluster.
   * <p>
   * Use after {@link TdbGridCluster#get()} and
   * {@link TdbGridCluster#remove()} or {@link TdbGridCluster#remove(String)}. To save it
   * into server use {@link TdbGridCluster#put()}.
   * 
   * @param member
   *          Member to add into list.
   */
  public void add(TdbGridClusterMember member) {
    // The list keeps a new member built from the argument, not the argument itself, so contains()
    // depends on the member's equals rather than on identity.
    m_members.add(new TdbGridClusterMember(member));
  }

  /**
   * Sends cluster creation request and waits for response.
   * <p>
   * A <code>null</code> name or comment is taken from the control object.
   * 
   * @param name
   *          New cluster name.
   * @param comment
   *          New cluster comment.
   * @throws TdbException
   */
  public void create(String name, String comment) throws TdbException {
    // A null name or comment falls back to the control object. If either is still null, or the
    // name is empty, the call fails with -6; an empty comment is allowed.
    if (name == null) {
      name = m_ob.getName();
    }
    if (comment == null) {
      comment = m_ob.getComment();
    }
    if ((name == null) || (comment == null) || (name.length() == 0)) {
      throw new TdbException(-6);
    }

    Document req = DOMUtils.createRequest(getSession(), "PROXY_CLUSTER_REQ"); //$NON-NLS-1$
    Element root = req.getDocumentElement();
    root.setAttribute("OP", "CREATE"); //$NON-NLS-1$ //$NON-NLS-2$
    root.setAttribute("NAME", name); //$NON-NLS-1$
    // The comment goes in the request's text content, not in an attribute, and an empty comment
    // adds no text node.
    if (comment.length() > 0) {
      root.appendChild(req.createTextNode(comment));
    }
    // The response is sunk into the control object, not into this cluster, so the member list is
    // untouched.
    xmlTransaction(req, "PROXY_CLUSTER_RES", this, m_ob); //$NON-NLS-1$
  }

  /**
   * Sends cluster removal request and waits for response.
   * 
   * @param name
   *          Cluster name.
   * @throws TdbException
   * @see #remove()
   */
  public void remove(String name) throws TdbException
  {
    if ( ( name == null ) || ( name.length() == 0 ) )
      throw new TdbException( -6 );

    Document req = DOMUtils.createRequest( getSession(), "PROXY_CLUSTER_REQ" ); //$NON-NLS-1$
    Element root = req.getDocumentElement();
    root.setAttribute( "OP", "DELETE" ); //$NON-NLS-1$ //$NON-NLS-2$
    root.setAttribute( "NAME", name ); //$NON-NLS-1$
    xmlTransaction( req, "PROXY_CLUSTER_RES", this ); //$NON-NLS-1$
  }

  /**
   * Sends cluster removal request using control object and waits for response
   * 
   * @throws TdbException
   * @see #remove(String)
   */
  public void remove() throws TdbException
  {
    // A null or empty name in the control object ends in the -6 check of remove(String).
    remove( m_ob.getName() );
  }

  /**
   * Sends cluster rename request and waits for response.
   * 
   * @param newname
   *          New cluster name.
   * @throws TdbException
   */
  public void rename(String newname) throws TdbException
  {
    // NAME carries the current name from the control object and NEWNAME the target. This method
    // does not set the new name locally.
    String name = m_ob.getName();
    if ((newname == null) || (newname.length() == 0) || (name.length() == 0)) {
      throw new TdbException(-6);
    }

    Document req = DOMUtils.createRequest(getSession(), "PROXY_CLUSTER_REQ"); //$NON-NLS-1$
    Element root = req.getDocumentElement();
    root.setAttribute("OP", "RENAME"); //$NON-NLS-1$ //$NON-NLS-2$
    root.setAttribute("NAME", name); //$NON-NLS-1$
    root.setAttribute("NEWNAME", newname); //$NON-NLS-1$
    xmlTransaction(req, "PROXY_CLUSTER_RES", this, m_ob); //$NON-NLS-1$
  }

  /**
   * Sends get cluster request and waits for response.
   */
  public void get() throws TdbException {
    String name = m_ob.getName();
    if (name.length() == 0) {
      throw new TdbException(-6);
    }

    Document req = DOMUtils.createRequest(getSession(), "PROXY_CLUSTER_REQ"); //$NON-NLS-1$
    Element root = req.getDocumentElement();
    root.setAttribute("OP", "GET"); //$NON-NLS-1$ //$NON-NLS-2$
    root.setAttribute("NAME", name); //$NON-NLS-1$
    // The list is cleared before the request so it ends with exactly the members the response
    // lists. Members added with add() but not yet put are lost.
    m_members.clear();
    // This cluster is the sink, so MEMBER elements fill the list and OBJECT elements are passed on
    // to the control object.
    xmlTransaction(req, "PROXY_CLUSTER_RES", this, this); //$NON-NLS-1$
  }

  /**
   * Sends changed members list to server and waits for response.
   */
  public void put() throws TdbException
  {
    String name = m_ob.getName();
    if ( name.length() == 0 )
      throw new TdbException( -6 );

    Document req = DOMUtils.createRequest( getSession(), "PROXY_CLUSTER_REQ" ); //$NON-NLS-1$
    Element root = req.getDocumentElement();
    root.setAttribute( "OP", "PUT" ); //$NON-NLS-1$ //$NON-NLS-2$
    root.setAttribute( "NAME", name ); //$NON-NLS-1$

    // Every listed member is sent, and an empty list sends a PUT with no MEMBER children.
    for ( Iterator<TdbGridClusterMember> it = m_members.iterator(); it.hasNext(); )
    {
      TdbGridClusterMember ob = it.next();
      Element node = req.createElement( "MEMBER" ); //$NON-NLS-1$
      // Physical members carry HOST and BASE, and replicas carry only NAME, matching what
      // sinkNode() reads back.
      if ( ob.isPhysical() )
      {
        node.setAttribute( "TYPE", "PHYSICAL" ); //$NON-NLS-1$ //$NON-NLS-2$
        node.setAttribute( "HOST", ob.getHost() ); //$NON-NLS-1$
        node.setAttribute( "BASE", ob.getName() ); //$NON-NLS-1$
       }
      else
      {
        node.setAttribute( "TYPE", "REPLICA" ); //$NON-NLS-1$ //$NON-NLS-2$
        node.setAttribute( "NAME", ob.getName() ); //$NON-NLS-1$
       }
      root.appendChild( node );
     }

    xmlTransaction( req, "PROXY_CLUSTER_RES", this, m_ob ); //$NON-NLS-1$
   }

  /**
   * Checks whether member is in this cluster.
   * 
   * @param member
   *          Cluster member.
   * @return <code>true</code> if cluster contains this member, otherwise <code>false</code>.
   */
  public boolean contains(TdbGridClusterMember member) {
    return m_members.contains(member);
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
    if (node_name.equals("MEMBER")) {
      // Response contains new MEMBER node element
      Element elem = (Element) node;
      // getAttribute() returns an empty string for a missing attribute, so the length checks below
      // also reject absent ones.
      String host = elem.getAttribute("HOST");
      String name = elem.getAttribute("BASE");
      String type = elem.getAttribute("TYPE");
      String repl = elem.getAttribute("NAME");

      // A MEMBER with an unknown TYPE or an empty required attribute is dropped silently. For
      // example, TYPE="PHYSICAL" HOST="h1" BASE="" adds nothing.
      if ((type.equals("PHYSICAL")) && (host.length() > 0) && (name.length() > 0)) {
        m_members.add(new TdbGridClusterMember(host, name));
      } else if ((type.equals("REPLICA")) && (repl.length() > 0)) {
        m_members.add(new TdbGridClusterMember(repl));
      }
    } else if (node_name.equals("OBJECT")) {
      // Response contains new OBJECT node element
      m_ob.sinkNode(node, arg);
    }
  }
}

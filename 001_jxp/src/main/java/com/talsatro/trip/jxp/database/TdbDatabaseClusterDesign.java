package com.talsatro.trip.jxp.database;

import com.talsatro.trip.jxp.TdbControlObject;
import com.talsatro.trip.jxp.TdbControlObjectType;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.control.TdbControlObjectList;
import com.talsatro.trip.jxp.internal.utils.DOMFileSink;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSerializableObject;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Cluster design class.<br>
 * A cluster is defined by a list of member databases. The designs of the
 * members, and the fields common to all members, may be fetched from the
 * DBMS.
 */
public class TdbDatabaseClusterDesign extends TdbSerializableObject implements
		DOMSink {
	/**
	 * Members of the cluster.
	 */
	private TdbControlObjectList m_members;

	/**
	 * Comment defined for this cluster.
	 */
	private String m_comment;

	/**
	 * Flag indicating that the current session owns this cluster (default
	 * {@code false}).
	 */
	private boolean m_owner;

	/**
	 * Flag used internally indicating that the instance values have been
	 * changed and not updated on the DBMS (default {@code false}).
	 */
	private boolean m_dirty;
	
	/**
	 * Flag used to indicate that the instance values can be updated on the DBMS
	 * (default {@code true}).
	 */
	private boolean m_updatable;

	/** Name of the cluster whose member designs were fetched. */
	private String m_resolvedDesignName = "";

	/** Name of the cluster whose common design was fetched. */
	private String m_commonDesignName = "";

	/**
	 * Member designs resulting from a request for member designs.
	 */
	private ArrayList<TdbDatabaseDesign> m_resolvedDesigns = null;

	/**
	 * Design resulting from a request for common fields.
	 */
	private TdbDatabaseDesign m_commonDesign = null;

	/**
	 * Construct a cluster design object for creation.<br>
	 * Instances must be identified with a name by setting the "ControlObject"
	 * or by specifying the name directly on the {@code put()} method. As the
	 * constructed object has no members, the {@code add} method must
	 * subsequently be called, or the {@code setMembers} method used with a
	 * control object list containing the members.<br>
	 * The {@code setDescription} method may be used to set descriptive
	 * information.
	 *
	 * @param session
	 *            the session to be used
	 * 
	 * @exception TdbException
	 *                on errors
	 * 
	 * @see #put()
	 * @see #add(com.talsatro.trip.jxp.TdbControlObject)
	 * @see #setMembers(com.talsatro.trip.jxp.control.TdbControlObjectList)
	 * @see #setDescription(String)
	 */
	public TdbDatabaseClusterDesign(TdbSession session) throws TdbException {
		// The delegated constructor leaves m_dirty false; setting it true here makes the first put
		// send the cluster even when no member or description was set.
		this(session, new TdbControlObject());

		/**
		 * Set up to reflect the members of the resulting specified cluster
		 */
		m_members = new TdbControlObjectList(session, TdbInterfaceType.PHYSICAL);

		/**
		 * Set up so that a put will be done
		 */
		m_dirty = true;

		/**
		 * Mark as a specification for the cluster
		 */
		m_updatable = true;
	}

	/**
	 * Construct a cluster design object based on a control object.
	 * 
	 * @param session
	 *            the session to be used
	 * @param ob
	 *            control object
	 *            
	 * @exception TdbException
	 *                on errors
	 */
	public TdbDatabaseClusterDesign(TdbSession session, TdbControlObject ob) throws TdbException {
		super(session, TdbInterfaceType.PHYSICAL, ob);

		/**
		 * Start with an empty member list
		 */
		m_members = new TdbControlObjectList(session, TdbInterfaceType.PHYSICAL);

		/**
		 * Mark not owner of this cluster's properties
		 */
		m_owner = false;

		/**
		 * Mark the instance values as not changed
		 */
		m_dirty = false;

		/**
		 * Allow updates on the DBMS
		 */
		m_updatable = true;
	}

	/**
	 * Get the specified members.<br>
	 * Returns the members reflecting the instance's current values. This may
	 * differ from any values currently defined in the DBMS.
	 *
	 * @return a copy of the member list
	 */
	public TdbControlObjectList members() throws TdbException {
		// A copy is returned; changing it neither affects the instance nor marks it dirty.
		return new TdbControlObjectList(m_members);
	}

	/**
	 * Set specified members.<br>
	 * Set instance's cluster members. This only updates instance values;
	 * corresponding values on the DBMS will be out-of-sync until a {@code
	 * put()} method is called.
	 *
	 * @param members
	 *            cluster members; object is copied
	 * 
	 * @exception TdbException
	 *                on errors
	 * 
	 * @see #put()
	 */
	public void setMembers(TdbControlObjectList members) throws TdbException {
		// Copied so later changes to the caller's list do not alter the instance; always marks
		// dirty, even when the members are the same.
		m_members = new TdbControlObjectList(members);
		m_dirty = true;
	}

	/**
	 * Get owner indicator.
	 *
	 * @return {@code true} if the current session "owns" this cluster
	 */
	public boolean isOwner() {
		return m_owner;
	}

	/**
	 * Return the instance description (aka comment).
	 */
	public String getDescription() {
		return m_comment;
	}

	/**
	 * Set the instance's description (aka comment).
	 * 
	 * @param comment
	 *            the description to be set
	 */
	public void setDescription(String comment) {
		m_comment = comment;
		m_dirty = true;
	}

	/**
	 * Add a member.<br>
	 * Add the database to members defined for this instance; if the member has
	 * already been added, this is a no-op.
	 *
	 * @param db
	 *            member database name
	 */
	public void add(String db) {
		// Builds a control object typed as Database with only the name set.
		TdbControlObject ob = new TdbControlObject();
		ob.setName(db);
		ob.setObjectType(TdbControlObjectType.Database);
		add(ob);
	}

	/**
	 * Add a member.<br>
	 * Add the database to members defined for this instance; if the member has
	 * already been added, this is a no-op.
	 *
	 * @param ob
	 *            member database control object
	 */
	public void add(TdbControlObject ob) {
		// m_dirty is set only when the list actually grows, so adding an existing member does not
		// force a put.
		if (!m_members.contains(ob)) {
			m_members.add(ob);
			m_dirty = true;
		}
	}

	/** 
	 * Remove a member.<br> 
	 * Remove the database from members defined for this instance.
	 * 
	 * @param db
	 *            member database name
	 *            
	 * @exception TdbException
	 *                on errors
	 * 
	 */
	public void remove(String db) throws TdbException {
		TdbControlObject ob = new TdbControlObject();
		ob.setName(db);
		ob.setObjectType(TdbControlObjectType.Database);
		remove(ob);
	}

	/** 
	 * Remove a member.<br> 
	 * Remove the database from members defined for this instance.
	 * 
	 * @param ob
	 *            member database to remove
	 *            
	 * @exception TdbException
	 *                on errors
	 * 
	 */
	public void remove(TdbControlObject ob) throws TdbException {
		// Members are compared by name only, ignoring case and object type, so every entry with
		// that name is removed.
		TdbControlObjectList newlist = new TdbControlObjectList(getSession(), TdbInterfaceType.PHYSICAL);

		for (TdbControlObject cob : m_members) {
			if (!cob.getName().equalsIgnoreCase(ob.getName())) {
				newlist.add(cob);
			}
		}

		// The list is replaced and marked dirty only when something was removed; removing an
		// absent name changes nothing.
		if (newlist.size() < m_members.size()) {
			m_members.clear();
			m_members.addAll(newlist);
			m_dirty = true;
		}
	}

	/** 
	 * Get cluster description.<br> 
	 * Gets the design for the <em>name</em> parameter from the DBMS.
	 * 
	 * @param name
	 *            cluster design name
	 *            
	 * @exception TdbException
	 *                on errors
	 * 
	 */
	public void get(String name) throws TdbException {
		get(name, false);
	}

	/** 
	 * Get cluster description.<br> 
	 * Gets the design for the <em>name</em> parameter from the DBMS.
	 * 
	 * @param name
	 *            cluster design name
	 * @param resolve
	 *            {@code true} to request the design with resolved members;
	 *            such a design cannot be put back
	 *            
	 * @exception TdbException
	 *                on errors
	 * 
	 */
	public void get(String name, boolean resolve) throws TdbException {
		// Null or empty names are rejected with -6 before the member list is cleared or any
		// request is built.
		if (name == null || name.length() == 0) {
			throw new TdbException(-6);
		}

		/**
		 * Prepare the request
		 */
		Document req = DOMUtils.createRequest(getSession(), "CLUSTER_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "GET");
		root.setAttribute("NAME", name);

		/**
		 * Check for resolve request
		 */
		if (resolve) {
			// A resolved design is marked not updatable below, so a later put throws.
			root.setAttribute("RESOLVE", "T");
		}

		/**
		 * Clear prior values of members
		 */
		m_members.clear();

		/**
		 * Process the request
		 */
		xmlTransaction(req, "CLUSTER_RES", this, this);

		/**
		 * If the control object has no name of its own, then give it the
		 * requested name
		 */
		String myname = getControlObject().getName();
		// A control object that already has a name keeps it, so the cache checks below compare
		// against that name, which need not be the requested one.
		if (myname == null || myname.length() == 0) {
			getControlObject().setName(name);
		}

		/**
		 * Check the resolved name, if has changed, then invalidate design
		 */
		if (!m_resolvedDesignName.equals(getControlObject().getName())) {
			// Cached member designs are dropped when they were fetched for another name; this
			// comparison is case sensitive, while getMemberDesigns matches ignoring case.
			m_resolvedDesigns = null;
			m_resolvedDesignName = "";
		}

		/**
		 * Check the common name, if has changed, then invalidate design
		 */
		if (!m_commonDesignName.equals(getControlObject().getName())) {
			// The same rule applies to the cached common design.
			m_commonDesign = null;
			m_commonDesignName = "";
		}

		/**
		 * The instance values are up-to-date
		 */
		m_dirty = false;

		/**
		 * A resolved design cannot be updated on the DBMS
		 */
		m_updatable = !resolve;
	}

	/** 
	 * Get cluster description.<br> 
	 * Gets the cluster design for the name specified in the control object
	 * from the DBMS. The member designs will not be resolved.
	 * 
	 * @exception TdbException
	 *                on errors
	 * 
	 * @see #get(String)
	 */
	public void get() throws TdbException {
		get(getControlObject().getName(), false);
	}

	/** 
	 * Get cluster description.<br> 
	 * Gets the cluster design for the name specified in the control object
	 * from the DBMS. Optionally the members will be resolved.
	 * 
	 * @param resolve
	 *            {@code true} to request the design with resolved members
	 *            
	 * @exception TdbException
	 *                on errors
	 * 
	 * @see #get(String, boolean)
	 */
	public void get(boolean resolve) throws TdbException {
		get(getControlObject().getName(), resolve);
	}

	/** 
	 * Create or update cluster definition on the DBMS.<br> 
	 * Only updates if the instance values have been set or changed.
	 * 
	 * @param name
	 *            cluster design name
	 *            
	 * @exception TdbException
	 *                on errors
	 */
	public void put(String name) throws TdbException {
		/** Check if there is anything to do */

		if (!m_dirty) {
			// Nothing is sent when no value changed since construction or the last get or put.
			// This return comes before the name and updatable checks, so an unchanged instance
			// with no name does not throw.
			return;
		}

		/** Check the correct mode of usage */

		if (name == null || name.length() == 0) {
			throw new TdbException(-6);
		}

		/** Check for an invalid usage */

		if (!m_updatable) {
			// -8 is raised when the instance was last fetched with resolve, since get then sets
			// m_updatable to false.
			throw new TdbException(-8);
		}

		/**
		 * Prepare the request
		 */

		Document req = DOMUtils.createRequest(getSession(), "CLUSTER_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "PUT");
		root.setAttribute("NAME", name);

		/**
		 * Add an element for each member
		 */
		for (TdbControlObject obj : m_members) {
			// Only each member's name is sent, not its type; the comment follows as text after the
			// BASE elements, empty when none was set.
			Element db = req.createElement("BASE");
			db.setAttribute("NAME", obj.getName());
			root.appendChild(db);
		}

		/**
		 * Store the comment as text content
		 */

		root.appendChild(req.createTextNode((m_comment == null) ? "" : m_comment));

		/**
		 * Clear prior values of members
		 */
		TdbControlObjectList sent = new TdbControlObjectList(m_members);
		// Members are cleared so that member objects returned in the response rebuild the list as
		// the DBMS now holds it; the copy in sent is the fallback.
		m_members.clear();

		/**
		 * Process the request
		 */
		boolean done = false;
		try {
			xmlTransaction(req, "CLUSTER_RES", this, this);
			done = true;
		} finally {
			// The sent members are put back when the transaction fails or when the response added
			// no members. This way the instance never ends up empty just because the DBMS did not
			// echo the list. On failure the exception still propagates and m_dirty stays true, so
			// a later put resends.
			if (!done || m_members.size() == 0) {
				m_members.clear();
				m_members.addAll(sent);
			}
		}

		/**
		 * The instance values are up-to-date
		 */
		m_dirty = false;
	}

	/** 
	 * Create or update cluster definition on the DBMS for the name specified
	 * in the control object.
	 * 
	 * @exception TdbException
	 *                on errors
	 * 
	 * @see #put(String)
	 */
	public void put() throws TdbException {
		put(getControlObject().getName());
	}

	/**
	 * Export cluster definition to file. This operation downloads the cluster
	 * definition, as represented on the DBMS, and writes it to the named
	 * file.<br>
	 * The instance values of the object are ignored.
	 *
	 * @param filename
	 *            file name
	 * @param name
	 *            cluster design name
	 *            
	 * @exception TdbException
	 *                on errors
	 * 
	 * @see #importCluster(String, String)
	 */
	public void export(String filename, String name) throws TdbException {
		// Both names are required; the instance values are neither sent nor updated.
		if (filename == null || filename.length() == 0 || name == null || name.length() == 0) {
			throw new TdbException(-6);
		}

		/**
		 * Prepare the request
		 */

		Document req = DOMUtils.createRequest(getSession(), "CLUSTER_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "EXPORT");
		root.setAttribute("NAME", name);

		/**
		 * Process the request
		 */
		xmlTransaction(req, "CLUSTER_RES", this, new DOMFileSink(filename), null, true);
	}

	/**
	 * Export cluster definition to file.<br> 
	 * Exports the cluster for the name specified in the control object.
	 *
	 * @param filename
	 *            file name
	 *            
	 * @exception TdbException
	 *                on errors
	 * 
	 * @see #export(String, String)
	 */
	public void export(String filename) throws TdbException {
		export(filename, getControlObject().getName());
	}

	/**
	 * Import cluster definition from file.<br>
	 * Creates a cluster using the cluster definition taken from an XML
	 * file.<br>
	 * The instance control object will be updated from the response.
	 * 
	 * @param filename
	 *            file name
	 * @param name
	 *            cluster design name
	 *            
	 * @exception TdbException
	 *                on errors
	 * 
	 * @see #export(String, String)
	 */
	public void importCluster(String filename, String name) throws TdbException {
		/**
		 * Prepare the request
		 */

		Document req = prepareImport("CLUSTER_REQ", filename, name, false /* no update */);

		/**
		 * Process the request
		 */
		xmlTransaction(req, "CLUSTER_RES", this, getControlObject());
	}

	/**
	 * Update an existing cluster definition from file.<br>
	 * Changes an existing cluster's definition using the cluster definition
	 * taken from an XML file.
	 * 
	 * @param filename
	 *            file name
	 * @param name
	 *            cluster design name
	 *            
	 * @exception TdbException
	 *                on errors
	 * 
	 * @see #importCluster(String, String)
	 */
	public void importUpdate(String filename, String name) throws TdbException {
		/**
		 * Prepare the request
		 */

		Document req = prepareImport("CLUSTER_REQ", filename, name, true /* with update */);

		/**
		 * Process the request
		 */
		xmlTransaction(req, "CLUSTER_RES", this, getControlObject());
	}

	/**
	 * Update cluster definition from file.<br> 
	 * Updates the cluster identified in the control object.
	 * 
	 * @param filename
	 *            file name
	 *            
	 * @exception TdbException
	 *                on errors
	 * 
	 * @see #importUpdate(String, String)
	 */
	public void importUpdate(String filename) throws TdbException {
		importUpdate(filename, getControlObject().getName());
	}

	/**
	 * Delete cluster definition from DBMS.
	 * 
	 * @param name
	 *            cluster design name
	 *            
	 * @exception TdbException
	 *                on errors
	 */
	public void delete(String name) throws TdbException {
		// Only sends the request; the members, comment and cached designs of the instance are left
		// as they are.
		if (name == null || name.length() == 0) {
			throw new TdbException(-6);
		}

		/**
		 * Prepare the request
		 */

		Document req = DOMUtils.createRequest(getSession(),
				"CLUSTER_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "DELETE");
		root.setAttribute("NAME", name);

		/**
		 * Process the request
		 */
		xmlTransaction(req, "CLUSTER_RES", this);
	}

	/**
	 * Delete cluster definition from DBMS.<br> 
	 * Deletes the cluster identified in the control object.
	 * 
	 * @exception TdbException
	 *                on errors
	 * 
	 * @see #delete(String)
	 */
	public void delete() throws TdbException {
		delete(getControlObject().getName());
	}

	/**
	 * Rename the cluster identified in the control object.
	 * 
	 * @param newname
	 *            new cluster design name
	 *            
	 * @exception TdbException
	 *                on errors
	 */
	public void rename(String newname) throws TdbException {
		/**
		 * Verify the request
		 */
		if (newname == null || newname.length() == 0 || getControlObject().getName().length() == 0) {
			// Needs a new name and a named control object; the control object receives the
			// response, while cached designs stay keyed by the old name.
			throw new TdbException(-6);
		}

		/**
		 * Prepare the request
		 */

		Document req = DOMUtils.createRequest(getSession(), "CLUSTER_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "RENAME");
		root.setAttribute("NAME", getControlObject().getName());
		root.setAttribute("NEWNAME", newname);

		/**
		 * Process the request
		 */
		xmlTransaction(req, "CLUSTER_RES", this, getControlObject());
	}

	/**
	 * Copy a design.<br>
	 * Copies to another cluster name the design found in the instance's own
	 * control object.
	 * 
	 * @param newname
	 *            new name of cluster design to be created
	 * @param newobj
	 *            control object receiving the result
	 *            
	 * @exception TdbException
	 *                on errors
	 * 
	 * @see #deepCopy(String, TdbControlObject)
	 */
	public void copy(String newname, TdbControlObject newobj) throws TdbException {
		/**
		 * Verify the request
		 */
		if (newname == null || newname.length() == 0 || getControlObject().getName().length() == 0) {
			// The result goes to newobj; the instance and its control object are not changed.
			throw new TdbException(-6);
		}

		/**
		 * Prepare the request
		 */

		Document req = DOMUtils.createRequest(getSession(), "CLUSTER_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "COPY");
		root.setAttribute("NAME", getControlObject().getName());
		root.setAttribute("NEWNAME", newname);

		/**
		 * Process the request
		 */
		xmlTransaction(req, "CLUSTER_RES", this, newobj);
	}

	/**
	 * Clone a design.<br>
	 * Clones to another cluster name the design found in the instance's own
	 * control object.
	 * 
	 * @param newname
	 *            new name of cluster design to be created
	 * @param newobj
	 *            control object receiving the result
	 *            
	 * @exception TdbException
	 *                on errors
	 * 
	 * @see #copy(String, TdbControlObject)
	 */
	public void deepCopy(String newname, TdbControlObject newobj) throws TdbException {
		/**
		 * Verify the request
		 */
		if (newname == null || newname.length() == 0 || getControlObject().getName().length() == 0) {
			// Same checks as copy; only the operation sent differs.
			throw new TdbException(-6);
		}

		/**
		 * Prepare the request
		 */

		Document req = DOMUtils.createRequest(getSession(), "CLUSTER_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "CLONE");
		root.setAttribute("NAME", getControlObject().getName());
		root.setAttribute("NEWNAME", newname);

		/**
		 * Process the request
		 */
		xmlTransaction(req, "CLUSTER_RES", this, newobj);
	}

	/**
	 * Change manager for database(s).<br>
	 * If <em>name</em> is not given, the name in the control object is used,
	 * or "*" if that is empty. If <em>oldmgr</em> is given, it is sent as the
	 * current manager.
	 *
	 * @param newmgr
	 *            new manager
	 * @param oldmgr
	 *            current manager, optional
	 * @param name
	 *            base name mask, optional
	 *            
	 * @exception TdbException
	 *                on errors
	 */
	public void changeMgr(String newmgr, String oldmgr, String name) throws TdbException {
		/** Verify the request */

		if (newmgr == null || newmgr.length() == 0) {
			throw new TdbException(-6);
		}

		/** Build the name to process */
		String what;
		// Precedence is the explicit name, then the control object's name, then "*". For example,
		// changeMgr("X") on an instance with an unnamed control object sends NAME="*".
		if (name != null && name.length() > 0) {
			what = name;
		} else if (getControlObject().getName().length() > 0) {
			what = getControlObject().getName();
		} else {
			what = "*";
		}

		/**
		 * Prepare the request
		 */

		Document req = DOMUtils.createRequest(getSession(), "BASE_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "NEWMGR");
		root.setAttribute("NAME", what);

		// FROM is sent only when oldmgr is non-empty; TO is always sent.
		if (oldmgr != null && oldmgr.length() > 0) {
			root.setAttribute("FROM", oldmgr);
		}

		root.setAttribute("TO", newmgr);

		/**
		 * Process the request
		 */
		xmlTransaction(req, "BASE_RES", this);
	}

	/**
	 * Change manager for database(s).
	 *
	 * @param newmgr
	 *            new manager
	 * @param oldmgr
	 *            current manager, optional
	 *            
	 * @exception TdbException
	 *                on errors
	 * 
	 * @see #changeMgr(String, String, String)
	 */
	public void changeMgr(String newmgr, String oldmgr) throws TdbException {
		changeMgr(newmgr, oldmgr, null);
	}

	/**
	 * Change manager for database(s).
	 *
	 * @param newmgr
	 *            new manager
	 *            
	 * @exception TdbException
	 *                on errors
	 * 
	 * @see #changeMgr(String, String, String)
	 */
	public void changeMgr(String newmgr) throws TdbException {
		changeMgr(newmgr, null, null);
	}

	/**
	 * Get cluster member designs.<br>
	 * Returns a list of the designs for the databases in <em>name</em> from
	 * the DBMS.
	 * 
	 * @param name
	 *            cluster design name
	 * 
	 * @return list of resolved member designs
	 * 
	 * @exception TdbException
	 *                on errors
	 * 
	 * @see TdbDatabaseDesign
	 */
	public List<TdbDatabaseDesign> getMemberDesigns(String name) throws TdbException {
		/** Verify the request */
		if (name == null || name.length() == 0) {
			throw new TdbException(-6);
		}

		/** Check if already obtained designs */

		if (m_resolvedDesigns != null && m_resolvedDesignName.equalsIgnoreCase(name)) {
			// The cached list itself is returned, not a copy, so changes made by a caller show up
			// in later calls for the same name.
			return m_resolvedDesigns;
		}

		/**
		 * Prepare the request
		 */

		Document req = DOMUtils.createRequest(getSession(), "CLUSTER_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "GET_DESIGNS");
		root.setAttribute("NAME", name);
		root.setAttribute("MERGE", "F");

		/**
		 * Reset carrier for designs
		 */
		m_resolvedDesignName = "";
		// Filled by the BASE branch of sinkNode during the transaction.
		m_resolvedDesigns = new ArrayList<TdbDatabaseDesign>();

		/**
		 * Process the request
		 */
		xmlTransaction(req, "CLUSTER_RES", this, this);

		m_resolvedDesignName = name;
		return m_resolvedDesigns;
	}

	/**
	 * Get cluster member designs. Returns a list of the designs for the
	 * databases in the cluster named in the control object.
	 * 
	 * @return list of resolved member designs
	 * 
	 * @exception TdbException
	 *                on errors
	 * 
	 * @see #getMemberDesigns(String)
	 */
	public List<TdbDatabaseDesign> getMemberDesigns() throws TdbException {
		return getMemberDesigns(getControlObject().getName());
	}

	/**
	 * Return the field designs common to the members.<br>
	 * Gets the merged design of the databases in <em>name</em> from the
	 * DBMS.
	 * 
	 * @param name
	 *            cluster design name
	 * 
	 * @exception TdbException
	 *                on errors
	 * 
	 * @return list of common fields designs
	 * 
	 * @see #getCommonFields()
	 */
	public List<TdbFieldDesign> getCommonFields(String name) throws TdbException {
		/** Verify the request */
		if (name == null || name.length() == 0) {
			throw new TdbException(-6);
		}

		/**
		 * Check if already obtained common design
		 */

		if (m_commonDesign != null && m_commonDesignName.equalsIgnoreCase(name)) {
			return m_commonDesign.fields();
		}

		/**
		 * Prepare the request
		 */

		Document req = DOMUtils.createRequest(getSession(), "CLUSTER_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "GET_DESIGNS");
		root.setAttribute("NAME", name);
		root.setAttribute("MERGE", "T");

		/**
		 * Reset carrier for design
		 */
		m_commonDesignName = "";
		m_commonDesign = new TdbDatabaseDesign(getSession());

		/**
		 * Process the request
		 */
		xmlTransaction(req, "CLUSTER_RES", this, this);

		m_commonDesignName = name;
		return m_commonDesign.fields();
	}

	/**
	 * Return the field designs common to the members of the cluster named in
	 * the control object.
	 * 
	 * @return list of common fields designs
	 * 
	 * @exception TdbException
	 *                on errors
	 * 
	 * @see #getCommonFields(String name)
	 */
	public List<TdbFieldDesign> getCommonFields() throws TdbException {
		return getCommonFields(getControlObject().getName());
	}

	/**
	 * Process the document element attributes from an XML stream.<br>
	 * This interface is required by the {@code DOMSink} interface and is only
	 * called internally.
	 *
	 * @param node
	 *            XML node from document
	 * @param arg
	 *            user argument
	 *            
	 * @exception TdbException
	 *                on errors
	 * 
	 * @see com.talsatro.trip.jxp.internal.utils.DOMSink
	 */
	@Override
	public void sinkNode(Node node, Object arg) throws TdbException {
		String name = node.getNodeName();

		/**
		 * Object description
		 */
		if (name.equals("OBJECT")) {
			// A null arg means the object describes the cluster itself and fills the instance
			// control object; a non-null arg, as passed for MEMBERS, makes it a new member.
			if (arg == null) {
				getControlObject().sinkNode(node, arg);
			} else {
				TdbControlObject ob = new TdbControlObject();
				ob.sinkNode(node, arg);
				m_members.add(ob);
			}
		}

		/*
		 * Members container
		 */
		else if (name.equals("MEMBERS")) {
			// Any non-null argument routes the nested OBJECT entries into the member list.
			DOMUtils.sinkChildren(node, this, 1); /* non-null arg: objects are members */
		}

		/**
		 * Comment
		 */
		else if (name.equals("COMMENT")) {
			// Replaces any description set locally, without touching m_dirty.
			m_comment = DOMUtils.getField(node);
		}

		/**
		 * Owner flag
		 */
		else if (name.equals("OWNER")) {
			m_owner = DOMUtils.getBooleanAttr(node, "VALUE");
		}

		/**
		 * Design for resolved member
		 */
		else if (name.equals("BASE") && arg != null) {
			String dbname = ((Element) node)
					.getAttribute("NAME");
			// Designs are kept only for BASE entries whose name matches a current member, so the
			// member list must already be filled (for example by get) or the result stays empty.
			// Matching ignores case, the first matching member wins, and a BASE with no matching
			// member is dropped.
			for (Iterator<TdbControlObject> iterator = m_members.iterator(); iterator.hasNext();) {
				TdbControlObject ob = iterator.next();
				if (ob.getName().equalsIgnoreCase(dbname)) {
					TdbDatabaseDesign db = new TdbDatabaseDesign(getSession(), ob);
					DOMUtils.sinkChildren(node, db, null);
					// Relies on getMemberDesigns having created m_resolvedDesigns before its
					// request.
					m_resolvedDesigns.add(db);
					break;
				}
			}
		}

		/**
		 * Common field
		 */
		else if (name.equals("FIELD")) {
			// Relies on getCommonFields having created m_commonDesign before its request.
			m_commonDesign.sinkNode(node, 2);
		}
	}
}

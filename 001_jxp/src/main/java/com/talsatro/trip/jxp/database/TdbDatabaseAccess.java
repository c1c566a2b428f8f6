package com.talsatro.trip.jxp.database;

import com.talsatro.trip.jxp.TdbAccessRights;
import com.talsatro.trip.jxp.TdbControlObject;
import com.talsatro.trip.jxp.TdbControlObjectProvider;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
  * <p> The class <code>TdbDatabaseAccess</code> encapsulates the
  * read and write access control list of a TRIP database.
  *
  *
  */
public class TdbDatabaseAccess extends TdbMessageProvider
								implements DOMSink, TdbControlObjectProvider
{
	private TdbControlObject m_ob;
	private TdbAccessRights m_rac;
	private TdbAccessRights m_wac;
	private Vector<Integer> m_rflds;
	private Vector<Integer> m_wflds;
	private String m_rscope;
	private String m_wscope;
	private String m_db;
	private String m_ug;
	/**
	 * Set by every setter and by clear(). put() sends nothing while it is false.
	 */
	private boolean m_dirty;

	/** <p> Creates a new database access control list.
	  *
	  * @param session
	  *		An instance of <code>TdbSession</code> for the control
	  *	communication to the server.
	  * @param db
	  * 	The TRIP database description class with an attached control
	  * object.
	  * @throws TdbException
	  * 	Is thrown in the following cases:
	  * <ul>
	  * 	<li>A session object is missing or invalid.</li>
	  * 	<li>The specified control object is missing or invalid
	  * 	        (there is no communication to the object)</li>
	  * 	<li>The object class is not consistent with the control
	  *	        object</li>
	  * </ul>.
	 */
	public TdbDatabaseAccess(TdbSession session, TdbControlObject db)
		throws TdbException
	{
		super(session, TdbInterfaceType.PHYSICAL);
		m_ob = db;
		// Vectors hold the lists; readFields and writeFields return copies, so callers cannot
		// change them directly.
		m_rflds = new Vector<Integer>();
		m_wflds = new Vector<Integer>();
		m_dirty = false;
		m_rac = TdbAccessRights.None;
		m_wac = TdbAccessRights.None;
		m_rscope = "";
		m_wscope = "";
	}

	/** <p> Creates a new database access control list.
	  *
	  * @param session
	  *		An instance of <code>TdbSession</code> for the control
	  *	communication to the server.
	  * @param db
	  * 	The TRIP database description class with an attached control
	  * object.
	  * @throws TdbException
	  * 	Is thrown in the following cases:
	  * <ul>
	  * 	<li>A session object is missing or invalid.</li>
	  * 	<li>The specified control object is missing or invalid
	  * 	        (there is no communication to the object)</li>
	  * 	<li>The object class is not consistent with the control
	  *	        object</li>
	  * </ul>.
	 */
	public TdbDatabaseAccess(TdbSession session, TdbControlObjectProvider db)
		throws TdbException
	{
		this(session, db.getControlObject());
	}

	/** <p> Creates a new database access control list that is not
	  * connected to a control object.
	  *
	  * @param session
	  *		An instance of <code>TdbSession</code> for the control
	  *	communication to the server.
	  * @throws TdbException
	  * 	Is thrown in the following cases:
	  * <ul>
	  * 	<li>A session object is missing or invalid.</li>
	  * </ul>.
	 */
	public TdbDatabaseAccess(TdbSession session)
		throws TdbException
	{
		this(session, new TdbControlObject());
	}

	/** Returns the attached database description class.
	  * @return
	  *		Returns the database object specified with the
	  * constructor.
	  */
	@Override
	public TdbControlObject getControlObject()
	{
		return m_ob;
	}

	/** Returns the read access rights.
	  * @return
	  *		This function is used to read the read access rights of
	  * the control access list.
	  */
	public TdbAccessRights getReadAccess()
	{
		return m_rac;
	}

	/** Controls the read access rights.
	  * @param rights
	  *		The read access rights for the user group to the database.
	  * The prior set read access rights are overwritten.
	  */
	public void setReadAccess(TdbAccessRights rights)
	{
		m_rac = rights;
		m_dirty = true;
	}

	/** Returns the read scope.
	  *
	  * @return
	  * 	This function is used to read the read scope of the
	  * control access list. With the scope the read access can be
	  * limited to arbitrary subsets of the database. This works like
	  * a special read filter with permanent attached read query.
	  */
	public String getReadScope()
	{
		return m_rscope;
	}

	/** Controls the read scope.
	  *
	  * @param scope
	  * 	A valid search query that contains the read
	  * access restriction.
	  */
	public void setReadScope(String scope)
	{
		m_rscope = scope;
		m_dirty = true;
	}

	/** Returns the list of read fields.
	  *
	  * @return
	  * 	An instance of List containing the read fields of the read access list. This
	  * function will also return the field numbers that are available
	  * during read, even if the read access rights are not set to
	  * Selected.
	  */
	public List<Integer> readFields()
	{
		return new ArrayList<Integer>(m_rflds);
	}

	/** Sets the list of read fields.
	  * @param flds
	  *		An array of field number, defining the read field access
	  * set. The prior set read fields are overwritten. To send a NULL
	  * pointer the <code>clear()</code> function must be called instead.
	  */
	public void setReadFields(Collection<Integer> flds)
	{
		m_rflds.clear();
		// The list is replaced, not merged. A null collection throws NullPointerException, so use
		// clear() to empty the list.
		m_rflds.addAll(flds);
		m_dirty = true;
	}

	/** Returns the write access rights.
	  * @return
	  *		This function is used to read the write access rights of
	  * the control access list.
	  */
	public TdbAccessRights getWriteAccess()
	{
		return m_wac;
	}

	/** Controls the write access rights.
	  * @param rights
	  *		The write access rights for the user group to the
	  * database. The prior set write access rights are overwritten.
	  */
	public void setWriteAccess(TdbAccessRights rights)
	{
		m_wac = rights;
		m_dirty = true;
	}

	/** Returns the write scope.
	  * @return
	  *		This function is used to read the write scope of the
	  * control access list. With the scope the write access can be
	  * limited to arbitrary subsets of the database. This works like
	  * a special write filter with permanent attached read query.
	  */
	public String getWriteScope()
	{
		return m_wscope;
	}

	/** Controls the write scope.
	 * @param scope
	 *		A valid search query that contains the write access
	 * restriction.
	 */
	public void setWriteScope(String scope)
	{
		m_wscope = scope;
		m_dirty = true;
	}

	/** Returns the list of write fields.
	  * @return
	  *		This function returns an array of field numbers defining
	  * the write field set.
	  */
	public List<Integer> writeFields()
	{
		return new ArrayList<Integer>(m_wflds);
	}

	/** Sets the list of write fields.
	  * @param flds
	  *		An array of field number, defining the write field access
	  * set. The prior set write fields are overwritten. To send a NULL
	  * pointer the <code>clear()</code> function must be called instead.
	  */
	public void setWriteFields(Collection<Integer> flds)
	{
		m_wflds.clear();
		m_wflds.addAll(flds);
		m_dirty = true;
	}

	/** <p>Clears the access control list and sets the access rights
	  * to "none". The prior set access rights are removed and reset
	  * to "none".
	  */
	public void clear()
	{
		// Counts as a change: a following put() sends NONE for both blocks.
		m_wac = m_rac = TdbAccessRights.None;
		m_rscope = m_wscope = "";
		m_rflds.clear();
		m_wflds.clear();
		m_dirty = true;
	}

	/** Loads the database access for the specified user group. The
	 * loaded groups are overwritten.
	 *
	 * @param db
	 * 		Then name of the database object
	 * @param ug
	 * 		The user or user group of the access list
	 * @throws TdbException
	 * 		Is thrown in the following cases and situations:
	 * <ul>
	 * 	<li>An error occurs during the communication with the
	 * 	        server.</li>
	 * 	<li>A permission or access right problem is detected by
	 *	        the server.</li>
	 * 	<li>A parameter is set to an invalid value.</li>
	 * </ul>
	 */
	public void get(String db, String ug)
		throws TdbException
	{
		if(db == null || db.length() == 0 || ug == null || ug.length() == 0)
			throw new TdbException(-6);
		// Stored so that put() without arguments writes back to the same database and user group.
		m_db = db;
		m_ug = ug;
		// clear() empties the lists first because sinkNode appends fields. clear() also sets
		// m_dirty, which is why m_dirty must be reset after it: the list then mirrors the server.
		clear();
		m_dirty = false;
		Document req = DOMUtils.createRequest(getSession(), "ACCESS_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("NAME", db);
		root.setAttribute("USER", ug);
		root.setAttribute("OP", "GET");
		xmlTransaction(req, "ACCESS_RES", this, this);
	}

	/** Loads the database access for the specified user group. The
	 * loaded groups are overwritten. The access list was created,
	 * edited or received before.
	 *
	 * @param ug
	 * 		The user or user group of the access list
	 * @throws TdbException
	 * 		Is thrown in the following cases and situations:
	 * <ul>
	 * 	<li>An error occurs during the communication with the
	 * 	        server.</li>
	 * 	<li>A permission or access right problem is detected by
	 *	        the server.</li>
	 * 	<li>A parameter is set to an invalid value.</li>
	 * </ul>
	 */
	public void get(String ug)
		throws TdbException
	{
		get(m_ob.getName(), ug);
	}

	/** Stores the name of the database object an the names
	 * of the user group. The previously loaded database and
	 * user doesn't matter. The access list sets up the new
	 * object with the new username.
	 *
	 * @param db
	 * 		Then name of the database object
	 * @param ug
	 * 		The user or user group of the access list
	 * @throws TdbException
	 * 		Is thrown in the following cases and situations:
	 * <ul>
	 * 	<li>An error occurs during the communication with the
	 * 	        server.</li>
	 * 	<li>A permission or access right problem is detected by
	 *	        the server.</li>
	 * 	<li>A parameter is set to an invalid value.</li>
	 * </ul>
	 */
	public void put(String db, String ug)
		throws TdbException
	{
		// No request is made unless something changed since construction or the last get. If
		// changes were made without a prior get(db, ug), m_db and m_ug are null and the check
		// below throws.
		if(!m_dirty)
			return;
		if(db == null || db.length() == 0 || ug == null || ug.length() == 0)
			throw new TdbException(-6);
		Document req = DOMUtils.createRequest(getSession(), "ACCESS_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "PUT");
		root.setAttribute("NAME", db);
		root.setAttribute("USER", ug);
		// READ is appended before WRITE, matching the element names sinkNode expects when reading.
		root.appendChild(__write_acc(req, req.createElement("READ"), m_rac, m_rflds, m_rscope));
		root.appendChild(__write_acc(req, req.createElement("WRITE"), m_wac, m_wflds, m_wscope));
		xmlTransaction(req, "ACCESS_RES", this);
	}

	/** Stores the name of the database object an the names
	 * of the user group. The read data is overwritten by the new
	 * settings of the access list.
	 *
	 * @throws  TdbException
	 * 		Is thrown in the following cases and situations:
	 * <ul>
	 * 	<li>An error occurs during the communication with the
	 * 	        server.</li>
	 * 	<li>A permission or access right problem is detected by
	 *	        the server.</li>
	 * 	<li>A parameter is set to an invalid value.</li>
	 * </ul>
	 */
	public void put()
		throws TdbException
	{
		put(m_db, m_ug);
	}

	@Override
	public void sinkNode(Node n, Object arg)
		throws TdbException
	{
		String name = n.getNodeName();
		// State 0 is the response level, 1 is inside READ, and 2 is inside WRITE. The state is
		// passed down so that SEL children update the right list.
		int state = arg == null ? 0 : ((Integer)arg).intValue();
		if(state == 0)
		{
			if(name.equals("READ"))
				DOMUtils.sinkChildren(n, this, Integer.valueOf(1));
			else
			if(name.equals("WRITE"))
				DOMUtils.sinkChildren(n, this, Integer.valueOf(2));
		} else
		if(state == 1)
		{
			if(name.equals("ALL"))
				m_rac = TdbAccessRights.All;
			else
			if(name.equals("NONE"))
				m_rac = TdbAccessRights.None;
			else
			if(name.equals("SEL"))
			{
				m_rac = TdbAccessRights.Selected;
				// FIELD children of SEL are handled in the same state and appended to m_rflds.
				DOMUtils.sinkChildren(n, this, arg);
			} else
			if(name.equals("FIELD"))
				m_rflds.add(Integer.valueOf(DOMUtils.getIntegerAttr(n, "NR")));
			else
			if(name.equals("SCOPE"))
			{
				// The scope is the first child's text. A SCOPE element with no children keeps the
				// previous scope.
				Node cn = n.getFirstChild();
				if(cn != null)
					m_rscope = cn.getNodeValue();
			}
		} else
		if(state == 2)
		{
			if(name.equals("ALL"))
				m_wac = TdbAccessRights.All;
			else
			if(name.equals("NONE"))
				m_wac = TdbAccessRights.None;
			else
			if(name.equals("SEL"))
			{
				m_wac = TdbAccessRights.Selected;
				// FIELD children of SEL are handled in the same state and appended to m_wflds.
				DOMUtils.sinkChildren(n, this, arg);
			} else
			if(name.equals("FIELD"))
				m_wflds.add(Integer.valueOf(DOMUtils.getIntegerAttr(n, "NR")));
			else
			if(name.equals("SCOPE"))
			{
				// A SCOPE element with no children keeps the previous write scope.
				Node cn = n.getFirstChild();
				if(cn != null)
					m_wscope = cn.getNodeValue();
			}
		}
	}

	/**
	 * Builds one READ or WRITE block. Any rights other than All or None are written as SEL, and
	 * FIELD numbers are sent only in that case.
	 */
	private Element __write_acc(Document req, Element elem, TdbAccessRights acc, Collection<Integer> flds, String scope)
	{
		if(acc == TdbAccessRights.All)
			elem.appendChild(req.createElement("ALL"));
		else
		if(acc == TdbAccessRights.None)
		{
			elem.appendChild(req.createElement("NONE"));
		} else
		{
			Element ac = req.createElement("SEL");
			for(Integer field : flds)
			{
				int nr = field.intValue();
				Element child = req.createElement("FIELD");
				DOMUtils.setIntegerAttr(child, "NR", nr);
				ac.appendChild(child);
			}

			elem.appendChild(ac);
		}
		// An empty scope is omitted, so a reload through get() leaves the scope as "". A null
		// scope throws NullPointerException here.
		if(scope.length() > 0)
		{
			Element sc = req.createElement("SCOPE");
			sc.appendChild(req.createTextNode(scope));
			elem.appendChild(sc);
		}
		return elem;
	}
}

/*
 * Manages a classification scheme, a named container of categories, by building CONTAINER_REQ
 * documents and sending them through the inherited xmlTransaction, with replies routed to
 * sinkNode. Loading with get fills the category list and the scheme flags from OBJECT and INFO
 * reply elements. add and remove change the server first and touch the local collections only
 * after that call returns. The setters for description, location, subsystem and maximum items only
 * change local state and mark the scheme dirty, and put sends an update only while it is dirty.
 */
package com.talsatro.trip.jxp.classification;

import com.talsatro.trip.jxp.TdbControlObject;
import com.talsatro.trip.jxp.TdbControlObjectProvider;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class representing a classification scheme.
 */
public class TdbClassificationScheme extends TdbMessageProvider implements DOMSink, TdbControlObjectProvider, Iterable<TdbCategory> {
	/**
	 * Maps category names to categories; add inserts entries and both remove methods delete them.
	 */
	private Map<String, TdbCategory> m_names;
	/**
	 * Categories in the order added or received; both getCategory methods search this list, and
	 * get clears it before reloading.
	 */
	private Vector<TdbCategory> m_classes;
	private TdbControlObject m_ob;
	private boolean m_owner;
	private boolean m_final;
	private boolean m_hier;
	/**
	 * Set by each setter; put sends nothing while it is false.
	 */
	private boolean m_dirty;
	private boolean m_finalized;
	private String m_lastUpdate;
	private String m_lastIndex;
	private String m_location;
	private String m_subsystem;
	/**
	 * Subsystem id, -1 until set; create(name) and create() pass it on, so they throw unless
	 * setSubsystemID gave a positive value.
	 */
	private int m_type;
	/**
	 * Maximum items, 0 until set; for example create("x", 3) passes m_max 0 and fails the
	 * max_items <= 0 check unless setMaxItems ran first.
	 */
	private int m_max;

	public TdbClassificationScheme(TdbSession session, TdbControlObject ob) throws TdbException {
		super(session, TdbInterfaceType.PHYSICAL);
		m_names = new Hashtable<String, TdbCategory>();
		m_classes = new Vector<TdbCategory>();
		m_owner = false;
		m_final = false;
		m_hier = false;
		m_dirty = false;
		m_finalized = false;
		m_lastUpdate = "";
		m_lastIndex = "";
		m_location = "";
		m_subsystem = "";
		m_type = -1;
		m_max = 0;
		m_ob = ob;
	}

	public TdbClassificationScheme(TdbSession session) throws TdbException {
		this(session, new TdbControlObject());
	}

	public String getName() {
		return m_ob.getName();
	}

	public void setName(String name) {
		m_ob.setName(name);
	}

	public boolean isOwner() {
		return m_owner;
	}

	public String getDescription() {
		return m_ob.getComment();
	}

	public void setDescription(String description) {
		m_ob.setComment(description);
		m_dirty = true;
	}

	public int getSubsystemID() {
		return m_type;
	}

	public void setSubsystemID(int id) {
		m_type = id;
		m_dirty = true;
	}

	public TdbControlObject getControlObject() {
		return m_ob;
	}

	public Iterator<TdbCategory> iterator() {
		return Collections.unmodifiableList(m_classes).iterator();
	}

	public boolean supportsHierarchy() {
		return m_hier;
	}

	public boolean requiresFinalization() {
		return m_final;
	}

	public String getLastUpdate() {
		return m_lastUpdate;
	}

	public String getLastIndex() {
		return m_lastIndex;
	}

	public String getLocation() {
		return m_location;
	}

	public void setLocation(String loc) {
		m_location = loc;
		m_dirty = true;
	}

	public boolean isFinalized() {
		return m_finalized;
	}

	public String getAlgorithmName() {
		return m_subsystem;
	}

	public int getMaxItems() {
		return m_max;
	}

	public void setMaxItems(int max) {
		m_max = max;
		m_dirty = true;
	}

	public void create(String name, int subsystem, int max_items) throws TdbException {
		// All four inputs are checked; the subsystem id goes into the ID attribute and the limit
		// into MAX.
		if ((name == null) || (name.length() == 0) || (subsystem <= 0) || (max_items <= 0)) {
			throw new TdbException(-6);
		}
		Document req = DOMUtils.createRequest(getSession(), "CONTAINER_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "CREATE");
		root.setAttribute("NAME", name);
		DOMUtils.setIntegerAttr(root, "ID", subsystem);
		DOMUtils.setIntegerAttr(root, "MAX", max_items);
		xmlTransaction(req, "CONTAINER_RES", this, m_ob);
	}

	public void create(String name, int subsystem) throws TdbException {
		create(name, subsystem, m_max);

	}

	public void create(String name) throws TdbException {
		create(name, m_type, m_max);
	}

	public void create() throws TdbException {
		create(m_ob.getName(), m_type, m_max);
	}

	public TdbCategory add(String name, String comment) throws TdbException {
		if ((name == null) || (name.length() == 0)) {
			throw new TdbException(-6);
		}
		// The new category gets this scheme before create, since TdbCategory.create rejects a
		// category without one.
		TdbCategory cat = new TdbCategory(getSession());
		cat.setScheme(this);
		cat.setName(name);
		if (comment != null) {
			cat.setComment(comment);
		}
		// Created on the server before it is stored, so if create throws, the scheme's collections
		// stay unchanged.
		cat.create();
		m_classes.add(cat);
		m_names.put(cat.getName(), cat);
		return cat;
	}

	public TdbCategory getCategory(String name) {
		// Linear scan with equals; the first match wins if names repeat, and null is returned when
		// none matches.
		for (TdbCategory cat : m_classes) {
			if (cat.getName().equals(name)) {
				return cat;
			}
		}
		return null;
	}

	/**
	 * Declared to throw only because getId does; returns null when no id matches.
	 */
	public TdbCategory getCategory(int id) throws TdbException {
		for (TdbCategory cat : m_classes) {
			if (cat.getId() == id) {
				return cat;
			}
		}
		return null;
	}

	/**
	 * An unknown name is not an error: nothing is sent and null is returned.
	 */
	public TdbCategory remove(String name) throws TdbException {
		if ((name == null) || (name.length() == 0)) {
			throw new TdbException(-6);
		}
		TdbCategory cat = getCategory(name);
		if (cat != null) {
			cat.remove();
			m_names.remove(cat.getName());
			m_classes.remove(cat);
		}
		return cat;
	}

	public void remove(TdbCategory cat) throws TdbException {
		// Unlike remove(String), a category not held by this scheme is rejected with
		// TdbException(-6).
		if ((cat == null) || !m_classes.contains(cat)) {
			throw new TdbException(-6);
		}
		// Server removal comes first, so a failed request leaves the category in both local
		// collections.
		cat.remove();
		m_names.remove(cat.getName());
		m_classes.remove(cat);
	}

	public void get(String name) throws TdbException {
		if (name.length() == 0) {
			throw new TdbException(-6);
		}
		// Categories and flags are reset before the request, so a reply without an INFO element
		// leaves the flags false rather than carrying values from an earlier load.
		m_classes.clear();
		m_final = false;
		m_hier = false;
		Document req = DOMUtils.createRequest(getSession(), "CONTAINER_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "GET");
		root.setAttribute("NAME", name);
		xmlTransaction(req, "CONTAINER_RES", this, this);
	}

	public void get() throws TdbException {
		get(m_ob.getName());
	}

	public void put() throws TdbException {
		if (m_ob.getName().length() == 0) {
			throw new TdbException(-6);
		}
		// Nothing is sent unless a setter has marked the scheme dirty; the request carries the
		// name, the location and the description as text.
		if (!m_dirty) {
			return;

		}
		Document req = DOMUtils.createRequest(getSession(), "CONTAINER_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "PUT");
		root.setAttribute("NAME", m_ob.getName());
		root.setAttribute("LOCATION", m_location);
		root.appendChild(req.createTextNode(m_ob.getComment()));
		xmlTransaction(req, "CONTAINER_RES", this, m_ob);
	}

	public void delete(String name) throws TdbException {
		if ((name == null) || (name.length() == 0)) {
			throw new TdbException(-6);
		}
		Document req = DOMUtils.createRequest(getSession(), "CONTAINER_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "DELETE");
		root.setAttribute("NAME", name);
		xmlTransaction(req, "CONTAINER_RES", this);
	}

	public void delete() throws TdbException {
		delete(m_ob.getName());
	}

	public void rename(String newname) throws TdbException {
		if ((newname.length() == 0) || (m_ob.getName().length() == 0)) {
			throw new TdbException(-6);
		}
		Document req = DOMUtils.createRequest(getSession(), "CONTAINER_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "RENAME");
		root.setAttribute("NAME", m_ob.getName());
		root.setAttribute("NEWNAME", newname);
		xmlTransaction(req, "CONTAINER_RES", this, m_ob);
	}

	public void finalizeContainer() throws TdbException {
		if (m_ob.getName().length() == 0) {
			throw new TdbException(-6);
		}
		Document req = DOMUtils.createRequest(getSession(), "CONTAINER_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "FINALIZE");
		root.setAttribute("NAME", m_ob.getName());
		xmlTransaction(req, "CONTAINER_RES", this);
		// Set only after the transaction returns, so a failed request leaves the flag unchanged.
		m_finalized = true;
	}

	public void classify(String data, List<TdbCategory> categories) throws TdbException {
		if ((m_ob.getName().length() == 0) || (categories == null)) {
			throw new TdbException(-6);

		}
		Document req = DOMUtils.createRequest(getSession(), "CONTAINER_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "CLASSIFY");
		root.setAttribute("NAME", m_ob.getName());
		root.appendChild(req.createTextNode(data));
		TdbControlObject ob = new TdbControlObject();
		// The caller's list is emptied first and ends up holding a single category that wraps the
		// control object the reply was read into.
		categories.clear();
		xmlTransaction(req, "CONTAINER_RES", this, ob);
		categories.add(new TdbCategory(getSession(), ob));
	}

	public void infer(String database, String fieldname, int threshold) throws TdbException {
		if ((database.length() == 0) || (fieldname.length() == 0) || (m_ob.getName().length() == 0)) {
			throw new TdbException(-6);
		}
		Document req = DOMUtils.createRequest(getSession(), "CONTAINER_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "INFER");
		root.setAttribute("NAME", m_ob.getName());
		root.setAttribute("BASE", database);
		root.setAttribute("FIELD", fieldname);
		DOMUtils.setIntegerAttr(root, "THRESHOLD", threshold);
		xmlTransaction(req, "CONTAINER_RES", this, m_ob);
	}

	public void infer(String database, String fieldname) throws TdbException {
		// Passes -1 as the threshold.
		infer(database, fieldname, -1);
	}

	public void sinkNode(Node node, Object arg) throws TdbException {
		// Text and other non-element children of the reply are skipped.
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			return;
		}
		String name = node.getNodeName();
		// Only elements sunk without an argument are handled; anything passed with an argument is
		// ignored.
		if (arg == null) {
			if (name.equals("OBJECT")) {
				TdbControlObject ob = new TdbControlObject();
				// The category shares this control object, which the OBJECT element is then read
				// into, so its name and id come from what that element sets.
				TdbCategory cat = new TdbCategory(getSession(), ob);
				ob.sinkNode(node, arg);
				cat.setScheme(this);
				m_classes.add(cat);
			} else if (name.equals("INFO")) {
				Element elem = (Element) node;
				String hier = elem.getAttribute("HIERARCHY");
				String fnl = elem.getAttribute("FINALIZE");
				String ownr = elem.getAttribute("OWNER");
				// Each flag is true only for the exact value "T"; DOM's getAttribute returns an
				// empty string for a missing attribute, so an absent one gives false.
				m_hier = hier.equals("T");
				m_final = fnl.equals("T");
				m_owner = ownr.equals("T");
				m_lastUpdate = elem.getAttribute("UPDATE");
				m_lastIndex = elem.getAttribute("INDEX");
				m_location = elem.getAttribute("LOCATION");
				m_subsystem = elem.getAttribute("ALGORITHM");
			}
		}
	}
}

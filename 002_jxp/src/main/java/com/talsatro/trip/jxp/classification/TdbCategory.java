/*
 * Wraps one category of a classification scheme around a control object that holds its name,
 * comment and id, and sends container requests for it through the inherited xmlTransaction. Every
 * server operation first needs the owning scheme, set through setScheme, which the scheme does
 * when it adds or loads categories. The scheme's name goes into each request's NAME attribute and
 * the category id into ID. Replies reach sinkNode, which collects TRAINING_INFO elements into a
 * list that get rebuilds and train appends to.
 */
package com.talsatro.trip.jxp.classification;

import com.talsatro.trip.jxp.TdbControlObject;
import com.talsatro.trip.jxp.TdbControlObjectProvider;
import com.talsatro.trip.jxp.TdbControlObjectType;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class representing the category in classification scheme.
 */

public class TdbCategory extends TdbMessageProvider implements DOMSink, TdbControlObjectProvider, Iterable<TdbTrainingInfo> {
	/**
	 * Owning scheme, null until setScheme is called; every request method throws TdbException(-6)
	 * while it is null.
	 */
	private TdbClassificationScheme m_parent;
	/**
	 * Training info gathered from replies by sinkNode; get clears it first, while train only
	 * appends.
	 */
	private Vector<TdbTrainingInfo> m_info;
	private TdbControlObject m_ob;

	/**
	 * Wraps an existing control object as it is, with no scheme yet; the scheme uses this when it
	 * loads categories from a reply.
	 */
	public TdbCategory(TdbSession session, TdbControlObject ob) throws TdbException {
		super(session, TdbInterfaceType.PHYSICAL);
		m_parent = null;
		m_info = new Vector<TdbTrainingInfo>();
		m_ob = ob;
	}

	public TdbCategory(TdbSession session) throws TdbException {
		// The delegated constructor stores the new control object, so its type can only be marked
		// Category afterwards.
		this(session, new TdbControlObject());
		m_ob.setObjectType(TdbControlObjectType.Category);
	}

	public TdbClassificationScheme getScheme() {
		return m_parent;
	}

	protected void setScheme(TdbClassificationScheme cnt) {
		m_parent = cnt;
	}

	public String getName() {
		return m_ob.getName();
	}

	public void setName(String name) {
		m_ob.setName(name);
	}

	public String getComment() {
		return m_ob.getComment();
	}

	public void setComment(String comment) {
		m_ob.setComment(comment);
	}

	public int getId() throws TdbException {
		return m_ob.getCategoryId();
	}

	public TdbControlObject getControlObject() {
		return m_ob;
	}

	/**
	 * Read-only view over the live list, so later get or train calls show through it; trainingInfo
	 * instead returns a snapshot copy.
	 */
	public Iterator<TdbTrainingInfo> iterator() {
		return Collections.unmodifiableList(m_info).iterator();
	}

	public Collection<TdbTrainingInfo> trainingInfo() {
		return new ArrayList<TdbTrainingInfo>(m_info);
	}

	protected void create() throws TdbException {
		// Creating needs both a scheme and a non-empty name; a non-empty comment is sent as the
		// request's text content.
		if ((m_parent == null) || (getName().length() == 0)) {
			throw new TdbException(-6);
		}
		Document req = DOMUtils.createRequest(getSession(), "CONTAINER_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("NAME", m_parent.getName());
		root.setAttribute("OP", "ADD");
		root.setAttribute("CLASS", getName());
		if (getComment().length() > 0) {
			root.appendChild(req.createTextNode(getComment()));
		}
		xmlTransaction(req, "CONTAINER_RES", this, m_ob);
	}

	protected void remove() throws TdbException {
		// Removal is by id alone, so an id of 0 or less is rejected and the category name is not
		// sent.
		if ((m_parent == null) || (m_ob.getCategoryId() <= 0)) {
			throw new TdbException(-6);
		}
		Document req = DOMUtils.createRequest(getSession(), "CONTAINER_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("NAME", m_parent.getName());
		root.setAttribute("OP", "REMOVE");
		DOMUtils.setIntegerAttr(root, "ID", m_ob.getCategoryId());
		xmlTransaction(req, "CONTAINER_RES", this);
	}

	public void rename() throws TdbException {
		if ((m_parent == null) || (getName().length() == 0) || (m_ob.getCategoryId() <= 0)) {
			throw new TdbException(-6);

		}
		Document req = DOMUtils.createRequest(getSession(), "CONTAINER_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("NAME", m_parent.getName());
		root.setAttribute("OP", "RENAME");
		DOMUtils.setIntegerAttr(root, "ID", m_ob.getCategoryId());
		root.setAttribute("NEWNAME", getName());
		if (getComment().length() > 0) {
			root.appendChild(req.createTextNode(getComment()));
		}
		xmlTransaction(req, "CONTAINER_RES", this, m_ob);
	}

	public void train(String data, String filename, TdbTrainingInfo info) throws TdbException {
		// Only an id of exactly 0 is rejected here, together with a missing scheme or null data;
		// filename is optional and left out when null.
		if ((m_parent == null) || (m_ob.getCategoryId() == 0) || (data == null)) {
			throw new TdbException(-6);
		}

		Document req = DOMUtils.createRequest(getSession(), "CONTAINER_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("NAME", m_parent.getName());
		root.setAttribute("OP", "TRAIN");
		if (filename != null) {
			root.setAttribute("FILENAME", filename);
		}
		DOMUtils.setIntegerAttr(root, "ID", m_ob.getCategoryId());
		root.appendChild(req.createTextNode(data));
		// The caller's info object is passed along with this as sink, so a TRAINING_INFO reply can
		// be read into that object (see sinkNode).
		xmlTransaction(req, "CONTAINER_RES", this, this, info);
	}

	public void untrain() throws TdbException {
		if ((m_parent == null) || (m_ob.getCategoryId() == 0)) {
			throw new TdbException(-6);
		}

		Document req = DOMUtils.createRequest(getSession(), "CONTAINER_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("NAME", m_parent.getName());
		root.setAttribute("OP", "UNTRAIN");
		DOMUtils.setIntegerAttr(root, "ID", m_ob.getCategoryId());
		xmlTransaction(req, "CONTAINER_RES", this);

	}

	public void get() throws TdbException {
		if ((m_parent == null) || (m_ob.getCategoryId() == 0)) {
			throw new TdbException(-6);
		}
		Document req = DOMUtils.createRequest(getSession(), "CONTAINER_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("NAME", m_parent.getName());
		root.setAttribute("OP", "GETINFO");
		DOMUtils.setIntegerAttr(root, "ID", m_ob.getCategoryId());
		// Cleared before the request so the list holds only this reply's entries, not those from
		// earlier get or train calls.
		m_info.clear();
		xmlTransaction(req, "CONTAINER_RES", this, this);
	}

	public void sinkNode(Node node, Object arg) throws TdbException {
		String name = node.getNodeName();
		if (name.equals("TRAINING_INFO")) {
			TdbTrainingInfo info;
			// A given argument must be a TdbTrainingInfo, or the cast fails; it is filled and
			// stored, so the caller holds the same object that lands in m_info.
			if (arg != null) {
				info = (TdbTrainingInfo) arg;
			} else {
				info = new TdbTrainingInfo();
			}
			info.sinkNode(node, null);
			m_info.add(info);
		}
	}
}

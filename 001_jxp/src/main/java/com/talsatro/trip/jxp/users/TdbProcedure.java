package com.talsatro.trip.jxp.users;

import com.talsatro.trip.jxp.TdbControlObject;
import com.talsatro.trip.jxp.TdbControlObjectType;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMFileSink;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSerializableObject;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * User procedure.
 * <p>
 * This class can be used to create, read, write and modify user procedures.
 * <p>
 * To use this class to create a new user procedure, construct a new
 * procedure object, fill in the content lines, and issue the create call.
 * <p>
 * To use this class to modify an existing user procedure, first get an image of
 * the user procedure, modify it, and then call put to store the object to
 * the server. All modifications must be done between get and put.
 * <p>
 * Procedure content is handled as plain lines of text.
 */
public class TdbProcedure extends TdbSerializableObject implements DOMSink, Iterable<String>
{
    /**
     * MACRO content lines.
     */
	private Vector<String> 		m_lines;
	/**
	 * MACRO object has been modified.
	 */
	private boolean 	m_dirty;
	/**
	 * MACRO object is a new object.
	 */
	private boolean 	m_new;

    /**
     * DBT macro procedure object. Use this constructor to create a macro
     * object from an existing control object.
     * @param session       DBT session.
     * @param ob            DBT macro procedure object.
     * @exception TdbException Unable to create procedure object.
     */
	public TdbProcedure(TdbSession session, TdbControlObject ob) throws TdbException
	{
        super(session, TdbInterfaceType.PHYSICAL, ob);
        m_lines = new Vector<String>();
        m_dirty = false;
        m_new   = false;

        // Only procedure objects and objects of type Unknown are accepted. Any other type fails
        // with error -6, so the instance is never created.
        if (!ob.isProcedure() && ob.getObjectType() != TdbControlObjectType.Unknown)
            throw new TdbException(-6, "Invalid control object "  +
                                   "type '" +
                                   ob.getObjectType().getName() +
                                   "'");
	}

    /**
     * DBT macro procedure object.
     * @param session       DBT session.
     * @exception TdbException Unable to create object.
     */
	public TdbProcedure(TdbSession session) throws TdbException
	{
        this(session, new TdbControlObject());
        // A new object makes put() send CREATE instead of PUT until a put() succeeds. m_dirty
        // stays false, so put() and create() do nothing until a setter or setContent() is called.
        m_new = true;
	}

    /**
     * Get current macro object owner.
     * @return the name of procedure owner.
     */
    public String   getOwnerName()
    {
        return ((TdbControlObject) getControlObject()).getOwnerName();
    }

    /**
     * Set new macro object owner.
     * @param name user name.
     */
    public void     setOwnerName(String name)
    {
        ((TdbControlObject) getControlObject()).setOwnerName(name);
        m_dirty = true;
    }

    /**
     * Get current macro object name.
     * @return macro procedure name.
     */
    public String   getName()
    {
        return ((TdbControlObject) getControlObject()).getName();
    }

    /**
     * Set new macro object name.
     * @param name macro procedure name.
     */
    public void     setName(String name)
    {
        ((TdbControlObject) getControlObject()).setName(name);
        m_dirty = true;
    }

    /**
     * Get current macro comment.
     * @return macro procedure comment.
     */
    public String   getComment()
    {
        return ((TdbControlObject) getControlObject()).getComment();
    }

    /**
     * Set new macro procedure comment.
     * @param comment macro procedure comment.
     * @see TdbControlObject
     */
    public void     setComment(String comment)
    {
        ((TdbControlObject) getControlObject()).setComment(comment);
        m_dirty = true;
    }

    /**
     * Get current macro content as list of strings.
     * @return list containing content lines.
     */
    public List<String>  content()
    {
	    // Returns a copy, so callers can change the list without touching the stored lines.
	    // Changes reach this object only through setContent().
	    return new ArrayList<String>(m_lines);
    }

    /**
     * Return iterator for procedure lines.
     * @return iterator for procedure lines.
     */
    public Iterator<String> iterator()
    {
        // Iterates over a snapshot, so remove() through this iterator leaves the procedure
        // unchanged.
        return content().iterator();
    }

    /**
     * Set new macro content as list of strings.
     * @param lines list containing macro content lines.
     */
    public void     setContent(Collection<String> lines)
    {
        // The old lines are dropped before the new ones are added. A null collection throws
        // NullPointerException after the old lines are already gone.
        m_lines.clear();
        m_lines.addAll(lines);
        m_dirty = true;
    }

    /**
     * Get procedure object from server and load control object to this instance.
     * @param owner         owner of procedure.
     * @param name          name of procedure to retrieve.
     * @exception TdbException Unable to retrieve procedure from server.
     */
	public void get(String owner, String name) throws TdbException
	{
	  if (name == null || name.length() == 0)
	    throw new TdbException(-6);

	  // Cleared first because sinkNode() appends one line per returned L element. Without this, a
	  // second get() would double the content. If the transaction throws, the content stays empty.
	  m_lines.clear();
	  Document req = DOMUtils.createRequest(getSession(), "PROC_REQ");
	  Element root = req.getDocumentElement();
	  root.setAttribute("NAME", name);
	  if (owner != null && owner.length() > 0)
	    root.setAttribute("OWNER", owner);
	  root.setAttribute("OP", "GET");
	  // This object is the sink for both the control object data and the content lines.
	  xmlTransaction(req, "PROC_RES", this, this);
	}

    /**
     * Retrieve saved control object data from server.
     * @exception TdbException Unable to retrieve procedure from server.
     */
    public void get() throws TdbException
    {
        get(getControlObject().getOwnerName(), getControlObject().getName());
    }

    /**
     * Export database object as XML file.
     * @param filename      export filename.
     * @param owner         owner of procedure.
     * @param name          procedure name to export.
     * @exception TdbException Unable to export procedure from server.
     * @see #export(String)
     */
    public void export(String filename, String owner, String name) throws TdbException
    {
	if (filename == null || filename.length() == 0 ||
	    name == null || name.length() == 0)
	    throw new TdbException(-6);

	Document req = DOMUtils.createRequest(getSession(), "PROC_REQ");
	Element root = req.getDocumentElement();
	root.setAttribute("NAME", name);
	if (owner != null && owner.length() > 0)
	    root.setAttribute("OWNER", owner);
	root.setAttribute("OP", "EXPORT");
	// The response is written to the file through DOMFileSink and is not loaded into this object.
	xmlTransaction(req, "PROC_RES", this, new DOMFileSink(filename), null, true);
    }

    /**
     * Export current database control object as XML file.
     * @param filename      export filename.
     * @exception TdbException Unable to export procedure from server.
     */
    public void export(String filename) throws TdbException
    {
        export(filename, getControlObject().getOwnerName(), getControlObject().getName());
    }

    /**
     * Copy procedure.
     * @param newowner      new owner of copied procedure.
     * @param newname       new name of copied object.
     * @param newobject     new procedure control object.
     * @exception TdbException Unable to copy procedure object on server.
     */
    public void copy(String newowner, String newname, TdbControlObject newobject) throws TdbException
	{
	  if (newname == null || newname.length() == 0)
	    throw new TdbException(-6);
	  // The source is this object's current control object, so it must be named first. The new
	  // owner and name go only into the TO child element.
	  if (getControlObject().getName().length() == 0)
	    throw new TdbException(-6);

	  Document req = DOMUtils.createRequest(getSession(), "PROC_REQ");
	  Element root = req.getDocumentElement();
	  root.setAttribute("NAME", getControlObject().getName());
	  if (getControlObject().getOwnerName().length() > 0)
	    root.setAttribute("OWNER", getControlObject().getOwnerName());
	  root.setAttribute("OP", "COPY");

	  Element child = req.createElement("TO");
	  child.setAttribute("NAME", newname);
	  if (newowner != null && newowner.length() > 0)
		child.setAttribute("OWNER", newowner);
	  root.appendChild(child);

	  // The reply is sunk into newobject, so this object's control object still describes the
	  // source.
	  xmlTransaction(req, "PROC_RES", this, newobject);
	}

    /**
     * Delete procedure.
     * @param owner         owner of procedure.
     * @param name          name of procedure to delete.
     * @exception TdbException Unable to delete procedure object on server.
     */
	public void delete(String owner, String name) throws TdbException
	{
	  if (name == null || name.length() == 0)
	    throw new TdbException(-6);

	  Document req = DOMUtils.createRequest(getSession(), "PROC_REQ");
	  Element root = req.getDocumentElement();
	  root.setAttribute("NAME", name);
	  if (owner != null && owner.length() > 0)
	    root.setAttribute("OWNER", owner);
	  root.setAttribute("OP", "DELETE");
	  xmlTransaction(req, "PROC_RES", this);
	}

    /**
     * Delete current procedure object.
     * @exception TdbException Unable to delete procedure object on server.
     * @see #delete(String, String)
     */
    public void delete() throws TdbException
    {
        delete(getControlObject().getOwnerName(), getControlObject().getName());
    }

    /**
     * Create new procedure on server.
     * @param owner         owner of new procedure.
     * @param name          name of new procedure object.
     * @param comment       comment for new procedure object.
     * @exception TdbException Unable to create procedure object on server.
     */
    public void create(String owner, String name, String comment) throws TdbException
    {
        // Without a prior change through a setter or setContent(), this returns silently and sends
        // nothing.
        if (!m_dirty)	return;

        if (name == null || name.length() == 0)
            throw new TdbException(-6);

        // Name, owner and comment come from the arguments, not from the control object. Only the
        // lines come from this object.
        Document req = DOMUtils.createRequest(getSession(), "PROC_REQ");
        Element root = req.getDocumentElement();
        Element line, comm;
        root.setAttribute("NAME", name);
        if (owner != null && owner.length() > 0)
            root.setAttribute("OWNER", owner);
        root.setAttribute("OP", "CREATE");

        // A null or empty comment leaves out the COMMENT element entirely.
        if (comment != null && comment.length() > 0) {
            comm = (Element) req.createElement("COMMENT");
            comm.appendChild(req.createTextNode(comment));
            root.appendChild(comm);
        }

        Iterator it = m_lines.iterator();
        while (it.hasNext()) {
            line = (Element) req.createElement("L");
            line.appendChild(req.createTextNode((String) it.next()));
            root.appendChild(line);
        }

        // The reply updates the control object. m_new and m_dirty are not touched here.
        xmlTransaction(req, "PROC_RES", this, getControlObject());
    }

    /**
     * Store current procedure object to server.
     * @exception TdbException Unable to store data on server.
     */
	public void put() throws TdbException
	{
	  // The dirty check comes first, so an unchanged object with no name returns without error.
	  if (!m_dirty) return;
	  if (getControlObject().getName().length() == 0)
		throw new TdbException(-6);

	  Document req = DOMUtils.createRequest(getSession(), "PROC_REQ");
	  Element root = req.getDocumentElement();
	  root.setAttribute("NAME", getControlObject().getName());
	  if (getControlObject().getOwnerName().length() > 0) {
          root.setAttribute("OWNER", getControlObject().getOwnerName());
      }
	  // An object built with the one-argument constructor is created on its first successful
	  // store. After that it is sent with PUT.
	  root.setAttribute("OP", m_new ? "CREATE" : "PUT");

      // Unlike create(), COMMENT is always sent, even when the comment is empty.
      Element comment = (Element) req.createElement("COMMENT");
      comment.appendChild(req.createTextNode(getControlObject().getComment()));
      root.appendChild(comment);

      Element line;

      Iterator it = m_lines.iterator();
      while (it.hasNext()) {
        line = (Element) req.createElement("L");
        line.appendChild(req.createTextNode((String) it.next()));
        root.appendChild(line);
      }

	  xmlTransaction(req, "PROC_RES", this, getControlObject());
	  // Both flags are cleared only after the transaction returns. If it throws, they stay set,
	  // and a retry sends the same operation again.
	  m_new = false;
	  m_dirty = false;
	}

    /**
     * Import procedure.
     * @param filename      name of file to import.
     * @param owner         new owner of procedure.
     * @param name          new name for procedure.
     * @exception TdbException Unable to import data on server.
     * @see #importUpdate(String)
     */
    public void importProcedure(String filename, String owner, String name) throws TdbException
    {
	  if (name == null || name.length() == 0)
	    throw new TdbException(-6);

	  // The false flag is the only difference from importUpdate(), which passes true. OWNER is
	  // added afterwards because prepareImport() receives only the name.
	  Document req = prepareImport("PROC_REQ", filename, name, false);
	  if (owner != null && owner.length() > 0) {
          req.getDocumentElement().setAttribute("OWNER", owner);
      }
	  xmlTransaction(req, "PROC_RES", this, getControlObject());
    }

    /**
     * Import procedure data from file and overwrite procedure object
     * on server.
     * @param filename      name of file to import.
     * @param owner         owner of procedure.
     * @param name          name of procedure to overwrite.
     * @exception TdbException Unable to import data on server.
     */
    public void importUpdate(String filename, String owner, String name) throws TdbException
    {
	  if (name == null || name.length() == 0)
	    throw new TdbException(-6);

	  // Same request as importProcedure() except for the true flag given to prepareImport().
	  Document req = prepareImport("PROC_REQ", filename, name, true);
	  if (owner != null && owner.length() > 0)
	    req.getDocumentElement().setAttribute("OWNER", owner);
	  xmlTransaction(req, "PROC_RES", this, getControlObject());
	}

    /**
     * Import procedure data from file and overwrite procedure object
     * on server.
     * @param filename      name of file to import.
     * @exception TdbException Unable to import data on server.
     */
    public void importUpdate(String filename) throws TdbException
    {
        importUpdate(filename, getControlObject().getOwnerName(), getControlObject().getName());
    }

    /**
     * Rename procedure.
     * @param newname       new name for procedure.
     * @exception TdbException Unable to rename procedure on server.
     */
    public void rename(String newname) throws TdbException
	{
	  if (newname == null || newname.length() == 0)
	    throw new TdbException(-6);
	  // Renames the procedure named by the control object, so it must be named first.
	  if (getControlObject().getName().length() == 0)
	    throw new TdbException(-6);

	  Document req = DOMUtils.createRequest(getSession(), "PROC_REQ");
	  Element root = req.getDocumentElement();

	  if (getControlObject().getOwnerName().length() > 0)
	    root.setAttribute("OWNER", getControlObject().getOwnerName());

	  root.setAttribute("NAME", getControlObject().getName());
	  root.setAttribute("OP", "RENAME");
	  root.setAttribute("NEWNAME", newname);
	  xmlTransaction(req, "PROC_RES", this, getControlObject());
	}

    /**
     * Save metadata selection (macro).
     * @param searchSetNumber   search set number (0 or greater).
     * @param owner             new owner for procedure.
     * @param name              name of new procedure to create.
     * @param comment           new comment for new procedure object.
     * @exception TdbException Unable to create procedure on server.
     */
    public void saveSearch(int searchSetNumber, String owner, String name, String comment) throws TdbException
	{
	  // Search set 0 is valid; only negative numbers are rejected.
	  if (name == null || name.length() == 0 || searchSetNumber < 0)
	    throw new TdbException(-6);

	  Document req = DOMUtils.createRequest(getSession(), "PROC_REQ");
	  Element root = req.getDocumentElement();
	  root.setAttribute("NAME", name);
	  if (owner != null && owner.length() > 0)
	    root.setAttribute("OWNER", owner);
	  root.setAttribute("OP", "SAVE");
	  // Sent in decimal: set 3 becomes SEARCH="3".
	  root.setAttribute("SEARCH", Integer.toString(searchSetNumber));

	  if (comment != null && comment.length() > 0) {
	      Element ecmt = (Element) req.createElement("COMMENT");
	      ecmt.appendChild(req.createTextNode(comment));
	      root.appendChild(ecmt);
	  }
	  xmlTransaction(req, "PROC_RES", this, getControlObject());
	}

	// ---------------------------------
	// Implementation of the XML visitor
	// ---------------------------------

    /**
     * DOM tree visitor.
     * <p>
     * This method processes XML tags from procedure responses: control
     * object data and procedure content lines.
     * @param node          top node of returned DOM subtree.
     * @param arg           passed on to the control object.
     * @exception TdbException Exception returned from lower levels.
     */
	public void sinkNode(Node node, Object arg) throws TdbException
	{
	  String name = node.getNodeName();

	  // OBJECT subtrees go to the control object. Each L element appends one line, in response
	  // order. Other tags are ignored.
	  if (name.equals("OBJECT"))
	    getControlObject().sinkNode(node, arg);
	  else if (name.equals("L")) {
          Node child = node.getFirstChild();
          // An L element without a child still adds an empty string, so line count and positions
          // are kept.
          if (child != null)
            m_lines.add(child.getNodeValue());
          else
              m_lines.add("");
        }
	}
}

/*
 * Holds a form's definition lines and exchanges them with a server as XML FORM_REQ requests
 * answered by FORM_RES. Name, database, owner and comment live in the inherited control object,
 * while the lines live locally. Each operation checks its arguments and throws TdbException(-6) on
 * bad input. It then builds a request with OP, NAME, TYPE from getFormType() and BASE only when
 * hasVirtualDb() is false, and runs it through xmlTransaction. Overloads that take a database
 * serve non-virtual forms, and those without one serve virtual ones; get replies flow back through
 * sinkNode, and setters mark the form dirty so put only sends after a change.
 */
package com.talsatro.trip.jxp.forms;

import com.talsatro.trip.jxp.TdbControlObject;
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
 * This is a base class for forms.<br>
 * Particular types of forms are implemented as subclasses of
 * this class.<br>
 */
public abstract class TdbFormat extends TdbSerializableObject
        implements DOMSink, Iterable<String> {
    /**
     * Set true by every setter and by setContent, and false at construction; put() returns without
     * sending while it is false. sinkNode changes lines and comment without touching it, so a form
     * just loaded by get is not marked changed.
     */
    private boolean m_dirty;
    /**
     * Definition lines in order; each becomes one L element in create and put requests, and get
     * refills it from the L elements of the reply.
     */
    private Vector<String> m_lines = new Vector<String>();

    /**
     * Wraps a fresh control object, which then holds this form's name, database, owner and
     * comment.
     */
    protected TdbFormat(TdbSession session, TdbInterfaceType ifcType)
            throws TdbException {
        this(session, new TdbControlObject(), ifcType);
    }

    protected TdbFormat(TdbSession session, TdbControlObject ob,
            TdbInterfaceType ifcType) throws TdbException {
        super(session, ifcType, ob);
        // Starts unchanged, so put() on a new form sends nothing until a setter or setContent
        // runs.
        m_dirty = false;
    }

    public String getOwnerName() {
        return getControlObject().getOwnerName();
    }

    public void setOwnerName(String name) {
        m_dirty = true;
        getControlObject().setOwnerName(name);
    }

    public String getDatabase() throws TdbException {
        return getControlObject().getDatabase();
    }

    public void setDatabase(String database) throws TdbException {
        getControlObject().setDatabase(database);
        m_dirty = true;
    };

    public String getName() {
        return getControlObject().getName();
    }

    public void setName(String name) {
        m_dirty = true;
        getControlObject().setName(name);
    }

    /**
     * Gets form definition.
     * <p>
     * 
     * @return Definition.
     */
    public List<String> content() {
        // Returns a copy, so edits to the returned list neither reach the form nor mark it dirty;
        // use setContent to change lines.
        return new ArrayList<String>(m_lines);
    }

    /**
     * Returns iterator for forms' contents.
     */
    public Iterator<String> iterator() {
        // Iterates over a copy, so the form can be changed while iterating without the Vector's
        // fail-fast iterator throwing.
        return content().iterator();
    }

    /**
     * Sets form definition.
     * <p>
     * 
     * @param content New form definition
     */
    public void setContent(Collection<String> content) {
        // Replaces all lines rather than appending; an empty collection leaves no lines but still
        // marks the form dirty.
        m_dirty = true;
        m_lines.clear();
        m_lines.addAll(content);
    }

    public String getComment() {
        return getControlObject().getComment();
    }

    public void setComment(String comment) {
        m_dirty = true;
        getControlObject().setComment(comment);
    }

    /**
     * For forms stored in a named database: both names must be non-empty and the subclass must not
     * use a virtual database, otherwise error -6; the reply is handed to the control object.
     */
    public void create(String formName, String database) throws TdbException {
        if (formName == null || formName.length() == 0 ||
                database == null ||
                database.length() == 0 ||
                hasVirtualDb())
            throw new TdbException(-6);

        Document request = mkAdd(formName, database);
        xmlTransaction(request, "FORM_RES", this, getControlObject());
    }

    /**
     * Virtual-database counterpart, which sends no BASE; rejected with -6 when hasVirtualDb() is
     * false.
     */
    public void create(String formName) throws TdbException {
        if (formName == null || formName.length() == 0 || !hasVirtualDb())
            throw new TdbException(-6);

        Document request = mkAdd(formName, null);
        xmlTransaction(request, "FORM_RES", this, getControlObject());
    }

    /**
     * Builds root attributes TYPE, NAME, optional BASE and OP=CREATE, then one L child per current
     * line in order and a closing COMMENT from the control object. For lines ["a","b"] the root
     * gets L(a), L(b), COMMENT.
     */
    private Document mkAdd(String formName, String database)
            throws TdbException {
        Document request = DOMUtils.createRequest(getSession(), "FORM_REQ");
        Element root = request.getDocumentElement();
        root.setAttribute("TYPE", getFormType());
        root.setAttribute("NAME", formName);
        // A null database stands for the virtual case, so BASE is left out.
        if (database != null)
            root.setAttribute("BASE", database);
        root.setAttribute("OP", "CREATE");

        Iterator<String> i = m_lines.iterator();
        Element tmp;
        while (i.hasNext()) {
            tmp = request.createElement("L");
            tmp.appendChild(request.createTextNode(i.next()));
            root.appendChild(tmp);
        }
        tmp = request.createElement("COMMENT");
        tmp.appendChild(request.createTextNode(getControlObject().getComment()));
        root.appendChild(tmp);

        return request;
    }

    public void delete(String formName, String database) throws TdbException {
        if (formName == null ||
                formName.length() == 0 ||
                database == null ||
                database.length() == 0 ||
                hasVirtualDb())
            throw new TdbException(-6);

        // The reply is not given to the control object here, unlike create and put.
        Document request = mkRemove(formName, database);
        xmlTransaction(request, "FORM_RES", this);
    }

    public void delete(String formName) throws TdbException {
        if (formName == null || formName.length() == 0 || !hasVirtualDb())
            throw new TdbException(-6);

        Document request = mkRemove(formName, null);
        xmlTransaction(request, "FORM_RES", this);
    }

    /**
     * Deletes the form the control object names; a non-empty database is required only when the
     * subclass does not use a virtual database.
     */
    public void delete() throws TdbException {
        if (getControlObject().getName().length() == 0)
            throw new TdbException(-6);
        if (!hasVirtualDb() && getControlObject().getDatabase().length() == 0)
            throw new TdbException(-6);

        Document request = mkRemove(getControlObject().getName(),
                hasVirtualDb() ? null : getControlObject().getDatabase());
        xmlTransaction(request, "FORM_RES", this);
    }

    private Document mkRemove(String formName, String database)
            throws TdbException {
        Document request = DOMUtils.createRequest(getSession(), "FORM_REQ");
        Element root = request.getDocumentElement();
        root.setAttribute("TYPE", getFormType());
        root.setAttribute("NAME", formName);
        if (database != null)
            root.setAttribute("BASE", database);
        root.setAttribute("OP", "DELETE");

        return request;
    }

    /**
     * Loads a form: the reply goes to this object, whose sinkNode appends each returned L line and
     * takes the COMMENT.
     */
    public void get(String formName, String database) throws TdbException {
        if (formName == null ||
                formName.length() == 0 ||
                database == null ||
                database.length() == 0 ||
                hasVirtualDb())
            throw new TdbException(-6);

        Document request = mkGet(formName, database);
        xmlTransaction(request, "FORM_RES", this, this);
    }

    public void get(String formName) throws TdbException {
        if (formName == null || formName.length() == 0 || !hasVirtualDb())
            throw new TdbException(-6);

        Document request = mkGet(formName, null);
        xmlTransaction(request, "FORM_RES", this, this);
    }

    public void get() throws TdbException {
        String formName = getControlObject().getName();
        // Null marks the virtual case, so the empty check below applies only to a real database.
        String database = hasVirtualDb() ? null :
                getControlObject().getDatabase();
        if (formName.length() == 0 ||
                (database != null && database.length() == 0))
            throw new TdbException(-6);

        Document request = mkGet(formName, database);
        xmlTransaction(request, "FORM_RES", this, this);
    }

    private Document mkGet(String formName, String database)
            throws TdbException {
        Document request = DOMUtils.createRequest(getSession(), "FORM_REQ");
        Element root = request.getDocumentElement();
        root.setAttribute("OP", "GET");
        // Lines are cleared while the request is built, so a get replaces the definition instead
        // of appending to it; they stay empty if the transaction then fails.
        m_lines.clear();
        root.setAttribute("NAME", formName);
        root.setAttribute("TYPE", getFormType());
        if (database != null)
            root.setAttribute("BASE", database);

        return request;
    }

    /**
     * Sends the reply to a DOMFileSink writing to filename instead of loading it into this form;
     * mkExport does not clear the lines.
     */
    public void export(String filename, String formName, String database)
            throws TdbException {
        if (filename == null ||
                filename.length() == 0 ||
                formName == null ||
                formName.length() == 0 ||
                database == null ||
                database.length() == 0 ||
                hasVirtualDb())
            throw new TdbException(-6);

        Document request = mkExport(formName, database);
        xmlTransaction(request, "FORM_RES", this, new DOMFileSink(filename),
                null, true);
    }

    public void export(String filename, String formName) throws TdbException {
        if (filename == null || filename.length() == 0 ||
                formName == null ||
                formName.length() == 0 || !hasVirtualDb())
            throw new TdbException(-6);

        Document request = mkExport(formName, null);
        xmlTransaction(request, "FORM_RES", this, new DOMFileSink(filename),
                null, true);
    }

    /**
     * Uses the control object's name and database under the same rules as delete().
     */
    public void export(String filename) throws TdbException {
        if (filename == null ||
                filename.length() == 0 ||
                getControlObject().getName().length() == 0)
            throw new TdbException(-6);
        if (!hasVirtualDb() && getControlObject().getDatabase().length() == 0)
            throw new TdbException(-6);

        Document request = mkExport(getControlObject().getName(),
                hasVirtualDb() ? null : getControlObject().getDatabase());
        xmlTransaction(request, "FORM_RES", this, new DOMFileSink(filename),
                null, true);
    }

    private Document mkExport(String formName, String database)
            throws TdbException {
        Document request = DOMUtils.createRequest(getSession(), "FORM_REQ");
        Element root = request.getDocumentElement();

        root.setAttribute("OP", "EXPORT");
        root.setAttribute("TYPE", getFormType());
        root.setAttribute("NAME", formName);
        if (database != null)
            root.setAttribute("BASE", database);

        return request;
    }

    /**
     * Sends the current lines and comment under the control object's name and database, only after
     * a setter or setContent has run since construction.
     */
    public void put() throws TdbException {
        // nothing to send when unchanged
        if (!m_dirty)
            return;

        String database = getControlObject().getDatabase();
        String formName = getControlObject().getName();
        if (formName.length() == 0 || (!hasVirtualDb() && database.length() == 0))
            throw new TdbException(-6);

        Document request = DOMUtils.createRequest(getSession(), "FORM_REQ");
        Element root = request.getDocumentElement();
        root.setAttribute("OP", "PUT");
        root.setAttribute("NAME", formName);
        root.setAttribute("TYPE", getFormType());
        // BASE is sent only for non-virtual forms; for virtual ones the stored database is read
        // but unused.
        if (!hasVirtualDb())
            root.setAttribute("BASE", database);

        // Same L and COMMENT layout as mkAdd, with OP=PUT.
        Iterator<String> i = m_lines.iterator();
        Element tmp;
        while (i.hasNext()) {
            tmp = request.createElement("L");
            tmp.appendChild(request.createTextNode(i.next()));
            root.appendChild(tmp);
        }

        tmp = request.createElement("COMMENT");
        tmp.appendChild(request.createTextNode(getControlObject().getComment()));
        root.appendChild(tmp);

        xmlTransaction(request, "FORM_RES", this, getControlObject());
    }

    // Import single form definition ('frmname') to the database 'database'.
    void importDesign(String filename, String frmname, String database)
            throws TdbException {
        // A database is required unless the subclass uses a virtual database; then it may be given
        // but is not sent, since doImport adds BASE only for non-virtual forms.
        if (filename == null ||
                filename.length() == 0 ||
                frmname == null ||
                frmname.length() == 0 ||
                (!hasVirtualDb() && (database == null ||
                database.length() == 0)))
            throw new TdbException(-6);

        // Passing false tells prepareImport this is not an update.
        doImport(filename, database, frmname, false);
    }

    /**
     * Accepted only for virtual-database forms; otherwise error -6.
     */
    void importDesign(String filename, String frmname) throws TdbException {
        if (filename == null ||
                filename.length() == 0 ||
                !hasVirtualDb() ||
                frmname == null || frmname.length() == 0)
            throw new TdbException(-6);

        doImport(filename, null, frmname, false);
    }

    // Update single form definition ('frmname') from the file into the
    // database 'database'
    public void importUpdate(String filename, String frmname, String database)
            throws TdbException {
        if (filename == null ||
                filename.length() == 0 ||
                frmname == null ||
                frmname.length() == 0 ||
                (!hasVirtualDb() && (database == null ||
                database.length() == 0)))
            throw new TdbException(-6);

        // Same checks as importDesign but passes true as the update flag to prepareImport.
        doImport(filename, database, frmname, true);
    }

    public void importUpdate(String filename, String frmname)
            throws TdbException {
        if (filename == null ||
                filename.length() == 0 ||
                frmname == null ||
                frmname.length() == 0 || !hasVirtualDb())
            throw new TdbException(-6);

        doImport(filename, null, frmname, true);
    }

    /**
     * Takes name and database from the control object; for a virtual form the database is passed
     * on but not sent.
     */
    public void importUpdate(String filename) throws TdbException {
        if (filename == null || filename.length() == 0)
            throw new TdbException(-6);

        String frmname = getControlObject().getName();
        String database = getControlObject().getDatabase();
        if ((!hasVirtualDb() && database.length() == 0) ||
                frmname.length() == 0)
            throw new TdbException(-6);

        doImport(filename, database, frmname, true);
    }

    public void copy(String newdb, String newname,
            TdbControlObject control) throws TdbException {
        // The target is checked first (the new name always, the new database only for non-virtual
        // forms), then the source from the control object.
        if (newname == null ||
                newname.length() == 0 ||
                (!hasVirtualDb() &&
                (newdb == null || newdb.length() == 0)))
            throw new TdbException(-6);

        String database = getControlObject().getDatabase();
        String formName = getControlObject().getName();
        if ((!hasVirtualDb() && database.length() == 0) ||
                formName.length() == 0)
            throw new TdbException(-6);

        Document request = DOMUtils.createRequest(getSession(), "FORM_REQ");
        Element root = request.getDocumentElement();
        root.setAttribute("OP", "COPY");
        root.setAttribute("NAME", formName);
        root.setAttribute("TYPE", getFormType());
        if (!hasVirtualDb())
            root.setAttribute("BASE", database);

        // TO holds the target; a virtual form named "A" copied with copy(null, "B", c) sends
        // NAME=A and TO with NAME=B only.
        Element e = request.createElement("TO");
        if (!hasVirtualDb())
            e.setAttribute("BASE", newdb);
        e.setAttribute("NAME", newname);
        root.appendChild(e);

        // The reply goes to the caller's control object, not this form's.
        xmlTransaction(request, "FORM_RES", this, control);
    }

    /**
     * Asks the server to rename the form the control object names, sending the new name as
     * NEWNAME; the reply is handed to the control object.
     */
    public void rename(String newName) throws TdbException {
        if (newName == null || newName.length() == 0)
            throw new TdbException(-6);

        String database = getControlObject().getDatabase();
        String formName = getControlObject().getName();
        if ((!hasVirtualDb() && database.length() == 0) ||
                formName.length() == 0)
            throw new TdbException(-6);

        Document request = DOMUtils.createRequest(getSession(), "FORM_REQ");
        Element root = request.getDocumentElement();

        root.setAttribute("OP", "RENAME");
        root.setAttribute("NAME", formName);
        root.setAttribute("NEWNAME", newName);

        root.setAttribute("TYPE", getFormType());
        if (!hasVirtualDb())
            root.setAttribute("BASE", database);

        xmlTransaction(request, "FORM_RES", this, getControlObject());
    }

    /**
     * Receives reply nodes; non-element nodes are skipped and only each element's first child
     * value is read.
     */
    public void sinkNode(Node node, Object data) {
        if (node.getNodeType() != Node.ELEMENT_NODE)
            return;

        String name = node.getNodeName();
        Node n = node.getFirstChild();

        // An empty L still adds "" so the line count and positions survive a round trip, while an
        // empty COMMENT leaves the current comment as it was.
        if (name.equals("L")) {
            if (n != null)
                m_lines.add(n.getNodeValue());
            else
                m_lines.add("");
        } else if (name.equals("COMMENT")) {
            if (n != null)
                getControlObject().setComment(n.getNodeValue());
        }
    }

    /**
     * True when the subclass's forms are not tied to a named database; this decides which
     * overloads accept their arguments and whether BASE is sent.
     */
    protected abstract boolean hasVirtualDb();

    /**
     * Supplies the TYPE attribute put on every request.
     */
    protected abstract String getFormType();

    private void doImport(String filename, String database,
            String frmName, boolean update)
            throws TdbException {
        // Checked again here because importUpdate(filename) arrives with the control object's
        // database unchecked for null.
        if (!hasVirtualDb() && (database == null || database.length() == 0))
            throw new TdbException(-6);

        // prepareImport builds the request from the file; only BASE and TYPE are added here.
        Document request = prepareImport("FORM_REQ", filename, frmName, update);
        Element root = request.getDocumentElement();
        if (!hasVirtualDb())
            root.setAttribute("BASE", database);
        root.setAttribute("TYPE", getFormType());

        xmlTransaction(request, "FORM_RES", this, getControlObject());
    }
}

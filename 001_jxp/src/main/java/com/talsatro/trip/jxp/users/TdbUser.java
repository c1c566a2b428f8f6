package com.talsatro.trip.jxp.users;

import com.talsatro.trip.jxp.TdbControlObject;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMFileSink;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSerializableObject;
import com.talsatro.trip.jxp.session.TdbSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Database user profile.
 * This class can be used to retrieve, store and modify user profiles for
 * database system.
 * <p>
 * @see TdbSession
 */
public class TdbUser extends TdbSerializableObject implements DOMSink
{
    /**
     * User is maintenance manager.
     */
	private boolean 	m_um;

	/**
	 * User is metadata manager.
	 */
	private boolean 	m_fm;

	/**
	 * User has BYPASS permission.
	 */
	private boolean 	m_bypass;

	/**
	 * User profile has been modified.
	 */
	private boolean 	m_dirty;

	/**
	 * Real name of user.
	 */
	private String 	m_realName;

	/**
	 * Company of user.
	 */
	private String 	m_company;

	/**
	 * Company address no. 1.
	 */
	private String 	m_address1;

	/**
	 * Company address no. 2.
	 */
	private String 	m_address2;

	/**
	 * User phone number.
	 */
	private String 	m_phone;

	/**
	 * Name of procedure to run on user login.
	 */
	private String 	m_startProcedure;

	/**
	 * Date part separator string.
	 */
	private String 	m_dateformSep;

	/**
	 * Date format number.
	 */
	private int 		m_dateformNr;

	/**
	 * Module number used on user login.
	 */
	private int 		m_startModule;

    /**
     * Database user profile.
     * @param session       ISQL session.
     * @param ob            control object retrieved from server.
     * @exception TdbException Unable to create user profile object.
     */
    public TdbUser (TdbSession session, TdbControlObject ob) throws TdbException
    {
        super(session, TdbInterfaceType.PHYSICAL, ob);
        // All strings start empty, and numbers and flags start at zero and false. Getters
        // therefore return no null before a setter or response supplies one.
        clear();
    }

    /**
     * Database user profile.
     * @param session       ISQL session.
     * @exception TdbException Unable to create empty user profile object.
     */
    public TdbUser (TdbSession session) throws TdbException
    {
        this(session, new TdbControlObject());
    }

    /**
     * Get real name of user.
     * @return user real name.
     */
    public String getRealName()
    {
        return m_realName;
    }

    /**
     * Set new real name for user profile.
     * @param name new user real name.
     */
    public void setRealName(String name)
    {
        m_realName = name;
        m_dirty = true;
    }

    /**
     * Get name of company of user.
     * @return the name of company.
     */
    public String getCompany()
    {
        return m_company;
    }

    /**
     * Set new name of company of user.
     * @param name new name of company.
     */
    public void setCompany(String name)
    {
        m_company = name;
        m_dirty = true;
    }

    /**
     * Get company address number 1.
     * @return first line of company address.
     */
    public String getAddress1()
    {
        return m_address1;
    }

    /**
     * Set company address number 1.
     * @param address first line of new company address.
     */
    public void setAddress1(String address)
    {
        m_address1 = address;
        m_dirty = true;
    }

    /**
     * Get company address number 2.
     * @return second line of company address.
     */
    public String getAddress2()
    {
        return m_address2;
    }

    /**
     * Set company address number 2.
     * @param address second line of new company address.
     */
    public void setAddress2(String address)
    {
        m_address2 = address;
        m_dirty = true;
    }

    /**
     * Get telephone number of user.
     * @return telephone number of user.
     */
    public String getPhoneNumber()
    {
        return m_phone;
    }

    /**
     * Set new telephone number of user.
     * @param number new telephone number of user.
     */
    public void setPhoneNumber(String number)
    {
        m_phone = number;
        m_dirty = true;
    }

    /**
     * Get name of procedure to execute on user login.
     * @return name of procedure to run on user login.
     */
    public String getLoginProcedure()
    {
        return m_startProcedure;
    }

    /**
     * Set procedure that will be run when user logins to server.
     * @param proc name of procedure to run on user login.
     */
    public void setLoginProcedure(String proc)
    {
        m_startProcedure = proc;
        m_dirty = true;
    }

    /**
     * Get date separator of user profile.
     * @return date separator string.
     */
    public String getDateformSep()
    {
        return m_dateformSep;
    }

    /**
     * Set new date separator.
     * @param sep date separator.
     */
    public void setDateformSep(String sep)
    {
        m_dateformSep = sep;
        m_dirty = true;
    }

    /**
     * Is user with this profile a maintenance manager.
     * @return <b>true</b>, if this user is a maintenance manager.
     */
    public boolean getIsUM()
    {
        return m_um;
    }

    /**
     * Set new maintenance manager status for current user profile.
     * @param um new maintenance manager status for current user.
     * @see #setIsFM
     */
    public void setIsUM(boolean um)
    {
        m_um = um;
        m_dirty = true;
    }

    /**
     * Is user with this profile a metadata manager.
     * @return <b>true</b>, if this user is a metadata manager.
     * @see #getIsUM
     */
    public boolean getIsFM()
    {
      return m_fm;
    }

    /**
     * Set new metadata manager status for current user profile.
     * @param fm new metadata manager status for current user.
     */
    public void setIsFM(boolean fm)
    {
        m_fm = fm;
        m_dirty = true;
    }

    /**
     * Does this user have BYPASS permission.
     * @return <b>true</b>, if user has BYPASS permisson.
     */
    public boolean getUsesBypass()
    {
        return m_bypass;
    }

    /**
     * Add or remove BYPASS permission to user profile.
     * @param bypass new BYPASS status for current user.
     */
    public void setUsesBypass(boolean bypass)
    {
        m_bypass = bypass;
        m_dirty = true;
    }

    /**
     * Return date format used by user.
     * @return date format number.
     */
    public int getDateform()
    {
        return m_dateformNr;
    }

    /**
     * Set date format to user profile.
     * @param dform new date format for user profile.
     */
    public void setDateform(int dform)
    {
        m_dateformNr = dform;
        m_dirty = true;
    }

    /**
     * Get module number used when user logins to system.
     * @return number reference to module used on user login.
     */
    public int getStartModule()
    {
        return m_startModule;
    }

    /**
     * Set module used on user login.
     * @param module module number.
     */
    public void setStartModule(int module)
    {
        m_startModule = module;
        m_dirty = true;
    }

    /**
     * Clear user profile.
     */
    public void clear()
    {
        // Also clears m_dirty, so put() does nothing until a setter is called again.
        m_realName = new String("");
        m_company  = new String("");
        m_address1 = new String("");
        m_address2 = new String("");
        m_phone    = new String("");
        m_startProcedure = new String("");
        m_dateformSep = new String("");

        m_um = false;
        m_fm = false;
        m_bypass = false;
        m_dirty = false;
        m_dateformNr = 0;
        m_startModule = 0;
    }

    /**
     * Get user profile from server.
     * @param username name of user profile to fetch.
     * @exception TdbException Unable to fetch user profile.
     */
    public void get(String username) throws TdbException
    {
        // An explicit name must be non-empty. Only get() without arguments falls back to the
        // session user.
        if (username == null || username.length() == 0) {
            throw new TdbException(-6);
        }
        getProfile(username);
    }

    /**
     * Retrieve saved profile of user from server.
     * @exception TdbException Unable to retrieve user profile from server.
     */
    public void get() throws TdbException
    {
        String username = getControlObject().getName();
        // A null or empty control object name falls back to the session's user name.
        if (username == null || username.length() == 0)
            username = getSession().getUsername();
        getProfile(username);
    }

    private void getProfile(String username) throws TdbException
    {
        Document req = DOMUtils.createRequest(getSession(), "USER_REQ");
        Element root = req.getDocumentElement();
        root.setAttribute("NAME", username);
        root.setAttribute("OP", "GET");
        // Fields are not cleared before the request, so a field missing from the response keeps
        // its previous local value. m_dirty is not changed either.
        xmlTransaction(req, "USER_RES", this, this);
        // The name is recorded only after the transaction returns, so a failed fetch leaves the
        // control object's name unchanged. Later put(), delete(), rename() and export() without a
        // name use this one.
        getControlObject().setName(username);
    }

    /**
     * Create new database user profile on server.
     * @param username      name of new user.
     * @param password      password of new user.
     * @exception TdbException Unable to create new user profile on server.
     */
	public void create(String username, String password) throws TdbException
	{
	  if (username == null || username.length() == 0)
	    throw new TdbException(-6);
	  // An empty password is accepted; only null is rejected.
	  if (password == null)
	    throw new TdbException(-6);

	  Document req = DOMUtils.createRequest(getSession(), "USER_REQ");
	  Element root = req.getDocumentElement();
	  root.setAttribute("NAME", username);
	  root.setAttribute("OP", "CREATE");
	  // ENCRYPTION is set together with a password encrypted through the session codec and the
	  // Base64 coder. Every request here that carries a password does the same.
	  DOMUtils.setBooleanAttr(root, "ENCRYPTION", true);
	  Element pwd = req.createElement("PASSWORD");
	  pwd.appendChild(req.createTextNode(getSession().getSessionCodec().encrypt(getSession().getBase64Coder(),
											password)));
	  root.appendChild(pwd);
	  // All profile fields are sent whether or not they changed. create() does not consult
	  // m_dirty.
	  addProfileTraits(root);
	  xmlTransaction(req, "USER_RES", this, getControlObject());
	}

    /**
     * Delete existing database user profile from server.
     * @param username name of user profile to delete.
     * @exception TdbException Unable to delete user profile from server.
     */
	public void delete(String username) throws TdbException
	{
        if (username == null || username.length() == 0)
            throw new TdbException(-6);
        Document req = DOMUtils.createRequest(getSession(), "USER_REQ");
        Element root = req.getDocumentElement();
        root.setAttribute("NAME", username);
        root.setAttribute("OP", "DELETE");
        xmlTransaction(req, "USER_RES", this);
	}

    /**
     * Delete existing database user profile from server.
     * @exception TdbException Unable to delete user profile from server.
     */
    public void delete() throws TdbException
    {
        delete(getControlObject().getName());
    }

    /**
     * Store database user profile data on server.
     * @param username name of user profile to store on server.
     * @exception TdbException Unable to store data on server.
     */
	public void put(String username) throws TdbException
	{
	  // The dirty check comes first, so an unchanged profile returns without validating the name.
	  if (!m_dirty) return;
	  if (username == null || username.length() == 0)
	    throw new TdbException(-6);

	  Document req = DOMUtils.createRequest(getSession(), "USER_REQ");
	  Element root = req.getDocumentElement();
	  root.setAttribute("NAME", username);
	  root.setAttribute("OP", "PUT");
	  // Every local field is sent, including ones never fetched. Those still hold the empty and
	  // zero values set by clear().
	  addProfileTraits(root);
	  xmlTransaction(req, "USER_RES", this, getControlObject());
	}

    /**
     * Store database user profile data on server.
     * @exception TdbException Unable to store data on server.
     */
    public void put() throws TdbException
    {
        put(getControlObject().getName());
    }

    /**
     * Reset password for current user.
     * This will change current set password on server to new password.
     * @param password new password for current user profile.
     * @exception TdbException Unable to change password on server.
     */
    public void resetPassword(String password) throws TdbException
    {
        // Needs a named control object. Only a null password is rejected; an empty one is passed
        // on.
        if (getControlObject().getName().length() == 0 || password == null)
            throw new TdbException(-6);

        Document req = DOMUtils.createRequest(getSession(), "USER_REQ");
        Element root = req.getDocumentElement();
        root.setAttribute("NAME", getControlObject().getName());
        root.setAttribute("OP", "RESET");
        DOMUtils.setBooleanAttr(root, "ENCRYPTION", true);
        // The encrypted password is the root element's own text, not a PASSWORD child as in
        // create().
        root.appendChild(req.createTextNode(getSession().getSessionCodec().encrypt(getSession().getBase64Coder(),
                                                      password)));
        xmlTransaction(req, "USER_RES", this);
    }

    /**
     * Change password for current user.
     * @param oldpw         old/current password of user profile.
     * @param newpw         new password for user profile.
     * @exception TdbException Unable to change password on server.
     * @see #resetPassword(String)
     */
    public void changePassword(String oldpw, String newpw) throws TdbException
    {
        // Needs a named control object, set by get() or by an earlier setName() on it.
        if (getControlObject().getName().length() == 0 ||
            oldpw == null || newpw == null)
        throw new TdbException(-6);

        Document req = DOMUtils.createRequest(getSession(), "USER_REQ");
        Element root = req.getDocumentElement();
        root.setAttribute("OP", "CHANGEPW");
        root.setAttribute("NAME", getControlObject().getName());
        DOMUtils.setBooleanAttr(root, "ENCRYPTION", true);
        Element opwd = req.createElement("OLDPASS");
        Element npwd = req.createElement("NEWPASS");
        // Old and new passwords are encrypted separately with the same session codec and Base64
        // coder.
        opwd.appendChild(req.createTextNode(getSession().getSessionCodec().encrypt(getSession().getBase64Coder(), oldpw)));
        npwd.appendChild(req.createTextNode(getSession().getSessionCodec().encrypt(getSession().getBase64Coder(), newpw)));
        root.appendChild(opwd);
        root.appendChild(npwd);
        xmlTransaction(req, "USER_RES", this);
    }

    /**
     * Rename user profile.
     * The control object is updated from the server response.
     * @param newname new name for user profile.
     * @exception TdbException Unable to rename user profile on server.
     */
	public void rename(String newname) throws TdbException
	{
        if (getControlObject().getName().length() == 0 ||
            newname == null || newname.length() == 0)
            throw new TdbException(-6);
        Document req = DOMUtils.createRequest(getSession(), "USER_REQ");
        Element root = req.getDocumentElement();
        root.setAttribute("OP", "RENAME");
        root.setAttribute("NAME", getControlObject().getName());
        root.setAttribute("NEWNAME", newname);
        // The reply is sunk into the control object.
        xmlTransaction(req, "USER_RES", this, getControlObject());
	}

    /**
     * Transfer users from one manager to another.
     * @param newmgr        new manager for users.
     * @param oldmgr        old manager of users.
     * @param name          name pattern for transfer, typically "*".
     * @exception TdbException Unable to transfer users to new manager on server.
     */
    public void changeMgr(String newmgr, String oldmgr, String name) throws TdbException
	{
	  if (newmgr == null || newmgr.length() == 0)
	    throw new TdbException(-6);

	  String what;
	  // Target precedence is the explicit pattern, then the control object's name, then "*". The
	  // shorter overloads always pass "*", so only a direct call with a null or empty pattern
	  // reaches the control object fallback.
	  if (name != null && name.length() > 0)
	    what = name;
	  else if (getControlObject().getName().length() > 0)
	    what = getControlObject().getName();
	  else
	    what = "*";

	  Document req = DOMUtils.createRequest(getSession(), "USER_REQ");
	  Element root = req.getDocumentElement();
	  root.setAttribute("OP", "NEWMGR");
	  root.setAttribute("NAME", what);
	  // FROM is left out when no old manager is given.
	  if (oldmgr != null && oldmgr.length() > 0)
	    root.setAttribute("FROM", oldmgr);
	  root.setAttribute("TO", newmgr);
	  xmlTransaction(req, "USER_RES", this);
	}

    /**
     * Transfer all users of a manager to a new manager.
     * @param newmgr        new manager for users.
     * @param oldmgr        old manager of users.
     * @exception TdbException Unable to transfer users to new manager on server.
     * @see #changeMgr(String, String, String)
     */
    public void changeMgr(String newmgr, String oldmgr) throws TdbException
    {
        changeMgr(newmgr, oldmgr, "*");
    }

    /**
     * Transfer users to new manager.
     *
     * @param newmgr        new manager for users.
     * @exception TdbException Unable to transfer users to new manager on server.
     */
    public void changeMgr(String newmgr) throws TdbException
    {
        // No FROM attribute is sent, and the pattern is "*".
        changeMgr(newmgr, null, "*");
    }

    /**
     * Export database object as XML file.
     * @param filename      export filename.
     * @param username      name of user to export.
     * @param groups        should groups be exported.
     * @exception TdbException Unable to export user from server.
     * @see #export(String, boolean)
     */
    public void export(String filename, String username, boolean groups) throws TdbException
    {
        if (filename == null || filename.length() == 0 || username == null || username.length() == 0)
            throw new TdbException(-6);

        Document req = DOMUtils.createRequest(getSession(), "USER_REQ");
        Element root = req.getDocumentElement();
        root.setAttribute("OP", "EXPORT");
        root.setAttribute("NAME", username);
        DOMUtils.setBooleanAttr(root, "GROUPS", groups);
        // Output goes straight to the file through DOMFileSink. This object's fields are not
        // changed.
        xmlTransaction(req, "USER_RES", this, new DOMFileSink(filename), null, true);
    }

    /**
     * Export current database control object as XML file.
     * @param filename      export filename.
     * @param groups        should groups be exported.
     * @exception TdbException Unable to export user from server.
     */
    public void export(String filename, boolean groups) throws TdbException
    {
        export(filename, getControlObject().getName(), groups);
    }

    /**
     * Import user data from file and overwrite current user profile
     * on server.
     * @param filename      file name for importing to updated user.
     * @exception TdbException Unable to import data on server.
     */
    public void importUpdate(String filename) throws TdbException
    {
        // Overwrites the profile named by the control object, so it must be named first.
        if (filename == null || filename.length() == 0 ||
            getControlObject().getName().length() == 0)
            throw new TdbException(-6);

        Document req = prepareImport("USER_REQ", filename, getControlObject().getName(), true);
        xmlTransaction(req, "USER_RES", this, getControlObject());
    }

    /**
     * Import user data.
     * @param filename      file name for importing user.
     * @param username      name of imported user object.
     * @param password      password for imported user.
     * @exception TdbException Unable to import user on server.
     * @see #importUpdate(String)
     */
    public void importUser(String filename, String username, String password) throws TdbException
    {
        if (filename == null || filename.length() == 0 ||
            username == null || username.length() == 0 ||
            password == null)
            throw new TdbException(-6);

        // The false flag to prepareImport() is what separates this from importUpdate(), which
        // passes true.
        Document req = prepareImport("USER_REQ", filename, username, false);
        Element root = req.getDocumentElement();
        Element pwd = req.createElement("PASSWORD");
        pwd.appendChild(req.createTextNode(getSession().getSessionCodec().encrypt(getSession().getBase64Coder(),
                                                      password)));
        root.appendChild(pwd);
        root.setAttribute("ENCRYPTION", "T");
        xmlTransaction(req, "USER_RES", this, getControlObject());
    }

    /**
     * Create a copy of user object.
     * @param newname       name for new copied object.
     * @param newpw         password of new copy.
     * @param groups        should groups be copied.
     * @param ob            copied user control object.
     * @exception TdbException Unable to copy user object on server.
     */
    public void copy(String newname, String newpw, boolean groups, TdbControlObject ob) throws TdbException
	{
      if (newname == null || newname.length() == 0 ||
          newpw == null ||
          getControlObject().getName().length() == 0)
        throw new TdbException(-6);

      Document req = DOMUtils.createRequest(getSession(), "USER_REQ");
      Element root = req.getDocumentElement();
      root.setAttribute("OP", "COPY");
      root.setAttribute("NAME", getControlObject().getName());
      root.setAttribute("TO", newname );
      DOMUtils.setBooleanAttr(root, "ENCRYPTION", true);
      // Here the encrypted password travels as an attribute, not as a child element.
      root.setAttribute("PASSWORD", getSession().getSessionCodec().encrypt(getSession().getBase64Coder(),
                                                      newpw));
      DOMUtils.setBooleanAttr(root, "GROUPS", groups);
      // The reply fills ob, so this object's control object still describes the source user.
      xmlTransaction(req, "USER_RES", this, ob);
    }

	// ---------------------------------
	// Implementation of the XML visitor
	// ---------------------------------

    /**
     * DOM tree visitor.
     * <p>
     * This method processes XML tags from user profile responses.
     * @param node          top node of returned DOM subtree.
     * @param arg           not used.
     * @exception TdbException Exception returned from lower levels.
     */
	public void sinkNode (Node node, Object arg) throws TdbException
	{
	  String name = node.getNodeName();

	  // Only tags present in the response overwrite fields. Unknown tags are ignored, and arg is
	  // unused.
	  if (name.equals("REAL"))
	      m_realName = DOMUtils.getField(node);
	  else if (name.equals("COMPANY"))
	      m_company = DOMUtils.getField(node);
	  else if (name.equals("ADDRESS_1"))
	      m_address1 = DOMUtils.getField(node);
	  else if (name.equals("ADDRESS_2"))
	      m_address2 = DOMUtils.getField(node);
	  else if (name.equals("PHONE"))
	      m_phone = DOMUtils.getField(node);
	  else if (name.equals("DFORM_SEPS"))
	      m_dateformSep = DOMUtils.getField(node);
	  else if (name.equals("START_PROC"))
	      m_startProcedure = DOMUtils.getField(node);
	  else if (name.equals("DFORM"))
	      m_dateformNr = DOMUtils.getIntegerField(node);
	  else if (name.equals("START_TYPE"))
	      m_startModule = DOMUtils.getIntegerField(node);
	  else if (name.equals("UM"))
	      m_um = DOMUtils.getBooleanField(node);
	  else if (name.equals("FM"))
	      m_fm = DOMUtils.getBooleanField(node);
	  else if (name.equals("BYPASS"))
	      m_bypass = DOMUtils.getBooleanField(node);
	}

    /**
     * Uses the same tag names that sinkNode() reads, so a fetched profile is sent back under the
     * same tags.
     */
    private void addProfileTraits(Element root)
    {
        DOMUtils.appendField(root, "REAL", m_realName);
        DOMUtils.appendField(root, "COMPANY", m_company);
        DOMUtils.appendField(root, "ADDRESS_1", m_address1);
        DOMUtils.appendField(root, "ADDRESS_2", m_address2);
        DOMUtils.appendField(root, "PHONE", m_phone);
        DOMUtils.appendField(root, "DFORM_SEPS", m_dateformSep);
        DOMUtils.appendField(root, "START_PROC", m_startProcedure);
        DOMUtils.appendField(root, "DFORM", m_dateformNr);
        DOMUtils.appendField(root, "START_TYPE", m_startModule);
        DOMUtils.appendField(root, "UM", m_um);
        DOMUtils.appendField(root, "FM", m_fm);
        DOMUtils.appendField(root, "BYPASS", m_bypass);
    }
}

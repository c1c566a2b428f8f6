package com.talsatro.trip.jxp.users;

import com.talsatro.trip.jxp.TdbControlObject;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMFileSink;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.internal.utils.StringCodec;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSerializableObject;
import com.talsatro.trip.jxp.session.TdbSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* Object representing an Odin server user.
* You can
* create it, export and import to/from XML file, delete, rename,
* reset or change a password, and so on.
* Most methods have abridged versions.
* This means that you don't need to enter object name for the object
* that the method is invoked from. This is logical, since you have created
* the object by calling, say, #TdbExporter or #TdbUserList and now you
* need its properties.
*/

public class TdbUser
extends TdbSerializableObject
implements DOMSink
{
	private boolean m_um;
	private boolean m_fm;
	private boolean m_bypass;
	private boolean m_dirty;
	private String m_realName;
	private String m_company;
	private String m_address1;
	private String m_address2;
	private String m_phone;
	private String m_startProcedure;
	private String m_dateformSep;
	private int m_dateformNr;
	private int m_startModule;

/** Constructs a user instance.
*   This constructor takes an additional #TdbControlObject parameter,
*   which it will fill with operation result.
* @param session An instance of an active Odin session.
* @param ob Operation result.
*/
	public TdbUser(TdbSession session, TdbControlObject ob)
	throws TdbException
	{
		super(session,  TdbInterfaceType.PHYSICAL,  ob);
		clear();
	}
/** Constructs a user instance.
* @param session An instance of an active Odin session.
* @exception TdbException Indicating that the instance could not
* be constructed.
*/
	public TdbUser(TdbSession session) throws TdbException
	{
		this(session, new TdbControlObject());
	}
/* Getter functions.
*/
        /** Returns user's name.
        * @return Returns user's name.
        */
	public String getRealName() { return m_realName; }
        /** Returns user's company name.
        * @return Returns user's company.
        */
        public String getCompany() { return m_company; }
        /** Returns first line of user's address.
        * @return Returns first line of user's address.
        */
        public String getAddress1() { return m_address1; }
        /** Returns second line of user's address.
        * @return Returns second line of user's address.
        */
        public String getAddress2() { return m_address2; }
        /** Returns user's phone number.
        * @return Returns user's phone number.
        */
        public String getPhoneNumber() { return m_phone; }
        /** Returns user's login procedure.
        * @return Returns user's login procedure.
        */
        public String getLoginProcedure() { return m_startProcedure; }
        /** Returns the date separator for all output.
        * @return Returns the date separator for all output.
        */
        public String getDateformSep() { return m_dateformSep; }
        /** Returns true if this user is part of "High Level Manager"
        * user group.
        * @return Returns true if this user is part of "High Level Manager"
        * user group.
        */
        public boolean getIsUM() { return m_um; }
        /** Returns true if this user is part of "Low Level Manager"
        * user group.
        * @return Returns true if this user is part of "Low Level Manager"
        * user group
	*/
        public boolean getIsFM() { return m_fm; }
        /** Returns true if the login procedure is allowed to be bypassed.
        * @return Returns true if the login procedure is allowed to be bypassed.
        */
        public boolean getUsesBypass() { return m_bypass; }
        /** Returns the date format used.
        * @return Returns the date format used.
        */
        public int getDateform() { return m_dateformNr; }
        /** Returns the system module used as start procedure.
        * @return Returns the system module used as start procedure.
        */
        public int getStartModule() { return m_startModule; }

/* Setter functions.
*/
        /** Sets user's name.
        * @param name Real name to set.
        */
        public void setRealName(String name)
        {
                m_realName = name;
                m_dirty = true;
        }
        /** Sets user's company.
        * @param name Company name to set.
        */
        public void setCompany(String name)
        {
                m_company = name;
                m_dirty = true;
        }
        /** Sets first line of user address.
        * @param address New address line 1.
        */
        public void setAddress1(String address)
        {
                m_address1 = address;
                m_dirty = true;
        }
        /** Sets second line of user address.
        * @param address New address line 2.
        */
        public void setAddress2(String address)
        {
                m_address2 = address;
                m_dirty = true;
        }
        /** Sets user's phone number.
        * @param number New phone number.
        */
        public void setPhoneNumber(String number)
        {
                m_phone = number;
                m_dirty = true;
        }
        /** Sets user's login procedure.
        * @param proc Login procedure to set.
        */
        public void setLoginProcedure(String proc)
        {
                m_startProcedure = proc;
                m_dirty = true;
        }
        /** Sets date separator to be used.
        * @param sep Separator string to set.
        */
        public void setDateformSep(String sep)
        {
                m_dateformSep = sep;
                m_dirty = true;
        }
        /** If true, adds user to "High Level Manager" group.
        * @param um If true, adds user to "High Level Manager" group.
        */
        public void setIsUM(boolean um)
        {
                m_um = um;
                m_dirty = true;
        }
        /** If true, adds user to "Low Level Manager" group.
        * @param fm If true, adds user to "Low Level Manager" group.
	*/
        public void setIsFM(boolean fm)
        {
                m_fm = fm;
                m_dirty = true;
        }
        /** If true, this user is allowed to bypass the login procedure.
        * @param bypass Login bypass bit to set.
        */
        public void setUsesBypass(boolean bypass)
        {
                m_bypass = bypass;
                m_dirty = true;
        }
        /** Sets date format to use.
        * @param dform Date format to set.
        */
        public void setDateform(int dform)
        {
                m_dateformNr = dform;
                m_dirty = true;
        }
        /** Sets start module.
        * @param module Start module to set.
        */
        public void setStartModule(int module)
        {
                m_startModule = module;
                m_dirty = true;
        }

/* Class functions.
*/
        /** Clears the object.
        * Resets all properties to their initial state, with an exception
        * of user name sent to constructor.
        */
	public void clear()
	{
		m_realName = "";
                m_company = "";
		m_address1 = "";
                m_address2 = "";
                m_phone = "";
                m_startProcedure = "";
                m_dateformSep = "";
                m_um = false;
                m_fm = false;
                m_bypass = false;
                m_dirty = false;
                m_dateformNr = 0;
                m_startModule = 0;
	}

        /** Does the transaction of getting user data.
        * Use this when you have just created the object with
        * #TdbServer#getUser, and you want to fill its data.
        * @param username User name as a string.
        * @exception TdbException Indicating that the transaction
        * has failed, or user name is invalid (-6).
        */
	public void get(String username) throws TdbException
        {
                if (username == null || username.length() == 0)
                        throw new TdbException(-6);

                Document req = DOMUtils.createRequest(getSession(),  "USER_REQ");
                Element root = req.getDocumentElement();
                root.setAttribute("NAME", username);
                root.setAttribute("OP", "GET");
                xmlTransaction(req,  "USER_RES",  this, this);
		getControlObject().setName(username);
        }
	/** This is a variant of \fBget\fP method which uses the
	* object name. You would use this if you created the object
        * with \fBTdbUserList\fP, \fBTdbExporter\fP, or \fBTdbImporter\fP.
        * The object name in question could be either a user name
        * or a user group name. If creating user-specific objects
        * from a group list object, you are required to set the
        * name by yourself (e.g. by copying from this object).
        */
	public void get() throws TdbException { get(getControlObject().getName()); }

        /** Does the transaction of creating a user with initial data.
        * Use this when you have just created the object with
        * #TdbServer#getUser, and you want to create that
        * object in the database.
        * Only user name and initial password is required.
        * Other properties may be set later, as some of them might
        * require to be changed after user has set his own password.
        * @param username User name as a string. Can't be empty.
        * @param password Password as a string. Can't be null.
        * @exception TdbException Indicating that the transaction
        * has failed, or user name or password is invalid (-6).
        */
	public void create(String username, String password)
	throws TdbException
	{
		if (username == null || username.length() == 0
                || password == null)
			throw new TdbException(-6);

                Document req = DOMUtils.createRequest(getSession(),  "USER_REQ");
                Element root = req.getDocumentElement();
                root.setAttribute("NAME", username);
                root.setAttribute("OP", "CREATE");
		// Encrypt password and get base64 coder from session
		// before appending:
		DOMUtils.setBooleanAttr(root, "ENCRYPTION", true);
		Element pwd = req.createElement("PASSWORD");
		pwd.appendChild(req.createTextNode
			(StringCodec.getEncoder(null).encrypt
			 (getSession().getBase64Coder(), password)));
		root.appendChild(pwd);
                addProfileTraits(root);
                xmlTransaction(req,  "USER_RES",  this, getControlObject());
	}

        /** Does the transaction of deleting a user by name.
        * Use this when you want to delete a user from the database.
        * @param username User name as a string.
        * @exception TdbException Indicating that the transaction
        * has failed, or user or group name is invalid (-6).
        */
	public void delete(String username) throws TdbException
	{
		if (username == null || username.length() == 0)
			throw new TdbException(-6);

                Document req = DOMUtils.createRequest(getSession(),  "USER_REQ");
                Element root = req.getDocumentElement();
                root.setAttribute("NAME", username);
                root.setAttribute("OP", "DELETE");
                xmlTransaction(req,  "USER_RES",  this);
	}

	/** This is a variant of \fBdelete\fP method which uses the
	* object name.
        * @exception TdbException Indicating that the transaction
        * has failed, or object name is invalid (-6).
	*/
	public void delete() throws TdbException
	{ delete(getControlObject().getName()); }

	/** Does the transaction of putting a user with new data
	 * to the server. Use this when you want to change or add
	 * some user properties to an existing user. Example:
	 * <pre>
	 *	(Get user "JOHN" from server into a new object.)
	 *	TdbUser user = session.getUser("JOHN");
	 *      user.get();	// or user.get("JOHN")
	 *	user.setRealName("John Example");
	 *	(User id of object is kept.)
	 * 	user.put();
	 * </pre>
	 * This will fill user "JOHN"'s real name with new content.
	 * To update the password, use \fBresetPassword\fP or
	 * \fBchangePassword\fP.
	 * The user specified in object must exist.
	 * If no property has been set since the object was cleared,
	 * nothing is sent to the server.
	 * @param username User name request string.
        * @exception TdbException Indicating that the transaction
        * has failed, or the user name is invalid (-6).
	*/
	public void put(String username) throws TdbException
	{
		if (! m_dirty) return;	// No change; nothing to send.

		if (username == null || username.length() == 0)
			throw new TdbException(-6);

		Document req = DOMUtils.createRequest(getSession(),  "USER_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("NAME", username);
		root.setAttribute("OP", "PUT");
		addProfileTraits(root);
		xmlTransaction(req,  "USER_RES",  this, getControlObject());
	}
	
	/** This is the same as the previous method, with object
	* name provided with constructor or \fBget\fP method.
	*/
	public void put()
	throws TdbException
	{ put(getControlObject().getName()); }
	
	/** Tries to reset a user's password and update the database.
        * You need \fBmanager\fP or \fBadministrator\fP privileges to do this,
        * except for your own password.
        * @param password New password.
        * @exception TdbException Indicating that the transaction
        * has failed, or object name or password is invalid (-6).
        */
	public void resetPassword(String  password) throws TdbException
	{
		if (getControlObject().getName().length() == 0 || password == null)
			throw new TdbException(-6);

                Document req = DOMUtils.createRequest(getSession(),  "USER_REQ");
                Element root = req.getDocumentElement();
                root.setAttribute("NAME", getControlObject().getName());
                root.setAttribute("OP", "RESET");
                // Encrypt password before appending.
                DOMUtils.setBooleanAttr(root, "ENCRYPTION", true);
                root.appendChild(req.createTextNode(StringCodec.getEncoder(null).encrypt
                        (getSession().getBase64Coder(), password)));
                xmlTransaction(req,  "USER_RES",  this);
	}

        /** Changes the user's password.
        * Use this when you want a user to change his own password.
        * This is unlike \fBresetPassword\fP, since that will
	* demand UM or AM access rights, and may take any password
	* from the user.
        * @param oldpw Old password.
        * @param newpw The new password.
        * @exception TdbException Indicating that the transaction
        * has failed, or object name is invalid (-6). Old and new
        * passwords can't be null.
        */
	public void changePassword(String oldpw, String newpw)
	throws TdbException
	{
		if (getControlObject().getName().length() == 0
		|| oldpw == null || newpw == null)
			throw new TdbException(-6);

                Document req = DOMUtils.createRequest(getSession(),  "USER_REQ");
                Element root = req.getDocumentElement();
                root.setAttribute("OP", "CHANGEPW");
                root.setAttribute("NAME", getControlObject().getName());
		DOMUtils.setBooleanAttr(root, "ENCRYPTION", true);
		Element opwd = req.createElement("OLDPASS");
		Element npwd = req.createElement("NEWPASS");
		opwd.appendChild(req.createTextNode
			(StringCodec.getEncoder(null).encrypt
			 (getSession().getBase64Coder(), oldpw)));
		npwd.appendChild(req.createTextNode
			(StringCodec.getEncoder(null).encrypt
			 (getSession().getBase64Coder(), newpw)));
		root.appendChild(opwd);
		root.appendChild(npwd);
                xmlTransaction(req,  "USER_RES",  this);
	}

        /** Tries to rename a user's name and update the database.
        * You need manager or administrator privileges to do this,
        * except for your own name.
        * @param newname New user name.
        * @exception TdbException Indicating that the transaction
        * has failed, or the old or new name is invalid (-6).
        */
	public void rename(String newname) throws TdbException
	{
		if (getControlObject().getName().length() == 0 || newname == null
		|| newname.length() == 0)
			throw new TdbException(-6);

                Document req = DOMUtils.createRequest(getSession(),  "USER_REQ");
                Element root = req.getDocumentElement();
                root.setAttribute("OP", "RENAME");
                root.setAttribute("NAME", getControlObject().getName());
                root.setAttribute("NEWNAME", newname);
                xmlTransaction(req,  "USER_RES",  this, getControlObject());
	}

	/** Change manager of a user or a user group.
        * In this situation, a manager can either be a \fBmanager\fP of a
	* user group, or an \fBadministrator\fP, in which case a user can be
	* moved to a manager of another group. If the group name is
	* empty, the object name is used, or '*' when that is empty too.
	* As usual, the * wildcard can be used
	* in names of groups to be changed. Example changes:
	* <pre>
	*	(User "OLDMGR" may or may not be a manager:)
	*	changeMgr("NEWMGR", "OLDMGR");
	*
	*	(No user "newuser")
	*	changeMgr("NEWMGR", "newuser");
	*
	*	(User "USER" was an administrator or manager of "GROUP1")
	*	changeMgr("NEWMGR", "USER", "GROUP1");
	*
	*	(User "NEWMGR" must have existed.)
	*	changeMgr("NEWMGR");
	* </pre>
        * @param newmgr New manager name.
	* @param oldmgr Old manager name, optional.
	* @param name A group, optionally a wildcard.
        * @exception TdbException Indicating that the transaction
        * has failed, or the new manager name is invalid (-6).
	*/
	public void changeMgr(String newmgr, String oldmgr, String name)
	throws TdbException
	{
		if (newmgr == null || newmgr.length() == 0)
			throw new TdbException(-6);

		String what;
		if (name != null && name.length() > 0) what = name;
		else if (getControlObject().getName().length() > 0)
			what = getControlObject().getName();
		else what = "*";
                Document req = DOMUtils.createRequest(getSession(),  "USER_REQ");
                Element root = req.getDocumentElement();
                root.setAttribute("OP", "NEWMGR");
                root.setAttribute("NAME", what);
		if (oldmgr != null && oldmgr.length() > 0)
	                root.setAttribute("FROM", oldmgr);
                root.setAttribute("TO", newmgr);
                xmlTransaction(req,  "USER_RES",  this);
	}

	/** Change manager of a user or user group.
	* This is wildcard version - it uses the group name "*".
        * @param newmgr New manager name.
        * @param oldmgr Old manager name.
        * @exception TdbException Indicating that the transaction
        * has failed, or the new manager name is invalid (-6).
        */
	public void changeMgr(String newmgr, String oldmgr)
	throws TdbException
	{ changeMgr(newmgr, oldmgr, "*"); }

	/** Change manager of a user or user group.
	* This is fastforward version - it uses the group name "*"
	* and no old manager.
        * @param newmgr New manager name.
        * @exception TdbException Indicating that the transaction
        * has failed, or the new manager name is invalid (-6).
	*/
	public void changeMgr(String newmgr)
	throws TdbException
	{ changeMgr(newmgr, null, "*"); }

        /** Writes one user or user group data to a local XML file.
        * The user or group name can be '*', in which case
        * all users in database are exported at once.
        * @param filename Local (client) XML filename to create with user data.
        * @param username User name.
        * @param groups Export user group parameters? (Can't be omitted).
        * @exception TdbException Indicating that the transaction
        * has failed, or the file or user name is empty (-6).
        */
        public void export(String filename, String username, boolean groups)
        throws TdbException
        {
                if (filename == null || filename.length() == 0
                || username == null || username.length() == 0)
                        throw new TdbException(-6);
                Document req = DOMUtils.createRequest(getSession(),  "USER_REQ");
                Element root = req.getDocumentElement();
                root.setAttribute("OP", "EXPORT");
                root.setAttribute("NAME", username);
                DOMUtils.setBooleanAttr(root, "GROUPS", groups);
                xmlTransaction(req,  "USER_RES",  this, new DOMFileSink(filename),
			null, true);
        }

	/** This is a variant of \fBexport\fP method which uses the
	* object name. User name or '*' is expected. You would use
	* this if you are enumerating user lists or creating objects
	* as a result of importing user data from a file.
	*/
	public void export(String filename, boolean groups)
	throws TdbException 
	{ export(filename, getControlObject().getName(), groups); }

        /** Writes one user or user group data to the database.
	* This operation will update a user who is already in the
	* database. The user name is the object name.
        * @param filename Local (client) XML filename to be read.
        * @exception TdbException Indicating that the transaction
        * has failed, or the file or object name is empty (-6).
        */
        public void importUpdate(String filename)
        throws TdbException
        {
                if (filename == null || filename.length() == 0
                		|| getControlObject().getName().length() == 0)
                        throw new TdbException(-6);

		Document req = prepareImport("USER_REQ", filename,
			getControlObject().getName(), true);
                xmlTransaction(req,  "USER_RES",  this, getControlObject());
        }

	/** Writes one user to the database.
	* This operation will create a user who is not in
	* the database already.
        * @param filename Local (client) XML filename to be read.
	* @param username User name.
	* @param password User password.
        * @exception TdbException Indicating that the transaction
        * has failed, or the file name, user name or password
        * is invalid (-6).
        */
        public void importUser(String filename, String username,
	String password)
        throws TdbException
        {
                if (filename == null || filename.length() == 0
                || username == null || username.length() == 0 || password == null)
                        throw new TdbException(-6);

		Document req = prepareImport("USER_REQ", filename,
			username, false);

		// Insert an encrypted password.
		Element root = req.getDocumentElement();
		Element pwd = req.createElement("PASSWORD");
		pwd.appendChild(req.createTextNode
			(StringCodec.getEncoder(null).encrypt
			 (getSession().getBase64Coder(), password)));
		root.appendChild(pwd);
		root.setAttribute("ENCRYPTION", "T");
                xmlTransaction(req,  "USER_RES",  this, getControlObject());
        }
       /** Makes a copy of previously obtained user data.
	* You could use this method to copy user defaults from one user
	* to another. We pass the user group membership, too, if you
	* wish.
	* The operation result goes in ob.
        * @param newname New user name.
        * @param newpw New user password.
	* @param groups Copy user group membership?
	* @param ob The operation result goes here.
        * @exception TdbException Indicating that the transaction
        * has failed, or the old or new name or the password
        * is invalid (-6).
        */
	public void copy(String newname, String newpw, boolean groups,
	TdbControlObject ob)
	throws TdbException
	{
		if (newname == null || newname.length() == 0
		|| newpw == null || getControlObject().getName().length() == 0)
			throw new TdbException(-6);

		Document req = DOMUtils.createRequest(getSession(),  "USER_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "COPY");
		root.setAttribute("NAME", getControlObject().getName());
		root.setAttribute("TO", newname);
		DOMUtils.setBooleanAttr(root, "ENCRYPTION", true);
		root.setAttribute("PASSWORD", StringCodec.getEncoder(null).encrypt
			(getSession().getBase64Coder(), newpw));
		DOMUtils.setBooleanAttr(root, "GROUPS", groups);
		xmlTransaction(req,  "USER_RES",  this, ob);
	}

	/** The DOM callback used by library. Stores each known
	* profile field of the response in this object.
	*/
	public void sinkNode(Node node, Object arg)
	throws TdbException
	{
                String name = node.getNodeName();
                if (name.equals("REAL")) m_realName = DOMUtils.getField(node);
                else if (name.equals("COMPANY")) m_company = DOMUtils.getField(node);
                else if (name.equals("ADDRESS_1")) m_address1 = DOMUtils.getField(node);
                else if (name.equals("ADDRESS_2")) m_address2 = DOMUtils.getField(node);
                else if (name.equals("PHONE")) m_phone = DOMUtils.getField(node);
                else if (name.equals("DFORM_SEPS")) m_dateformSep = DOMUtils.getField(node);
                else if (name.equals("START_PROC")) m_startProcedure = DOMUtils.getField(node);
                else if (name.equals("DFORM")) m_dateformNr = DOMUtils.getIntegerField(node);
                else if (name.equals("START_TYPE")) m_startModule = DOMUtils.getIntegerField(node);
                else if (name.equals("UM")) m_um = DOMUtils.getBooleanField(node);
                else if (name.equals("FM")) m_fm = DOMUtils.getBooleanField(node);
                else if (name.equals("BYPASS")) m_bypass = DOMUtils.getBooleanField(node);
	}

	// Appends the profile fields to the request root.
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

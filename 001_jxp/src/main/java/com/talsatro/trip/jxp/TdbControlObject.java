package com.talsatro.trip.jxp;

import com.talsatro.trip.jxp.internal.utils.DOMSink;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * One object record fetched from the control database. This is generally a
 * database, category, subsystem, user, manager, or so on, i.e. some element
 * of the control database. However, access rights are also represented by
 * this class.
 */
public class TdbControlObject
implements DOMSink, Iterable<String>
{
    /**
     * Attributes of the OBJECT element other than the fixed ones land in m_custom, keyed by
     * attribute name exactly as received. clear() sets every String field to "", so the getters
     * return empty rather than null until a setter stores null.
     */
    private Map<String, String> m_custom;
    private String m_name, m_comment, m_mdate, m_mtime, m_cdate, m_ctime, m_creator;

    /**
     * The type decides which custom values are visible; see custom().
     */
    TdbControlObjectType m_type = TdbControlObjectType.Unknown;

    public TdbControlObject()
    {
        m_custom = new HashMap<String, String>();
        // clear() reads m_custom, so the map must exist before it is called.
        clear();
    }

    /**
     * Get the name of the object.
     */
    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    /**
     * Get the comment (initial description) associated with the
     * object.
     */
    public String getComment()
    {
        return m_comment;
    }

    public void setComment(String comment)
    {
        m_comment = comment;
    }

    /**
     * Get the date the object was last modified.
     */
    public String getModifiedDate()
    {
        return m_mdate;
    }

    /**
     * Get the time the object was last modified.
     */
    public String getModifiedTime()
    {
        return m_mtime;
    }

    /**
     * Get the date the object was created.
     */
    public String getCreateDate()
    {
        return m_cdate;
    }

    /**
     * Get the time the object was created.
     */
    public String getCreateTime()
    {
        return m_ctime;
    }

    public String getOwnerName()
    {
        return m_creator;
    }

    public void setOwnerName(String owner)
    {
        m_creator = owner;
    }

    /**
     * Obtain the extended database type of the object. Objects which are
     * not databases, thesauri or clusters yield
     * TdbExtendedDatabaseType.User; otherwise the type is taken from the
     * object's EXTYPE value.
     *
     * @see #getExtendedDatabaseTypeName()
     */
    public TdbExtendedDatabaseType getExtendedDatabaseType()
    {
        // Only database-like objects carry EXTYPE; all other objects report User without
        // consulting the map.
        if (!isDatabase() && !isThesaurus() && !isCluster()) {
            return TdbExtendedDatabaseType.User;
        }

        // Unknown turns off the type filter in custom(), because the type was already checked
        // above.
        String extype = custom("EXTYPE", TdbControlObjectType.Unknown);
        return TdbExtendedDatabaseType.getTypeof(extype);
    }

    /**
     * Obtain the extended database type as a string. Shorthand for
     * <code>getExtendedDatabaseType().getName()</code>.
     *
     * @see #getExtendedDatabaseType()
     */
    public String getExtendedDatabaseTypeName()
    {
        return getExtendedDatabaseType().getName();
    }

    /**
     * Obtain the type of the control database object.
     */
    public TdbControlObjectType getObjectType()
    {
        return m_type;
    }

    public void setObjectType(TdbControlObjectType type)
    {
        if (type == null) {
            m_type = TdbControlObjectType.Unknown;
        }
        else {
            m_type = type;
        }
    }

    /**
     * Does this object represent an access right object?
     */
    public boolean isAccessRight()
    {
        return m_type == TdbControlObjectType.Access;
    }

    /**
     * Does this object represent a database?
     */
    public boolean isDatabase()
    {
        return m_type == TdbControlObjectType.Database;
    }

    /**
     * Does this object represent a cluster object?
     */
    public boolean isCluster()
    {
        return m_type == TdbControlObjectType.Cluster;
    }

    /**
     * Does this object represent a thesaurus database?
     */
    public boolean isThesaurus()
    {
        return m_type == TdbControlObjectType.Thesaurus;
    }

    /**
     * Does this object represent a classification container object?
     */
    public boolean isClassificationContainer()
    {
        return m_type == TdbControlObjectType.Container;
    }

    /**
     * Does this object represent a TRIPgrid cluster?
     */
    public boolean isGridCluster()
    {
        return m_type == TdbControlObjectType.ProxyCluster;
    }

    /**
     * Does this object represent a TRIPgrid cluster member?
     */
    public boolean isGridClusterMember()
    {
        return m_type == TdbControlObjectType.ProxyClusterMember;
    }

    /**
     * Does this object represent a TRIPgrid replica set?
     */
    public boolean isGridReplicaSet()
    {
        return m_type == TdbControlObjectType.ProxyReplicaSet;
    }

    /**
     * Does this object represent a remote host on the grid?
     */
    public boolean isGridHost()
    {
        return m_type == TdbControlObjectType.Host;
    }

    /**
     * Does this object represent a user?
     */
    public boolean isUser()
    {
        return m_type == TdbControlObjectType.User;
    }

    /**
     * Does this object represent a user who is allowed to
     * manage the user database?
     */
    public boolean isUserManager()
    {
    	// Tests bit 0x1 of the MGR value. For example, MGR "5" (binary 101) means user manager and
    	// system manager, but not file manager.
    	return ( getManagerRights()
    		& 0x00000001 ) > 0;
    }

    /**
     * Does this object represent a user who is allowed to
     * manage databases and other objects?
     */
    public boolean isFileManager()
    {
        return ( getManagerRights()
            & 0x00000002 ) > 0;
    }

    /**
     * Does this object represent a system supervisor user (one who is
     * allowed to log in using the system password or shut down the system)?
     */
    public boolean isSystemManager()
    {
        return ( getManagerRights()
            & 0x00000004 ) > 0;
    }

    /**
     * Does this object represent any kind of manager user: either
     * user manager, file manager, or system manager.
     */
    public boolean isManager()
    {
        // True when any bit is set. All of these throw NumberFormatException if MGR holds text
        // that is not a decimal integer.
        return getManagerRights() > 0;
    }

    /**
     * Does this object represent a subsystem group?
     */
    public boolean isGroup()
    {
        return m_type == TdbControlObjectType.Group;
    }

    /**
     * Does this object represent a procedure?
     */
    public boolean isProcedure()
    {
        return m_type == TdbControlObjectType.Procedure;
    }

    /**
     * Does this object represent an output format?
     */
    public boolean isOutputFormat()
    {
        return m_type == TdbControlObjectType.OutputFormat;
    }

    /**
     * Does this object represent an entry form?
     */
    public boolean isEntryForm()
    {
        return m_type == TdbControlObjectType.EntryForm;
    }

    /**
     * Does this object represent a search form?
     */
    public boolean isSearchForm()
    {
        return m_type == TdbControlObjectType.SearchForm;
    }

    /**
     * Does this object represent a field?
     */
    public boolean isField()
    {
        return m_type == TdbControlObjectType.Field;
    }

    /**
     * Does this object represent a subsystem?
     */
    public boolean isSubsystem()
    {
        return m_type == TdbControlObjectType.Subsystem;
    }

    /**
     * Does this object represent a category?
     */
    public boolean isCategory()
    {
        return m_type == TdbControlObjectType.Category;
    }

    /**
     * Is this database represented by an XML database?
     */
    public boolean isXmlEnabled()
    {
        // Only a Database object can report true. An absent XMLTYPE yields "" and so false.
        return custom("XMLTYPE",TdbControlObjectType.Database).equalsIgnoreCase("T");
    }

    /**
     * Get the real name of a user. This value can be blank,
     * or can contain something like a person's real name or a simple description.
     * [ If this object is not a user, this method will return
     * an empty string.]
     */
    public String getRealName()
    {
    	return custom("REAL",TdbControlObjectType.User);
    }

    /**
     * Ignored unless the object is a User, so a name set before setObjectType(User) is dropped.
     */
    public void setRealName(String name)
    {
        if (m_type == TdbControlObjectType.User) {
            m_custom.put("REAL", name);
        }
    }

    /**
     * Get the manager rights of a user as a bit mask. If the
     * user has no managerial rights, returns zero. Otherwise
     * one or more bits are set:
     *
     * <ul>
     * <li><b>00000001:</b> the user is authorized to manage users.</li>
     * <li><b>00000002:</b> the user is authorized to manage files,
     * subsystems, etc.</li>
     * <li><b>00000004:</b> the user is authorized to use the
     * system password and/or shut down the system.</li>
     * </ul>
     *
     * <p>As a convenience,
     * the methods {@link #isUserManager},
	 * {@link #isFileManager},
	 * {@link #isSystemManager}, and
	 * {@link #isManager} can be used to extract
	 * boolean values from this mask.
     */
    public int getManagerRights()
    {
        String mgr = custom("MGR",TdbControlObjectType.User);
        // A missing MGR, or an object that is not a User, yields "" and therefore 0.
        return mgr.length() > 0 ? Integer.parseInt(mgr) : 0;
    }

    /**
     * Get the database name the given output format/entry
     * form/search form
     * operates against.
     *
     * [If this object is not an output format, entry form,
     * or search form, this method will return an empty string.]
     */
    public String getDatabase()
    {
        if (!isOutputFormat() && !isEntryForm() && !isSearchForm()) {
            return "";
        }
        else {
            return custom("BASE",TdbControlObjectType.Unknown);
        }
    }

    /**
     * Like setRealName, this is silently ignored for other object types.
     */
    public void setDatabase(String name)
    {
        if (isOutputFormat() || isEntryForm() || isSearchForm()) {
            m_custom.put("BASE", name);
        }
    }

    /**
     * This method returns the read access rights as an
     * enumerated type. The method returns one of the following:
     * <ul>
     * <li>TdbAccessRights.None</li>
     * <li>TdbAccessRights.All</li>
     * <li>TdbAccessRights.Selected</li>
     * </ul>
     *
     * [If this object is not an access right, this method will return
     * TdbAccessRights.None.]
     *
     */
    public TdbAccessRights getReadAccess()
    {
        return __get_access(custom("READ",TdbControlObjectType.Access));
    }

    /**
     * This method returns the write/append/add access rights as an
     * enumerated type. The method returns one of the following:
     * <ul>
     * <li>TdbAccessRights.None</li>
     * <li>TdbAccessRights.All</li>
     * <li>TdbAccessRights.Selected</li>
     * </ul>
     *
     * [If this object is not an access right, this method will return
     * TdbAccessRights.None.]
     */
    public TdbAccessRights getWriteAccess()
    {
        return __get_access(custom("WRITE",TdbControlObjectType.Access));
    }

    /**
     * Obtain the subsystem ID for this object.
     */
    public int getSubsystemId()
    {
        // Throws NumberFormatException when the object is not a Subsystem or has no ID, because
        // custom() then returns "".
        return Integer.parseInt(custom("ID",TdbControlObjectType.Subsystem));
    }

    /**
     * Obtain the category ID for this object.
     */
    public int getCategoryId()
    {
        // Same rule as getSubsystemId, for Category objects.
        return Integer.parseInt(custom("ID",TdbControlObjectType.Category));
    }

    /**
     * Return the initial record count value of a database object.
     *
     * [If this object is not a database, thesaurus or cluster, or has no
     * count, this method will return zero.]
     */
    public int getDatabaseRecordCount()
    {
        if (!isDatabase() && !isThesaurus() && !isCluster()) {
            return 0;
        }
        String countstr = custom("COUNT",TdbControlObjectType.Unknown);
        if (null != countstr)
        {
        	// Padding is removed, so " 42 " parses as 42. A count beyond int range throws
        	// NumberFormatException.
        	countstr = countstr.trim();
        }
        if (countstr.length() > 0) {
            return Integer.parseInt(countstr);
        }
        else {
            return 0;
        }
    }

    /**
     * Retrieve the value of one of the non-standard values
     * included in a control database definition. This can be used to
     * get the related information of some of the higher level object types,
     * as for database clusters, categories, field types, and so on.
     *
     * @param name the name or key of the value.
     */
    public String getCustom(String name)
    {
        return custom(name, TdbControlObjectType.Unknown);
    }

    /**
     * Matching is exact and case-sensitive. "ALL" and "SEL" are the only recognised values, so
     * "all" or "" yields None.
     */
    private TdbAccessRights __get_access(String right)
    {
        return ( right == null ? TdbAccessRights.None
            : (right.equals("ALL") ? TdbAccessRights.All
            : (right.equals("SEL") ? TdbAccessRights.Selected
            : TdbAccessRights.None)) );
    }

    /**
     * Reset this object. This will remove ALL
     * values from this TdbControlObject object.
     */
    public void clear()
    {
        // Fields are reset to "" rather than null so the getters and equals() can call string
        // methods on them.
        m_name = "";
        m_creator = "";
        m_comment = "";
        m_cdate = "";
        m_ctime = "";
        m_mdate = "";
        m_mtime = "";
        m_custom.clear();
        m_type = TdbControlObjectType.Unknown;
    }

    @Override
    public Iterator<String> iterator()
    {
        // Iterates the custom keys only. NAME, OWNER, the dates and TYPE are held in fields and
        // never appear here. HashMap gives no defined order.
        return m_custom.keySet().iterator();
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof TdbControlObject) {
            TdbControlObject obj = (TdbControlObject) o;
            // Names compare case-insensitively. The type counts only when both sides have a known
            // type, so an Unknown object matches any object of the same name.
            if ( (m_type != TdbControlObjectType.Unknown)
                && (obj.m_type != TdbControlObjectType.Unknown) )
            {
                return m_name.equalsIgnoreCase(obj.m_name)
                    && (m_type == obj.m_type);
            }
            else {
                return m_name.equalsIgnoreCase(obj.m_name);
            }
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return (m_type.getName() + ' ' + m_name.toUpperCase()).hashCode();
    }

    @Override
    public void sinkNode(Node node, Object arg)
    {
        // Any other node is ignored and leaves the current values untouched.
        if (node.getNodeName ().equals ("OBJECT"))
        {
            // Resetting first stops values from a previously sunk record surviving into this one.
            clear();
            NamedNodeMap attrs = ((Element)node).getAttributes ();
            int sz = attrs.getLength ();
            for (int i = 0; i < sz; ++i)
            {
                Node attr = attrs.item (i);
                String name = attr.getNodeName ();
                String value = attr.getNodeValue ();
                if (name.equals ("NAME")) {
                    m_name = value;
                }
                else if (name.equals ("OWNER")) {
                    m_creator = value;
                }
                else if (name.equals ("CDATE")) {
                	m_cdate = value;
                }
                else if (name.equals ("CTIME")) {
                	m_ctime = value;
                }
                else if (name.equals ("MDATE")) {
                	m_mdate = value;
                }
                else if (name.equals ("MTIME")) {
                	m_mtime = value;
                }
                else if (name.equals ("TYPE")) {
                    // TYPE is trimmed before lookup, so surrounding blanks do not affect the type.
                    m_type = TdbControlObjectType.getTypeof(value.trim());
                }
                else {
                    // Everything else is kept verbatim for getCustom() and the typed accessors.
                    m_custom.put(name, value);
                }
            }
            // <OBJECT> node might also have a text description associated with it
            Node child = node.getFirstChild ();
            // Only the first child is examined. A leading element or comment node leaves the
            // comment empty, and text split across several nodes contributes only its first part.
            if (child != null
                && ((child.getNodeType () == Node.CDATA_SECTION_NODE)
                    || (child.getNodeType () == Node.TEXT_NODE)))
            {
                m_comment = child.getNodeValue ();
            }
        }
    }

    /**
     * Returns the stored value only when type is Unknown or matches this object's type. Otherwise,
     * or when the key is absent, it returns "", never null.
     */
    private String custom(String name, TdbControlObjectType type)
    {
        String val = null;
        if ( (type == TdbControlObjectType.Unknown) || m_type == type) {
            val = m_custom.get(name);
        }
        return (val == null ? "" : val);
    }
}

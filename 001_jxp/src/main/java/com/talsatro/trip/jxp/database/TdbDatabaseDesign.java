package com.talsatro.trip.jxp.database;

import com.talsatro.trip.jxp.TdbControlObject;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbTripFeature;
import com.talsatro.trip.jxp.control.TdbControlObjectList;
import com.talsatro.trip.jxp.control.TdbEntryFormList;
import com.talsatro.trip.jxp.control.TdbOutputFormatList;
import com.talsatro.trip.jxp.internal.utils.Base64;
import com.talsatro.trip.jxp.internal.utils.DOMFileSink;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.internal.utils.StringCodec;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSerializableObject;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* An object representing the design of a database in a
* TRIP database.
* 
* <p>
* This object also handles administrative operations on a
* database, such as creating it, deleting it, renaming it, etc.
*/

public class TdbDatabaseDesign
	extends TdbSerializableObject
	implements DOMSink
	{
	/**
	 * This holds both incoming and outgoing rules. Only outgoing ones are sent to the server.
	 */
	private Vector<TdbIntegrityRule> m_rules;
	private Vector<TdbFieldDesign> m_fields;
	private Vector<TdbFieldGroupDesign> m_fieldGroups;
	private TdbOutputFormatList m_oforms;
	private TdbSegmentationType m_chinese;
	private TdbTextSeparators m_ts;
	private TdbEntryFormList m_eforms;
	/**
	 * Set by every setter and by setFields, setFieldGroups and setIntegrityRules. It is cleared
	 * only by a successful put().
	 */
	private boolean m_dirty;
	private boolean m_isOwner;
	private boolean m_xmlEnabled;
	private boolean m_graphEnabled;
	private boolean m_connectorEnabled;
	/**
	 * TO_SET_ON and TO_SET_OFF are pending states. Only TO_SET_ON causes m_encKey to be sent.
	 */
	private CryptStatus m_encrypted;
	private String m_encKey;
	private boolean m_autoReorg;
	private boolean m_audit;
	private boolean m_logDeletes;
	private boolean m_bafDefrag;
	private boolean m_bifDefrag;
	private boolean m_vifDefrag;
	private String m_bafFile;
	private String m_bifFile;
	private String m_vifFile;
	private String m_logFile;
	private String m_wordChars;
	private String m_baffitAsePre;
	private String m_baffitAsePost;
	private String m_pidField;
	private String m_charSet;
	private String m_language;
	private String m_applId;
	private String m_outputFormat;
	private String m_entryForm;
	private String m_ridField;
	private String m_counterField;
	private String m_foldingClass;
	private String m_comment;
	private String m_submitQueue;
	private String m_submitAsePre;
	private String m_submitAsePost;
	private String m_lastIndex;
	private String m_lastUpdate;
	private String m_container;
	private int m_submitOpt;
	private int m_count;
	
	// Encryption status of the database: ON or OFF as read from
	// the server, or TO_SET_ON / TO_SET_OFF for a pending change.
	
	private enum CryptStatus { OFF, ON, TO_SET_ON, TO_SET_OFF }
	
	/**
	* The constructor for the local database definition.
	*/

	public TdbDatabaseDesign ( TdbSession session )
		throws TdbException
		{
		this ( session, new TdbControlObject ( ) );
		}

	/**
	* The constructor for the local database definition.
	*/

	public TdbDatabaseDesign ( TdbSession session, TdbControlObject controlObject )
		throws TdbException		
		{
		super ( session, TdbInterfaceType.PHYSICAL, controlObject );

		// The collections must exist before init(), which clears them. init() also calls
		// getSession(), so it runs after super.
		m_oforms = new TdbOutputFormatList ( session );
		m_eforms = new TdbEntryFormList ( session );
		m_fields = new Vector<TdbFieldDesign> ( );
		m_fieldGroups = new Vector<TdbFieldGroupDesign>();
		m_rules = new Vector<TdbIntegrityRule> ( );
		m_ts = new TdbTextSeparators ( );

		m_dirty = false;
		m_isOwner = false;
		init ( );
		}

	/**
	* Returns true if you are the owner of this database
	*/

	public boolean isOwner ( )
		{
		return m_isOwner;
		}
	/**
	* Gets the name of this database.
	*/

	public String getName ( )
		{
		return ( getControlObject ( ).getName ( ) );
		}

	/**
	* Sets the name of this database.
	*/

	public void setName ( String name )
		{
		getControlObject ( ).setName ( name );
		m_dirty = true;
		}

	/**
	* Gets the userid of the owner of this database.
	*/

	public String getOwnerName ( )
		{
		return ( getControlObject ( ).getOwnerName ( ) );
		}
	/**
	* Returns the record count reported by the server for the database.
	*/

	public int getRecordCount ( )
		{
		return ( m_count );
		}

	/**
	* Returns the number of fields in this database.
	*/

	public int getFieldCount ( )
		{
		return m_fields.size ( );
		}

	/**
	* Returns a list of the field descriptors for all fields of the database.
	*/

	public List<TdbFieldDesign> fields ( )
		{
		// Each element is copied, so changes to the returned list or its fields do not affect this
		// object.
		ArrayList<TdbFieldDesign> fields = new ArrayList<TdbFieldDesign> ( m_fields.size ( ) );
		for ( TdbFieldDesign fld : m_fields )
			fields.add ( new TdbFieldDesign ( fld ) );
		return ( fields );
		}

	/**
	* Sets the list of the fields. Note that this will clear the
	* copy of the fields maintained in this instance, not on the server.
	* Call putFields ( ) to update the server.
	*/

	public void setFields ( Collection<TdbFieldDesign> fields )
		{
		// The list is cleared before the new elements are copied. A null collection therefore
		// leaves the field list empty before the exception.
		m_fields.clear ( );
		for ( TdbFieldDesign fld : fields )
			m_fields.add ( new TdbFieldDesign ( fld ) );
		m_dirty = true;
		}

	/**
	* Returns the number of field groups in this database.
	*/

	public int getFieldGroupCount ( )
		{ 
		return m_fieldGroups.size ( );
		}

	/**
	* Returns a list of the field group descriptors for all the
	* fields of the database. Use putFieldGroups ( ) or
	* putFieldGroup ( TdbFieldGroupDesign } to send data changes to the server.
	*/
	
	public List<TdbFieldGroupDesign> getFieldGroups ( )
		{
		ArrayList<TdbFieldGroupDesign> fgroups = new ArrayList<TdbFieldGroupDesign> ( );
		for ( TdbFieldGroupDesign fg : m_fieldGroups )
			fgroups.add ( new TdbFieldGroupDesign ( fg ) );
		return ( fgroups );
		}
	
	/**
	* Sets the list of field groups. Note that this will clear the
	* copy of the field groups maintained in this instance, not on the
	* server. Call putFieldGroups ( ) to update the server.
	*/

	public void setFieldGroups ( Collection<TdbFieldGroupDesign> groups )
		{
		m_fieldGroups.clear ( );
		for (TdbFieldGroupDesign fld : groups )
			m_fieldGroups.add ( new TdbFieldGroupDesign ( fld ) );
		m_dirty = true;
		}

	
	/**
	* Returns the list of integrity rules for this database,
	*/

	public List<TdbIntegrityRule> integrityRules ( )
		{
		ArrayList<TdbIntegrityRule> rules = new ArrayList<TdbIntegrityRule> ( m_rules.size ( ) );

		for ( TdbIntegrityRule rule : m_rules )
			rules.add ( new TdbIntegrityRule ( rule ) );
		return ( rules );
		}

	/**
	* Sets the list of integrity rules. Note that this will clear the
	* list of rules if any defined in this instance, not on the
	* server. Call putProperties ( ) to update the server.
	*/

	public void setIntegrityRules ( Collection<TdbIntegrityRule> rules )
		{
		m_rules.clear ( );
		for ( TdbIntegrityRule rule : rules )
			m_rules.add ( new TdbIntegrityRule ( rule ) );
		m_dirty = true;
		}

	/**
	* Gets the text parsing rules for the database.
	*/

	public TdbTextSeparators getIndexingRules ( )
		{
		// A copy is returned. Use setIndexingRules to apply changes.
		return new TdbTextSeparators ( m_ts );
		}

	/**
	* Sets the set of text parsing rules for the database. The change will not
	* be propagated to the server. Call putProperties ( ) to update the server.
	*/

	public void setIndexingRules ( TdbTextSeparators spec )
		{
		// The rules are copied into the existing instance rather than replacing it, because
		// sinkNode reads INDEXING directly into m_ts.
		m_ts.copyFrom ( spec );
		m_dirty = true;
		}

	/**
	* Gets the value of BAF field of the database.
	*/

	public String getBafFile ( )
		{
		return m_bafFile;
		}

	/**
	* Sets the value of BAF field of the database.
	*/

	public void setBafFile ( String filename )
		{
		m_bafFile = filename;
		m_dirty = true;
		}

	/**
	* Gets the value of BIF field of the database.
	*/

	public String getBifFile ( )
		{
		return m_bifFile;
		}

	/**
	* Sets the value of BIF field of the database.
	*/

	public void setBifFile ( String filename )
		{
		m_bifFile = filename;
		m_dirty = true;
		}

	/**
	* Gets the value of VIF field of the database.
	*/

	public String getVifFile ( )
		{
		return m_vifFile;
		}

	/**
	* Sets the value of VIF field of the database.
	*/

	public void setVifFile ( String filename )
		{
		m_vifFile = filename;
		m_dirty = true;
		}

	/**
	* Gets the value of LOG field of the database.
	*/

	public String getLogFile ( )
		{
		return m_logFile;
		}

	/**
	* Sets the value of LOG field of the database.
	*/

	public void setLogFile ( String filename )
		{
		m_logFile = filename;
		m_dirty = true;
		}

	/**
	* Gets the value of SEARCH field of the database.
	*/

	public String getWordChars ( )
		{
		return m_wordChars;
		}

	/**
	* Sets the value of SEARCH field of the database.
	*/

	public void setWordChars ( String chars )
		{
		m_wordChars = chars;
		m_dirty = true;
		}

	/**
	* Gets the value of pre-commit ASE field of the database.
	*/

	public String getAsePreCommit ( )
		{
		return m_baffitAsePre;
		}

	/**
	* Sets the value of pre-commit ASE field of the database.
	*/

	public void setAsePreCommit ( String ase )
		{
		m_baffitAsePre = ase;
		m_dirty = true;
		}

	/**
	* Gets the value of post-commit ASE field of the database.
	*/

	public String getAsePostCommit ( )
		{
		return m_baffitAsePost;
		}

	/**
	* Sets the value of post-commit ASE field of the database.
	*/

	public void setAsePostCommit ( String ase )
		{
		m_baffitAsePost = ase;
		m_dirty = true;
		}

	/**
	* Gets the value of CHARSET field of the database.
	*/

	public String getCharacterSet ( )
		{
		return m_charSet;
		}

	/**
	* Sets the value of CHARSET field of the database.
	*/

	public void setCharacterSet ( String charset )
		{
		m_charSet = charset;
		m_dirty = true;
		}

	/**
	* Gets the value of folding class field of the database.
	*/

	public String getFoldingClass ( )
		{
		return m_foldingClass;
		}

	/**
	* Sets the value of folding class field of the database.
	*/

	public void setFoldingClass ( String folding )
		{
		m_foldingClass = folding;
		m_dirty = true;
		}

	/**
	* Gets the value of LANG field of the database.
	*/

	public String getLanguage ( )
		{
		return m_language;
		}

	/**
	* Sets the value of LANG field of the database.
	*/

	public void setLanguage ( String lang )
		{
		m_language = lang;
		m_dirty = true;
		}

	/**
	* Gets the value of the record name field of the database.
	* This is an internal field for the database,
	* which does not map to a field defined in the database.
	* You cannot use this field in the retrieval language
	* to use this field in a query. You can use this
	* field in label definitions for printouts and in record login
	* scripts.
	*/

	public String getRecordNameField ( )
		{
		return m_ridField;
		}

	/**
	* Sets the value of the record name field of the database.
	* This is an internal field for the database,
	* which does not map to a field defined in the database.
	* You cannot use this field in the retrieval language
	* to use this field in a query. You can use this
	* field in label definitions for printouts and in record login
	* scripts.
	*/

	public void setRecordNameField ( String name )
		{
		m_ridField = name;
		m_dirty = true;
		}

	/**
	* Returns true if a record name field is defined.
	*/

	public boolean hasRecordNameField ( )
		{
		// This relies on m_ridField being non-null. init sets it to "", and a setter given null
		// makes this throw.
		return m_ridField.length ( ) > 0;
		}
	
	/**
	* Gets the value of the record number field (positional
	* record number) for this database.
	*/

	public String getRecordNumberField ( )
		{
		return m_counterField;
		}

	/**
	* Sets the value of the record number field (positional
	* record number) for this database.
	*/

	public void setRecordNumberField ( String name )
		{
		m_counterField = name;
		m_dirty = true;
		}

	/**
	* Returns true if a record number field is defined.
	*/

	public boolean hasRecordNumberField ( )
		{
		return ( m_counterField.length ( ) > 0 );
		}
	
	/**
	* Gets the value of the part name field for the database.
	* This is an internal field for the database,
	* which does not map to a field defined in the database.
	* You cannot use this field in the retrieval language
	* to use this field in a query. You can use this
	* field in label definitions for printouts and in record login
	* scripts.
	*/

	public String getPartNameField ( )
		{
		return m_pidField;
		}

	/**
	* Sets the value of the part name field for the database.
	* This is an internal field for the database,
	* which does not map to a field defined in the database.
	* You cannot use this field in the retrieval language
	* to use this field in a query. You can use this
	* field in label definitions for printouts and in record login
	* scripts.
	*/

	public void setPartNameField ( String name )
		{
		m_pidField = name;
		m_dirty = true;
		}

	/**
	* Returns true if a part name field is defined.
	*/

	public boolean hasPartNameField ( )
		{
		return ( m_pidField.length ( ) > 0 );
		}
	
	/**
	* Gets the value of APPL_ID field of the database.
	*/

	public String getApplicationId ( )
		{
		return m_applId;
		}

	/**
	* Sets the value of APPL_ID field of the database.
	*/

	public void setApplicationId ( String id )
		{
		m_applId = id;
		m_dirty = true;
		}

	/**
	* Gets the value of the COMMENT field of the database.
	*/

	public String getDescription ( )
		{
		return m_comment;
		}

	/**
	* Sets the value of the COMMENT field of the database.
	*/

	public void setDescription ( String comment )
		{
		m_comment = comment;
		m_dirty = true;
		}

	/**
	* Gets the value of the submit queue field of the database.
	*/

	public String getSubmitQueue ( )
		{
		return m_submitQueue;
		}

	/**
	* Sets the value of the submit queue field of the database.
	*/

	public void setSubmitQueue ( String queue )
		{
		m_submitQueue = queue;
		m_dirty = true;
		}

	/**
	* Gets the value of the pre-submit ASE field of the database.
	*/

	public String getAsePreSubmit ( )
		{
		return m_submitAsePre;
		}

	/**
	* Sets the value of the pre-submit ASE field of the database.
	*/

	public void setAsePreSubmit ( String ase )
		{
		m_submitAsePre = ase;
		m_dirty = true;
		}

	/**
	* Gets the value of the post-submit ASE field of the database.
	*/

	public String getAsePostSubmit ( )
		{
		return m_submitAsePost;
		}

	/**
	* Sets the value of the post-submit ASE field of the database.
	*/

	public void setAsePostSubmit ( String ase )
		{
		m_submitAsePost = ase;
		m_dirty = true;
		}

	/**
	* Gets the time when the design was last changed.
	*/

	public String getLastUpdate ( )
		{
		return m_lastUpdate;
		}

	/**
	* Gets the time when the database was last re-indexed.
	*/

	public String getLastIndex ( )
		{
		return m_lastIndex;
		}

	/**
	* Gets the value of container field of the database.
	*/

	public String getClassificationScheme ( )
		{
		return m_container;
		}

	/**
	* Sets the value of container field of the database.
	*/

	public void setClassificationScheme ( String scheme )
		{
		m_container = scheme;
		m_dirty = true;
		}

	/**
	* If this value is true, the database is enabled for XML data.
	*/

	public boolean isXmlEnabled ( )
		{
		return m_xmlEnabled;
		}

	/**
	* If you set this value to true, the database is enabled for XML data.
	* The change is NOT propagated to the server, call putProperties ( )
	* to update the properties of the database.
	*/

	public void setXmlEnabled ( boolean mode )
		{
		m_xmlEnabled = mode;
		m_dirty = true;
		}

	/**
	* If this value is true, the database is used to store graphs.
	* Graph databases are not available on all TRIPsystem versions.
	*/

	public boolean isGraph ( )
		{
		return m_graphEnabled;
		}

	/**
	* If you set this value to true, the database is used to store graph data.
	* The change is NOT propagated to the server, call putProperties ( )
	* to update the properties of the database. Note that graph databases are
	* not available on all TRIPsystem versions.
	*/

	public void setGraph ( boolean mode )
		{
		m_graphEnabled = mode;
		m_dirty = true;
		}

	/**
	* If this value is true, the database is a connector database.
	* Connector database support is not available on all TRIPsystem
	* versions.
	*/

	public boolean isConnectorDatabase ( )
		{
		return m_connectorEnabled;
		}

	/**
	* Sets whether the database is a connector database.
	* Connector database support is not available on all TRIPsystem
	* versions.
	*/

	public void setConnectorDatabase ( boolean mode )
		throws TdbException
		{
		// Feature support is checked only when enabling. The exception is thrown before any state
		// changes.
		if ( mode && ! getSession ( ).supportsFeature ( TdbTripFeature.ConnectorDatabases) )
			throw new TdbException ( -10,
				"Creation of connector databases requires a newer version of TRIPsystem." );
		m_connectorEnabled = mode;
		m_dirty = true;
		// A connector database has graph and XML turned off. Turning connector off does not
		// restore them.
		if ( mode )
			{
			m_graphEnabled = false;
			m_xmlEnabled = false;
			}
		}

	/**
	* Gets the segmentation type for Chinese content
	*/

	public TdbSegmentationType getChineseSegmentation ( )
		{
		return m_chinese;
		}
	
	/**
	* Sets the segmentation type for Chinese content
	*/

	public void setChineseSegmentation ( TdbSegmentationType type )
		{
		m_chinese = type;
		m_dirty = true;
		}
	
	/**
	* If this value is true, the database used auto-reorg.
	*/

	public boolean getUsesAutoReorg ( )
		{
		return m_autoReorg;
		}

	/**
	* If you set this value to true, the database will use auto-reorg.
	* The change is NOT propagated to the server, call putProperties ( )
	* to update the properties of the database.
	*/

	public void setUsesAutoReorg ( boolean mode )
		{
		m_autoReorg = mode;
		m_dirty = true;
		}

	/**
	* If this value is true, the database will use auditing.
	*/

	public boolean getUsesAudit ( )
		{
		return m_audit;
		}

	/**
	* If you set this value to true, the database will use auditing.
	* The change is NOT propagated to the server, call putProperties ( )
	* to update the properties of the database.
	*/

	public void setUsesAudit ( boolean mode )
		{
		m_audit = mode;
		m_dirty = true;
		}

	/**
	* If this value is true, the database will use delete logging.
	*/

	public boolean getUsesLogDeletes ( )
		{
		return m_logDeletes;
		}

	/**
	* If you set this value to true, the database will use delete logging.
	* The change is NOT propagated to the server, call putProperties ( )
	* to update the properties of the database.
	*/

	public void setUsesLogDeletes ( boolean mode )
		{
		m_logDeletes = mode;
		m_dirty = true;
		}

	/**
	* Gets the value of option bit map for the database.
	*/

	public int getSubmitOptions ( )
		{
		return m_submitOpt;
		}

	/**
	* Sets the option bit map for the database.
	*/

	public void setSubmitOptions ( int options )
		{
		m_submitOpt = options;
		m_dirty = true;
		}

	/**
	* Gets the notification option from the submit option bitmap.
	* If this option is set, a notification is created when the job completes.
	*/

	public boolean getSubmitNotifyOnCompletion ( )
		{
		// Option bits are 1 for notify, 2 for print log and 4 for keep log. For example, the
		// default 5 means notify and keep; setting print gives 7, and clearing notify from 7 gives
		// 6.
		return ( m_submitOpt & 1 ) > 0;
		}

	/**
	* Sets the notification option from the submit option bitmap.
	* If this option is set, a notification is created when the job completes.
	*/

	public void setSubmitNotifyOnCompletion ( boolean mode )
		{
		// Only bit 1 changes. For example, 6 becomes 7 when set, and 7 becomes 6 when cleared.
		m_submitOpt = mode ? ( m_submitOpt | 1 ) : ( m_submitOpt & ~1 );
		m_dirty = true;
		}

	/**
	* Gets the print option from the submit option bitmap. If this
	* option is set, a log file will be printed when
	* the job is complete.
	*/

	public boolean getSubmitPrintLogfile ( )
		{
		return ( m_submitOpt & 2 ) > 0;
		}

	/**
	* Sets the print option from the submit option bitmap. If this
	* option is set, a log file will be printed when
	* the job is complete.
	*/

	public void setSubmitPrintLogfile ( boolean mode )
		{
		m_submitOpt = mode ? ( m_submitOpt | 2 ) : ( m_submitOpt & ~2 );
		m_dirty = true;
		}

	/**
	* Gets the keep option from the submit option bitmap.
	* If this option is set, a keep a log file after the job completes.
	*/

	public boolean getSubmitKeepLogfile ( )
		{
		return ( m_submitOpt & 4 ) > 0;
		}

	/**
	* Sets the keep option from the submit option bitmap. If this
	* option is set, a keep a log file after the job completes.
	*/

	public void setSubmitKeepLogfile ( boolean mode )
		{
		m_submitOpt = mode ? ( m_submitOpt | 4 ) : ( m_submitOpt & ~4 );
		m_dirty = true;
		}

	/**
	* Returns true if this database needs a defragmentation for
	* optimal performance.
	*/

	public boolean bafNeedsDefrag ( )
		{
		return m_bafDefrag;
		}

	/**
	* Returns true if this database needs a defragmentation for
	* optimal performance.
	*/

	public boolean bifNeedsDefrag ( )
		{
		return m_bifDefrag;
		}

	/**
	* Returns true if this database needs a defragmentation for
	* optimal performance.
	*/

	public boolean vifNeedsDefrag ( )
		{
		return m_vifDefrag;
		}

	/**
	* Returns true if this database needs a defragmentation for
	* optimal performance.
	*/

	public boolean databaseNeedsDefrag ( )
		{
		// True when any one of the three files needs defragmenting.
		return ( m_bafDefrag || m_bifDefrag || m_vifDefrag );
		}

	/**
	* Returns the default output format for the database.
	*/

	public String getDefaultOutputFormat ( )
		{
		return ( m_outputFormat );
		}

	/**
	* Sets the name of the default output format for the database.
	*/

	public void setDefaultOutputFormat ( String name )
		{
		m_outputFormat = name;
		m_dirty = true;
		}

	/**
	* Gets the collection of output formats for this database.
	*/

	public TdbControlObjectList getOutputFormats ( )
		throws TdbException
		{
		// Each call refreshes the list from the server and returns the same shared instance, so
		// earlier references see the new content.
		m_oforms.get ( getControlObject ( ).getName ( ) );
		return m_oforms;
		}

	/**
	* Gets the name of the default entry form for the database.
	*/

	public String getDefaultEntryForm ( )
		{
		return ( m_entryForm );
		}

	/**
	* Sets the name of the default entry form for the database.
	*/

	public void setDefaultEntryForm ( String name )
		{
		m_entryForm = name;
		m_dirty = true;
		}

	/**
	* Gets the collection of entry forms for this database.
	* The getEntryForms() method will call get ( ) to refresh the list content. 
	*/

	public TdbControlObjectList getEntryForms ( )
		throws TdbException
		{
		// Each call reloads the same shared list instance from the server.
		m_eforms.get ( getControlObject ( ).getName ( ) );
		return m_eforms;
		}

	/**
	* Gets the design type to use on the server. Override in a subclass
	* to use a different design type.
	*/

	protected String getDesignType ( )
		{
		return "BASE";
		}

	
	/**
	* Gets all information about a single database.
	*
	* @param name	the name of the database to get info about
	*/

	public void get ( String name )
		throws TdbException
		{
		if ( name == null || name.length ( ) == 0 )
			throw new TdbException ( -6 );

		// The design type is not sent with GET, unlike PUT, DELETE and COPY.
		Document req = DOMUtils.createRequest ( getSession ( ), "BASE_REQ" );
		Element root = req.getDocumentElement ( );

		root.setAttribute ( "OP", "GET" );
		root.setAttribute ( "NAME", name );
		DOMUtils.setBooleanAttr ( root, "FILES", true );
		DOMUtils.setBooleanAttr ( root, "STATUS", true );
		
		// sinkNode appends fields and rules, so both lists are emptied first to keep a repeated
		// get() from doubling them. Field groups are not cleared, because case 4 replaces entries
		// with the same name or number.
		m_fields.clear ( );
		m_rules.clear ( );
		xmlTransaction ( req, "BASE_RES", this, this );
			
		// The sort uses TdbFieldDesign's natural ordering, so index-based lookups follow that
		// order rather than the server's.
		Collections.sort ( m_fields );
		// The name is recorded only after the transaction succeeds. A failed get() keeps the
		// previous name but may leave the lists partly refilled.
		getControlObject ( ).setName ( name );
		}

	/**
	* Gets all information about a single database.
	*
	* @param name	the name of the database to get info about
	*
	* Set the update flag to true if you plan to update the object.
	* Use false if you are just querying the database.
	*/

	public void get ( String name, boolean update )
		throws TdbException
		{
		if ( name == null || name.length ( ) == 0 )
			throw new TdbException ( -6 );

		Document req = DOMUtils.createRequest ( getSession ( ), "BASE_REQ" );
		Element root = req.getDocumentElement ( );

		root.setAttribute ( "OP", "GET" );
		root.setAttribute ( "NAME", name );
		DOMUtils.setBooleanAttr ( root, "FILES", true );
		DOMUtils.setBooleanAttr ( root, "STATUS", true );
		// This is the same as get(name) except that the UPDATE flag is sent.
		DOMUtils.setBooleanAttr ( root, "UPDATE", update );
		
		m_fields.clear ( );
		m_rules.clear ( );
		xmlTransaction ( req, "BASE_RES", this, this );
			
		Collections.sort ( m_fields );
		getControlObject ( ).setName ( name );
		}

	/**
	* Gets all information about the database of this object
	*/

	public void get ( )
		throws TdbException
		{
		get ( getControlObject ( ).getName ( ) );
		}

	/**
	* Adds a new field to this database object. The information is
	* not sent to the server. To save it to the server, call
	* put ( ), putFields ( ) or putField ( TdbFieldDesign ) depending on
	* your situation. putFields ( ) is best if you add multiple fields,
	* putField ( TdbFieldDesign ) is best if you add just one.
	*/
	
	public void addField ( TdbFieldDesign field )
		{
		// The caller's object is copied, so later edits to it do not reach this design. Number 0
		// marks the copy as not yet numbered, and lookups by id reject 0 until a get() reloads the
		// fields.
		TdbFieldDesign newfld = new TdbFieldDesign ( field );
		newfld.setNumber ( 0 );
		m_fields.add ( newfld );
		m_dirty = true;
		}

	/**
	* Returns a reference to the field with the specified ID.
	*/

	public TdbFieldDesign getFieldById ( int id )
		throws TdbException
		{
		// Ids of 0 or less are rejected, because 0 is the number given to fields added locally.
		if ( id <= 0 )
			throw new TdbException ( -6 );

		// This returns the stored instance, not a copy. Edits through it change the local design
		// without setting m_dirty.
		for ( TdbFieldDesign field : m_fields )
			if ( field.getNumber ( ) == id )
				return field;
		return null;
		}
	
	/**
	* Returns a reference to the field at the specified index (0-based).
	*/

	public TdbFieldDesign getFieldByIndex ( int index )
		throws TdbException
		{
		if ( index < 0 || index >= m_fields.size ( ) )
			throw new TdbException ( -6 );

		return m_fields.elementAt ( index );
		}
	
	/**
	* Returns a reference to the field with the specified name.
	*/

	public TdbFieldDesign getFieldByName ( String name )
		{
		// Names are compared trimmed and upper-cased in the default locale. A null name throws
		// NullPointerException.
		String cmpstr = name.trim ( ).toUpperCase ( );

		for ( TdbFieldDesign fld : m_fields )
			if ( fld.getName ( ).trim ( ).toUpperCase ( ).equals ( cmpstr ) )
				return fld;

		return null;
		}

	/**
	* Returns a reference to the field group with the given ID. Use
	* putFieldGroup ( ) to send this instance to the server.
	*/

	public TdbFieldGroupDesign getFieldGroupById ( int id )
		throws TdbException
		{
		if ( id <= 0 )
			throw new TdbException ( -6 );

		for ( TdbFieldGroupDesign field : m_fieldGroups )
			if ( field.getGroupNumber ( ) == id )
				return field;
		return null;
		}
	
	/**
	* Returns a reference to the field group at the specified index (0-based).
	*/

	public TdbFieldGroupDesign getFieldGroupByIndex ( int index )
		throws TdbException
		{
		if ( index < 0 || index >= m_fieldGroups.size ( ) )
			throw new TdbException ( -6 );

		// This returns the stored instance. Changes become visible to put() and putFieldGroups()
		// but do not set m_dirty.
		return m_fieldGroups.elementAt ( index );
		}
	
	/**
	* Returns a reference to the field group with the specified name.
	*/

	public TdbFieldGroupDesign getFieldGroupByName ( String name )
		{
		String cmpstr = name.trim ( ).toUpperCase ( );

		for ( TdbFieldGroupDesign fld : m_fieldGroups )
			if ( fld.getGroupName ( ).trim ( ).toUpperCase ( ).equals ( cmpstr ) )
				return fld;

		return null;
		}
	
	/**
	* Validates a field restriction with the server.
	*/

	public void validateRestriction (
		int type,
		String rest,
		boolean pattern,
		boolean fileref )
		throws TdbException
		{
		Document req = DOMUtils.createRequest (
			getSession ( ), "SYSTEM_REQ" );

		Element root = req.getDocumentElement ( );
		root.setAttribute ( "OP", "CHK_REST" );
		DOMUtils.setIntegerAttr ( root, "TYPE", type );
		root.setAttribute ( "RESTRICTION", rest );
		DOMUtils.setBooleanAttr ( root, "PATTERN", pattern );
		DOMUtils.setBooleanAttr ( root, "FILEREF", fileref );
		xmlTransaction ( req, "SYSTEM_RES", this );
		}
	/**
	* Validates a field definition with the server.
	*/

	public void validateField ( TdbFieldDesign field )
		throws TdbException
		{
		// A database name is required because the field is validated against that database.
		if ( getControlObject ( ).getName ( ).length ( ) == 0 )
			throw new TdbException ( -6 );

		Document req = DOMUtils.createRequest (
			getSession ( ), "BASE_REQ" );

		Element root = req.getDocumentElement ( );
		root.setAttribute ( "NAME", getControlObject ( ).getName ( ) );
		root.setAttribute ( "TYPE", getDesignType ( ) );
		root.setAttribute ( "OP", "VALFIELD" );

		// Only the given field is sent under FIELDS. The local field list is neither checked nor
		// changed.
		Element child = req.createElement ( "FIELDS" );
		field.serialize ( child );
		root.appendChild ( child );
	
		xmlTransaction ( req, "BASE_RES", this );
		}
		
	/**
	* Gets the status information about just a single database.
	*
	* @param name	the name of the database to get info about
	*/

	public void status ( String name )
		throws TdbException
		{
		if ( name == null || name.length ( ) == 0 )
			throw new TdbException ( -6 );

		Document req = DOMUtils.createRequest (
			getSession ( ), "BASE_REQ" );

		Element root = req.getDocumentElement ( );
		root.setAttribute ( "OP", "STATUS" );
		root.setAttribute ( "NAME", name );

		// Unlike get(), the field and rule lists are not cleared here. Any FIELDS or
		// INTEGRITY_RULES in the response would be appended to the current ones.
		xmlTransaction ( req, "BASE_RES", this, this );
		}
	
	/**
	* Gets the status information about the database of this object.
	*/

	public void status ( )
		throws TdbException
		{
		status ( getControlObject ( ).getName ( ) );
		}

	/**
	* Exports a database design to the local file on the client.
	*
	* @param db			The name of the database to export.
	* @param filename	The XML file to create.
	* @param full		True if you want a full export. A full export will export
	*					the database design with all data.
	*
	* @param incfiles	If true, output includes and external files. This
	*					includes forms, password files, etc.; it does not include
	*					the BAF, BIF, and VIF.
	*/

	public void export (
		String db,
		String filename,
		boolean full,
		boolean incfiles )
		throws TdbException
		{
		if ( db == null || db.length ( ) == 0
			|| filename == null || filename.length ( ) == 0 )
			throw new TdbException ( -6 );

		Document req = DOMUtils.createRequest (
			getSession ( ), "BASE_REQ" );

		Element root = req.getDocumentElement ( );
		root.setAttribute ( "OP", "EXPORT" );
		root.setAttribute ( "NAME", db );
		DOMUtils.setBooleanAttr ( root, "FULL", full );
		DOMUtils.setBooleanAttr ( root, "FILES", incfiles );
		DOMUtils.setBooleanAttr ( root, "OWNER", true );
		
		DOMFileSink sink = new DOMFileSink ( filename );
		// The response is written to the file by DOMFileSink instead of being read into this
		// object. OWNER is always requested.
		xmlTransaction ( req, "BASE_RES", this, sink, null, true );
		}
	
	/**
	* Exports the design of this database.
	*
	* @param filename	The XML file to create.
	* @param full		True if you want a full export. A full export will export
	*					the database design with all data.
	*
	* @param incfiles	If true, output includes and external files. This
	*					includes forms, password files, etc.; it does not include
	*					the BAF, BIF, and VIF.
	*/

	public void export ( String filename, boolean full, boolean incfiles )
		throws TdbException
		{
		export ( getControlObject ( ).getName ( ), filename, full, incfiles );
		}

	/**
	* Exports the design of this database as a full export including files.
	*
	* @param filename	The XML file to create.
	*
	*/

	public void export ( String filename )
		throws TdbException
		{
		export ( getControlObject ( ).getName ( ), filename, true, true );
		}

	/**
	* Imports an existing database design to name given.
	*
	* @param filename			The local XML file to use.
	* @param name			The database to create.
	*/

	public void importDesign ( String filename, String name )
		throws TdbException
		{

		// The final argument to prepareImport separates creating a design (false) from updating
		// one (true).
		Document req = prepareImport ( "BASE_REQ", filename, name, false );
	
		xmlTransaction ( req, "BASE_RES",
			this, getControlObject ( ) );
		}
	
	/**
	* Imports an existing database design to name given.
	*
	* @param filename			The local XML file to use.
	* @param name			The database to create.
	*/

	public void importUpdate ( String filename, String name )
		throws TdbException
		{

		Document req = prepareImport ( "BASE_REQ", filename, name, true );
	
		xmlTransaction ( req, "BASE_RES",
			this, getControlObject ( ) );
		}
	
	/**
	* Imports an existing database design to the database in this instance.
	*
	* @param filename			The local XML file to use.
	*/

	public void importUpdate ( String filename )
		throws TdbException
		{

		importUpdate ( filename, getControlObject ( ).getName ( ) );
		}
	
	/**
	* Sends the database design to the server. Nothing is sent unless
	* the copy in this object has been modified.
	*
	*/

	public void put ( String name )
		throws TdbException
		{
		// One shared dirty flag covers properties, fields, field groups and indexing rules. Any
		// setter makes the next put send everything.
		if ( ! m_dirty )
			return;

		if ( name == null || name.length ( ) == 0 )
			throw new TdbException ( -6 );

		Document req = DOMUtils.createRequest ( getSession ( ), "BASE_REQ" );

		Element root = req.getDocumentElement ( );

		root.setAttribute ( "NAME", name );
		root.setAttribute ( "OP", "PUT" );
		root.setAttribute ( "TYPE", getDesignType ( ) );

		writeGeneralProperties ( root );
		
		// Indexing rules have their own dirty flag and are sent only when they changed.
		if ( m_ts.isDirty ( ) )
			m_ts.serialize ( root );

		writeIntegrityRules ( root );
		
		Element fields = req.createElement ( "FIELDS" );
		for ( TdbFieldDesign field : m_fields )
			field.serialize ( fields );
		root.appendChild ( fields );
		
		Element groups = req.createElement ( "FIELD_GROUPS" );
		for ( TdbFieldGroupDesign g : m_fieldGroups )
			g.serialize ( groups );
		root.appendChild ( groups );

		xmlTransaction ( req, "BASE_RES", this, getControlObject ( ) );
		// The flag is cleared only after the server accepts the request. If xmlTransaction throws,
		// the object stays dirty and a later put() retries.
		m_dirty = false;
		}

	/**
	* Sends the design of the database of this object to the server.
	*/

	public void put ( )
		throws TdbException
		{
		put ( getControlObject ( ).getName ( ) );
		}
	
	/**
	* Updates the database properties, i.e. not the design.
	*/

	public void putProperties ( String db )
		throws TdbException
		{
		if ( ! m_dirty )
			return;

		if ( db == null || db.length ( ) == 0 )
			throw new TdbException ( -6 );

		Document req = DOMUtils.createRequest ( getSession ( ), "BASE_REQ" );

		Element root = req.getDocumentElement ( );

		root.setAttribute ( "NAME", db );
		root.setAttribute ( "OP", "PUT" );
		root.setAttribute ( "TYPE", getDesignType ( ) );

		writeGeneralProperties ( root );
		
		if ( m_ts.isDirty ( ) )
			m_ts.serialize ( root );

		// m_dirty is left set afterwards, so a following put() or putFields() still sends its
		// part.
		writeIntegrityRules ( root );

		xmlTransaction ( req, "BASE_RES",
			this, getControlObject ( ) );
		}

	/**
	* Updates the properties of the database of this object on the server.
	*/

	public void putProperties ( )
		throws TdbException
		{
		putProperties ( getControlObject ( ).getName ( ) );
		}
	
	/**
	* Updates the fields on the server. No change is made if the copy
	* in this object has not been modified.
	*/

	public void putFields ( )
		throws TdbException
		{
		// With no fields there is nothing to send, even when the object is dirty. m_dirty stays
		// set afterwards.
		if ( ! m_dirty || m_fields.size ( ) == 0 )
			return;

		if ( getControlObject ( ).getName ( ).length ( ) == 0 )
			throw new TdbException ( -6 );

		Document req = DOMUtils.createRequest ( getSession ( ), "BASE_REQ" );

		Element root = req.getDocumentElement ( );
		root.setAttribute ( "NAME", getControlObject ( ).getName ( ) );
		root.setAttribute ( "OP", "PUT" );
		root.setAttribute ( "TYPE", getDesignType ( ) );

		Element fields = req.createElement ( "FIELDS" );
		for ( TdbFieldDesign field : m_fields )
			field.serialize ( fields );
		root.appendChild ( fields );

		xmlTransaction ( req, "BASE_RES", this, getControlObject ( ) );
		}

	
	/**
	* Updates a single field on the server. It also checks that the
	* field is known to this instance.
	*
	* @param field		The field descriptor to use.
	*/

	public void putField ( TdbFieldDesign field )
		throws TdbException
		{
		if ( getControlObject ( ).getName ( ).length ( ) == 0 || field.getNumber ( ) <= 0 )
			throw new TdbException ( -6 );

		// See if the field is defined to us.

		TdbFieldDesign theField = null;
		// The match uses TdbFieldDesign.equals. The error names the field so the caller can tell
		// which one was unknown locally.
		for ( TdbFieldDesign fld : m_fields )
			if ( fld.equals ( field ) )
				{
				theField = fld;
				break;
				}

		if ( theField == null )
			throw new TdbException ( -6,
				null, field.getName ( ) );

		Document req = DOMUtils.createRequest ( getSession ( ), "BASE_REQ" );

		Element root = req.getDocumentElement ( );
		root.setAttribute ( "NAME", getControlObject ( ).getName ( ) );
		root.setAttribute ( "OP", "PUT" );
		root.setAttribute ( "TYPE", getDesignType ( ) );

		Element fields = req.createElement ( "FIELDS" );
		field.serialize ( fields );
		root.appendChild ( fields );

		xmlTransaction ( req, "BASE_RES", this, getControlObject ( ) );
		// The local copy is updated only after the server accepts the field. A failure leaves this
		// instance unchanged.
		theField.copyFrom ( field );
		}

	/**
	* Updates the field group on the server. No change is made if the copy
	* in this object has not been modified.
	*/

	public void putFieldGroups ( )
		throws TdbException
		{
		if ( ! m_dirty || m_fieldGroups.size ( ) == 0 )
			return;

		if ( getControlObject ( ).getName ( ).length ( ) == 0 )
			throw new TdbException ( -6 );

		Document req = DOMUtils.createRequest ( getSession ( ), "BASE_REQ" );

		Element root = req.getDocumentElement ( );
		root.setAttribute ( "NAME", getControlObject ( ).getName ( ) );
		root.setAttribute ( "OP", "UPDFIELDGRP" );
		root.setAttribute ( "TYPE", getDesignType ( ) );

		Element fgroups = req.createElement ( "FIELD_GROUPS" );
		for ( TdbFieldGroupDesign fg : m_fieldGroups )
			fg.serialize ( fgroups );
		root.appendChild ( fgroups );
		
		xmlTransaction ( req, "BASE_RES", this, getControlObject ( ) );
		}
	
	/**
	* Updates a single field group on the server. It also checks that the
	* field group is known to this instance and updates it.
	*
	* @param fgroup	The field group descriptor to use.
	*/

	public void putFieldGroup ( TdbFieldGroupDesign fgroup )
		throws TdbException
		{
		if ( getControlObject ( ).getName ( ).length ( ) == 0 || fgroup.getGroupNumber ( ) <= 0 )
			throw new TdbException ( -6 );

		// See if the field group is defined to us.

		TdbFieldGroupDesign thefg = null;
		// Field groups are matched by group number only, not by name.
		for ( TdbFieldGroupDesign fg : m_fieldGroups )
			if ( fg.getGroupNumber ( ) == fgroup.getGroupNumber ( ) )
				{
				thefg = fg;
				break;
				}

		if ( thefg == null )
			throw new TdbException ( -6,
				null, fgroup.getGroupName ( ) );

		Document req = DOMUtils.createRequest ( getSession ( ), "BASE_REQ" );

		Element root = req.getDocumentElement ( );
		root.setAttribute ( "NAME", getControlObject ( ).getName ( ) );
		root.setAttribute ( "OP", "UPDFIELDGRP" );
		root.setAttribute ( "TYPE", getDesignType ( ) );

		Element groups = req.createElement ( "FIELD_GROUPS" );
		fgroup.serialize ( groups );
		root.appendChild ( groups );
		
		xmlTransaction ( req, "BASE_RES", this, getControlObject ( ) );
		// Each attribute is copied into the local group only after the server accepts the update.
		thefg.setGroupName ( fgroup.getGroupName ( ) );
		thefg.setDescription( fgroup.getDescription ( ) );
		thefg.setGroupType ( fgroup.getGroupType ( ) );
		thefg.setFields ( fgroup.getFields ( ) );
		}

	
	/**
	* Deletes the database on the server.
	*/

	public void delete ( String name )
		throws TdbException
		{
		if ( name == null || name.length ( ) == 0 )
			throw new TdbException ( -6 );

		Document req = DOMUtils.createRequest ( getSession ( ), "BASE_REQ" );

		Element root = req.getDocumentElement ( );
		root.setAttribute ( "NAME", name );
		root.setAttribute ( "OP", "DELETE" );
		root.setAttribute ( "TYPE", getDesignType ( ) );

		// Only the server is changed. The local design and name stay as they were.
		xmlTransaction ( req, "BASE_RES", this );
		}

	/**
	* Deletes the database of this database object on the server.
	*/

	public void delete ( )
		throws TdbException
		{
		delete ( getControlObject ( ).getName ( ) );
		}

	/**
	* Removes a single field from the server. It also
	* removes the field from this instance.
	*
	* @param field		The field descriptor to use.
	*/

	public void removeField ( TdbFieldDesign field )
		throws TdbException
		{
		// getFieldById rejects numbers of 0 or less, so a field added locally with number 0 cannot
		// be removed through here.
		if ( getControlObject ( ).getName ( ).length ( ) == 0
			|| field.getNumber ( ) <= 0
			|| getFieldById ( field.getNumber ( ) ) == null )
			throw new TdbException ( -6 );

		Document req = DOMUtils.createRequest ( getSession ( ), "BASE_REQ" );

		Element root = req.getDocumentElement ( );
		root.setAttribute ( "NAME", getControlObject ( ).getName ( ) );
		root.setAttribute ( "OP", "DELFIELD" );
		root.setAttribute ( "TYPE", getDesignType ( ) );
		DOMUtils.setIntegerAttr ( root, "NR", field.getNumber ( ) );

		xmlTransaction ( req, "BASE_RES", this, getControlObject ( ) );
		// Vector.remove uses equals, and only the first equal entry is taken out. The caller's
		// object is then marked unnumbered.
		m_fields.remove ( field );
		field.setNumber ( 0 );
		}

	/**
	* Removes a single field group from the server. It also
	* removes the field group from this instance.
	*
	* @param fgroup		The field group descriptor to use.
	*/

	public void removeFieldGroup ( TdbFieldGroupDesign fgroup )
		throws TdbException
		{
		// Unlike removeField, there is no local presence check. The server decides whether the
		// group exists.
		if ( getControlObject ( ).getName ( ).length ( ) == 0
			|| fgroup.getGroupNumber ( ) <= 0 )
			throw new TdbException ( -6 );

		Document req = DOMUtils.createRequest ( getSession ( ), "BASE_REQ" );

		Element root = req.getDocumentElement ( );
		root.setAttribute ( "NAME", getControlObject ( ).getName ( ) );
		root.setAttribute ( "OP", "DELFIELDGRP" );
		root.setAttribute ( "TYPE", getDesignType ( ) );
		DOMUtils.setIntegerAttr ( root, "NR", fgroup.getGroupNumber ( ) );

		xmlTransaction ( req, "BASE_RES", this, getControlObject ( ) );
		m_fieldGroups.remove ( fgroup );
		fgroup.setGroupNumber ( 0 );
		}

	/**
	* Renames the database  on the server.
	*/

	public void rename ( String newname )
		throws TdbException
		{
		if ( newname == null || newname.length ( ) == 0
			|| getControlObject ( ).getName ( ).length ( ) == 0 )
			throw new TdbException ( -6 );

		Document req = DOMUtils.createRequest ( getSession ( ), "BASE_REQ" );

		Element root = req.getDocumentElement ( );
		root.setAttribute ( "NAME", getControlObject ( ).getName ( ) );
		root.setAttribute ( "OP", "RENAME" );
		root.setAttribute ( "NEWNAME", newname );
		
		// The server's response is read into the control object.
		xmlTransaction ( req, "BASE_RES", this, getControlObject ( ) );
		}

	/**
	* Change the permanent manager of one or more databases.
	*
	* @param newmgr	The userid of the user to become new manager.
	*
	* @param oldmgr	The userid of the user to be replaced. If leaved out, 
	* 				all managers become new manager.
	*
	* @param name	The databases to change, just the database of this
	*				instance if leave out.
	*/

	public void changeMgr (
		String newmgr,
		String oldmgr,
		String name )
		throws TdbException
		{
		if ( newmgr == null || newmgr.length ( ) == 0 )
			throw new TdbException ( -6 );

		String what;
		// The target is the explicit name if given, otherwise this object's database, otherwise
		// "*".
		if ( name != null && name.length ( ) != 0 )
			what = name;
		else
			if ( getControlObject ( ).getName ( ).length ( ) > 0 )
				what = getControlObject ( ).getName ( );
			else
				what = "*";

		Document req = DOMUtils.createRequest ( getSession ( ), "BASE_REQ" );

		Element root = req.getDocumentElement ( );
		root.setAttribute ( "NAME", what );
		root.setAttribute ( "OP", "NEWMGR" );

		// FROM is sent only for a non-empty old manager.
		if ( oldmgr != null && oldmgr.length ( ) != 0 )
			root.setAttribute ( "FROM", oldmgr );

		root.setAttribute ( "TO", newmgr );

		xmlTransaction ( req, "BASE_RES", this );
		}

	
	/**
	* Change the permanent manager of the database.
	*
	* @param newmgr	The userid of the user to become new manager.
	*
	*
	* @param oldmgr	The userid of the user to be replaced. If leaved out, 
	* 				all managers become new manager.
	*/

	public void changeMgr ( String newmgr, String oldmgr )
		throws TdbException
		{
		changeMgr ( newmgr, oldmgr, null );
		}

	
	/**
	* Change the permanent manager of the database.
	*
	* @param newmgr	The userid of the user to become new manager.
	*/

	public void changeMgr ( String newmgr )
		throws TdbException
		{
		changeMgr ( newmgr, null, null );
		}

	private int do_index ( String db, boolean reindex, boolean batchindex, boolean requestJobId )
		throws TdbException
		{
		if ( db == null || db.length ( ) == 0 )
			throw new TdbException ( -6 );

		Document req = DOMUtils.createRequest ( getSession ( ), "TASK_REQ" );

		Element root = req.getDocumentElement ( );
		root.setAttribute ( "NAME", db );
		root.setAttribute ( "OP", "INDEX" );
		DOMUtils.setBooleanAttr ( root, "REINDEX", reindex );
		DOMUtils.setBooleanAttr ( root, "BATCH", batchindex );
		DOMUtils.setBooleanAttr ( root, "JOB_ID", requestJobId );

		// A job id is requested and returned only for batch submissions made through
		// submitBatchJob. Other callers get 0.
		if ( ! requestJobId )
			xmlTransaction ( req, "TASK_RES", this );
		else
			{
			JobRequestSink sink = new JobRequestSink ( );
			xmlTransaction ( req, "TASK_RES", this, sink, null, false );
			return sink.getJobId ( );
			}
		return 0;
		}

	/**
	* Re-indexes the given database.
	*
	* @param reindex	If true, force a reindex even if no reindexing
	*					is required.
	*
	* @param batchjob	If true, runs the re-index as a batch job.
	*					Otherwise it runs interactively on the server.
	*/

	public void index ( boolean reindex, boolean batchjob )
		throws TdbException
		{
		do_index ( getControlObject ( ).getName ( ), reindex, batchjob, false );
		}

	/**
	* Submits a database indexing or load with indexing batch job to the server.
	*
	* @param 	jobtype 	Identifies the the type of job to create.
	*
	* @param	tform 		Identifies the TFO file to use if your jobtype value was
	*						TdbBatchJobType.LOAD or TdbBatchJobType.LOAD_REINDEX.
	*
	* @return	the id of the submitted job.
	*/

	public int submitBatchJob (
		TdbBatchJobType jobtype,
		String tform )
		throws TdbException
		{
		// INDEX and REINDEX always run as batch jobs and return the job id. REINDEX forces a
		// re-index.
		if ( jobtype == TdbBatchJobType.INDEX
			|| jobtype == TdbBatchJobType. REINDEX
			)
			return do_index ( getControlObject ( ).getName ( ),
				jobtype == TdbBatchJobType.REINDEX, true, true );

		// This job needs a TFO name
		String tfofile = tform == null ? "" : tform.trim ( );
		if ( getControlObject ( ).getName ( ).length ( ) == 0
			|| tfofile.length ( ) == 0 )
			throw new TdbException ( -6 );

		// Every job type other than LOAD, including LOAD_REINDEX, maps to LOADIX. LOAD_REINDEX
		// additionally sets REINDEX.
		String op = jobtype == TdbBatchJobType.LOAD ? "LOAD" : "LOADIX";
		Document req = DOMUtils.createRequest ( getSession ( ), "TASK_REQ" );
		Element root = req.getDocumentElement ( );
		DOMUtils.setBooleanAttr ( root, "JOB_ID", true );
		root.setAttribute ( "NAME", getControlObject ( ).getName ( ) );
		root.setAttribute ( "OP", op );
		root.setAttribute ( "TFORM", tfofile );
		if ( jobtype == TdbBatchJobType.LOAD_REINDEX )
			DOMUtils.setBooleanAttr ( root, "REINDEX", true );

		JobRequestSink sink = new JobRequestSink ( );
		xmlTransaction ( req, "TASK_RES", this, sink, null, false );
		return sink.getJobId ( );
		}
	
	/**
	* Re-indexes the given database as a batch job.
	*/

	public void index ( )
		throws TdbException
		{
		// Without arguments, indexing runs as a batch job and does not force a re-index.
		do_index ( getControlObject ( ).getName ( ), false, true, false );
		}


	/**
	* Re-indexes the given database as a batch job, forcing a
	* re-index even if none is required.
	*/

	@Deprecated
	public void reindex ( )
		throws TdbException
		{
		do_index ( getControlObject ( ).getName ( ), true, true, false );
		}

	/**
	* Loads a database.
	*
	* @param tform		The name of the TFO file to use. No application
	*                   logic is use.
	*/

	public void load ( String tform )
		throws TdbException
		{
		if ( getControlObject ( ).getName ( ).length ( ) == 0
			|| tform == null || tform.length ( ) == 0 )
			throw new TdbException ( -6 );

		Document req = DOMUtils.createRequest ( getSession ( ), "TASK_REQ" );

		Element root = req.getDocumentElement ( );
		root.setAttribute ( "NAME", getControlObject ( ).getName ( ) );
		root.setAttribute ( "OP", "LOAD" );
		root.setAttribute ( "TFORM", tform );

		xmlTransaction ( req, "TASK_RES", this );
		}
	/**
	* Loads and indexes a database.
	*
	* @param tform		The name of the TFO file to use. No application
	*                  logic is use.
	*/

	public void loadAndIndex ( String tform )
		throws TdbException
		{
		if ( getControlObject ( ).getName ( ).length ( ) == 0
			|| tform == null || tform.length ( ) == 0 )
			throw new TdbException ( -6 );

		Document req = DOMUtils.createRequest ( getSession ( ), "TASK_REQ" );

		Element root = req.getDocumentElement ( );
		root.setAttribute ( "NAME", getControlObject ( ).getName ( ) );
		root.setAttribute ( "OP", "LOADIX" );
		root.setAttribute ( "TFORM", tform );

		xmlTransaction ( req, "TASK_RES", this );
		}

	/**
	* Loads a database and performs a re-index, even if no index is required.
	*
	* @param tform		The name of the TFO file to use. No application
	*                  logic is use.
	*/

	public void loadAndReindex ( String tform )
		throws TdbException
		{
		if ( getControlObject ( ).getName ( ).length ( ) == 0
			|| tform == null || tform.length ( ) == 0 )
			throw new TdbException ( -6 );

		Document req = DOMUtils.createRequest ( getSession ( ), "TASK_REQ" );
		Element root = req.getDocumentElement ( );
		root.setAttribute ( "NAME", getControlObject ( ).getName ( ) );
		root.setAttribute ( "OP", "LOADIX" );
		DOMUtils.setBooleanAttr ( root, "REINDEX", true );
		root.setAttribute ( "TFORM", tform );

		xmlTransaction ( req, "TASK_RES", this );
		}

	/**
	* Copies the database of this object to a new database on the server. This is a 
	* thin copy. The object passed on to pick up the owner of the new database.
	*
	* @param newname	The name of the new database.
	*
	* @param newobj		The database control object to receive info about the new
	*					database.
	*/

	public void copy ( String newname, TdbControlObject newobj )
		throws TdbException
		{
		if ( getControlObject ( ).getName ( ).length ( ) == 0
			|| newname == null || newname.length ( ) == 0 )
			throw new TdbException ( -6 );

		Document req = DOMUtils.createRequest ( getSession ( ), "BASE_REQ" );

		Element root = req.getDocumentElement ( );
		root.setAttribute ( "NAME", getControlObject ( ).getName ( ) );
		root.setAttribute ( "OP", "COPY" );
		root.setAttribute ( "NEWNAME", newname );
		root.setAttribute ( "TYPE", getDesignType ( ) );

		// Response data goes to newobj, not to this object's control object. COPY sends no
		// records; deepCopy sends CLONE.
		xmlTransaction ( req, "BASE_RES", this, newobj );
		}
	
	/**
	* Copies the database of this object to a new database on the server. This is a 
	* deep copy, which includes the records of the original.  The object passed on to 
	* pick up the owner of the new database.
	*
	* @param newname	The name of the new database.
	*
	* @param newobj		The database control object to receive info about the
	*					new database.
	*/

	public void deepCopy ( String newname, TdbControlObject newobj )
		throws TdbException
		{
		if ( getControlObject ( ).getName ( ).length ( ) == 0
			|| newname == null || newname.length ( ) == 0 )
			throw new TdbException ( -6 );

		Document req = DOMUtils.createRequest ( getSession ( ), "BASE_REQ" );

		Element root = req.getDocumentElement ( );
		root.setAttribute ( "NAME", getControlObject ( ).getName ( ) );
		root.setAttribute ( "OP", "CLONE" );
		root.setAttribute ( "NEWNAME", newname );
		root.setAttribute ( "TYPE", getDesignType ( ) );

		xmlTransaction ( req, "BASE_RES", this, newobj );
		}
	
	/**
	* Adds a new foreign key integrity rule to the server and to update
	* this instance.
	*
	* @param key
	*				The name of the field identifying a key field on the
	*				database of this instance.
	*
	* @param linkdb
	* 				The name of the foreign database.
	*				This database must exist on the server and the
	*				current user must have read access to the file.
	*
	* @param linkfld
	*				The name of the link field in the foreign file.
	*				This field must exist, each record must have
	*				only one occurrence of this field and the field
	*				value must have a length of at least 1.
	*
	* @param on_update
	*				A TdbIntegrityType value specifying the behaviour on update.
	*				Set to none if not user action should take place.
	*
	* @param on_delete
	*				A TdbIntegrityType value specifying the behaviour on delete.
	*				Set to none if not user action should take place.
	*/

	public void addForeignKey (
		String key,
		String linkdb,
		String linkfld,
		TdbIntegrityType on_update,
		TdbIntegrityType on_delete
		)
		throws TdbException
		{
		if ( getControlObject ( ).getName ( ).length ( ) == 0
			|| key == null || key.length ( ) == 0
			|| linkdb == null || linkdb.length ( ) == 0
			|| linkfld == null || linkfld.length ( ) == 0
			|| on_update == TdbIntegrityType.Undefined
			|| on_delete == TdbIntegrityType.Undefined )
			throw new TdbException ( -6 );

		Document req = DOMUtils.createRequest ( getSession ( ), "BASE_REQ" );

		Element root = req.getDocumentElement ( );
		root.setAttribute ( "NAME", getControlObject ( ).getName ( ) );
		root.setAttribute ( "OP", "VALFORKEY" );
		root.setAttribute ( "KEY", key );
		root.setAttribute ( "LINKDB", linkdb );
		root.setAttribute ( "LINKFLD", linkfld );
		root.setAttribute ( "UPDATE", on_update.getName ( ) );
		root.setAttribute ( "DELETE", on_delete.getName ( ) );

		// The server validates and creates the key. Only then is the local rule added.
		xmlTransaction ( req, "BASE_RES", this );

		// Let's register this one with our local client copy.

		TdbIntegrityRule rule = new TdbIntegrityRule ( );
		rule.setKey ( key );
		rule.setLinkDatabase ( linkdb );
		rule.setLinkField ( linkfld );
		// It is stored as incoming, so writeIntegrityRules never sends it again with put() or
		// putProperties(). m_dirty is not changed.
		rule.setOutgoing ( false );
		rule.setOnUpdate ( on_update );
		rule.setOnDelete ( on_delete );
		m_rules.add ( rule );
		}

	
	/**
	* Deletes a foreign key on the server and from this instance
	* of the client.
	*
	* @param key		the name of the key.
	*/

	public void deleteForeignKey ( String key )
		throws TdbException
		{
		if ( getControlObject ( ).getName ( ).length ( ) == 0
			|| key == null || key.length ( ) == 0 )
			throw new TdbException ( -6 );

		Document req = DOMUtils.createRequest ( getSession ( ), "BASE_REQ" );

		Element root = req.getDocumentElement ( );
		root.setAttribute ( "NAME", getControlObject ( ).getName ( ) );
		root.setAttribute ( "OP", "DELFORKEY" );
		root.setAttribute ( "KEY", key );

		// A TdbException with code 0 is ignored, and the local copy is still updated.
		try
			{
			xmlTransaction ( req, "BASE_RES", this );
			}
		catch ( TdbException e )
			{
			// Errors with code 0 are ignored.
			if ( e.getCode ( ) != 0 )
				throw e;
			}

		// Let's delete this one from our local client copy.

		TdbIntegrityRule rule = new TdbIntegrityRule ( );
		rule.setKey ( key );
		rule.setOutgoing ( false );

		while ( m_rules.contains ( rule ) )
			m_rules.remove ( rule );
		}

	
	/**
	* Deletes all integrity rules for this database on the server.
	*/

	public void deleteForeignKeys ( )
		throws TdbException
		{
		if ( getControlObject ( ).getName ( ).length ( ) == 0 )
			throw new TdbException ( -6 );

		Document req = DOMUtils.createRequest ( getSession ( ), "BASE_REQ" );

		Element root = req.getDocumentElement ( );
		root.setAttribute ( "NAME", getControlObject ( ).getName ( ) );
		root.setAttribute ( "OP", "CLRFORKEYS" );

		xmlTransaction ( req, "BASE_RES", this );
		// Local rules are cleared only after the server succeeds.
		m_rules.clear ( );
		}

	
	/**
	* Checks the integrity of the database on the server. See "DIAGNOSE IN THE UTILITY GUIDE
	* FOR A DISCUSSION".
	*
	* @param sink	The sink that displays the results of the diagnosis.
	*/

	public void diagnose ( TdbErrorCheckSink sink )
		throws TdbException
		{
		diagnose ( sink, 0 );
		}

	
	/**
	* Checks the integrity of the database on the server. See "DIAGNOSE IN THE UTILITY GUIDE
	* FOR A DISCUSSION".
	*
	* @param sink		The sink that displays the results of the diagnosis.
	* @param phase		A two-phase filtering control value. 0 for no filtering,
	* 					1 for phase 1 and 2 for phase 2.
	*/

	public void diagnose ( TdbErrorCheckSink sink, int phase )
		throws TdbException
		{
		if ( getControlObject ( ).getName ( ).length ( ) == 0 || sink == null )
			throw new TdbException ( -6 );

		Document req = DOMUtils.createRequest ( getSession ( ), "BASE_REQ" );

		Element root = req.getDocumentElement ( );
		root.setAttribute ( "NAME", getControlObject ( ).getName ( ) );
		root.setAttribute ( "OP", "DIAGNOSE" );
		DOMUtils.setIntegerAttr ( root, "PHASE", phase );

		xmlTransaction ( req, "BASE_RES", this, sink );
		}
		
	/**
	* Run compressions on a database. This is an interactive operation
	* that runs under your session. See "COMPRESSION" in the Utility
	* Guide for details.
	*
	* @param ctx	the compression context, defines action.
	* @param all	if true, process all records and signal completion.
	*				Otherwise keep track of incremental work in ctx.
	*/

	public void compress ( TdbCompressionContext ctx, boolean all )
		throws TdbException
		{
		// A completed context is a no-op, so callers can loop until isComplete() without another
		// request.
		if ( ctx.isComplete ( ) )
			return;

		// A new name is required on every call, even for CONT requests that send only the handle.
		if (getControlObject ( ).getName ( ).length ( ) == 0
			|| ctx.getNewName ( ).length ( ) == 0 )
			throw new TdbException ( -6 );

		Document req = DOMUtils.createRequest ( getSession ( ), "BASE_REQ" );

		Element root = req.getDocumentElement ( );
		root.setAttribute ( "NAME", getControlObject ( ).getName ( ) );
		root.setAttribute ( "OP", "COMPRESS" );
		DOMUtils.setBooleanAttr ( root, "KEEP", ctx.getKeepRecordIds ( ) );

		// With all set, one ALL request does the whole job. Otherwise the first call sends INIT
		// with the new name and later calls send CONT with the handle kept in ctx.
		if ( all )
			{
			root.setAttribute ( "TYPE", "ALL" );
			root.setAttribute ( "NEW", ctx.getNewName ( ) );
			}
		else
			{
			if (! ctx.isStarted ( ) )
				{
				root.setAttribute ( "TYPE", "INIT" );
				root.setAttribute ( "NEW", ctx.getNewName ( ) );
				}
			else
				{
				root.setAttribute ( "TYPE", "CONT" );
				root.setAttribute ( "HANDLE", ctx.getContext ( ) );
				}
			}

		// The response is read into ctx, which updates its started and complete state and its
		// handle.
		xmlTransaction ( req, "BASE_RES", this, ctx );

		// If we did a compression  in phases and we are done, then
		// send the END request for the handle.

		if ( !all && ctx.isComplete ( ) )
			{
			req = DOMUtils.createRequest ( getSession ( ), "BASE_REQ" );

			root = req.getDocumentElement ( );
			root.setAttribute ( "NAME", getControlObject ( ).getName ( ) );
			root.setAttribute ( "OP", "COMPRESS" );
			root.setAttribute ( "TYPE", "END" );
			root.setAttribute ( "HANDLE", ctx.getContext ( ) );

			xmlTransaction ( req, "BASE_RES", this );
			}
		}

	/**
	* Sets data from a database design definition XML response.
	*
	* @param node 			The node with the data to extract.
	* @param arg			The context in which this Node appears.
	*/
	
	@Override
	public void sinkNode ( Node node, Object arg )
		throws TdbException
		{
		String name = node.getNodeName ( );
		int iarg = arg == null ? 0 : ((Integer) arg).intValue ( );

		// The context argument selects how the node is read: null or 0 for top-level sections, 1
		// for GENERAL properties, 2 for one field, 3 for one integrity rule, 4 for one field
		// group, and 99 to finish the field list.
		switch ( iarg )
			{
			case 0:
				if ( name.equals ( "GENERAL" ) )
					DOMUtils.sinkChildren ( node, this, 1 );
				
				else if ( name.equals ( "INTEGRITY_RULES" ) )
					DOMUtils.sinkChildren ( node, this, 3 );
				
				else if ( name.equals ( "INDEXING" ) )
					DOMUtils.sinkChildren ( node, m_ts, null );
					
				else if ( name.equals ( "FIELDS" ) )
					DOMUtils.sinkChildren ( node, this, 2 );

				else if ( name.equals ( "FIELD_GROUPS" ) )
					DOMUtils.sinkChildren ( node, this, 4 );

				else if ( name.equals ( "COUNT" ) )
					m_count = Integer.parseInt  (
						node.getFirstChild ( ).getNodeValue ( ) );
				else if ( name.equals ( "LAST_UPDATE" ) )
					m_lastUpdate = DOMUtils.getField ( node );
				else if ( name.equals ( "LAST_INDEX" ) )
					m_lastIndex = DOMUtils.getField ( node );
				else if ( name.equals ( "OWNER" ) )
					{
					// A non-owner gets no separate GENERAL block to descend into. Instead, the
					// OWNER element's siblings are re-read in context 1, so property tags at the
					// same level as OWNER fill the general properties.
					m_isOwner = ((Element)node).getAttribute ( "VALUE" ).equals ( "T" );
					getControlObject ( ).setOwnerName ( DOMUtils.getField ( node ) );
					if ( ! m_isOwner )
						DOMUtils.sinkChildren ( node.getParentNode ( ), this, 1 );
					}
				else if ( name.equals ( "DEFRAG" ) )
					{
					// Each flag is true only when its attribute is exactly "T". A missing
					// attribute reads as false.
					m_bafDefrag = ((Element)node).getAttribute ( "BAF" ).equals ( "T" );
					m_bifDefrag = ((Element)node).getAttribute ( "BIF" ).equals ( "T" );
					m_vifDefrag = ((Element)node).getAttribute ( "VIF" ).equals ( "T" );
					}
				break;

			case 1:
				if ( name.equals ( "BAF" ) )
					m_bafFile = DOMUtils.getField ( node );
				else if ( name.equals ( "BIF" ) )
					m_bifFile = DOMUtils.getField ( node );
				else if ( name.equals ( "VIF" ) )
					m_vifFile = DOMUtils.getField ( node );
				else if ( name.equals ( "LOG" ) )
					m_logFile = DOMUtils.getField ( node );
				else if ( name.equals ( "SEARCH" ) )
					m_wordChars = DOMUtils.getField ( node );
				else if ( name.equals ( "LOAD_ASE_PRE" ) )
					m_baffitAsePre = DOMUtils.getField ( node );
				else if ( name.equals ( "LOAD_ASE_POST" ) )
					m_baffitAsePost = DOMUtils.getField ( node );
				else if ( name.equals ( "PID" ) )
					m_pidField = DOMUtils.getField ( node );
				else if ( name.equals ( "CHARSET" ) )
					m_charSet = DOMUtils.getField ( node );
				else if ( name.equals ( "LANG" ) )
					m_language = DOMUtils.getField ( node );
				else if ( name.equals ( "APPL_ID" ) )
					m_applId = DOMUtils.getField ( node );
				else if ( name.equals ( "REPORT" ) )
					m_outputFormat = DOMUtils.getField ( node );
				else if ( name.equals ( "EFORM" ) )
					m_entryForm = DOMUtils.getField ( node );
				else if ( name.equals ( "RID" ) )
					m_ridField = DOMUtils.getField ( node );
				else if ( name.equals ( "RECNR" ) )
					m_counterField = DOMUtils.getField ( node );
				else if ( name.equals ( "FOLDING" ) )
					m_foldingClass = DOMUtils.getField ( node );
				else if ( name.equals ( "COMMENT" ) )
					m_comment = DOMUtils.getField ( node );
				else if ( name.equals ( "SUB_QUE" ) )
					m_submitQueue = DOMUtils.getField ( node );
				else if ( name.equals ( "SUB_ASE_PRE" ) )
					m_submitAsePre = DOMUtils.getField ( node );
				else if ( name.equals ( "SUB_ASE_POST" ) )
					m_submitAsePost = DOMUtils.getField ( node );
				else if ( name.equals ( "CONTAINER" ) )
					m_container = DOMUtils.getField ( node );
				else if ( name.equals ( "XML" ) )
					m_xmlEnabled = DOMUtils.getBooleanField ( node );
				else if ( name.equals ( "GRAPH" ) )
					m_graphEnabled = DOMUtils.getBooleanField ( node );
				else if ( name.equals ( "CONNECTOR" ) )
					m_connectorEnabled = DOMUtils.getBooleanField ( node );
				else if ( name.equals ( "CRYPTED" ) )
					m_encrypted = DOMUtils.getBooleanAttr ( node, "VALUE", false )
					? CryptStatus.ON : CryptStatus.OFF;
				else if ( name.equals ( "CHINESE" ) )
					m_chinese = TdbSegmentationType.getTypeof ( DOMUtils.getField ( node ) );
				else if ( name.equals ( "REORG" ) )
					m_autoReorg = DOMUtils.getBooleanField ( node );
				else if ( name.equals ( "AUDIT" ) )
					m_audit = DOMUtils.getBooleanField ( node );
				else if ( name.equals ( "LOG_DEL" ) )
					m_logDeletes = DOMUtils.getBooleanField ( node );
				else if ( name.equals ( "SUB_OPT" ) )
					m_submitOpt = DOMUtils.getIntegerField ( node );
				break;

			case 2:
				TdbFieldDesign fld = new TdbFieldDesign ( );
				DOMUtils.sinkChildren ( node, fld, null );
				m_fields.add ( fld );
				break;

			case 3:
				Element elem = (Element)node;

				TdbIntegrityRule rule = new TdbIntegrityRule ( );
				// A rule is outgoing only when TYPE is exactly "OUTGOING". Only outgoing rules are
				// written back by writeIntegrityRules.
				rule.setOutgoing ( elem.getAttribute ( "TYPE" ).equals ( "OUTGOING" ) );
				rule.setKey ( elem.getAttribute ( "KEY" ) );
				rule.setLinkDatabase ( elem.getAttribute ( "LINKDB" ) );
				rule.setLinkField ( elem.getAttribute ( "LINKFLD" ) );
				rule.setOnDelete (
					TdbIntegrityType.getTypeof (
						elem.getAttribute ( "DELETE" ) ) );
				rule.setOnUpdate (
					TdbIntegrityType.getTypeof (
						elem.getAttribute ( "UPDATE" ) ) );

				m_rules.add ( rule );
				break;
			
			case 4:
				// A field group that repeats an earlier one by name or by number replaces it. Only
				// the first match is removed for each incoming group, so the list keeps one entry
				// per group as long as it held no duplicates before.
				TdbFieldGroupDesign g =  new TdbFieldGroupDesign  ( );
				DOMUtils.sinkChildren ( node, g, null );
				
				// Change of field group definition, remove any earlier occurrences.
				
				for ( int fgix = 0; fgix < m_fieldGroups.size ( ); fgix++ )
					{
					TdbFieldGroupDesign fgd = m_fieldGroups.elementAt ( fgix );
					if ( fgd.getGroupName ( ).equals ( g.getGroupName ( ) ) 
						|| fgd.getGroupNumber ( ) == g.getGroupNumber ( ) )
						{
						m_fieldGroups.removeElementAt ( fgix );
						break;
						}
					}
				
				m_fieldGroups.add ( g );
				break;
			// Sorts the collected fields once the whole list has arrived, as get() also does after
			// the transaction.
			case 99:
				
				// This is the finalization of the list of fields. Sort the fields
				// according to the sorting rule.
				
				Collections.sort ( m_fields );
				break;
			}
		}

	private void init ( )
		{
		m_bafFile = "";
		m_bifFile = "";
		m_vifFile = "";
		m_logFile = "";
		m_wordChars = "";
		m_baffitAsePre = "";
		m_baffitAsePost = "";
		m_pidField = "";
		m_charSet = "";
		m_applId = "";
		m_outputFormat = "";
		m_entryForm = "";
		m_ridField = "";
		m_counterField = "";
		m_foldingClass = "";
		m_language = "";
		m_comment = "";
		// The submit queue starts from the session's default queue, not an empty string.
		m_submitQueue = getSession ( ).getDefaultQueueName ( );
		m_submitAsePre = "";
		m_submitAsePost = "";
		m_lastIndex = "";
		m_lastUpdate = "";
		m_container = "";
		m_xmlEnabled = false;
		// Auto-reorg is on by default, unlike the other boolean options.
		m_autoReorg = true;
		m_audit = false;
		m_logDeletes = false;
		m_encrypted = CryptStatus.OFF;
		m_encKey = null;
		// 5 sets the notify bit (1) and the keep-log bit (4).
		m_submitOpt = 5;
		m_count = 0;
		m_chinese = TdbSegmentationType.None;
		// These calls clear the lists but keep the instances. m_ts in particular must stay the
		// same object because sinkNode reads into it.
		m_fields.clear ( );
		m_fieldGroups.clear ( );
		m_ts.clear ( );
		m_rules.clear ( );
		
		}
		
	/**
	* Writes the general properties into the request.
	*/

	private void writeGeneralProperties ( Element root )
		{
		Document doc = root.getOwnerDocument ( );
		Element props = doc.createElement ( "GENERAL" );

		// BAF, BIF and VIF are left out when empty. Every other string property is always sent,
		// even when empty.
		if ( m_bafFile.length ( ) > 0 )
			DOMUtils.appendField ( props, "BAF", m_bafFile );
		if ( m_bifFile.length ( ) > 0 )
			DOMUtils.appendField ( props, "BIF", m_bifFile );
		if ( m_vifFile.length ( ) > 0 )
			DOMUtils.appendField ( props, "VIF", m_vifFile );

		DOMUtils.appendField ( props, "LOG", m_logFile );
		DOMUtils.appendField ( props, "SEARCH", m_wordChars );
		DOMUtils.appendField ( props, "LOAD_ASE_PRE", m_baffitAsePre );
		DOMUtils.appendField ( props, "LOAD_ASE_POST", m_baffitAsePost );
		DOMUtils.appendField ( props, "PID", m_pidField );
		DOMUtils.appendField ( props, "CHARSET", m_charSet );
		DOMUtils.appendField ( props, "LANG", m_language );
		DOMUtils.appendField ( props, "APPL_ID", m_applId );
		DOMUtils.appendField ( props, "REPORT", m_outputFormat );
		DOMUtils.appendField ( props, "EFORM", m_entryForm );
		DOMUtils.appendField ( props, "RID", m_ridField );
		DOMUtils.appendField ( props, "RECNR", m_counterField );
		DOMUtils.appendField ( props, "FOLDING", m_foldingClass );
		DOMUtils.appendField ( props, "COMMENT", m_comment );
		DOMUtils.appendField ( props, "SUB_QUE", m_submitQueue );
		DOMUtils.appendField ( props, "SUB_ASE_PRE", m_submitAsePre );
		DOMUtils.appendField ( props, "SUB_ASE_POST", m_submitAsePost );
		DOMUtils.appendField ( props, "CONTAINER", m_container );
		DOMUtils.appendField ( props, "XML", m_xmlEnabled );
		DOMUtils.appendField ( props, "GRAPH", m_graphEnabled );
		DOMUtils.appendField ( props, "CONNECTOR", m_connectorEnabled );
		
		Element enc = root.getOwnerDocument ( ).createElement ( "CRYPTED" );
		// VALUE is T for ON and for a pending TO_SET_ON. Any other state sends F.
		enc.setAttribute ( "VALUE", m_encrypted == CryptStatus.TO_SET_ON
			|| m_encrypted == CryptStatus.ON ? "T" : "F" );
		// The key text is sent only while enabling is pending. It is encrypted with the session
		// codec.
		if ( m_encrypted == CryptStatus.TO_SET_ON )
			{
			// Send the key encrypted with the session codec.
			
			StringCodec codec = getSession ( ).getSessionCodec ( );
			enc.appendChild ( doc.createTextNode (
				codec.encrypt ( Base64.getInstance ( 2 ), m_encKey ) ) );
		
			}
		props.appendChild ( enc );
		
		DOMUtils.appendField ( props, "REORG", m_autoReorg );
		DOMUtils.appendField ( props, "AUDIT", m_audit );
		DOMUtils.appendField ( props, "LOG_DEL", m_logDeletes );
		DOMUtils.appendField ( props, "SUB_OPT", m_submitOpt );
		DOMUtils.appendField ( props, "CHINESE", m_chinese.getName ( ) );
		root.appendChild ( props );
		}
	
	private void writeIntegrityRules ( Element root )
		{
		Document doc = root.getOwnerDocument ( );
		// The INTEGRITY_RULES element is always added, even when no outgoing rules exist, and only
		// outgoing rules go into it.
		Element rules = doc.createElement ( "INTEGRITY_RULES" );

		for ( TdbIntegrityRule rule : m_rules )
			if ( rule.isOutgoing ( ) )
				{
				Element r = doc.createElement ( "RULE" );
				r.setAttribute ( "KEY", rule.getKey ( ) );
				r.setAttribute ( "LINKDB", rule.getLinkDatabase ( ) );
				r.setAttribute ( "LINKFLD", rule.getLinkField ( ) );
				r.setAttribute ( "DELETE", rule.getOnDelete ( ).getName ( ) );
				r.setAttribute ( "UPDATE", rule.getOnUpdate ( ).getName ( ) );
				rules.appendChild ( r );
				}
		root.appendChild ( rules );

		}
	}

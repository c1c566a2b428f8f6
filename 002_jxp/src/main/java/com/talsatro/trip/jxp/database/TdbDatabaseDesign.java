package com.talsatro.trip.jxp.database;

import com.talsatro.trip.jxp.TdbControlObject;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.control.TdbControlObjectList;
import com.talsatro.trip.jxp.control.TdbEntryFormList;
import com.talsatro.trip.jxp.control.TdbOutputFormatList;
import com.talsatro.trip.jxp.internal.utils.DOMFileSink;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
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

/** TRIP database design.
 */
public class TdbDatabaseDesign extends TdbSerializableObject implements DOMSink {
	/** Vector containing all integrity rules */
	private Vector<TdbIntegrityRule> m_rules;
	/** Vector containing all fields */
	private Vector<TdbFieldDesign> m_fields;
	/** Output formats */
	private TdbOutputFormatList m_oforms;
	/** Chinese segmentation type */
	private TdbSegmentationType m_chinese;
	/** Indexing rules */
	private TdbTextSeparators m_ts;
	/** Entry forms */
	private TdbEntryFormList m_eforms;
	/** Design dirty flag */
	private boolean m_dirty;
	/** Database owner flag */
	private boolean m_owner;
	/** TRIP XML enabled */
	private boolean m_xmlEnabled;
	/** Auto-reorg flag */
	private boolean m_autoReorg;
	/** Audit log flag */
	private boolean m_audit;
	/** Log deletes flag */
	private boolean m_logDeletes;
	/** BAF file needs defragmentation */
	private boolean m_bafDefrag;
	/** BIF file needs defragmentation */
	private boolean m_bifDefrag;
	/** VIF file needs defragmentation */
	private boolean m_vifDefrag;
	/** BAF file */
	private String m_bafFile;
	/** BIF file */
	private String m_bifFile;
	/** VIF file */
	private String m_vifFile;
	/** Log file */
	private String m_logFile;
	/** Additional characters in search texts */
	private String m_wordChars;
	/** Pre-commit ASE */
	private String m_baffitAsePre;
	/** Post-commit ASE */
	private String m_baffitAsePost;
	/** Part Id field name */
	private String m_pidField;
	/** Character set */
	private String m_charSet;
	/** Application Id */
	private String m_applId;
	/** Print output format name */
	private String m_outputFormat;
	/** Entry form name */
	private String m_entryForm;
	/** Rid field name */
	private String m_ridField;
	/** Record counter field name */
	private String m_counterField;
	/** Folding class */
	private String m_foldingClass;
	/** Description */
	private String m_comment;
	/** Batch submission queue name */
	private String m_submitQueue;
	/** Pre-submit ASE */
	private String m_submitAsePre;
	/** Post-submit ASE */
	private String m_submitAsePost;
	/** Date & time design was last indexed */
	private String m_lastIndex;
	/** Date & time design was last updated */
	private String m_lastUpdate;
	/** Hierarchical classification scheme */
	private String m_container;
	/** Submission options */
	private int m_submitOpt;
	/** Record count */
	private int m_count;
	
	/** Constructor (with a new control object)
	 * @param session TRIP session object
	 * @throws TdbException error on instance creation 
	 */
	public TdbDatabaseDesign(final TdbSession session) throws TdbException {
		// The new control object supplies the name used by all methods that act on the global
		// database design buffer. Those methods reject an empty name.
		this(session,new TdbControlObject());
	}
	
	/** Constructor
	 * @param session TRIP session object
	 * @param ob control object
	 * @throws TdbException error on instance creation 
	 */
	public TdbDatabaseDesign(final TdbSession session,final TdbControlObject ob) throws TdbException {
		super(session,TdbInterfaceType.PHYSICAL,ob);
		m_oforms = new TdbOutputFormatList(session);
		m_eforms = new TdbEntryFormList(session);
		m_fields = new Vector<TdbFieldDesign>();
		m_rules  = new Vector<TdbIntegrityRule>();
		m_ts = new TdbTextSeparators();
		// A freshly built design is clean, so put and putProperties do nothing until a setter or
		// addField marks it dirty.
		m_dirty = false;
		m_owner = false;
		// init needs getSession(), so it can only run after super has stored the session. It also
		// needs the containers created above.
		init();
	}
	
	/** Tell if object designs databases owned by the user
	 * @return true if owned by user, false otherwise
	 */
	public boolean isOwner() {
		return m_owner;
	}
	
	/** Return database name
	 * @return database name
	 */
	public String getName() {
		return getControlObject().getName();
	}
	
	/** Set database name (valid only on local objects)
	 * @param name database name
	 */
	public void setName(final String name) {
		getControlObject().setName(name);
		m_dirty = true;
	}
	
	/** Return number of records stored in the database
	 * @return number of records
	 */
	public int getRecordCount() {
		return m_count;
	}
	
	/** Return number of fields
	 * @return number of fields
	 */
	public int getFieldCount() {
		return m_fields.size();
	}
	
	/** Obtain a list of fields contained in the database design
	 * @return list of fields
	 */
	public List<TdbFieldDesign> fields() {
		// Fields are returned as copies. Edits to them do not reach the design until they are
		// passed to setFields or putField.
		final ArrayList<TdbFieldDesign> fields = new ArrayList<TdbFieldDesign>(m_fields.size());
		for(final TdbFieldDesign fld : m_fields) {
			fields.add(new TdbFieldDesign(fld));
		}
		return fields;
	}
	
	/** Set fields (valid only on local objects)
	 * @param fields Field list
	 */
	public void setFields(Collection<TdbFieldDesign> fields) {
		m_fields.clear();
		for(final TdbFieldDesign fld : fields) {
			// Fields are stored as copies, so the caller may go on changing its own objects. An
			// empty collection leaves the design with no fields.
			m_fields.add(new TdbFieldDesign(fld));
		}
		m_dirty = true;
	}
	
	/** Obtain a list of integrity rules contained in the database design
	 * @return list of rules
	 */
	public List<TdbIntegrityRule> integrityRules() {
		// Rules are returned as copies, so changing them does not alter m_rules.
		final ArrayList<TdbIntegrityRule> rules = new ArrayList<TdbIntegrityRule>(m_rules.size());
		for(final TdbIntegrityRule rule : m_rules) {
			rules.add(new TdbIntegrityRule(rule));
		}
		return rules;
	}

	/** Set integrity rules (valid only on local objects)
	 * @param rules Rule list
	 */
	public void setIntegrityRules(Collection<TdbIntegrityRule> rules) {
		m_rules.clear();
		for(final TdbIntegrityRule rule : rules) {
			// Rules are stored as copies. An empty collection removes all local rules but does not
			// mark the indexing rules dirty.
			m_rules.add(new TdbIntegrityRule(rule));
		}
		m_dirty = true;
	}

	/** Get indexing rules
	 * @return indexing rules
	 */
	public TdbTextSeparators getIndexingRules() {
		// A copy is returned, so changes to it are only applied through setIndexingRules.
		return new TdbTextSeparators(m_ts);
	}
	
	/** Set indexing rules (valid only on local objects)
	 * @param spec Text separator specification
	 */
	public void setIndexingRules(TdbTextSeparators spec) {
		m_ts.copyFrom(spec);
		m_dirty = true;
	}
	
	/** Return BAF file name
	 * @return BAF file name
	 */
	public String getBafFile() {
		return m_bafFile;
	}
	
	/** Set BAF file name (valid only on local objects)
	 * @param filename BAF file name
	 */
	public void setBafFile(final String filename) {
		m_bafFile = filename;
		m_dirty = true;
	}

	/** Return BIF file name
	 * @return BIF file name
	 */
	public String getBifFile() {
		return m_bifFile;
	}
	
	/** Set BIF file name (valid only on local objects)
	 * @param filename BIF file name
	 */
	public void setBifFile(final String filename) {
		m_bifFile = filename;
		m_dirty = true;
	}

 	/** Return VIF file name
	 * @return VIF file name
	 */
	public String getVifFile() {
		return m_vifFile;
	}
	
	/** Set VIF file name (valid only on local objects)
	 * @param filename VIF file name
	 */
	public void setVifFile(final String filename) {
		m_vifFile = filename;
		m_dirty = true;
	}
	
	/** Return transaction log file name
	 * @return transaction log file name
	 */
	public String getLogFile() {
		return m_logFile;
	}
	
	/** Set transaction log file name (valid only on local objects)
	 * @param filename transaction log file name
	 */
	public void setLogFile(final String filename) {
		m_logFile = filename;
		m_dirty = true;
	}	

	/** Return characters treated like letters in word-type searches
	 * @return word characters
	 */
	public String getWordChars() {
		return m_wordChars;
	}
	
	/** Set characters treated like letters in word-type searches (valid only on local objects)
	 * @param chars word characters
	 */
	public void setWordChars(final String chars) {
		m_wordChars = chars;
		m_dirty = true;
	}
	
	/** Return Pre-load ASE script name
	 * @return Pre-load ASE script name
	 */
	public String getAsePreCommit() {
		return m_baffitAsePre;
	}
	
	/** Set Pre-load ASE script name (valid only on local objects)
	 * @param ase Pre-load ASE script name
	 */
	public void setAsePreCommit(final String ase) {
		m_baffitAsePre = ase;
		m_dirty = true;
	}
	
	/** Return Post-load ASE script name
	 * @return Post-load ASE script name
	 */
	public String getAsePostCommit() {
		return m_baffitAsePost;
	}
	
	/** Set Post-load ASE script name (valid only on local objects)
	 * @param ase Post-load ASE script name
	 */
	public void setAsePostCommit(final String ase) {
		m_baffitAsePost = ase;
		m_dirty = true;
	}
	
	/** Return character set name
	 * @return character set name
	 */
	public String getCharacterSet() {
		return m_charSet;
	}
	
	/** Set character set name (valid only on local objects)
	 * @param charset character set name
	 */
	public void setCharacterSet(final String charset) {
		m_charSet = charset;
		m_dirty = true;
	}
	
	/** Return folding class name
	 * @return folding class name
	 */
	public String getFoldingClass() {
		return m_foldingClass;
	}
	
	/** Set folding class name (valid only on local objects)
	 * @param folding folding class name
	 */
	public void setFoldingClass(final String folding) {
		m_foldingClass = folding;
		m_dirty = true;
	}
	
	/** Get name of Rid field
	 * @return Rid field name
	 */
	public String getRecordNameField() {
		return m_ridField;
	}

	/** Set name of Rid field (valid only on local objects)
	 * @param name Rid field name
	 */
	public void setRecordNameField(final String name) {
		m_ridField = name;
		m_dirty = true;
	}

	/** Tell if a Rid field exists 
	 * @return true if there is one, false if not
	 */
	public boolean hasRecordNameField() {
		// An empty string means no Rid field.
		return m_ridField.length() > 0;
	}

	/** Get name of record counter field
	 * @return record counter field name
	 */
	public String getRecordNumberField() {
		return m_counterField;
	}

	/** Set name of record counter field (valid only on local objects)
	 * @param name record counter field name
	 */
	public void setRecordNumberField(final String name) {
		m_counterField = name;
		m_dirty = true;
	}
	
 	/** Tell if a record number field exists 
	 * @return true if there is one, false if not
	 */
	public boolean hasRecordNumberField() {
		// An empty string means no record counter field.
		return m_counterField.length() > 0;
	}
	
	/** Get name of Part Id field
	 * @return part Id field name
	 */
	public String getPartNameField() {
		return m_pidField;
	}
	
	/** Set name of Part Id field (valid only on local objects)
	 * @param name part Id field name
	 */
	public void setPartNameField(final String name) {
		m_pidField = name;
		m_dirty = true;
	}
	
	/** Tell if a part Id field exists 
	 * @return true if there is one, false if not
	 */
	public boolean hasPartNameField() {
		// An empty string means no part Id field.
		return m_pidField.length() > 0;
	}
	
	/** Return application Id field value
	 * @return application Id field name
	 */
	public String getApplicationId() {
		return m_applId;
	}
	
	/** Set application Id field value (valid only on local objects)
	 * @param id application Id field value
	 */
	public void setApplicationId(final String id) {
		m_applId = id;
		m_dirty = true;
	}
	
 	/** Return optional database description
	 * @return database description 
	 */
	public String getDescription() {
		return m_comment;
	}
	
	/** Set optional database description (valid only on local objects)
	 * @param comment database description
	 */
	public void setDescription(final String comment) {
		m_comment = comment;
		m_dirty = true;
	}	

	/** Return batch submission queue name
	 * @return batch submission queue name
	 */
	public String getSubmitQueue() {
		return m_submitQueue;
	}
	
	/** Set batch submission queue name (valid only on local objects)
	 * @param queue batch submission queue name
	 */
	public void setSubmitQueue(final String queue) {
		m_submitQueue = queue;
		m_dirty = true;
	}
	
	/** Return pre-submit records ASE script name
	 * @return pre-submit records ASE script name
	 */
	public String getAsePreSubmit() {
		return m_submitAsePre;
	}

	/** Set pre-submit records ASE script name (valid only on local objects)
	 * @param ase pre-submit records ASE script name
	 */
	public void setAsePreSubmit(final String ase) {
		m_submitAsePre = ase;
		m_dirty = true;
	}
	
	/** Return post-submit records ASE script name
	 * @return post-submit records ASE script name
	 */
	public String getAsePostSubmit() {
		return m_submitAsePost;
	}
	
	/** Set post-submit records ASE script name (valid only on local objects)
	 * @param ase post-submit records ASE script name
	 */
	public void setAsePostSubmit(final String ase) {
		m_submitAsePost = ase;
		m_dirty = true;
	}
	
 	/** Return last update time
	 * @return last update time 
	 */
	public String getLastUpdate() {
		return m_lastUpdate;
	}
	
	/** Return last index time
	 * @return last index time
	 */
	public String getLastIndex() {
		return m_lastIndex;
	}
	
	/** Return hierarchical classification scheme name
	 * @return hierarchical classification scheme name
	 */
	public String getClassificationScheme() {
		return m_container;
	}
	
	/** Set hierarchical classification scheme name (valid only on local objects)
	 * @param scheme hierarchical classification scheme name
	 */
	public void setClassificationScheme(final String scheme) {
		m_container = scheme;
		m_dirty = true;
	}
	
	/** Tell if TRIP XML is enabled for this database
	 * @return true if TRIP XML is enabled, false otherwise
	 */
	public boolean isXmlEnabled() {
		return m_xmlEnabled;
	}
	
	/** Enable or disable support for TRIP XML in this database (valid only on local objects)
	 * @param mode true to enable TRIP XML, false to disable it
	 */
	public void setXmlEnabled(final boolean mode) {
		m_xmlEnabled = mode;
		m_dirty = true;
	}
	
	/** Tell to use TRIP for Chinese/Japanese/Korean segmentation and what type
	 * @return segmentation type
	 */
	public TdbSegmentationType getChineseSegmentation() {
		return m_chinese;
	}
	
	/** Set use of TRIP for Chinese/Japanese/Korean segmentation (valid only on local objects)
	 * @param type segmentation type
	 */
	public void setChineseSegmentation(final TdbSegmentationType type) {
		m_chinese = type;
		m_dirty = true;
	}
	
 	/** Determine if a database uses automatic reorganization mode
	 * @return true if Auto-reorg is on, false if off
	 */
	public boolean getUsesAutoReorg() {
		return m_autoReorg;
	}
	
	/** Set database to use automatic reorganization mode (valid only on local objects)
	 * @param mode true for Auto-reorg on, false for Auto-reorg off
	 */
	public void setUsesAutoReorg(final boolean mode) {
		m_autoReorg = mode;
		m_dirty = true;
	}

 	/** Determine if a database uses Audit log mode
	 * @return true if Audit log is on, false if off
	 */
	public boolean getUsesAudit() {
		return m_audit;
	}
	
	/** Set database to use Audit log mode (valid only on local objects)
	 * @param mode true for Audit log on, false for Audit log off
	 */
	public void setUsesAudit(final boolean mode) {
		m_audit = mode;
		m_dirty = true;
	}	
	
 	/** Determine if a database logs deleted records
	 * @return true if Log Deletes is on, false if off
	 */
	public boolean getUsesLogDeletes() {
		return m_logDeletes;
	}
	
	/** Set database to log deleted records (valid only on local objects)
	 * @param mode true for Log Deletes on, false for Log Deletes off
	 */
	public void setUsesLogDeletes(final boolean mode) {
		m_logDeletes = mode;
		m_dirty = true;
	}
	
	/** Return batch submission options
	 * @return batch submission options
	 */
	public int getSubmitOptions() {
		return m_submitOpt;
	}
	
	/** Set batch submission options (valid only on local objects)
	 * @param options batch submission options
	 */
	public void setSubmitOptions(final int options) {
		m_submitOpt = options;
		m_dirty = true;
	}
	
	/** Get Notify the user at completion option
	 * @return Notify the user at completion option
	 */
	public boolean getSubmitNotifyOnCompletion() {
		// Bit 1 of m_submitOpt is the notify flag. For example, 5 & 1 = 1 gives true and 4 & 1 = 0
		// gives false.
		return (m_submitOpt & 1) > 0;
	}

	/** Set Notify the user at completion option
	 * @param mode true if option is on, false if off
	 */
	public void setSubmitNotifyOnCompletion(final boolean mode) {
		// Only bit 1 is touched and the other option bits are kept. For example, clearing from 5
		// gives 5 & ~1 = 4, and setting from 4 gives 4 | 1 = 5.
		m_submitOpt = mode ? (m_submitOpt | 1) : (m_submitOpt & ~1);
		m_dirty = true;
	}	
	
	/** Get Print logfile when printer is set option
	 * @return Print logfile when printer is set option
	 */
	public boolean getSubmitPrintLogfile() {
		// Bit 2 is the print-logfile flag. With the default value 5, this returns false.
		return (m_submitOpt & 2) > 0;
	}
	
	/** Set Print logfile when printer is set option
	 * @param mode true if option is on, false if off
	 */
	public void setSubmitPrintLogfile(final boolean mode) {
		m_submitOpt = mode ? (m_submitOpt | 2) : (m_submitOpt & ~2);
		m_dirty = true;
	}	

	/** Get Keep logfile option
	 * @return Keep logfile option
	 */
	public boolean getSubmitKeepLogfile() {
		// Bit 4 is the keep-logfile flag. With the default value 5, this returns true.
		return (m_submitOpt & 4) > 0;
	}
	
	/** Set Keep logfile option
	 * @param mode true if option is on, false if off
	 */
	public void setSubmitKeepLogfile(final boolean mode) {
		m_submitOpt = mode ? (m_submitOpt | 4) : (m_submitOpt & ~4);
		m_dirty = true;
	}	
	
	/** Tell if BAF file needs defragmentation
	 * @return true if it needs defragmentation, false otherwise
	 */
	public boolean bafNeedsDefrag() {
		return m_bafDefrag;
	}
	
	/** Tell if BIF file needs defragmentation
	 * @return true if it needs defragmentation, false otherwise
	 */
	public boolean bifNeedsDefrag() {
		return m_bifDefrag;
	}
	
	/** Tell if VIF file needs defragmentation
	 * @return true if it needs defragmentation, false otherwise
	 */
	public boolean vifNeedsDefrag() {
		return m_vifDefrag;
	}

	/** Tell if database needs defragmentation
	 * @return true if it needs defragmentation, false otherwise
	 */
	public boolean databaseNeedsDefrag() {
		return m_bafDefrag || m_bifDefrag || m_vifDefrag;
	}
	
	/** Return default output format name
	 * @return output format name
	 */
	public String getDefaultOutputFormat() {
		return m_outputFormat;
	}
	
	/** Set default output format name
	 * @param name output format name
	 */
	public void setDefaultOutputFormat(final String name) {
		m_outputFormat = name;
		m_dirty = true;
	}

 	/** Get output formats list
	 *  When executing this method, the instance still owns the list.
	 * @return control object list
	 * @throws TdbException if building the list fails
	 */
	public TdbControlObjectList getOutputFormats() throws TdbException {
		// The list is refreshed from the server on every call for the current name. The same
		// member object is returned each time, so a later call overwrites what an earlier caller
		// holds.
		m_oforms.get(getControlObject().getName());
		return m_oforms;
	}
	
	/** Return default entry form name
	 * @return entry form name
	 */
	public String getDefaultEntryForm() {
		return m_entryForm;
	}
	
	/** Set default entry form name
	 * @param name entry form name
	 */
	public void setDefaultEntryForm(final String name) {
		m_entryForm = name;
		m_dirty = true;
	}

 	/** Get entry forms list
	 *  When executing this method, the instance still owns the list.
	 * @return control object list
	 * @throws TdbException if building the list fails
	 */
	public TdbControlObjectList getEntryForms() throws TdbException {
		// The list is refreshed from the server on every call for the current name. The same
		// member object is returned each time, so a later call overwrites what an earlier caller
		// holds.
		m_eforms.get(getControlObject().getName());
		return m_eforms;
	}

    /** Get design type
     * @return design type
     */
    protected String getDesignType() {
    	// This is sent as TYPE in PUT, VALFIELD, DELETE, DELFIELD, COPY and CLONE requests, so a
    	// subclass changes the target design kind by overriding it.
    	return "BASE";
    }
	
	/** Get database design
	 * @param name database name
	 * @throws TdbException if creating the correct design fails.
	 */
	public void get(final String name) throws TdbException {
		if(name == null || name.length() == 0) {
			throw new TdbException(-6);
		}
		final Document req = DOMUtils.createRequest(getSession(),"BASE_REQ");
		final Element root = req.getDocumentElement();
		root.setAttribute("OP","GET");		
		root.setAttribute("NAME",name);
		DOMUtils.setBooleanAttr(root,"FILES",true);
		DOMUtils.setBooleanAttr(root,"STATUS",true);
		// Both lists are cleared first because sinkNode appends to them. Without this, a second
		// get would duplicate every field and rule. Scalar properties are not reset here, so a
		// value absent from the response keeps its previous content.
		m_fields.clear();
		m_rules.clear();
		xmlTransaction(req,"BASE_RES",this,this);
		// Make sure fields are sorted right
		Collections.sort(m_fields);
		// The name is stored only after the transaction and sort succeed. If the request throws,
		// the control object keeps its old name.
		getControlObject().setName(name);
	}
	
	/** Get database design from the global database design buffer
	 * @throws TdbException if creating the correct design fails 
	 */
	public void get() throws TdbException {
		get(getControlObject().getName());
	}
	
	/** Add a field (valid only on local objects)
	 * @param field field to add
	 */
	public void addField(final TdbFieldDesign field) {
		TdbFieldDesign newfld = new TdbFieldDesign(field);
		// Number 0 marks the field as new. getFieldById, putField and removeField all reject
		// non-positive numbers, so such a field cannot be addressed singly until a get reloads it
		// with its server number.
		newfld.setNumber(0);	// Reset the field number
		m_fields.add(newfld);
		m_dirty = true;
	}
	
	/** Find the field that has the specified id
	 * @param id field id
	 * @return field design
	 * @throws TdbException if id is invalid.
	 */
	public TdbFieldDesign getFieldById(final int id) throws TdbException {
		// Field numbers start at 1. An unknown but positive id returns null rather than throwing.
		if(id <= 0) {
			throw new TdbException(-6);
		}
		for(final TdbFieldDesign field : m_fields) {
			if(field.getNumber() == id) {
				return field;
			}
		}
		return null;
	}
	
	/** Find the field that belongs to the specified index
	 * @param index field index
	 * @return field
	 * @throws TdbException if index is invalid.
	 */
	public TdbFieldDesign getFieldByIndex(final int index) throws TdbException {
		// Indexes follow the current order of m_fields, which is sorted after get but is append
		// order after addField or setFields.
		if(index < 0 || index >= m_fields.size()) {
			throw new TdbException(-6);
		}
		return m_fields.elementAt(index);
	}
	
	/** Find the field that has the specified name
	 * @param name field name
	 * @return field design
	 */
	public TdbFieldDesign getFieldByName(final String name) {
		// The match ignores surrounding blanks and letter case. A null name throws
		// NullPointerException.
		final String cmpstr = name.trim().toUpperCase();
		for(final TdbFieldDesign fld : m_fields) {
            if(fld.getName().trim().toUpperCase().equals(cmpstr)) {
            	return fld;
            }
		}
		return null;
	}
	
	/** Validate a field restriction
	 * @param type datatype
	 * @param rest restriction
	 * @param pattern true if the restriction is the name of a pattern file
	 * @param fileref true if the restriction is the name of a file referenced by a K option
	 * @throws TdbException if validation fails
	 */
	public void validateRestriction(int type,String rest,boolean pattern,boolean fileref) throws TdbException {
		final Document req = DOMUtils.createRequest(getSession(),"SYSTEM_REQ");
		final Element root = req.getDocumentElement();
		root.setAttribute("OP","CHK_REST");
		DOMUtils.setIntegerAttr(root,"TYPE",type);
		root.setAttribute("RESTRICTION",rest);
		DOMUtils.setBooleanAttr(root,"PATTERN",pattern);
		DOMUtils.setBooleanAttr(root,"FILEREF",fileref);
		xmlTransaction(req,"SYSTEM_RES",this);
	}
	
	/** Validate fields
	 * @param field field to validate
	 * @throws TdbException if validation fails
	 */
	public void validateField(final TdbFieldDesign field) throws TdbException {
 		if(getControlObject().getName().length() == 0) {
			throw new TdbException(-6);
		}
		final Document req = DOMUtils.createRequest(getSession(),"BASE_REQ");
		final Element root = req.getDocumentElement();
		root.setAttribute("NAME",getControlObject().getName());
		root.setAttribute("TYPE",getDesignType());
		root.setAttribute("OP","VALFIELD");
		Element child;
		child = req.createElement("FIELDS");
		field.serialize(child);
		root.appendChild(child);
		xmlTransaction(req,"BASE_RES",this);
	}

	/** Get database status information
	 * 
	 * @param name database name
	 * @throws TdbException if creating the correct design fails.
	 */
	public void status(final String name) throws TdbException {
		if(name == null || name.length() == 0) {
			throw new TdbException(-6);
		}
		final Document req = DOMUtils.createRequest(getSession(),"BASE_REQ");
		final Element root = req.getDocumentElement();
		root.setAttribute("OP","STATUS");
		root.setAttribute("NAME",name);		
		// Unlike get, fields and rules are not cleared before the response is parsed here.
		xmlTransaction(req,"BASE_RES",this,this);
	}
	
	/** Get database status information (using the global database design buffer)
	 * 
	 * @throws TdbException if creating the correct design fails 
	 */
	public void status() throws TdbException {
		status(getControlObject().getName());
	}
	
	/** Export database
	 * <p><b>NOTE</b>: the exported data are saved in the designated file.
	 * 
	 * @param db database name
	 * @param filename XML file where to save the database
	 * @param full true to export also referenced objects (patterns, out formats, etc...) 
	 * @param incfiles true to export also the search counts file
	 * @throws TdbException if creating the correct design fails.
	 */
	public void export(final String db,final String filename,boolean full,boolean incfiles) throws TdbException {
		if(db == null || db.length() == 0 || filename == null || filename.length() == 0) {
			throw new TdbException(-6);
		}
		final Document req = DOMUtils.createRequest(getSession(),"BASE_REQ");
		final Element root = req.getDocumentElement();
		root.setAttribute("OP","EXPORT");		
		root.setAttribute("NAME",db);
		DOMUtils.setBooleanAttr(root,"FULL",full);
		DOMUtils.setBooleanAttr(root,"FILES",incfiles);
		DOMUtils.setBooleanAttr(root,"OWNER",true);
		// The response is written to the named file instead of being parsed into this design.
		final DOMFileSink sink = new DOMFileSink(filename);
		xmlTransaction(req,"BASE_RES",this,sink,null,true);
	}

	/** Export database (using the global database design buffer)
	 * 
	 * @param filename XML file where to save the database
	 * @param full true to export also referenced objects (patterns, out formats, etc...) 
	 * @param incfiles true to export also the search counts file
	 * @throws TdbException if creating the correct design fails 
	 */
	public void export(final String filename,boolean full,boolean incfiles) throws TdbException {
		export(getControlObject().getName(),filename,full,incfiles);
	}
	
	
	/** Export database fully
	 * 
	 * @param filename XML file where to save the database
	 * @throws TdbException if creating the correct design fails 
	 */
	public void export(final String filename) throws TdbException {
		export(getControlObject().getName(),filename,true,true);
	}
	
	/** Create database using data from an XML design file
	 * @param filename file with design information
	 * @param name database name
	 * @throws TdbException if import fails
	 */
	public void importDesign(String filename,String name) throws TdbException {
		final Document req = prepareImport("BASE_REQ",filename,name,false);
		// The import response is sunk into the control object, not into this design. Call get
		// afterwards to see the imported fields.
		xmlTransaction(req,"BASE_RES",this,getControlObject());
	}
	
	/** Prepare update using data from an XML design file
	 * @param filename file with design information
	 * @param name database name
	 * @throws TdbException if import fails
	 */
	public void importUpdate(final String filename,final String name) throws TdbException {
		final Document req = prepareImport("BASE_REQ",filename,name,true);
		// The import response is sunk into the control object, not into this design. Call get
		// afterwards to see the imported fields.
		xmlTransaction(req,"BASE_RES",this,getControlObject());
	}
	
	/** Prepare update using data from an XML design file (global database design buffer)
	 * @param filename file with design information
	 * @throws TdbException if import fails
	 */
	public void importUpdate(final String filename) throws TdbException {
		importUpdate(filename,getControlObject().getName());
	}

	
	/** Prepare update of a database
	 * @param name database name
	 * @throws TdbException if prepare fails
	 */
	public void put(final String name) throws TdbException {
		// A clean design returns at once, and the name is not even checked in that case. If the
		// transaction throws, m_dirty stays set, so a retry resends properties, rules and all
		// fields.
		if(!m_dirty) {
			return;
		}
		if(name == null || name.length() == 0) {
			throw new TdbException(-6);
		}
		final Document req = DOMUtils.createRequest(getSession(),"BASE_REQ");
		final Element root = req.getDocumentElement();
		root.setAttribute("NAME",name);
		root.setAttribute("OP","PUT");
		root.setAttribute("TYPE",getDesignType());
		// Write general properties and write to XML
		writeGeneralProperties(root);
		// Indexing rules are sent only when their own dirty flag is set, independently of m_dirty.
		if(m_ts.isDirty()) {
			m_ts.serialize(root);
		}
		writeIntegrityRules(root);
		// Create and serialize fields
		final Element fields = req.createElement("FIELDS");
		for(final TdbFieldDesign field : m_fields) {
			field.serialize(fields);
		}
		root.appendChild(fields);
	   	// Do the transaction
	   	xmlTransaction(req,"BASE_RES",this,getControlObject());
	   	// This ensures that no fields are resubmitted
	   	m_dirty = false;
	}
	
	/** Update database with the global database design buffer
	 * @throws TdbException if prepare fails
	 */
	public void put() throws TdbException {
		put(getControlObject().getName());
	}
	
	/** Prepare update of all general database properties and integrity rules
	 * @param db database name
	 * @throws TdbException if prepare fails
	 */
	public void putProperties(final String db) throws TdbException {
		// Unlike put, this never clears m_dirty. A later put or putFields still sends its content.
		if(!m_dirty) {
			return;
		}
		if(db == null || db.length() == 0) {
			throw new TdbException(-6);
		}
		final Document req = DOMUtils.createRequest(getSession(),"BASE_REQ");
		final Element root = req.getDocumentElement();
		root.setAttribute("NAME",db);
		root.setAttribute("OP","PUT");
		root.setAttribute("TYPE",getDesignType());
		// Write general properties and write to XML
		writeGeneralProperties(root);
		if(m_ts.isDirty()) {
			m_ts.serialize(root);
		}
		writeIntegrityRules(root);
	   	// Do the transaction
	   	xmlTransaction(req,"BASE_RES",this,getControlObject());
	}
	
	/** Prepare update of all general database properties (global database design buffer)
	 * @throws TdbException if prepare fails
	 */
	public void putProperties() throws TdbException {
		putProperties(getControlObject().getName());
	}
	
	/** Prepare all modified fields of a local object
	 * @throws TdbException if prepare fails
	 */
	public void putFields() throws TdbException {
		// When the design is dirty, every field in m_fields is serialized, not only changed ones.
		// An empty field list sends nothing.
		if(!m_dirty || m_fields.size() == 0) {
			return;
		}
 		if(getControlObject().getName().length() == 0) {
			throw new TdbException(-6);
		}
		// Create the request
		final Document req = DOMUtils.createRequest(getSession(),"BASE_REQ");
		final Element root = req.getDocumentElement();
		root.setAttribute("NAME",getControlObject().getName());
		root.setAttribute("OP","PUT");
		root.setAttribute("TYPE",getDesignType());
		Element fields = req.createElement("FIELDS");
		for(TdbFieldDesign field : m_fields) {
			field.serialize(fields);
		}
		root.appendChild(fields);
	   	// Do the transaction
	   	xmlTransaction(req,"BASE_RES",this,getControlObject());
	}
	
	/** Prepare a single field of the global database design buffer
	 * @param field field to prepare
	 * @throws TdbException if prepare fails
	 */
	public void putField(TdbFieldDesign field) throws TdbException {
		if(getControlObject().getName().length() == 0 || field.getNumber() <= 0) {
			throw new TdbException(-6);
		}
		TdbFieldDesign theField = null;
		for(TdbFieldDesign fld : m_fields) {
			// The match uses TdbFieldDesign.equals, and the field must also carry a positive
			// number. A field added with addField has number 0 and is rejected above.
			if(fld.equals(field)) {
				theField = fld;
				break;
			}
		}
		if(theField == null) {
			// The field name is passed with the error so the caller can tell which field was not
			// found.
			throw new TdbException(-6, null, field.getName());
		}
		// Create the request
		final Document req = DOMUtils.createRequest(getSession(),"BASE_REQ");
		final Element root = req.getDocumentElement();
		root.setAttribute("NAME",getControlObject().getName());
		root.setAttribute("OP","PUT");
		root.setAttribute("TYPE",getDesignType());
		Element fields = req.createElement("FIELDS");
		// The argument itself is serialized, not the matching element of m_fields. The local
		// element only receives these values after the transaction.
		field.serialize(fields);
		root.appendChild(fields);
	   	// Do the transaction
	   	xmlTransaction(req,"BASE_RES",this,getControlObject());
	   	// All was ok : replace the old field with the new one
	   	theField.copyFrom(field);
	}
	
	/** Delete a database by name
	 * 
	 * @param name database name
	 * @throws TdbException if deleting fails
	 */
	public void delete(final String name) throws TdbException {
		if(name == null || name.length() == 0) {
			throw new TdbException(-6);
		}
		final Document req = DOMUtils.createRequest(getSession(),"BASE_REQ");
		final Element root = req.getDocumentElement();
		root.setAttribute("NAME",name);
		root.setAttribute("OP","DELETE");
		root.setAttribute("TYPE",getDesignType());
		xmlTransaction(req,"BASE_RES",this);
	}
	
	/** Delete a database by name (global database design buffer)
	 * 
	 * @throws TdbException if deleting fails
	 */
	public void delete() throws TdbException {
		delete(getControlObject().getName());
	}
	
	/** Remove a field
	 * 
	 * @param field field to remove
	 * @throws TdbException if field is not found
	 */
	public void removeField(final TdbFieldDesign field) throws TdbException {
		// The field must exist locally by number before the request is sent. Otherwise the server
		// is never contacted.
		if(getControlObject().getName().length() == 0 || field.getNumber() <= 0 || getFieldById(field.getNumber()) == null) {
			throw new TdbException(-6);
		}
		final Document req = DOMUtils.createRequest(getSession(),"BASE_REQ");
		final Element root = req.getDocumentElement();
		root.setAttribute("NAME",getControlObject().getName());
		root.setAttribute("OP","DELFIELD");
		root.setAttribute("TYPE",getDesignType());
		DOMUtils.setIntegerAttr(root,"NR",field.getNumber());
		xmlTransaction(req,"BASE_RES",this,getControlObject());
		// The field is removed locally only after the server deleted it. The caller's object is
		// then marked as unnumbered, so it cannot be removed or put again by number.
		m_fields.remove(field);
		field.setNumber(0);
	}
	
	/** Rename database
	 * 
	 * @param newname new name for database
	 * @throws TdbException if renaming fails
	 */
	public void rename(final String newname) throws TdbException {
		if(newname == null || newname.length() == 0 || getControlObject().getName().length() == 0) {
			throw new TdbException(-6);
		}
		final Document req = DOMUtils.createRequest(getSession(),"BASE_REQ");
		final Element root = req.getDocumentElement();
		root.setAttribute("NAME",getControlObject().getName());
		root.setAttribute("OP","RENAME");
		root.setAttribute("NEWNAME",newname);
		// Only the server is renamed here. The control object takes whatever the response sinks
		// into it.
		xmlTransaction(req,"BASE_RES",this,getControlObject());
	}
	
	/** Change database manager
	 * 
	 * @param newmgr name of new manager
	 * @param oldmgr name of old manager (to limit scope)
	 * @param name database name
	 * @throws TdbException if changing fails
	 */
	public void changeMgr(final String newmgr,final String oldmgr,final String name) throws TdbException {
		if(newmgr == null || newmgr.length() == 0) {
			throw new TdbException(-6);
		}
		String what;
		// The explicit name wins, then the current database name. With neither, "*" is sent.
		if(name != null && name.length() != 0) {
			what = name;
		} else if(getControlObject().getName().length() > 0) {
			what = getControlObject().getName();
		} else {
			what = "*";
		}
		final Document req = DOMUtils.createRequest(getSession(),"BASE_REQ");
		final Element root = req.getDocumentElement();
		root.setAttribute("NAME",what);
		root.setAttribute("OP","NEWMGR");
		// FROM is omitted when no old manager is given, so the change is not limited by manager.
		if(oldmgr != null && oldmgr.length() != 0) {
			root.setAttribute("FROM",oldmgr);
		}
		root.setAttribute("TO",newmgr);
		xmlTransaction(req,"BASE_RES",this);
	}
	
	/** Change database manager
	 * 
	 * @param newmgr name of new manager
	 * @param oldmgr name of old manager (to limit scope)
	 * @throws TdbException if changing fails
	 */
	public void changeMgr(final String newmgr,final String oldmgr) throws TdbException {
		changeMgr(newmgr,oldmgr,null);
	}
	
	/** Change database manager
	 * 
	 * @param newmgr name of new manager
	 * @throws TdbException if changing fails
	 */
	public void changeMgr(final String newmgr) throws TdbException {
		changeMgr(newmgr,null,null);
	}

	/** Private index implementation
	 * @param db database name
	 * @param reindex true to reindex, false to index
	 * @throws TdbException if indexing fails
	 */
	private void do_index(final String db,boolean reindex) throws TdbException {
		if(db == null || db.length() == 0) {
			throw new TdbException(-6);
		}
		final Document req = DOMUtils.createRequest(getSession(),"TASK_REQ");
		final Element root = req.getDocumentElement();
		root.setAttribute("NAME",db);
		root.setAttribute("OP","INDEX");
		DOMUtils.setBooleanAttr(root,"REINDEX",reindex);
		xmlTransaction(req,"TASK_RES",this);
	}
	
	/** Index database (using the global database design buffer)
	 * @throws TdbException if indexing fails
	 */
	public void index() throws TdbException {
		do_index(getControlObject().getName(),false);
	}
	
	/** Reindex database (using the global database design buffer)
	 * @throws TdbException if indexing fails
	 */
	public void reindex() throws TdbException {
		do_index(getControlObject().getName(),true);
	}

	/** Load database (using the global database design buffer)
	 * 
	 * @param tform transformation program name
	 * @throws TdbException if operation fails
	 */
	public void load(final String tform) throws TdbException {
		if(getControlObject().getName().length() == 0 || tform == null || tform.length() == 0) {
			throw new TdbException(-6);
		}
		final Document req = DOMUtils.createRequest(getSession(),"TASK_REQ");
		final Element root = req.getDocumentElement();
		root.setAttribute("NAME",getControlObject().getName());
		root.setAttribute("OP","LOAD");
		root.setAttribute("TFORM",tform);
		xmlTransaction(req,"TASK_RES",this);
	}
	
	/** Load-and-index database (using the global database design buffer)
	 * 
	 * @param tform transformation program name
	 * @throws TdbException if operation fails
	 */
	public void loadAndIndex(final String tform) throws TdbException {
		if(getControlObject().getName().length() == 0 || tform == null || tform.length() == 0) {
			throw new TdbException(-6);
		}
		final Document req = DOMUtils.createRequest(getSession(),"TASK_REQ");
		final Element root = req.getDocumentElement();
		root.setAttribute("NAME",getControlObject().getName());
		root.setAttribute("OP","LOADIX");
		root.setAttribute("TFORM",tform);
		xmlTransaction(req,"TASK_RES",this);
	}
	
	/** Load-and-reindex database (using the global database design buffer)
	 * 
	 * @param tform transformation program name
	 * @throws TdbException if operation fails
	 */
	public void loadAndReindex(final String tform) throws TdbException {
		if(getControlObject().getName().length() == 0 || tform == null || tform.length() == 0) {
			throw new TdbException(-6);
		}
		final Document req = DOMUtils.createRequest(getSession(),"TASK_REQ");
		final Element root = req.getDocumentElement();
		root.setAttribute("NAME",getControlObject().getName());
		// Load-and-reindex uses the same LOADIX operation as loadAndIndex, and REINDEX alone tells
		// them apart.
		root.setAttribute("OP","LOADIX");
		DOMUtils.setBooleanAttr(root,"REINDEX",true);
		root.setAttribute("TFORM",tform);
		xmlTransaction(req,"TASK_RES",this);
	}
	
	/** Copy database
	 * 
	 * @param newname new database name
	 * @param newobj new control object
	 * @throws TdbException if causing an error
	 */
	public void copy(final String newname,final TdbControlObject newobj) throws TdbException {
		if(getControlObject().getName().length() == 0 || newname == null || newname.length() == 0) {
			throw new TdbException(-6);
		}
		final Document req = DOMUtils.createRequest(getSession(),"BASE_REQ");
		final Element root = req.getDocumentElement();
		root.setAttribute("NAME",getControlObject().getName());
		root.setAttribute("OP","COPY");
		root.setAttribute("NEWNAME",newname);
		root.setAttribute("TYPE",getDesignType());
		// The response goes into newobj, so this object keeps describing the source database.
		xmlTransaction(req,"BASE_RES",this,newobj);
	}
	
	/** Copy a database including all referenced objects
	 * 
	 * @param newname new database name
	 * @param newobj new control object
	 * @throws TdbException if causing an error
	 */
	public void deepCopy(final String newname,final TdbControlObject newobj) throws TdbException {
		if(getControlObject().getName().length() == 0 || newname == null || newname.length() == 0) {
			throw new TdbException(-6);
		}
		final Document req = DOMUtils.createRequest(getSession(),"BASE_REQ");
		final Element root = req.getDocumentElement();
		root.setAttribute("NAME",getControlObject().getName());
		root.setAttribute("OP","CLONE");
		root.setAttribute("NEWNAME",newname);
		root.setAttribute("TYPE",getDesignType());
		// The response goes into newobj, so this object keeps describing the source database.
		xmlTransaction(req,"BASE_RES",this,newobj);
	}
	
	/** Add a foreign key to database (using the global database design buffer)
	 * @param key         key name
	 * @param linkdb      linked database name
	 * @param linkfld     linked field name
	 * @param on_update   on update type
	 * @param on_delete   on delete type
	 * @throws TdbException if operation fails
	 */
	public void addForeignKey(final String key,final String linkdb,final String linkfld,final TdbIntegrityType on_update,final TdbIntegrityType on_delete) throws TdbException {
		if(getControlObject().getName().length() == 0 || key == null || key.length() == 0 || linkdb == null || linkdb.length() == 0 ||
		   linkfld == null || linkfld.length() == 0 || on_update == TdbIntegrityType.Undefined || on_delete == TdbIntegrityType.Undefined) {
			throw new TdbException(-6);
		}
		final Document req = DOMUtils.createRequest(getSession(),"BASE_REQ");
		final Element root = req.getDocumentElement();
		root.setAttribute("NAME",getControlObject().getName());
		root.setAttribute("OP","VALFORKEY");
		root.setAttribute("KEY",key);
		root.setAttribute("LINKDB",linkdb);
		root.setAttribute("LINKFLD",linkfld);
		root.setAttribute("UPDATE",on_update.getName());
		root.setAttribute("DELETE",on_delete.getName());
		xmlTransaction(req,"BASE_RES",this);
		TdbIntegrityRule rule = new TdbIntegrityRule();
		rule.setKey(key);
		rule.setLinkDatabase(linkdb);
		rule.setLinkField(linkfld);
		// The new rule is recorded as incoming, so writeIntegrityRules will not send it again on
		// the next put. The server side was already changed by the VALFORKEY transaction above.
		rule.setOutgoing(false);
		rule.setOnUpdate(on_update);
		rule.setOnDelete(on_delete);
		m_rules.add(rule);
	}
	
	/** Delete a foreign key from database (using the global database design buffer)
	 * @param key key name
	 * @throws TdbException if operation fails
	 */
	public void deleteForeignKey(final String key) throws TdbException {
		if(getControlObject().getName().length() == 0 || key == null || key.length() == 0) {
			throw new TdbException(-6);
		}
		final Document req = DOMUtils.createRequest(getSession(),"BASE_REQ");
		final Element root = req.getDocumentElement();
		root.setAttribute("NAME",getControlObject().getName());
		root.setAttribute("OP","DELFORKEY");
		root.setAttribute("KEY",key);
		try {
			xmlTransaction(req,"BASE_RES",this);
		} catch(TdbException e) {
			// An exception carrying code 0 is treated as success, so the local rules are still
			// pruned. Any other code leaves m_rules untouched.
			if(e.getCode() != 0) {
				throw e;
			}
		}
		TdbIntegrityRule rule = new TdbIntegrityRule();
		rule.setKey(key);
		rule.setOutgoing(false);
		// Vector.remove drops only the first equal element, so the loop repeats until no rule
		// equal to this key-only probe remains.
		while(m_rules.contains(rule)) {
			m_rules.remove(rule);
		}
	}
	
	/** Delete all foreign keys for a database
	 * @throws TdbException if operation fails.
	 */
	public void deleteForeignKeys() throws TdbException {
		if(getControlObject().getName().length() == 0) {
			throw new TdbException(-6);
		}
		final Document req = DOMUtils.createRequest(getSession(),"BASE_REQ");
		final Element root = req.getDocumentElement();
		root.setAttribute("NAME",getControlObject().getName());
		root.setAttribute("OP","CLRFORKEYS");
		xmlTransaction(req,"BASE_RES",this);
		// All local rules are dropped, incoming and outgoing alike, but only after the server
		// succeeded.
		m_rules.clear();
	}
	
	/** Perform a diagnostics check on the database (using the global database design buffer)
	 * @param sink error check result sink
	 * @param phase phase of request (start, continue, end)
	 * @throws TdbException if operation fails
	 */
	public void diagnose(final TdbErrorCheckSink sink,int phase) throws TdbException {
		if(getControlObject().getName().length() == 0 || sink == null) {
			throw new TdbException(-6);
		}
		final Document req = DOMUtils.createRequest(getSession(),"BASE_REQ");
		final Element root = req.getDocumentElement();
		root.setAttribute("NAME",getControlObject().getName());
		root.setAttribute("OP","DIAGNOSE");
		DOMUtils.setIntegerAttr(root,"PHASE",phase);
		xmlTransaction(req,"BASE_RES",this,sink);
	}
	
	/** Perform a diagnostics check on the database (using the global database design buffer)
	 * @param sink error check result sink
	 * @throws TdbException if operation fails
	 */
	public void diagnose(final TdbErrorCheckSink sink) throws TdbException {
		// The phase defaults to 0 when none is given.
		diagnose(sink,0);
	}

	/** Compress the database with the specified context
	 * @param ctx compression context
	 * @param all if true, compress whole database
	 * @throws TdbException if operation fails
	 */
	public void compress(final TdbCompressionContext ctx,boolean all) throws TdbException {
		// A context that already reports completion is left alone, so calling again after the END
		// step is a no-op.
		if(ctx.isComplete()) {
			return;
		}
		// The new name must be non-empty on every call, even on continuation steps where only the
		// handle is sent.
		if(getControlObject().getName().length() == 0 || ctx.getNewName().length() == 0) {
			throw new TdbException(-6);
		}
		// get request doc'
		Document req = DOMUtils.createRequest(getSession(),"BASE_REQ");
		Element root = req.getDocumentElement();
		// set op code
		root.setAttribute("NAME",getControlObject().getName());
		root.setAttribute("OP","COMPRESS");
		DOMUtils.setBooleanAttr(root,"KEEP",ctx.getKeepRecordIds());
		// detect type of compression
		if(all) {
			root.setAttribute("TYPE","ALL");
			root.setAttribute("NEW",ctx.getNewName());
		} else if(!ctx.isStarted()) {
			root.setAttribute("TYPE","INIT");
			root.setAttribute("NEW",ctx.getNewName());
		} else {
			root.setAttribute("TYPE","CONT");
			root.setAttribute("HANDLE",ctx.getContext());
		}
		// do the transaction
		xmlTransaction(req,"BASE_RES",this,ctx);
		// If operation completed but it was partial, end it
		if(!all && ctx.isComplete()) {
			// get request doc'
			req = DOMUtils.createRequest(getSession(),"BASE_REQ");
			root = req.getDocumentElement();
			// set op code
			root.setAttribute("NAME",getControlObject().getName());
			root.setAttribute("OP","COMPRESS");
			root.setAttribute("TYPE","END");
			root.setAttribute("HANDLE",ctx.getContext());
			// do the transaction
			xmlTransaction(req,"BASE_RES",this);
		}
	}
	
	/** Sink DOM element
	 * @param node node to sink
	 * @param arg optional argument to node sinker (in this case the context)
	 * @throws TdbException on error
	 */
	public void sinkNode(Node node,Object arg) throws TdbException {
		String name = node.getNodeName();
		// The argument selects the parsing context. Null or 0 means top-level children of a
		// BASE_RES, 1 means general property tags, 2 means one field node and 3 means one
		// integrity rule node. Any non-Integer argument causes a ClassCastException.
		int iarg = arg == null ? 0 : ((Integer)arg).intValue();
		switch(iarg) {
			case 0: {
				if(name.equals("GENERAL")) {
					DOMUtils.sinkChildren(node,this,1);
				} else if(name.equals("INTEGRITY_RULES")) {
					DOMUtils.sinkChildren(node,this,3);
				} else if(name.equals("INDEXING")) {
					// Indexing rules are parsed by m_ts itself, so this object never interprets
					// those tags.
					DOMUtils.sinkChildren(node,m_ts,null);
				} else if(name.equals("FIELDS")) {
					DOMUtils.sinkChildren(node,this,2);
				} else if(name.equals("COUNT")) {
					// Integer.parseInt throws NumberFormatException on non-numeric text, and this
					// is not wrapped in a TdbException.
					m_count = Integer.parseInt(node.getFirstChild().getNodeValue());
				} else if(name.equals("LAST_UPDATE")) {
					m_lastUpdate = DOMUtils.getField(node);
				} else if(name.equals("LAST_INDEX")) {
					m_lastIndex = DOMUtils.getField(node);
				} else if(name.equals("OWNER")) {
					// Only the exact value "T" counts as owned, and any other value means not
					// owned.
					m_owner = ((Element)node).getAttribute("VALUE").equals("T");
					if(!m_owner) {
						// A non-owner response carries the general property tags beside OWNER
						// instead of inside GENERAL. The parent's children are therefore parsed
						// again in context 1, which fills the file names, ASE names and flags from
						// that level.
						DOMUtils.sinkChildren(node.getParentNode(),this,1);
					}
				} else if(name.equals("DEFRAG")) {
					// Each file flag is true only for the exact value "T". databaseNeedsDefrag
					// combines all three.
					m_bafDefrag = ((Element)node).getAttribute("BAF").equals("T");
					m_bifDefrag = ((Element)node).getAttribute("BIF").equals("T");
					m_vifDefrag = ((Element)node).getAttribute("VIF").equals("T");
				} 
			} break;
			case 1: {
				if(name.equals("BAF")) {
					m_bafFile = DOMUtils.getField(node);
				} else if(name.equals("BIF")) {
					m_bifFile = DOMUtils.getField(node);
				} else if(name.equals("VIF")) {
					m_vifFile = DOMUtils.getField(node);
				} else if(name.equals("LOG")) {
					m_logFile = DOMUtils.getField(node);
				} else if(name.equals("SEARCH")) {
					m_wordChars = DOMUtils.getField(node);
				} else if(name.equals("LOAD_ASE_PRE")) {
					m_baffitAsePre = DOMUtils.getField(node);
				} else if(name.equals("LOAD_ASE_POST")) {
					m_baffitAsePost = DOMUtils.getField(node);
				} else if(name.equals("PID")) {
					m_pidField = DOMUtils.getField(node);
				} else if(name.equals("CHARSET")) {
					m_charSet = DOMUtils.getField(node);
				} else if(name.equals("APPL_ID")) {
					m_applId = DOMUtils.getField(node);
				} else if(name.equals("REPORT")) {
					m_outputFormat = DOMUtils.getField(node);
				} else if(name.equals("EFORM")) {
					m_entryForm = DOMUtils.getField(node);
				} else if(name.equals("RID")) {
					m_ridField = DOMUtils.getField(node);
				} else if(name.equals("RECNR")) {
					m_counterField = DOMUtils.getField(node);
				} else if(name.equals("FOLDING")) {
					m_foldingClass = DOMUtils.getField(node);
				} else if(name.equals("COMMENT")) {
					m_comment = DOMUtils.getField(node);
				} else if(name.equals("SUB_QUE")) {
					m_submitQueue = DOMUtils.getField(node);
				} else if(name.equals("SUB_ASE_PRE")) {
					m_submitAsePre = DOMUtils.getField(node);
				} else if(name.equals("SUB_ASE_POST")) {
					m_submitAsePost = DOMUtils.getField(node);
				} else if(name.equals("CONTAINER")) {
					m_container = DOMUtils.getField(node);
				} else if(name.equals("XML")) {
					m_xmlEnabled = DOMUtils.getBooleanField(node);
				} else if(name.equals("CHINESE")) {
					m_chinese = TdbSegmentationType.getTypeof(DOMUtils.getField(node));
				} else if(name.equals("REORG")) {
					m_autoReorg = DOMUtils.getBooleanField(node);
				} else if(name.equals("AUDIT")) {
					m_audit = DOMUtils.getBooleanField(node);
				} else if(name.equals("LOG_DEL")) {
					m_logDeletes = DOMUtils.getBooleanField(node);
				} else if(name.equals("SUB_OPT")) {
					m_submitOpt = DOMUtils.getIntegerField(node);
				} 
			} break;
			case 2: {
				// Each FIELDS child becomes one new field, in response order. get sorts them
				// afterwards.
				TdbFieldDesign fld = new TdbFieldDesign();
				DOMUtils.sinkChildren(node,fld,null);
				m_fields.add(fld);
			} break;
			case 3: {
				Element elem = (Element)node;
				TdbIntegrityRule rule = new TdbIntegrityRule();
				// Any TYPE other than "OUTGOING" is stored as an incoming rule.
				rule.setOutgoing(elem.getAttribute("TYPE").equals("OUTGOING"));
				rule.setKey(elem.getAttribute("KEY"));
				rule.setLinkDatabase(elem.getAttribute("LINKDB"));
				rule.setLinkField(elem.getAttribute("LINKFLD"));
				rule.setOnDelete(TdbIntegrityType.getTypeof(elem.getAttribute("DELETE")));
				rule.setOnUpdate(TdbIntegrityType.getTypeof(elem.getAttribute("UPDATE")));
				m_rules.add(rule);
			} break;
		}
	}
	
	/** Initialize object
	 */
	private void init() {
		// Init members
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
		m_comment = "";
		// The batch queue defaults to the session's default queue rather than an empty string, so
		// it depends on the session passed to the constructor.
		m_submitQueue = getSession().getDefaultQueueName();
		m_submitAsePre = "";
		m_submitAsePost = "";
		m_lastIndex = "";
		m_lastUpdate = "";
		m_container = "";
		m_xmlEnabled = false;
		// Auto-reorg is the only boolean property that defaults to on.
		m_autoReorg = true;
		m_audit = false;
		m_logDeletes = false;
		// The default sets bits 1 and 4, which means notify on completion and keep the logfile,
		// while leaving print logfile (bit 2) off.
		m_submitOpt = 5;
		m_count = 0;
		m_chinese = TdbSegmentationType.None;
		// Init containers
		m_fields.clear();
		m_ts.clear();
		m_rules.clear();
	}
	
	/** Write general properties of database
	 * @param root database node
	 */
	private void writeGeneralProperties(Element root) {
		// The tag names here must match those parsed in sinkNode context 1, or a value written by
		// put would not be read back by get.
		Element props = root.getOwnerDocument().createElement("GENERAL");
		DOMUtils.appendField(props,"BAF",m_bafFile);
		DOMUtils.appendField(props,"BIF",m_bifFile);
		DOMUtils.appendField(props,"VIF",m_vifFile);
		DOMUtils.appendField(props,"LOG",m_logFile);
		DOMUtils.appendField(props,"SEARCH",m_wordChars);
		DOMUtils.appendField(props,"LOAD_ASE_PRE",m_baffitAsePre);
		DOMUtils.appendField(props,"LOAD_ASE_POST",m_baffitAsePost);
		DOMUtils.appendField(props,"PID",m_pidField);
		DOMUtils.appendField(props,"CHARSET",m_charSet);
		DOMUtils.appendField(props,"APPL_ID",m_applId);
		DOMUtils.appendField(props,"REPORT",m_outputFormat);
		DOMUtils.appendField(props,"EFORM",m_entryForm);
		DOMUtils.appendField(props,"RID",m_ridField);
		DOMUtils.appendField(props,"RECNR",m_counterField);
		DOMUtils.appendField(props,"FOLDING",m_foldingClass);
		DOMUtils.appendField(props,"COMMENT",m_comment);
		DOMUtils.appendField(props,"SUB_QUE",m_submitQueue);
		DOMUtils.appendField(props,"SUB_ASE_PRE",m_submitAsePre);
		DOMUtils.appendField(props,"SUB_ASE_POST",m_submitAsePost);
		DOMUtils.appendField(props,"CONTAINER",m_container);
		DOMUtils.appendField(props,"XML",m_xmlEnabled);
		DOMUtils.appendField(props,"REORG",m_autoReorg);
		DOMUtils.appendField(props,"AUDIT",m_audit);
		DOMUtils.appendField(props,"LOG_DEL",m_logDeletes);
		DOMUtils.appendField(props,"SUB_OPT",m_submitOpt);
		// The segmentation type is written by name. sinkNode turns the CHINESE text back into the
		// type through TdbSegmentationType.getTypeof.
		DOMUtils.appendField(props,"CHINESE",m_chinese.getName());
		root.appendChild(props);
	}
	
	/** Write integrity rules
	 * @param root database node
	 */
	private void writeIntegrityRules(Element root) {
		Document doc = root.getOwnerDocument();
		Element rules = doc.createElement("INTEGRITY_RULES");
		for(TdbIntegrityRule rule : m_rules) {
			// Only outgoing rules are written back. Incoming rules, including those recorded by
			// addForeignKey, stay local and are never sent by put or putProperties.
			if(rule.isOutgoing()) {
				Element r = doc.createElement("RULE");
				r.setAttribute("KEY",rule.getKey());
				r.setAttribute("LINKDB",rule.getLinkDatabase());
				r.setAttribute("LINKFLD",rule.getLinkField());
				r.setAttribute("DELETE",rule.getOnDelete().getName());
				r.setAttribute("UPDATE",rule.getOnUpdate().getName());
				rules.appendChild(r);
			}
		}
		root.appendChild(rules);
	}
}

package com.talsatro.trip.jxp.data;

import com.talsatro.trip.jxp.TdbControlObject;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbFieldType;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.TdbProduct;
import com.talsatro.trip.jxp.TdbTripFeature;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.database.TdbFieldDesign;
import com.talsatro.trip.jxp.internal.utils.Base64;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSession;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The record class is the core interface to the contents of a TRIPbase record.
 * It has direct support for reading records from the database, committing them,
 * and access to fields and parts.
 **/
public class TdbRecord extends TdbMessageProvider 
		implements DOMSink {

	private Map<String, TdbFieldTemplate> 	m_template;		// field template
	private TdbComponentVector 				m_parts;		// actual parts
	private Vector<Integer> 				m_delparts;		// parts to delete
	private TdbDatabaseDesign				m_dbdesign;
	private TdbFieldDesign					m_rnfld;		// record name field
	private TdbFieldDesign                  m_ridfld;		// record number field
	private TdbFieldDesign					m_pnfld;		// part name field
	private TdbComponent					m_head;			// head part
	private String							m_database;		// database name
	private String							m_recname;		// record name
	private String							m_tstamp_ascii;	// time stamp of last update
	private String							m_cache_id;		// lock ID
	private boolean							m_inchead;		// get head?
	private boolean							m_incparts;		// get parts?
	private boolean							m_bIsXmlRecord;	// is an xml record
	private boolean 						m_bIsGraphRecord; // is an rdf record
	private boolean							m_bIndexOnCommit;	// perform indexing when committing
	private boolean							m_bLocked = false;  // record is locked
	private boolean							m_bDeleted = false; // record has been deleted
	private int								m_recnr;		// record number
	private int								m_partnr;		// part number
	private int								m_rank;
	private int								m_rawrank;
	private int								m_ris;			// ordinal in searchset
	private int								m_fromSearchSet; // searchset this came from
	private Vector<String>                  m_categories;   // categories list - used for mining
	private Vector<TdbAseCall>              m_updateAses;   // operations to perform on update
	private Vector<TdbAseCall>              m_insertAses;   // operations to perform on insert
	private TdbNlpInfo						m_nlpInfo = null; // holds NLP configuration and results
	
	public TdbRecord(TdbSession session)
			throws TdbException {
		super(session, TdbInterfaceType.ANY);
		clear(true);
	}

	/**
	 * Creates a new record object for the specified database design.
	 * @param session the session context
	 * @param design the database to create the record specific for
	 * @param createFields whether to auto-create field templates for all relevant fields from the provided database design.
	 * @throws TdbException
	 */
	public TdbRecord(TdbSession session, TdbDatabaseDesign design, boolean createFields)
			throws TdbException {
		super(session, TdbInterfaceType.PHYSICAL);
		clear(true);
		readDesign(design, createFields);
	}

	/**
	 * Creates a new record object for the specified database design name.
	 * @param session the session context
	 * @param name the database to create the record specific for
	 * @param createFields whether to auto-create field templates for all relevant fields from the provided database design.
	 * @throws TdbException
	 */
	public TdbRecord(TdbSession session, String name, boolean createFields)
			throws TdbException {
		super(session, TdbInterfaceType.PHYSICAL);
		clear(true);
		TdbDatabaseDesign db = new TdbDatabaseDesign(session);
		db.get(name);
		readDesign(db, createFields);
	}

	/**
	 * Creates a new record object for the specified control object design.
	 * @param session the session context
	 * @param ob the database to create the record specific for
	 * @param createFields whether to auto-create field templates for all relevant fields from the provided database design.
	 * @throws TdbException
	 */
	public TdbRecord(TdbSession session, TdbControlObject ob, boolean createFields)
			throws TdbException {
		this(session, ob.getName(), createFields);
	}

	/**
	 * *** INTERNAL ***
	 * @param session the session context
 	 * @param deleted the creator of this object wants to indicate that the record has BEEN DELETED
	 * @throws TdbException
	 */
	TdbRecord(TdbSession session, boolean deleted) throws TdbException {
		super(session, TdbInterfaceType.ANY);
		clear(true);
		// This must follow clear(true), which forces m_bDeleted back to false.
		m_bDeleted = deleted;
	}
	
	protected String getFetchRequest() {
		return "FETCH_REQ";
	}

	protected String getFetchResponse() {
		return "FETCH_RES";
	}

	TdbDatabaseDesign getDatabaseDesign() {
		return m_dbdesign;
	}

	void setDatabaseDesign(TdbDatabaseDesign design) {
		m_dbdesign = design;
	}

	protected TdbFieldDesign getReadablePartNameField() {
		return m_pnfld;
	}

	protected TdbFieldDesign getReadableRecordNameField() {
		return m_rnfld;
	}

	protected TdbFieldDesign getReadableRecordNumberField() {
		return m_ridfld;
	}

	/**
	 * Both records share one template map, so template changes on either record affect the other.
	 */
	protected void setWriteableTemplate(TdbRecord rec) {
		m_template = rec.m_template;
	}

	protected void setWriteableRank(int rank) {
		m_rank = rank;
	}

	protected void setWriteableRawRank(int rank) {
		m_rawrank = rank;
	}

	public String getDatabaseName() {
		return m_database;
	}
	
	public void setDatabaseName(String name) {
		m_database = name;
	}

	public void setRecordNameField(TdbFieldDesign field) {
		m_rnfld = field;
	}

	public void setPartNameField(TdbFieldDesign field) {
		m_pnfld = field;
	}

	public void setRecordNumberField(TdbFieldDesign field) {
		m_ridfld = field;
	}

	/**
	 * This returns the string value of the field designated as the "record name" field.
	 * @return the record name value or the empty string if none has been specified or if 
	 *         no record name field was established in the database design
	 * @throws TdbException
	 */
	public String getRecordName() throws TdbException {
		// The name is copied from the first value of the head's record name field only while
		// m_recname is still empty. Once set, it is cached, and later edits to that field are not
		// reflected here.
		if (m_recname.length() == 0 && m_rnfld != null) {
			TdbField rn = m_head.getField(m_rnfld.getName());
			if (rn != null) {
				m_recname = rn.getValue(0);
			}
		}
		return m_recname;
	}

	/**
	 * Get setting for virtual index on commit. When this flag is in effect,
	 * TRIPbase will check whether a search option has been defined for the
	 * database in question and, if so, add the record to that search option's
	 * worksets immediately, rather than waiting for a regular indexing run
	 * to be performed.
	 * 
	 * @return Current setting for virtual index on commit
	 */
	public boolean getIndexOnCommit() {
		return m_bIndexOnCommit;
	}

	/**
	 * Set flag for virtual index on commit. When this flag is in effect,
	 * TRIPbase will check whether a search option has been defined for the
	 * database in question and, if so, add the record to that search option's
	 * worksets immediately, rather than waiting for a regular indexing run
	 * to be performed.
	 * 
	 * @param enable New setting for virtual index on commit
	 */
	public void setIndexOnCommit(boolean enable) {
		m_bIndexOnCommit = enable;
	}
	
	/**
	 * This returns the time stamp that was retrieved with the record.
	 * @return the time stamp as a pre-parsed Date object or a fixed date in 1970 if no time stamp was retrieved or if 
	 *         no record was retrieved yet
	 * @throws TdbException 
	 */
	public Date getTimeStamp() throws TdbException {
		if(m_tstamp_ascii == null || m_tstamp_ascii.length() == 0)
		{
			Calendar cal = GregorianCalendar.getInstance();
			cal.set(1970,1,1,0,0,0);
			return cal.getTime();
		}
		else
		{
			return getSession().getCurrentDateform().formatTimestamp(m_tstamp_ascii);
		}
	}
	
	
	void setTimeStamp(String tstamp)
	{
		m_tstamp_ascii = tstamp;
	}
	
	
	/**
	 * Obtains the searchset number from which this record was retrieved  
	 * @return search set number.  0 means this record did not come from a search set.
	 */
	int getFromSearchSet()
	{
		return m_fromSearchSet;
	}
	

	/**
	 * This method should be invoked for the record object by the calling search result. 
	 * It indicates the search set number this record came from in the 
	 * case of a record that was obtained via a search result.  Default is 0 implying it did 
	 * not come from a search result
	 */
	void setFromSearchSet(int srchnr)
	{
		m_fromSearchSet = srchnr;
	}

	
	/**
	 * Returns the ordinal of this record within a search set.  0 means it did not come from a search set.
	 * @return ordinal of this record within a search set
	 */
	int getOrdinal()
	{
		return m_ris;
	}
	
	
	/**
	 * This method should be invoked for the record object by the calling search result. 
	 * It indicates the ordinal location within a searchset of this record.  Default is 0 implying it did 
	 * not come from a search result
	 */
	void setOrdinal(int ris)
	{
		m_ris = ris;
	}
	
	
	/**
	 * This sets the string value of the field designated as the "record name" field
	 * in the record's database. If no field is designated as "record name" field, only the
	 * record name attribute is set.
	 * @param name the string value of the record name field
	 * @throws TdbException
	 */
	public void setRecordName(String name) throws TdbException {
		// A null name is ignored and leaves both the attribute and the field unchanged. An empty
		// string clears the attribute.
		if (null == name) return;
		m_recname = name;
		if (m_rnfld != null) {
			TdbField rname = m_head.getField(m_rnfld.getName());
			if (rname == null) {
				rname = m_head.createField(m_rnfld);
			}
			// Only the first value is written; any further values of the field are left as they
			// are.
			if (rname.getValueCount() < 1) {
				rname.appendValue(name);
			} else {
				rname.setValue(0, name);
			}
		}
	}

	/**
	 * This returns the record id that was retrieved with the record or set by the application. 
	 * @return the record id.
	 * @throws TdbException 
	 */
	public int getRecordId() throws TdbException {
		if (m_recnr <= 0 && m_ridfld != null) {
			TdbField rid = m_head.getField(m_ridfld.getName());
			if (rid != null && rid.getValueCount() > 0) {
				// The first value must be a decimal integer, or parseInt throws
				// NumberFormatException. The parsed number is cached in m_recnr.
				m_recnr = Integer.parseInt(rid.getValue(0));
			}
		}
		return m_recnr;
	}
	
	/**
	 * Sets the record id. If a field is designated as record number field,
	 * that field will be filled with the record id. 
	 * @param id the record id.
	 * @throws TdbException 
	 */
	public void setRecordId(int id) throws TdbException {
		m_recnr = id;
		if (m_ridfld != null) {
			TdbField rid = m_head.getField(m_ridfld.getName());
			if (rid == null) {
				rid = m_head.createField(m_ridfld);
			}
			// Only the first value is replaced or created, as in setRecordName.
			if (rid.getValueCount() == 0) {
				rid.appendValue(String.valueOf(id));
			} else {
				rid.setValue(0, String.valueOf(id));
			}
		}
	}

	/**
	 * This allows us to specify whether we want to retrieve the head part's 
	 * contents with the next get operation. The 
	 * default setting is true, meaning that we retrieve the head part when
	 * we do gets.
	 */
	public void setRetrieveHead(boolean head)
	{
		m_inchead = head;
	}	

	/**
	 * This allows us to specify whether we want to retrieve the record's
	 * component parts or just the head part. The default setting is true, 
	 * meaning that we retrieve all parts when we do gets.
	 */
	public void setRetrieveParts(boolean parts)
	{
		m_incparts = parts;
	}

	/**
	 * This allows us to specify a single part to retrieve. The default setting is 0, which means
	 * that all parts are retrieved.
	 */
	public void setPartId(int id)
	{
		m_partnr = id;
	}	

	/**
	 * This returns the head part object.
	 * @return the head part object.
	 */
	public TdbComponent getHead() {
		return m_head;
	}
	
	/**
	 * This returns a collection corresponding to all of the record's parts that have
	 * been loaded, excluding the head part. 
	 * @return a collection of TdbComponent corresponding to all actual parts that have
	 * been loaded, without the head
	 */
	public List<TdbComponent> parts() {
		// The live list is returned. Parts removed through it are not queued for deletion, unlike
		// with deleteComponent.
		return m_parts;
	}

	/**
	 * Returns a collection of the category hits that came with this record.
	 * @return a list of category names
	 */
	public List<String> getCategories() {
		return m_categories;
	}
	
	/**
	 * This returns a collection corresponding to the ASE calls to be done on UPDATE operation
	 * @return a collection of TdbAseCall objects 
	 */
	public List<TdbAseCall> updateAseList() {
		return m_updateAses;
	}

	/**
	 * This returns a collection corresponding to the ASE calls to be done on INSERT operation
	 * @return a collection of TdbAseCall objects 
	 */
	public List<TdbAseCall> insertAseList() {
		return m_insertAses;
	}

	/**
	 * This returns the rank value that was calculated for the record when it 
	 * was obtained with a search result.
	 * @return the rank value, or 0 if no rank was retrieved
	 */
	public int getRank() {
		return m_rank;
	}

	/**
	 * This returns the raw rank value that was calculated for the record when it 
	 * was obtained with a search result.
	 * @return the raw rank value, or 0 if no rank was retrieved
	 */
	public int getRawRank() {
		return m_rawrank;
	}

	/**
	 * Whether this record is an XML record.
	 * @return whether this record is an XML record.
	 */
	public boolean isXmlRecord() {
		return m_bIsXmlRecord;
	}

	/**
	 * Whether this record is an RDF record.
	 * @return whether this record is an RDF record.
	 */
	public boolean isGraphRecord() {
		return m_bIsGraphRecord;
	}
	
	/**
	 * Returns the data structure for the NLP configuration for this record.
	 * This may involve allocating the structure. 
	 * @return the TdbNlpInfo object for the record
	 */
	public TdbNlpInfo getNlpInfo() {
		if (null == m_nlpInfo ) {
			m_nlpInfo = new TdbNlpInfo( this );
		}
		return m_nlpInfo;
	}
	
	/**
	 * Test if this record has been deleted.
	 * @return true if the record has been deleted, false otherwise
	 */
	public boolean isDeleted() {
		return m_bDeleted;
	}

	/**
	 * Checks whether any content has been changed in the record. Modifications to fields, parts, order of parts, etc will be reported.
	 * @return true if the record has changed, false otherwise
	 */
	public boolean isChanged() {
		// Changes to the part list itself, such as additions, removals or reordering, are checked
		// before any field.
		if(m_parts.isChanged()) {
			return true;
		}
		if(m_head != null) {
			for(TdbField f : m_head.fields()) {
				if(f.isChanged()) {
					return true;
				}
			}
		}
		if(m_parts != null) {
			for(TdbComponent c : m_parts) {
				for(TdbField f : c.fields()) {
					if(f.isChanged()) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * This method allows the application to append a new field to the retrieval template. 
	 * Base names and merge parts fetch types are only accepted when the
	 * current session supports them.
	 * @param tmpl a field template object
	 * @throws TdbException 
	 */
	public void addToTemplate(TdbFieldTemplate tmpl) throws TdbException {
		if(tmpl.getBaseName() != null && ! getSession().supportsFeature(TdbTripFeature.FQNameTemplateRetrieval)) {
			throw new TdbException(-10, "Using base name in field template requires a newer version of TRIPsystem.");
		}
		if(tmpl.getFetchType() == TdbFieldFetchType.FocusMergeParts 
			|| tmpl.getFetchType() == TdbFieldFetchType.ExtractMergeParts
			|| tmpl.getFetchType() == TdbFieldFetchType.FocusOrExtractMergeParts) {
			if(! getSession().supportsFeature(TdbTripFeature.FetchMergeParts)) {
				throw new TdbException(-10, "Using merge parts fetch option in field template requires a newer version of TRIPsystem.");
			}
		}
		// when inserting the new template, we replace any existing one whose name is the same
		tmpl.normalizeNames();		
		// A template with the same qualified name replaces the earlier one. removeFromTemplate
		// looks up the trimmed, upper-cased name, so it matches only keys stored in that form.
		m_template.put(tmpl.getFQName(), tmpl);
	}	

	/**
	 * This method allows the application to append a new field to the retrieval template. 
	 * This is essentially a shortcut for {@link TdbRecord#addToTemplate(TdbFieldTemplate)}
	 * that only creates a template with the specified name.
	 * @param name the field name (case insensitive)
	 */
	public void addToTemplate(String name) throws TdbException {
		addToTemplate(new TdbFieldTemplate(name));
	}
	
	/**
	 * This method allows the application to append a new field to the retrieval template. 
	 * This is essentially a shortcut for {@link TdbRecord#addToTemplate(TdbFieldTemplate)}
	 * that only creates a template with the specified name for the specified base name.
	 * @param fieldName the field name (case insensitive) 
	 * @param baseName the base name (case insensitive)
	 */
	public void addToTemplate(String fieldName, String baseName) throws TdbException {
		addToTemplate(new TdbFieldTemplate(fieldName, baseName));
	}
		
	/**
	 * This method allows the application to remove a field from the retrieval template.
	 * @param name the field name (case insensitive) or base-qualified name
	 */
	public void removeFromTemplate(String name) {
		// The name is trimmed and upper-cased before the lookup, as described for addToTemplate.
		m_template.remove(name.trim().toUpperCase());
	}

	/**
	 * This method allows the application to enumerate the field templates.
	 * @return an iterator object for the field templates
	 */
	public Iterator<TdbFieldTemplate> getFieldTemplates() {
		return m_template.values().iterator();
	}

	/**
	 * This method allows the application to obtain a field template by name.
	 * @param name the name of field to retrieve
	 * @return the field retrieval template or null if no such field template has been specified
	 */
	protected TdbFieldTemplate getFieldTemplate(String name) {
		return m_template.get(name);
	}

	/**
	 * This method sets the highlighted text markup to use for hit fields in the record. It applies to all
	 * field templates currently in the record. This is helpful
	 * to set the markup before making calls such as {@link TdbRecord#get()}
	 * @param before the "before" code
	 * @param after the "after" code
	 */
	public void setTemplateMarkup(String before, String after) {
		for (TdbFieldTemplate tmpl : m_template.values()) {
			tmpl.setBeforeHits(before);
			tmpl.setAfterHits(after);
		}
	}
	
	/**
	 * This method locks the db record. If a record name is set, we lock using
	 * the database and record name. Otherwise, we lock using the database and
	 * record number.
	 * @throws TdbException
	 */
	public void lock() throws TdbException {
		Document req = DOMUtils.createRequest(getSession(), "UPDATE_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "LOCK");
		root.setAttribute("BASE", m_database);
		// The name takes precedence. Without a name, a positive record number is required,
		// otherwise error -6.
		if (m_recname.length() > 0) {
			root.setAttribute("NAME", m_recname);
		} else {
			if (m_recnr <= 0) {
				throw new TdbException(-6);
			}
			DOMUtils.setIntegerAttr(root, "ID", m_recnr);
		}
		xmlTransaction(req, "UPDATE_RES", this);
		// The flag is set only after the server accepted the lock, since a failing transaction
		// throws before reaching this line.
		m_bLocked = true;
	}
	
	/**
	 * This method unlocks the currently locked record. Any exception
	 * raised while unlocking is ignored.
	 */
	public void unlock() {
		if (! m_bLocked) {
			return;
		}
		try  {
			Document req = DOMUtils.createRequest(getSession(), "UPDATE_REQ");
			Element root = req.getDocumentElement();
			root.setAttribute("OP", "UNLOCK");
			root.setAttribute("BASE", m_database);
			// Identification falls back from name to number to cache id. With none of them set,
			// the request goes out without an identifier.
			if (m_recname.length() > 0) {
				root.setAttribute("NAME", m_recname);
			} else if (m_recnr > 0) {
				DOMUtils.setIntegerAttr(root, "ID", m_recnr);
			} else if (m_cache_id.length() > 0) {
				root.setAttribute("CACHE_ID", m_cache_id);
			}
			xmlTransaction(req, "UPDATE_RES", this);
		} catch(Exception ex) {
		}
		m_bLocked = false;
		m_cache_id = "";
	}
	
	/**
	 * Appends a new component to the document. The new component is assigned a new part number, 
	 * which is determined from the current highest-numbered part + 1.
	 * @return the newly created part
	 */
	public TdbComponent appendComponent() {
		TdbComponent comp = new TdbComponent(this);
		// The new part number is one more than the highest existing one: parts 2 and 7 give 8, and
		// no parts give 1. Part numbers therefore never collide with 0, which denotes the head.
		int id = 0;
		for (TdbComponent part : m_parts) {
			if (part.getId() > id) {
				id = part.getId();
			}
		}
		comp.setPartNumber(id + 1);
		m_parts.add(comp);
		return comp;
	}

	/**
	 * Retrieve a component by part number. 
	 * Note: Part numbers do not necessarily match their position in the collection of components of a record.
	 * @param index the ID of the part to retrieve. A part number of 0 
	 * always retrieves the head part.
	 * @return the component that was found, or null if no component with the given part number exists in this record.
	 */
	public TdbComponent getComponent(int index) {
		if (index == 0) {
			return m_head;
		}
		for (TdbComponent comp : m_parts) {
			if (comp.getId() == index) {
				return comp;
			}
		}
		return null;
	}

	/**
	 * Retrieve a component by name. The comparison ignores case and surrounding whitespace.
	 * @param name the part's name
	 * @return the component object whose name matches the specified one, or null if no component with the given part name can be found.
	 */
	public TdbComponent getComponent(String name) throws TdbException {
		if (name == null || name.length() == 0) {
			throw new TdbException(-6);
		}
		String check = name.trim().toUpperCase();
		for (TdbComponent comp : m_parts) {
			if (comp.getName().trim().toUpperCase().equals(check)) {
				return comp;
			}
		}
		return null;
	}

	/**
	 * Mark the specified component for deletion. After committing the record, the part will be gone from the record.
	 * @param index part number to mark for deletion. You are not allowed to delete the head part.
	 * @throws TdbException
	 */
	public void deleteComponent(int index) throws TdbException {
		if (index == 0) {
			throw new TdbException(-6);
		}
		// Only the first matching part is removed. An unknown number is ignored silently. The
		// number is queued so the next update sends a DELETE for it.
		for (int i = 0; i < m_parts.size(); i++) {
			TdbComponent comp = m_parts.elementAt(i);
			if (comp.getId() == index) {
				m_parts.remove(i);
				m_delparts.add(index);
				break;
			}
		}
	}

	/**
	 * Mark the specified component for deletion. After committing the record, the part will be gone from the record.
	 * @param name part name to mark for deletion. You are not allowed to delete the head part.
	 * @throws TdbException
	 */
	public void deleteComponent(String name) throws TdbException {
		if (name == null || name.length() == 0) {
			throw new TdbException(-6);
		}
		String check = name.trim().toUpperCase();
		for (int i = 0; i < m_parts.size(); i++) {
			TdbComponent comp = m_parts.elementAt(i);
			// The comparison ignores case and surrounding whitespace, as in getComponent(String).
			if (comp.getName().trim().toUpperCase().equals(check)) {
				m_parts.remove(i);
				m_delparts.add(comp.getId());
				break;
			}
		}
	}

	/**
	 * Performs a get operation on the record using the current template and requested retrieval options.
	 * The template may have been modified since the record was instantiated. 
	 * The settings for whether to retrieve the full record and whether to retrieve all parts are 
	 * also considered.
	 * @throws TdbException
	 */
	public void get() throws TdbException {
		// clear(false) drops parts, pending deletions, categories and search-set data, but keeps
		// the database, name, number and template that the request needs.
		clear(false);
		xmlTransaction(mkGet(TdbDataFormat.RAW, true), getFetchResponse(), this, this);
		// Freshly loaded values must not count as modifications.
		clearChanges();
	}

	/**
	 * Performs a get operation on the record using the current template and requested retrieval options.
	 * The template may have been modified since the record was instantiated. 
	 * The settings for whether to retrieve the full record and whether to retrieve all parts are 
	 * also considered.
	 * The result of the get operation is returned as an XML document with data encoded as specified 
	 * with the TdbDataFormat parameter.
	 * @param format the format for get data
	 * @return an XML document with the resulting data
	 * @throws TdbException
	 */
	public Document get(TdbDataFormat format) throws TdbException {
		clear(false);
		docSink sink = new docSink();
		// This form only returns the response document. The record's own fields stay empty after
		// the clear above, and the result is null if no node arrives.
		xmlTransaction(mkGet(format, false), getFetchResponse(), this, sink, null, true);
		return sink.m_doc;
	}

	/**
	 * Creates a copy of this record in the specified database. 
	 * @param targetDatabase the database where the copy is to be created
	 * @return a record object representing the copy
	 * @throws TdbException 
	 */
	public TdbRecord copy(String targetDatabase) throws TdbException {
		TdbDatabaseDesign design;
		// The cached design is reused only when it exists and names the same database, compared
		// case-insensitively. Either way, get() below reloads it by name.
		if (m_database == null || m_dbdesign == null || ! targetDatabase.equalsIgnoreCase(m_database)) {
			design = new TdbDatabaseDesign(getSession());
		} else {
			design = m_dbdesign;
		}
		design.get(targetDatabase);
		return copy(design);
	}

	/**
	 * Creates a copy of this record in the specified database. 
	 * @param targetDatabase the database where the copy is to be created
	 * @return a record object representing the copy
	 * @throws TdbException 
	 */
	public TdbRecord copy(TdbDatabaseDesign targetDatabase) throws TdbException {
		Document req = DOMUtils.createRequest(getSession(), "INSERT_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "COPY");
		Element source = req.createElement("SOURCE");
		source.setAttribute("BASE", m_database);
		DOMUtils.setIntegerAttr(source, "ID", m_recnr);
		root.appendChild(source);
		Element target = req.createElement("TARGET");
		target.setAttribute("BASE", targetDatabase.getName());
		root.appendChild(target);
		TdbRecord theCopy = new TdbRecord(getSession(), targetDatabase, false);
		copySink sink = new copySink();
		xmlTransaction(req, "INSERT_RES", this, sink, null, false);
		// The copy is not read back. Its record number stays 0 and it carries the CACHE_ID
		// returned in TARGET, marked as locked. A commit on it therefore takes the insert path,
		// and makeInsertRecord sends that CACHE_ID.
		theCopy.m_cache_id = sink.getCacheId();
		theCopy.m_bLocked = true;
		return theCopy;
	}
	
	/**
	 * This method commits the record, including inserting a new one or updating an existing one.
	 * Records without a record id are inserted, others are updated.
	 * @throws TdbException
	 */
	public void commit() throws TdbException {
		this.commitImpl(false);
	}

	/**
	 * Synchronize this record with the search set it was obtained from. The record must
	 * have a record number and be associated with a search set.
	 * @throws TdbException
	 */
	void synch() throws TdbException {
		if (getRecordId() <= 0) {
			throw new TdbException(-999, "Synchronization cannot be done for new records.");
		}
		if (m_ris <= 0 && m_fromSearchSet <= 0) {
			throw new TdbException(-999, "Synchronization requires a record associated with an existing search set.");
		}
		this.commitImpl(true);
	}
	
	private void commitImpl(boolean synchOnly) throws TdbException {
		if (m_bDeleted)	{
			throw new TdbException(-999, "Record has been deleted - no modifications permitted.");
		}
				
		getSession().validate(TdbInterfaceType.PHYSICAL);

		// The hook runs before the database check, so an override may still set the database name
		// or change fields and parts.
		onBeforeCommit();
		
		if (m_database.length() == 0) {
			throw new TdbException(-6, "Database not specified.");
		}
				
		// perform any text extraction at client side

		clientSideTextExtraction();
		
		// do we need to insert or update?

		if (m_recnr <= 0) {
			// record wasn't retrieved or existed in the database before - we do an insert
			Document req = DOMUtils.createRequest(getSession(), "INSERT_REQ");
			Element root = req.getDocumentElement();
			Element target = req.createElement("TARGET");
			target.setAttribute("BASE", m_database);
			DOMUtils.setBooleanAttr(target, "INDEX", m_bIndexOnCommit);
			root.appendChild(target);
			
			if (m_insertAses.size() > 0) {
				Element aselist = req.createElement("ASE_LIST");
				for (TdbAseCall ase : m_insertAses) {
					Element aseElement = req.createElement("ASE");
					// The ASE argument is added as text only when non-empty; it must not be null.
					aseElement.setAttribute("NAME", ase.getName());
					if (ase.getArgument().length() > 0) {
						aseElement.appendChild(req.createTextNode(ase.getArgument()));
					}
					aselist.appendChild(aseElement);
				}
				root.appendChild(aselist);
			}
			
			if ((m_nlpInfo != null) && m_nlpInfo.isEnabled())  {
				Element enlp = m_nlpInfo.serialize(getSession(), req, false);
				if (null != enlp) {
					root.appendChild(enlp);
				}
			}
			
			root.appendChild(makeInsertRecord(req));
			onCommit(req);
			insertSink isink = new insertSink();
			// The record is passed as the sink argument. insertSink then takes the server-assigned
			// ID and name, but only while the record still has no id.
			xmlTransaction(req, "INSERT_RES", this, isink, this);
			isink = null;
			m_cache_id = "";
			m_bLocked = false;
		} else {
			// record was retrieved or existed in the database before - we do an update
			Document req = DOMUtils.createRequest(getSession(), "UPDATE_REQ");
			Element root = req.getDocumentElement();
			if(synchOnly) 
			{
				root.setAttribute("OP", "SYNC");
			}
			else
			{
				root.setAttribute("OP", "PUT");
			}

			
			Element domain = req.createElement("DOMAIN");
			DOMUtils.setBooleanAttr(domain, "INDEX", m_bIndexOnCommit);
			Element records = req.createElement("RECORDS");
			records.setAttribute("BASE", m_database);
			if (m_recname.length() > 0) {
				records.setAttribute("NAME", m_recname);
			} else {
				DOMUtils.setIntegerAttr(records, "ID", m_recnr);
			}
			// ORDINAL and SEARCH_SET are sent only when both are positive, even though synch()
			// accepts a record with just one of them set.
			if(synchOnly && m_ris > 0 && m_fromSearchSet > 0) {
				DOMUtils.setIntegerAttr(records, "ORDINAL", m_ris);
				DOMUtils.setIntegerAttr(records, "SEARCH_SET", m_fromSearchSet);
			}
			
			domain.appendChild(records);
			root.appendChild(domain);
			root.appendChild(makeUpdateValues(req));
			
			if (m_updateAses.size() > 0) {
				Element aselist = req.createElement("ASE_LIST");
				for (TdbAseCall ase : m_updateAses) {
					Element aseElement = req.createElement("ASE");
					aseElement.setAttribute("NAME", ase.getName());
					if (ase.getArgument().length() > 0) {
						aseElement.appendChild(req.createTextNode(ase.getArgument()));
					}
					aselist.appendChild(aseElement);
				}
				root.appendChild(aselist);
			}

			if ((m_nlpInfo != null) && m_nlpInfo.isEnabled()) {
				Element enlp = m_nlpInfo.serialize(getSession(), req, true);
				if (null != enlp) {
					root.appendChild(enlp);
				}
			}
			
			onCommit(req);
			xmlTransaction(req, "UPDATE_RES", this);
			// Pending part deletions are dropped only once the update transaction has returned
			// without throwing.
			m_delparts.clear();
			m_bLocked = false;
		}
		// The upload sink is emptied after either path, but only for NET sessions.
		if (getSession().getSessionType() == TdbInterfaceType.NET) {
			getSession().uploadSink().clear();
		}
		// A synchronization leaves the change flags set, so the same modifications are still
		// reported by isChanged() and sent by a later commit.
		if(! synchOnly) {
			clearChanges();
		}
	}
	
	/**
	 * This method deletes the record from the database. It needs to either be retrieved by a 
	 * get operation or have been initialized with a record number or record name. After deletion,
	 * all the field objects in the record are reset.
	 * @throws TdbException
	 */
	public void delete() throws TdbException {
		getSession().validate(TdbInterfaceType.PHYSICAL);
		if (m_database.length() == 0 || (m_recnr <= 0 && m_recname.length() == 0)) {
			throw new TdbException(-6);
		}
		Document req = DOMUtils.createRequest(getSession(), "DELETE_REQ");
		Element root = req.getDocumentElement();
		Element domain = req.createElement("DOMAIN");
		Element recs = req.createElement("RECORDS");
		recs.setAttribute("BASE", m_database);
		if (m_recname.length() > 0) {
			recs.setAttribute("NAME", m_recname);
		} else {
			DOMUtils.setIntegerAttr(recs, "ID", m_recnr);
		}
		domain.appendChild(recs);
		root.appendChild(domain);
		xmlTransaction(req, "DELETE_RES", this);
		// clear(true) resets m_bDeleted to false, so the flag has to be set after it. Any later
		// commit on this object then throws. The template, database name and record name are wiped
		// too, so the object cannot be fetched again without being set up anew.
		clear(true);
		m_bDeleted = true;
	}
	
	/**
	 * This method resets the record's fields and parts and, optionally, the record attributes
	 * such as database, record name, record number, part number and template.
	 * @param all resets all fields plus record attributes when true, only fields when false
	 */
	public void clear(boolean all) {
		if (all) {
			// unlock() runs before the name, number and database are reset, because its request
			// identifies the record by them. In the constructors m_bLocked is still false, so
			// unlock() returns before it reads any of these fields while they are still unset.
			unlock();
			m_database = "";
			m_recname = "";
			m_tstamp_ascii = "";
			m_cache_id = "";
			m_recnr = 0;
			m_inchead = true;
			m_incparts = true;
			m_partnr = 0;
			// m_ridfld and m_dbdesign are not reset here, only the record-name and part-name
			// fields.
			m_template = new HashMap<String,TdbFieldTemplate>();
			m_rnfld = null;
			m_pnfld = null;
			m_bIsXmlRecord = false;
			m_bIsGraphRecord = false;
			m_updateAses = new Vector<TdbAseCall>();
			m_insertAses = new Vector<TdbAseCall>();
			m_bIndexOnCommit = false;
			m_bDeleted = false;
		}
		m_head = new TdbComponent(this);
		m_parts = new TdbComponentVector();
		m_delparts = new Vector<Integer>();
		m_categories = new Vector<String>();
		// A re-fetched record loses its search-set association. ORDINAL may be restored by the
		// RECORD element, but the search-set number is not.
		m_fromSearchSet = 0;
		m_ris = 0;
	}

	private class TdbClassNamesSink implements DOMSink {
		public void sinkNode(Node node, Object arg) throws TdbException {
			TdbRecord rec =(TdbRecord)arg;
			StringBuilder val = new StringBuilder();
			String name = node.getNodeName();
			if (name.equals("SUB")) {
				// One category string is built per SUB element by concatenating its direct text
				// nodes with the first text of each HIT child. For example, "Sci" followed by a
				// HIT holding "ence" gives "Science".
				for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("HIT")) {
						if (child.hasChildNodes()) {
							val.append(child.getFirstChild().getNodeValue());
						}
					} else if (child.getNodeType() == Node.TEXT_NODE) {
						val.append(child.getNodeValue());
					}
				}
				rec.m_categories.add(val.toString());
			}
		}
	}
	
	public void sinkNode(Node node, Object arg) throws TdbException {
		// A null arg means the node belongs to the head. PART elements pass their new component as
		// arg, so FIELD children of a PART land in that part, and those of a RECORD land in the
		// head.
		TdbComponent comp = (arg == null ? m_head : (TdbComponent) arg);
		String name = node.getNodeName();
		if (name.equals("RECORD")) {
			// A missing ID yields -1. The <= 0 checks elsewhere treat that as "no record id", so a
			// later commit would insert the record as new.
			m_recnr = DOMUtils.getIntegerAttr(node, "ID", -1);
			m_tstamp_ascii = DOMUtils.getStringAttr(node, "TSTAMP");
			setRecordName(DOMUtils.getStringAttr(node, "NAME"));
			m_database = DOMUtils.getStringAttr(node, "BASE");
			m_rank = DOMUtils.getIntegerAttr(node, "RANK", 0);
			m_rawrank = DOMUtils.getIntegerAttr(node, "RAWRANK", 0);
			m_bDeleted  = DOMUtils.getBooleanAttr(node, "DELETED", false);
			m_ris = DOMUtils.getIntegerAttr(node, "ORDINAL", 0);
			DOMUtils.sinkChildren(node, this, null);
		} else if (name.equals("PART")) {
			comp = new TdbComponent(this);
			comp.setPartNumber(DOMUtils.getIntegerAttr(node, "ID", 0));
			DOMUtils.sinkChildren(node, this, comp);
			if (m_pnfld != null) {
				TdbField pn = comp.getField(m_pnfld.getName());
				if (pn != null) {
					// The part takes its name from the first value of the design's part-name
					// field, if the part carries that field.
					comp.setPartName(pn.getValue(0));
				}
			}
			m_parts.add(comp);
		} else if(name.equals("INT___CLASS_NAMES")) {
			TdbClassNamesSink cns = new TdbClassNamesSink();
			DOMUtils.sinkChildren(node, cns, this);
		} else if (name.equals("FIELD")) {
			String fieldName = DOMUtils.getStringAttr(node, "NAME");
			String fieldType = DOMUtils.getStringAttr(node, "TYPE");
			int fieldSize = DOMUtils.getIntegerAttr(node, "SIZE", 0);
			if(fieldName.equals("INT___CLASS_NAMES")) {
				TdbClassNamesSink cns = new TdbClassNamesSink();
				DOMUtils.sinkChildren(node, cns, this);
			} else {
				// A FIELD element is kept only if a template matches it. The lookup tries the
				// plain name first and then "database.field", using the BASE that the enclosing
				// RECORD element has just stored in m_database. Fields without a matching template
				// are dropped silently.
				TdbFieldTemplate tmpl = (TdbFieldTemplate)m_template.get(fieldName);
				if(tmpl == null) {
					// support base qualified names when base names have been 
					// connected to the field name
					tmpl = (TdbFieldTemplate)m_template.get(m_database + "." + fieldName);
				}
				if (tmpl != null) {
					TdbField fld;
					// TYPE must be a numeric string, otherwise parseInt throws
					// NumberFormatException. A type outside the cases below leaves fld null, and
					// the field is not stored.
					switch(TdbFieldType.getTypeof(Integer.parseInt(fieldType))) {
					case TextField: {
						fld = new TdbTextField(getSession(), tmpl, fieldSize);
						break;
					}
					case StringField: {
						fld = new TdbStringField(this, tmpl, fieldSize);
						break;
					}
					case PhraseField: {
						fld = new TdbPhraseField(tmpl, fieldSize);
						break;
					}
					case DateField: {
						fld = new TdbDateField(tmpl, fieldSize);
						break;
					}
					case TimeField: {
						fld = new TdbTimeField(tmpl, fieldSize);
						break;
					}
					case NumberField: {
						fld = new TdbNumberField(tmpl, fieldSize);
						break;
					}
					case IntegerField: {
						fld = new TdbIntegerField(tmpl, fieldSize);
						break;
					}
					default: {
						fld = null;
						break;
					}
					}
					if (fld != null) {
						DOMUtils.sinkChildren(node, fld, null);
						comp.setField(fieldName, fld);
						// A SIZE below 1 means no size came with the field, so it is worked out
						// from the sunk content. This has to happen after sinkChildren has filled
						// in the values.
						if (fieldSize < 1) {
							if(fld instanceof TdbStructuredField ) {
								((TdbStructuredField) fld).calculateFieldSize();
							} else if(fld instanceof TdbTextField ) {
								((TdbTextField) fld).calculateFieldSize(true);
							} else if(fld instanceof TdbStringField ) {
								((TdbStringField) fld).calculateFieldSize();
							}
						}
						if (fld instanceof TdbStructuredField ) {
							boolean partial = DOMUtils.getBooleanAttr(node, "PARTIAL", false);
							if(partial) {
								((TdbStructuredField) fld).setPartial(true);
							}
						}
					}
				}
			}
		}
		// The hook runs for every node, after any nested sinkChildren call. For RECORD and PART it
		// therefore sees the children already processed.
		onSinkNode(node, arg);
	}

	/**
	 * This callback is called before the get request is created. Override it, e.g. with calls to addToTemplate(), if you know
	 * that you will nearly always request the same fields and you don't have access to the fetch template
	 * every time you use the derived class.
	 * @throws TdbException
	 */
	protected void onBeforeGet() throws TdbException {}
	
	/**
	 * This callback is called after the get request has been created. You can intercept the request DOM document here.
	 */
	protected void onGet(Document request) throws TdbException {}
	
	/**
	 * This callback is called before the commit operation is initiated.
	 * Override this function if you wish to perform any updates that can only be detected at the lowest possible level, e.g. modifications to owned components or fields
	 * @throws TdbException*/
	protected void onBeforeCommit() throws TdbException {}
	
	/**
	 * This callback is called after the commit request has been created. You can intercept the request DOM document here.
	 * */
	protected void onCommit(Document request) throws TdbException {}
	
	/**
	 * This callback is called every time a node is returned by the server. You can intercept any field data or non-data element here.
	 */
	protected boolean onSinkNode(Node node, Object arg) throws TdbException { return false; }
	
	void readDesign(TdbDatabaseDesign design, boolean fields) {
		m_dbdesign = design;
		m_database = design.getName();
		if(fields) {
			for(TdbFieldDesign fld : design.fields()) {
				try {
					// Templates that the session cannot support are skipped rather than failing
					// design loading.
					addToTemplate(fld.getName());
				} catch(TdbException guard) {
				}
			}
		}
		if(design.hasRecordNameField()) {
			m_rnfld = design.getFieldByName(design.getRecordNameField());
		}
		if(design.hasRecordNumberField()) {
			m_ridfld = design.getFieldByName(design.getRecordNumberField());
		}	
		if(design.hasPartNameField()) {
			m_pnfld = design.getFieldByName(design.getPartNameField());
		}	
		m_bIsXmlRecord = design.isXmlEnabled();
		m_bIsGraphRecord = design.isGraph();
	}
	
	protected void checkPartName(String name) throws TdbException {
		// Duplicates are checked only among the parts, ignoring case and surrounding whitespace.
		// The head is not included.
		String check = name.trim().toUpperCase();
		for (TdbComponent comp : m_parts) { 
			if (comp.getName().trim().toUpperCase().equals(check)) {
				throw new TdbException(-6);
			}
		}
	}
	
	private void clearChanges() {
		if(m_head != null) {
			for(TdbField f : m_head.fields()) {
				f.setChanged(false);
			}
		}
		if(m_parts != null) {
			m_parts.setChanged(false);
			for(TdbComponent c : m_parts) {
				for(TdbField f : c.fields()) {
					f.setChanged(false);
				}
			}
		}
	}

	private class docSink implements DOMSink {
		public Document m_doc;
		public void sinkNode(Node node, Object obj) {
			m_doc = node.getOwnerDocument();
		}
	}

	private class insertSink implements DOMSink {
	    public void sinkNode(Node node, Object obj) throws TdbException {
	    	if(obj instanceof TdbRecord ) {
	    		TdbRecord r = (TdbRecord) obj;
	    		if (node.getNodeName().equals("RECORD")) {
	    			// The ID and name from the response are applied only to a record that still
	    			// has no id. An id already set by the application is kept.
	    			if(r.getRecordId() <= 0) {
						r.setRecordId(DOMUtils.getIntegerAttr(node, "ID"));
						String rn = DOMUtils.getStringAttr(node, "NAME");
						if (null != rn) {
							r.setRecordName(rn);
						}
	    			}
	    		}
	    	}
	    }
	}
	
	protected Element createModel(Document req, boolean supportStreams) {
	
		// append model
		
		Element model = req.createElement("MODEL");
		// PARTS is sent only when the defaults are overridden. Excluding parts sends ID 0, and
		// that overrides any part number set with setPartId.
		if(! m_inchead || ! m_incparts || m_partnr > 0) {
			Element parts = req.createElement("PARTS");
			if (! m_inchead) {
				parts.setAttribute("HEAD", "F");
			}
			if (! m_incparts) {
				DOMUtils.setIntegerAttr(parts, "ID", 0);
			} else if(m_partnr > 0) {
				DOMUtils.setIntegerAttr(parts, "ID", m_partnr);
			}
			model.appendChild(parts);
		}
		// Only the raw get requests string streams. get(TdbDataFormat) passes false.
		if(supportStreams) {
			Element stream = req.createElement("STREAM");
			DOMUtils.setBooleanAttr(stream, "STRING_STREAM", true);
			model.appendChild(stream);
		}
		if (m_template.size() > 0) {
			Element fields = req.createElement("FIELDS");
			for(TdbFieldTemplate tmpl : m_template.values()) {
				Element field = req.createElement("FIELD");
				field.setAttribute("NAME", tmpl.getName());
				if(tmpl.getBaseName() != null) {
					field.setAttribute("BASE", tmpl.getBaseName());
				}
				// For renditions, only TYPE, FILENAME_FIELD and SOURCE_FIELD are sent. Fetch type,
				// size hint and fetch option apply only to plain templates.
				if(tmpl instanceof TdbRendition) {
					TdbRendition rend = (TdbRendition) tmpl;
					if (rend.getRenditionType().length() > 0) {
						field.setAttribute("TYPE", rend.getRenditionType());
					}
					if (rend.getFilenameFieldName().length() > 0) {
						field.setAttribute("FILENAME_FIELD", rend.getFilenameFieldName());
					}
					if(tmpl instanceof TdbHighlightRendition) {
						TdbHighlightRendition hrend = (TdbHighlightRendition) tmpl;
						if (hrend.getTextFieldName().length() > 0) {
							field.setAttribute("SOURCE_FIELD", hrend.getTextFieldName());
						}
					}
				} else {
					if (tmpl.getFetchType() == TdbFieldFetchType.Focus) {
						field.setAttribute("FOCUS", "T");
					} else if (tmpl.getFetchType() == TdbFieldFetchType.Extract) {
						field.setAttribute("EXTRACT", "T");
					} else if(tmpl.getFetchType() == TdbFieldFetchType.FocusOrExtract) {
						field.setAttribute("FOCUS", "T");
						field.setAttribute("EXTRACT", "T");
					} else if (tmpl.getFetchType() == TdbFieldFetchType.Summary) {
						field.setAttribute("SUMMARY", "T");
					} else if (tmpl.getFetchType() == TdbFieldFetchType.FocusMergeParts) {
						field.setAttribute("FOCUS_MERGE_PARTS", "T");
					} else if (tmpl.getFetchType() == TdbFieldFetchType.ExtractMergeParts) {
						field.setAttribute("EXTRACT_MERGE_PARTS", "T");
					} else if (tmpl.getFetchType() == TdbFieldFetchType.FocusOrExtractMergeParts) {
						field.setAttribute("FOCUS_MERGE_PARTS", "T");
						field.setAttribute("EXTRACT_MERGE_PARTS", "T");
					} else if(tmpl.getFetchType() == TdbFieldFetchType.FormattedValue) {
						field.setAttribute("FORMATTED_VALUE", "T");
					}
					if (tmpl.getSizeHint() > 0) {
						DOMUtils.setIntegerAttr(field, "SIZE", tmpl.getSizeHint());
					}
					// A null option and Always both leave FETCH out, so the server default
					// applies.
					if(tmpl.getFieldFetchOption() != null && tmpl.getFieldFetchOption() != TdbFieldFetchOption.Always) {
						field.setAttribute("FETCH", tmpl.getFieldFetchOption().toString().toUpperCase());
					}
				}
			    // GET_VALUE is written for every template, renditions included.
			    DOMUtils.setBooleanAttr(field, "GET_VALUE", tmpl.getFieldContent());
	    		fields.appendChild(field);
	    	}
			model.appendChild(fields);
		}
		return model;
	}
	
	protected static Element createFormat(Document req, TdbDataFormat fmt) {
		// append format
		Element format = req.createElement("FORMAT");
		switch(fmt) {
		// Other formats send no TYPE, only the DELIMITER.
		case TFORM: {
			format.setAttribute("TYPE", "TFORM");
			break;
		}
		case RAW: {
			format.setAttribute("TYPE", "RAW");
			break;
		}
		case ELEMENT: {
			format.setAttribute("TYPE", "ELEMENT");
			break;
		}
		default: {
			break;
		}
		}
		format.setAttribute("DELIMITER", "ELEMENT");
		return format;
	}
	
	private Document mkGet(TdbDataFormat fmt, boolean supportStreams) throws TdbException {
		// The hook runs before validation, so an override may still add templates or set the
		// record's identity.
		onBeforeGet();
		// A get needs a database and either a record name or a positive record number; otherwise
		// error -6.
		if (m_database.length() == 0 || (m_recname.length() == 0 && m_recnr <= 0)) {
			throw new TdbException(-6);
		}
		Document req = DOMUtils.createRequest(getSession(), getFetchRequest());
		Element root = req.getDocumentElement();
		
		// append domain
		
		Element domain = req.createElement("DOMAIN");
		Element recs = req.createElement("RECORDS");
		recs.setAttribute("BASE", m_database);
		// The name takes precedence over the number here, just as in lock, commit and delete.
		if (m_recname.length() > 0) {
			recs.setAttribute("NAME", m_recname);
		} else {
			DOMUtils.setIntegerAttr(recs, "ID", m_recnr);
		}
		domain.appendChild(recs);
		root.appendChild(domain);
		root.appendChild(createFormat(req, fmt));
		root.appendChild(createModel(req, supportStreams));
		onGet(req);
		return req;
	}
	
	private void clientSideTextExtraction(TdbComponent part, TdbTextExtractionInfo txi) throws TdbException, IOException {
		TdbField fn = null;
		TdbField fv = null;
		TdbField ft = null;
		TdbField fb = null;
		TdbSession session = this.getSession(); 
		TdbCofLauncher cof = new TdbCofLauncher();

		// check if we have the requirements to run text extraction
		
		if (session != null && 
				!session.isLicensedFor(TdbProduct.TRIPview) &&
				!session.isLicensedFor(TdbProduct.TRIPviewC)) {
			throw new TdbException(-10, "Text extraction requires license for TRIPcof, TRIPview or TRIPview-C.");
		}
		
		// validate settings for file vs. stream extraction
		
		File txifile = (txi.getFileName() != null ? new File(txi.getFileName()) : null);
		// A file is used only if the name is non-empty and the file exists locally. Otherwise the
		// stream from the extraction info is used.
		boolean bUseFile = (txi.getFileName() != null && txi.getFileName().length() > 0 && txifile.exists());
		// A binary copy is read from the local file, so without one it is refused before any
		// extraction work is done.
		if (! bUseFile && (txi.getBinaryCopyField() != null && txi.getBinaryCopyField().length() > 0)) {
			throw new TdbException(-6, "Storing a binary copy of file with client-side text extraction requires a local file. Alternatively, import the file data separately, directly into the string field where you want it.");
		}
		boolean bGetProperties = (txi.getPropertyNameField() != null && txi.getPropertyValueField() != null);
		if (bUseFile) {
			cof.extractText(txi.getFileName(), null, bGetProperties);
		} else {
			cof.extractText(txi.getFileName(), txi.getStream(), bGetProperties);
		}
		
		// extract the properties
		
		if (bGetProperties) {
			if (txi.getPropertyNameField().length() > 0) {
				fn = part.getField(txi.getPropertyNameField());
				if (fn != null) {
					// Existing property fields are cleared first, so repeated commits do not pile
					// up values.
					fn.clear();
				} else {
					fn = part.createField(txi.getPropertyNameField(), TdbFieldType.PhraseField);
				}
			}
			if (txi.getPropertyValueField().length() > 0) {
				fv = part.getField(txi.getPropertyValueField());
				if (fv != null) {
					fv.clear();
				} else {
					fv = part.createField(txi.getPropertyValueField(), TdbFieldType.PhraseField);
				}
			}
			SortedMap<String,String> props = cof.getExtractedProperties();
			// Names and values are appended pairwise, so index i of the name field matches index i
			// of the value field. The order follows the sorted keys.
			for(Map.Entry<String, String> prop : props.entrySet()) {
				if (fn != null) {
					fn.appendValue(prop.getKey());
				}
				if (fv != null) {
					fv.appendValue(prop.getValue());
				}
			}
		}
		
		// assign the text
		
		ft = part.getField(txi.getTextField());
		if (ft != null) {
			ft.clear();
		} else {
			ft = part.createField(txi.getTextField(), TdbFieldType.TextField);
		}
		// The text is set only when the target field is a text field. A same-named field of
		// another type is cleared but left empty.
		if (ft instanceof TdbTextField) {
			TdbTextField txt = (TdbTextField) ft;
			txt.setText(cof.getExtractedText());
		}
		
		// assign binary copy
		
		if (bUseFile) {
			if (txi.getBinaryCopyField() != null && txi.getBinaryCopyField().length() > 0) {
				fb = part.getField(txi.getBinaryCopyField());
				TdbStringField sf;
				if (fb != null) {
					fb.clear();
					// The binary copy field must be a string field; any other type fails on this
					// cast.
					sf = (TdbStringField) fb;
				} else {
					sf = (TdbStringField) part.createField(txi.getBinaryCopyField(), TdbFieldType.StringField);
				}
				sf.copyFromFile(txi.getFileName());
			}
		}
	}
	
	private void clientSideTextExtraction() throws TdbException {
		int nPart = 0;
		List<TdbTextExtractionInfo> xfields = new ArrayList<TdbTextExtractionInfo>();
		
		// first check head fields for requested processing
		
		for (TdbField field : m_head.fields()) {
			if (field instanceof TdbTextField) {
				TdbTextExtractionInfo txi = ((TdbTextField) field).getTextExtractionInfo();
				if (txi.getExtractText() && txi.getClientSide()) {
					xfields.add(txi);
				}
			}
		}
		try {
			for (TdbTextExtractionInfo txi : xfields) {
				clientSideTextExtraction(m_head, txi);
			}
		} catch(IOException iox) {
			throw new TdbException("I/O error while performing text extraction.", iox);
		}
		
		// now try the parts
		
		for (TdbComponent part : m_parts)  {
			nPart++;
			xfields.clear();
			for (TdbField field : part.fields()) {
				if (field instanceof TdbTextField) {
					TdbTextExtractionInfo txi = ((TdbTextField) field).getTextExtractionInfo();
					if (txi.getExtractText() && txi.getClientSide()) {
						xfields.add(txi);
					}
				}
			}
			try {
				for(TdbTextExtractionInfo txi : xfields) {
					clientSideTextExtraction(part, txi);
				}
			} catch(IOException iox) {
				throw new TdbException("I/O error while performing text extraction.", iox);
			}
		}
	}
	
	private boolean isTextExtractSource(TdbComponent comp, TdbField fld) {
		// Only string fields can be sources. They are matched against the head's text fields only,
		// whichever component is being serialized.
		if (fld != null && (fld == null || fld.getType() == TdbFieldType.StringField)) {
			TdbStringField sf = (TdbStringField) fld;
			for (TdbField ff : m_head.fields() ) {
				if (ff.getType() != TdbFieldType.TextField) {
					continue;
				}
				TdbTextField tf = (TdbTextField) ff;
				TdbTextExtractionInfo txi = tf.getTextExtractionInfo();
				if (! txi.getExtractText()) {
					continue;
				}
				TdbStringField sf2 = txi.getStringField();
				if(sf2 != null) {
					String sf2name = sf2.getName();
					if(sf2name != null && sf2.getName().equalsIgnoreCase(fld.getName())) {
						return true;
					}
				}
				String bcf = txi.getBinaryCopyField();
				// A binary copy field is skipped only while nothing has been assigned to it
				// directly.
				if (bcf != null && false == sf.isAssigned() && bcf.equalsIgnoreCase(fld.getName())) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}
	
	protected Element makeInsertRecord(Document req) throws TdbException {
		Element record = req.createElement("RECORD");
		Element child;
		if (m_recname.length() > 0) {
			record.setAttribute("NAME", m_recname);
		}
		if (m_cache_id.length() > 0) {
			record.setAttribute("CACHE_ID", m_cache_id);
		}
		for (TdbField field : m_head.fields()) {
			// String fields feeding text extraction are left out of the request.
			if (isTextExtractSource(m_head, field)) {
				continue;
			}
			child = field.serialize(getSession(), req, false);
			if (child != null) {
				record.appendChild(child);
			}
		}
		for (TdbComponent part : m_parts) {
			Element comp = req.createElement("PART");
			try {
				if (part.getName().length() > 0) {
					comp.setAttribute("NAME", part.getName());
				}
			} catch (TdbException ex) {
			}
			for (TdbField field : part.fields()) {
				if (isTextExtractSource(part, field)) {
					continue;
				}
				child = field.serialize(getSession(), req, false);
				if (child != null) {
					comp.appendChild(child);
				}
			}
			record.appendChild(comp);
		}
		return record;
	}
	
	protected Element makeUpdateValues(Document req) throws TdbException {
		Element values = req.createElement("VALUES");
		Element child;
		for (TdbField field : m_head.fields()) {
			if (isTextExtractSource(m_head, field)) {
				continue;
			}
			child = field.serialize(getSession(), req, true);
			if (child != null) {
				values.appendChild(child);
			}
		}
		// Deletions are listed after the head values and before the remaining parts.
		for (Integer partnr : m_delparts) {
			child = req.createElement("PART");
			DOMUtils.setIntegerAttr(child, "ID", partnr);
			child.setAttribute("DELETE", "T");
			values.appendChild(child);
		}
		for (TdbComponent comp : m_parts) {
			Element part = req.createElement("PART");
			try {
				// A renamed part is addressed by its old name and carries the new one. An unnamed
				// part is addressed by its id, and so is a part whose name cannot be read.
				if (comp.getOldPartName() != null ) {
					part.setAttribute("NAME", comp.getOldPartName());
					part.setAttribute("NEWNAME", comp.getName());
				} else if (comp.getName().length() > 0) {
					part.setAttribute("NAME", comp.getName());
				} else {
					DOMUtils.setIntegerAttr(part, "ID", comp.getId());
				}
			} catch (TdbException ex) {
				DOMUtils.setIntegerAttr(part, "ID", comp.getId());
			}
			// The part is marked DELETE and is still sent with its current fields.
			if (comp.getClearOnCommit()) {
				part.setAttribute("DELETE", "T");
			}
			for (TdbField field : comp.fields()) {
				if (isTextExtractSource(comp, field)) {
					continue;
				}
				child = field.serialize(getSession(), req, true);
				if (child != null) {
					part.appendChild(child);
				}
			}
			values.appendChild(part);
		}
		return values;
	}
	
	private class copySink implements DOMSink {
		
		private String m_cacheId = "";
		
		public void sinkNode(Node node, Object obj) throws TdbException {
			Element e;
			if (node instanceof Element) {
				e = (Element) node;
				if (node.getNodeName().equals("TARGET")) {
					// getAttribute returns "" rather than null when CACHE_ID is absent. m_cache_id
					// therefore never becomes null here, and the length() checks on it stay valid.
					m_cacheId = e.getAttribute("CACHE_ID");
				}
			}
		}
		String getCacheId() {
			return m_cacheId;
		}
	}
	
	private class streamSink implements DOMSink {
		
		private Base64	m_b64;
		
		protected streamSink(Base64 b64) {
			m_b64 = b64;
		}
		
		public void sinkNode(Node node, Object obj) throws TdbException {
			Element e = null;
			TdbStringField sf = null;
			if(node instanceof Element) {
				e = (Element) node;
			}
			if(obj instanceof TdbStringField) {
				sf = (TdbStringField) obj;
			}
			if(sf != null && e != null) {
				if (node.getNodeName().equals("BLOCK")) {
					String streamId = DOMUtils.getStringAttr(node, "ID");
					if(streamId != null) {
						sf.setStreamId(streamId);
					}
					Attr a = e.getAttributeNode("STREAM_SIZE");
					if(a != null) {
						// STREAM_SIZE must be numeric, otherwise parseInt throws.
						sf.setStreamSize(Integer.parseInt(a.getValue()));
					}
					byte[] blob = null;
					// A block is the last one exactly when MORE is not set. A block with no text
					// still reaches appendFromStream, with a null blob.
					boolean isLast = ! DOMUtils.getBooleanAttr(node, "MORE");
					if (node.hasChildNodes()) {
						blob = m_b64.decode(node.getFirstChild().getNodeValue());
					}
					sf.appendFromStream(blob, isLast);
				}
			}
		}
	}
	
	void startFieldInputStream(TdbField f) throws TdbException {
		// Streams exist only for string fields; other types get error -6 before any request is
		// made.
		if ((f instanceof TdbStringField) == false) {
			throw new TdbException(-6, "TRIP input streams only supported for STRING fields.");
		}
		TdbStringField sf = (TdbStringField) f;
		Document req = DOMUtils.createRequest(getSession(), "STREAM_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "CREATE");
		root.setAttribute("BASE", sf.getStreamBase());
		root.setAttribute("FIELD", sf.getName());
		DOMUtils.setIntegerAttr(root, "STREAM_RID", sf.getStreamRid());
		DOMUtils.setIntegerAttr(root, "STREAM_PART", sf.getStreamPart());
		DOMUtils.setIntegerAttr(root, "BLOCK_SIZE", sf.getBlockSize());
		DOMUtils.setIntegerAttr(root, "STREAM_TTL", 120);
		streamSink sink = new streamSink(getSession().getBase64Coder());
		xmlTransaction(req, "STREAM_RES", this, sink, sf);
	}
	
	void readFieldInputStream(TdbField f) throws TdbException {
		if ((f instanceof TdbStringField) == false) {
			throw new TdbException(-6, "TRIP input streams only supported for STRING fields.");
		}
		TdbStringField sf = (TdbStringField) f;
		Document req = DOMUtils.createRequest(getSession(), "STREAM_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "GET");
		root.setAttribute("ID", sf.getStreamId());
		streamSink sink = new streamSink(getSession().getBase64Coder());
		xmlTransaction(req, "STREAM_RES", this, sink, sf);
	}
	
	void closeFieldInputStream(TdbField f) throws TdbException {
		if ((f instanceof TdbStringField) == false) {
			throw new TdbException(-6, "TRIP input streams only supported for STRING fields.");
		}
		TdbStringField sf = (TdbStringField) f;
		Document req = DOMUtils.createRequest(getSession(), "STREAM_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "DELETE");
		root.setAttribute("ID", sf.getStreamId());
		streamSink sink = new streamSink(getSession().getBase64Coder());
		xmlTransaction(req, "STREAM_RES", this, sink, sf);
	}
}

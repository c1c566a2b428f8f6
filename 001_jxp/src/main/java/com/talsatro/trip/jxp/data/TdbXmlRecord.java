package com.talsatro.trip.jxp.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbFieldType;
import com.talsatro.trip.jxp.TdbTripFeature;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.database.TdbFieldDesign;
import com.talsatro.trip.jxp.internal.utils.Base64;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>This class provides XML specific behaviour for records like document
 * and part names, node names, etc.</p>
 */
public class TdbXmlRecord extends TdbRecord {
	private boolean             m_bIsLocalSession;
    
	public enum IOMode {
		Inline (0),
		File (1),
		Stream (2);
	
		private final int m_value;
	
		IOMode(int mode) {
			m_value = mode;
		}
	
		int getValue() {
			return m_value;
		}
	}   

	public enum XmlRecordType {
		UNKNOWN (0),
		XML (1),
		NONXML (2),
		JSON (3);
	
		private final int m_value;
	
		XmlRecordType(int mode) {
			m_value = mode;
		}
	
		int getValue() {
			return m_value;
		}
	}   

	private boolean           m_bHitMarkup = false;
    private boolean           m_bExportPrepared = false;
    private boolean           m_bImportPrepared = false;
	private InputStream       m_inStream = null;
	private OutputStream      m_outStream = null;
    private int 			  m_nNetworkStreamPort = 0;
    private boolean			  m_bStoreCopy = false;
    private boolean			  m_bValidate = false;
    private String            m_strFileNameValue = "";
    private String            m_strDirName = "";
    private String            m_strUrlAlias = "";
    private String            m_strUrlBase = "";
    private TdbXmlStreamer	  m_listener = null;
    
    private static String[] m_xmlDbFields = new String[] { "D_META",
    	"D_DOCSIZE",
    	"D_DOCTYPE",
    	"D_DOCNAME",
    	"D_URLBASE",
    	"D_URLALIAS",
    	"N_ID",
    	"N_PARENT",
    	"N_SEQPATH",
    	"N_PATH",
    	"N_SEQNO",
    	"N_NAME",
    	"N_TYPE",
    	"N_NSPACE",
    	"N_MIME",
    	"N_ENCODING",
    	"N_CVALUE",
    	"N_TVALUE",
    	"N_NVALUE",
    	"N_DVALUE",
    	"D_PROPNAME",
    	"D_PROPVAL",
    	"D_DOCTEXT",
    	"D_ID",
    	"N_JSONTYPE",
    	"N_RESERVED" +
    	""};
    
    private static String[] m_xmlDbTmplFields = new String[] { "D_META", 
        	"D_DOCSIZE",
        	"D_DOCTYPE",
        	"D_DOCNAME",
        	"D_URLBASE",
        	"D_URLALIAS",
        	"D_PROPNAME",
        	"D_PROPVAL",
        	"D_ID" };
    
    private IOMode			  m_ioMode = IOMode.Inline;
    private XmlRecordType 	  m_recordType = XmlRecordType.UNKNOWN;
    
	/**
	 * <p>Constructs a new empty TRIPxml record object and associates it with the
	 * specified TdbSession object.</p>
	 * <p>This is for creating new records.</p>
	 * 
	 * @param session
	 *        Associated session
	 * @exception TdbException
	 *            If initialization fails.
	 */
	public TdbXmlRecord(TdbSession session) throws TdbException {
		super(session);
		initialize(session);

		TdbFieldDesign rnf = new TdbFieldDesign();
		rnf.setName("D_ID");
		rnf.setNumber(26);
		rnf.setTypeId(TdbFieldType.PhraseField);
		rnf.setIndexed(true);
		rnf.setRecordNameField(true);
		setRecordNameField(rnf);
	}

	/**
	 * <p>Constructs a new empty TRIPxml template object for a given TdbDatabaseDesign object
	 * and associates it with the specified TdbSession object.</p>
	 * <p>This is for retrieving records.</p>
	 * 
	 * @param session
	 *        Associated session
	 * @param design
	 *        TdbDatabaseDesign object that defines the record type
	 * @param createFields
	 *        If <b>true</b>, a field template for each field on the specified
	 *        database, that is defined as TRIPxml accessible, is added to this object.
	 * @exception TdbException
	 *            If initialization fails.
	 */
	public TdbXmlRecord(TdbSession session, TdbDatabaseDesign design, boolean createFields) throws TdbException {
		super(session);
		initialize(session);

		initTemplate(design, createFields);
	}

	/**
	 * <p>Constructs a new empty TRIPxml template object for a given tripXML-enabled TRIP database
	 * and associates it with the specified TdbSession object.</p>
	 * <p>This is for retrieving and creating records.</p>
	 * 
	 * @param session
	 *        Associated session
	 * @param name
	 *        Name of the database to use for creating this record type
	 * @param createFields
	 *        If <b>true</b>, a field template for each field on the specified
	 *        database, that is defined as TRIPxml accessible, is added to this object.
	 * @exception TdbException
	 *            If initialization fails.
	 */
	public TdbXmlRecord(TdbSession session, String name, boolean createFields) throws TdbException {
		super(session);
		initialize(session);
		
		// Get the database design
		TdbDatabaseDesign db = new TdbDatabaseDesign(session);
		db.get(name);

		initTemplate(db, createFields);
	}

	// -----------------------------------------------------------------------------
	// TdbRecord overrides
	// -----------------------------------------------------------------------------

	/**
	 * Creates an instance of the same type and copies all relevant members to the new instance.
	 * @param session TdbSession object for session related members.
	 * @param tmpl Record whose settings are copied if it is a TdbXmlRecord.
	 */
	protected TdbXmlRecord(TdbSession session, TdbRecord tmpl) throws TdbException {
		super(session);
		initialize(session);

		if(tmpl instanceof TdbXmlRecord) {
			TdbXmlRecord xtmpl = (TdbXmlRecord)tmpl;
			
			m_bExportPrepared = xtmpl.m_bExportPrepared;
		    m_bImportPrepared = xtmpl.m_bImportPrepared;
			m_ioMode = xtmpl.m_ioMode;
		    m_bValidate = xtmpl.m_bValidate;
		    m_bHitMarkup = xtmpl.m_bHitMarkup;
	    	m_recordType = xtmpl.m_recordType;
		    m_inStream = xtmpl.m_inStream;
		    m_outStream = xtmpl.m_outStream;
	        m_strFileNameValue = xtmpl.m_strFileNameValue;
	        m_strDirName = xtmpl.m_strDirName;
		}
	}
	
	/**
	 * Closes any open stream listener and resets the import/export state.
	 */
	@Override
	protected void finalize() throws Throwable {
		clearState(true);
		
		super.finalize();
	}
	
	/**
	 * Creates an instance of the same type and copies all relevant members to the new instance.
	 * @param session TdbSession object for session related members.
	 * @param tmpl Record whose settings are copied if it is a TdbXmlRecord.
	 * @param deleted Passed on to the base class.
	 */
	TdbXmlRecord(TdbSession session, TdbRecord tmpl, boolean deleted) throws TdbException {
		super(session, deleted);
		initialize(session);

		if(tmpl instanceof TdbXmlRecord) {
			TdbXmlRecord xtmpl = (TdbXmlRecord)tmpl;
			
			m_bExportPrepared = xtmpl.m_bExportPrepared;
		    m_bImportPrepared = xtmpl.m_bImportPrepared;
			m_ioMode = xtmpl.m_ioMode;
		    m_bValidate = xtmpl.m_bValidate;
		    m_bHitMarkup = xtmpl.m_bHitMarkup;
	    	m_recordType = xtmpl.m_recordType;
		    m_inStream = xtmpl.m_inStream;
		    m_outStream = xtmpl.m_outStream;
	        m_strFileNameValue = xtmpl.m_strFileNameValue;
	        m_strDirName = xtmpl.m_strDirName;
		}
	}
	
	// -----------------------------------------------------------------------------
	// Properties
	// -----------------------------------------------------------------------------

	/**
	 * <p>Gets the current IO mode. The default is IOMode.Inline.</p>
	 * @return 
	 *        Current input/output mode as specified via {@link #setInputOutputMode(IOMode)}.
	 */
	public IOMode getInputOutputMode() {
		return m_ioMode;
	}

	/**
	 * <p>Sets the input/output mode for operations on this object. Default is IOMode.Inline.</p>
	 * @param	mode
	 *        Input/output mode. Inline is the default. This causes the content of the
	 *        file to be sent inline as a Base64 encoded portion of the XML stream.
	 *        In File mode, the name of the associated file must be specified.
	 * @see IOMode IOMode
	 */
	public void setInputOutputMode(IOMode mode) {
		m_ioMode = mode;
	}
	
	/**
	 * <p>Gets the type of document the current record object is set to represent.</p>
	 * @return XmlRecordType value.
	 * @see XmlRecordType XmlRecordType
	 */
	public XmlRecordType getRecordType() {
		return m_recordType;
	}

	/**
	 * <p>Sets the type of document the current record object is set to represent.
	 * Only XML and JSON are accepted; other values are ignored.</p>
	 * @param type
	 *        #XmlRecordType value.
	 * @see XmlRecordType XmlRecordType
	 */
	public void setRecordType(XmlRecordType type) {
		if(type == XmlRecordType.XML || type == XmlRecordType.JSON) {
			m_recordType = type;
		}
	}
	
	/**
	 * Gets whether search hits are enabled for this record type. Default is disabled!
	 * @return <b>true</b> if hits are enabled, <b>false</b> otherwise.
	 */
	public boolean getHitMarkup() {
		return m_bHitMarkup;
	}

	/**
	 * Determines whether search hits are to be considered for this record type.<br>
	 * Default is <b>false</b>
	 * @param hitMarkup <b>true</b> if hit markup are to be considered for export,
	 * 	<b>false</b> to discard them.
	 */
	public void setHitMarkup(boolean hitMarkup) {
		m_bHitMarkup = hitMarkup;
	}
	
	/**
	 * <p>Gets the port number on the client that the exporter stream listener is bound to. If zero,
	 * the next service port available is used.</p>
	 * @return Port number.
	 */
	public int getNetworkStreamPort() {
		return m_nNetworkStreamPort;
	}

	/**
	 * <p>Sets the port number on the client that the exporter stream listener is bound to. If zero,
	 * the next service port available is used.</p>
	 * @param port
	 *        Port number.
	 */
	public void setNetworkStreamPort(int port) {
		m_nNetworkStreamPort = port;
	}
	
	/**
	 * <p>Gets the XML document's file name. Returns an empty String when the server has not yet resolved
	 * the document name.</p>
	 * @return
	 *        File name of the XML document or an empty String if not applicable.
	 */
	public String getFileName() {
		return m_strFileNameValue;
	}
	
	/**
	 * Gets whether validation against XSDs will be performed on import. Default is <b>false</b>.
	 * @return <b>true</b> if set, <b>false</b> otherwise.
	 */
	public boolean getValidate() {
		return m_bValidate;
	}
	
	/**
	 * Sets whether validation against XSDs will be performed on import. Default is <b>false</b>.
	 * @param enable <b>true</b> to enable, <b>false</b> otherwise.
	 */
	public void setValidate(boolean enable) {
		m_bValidate = enable;
	}
	
	/**
	 * Gets whether a copy of the document or other binary object should be stored
	 * on the server in a BLOB field. Default is <b>false</b>.
	 * @return <b>true</b> if set, <b>false</b> otherwise.
	 */
	public boolean getStoreCopy() {
		return m_bStoreCopy;
	}
	
	/**
	 * Sets whether a copy of the document or other binary object should be stored
	 * on the server in a BLOB field. Default is <b>false</b>.<br>
	 * This only applies to import operations and only to some fields.
	 * @param enable <b>true</b> to enable, <b>false</b> otherwise.
	 * @see TdbXmlRecord XmlRecord
	 */
	public void setStoreCopy(boolean enable) {
		m_bStoreCopy = enable;
	}
	
	/**
	 * Gets the TRIPxml URL alias currently set for this TdbXmlRecord object.
	 * @return
	 * 		TRIPxml URL alias.
	 */
    public String getUrlAlias() {
    	return m_strUrlAlias;
    }
    
	/**
	 * Sets a TRIPxml URL alias for this TdbXmlRecord object. This alias is used
	 * as the base URL for all document parts. If this value is set on import,
	 * it overrides the setting in the document itself.<br>
	 * This parameter applies only to TRIPxml import operations.
	 * @param urlAlias
	 * 		TRIPxml URL alias.
	 */
    public void setUrlAlias(String urlAlias) {
    	if(urlAlias != null)
    		m_strUrlAlias = urlAlias;
    	else
    		m_strUrlAlias = "";
    }
    
	/**
	 * Gets the TRIPxml URL base for the current TdbXmlRecord object. This value
	 * is read from the D_URLBASE field of the record head.
	 * @return
	 * 		TRIPxml URL base.
	 */
	public String getUrlBase() throws TdbException {
		if(m_strUrlBase.length() == 0) {
			TdbField f = this.getHead().getField("D_URLBASE");
			
			if(f != null && f.getValueCount() > 0)
				m_strUrlBase = f.getValue(0);
		}

		return m_strUrlBase;
	}
	
    /**
	 * <p>Gets the output stream this record was exported to.</p>
	 *
	 * @return
	 *        Either a ByteArrayOutputStream object, the output stream as previously specified via
	 *        the prepareExport method or <b>null</b> if the record was exported to a specific
	 *        file.
	 */
	public OutputStream getOutputStream() {
		return m_outStream;
	}

	// -----------------------------------------------------------------------------
	// Operations
	// -----------------------------------------------------------------------------

	/**
	 * <p>Clears the template, head and tail.</p>
	 * @param	all
	 *        <b>true</b> to clear all object properties, <b>false</b> to only clear part of them.
	 */
	@Override
	public void clear(boolean all) {
		super.clear(all);
		clearState(all);
	}

	/**
	 * <p>@return Always <b>true</b> for this record type.</p>
	 */
	@Override
	public boolean isXmlRecord() {
		return true;
	}

	/**
	 * <p>Prepares the record object for import.</p>
	 * <p>Either an InputStream object (if 
	 *            direct file access is used, this can be <b>null</b>) or a file name
	 *            must be specified.</p>
	 *
	 * @param	stream
	 *        InputStream object from which the XML document is read.
	 * @param   type
	 *        Document type stored in this record. If UNKNOWN, it is derived from the file name extension.
	 * @param	fileName
	 *        Name of a file to handle locally.
	 * @exception TdbException
	 *            If the document type cannot be determined or the import source is invalid.
	 */
	public void prepareImport(InputStream stream, XmlRecordType type, String fileName) throws TdbException {
		clearState(false);

		// Check document type. This requires either
		// a valid enum entry or a valid file name.
		if(type == XmlRecordType.UNKNOWN) {
			if(fileName == null || fileName.length() < 1) {
				throw new TdbException(-6, "Unable to determine type of data to import.");
			}
	
			String ucmp = fileName.toUpperCase();
			
			if(!ucmp.endsWith(".XML") && !ucmp.endsWith(".XSL")) {
				if(ucmp.endsWith(".JSON"))
					type = XmlRecordType.JSON;
				else
					type = XmlRecordType.NONXML;
			}
			else
				type = XmlRecordType.XML;
		}
		// Now, a valid document type has been determined or
		// an exception has been thrown.
		// If there is no stream object associated, check
		// for using file IO.
		if(stream == null) {
		    if(!m_bIsLocalSession && m_ioMode == IOMode.File) {
		    	throw new TdbException(-6, "Direct file import only possible for local sessions. Use a stream instead.");
		    }
		    else if(fileName == null || fileName.length() < 1 || !new File(fileName).exists()) {
		    	throw new TdbException(-6, "Import file does not exist.");
		    }
		}
		
		// Store the validated import settings.
		m_inStream = stream;
		m_recordType = type;
		
		if(fileName == null)
			m_strFileNameValue = "";
		else
			m_strFileNameValue = fileName;
		
		m_bImportPrepared = true;
		m_bExportPrepared = false;
	}
	
	/**
	 * <p>Prepares the record object for export. The XML document will be requested inline
	 * and stored. The resulting data can be retrieved from the record object or written
	 * to any of the supported output streams.</p>
	 */
	public void prepareExport() {
		clearState(false);

		m_outStream = null;
	    m_strDirName = "";
	    m_strFileNameValue = "";
		m_bImportPrepared = false;
		m_bExportPrepared = true;
	    m_ioMode = IOMode.Inline;
	}

	/**
	 * <p>Prepares the record object for export to a specific output stream.<br>
	 * If that is <b>null</b>, an inline operation is performed, otherwise the XML
	 * document will be stored in the specified stream object.</p>
	 * 
	 * @param	os
	 *        OutputStream object to store the complete document in, e.g.
	 *        a FileOutputStream or a SocketOutputStream.
	 */
	public void prepareExport(OutputStream os) {
		clearState(false);

		m_outStream = os;
	    m_strDirName = "";
	    m_strFileNameValue = "";
		m_bImportPrepared = false;
		m_bExportPrepared = true;
	}
	
	/**
	 * <p>Prepares the record object for export to a specific file. The content of
	 * the server side document part will be exported to the specified file name
	 * or directory.</p>
	 * 
	 * @param	fileOrDir
	 *        Full path name to the file in which the document is to be stored. If this is
	 *        an existing directory, the file name as reported from the server is used.
	 *        Otherwise it is used as the file name.
	 * @exception TdbException
	 *            If the operation failed.
	 */
	public void prepareExport(String fileOrDir) throws TdbException {
		clearState(false);

		File f = new File(fileOrDir);

		if(f.isDirectory() && f.exists()) {
			m_strDirName = f.getAbsolutePath();
			m_strFileNameValue = "";
		}
		else {
			m_strDirName = "";
			m_strFileNameValue = f.getAbsolutePath();
		}

	    m_outStream = null;
		m_bImportPrepared = false;
		m_bExportPrepared = true;
	}
	
	/**
	 * <p>Handler that is called before the generic TRIPxml GET is built.</p>
	 *
	 * @exception TdbException
	 *            Thrown to abort the operation.
	 */
	@Override
	protected void onBeforeGet() throws TdbException {
		if(!m_bExportPrepared)
			return;
		
		// Remove all node fields that cannot be exported
		// from the template.
	    super.removeFromTemplate("N_ID");
	    super.removeFromTemplate("N_PARENT");
	    super.removeFromTemplate("N_SEQPATH");
	    super.removeFromTemplate("N_PATH");
	    super.removeFromTemplate("N_SEQNO");
	    super.removeFromTemplate("N_NAME");
	    super.removeFromTemplate("N_TYPE");
	    super.removeFromTemplate("N_NSPACE");
	    super.removeFromTemplate("N_MIME");
	    super.removeFromTemplate("N_ENCODING");
	    super.removeFromTemplate("N_CVALUE");
	    super.removeFromTemplate("N_TVALUE");
	    super.removeFromTemplate("N_NVALUE");
	    super.removeFromTemplate("N_DVALUE");
	    super.removeFromTemplate("N_JSONTYPE");

		setRetrieveParts(false);
			
		if(m_recordType == XmlRecordType.XML && !m_bHitMarkup) {
			super.removeFromTemplate("DAV_NONXMLBLOB");
	    	super.removeFromTemplate("D_XMLDOC");
	    	
		    TdbRendition r = new TdbRendition("D_XMLDOC", TdbRenditionType.TripXmlExport);
			super.addToTemplate(r);
		}
		else if(m_recordType == XmlRecordType.NONXML) {
	    	super.removeFromTemplate("D_XMLDOC");
			
			TdbFieldTemplate f = super.getFieldTemplate("DAV_NONXMLBLOB");
			
			if(f == null) {
			    TdbRendition r = new TdbRendition("DAV_NONXMLBLOB", TdbRenditionType.DefaultRendition);
				super.addToTemplate(r);
			}
			else if(f instanceof TdbRendition) {
				TdbRendition r = (TdbRendition)f;
				
				if(r.getTdbRenditionType() == TdbRenditionType.TripXmlExport) {
					r.setTdbRenditionType(TdbRenditionType.DefaultRendition);
				}
			}
		}
		else if(m_recordType == XmlRecordType.JSON) {
			super.removeFromTemplate("DAV_NONXMLBLOB");
	    	super.removeFromTemplate("D_XMLDOC");
		}
	}

	/**
	 * <p>Handler that receives a pre-built TRIPxml GET request.</p>
	 * <p>This handler adds data required for processing this request to the
	 * TdbRecord.Get request.</p>
	 *
	 * @param request
	 *        DOM representation of the GET request that has been determined so
	 *        far.
	 * @exception TdbException
	 *            Thrown to abort the operation.
	 */
	@Override
	protected void onGet(Document request) throws TdbException {
		if(!m_bExportPrepared)
			return;
    	
    	// Set default export options.
    	if(m_outStream == null && m_strFileNameValue.length() == 0) {
    		m_ioMode = IOMode.Inline;
    	}
		    	
	    Element root = request.getDocumentElement();

	    // <TRIPXML OP=EXPORT>
	    Element tx = request.createElement("TRIPXML");
	    tx.setAttribute("OP", "EXPORT");

	    if(m_bHitMarkup)
	    	tx.setAttribute("HITS", "T");
	    else
	    	tx.setAttribute("HITS", "F");
	    
	    if(this.getSession().supportsFeature(TdbTripFeature.JsonStorage)) {
	    	switch(m_recordType) {
	    	case UNKNOWN:
	    	default:
				tx.setAttribute("FORMAT", "XML");
	    		break;
	    	case XML:
				tx.setAttribute("FORMAT", "XML");
	    		break;
	    	case JSON:
				tx.setAttribute("FORMAT", "JSON");
	    		break;
	    	case NONXML:
				tx.setAttribute("FORMAT", "BINARY");
	    		break;
	    	}
	    }

	    // <IO>
	    Element iom = request.createElement("IO");
	    
	    if(IOMode.File == m_ioMode && m_bIsLocalSession) {
	    	iom.setAttribute("TYPE", "FILE");
	    	
	    	if(m_strFileNameValue.length() > 0)
				iom.setAttribute("FILENAME", m_strFileNameValue);
	    	else if(m_strDirName.length() > 0)
				iom.setAttribute("DIRNAME", m_strDirName);
	    	else
				throw new TdbException(-999, "Neither file name or directory name have been properly specified for file based TRIPxml export.");
	    }
	    else if(IOMode.Stream == m_ioMode) {
	    	iom.setAttribute("TYPE", "STREAM");

	    	try {
				if(m_outStream != null) {
					m_listener = TdbXmlStreamer.createExporter(m_outStream, m_nNetworkStreamPort, null);
	    		}
				else if(m_strFileNameValue.length() > 0) {
					File f = new File(m_strFileNameValue);
					
					if(f.exists()) {
						f.delete();
					}
					
					m_listener = TdbXmlStreamer.createExporter(new FileOutputStream(f, false), m_nNetworkStreamPort, null);
				}
				else {
					throw new TdbException(-999, "A stream or a file must be specified for TRIPxml stream export.");
				}
			} catch (IOException iox) {
				throw new TdbException("Failed to create a stream exporter.", iox);
			}

			try {
				iom.setAttribute("URL", m_listener.getUrl());
			} catch (SocketException sox) {
				try {
					m_listener.close();
				} catch (Exception x2) {}
				m_listener = null;
				throw new TdbException("Failed to generate URL for stream exporter.", sox);
			}
	    }
	    else {
	    	iom.setAttribute("TYPE", "INLINE");
	    }
	    tx.appendChild(iom);
	    // </IO>

	    // Add <TRIPXML OP=EXPORT> element to query.
	    root.appendChild(tx);
	    // </TRIPXML OP=EXPORT>
	}

	/**
	 * Add the command that issues a physical save to the server.
	 */
	@Override
	protected void onCommit(Document request) throws TdbException {
		ArrayList<Node> toRemove = new ArrayList<Node>();
		
		if(!m_bImportPrepared)
			return;
		
		Node cn = null;
		Element eCn;
		Element valueParent = null;
		String strPartName;
		String strFieldName;
		Element root = request.getDocumentElement();

		if(this.getRecordId() <= 0) {
			strPartName = "PART";
			strFieldName = "FIELD";
			valueParent = DOMUtils.getElementByName(root, "RECORD");
		}
		else {
			strPartName = "PART";
			strFieldName = "FIELD";
			valueParent = DOMUtils.getElementByName(root, "VALUES");
		}
		
		// Ok, now loop through all child nodes and remove any markup fields as these
		// are to be generated from XML imported.
		NodeList childNodes = valueParent.getChildNodes();
		for(int i = 0; i < childNodes.getLength(); i++) {
			cn = childNodes.item(i);
			
			if(cn.getNodeType() == Node.ELEMENT_NODE) {
				eCn = (Element)cn;
						
				if(eCn.getNodeName().equals(strFieldName)) {
					if(arrayContains(eCn.getAttribute("NAME"), m_xmlDbFields)) {
						toRemove.add(eCn);
					}
				}
				else if(eCn.getNodeName().equals(strPartName)) {
					toRemove.add(eCn);
				}
			}
		}
		
		for(Object obj : toRemove) {
			Element removeThis = (Element) obj;
			valueParent.removeChild(removeThis);
		}

		toRemove.clear();

		// <TRIPXML OP=IMPORT>
		Element tx = request.createElement("TRIPXML");
		tx.setAttribute("OP", "IMPORT");
		
		// This overrides the URL alias specified in the document (if any).
		if(m_strUrlAlias != null && m_strUrlAlias.length() > 0)
			tx.setAttribute("URL_ALIAS", m_strUrlAlias);

		DOMUtils.setBooleanAttr(tx, "VALIDATE", m_bValidate);
		
		if(this.getSession().supportsFeature(TdbTripFeature.JsonStorage)) {
	    	switch(m_recordType) {
	    	case JSON:
				tx.setAttribute("FORMAT", "JSON");
	    		break;
	    	case NONXML:
				tx.setAttribute("FORMAT", "BINARY");
	    		break;
	    	case XML:
	    	case UNKNOWN:
	    	default:
				tx.setAttribute("FORMAT", "XML");
				DOMUtils.setBooleanAttr(tx, "STOREBLOB", m_bStoreCopy);
	    		break;
	    	}
		}
		else {
			if(m_recordType != XmlRecordType.NONXML) {
				DOMUtils.setBooleanAttr(tx, "STOREBLOB", m_bStoreCopy);
				DOMUtils.setBooleanAttr(tx, "ISXML", true);
			}
			else {
				DOMUtils.setBooleanAttr(tx, "ISXML", false);
			}
		}
		
	    // <IO>
	    Element iom = request.createElement("IO");
	    
	    // <FILEDATA>
	    Element dat = request.createElement("FILEDATA");
	    File f = new File(m_strFileNameValue);
	    
		if(m_ioMode == IOMode.File && m_bIsLocalSession && f.exists()) {
	    	iom.setAttribute("TYPE", "FILE");
	    }
	    else if(m_ioMode == IOMode.Stream && m_inStream == null && f.exists()) {
	    	iom.setAttribute("TYPE", "STREAM");
	    	
			try {
				m_listener = TdbXmlStreamer.createImporter(new FileInputStream(f), m_strFileNameValue, m_nNetworkStreamPort, null);
				iom.setAttribute("URL", m_listener.getUrl());
			} catch (Exception x) {
				throw new TdbException("Failed to create stream importer.", x);
			}
	    }
	    else if(m_ioMode == IOMode.Stream && m_inStream != null) {
	    	iom.setAttribute("TYPE", "STREAM");

	    	try {
				m_listener = TdbXmlStreamer.createImporter(m_inStream, m_strDirName, m_nNetworkStreamPort, null);
				iom.setAttribute("URL", m_listener.getUrl());
			} catch (Exception x) {
				throw new TdbException("Failed to create stream importer.", x);
			}
	    }
	    else if(m_ioMode == IOMode.Inline) {
	    	iom.setAttribute("TYPE", "INLINE");

			try {
				Base64 b64enc = Base64.getInstance(this.getSession().getBase64Version());

				if(m_inStream != null) {
					dat.appendChild(request.createTextNode(b64enc.encode(m_inStream)));
				}
				else {
					FileInputStream fs = new FileInputStream(m_strFileNameValue);
					dat.appendChild(request.createTextNode(b64enc.encode(fs)));
					fs.close();
				}
			} catch (Exception x) {
				throw new TdbException("Failed to encode file for import.", x);
			}
	    }
	    else {
	    	throw new TdbException(-999, "Invalid import specification.");
	    }
	    if(m_strFileNameValue.length() > 0) {
	    	dat.setAttribute("FILENAME", m_strFileNameValue);
	    }
	    // </IO>
	    tx.appendChild(iom);

	    // </FILEDATA>
	    
	    if(dat != null && ((dat.getChildNodes().getLength() > 0) || dat.getAttributes().getLength() > 0))
	    	tx.appendChild(dat);
	    
	    if(this.getRecordId() <= 0)
	    	DOMUtils.getElementByName(root, "RECORD").appendChild(tx);
	    else
	    	root.appendChild(tx);
	    // </TRIPXML>
	}

    /**
     * A node was received that is not known to this implementation.
		 * If processing it fails, a TdbException is to be thrown.
		 * If the node has been processed, this method returns <b>true</b>, <b>false</b> otherwise.
		 * @param node Sink node.
		 * @param arg Additional argument.
		 * @return <b>true</b> if the node has been processed, <b>false</b> otherwise.
		 * @throws TdbException 
		 *         If the exported data cannot be decoded.
		 */
		@Override
		protected boolean onSinkNode(Node node, Object arg) throws TdbException {
			if(!node.getNodeName().equals("TRIPXML"))
				return false;
				
			if(m_bImportPrepared || m_bExportPrepared) {
				// Release any stream listener left from a
				// prepareExport/prepareImport operation.
				this.clearState(false);
			}
			
			Element eFormat = DOMUtils.getElementByName(node, "FORMAT");
			
			if(null != eFormat) {
				String typename = "";
				NodeList childNodes = eFormat.getChildNodes();
				for(int i = 0; i < childNodes.getLength(); i++) {
					Node child = childNodes.item(i);
					if(child.getNodeType() == Node.TEXT_NODE)
						typename += child.getTextContent();
				}
				
				if(typename.equals("JSON"))
					m_recordType = XmlRecordType.JSON;
				else if(typename.equals("XML"))
					m_recordType = XmlRecordType.XML;
				else
					m_recordType = XmlRecordType.NONXML;
			}

			if(!m_bExportPrepared)
				return false;
			
			if(m_ioMode == IOMode.Inline) {
				Element eFiledata = DOMUtils.getElementByName(node, "FILEDATA");
				StringBuilder data = new StringBuilder(); 
				NodeList childNodes = eFiledata.getChildNodes();
				for(int i = 0; i < childNodes.getLength(); i++) {
					Node child = childNodes.item(i);
					if(child.getNodeType() == Node.TEXT_NODE)
						data.append(child.getTextContent());
				}
				
				String strStoredFileName = eFiledata.getAttribute("FILENAME");
				if(null == strStoredFileName)
					strStoredFileName = "";

				if(strStoredFileName.length() < 1 && m_strFileNameValue.length() < 1 && m_outStream == null) {
					m_outStream = new ByteArrayOutputStream();
				}
				
				try {
					if(m_outStream != null) {
						// Decode the data into the output stream object.
						this.getSession().getBase64Coder().decodeToStream(m_outStream, data.toString());
					}
					else {
						File f = null;
						FileOutputStream fs = null;
					
						if(m_strFileNameValue.length() > 0) {
							f = new File(m_strFileNameValue);
						}
						else {
							String fname = eFiledata.getAttribute("FILENAME");
							
							if(null != fname) {
								int nLastSlash = fname.lastIndexOf('/');
								
								if(nLastSlash < 0)
									nLastSlash = fname.lastIndexOf('\\');
								
								if(nLastSlash >= 0)
									fname = fname.substring(nLastSlash + 1);
								
								if(m_strDirName.length() > 0)
									f = new File(m_strDirName + File.separator + fname);
								else
									f = new File(fname);
							}
							else if(m_strDirName.length() > 0) {
								if(strStoredFileName.length() < 1) {
									strStoredFileName = UUID.randomUUID().toString() + ".xml";
								}
								
								m_strFileNameValue = m_strDirName + File.separator + strStoredFileName;
								f = new File(m_strFileNameValue);
							}
							else {
								f = File.createTempFile("tx", "xml");
								m_strFileNameValue = f.getAbsolutePath();
							}
						}
	
						if(f.exists()) {
							f.delete();
						}
						
						fs = new java.io.FileOutputStream(f);
		    			this.getSession().getBase64Coder().decodeToStream(fs, data.toString());
		    			fs.close();
					}
				} catch (Exception x) {
					throw new TdbException("Failed to decode exported file.", x);
				}
			}
			
			return true;
		}
		
	// -----------------------------------------------------------------------------
	// Implementation
	// -----------------------------------------------------------------------------

	private void initialize(TdbSession session) throws TdbException {
		m_nNetworkStreamPort = 0;
		m_bIsLocalSession = false;

		session.validate(TdbInterfaceType.PHYSICAL);

		// Determine if this is a local session:
		String host = session.getServerName().toLowerCase();

		try {
			if(host.equals("localhost") || host.equals("127.0.0.1") || isLocalAddress(host)) {
				m_bIsLocalSession = true;
			}
		}
		catch(UnknownHostException uhx) {
			throw new TdbException("Unable to resolve name of local host.", uhx);
		}
		catch(SocketException uhx) {
			throw new TdbException("Unable to resolve name of local host.", uhx);
		}
	}

	private void initTemplate(TdbDatabaseDesign db, boolean createFields) throws TdbException {
		if(!db.isXmlEnabled())
			throw new TdbException(-6, "Database" + db.getName() + " is not XML enabled.");

		this.setDatabaseName(db.getName());
		
		// Do we need to create field templates?
		if(!createFields)
			return;

		TdbFieldTemplate tf;
		for(TdbFieldDesign field : db.fields()) {
			boolean bFound = field.getNumber() > 50;

			for(int i = 0; !bFound && i < m_xmlDbTmplFields.length; i++) {
				if(m_xmlDbTmplFields[i].equalsIgnoreCase(field.getName())) {
					bFound = true;
				}
			}
		
			if(bFound) {
				tf = new TdbFieldTemplate(field.getName());
				this.addToTemplate(tf);
			}
		}

		if(db.hasRecordNameField())
			this.setRecordNameField(db.getFieldByName(db.getRecordNameField()));

		if(db.hasRecordNumberField())
			this.setRecordNumberField(db.getFieldByName(db.getRecordNumberField()));

		if(db.hasPartNameField())
			this.setPartNameField(db.getFieldByName(db.getPartNameField()));
	}

	private static boolean arrayContains(String item, String[] array) {
		for(String i : array) {
			if(i.equals(item))
				return true;
		}
		
		return false;
	}
	
	private void clearState(boolean all) {
    	if(null != m_listener) {
    		try {
				m_listener.close();
			} catch (Exception x) {
			}
	    	m_listener = null;
    	}
    	
    	if(all) {
		    m_bExportPrepared = false;
		    m_bImportPrepared = false;
			m_inStream = null;
			m_outStream = null;
		    m_bStoreCopy = false; // Do not store a copy by default.
		    m_strFileNameValue = "";
	        m_strDirName = "";
    	}
	}
	
	private static boolean isLocalAddress(String host) throws UnknownHostException, SocketException {
		InetAddress[] adrlist = InetAddress.getAllByName(host);
		String[] locals = getLocalAddresses();
		
		for(InetAddress he : adrlist) {
			for(String localAdr : locals) {
				if(localAdr.equalsIgnoreCase(he.getHostAddress()))
					return true;
			}
		}
		
		return false;
	}
	
	private static String[] getLocalAddresses() throws SocketException {
		ArrayList<String> aa = new ArrayList<String>();
		Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
		NetworkInterface iface;
		InetAddress a;

		while(ifaces.hasMoreElements()) {
			iface = ifaces.nextElement();
			Enumeration<InetAddress> adresses = iface.getInetAddresses();
			
			while(adresses.hasMoreElements()) {
				a = adresses.nextElement();
				
				if(!a.isMulticastAddress() && !a.isLoopbackAddress()) {
					aa.add(a.getHostAddress());
				}
			}
		}
		
		String[] adr = new String[aa.size()];
		return aa.toArray(adr);
	}
}

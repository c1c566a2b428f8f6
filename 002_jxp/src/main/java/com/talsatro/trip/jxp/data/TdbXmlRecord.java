package com.talsatro.trip.jxp.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbFieldType;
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
import java.util.Iterator;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents a record as an XML document.<p/>
 * Note that to function as intended, a TdbXmlRecord object must have a template
 * that contains all fields required for representing a part node.
 * This is achieved automatically by specifying a database containing XML
 * capabilities to the constructor of the class or alternatively the calling
 * component can be responsible for putting a template based on the XML part
 * fields to the record template. The following fields must be available:
 * <ul>
 *   <li>N_RESERVED</li>
 *   <li>N_TYPE</li>
 *   <li>N_PATH</li>
 *   <li>N_CVALUE</li>
 *   <li>N_NVALUE</li>
 *   <li>N_SEQNO</li>
 *   <li>N_SEQPATH</li>
 *   <li>N_TVALUE</li>
 *   <li>N_DVALUE</li>
 *   <li>N_MIME</li>
 *   <li>N_PARENT</li>
 *   <li>N_ENCODING</li>
 *   <li>N_NSPACE</li>
 *   <li>N_ID</li>
 *   <li>N_NAME</li>
 *   <li>D_XMLDOC</li>
 * </ul>
 * Additionally, the following fields are recognized:
 * <ul>
 *   <li>D_META</li>
 *   <li>D_DOCSIZE</li>
 *   <li>D_DOCTYPE</li>
 *   <li>D_DOCNAME</li>
 *   <li>D_URLBASE</li>
 *   <li>D_URLALIAS</li>
 *   <li>D_PROPNAME</li>
 *   <li>D_PROPVAL</li>
 *   <li>D_ID</li>
 * </ul>
 *
 * The class is using the server-side TRIPxml feature. File based operations
 * are executed on the server computer and are only possible when the session is local.
 * Data can otherwise be transferred inline, encoded as base-64, or through a network stream.
 * See {@link #prepareExport()} and {@link #prepareImport}.
 */
public class TdbXmlRecord extends TdbRecord
{
    public enum IOMode
    {
        Inline(0),
        File(1),
        Stream(2);
        // Defaults to INLINE

        private final int m_value;
        private IOMode(int mode)
        {
            m_value = mode;
        }
        int getValue()
        {
            return m_value;
        }
    }

    public enum XmlRecordType
    {
        UNKNOWN(0),
        XML(1),
        NONXML(2);

        private final int m_value;
        private XmlRecordType(int mode)
        {
            m_value = mode;
        }
        int getValue()
        {
            return m_value;
        }
    }

    private boolean    m_bHitMarkup        = false;        // set to true for XML output with !HIT-markup
    private boolean    m_bExportPrepared   = false;        // indicates if prepareExport() has been called
    private boolean    m_bImportPrepared   = false;        // indicates if prepareImport() has been called
    private boolean    m_bIsLocalSession   = false;
    // The following are import & export properties.
    private InputStream m_inStream         = null;         // input stream of data to import
    private OutputStream m_outStream        = null;     // output stream for XML export
    private int        m_nNetworkStreamPort = 0;
    private boolean    m_bStoreCopy         = true;

    private boolean    m_bValidate          = false;
    private String     m_strFileNameValue   ="";       // full path to file to import or to file storing an exported document.
    private String     m_strDirName         ="";       // export directory
    private String     m_strUrlAlias        ="";
    private String     m_strUrlBase         ="";
    private TdbXmlStreamer m_listener       = null;
    private static String[] m_xmlDbFields =
    { "D_META",
      "D_DOCSIZE", "D_DOCTYPE", "D_DOCNAME", "D_URLBASE",
      "D_URLALIAS", "N_ID", "N_PARENT", "N_SEQPATH", "N_PATH",
      "N_SEQNO", "N_NAME", "N_TYPE", "N_NSPACE", "N_MIME",
      "N_ENCODING", "N_CVALUE", "N_TVALUE", "N_NVALUE",
      "N_DVALUE", "D_PROPNAME", "D_PROPVAL", "D_DOCTEXT",
      "D_ID", "N_RESERVED"
    };
    // Default template fields for XML templates.
    private static String[] m_xmlDbTmplFields =
    { "D_META",
      "D_DOCSIZE", "D_DOCTYPE", "D_DOCNAME", "D_URLBASE",
      "D_URLALIAS", "D_PROPNAME", "D_PROPVAL", "D_ID"
    };
    private IOMode m_ioMode                 = IOMode.Inline;
    private XmlRecordType  m_recordType            = XmlRecordType.UNKNOWN;

    /**
     * Constructor.
     * Creates an instance of the class.
     * @param session Reference to the currently active session object served from a physical interface.
     * @throws TdbException Thrown if session is configured for using an ICS interface.
     */
    public TdbXmlRecord(TdbSession session) throws TdbException
    {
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
     * Constructor.
     * Creates an instance of the class configured for the specified database name.
     * @param session Reference to the currently active session object served from a physical interface.
     * @param databasename Name of the database the template elements shall be associated with.
     * @param addAll If true, the object receives template elements for the recognized D_-fields and
     * all fields numbered above 50. If false, no template elements are added.
     * @throws TdbException Thrown if the session is using an ICS interface or if the specified
     * database does not exist on the server.
     */
    public TdbXmlRecord(TdbSession session, String databasename, boolean addAll) throws TdbException
    {
        super(session);
        initialize(session);
        TdbDatabaseDesign db = new TdbDatabaseDesign(session);
        db.get(databasename);
        initTemplate(db, addAll);
    }

    /**
     * Constructor.
     * Creates an instance of the class configured for the specified database description.
     * @param session Reference to the currently active session object served from a physical interface.
     * @param db The database description to configure for.
     * @param addAll If true, the object receives template elements for the recognized D_-fields and
     * all fields numbered above 50. If false, no template elements are added.
     * @throws TdbException Thrown if the session is using an ICS interface.
     */
    public TdbXmlRecord(TdbSession session, TdbDatabaseDesign db, boolean addAll) throws TdbException
    {
        super(session);
        initialize(session);
        initTemplate(db, addAll);
    }

    /**
     * Internal constructor. Copies the import/export state of the template if it is an XML record.
     * @param session Reference to the currently active session object.
     * @param tmpl Record to copy the state from.
     * @throws TdbException Thrown if the session is using an ICS interface.
     */
    protected TdbXmlRecord(TdbSession session, TdbRecord tmpl) throws TdbException
    {
        super(session);
        initialize(session);
        if (tmpl instanceof TdbXmlRecord)
        {
            TdbXmlRecord xtmpl = (TdbXmlRecord)tmpl;
            m_bExportPrepared = xtmpl.m_bExportPrepared;
            m_bImportPrepared = xtmpl.m_bImportPrepared;
            m_ioMode          = xtmpl.m_ioMode;
            m_bValidate       = xtmpl.m_bValidate;
            m_bHitMarkup      = xtmpl.m_bHitMarkup;
            m_recordType      = xtmpl.m_recordType;
            m_inStream        = xtmpl.m_inStream;
            m_outStream       = xtmpl.m_outStream;
            m_strFileNameValue= xtmpl.m_strFileNameValue;
            m_strDirName      = xtmpl.m_strDirName;
        }
    }

    @Override protected void finalize() throws Throwable
    {
        clearState(true);
        super.finalize();
    }

    /**
     * Retrieves the current TRIPxml input/output-mode.
     * @return A member of the enumeration {@link IOMode}
     */
    public IOMode getInputOutputMode()
    {
        return m_ioMode;
    }

    /**
     * Sets the TRIPxml input/output-mode.
     * @param mode One of the enumerated values in {@link IOMode}.
     */
    public void setInputOutputMode(IOMode mode)
    {
        m_ioMode=mode;
    }

    public XmlRecordType getRecordType()
    {
        return m_recordType;
    }

    /**
     * Retrieves information about XML export with or without hit-markup.
     * @return If true, exports are requested with !HIT elements.
     */

    public boolean getHitMarkup() { return m_bHitMarkup; }

    /**
     * Defines if exports are requested with !HIT-elements.
     * @param hitMarkup True to request hit-markup in exported documents.
     */

    public void setHitMarkup(boolean hitMarkup) { m_bHitMarkup = hitMarkup; }

    
    /**
     * Retrieves the port reserved for network based document transfers.
     * @return The port to use when sending documents to or receiving documents from the server
     * using stream based transfers. Default port is 0, meaning that the operating system chooses the
     * port number dynamically.
     */
    public int getNetworkStreamPort()
    {
        return m_nNetworkStreamPort;
    }

    /**
     * Specifies the port to use for network based document transfers.
     * @param port The port to use when sending documents to or receiving documents from the server.
     * Set this to 0 if the operating system shall randombly choose a port.
     */
    public void setNetworkStreamPort(int port)
    {
        m_nNetworkStreamPort = port;
    }

    /**
     * Retrieves the name of the file used for the last prepared import or export (if any).
     * @return The file name, or a zero length string if no file is associated with the object.
     */
    public String getFileName()
    {
        return m_strFileNameValue;
    }

    /**
     * Retrieves the validation flag value.
     * The value controls if an imported document must be validated by the server.
     * @return True if imported documents are validated.
     */
    public boolean getValidate()
    {
        return m_bValidate;
    }

    /**
     * Defines whether imported documents are validated by the server.
     * @param enable if true, a document must be valid to be imported.
     * Does not affect export.
     * @see #prepareImport(InputStream,XmlRecordType,String)
     */
    public void setValidate(boolean enable)
    {
        m_bValidate = enable;
    }

    /**
     * Retrieves whether a copy of an imported XML document is stored.
     * @return If true, the original document is stored along with the imported XML record.
     */
    public boolean getStoreCopy()
    {
        return m_bStoreCopy;
    }

    /**
     * Defines whether a copy of an imported XML document is stored.
     * Not applied to imports of non-XML documents.
     * @param enable If true, the original document is stored along with the imported XML record.
     */
    public void setStoreCopy(boolean enable)
    {
        m_bStoreCopy = enable;
    }

    /**
     * Sets the name of the URL alias applied to the database.
     * The aliased URL does not change the {@link #getUrlBase()} URL.
     * @param urlAlias Set this to the name of the alias format descriptor to associate with the database.
     * Set to null to remove the reference.
     */
    public void setUrlAlias(String urlAlias) 
    {
        if (urlAlias != null)
            m_strUrlAlias = urlAlias;
        else
            m_strUrlAlias = "";
    }

    /**
     * Retrieves the name of the currently applied URL alias.
     * This does not report about the base URL associated with the database, if any. Use
     * {@link #getUrlBase()}
     * @return URL alias, or a zero length string if no URL alias is in use.
     */
    public String getUrlAlias()
    {
    	return m_strUrlAlias;    	
    }

    /**
     * Retrieves the base URL from the D_URLBASE field of the record.
     * @return The base URL, or a zero length string if none is available.
     * This does not report about the URL alias name associated with the database, if any. Use
     * {@link #getUrlAlias()}
     * @throws TdbException Thrown if the field could not be accessed.
     */
    public String getUrlBase() throws TdbException 
    {
        if (m_strUrlBase.length()==0)
        {
            TdbField f = getHead().getField("D_URLBASE");
            if (f != null && f.getValueCount() > 0)
           	{
           		m_strUrlBase = f.getValue(0);
           	}
        }
        return m_strUrlBase;
    }

    /**
     * Retrieves the stream configured for export.
     * @return Stream reference or null if no stream has been defined.
     */
    public OutputStream getOutputStream()
    {
        return m_outStream;
    }

    /**
     * Clears all values for the current object.
     * @param reverse If true, all previous prepareImport or prepareExport calls are reversed.
     */
    @Override
    public void clear(boolean reverse)
    {
        super.clear(reverse);
        clearState(reverse);
    }

    @Override
    public boolean isXmlRecord()
    {
        return true;
    }

    /**
     * Prepares a record object for update.
     * Prepares the object to import from an input stream or a file. File based imports
     * are only accepted if the session is local, i.e. the session object is located in the same machine as the server.
     * If the type of the source document is not pre-determined, i.e. {@link XmlRecordType#UNKNOWN}
     * is specified, a reference to a source file must be specified.
     * @param strm Reference to the stream to read from.
     * @param type {@link XmlRecordType#XML} for XML documents.
     * @param srcFileName Full path and name of the imported file if known or not possible to
     * determine otherwise from the stream object.
     * @throws TdbException Thrown if file based import is attempted on a non-local session.
     */
    public void prepareImport(InputStream strm, XmlRecordType type, String srcFileName) throws TdbException
    {
        clearState(false);
        if (type == XmlRecordType.UNKNOWN)
        {
            if (srcFileName == null || srcFileName.length() < 1)
         		throw new TdbException(-6,"Unable to determine type of data to import.");
    		String ucmp = srcFileName.toUpperCase();
         	if (!ucmp.endsWith(".XML") && !ucmp.endsWith(".XSL"))
         		type = XmlRecordType.NONXML;
         	else
         		type = XmlRecordType.XML;
        }

        if (strm == null)
        {
        	if (!m_bIsLocalSession && m_ioMode == IOMode.File)
        		throw new TdbException(-6,"Direct file import only possible for local sessions. Use a stream instead.");
        	if (srcFileName == null || srcFileName.length() < 1 || !(new File(srcFileName).exists()))
        		throw new TdbException(-6,"Import file does not exist.");
        }
        m_inStream = strm;
        m_recordType = type;
        if (srcFileName == null) m_strFileNameValue = ""; else m_strFileNameValue = srcFileName;
        m_bImportPrepared   = true;
        m_bExportPrepared   = false;
    }

    /**
     * Prepares a record object for export to a stream.
     * @param strm a reference to the stream to send data to.
     */

    public void prepareExport(OutputStream strm)
    {
        clearState(false);
        m_outStream = strm;
        m_strDirName="";
        m_strFileNameValue="";
        m_bImportPrepared = false;
        m_bExportPrepared = true;

    }

    /**
     * Prepares the object for an inline export. The exported data are kept
     * in memory and made available through {@link #getOutputStream()}.
     */
    public void prepareExport()
    {
        clearState(false);
        m_outStream = null;
        m_strDirName="";
        m_strFileNameValue="";
        m_bImportPrepared = false;
        m_bExportPrepared = true;
        m_ioMode = IOMode.Inline;
    }

    /**
     * Prepares the session object for a file based export.
     * If a directory is specified, the exported files are named from the file name returned
     * by the server, or from a generated guid if no name is available.
     * Note that each exported file overwrites previously existing files having the same name.
     *
     * @param destsource Target directory or file name. If the specified path is an existing directory, all created
     * files are added to the directory. Otherwise the path is used as the file name.
     * @throws TdbException Not thrown by this implementation.
     */
    public void prepareExport(String destsource) throws TdbException
    {
        clearState(false);
        File f = new File(destsource);
        if (f.isDirectory() && f.exists())
        { // exists and is a directory
            m_strDirName = f.getAbsolutePath();
            m_strFileNameValue = "";
        }
        else
        {   // either file (exists) or non-existing name
            m_strDirName    = "";
            m_strFileNameValue = f.getAbsolutePath();
        }
        m_outStream = null;
        m_bImportPrepared = false;
        m_bExportPrepared = true;
    }

    @Override protected void onBeforeGet() throws TdbException
    {
    	if (!m_bExportPrepared)
    		return;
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
        super.setRetrieveParts(false);

    	if (m_recordType == XmlRecordType.XML)
    	{
    		if (!m_bHitMarkup)
    		{
    			super.removeFromTemplate("DAV_NONXMLBLOB");
    			super.removeFromTemplate("D_XMLDOC");
    			TdbRendition r = new TdbRendition("D_XMLDOC", TdbRenditionType.TripXmlExport);
    			super.addToTemplate(r);
    		}
    	}
    	else if (m_recordType == XmlRecordType.NONXML)
    	{
    		super.removeFromTemplate("D_XMLDOC");
    		TdbFieldTemplate f = super.getFieldTemplate("DAV_NONXMLBLOB");
    		if (f == null)
    		{
    			f = new TdbRendition("DAV_NONXMLBLOB", TdbRenditionType.DefaultRendition);
    			super.addToTemplate(f);
    		}
    		else if (f instanceof TdbRendition)
    		{
    			TdbRendition r = (TdbRendition)f;
    			if (r.getTdbRenditionType() == TdbRenditionType.TripXmlExport)
    				r.setTdbRenditionType(TdbRenditionType.DefaultRendition);
    		}
    	}
    }

    @Override protected void onGet(Document request) throws TdbException
    {
    	if (!m_bExportPrepared)
    		return;
    	if (m_outStream == null && m_strFileNameValue.length() == 0)
    		m_ioMode = IOMode.Inline;

    	Element root = request.getDocumentElement();
        Element tx = request.createElement("TRIPXML");
        tx.setAttribute("OP","EXPORT");

    	// Set to TRUE for data including markup
    	tx.setAttribute("HITS", m_bHitMarkup? "T" : "F");

        Element iom = request.createElement("IO");
        if (IOMode.File == m_ioMode && m_bIsLocalSession)
        {
        	iom.setAttribute("TYPE", "FILE");
        	if (m_strFileNameValue.length() > 0)
                iom.setAttribute("FILENAME", m_strFileNameValue);
        	else if (m_strDirName.length() > 0)
                iom.setAttribute("DIRNAME", m_strDirName);
        	else
        		throw new TdbException(-999,"Neither file name or directory name have been properly specified for file based TRIPxml export.");
        }
        else if (IOMode.Stream == m_ioMode)
        {
        	iom.setAttribute("TYPE", "STREAM");
        	try
    		{
        		if (m_outStream != null)
        		{	// Use the stream...
        			m_listener = TdbXmlStreamer.createExporter(m_outStream, m_nNetworkStreamPort, null);
        		}
        		else
        		{   // Use the file...
        			if (m_strFileNameValue.length() > 0)
        			{
        				File f = new File(m_strFileNameValue);
        				// Auto-overwrite if the file already exists.
        				if (f.exists())
        					f.delete();
            			m_listener = TdbXmlStreamer.createExporter(new FileOutputStream(f,false), m_nNetworkStreamPort, null);
        			}
        			else
               			throw new TdbException(-999,"A stream or a file must be specified for TRIPxml stream export.");
        		}
    		}
    		catch (IOException iox)
    		{
    			throw new TdbException("Failed to create a stream exporter.", iox);
    		}
    		try
    		{
    			iom.setAttribute("URL", m_listener.getUrl());
    		}
    		catch (SocketException sox)
    		{
    			try
    			{
    				m_listener.close();
    			}
    			catch (Exception ignore)
    			{ }
    			m_listener = null;
    			throw new TdbException("Failed to generate URL for stream exporter.", sox);
    		}
        }
        else
        {
        	iom.setAttribute("TYPE", "INLINE");
        }
        tx.appendChild(iom);
        root.appendChild(tx);
    }

    @Override protected void onCommit(Document request) throws TdbException
    {
    	// Cleanly importing a document isn't trivial.
    	// The TRIPxml module doesn't allow blob elements
    	// to exist both in a COMMIT doc and inside a TRIPXML
    	// element. Therefore, all N_XXX and D_XXX fields which
    	// we know will hold different values must be removed
    	// in this method.
    	// Only fields not causing trouble are kept in the
    	// VALUES section.
    	    	
    	ArrayList toRemove = new ArrayList();
    	Node cn = null;

    	if (!m_bImportPrepared)
    		return;

    	Element valueParent = null;
    	Element root = request.getDocumentElement();
    	String strPartName;
    	String strFieldName;


    	if (getRecordId() <= 0)
    	{
    		strPartName="PART";
    		strFieldName="FIELD";
    		valueParent=DOMUtils.getElementByName(root, "RECORD");
    	}
    	else
    	{
    		strPartName="PART";
    		strFieldName="FIELD";
    		valueParent=DOMUtils.getElementByName(root, "VALUES");
    	}

    	// Get a candidate node list of nodes to remove.
		Element eCn, removeThis;
    	NodeList childNodes = valueParent.getChildNodes();
    	for (int i = 0; i < childNodes.getLength(); i++)
    	{
    		cn = childNodes.item(i);
    		if (cn.getNodeType() == Node.ELEMENT_NODE)
			{
    			eCn = (Element)cn;
    			if (eCn.getNodeName().equals(strFieldName))
    			{
    				if (arrayContains(eCn.getAttribute("NAME"), m_xmlDbFields))
    					toRemove.add(eCn);
    			}
    			else if (eCn.getNodeName().equals(strPartName))
    				toRemove.add(eCn);
			}
    	}

    	// Remove them if they exist - the rest will go along
    	// unchanged - presumably ID fields, security and pointers
    	// that don't affect the import operation.
    	for (Iterator i = toRemove.iterator(); i.hasNext();)
    	{
    		removeThis = (Element)i.next();
    		valueParent.removeChild(removeThis);
    	}
    	toRemove.clear();

    	Element tx          = request.createElement("TRIPXML");
    	Element iom         = request.createElement("IO");
    	Element dat         = request.createElement("FILEDATA");

    	File f;

    	tx.setAttribute ("OP", "IMPORT");
    	if(m_strUrlAlias != null && m_strUrlAlias.length() > 0)
    		tx.setAttribute("URL_ALIAS", m_strUrlAlias);
    	DOMUtils.setBooleanAttr(tx,"VALIDATE", m_bValidate);

    	// Only set the "STOREBLOB" flag if the file is not a blob.
    	if (m_recordType != XmlRecordType.NONXML)
    	{
    		DOMUtils.setBooleanAttr(tx, "STOREBLOB", m_bStoreCopy);
    		DOMUtils.setBooleanAttr(tx,"ISXML", true);
    	}
    	else
    		DOMUtils.setBooleanAttr(tx,"ISXML", false);

		f = new File(m_strFileNameValue);
    	// Build rest of the request.
    	if (m_ioMode == IOMode.File && m_bIsLocalSession && f.exists())
    		iom.setAttribute("TYPE", "FILE");
    	// If the import file exists, it would be most convenient to just transfer
    	// the file name and have the server open it using a stream.
    	else if (m_ioMode == IOMode.Stream && m_inStream == null && f.exists())
    	{   // Assuming the intention is to do a file based import using streams
    		iom.setAttribute("TYPE", "STREAM");
    		try
    		{
    			m_listener = TdbXmlStreamer.createImporter(new FileInputStream(f), m_strFileNameValue, m_nNetworkStreamPort, null);
    			iom.setAttribute("URL", m_listener.getUrl());  		
    		}
    		catch (Exception x)
    		{
    			throw new TdbException("Failed to create stream importer.", x);
    		}
    	}
    	else if (m_ioMode == IOMode.Stream && m_inStream != null)
    	{   // Have the server read the data directly from the stream. This can come from an unlocked file or just data in memory.
    		iom.setAttribute("TYPE", "STREAM");
    		try
    		{
    			m_listener = TdbXmlStreamer.createImporter(m_inStream, m_strDirName, m_nNetworkStreamPort, null);
    			iom.setAttribute("URL", m_listener.getUrl());
    		}
    		catch (Exception x)
    		{
    			throw new TdbException("Failed to create stream importer.", x);
    		}
    	}
    	else if (m_ioMode == IOMode.Inline)
        {   // Send data inline using base-64 encoding
    		iom.setAttribute("TYPE", "INLINE");
    		Base64 b64enc;
    		try
    		{
    			b64enc = Base64.getInstance(getSession().getBase64Version());
    			if (m_inStream != null)
    			{
    				dat.appendChild(request.createTextNode(b64enc.encode(m_inStream)));
    			}
    			else
    			{
    				FileInputStream fs = new FileInputStream(m_strFileNameValue);
    				dat.appendChild(request.createTextNode(b64enc.encode(fs)));
    				fs.close();
    			}
    		}
    		catch (Exception x)
    		{
    			throw new TdbException("Failed to encode file for import.", x);
    		}
    	}
    	else
    		throw new TdbException(-999,"Invalid import specification.");

    	if (m_strFileNameValue.length() > 0)
        dat.setAttribute("FILENAME", m_strFileNameValue);
    	tx.appendChild(iom);
        if(dat != null && (dat.getChildNodes().getLength() > 0 || dat.getAttributes().getLength() > 0))
            tx.appendChild(dat);
        if (getRecordId() <= 0)
        	DOMUtils.getElementByName(root, "RECORD").appendChild(tx);
        else
        	root.appendChild(tx);
    }

    @Override protected boolean onSinkNode(Node node, Object arg) throws TdbException
    {
        if (!node.getNodeName().equals("TRIPXML"))
        	return false;

        if (m_bImportPrepared || m_bExportPrepared)
        	clearState(false);

    	if (!m_bExportPrepared)
    		return false;
       
    	if (m_ioMode == IOMode.Inline)
    	{
            Element eFiledata = DOMUtils.getElementByName(node, "FILEDATA");
            StringBuilder data = new StringBuilder();
            
            // Obtain the data inline and decode from base64 format.
        	NodeList childNodes = eFiledata.getChildNodes();
        	for (int i = 0; i < childNodes.getLength(); i++)
        	{
        		Node child = childNodes.item(i);
        		if (child.getNodeType() == Node.TEXT_NODE)
        			data.append(child.getTextContent());
        	}

        	String strStoredFileName = eFiledata.getAttribute("FILENAME");
        	String fname;
        	
        	// Consistency
        	if (null == strStoredFileName) strStoredFileName="";

        	// If no target file and no destination stream are specified, export to a memory stream.
        	if (strStoredFileName.length ()<1 && m_strFileNameValue.length() < 1 && m_outStream == null)
        	{
        		m_outStream = new ByteArrayOutputStream();
        	}
        	
        	try
        	{
        		if (m_outStream != null)
        		{
        			getSession().getBase64Coder().decodeToStream(m_outStream, data.toString());
        		}
        		else
        		{ // Using a destination file.
        			File f       = null;
        			FileOutputStream fs = null;
        			if (m_strFileNameValue.length() > 0)
                	{
        				f = new File(m_strFileNameValue);
                	}
                	else
                	{
                		fname  = eFiledata.getAttribute("FILENAME");
                		if (null != fname && fname.length() > 0)
                		{ // Check for path character
                			int nLastSlash = fname.lastIndexOf('/');
                			if (nLastSlash < 0) nLastSlash = fname.lastIndexOf('\\');
                			if (nLastSlash >= 0)
                				fname = fname.substring(nLastSlash+1);
                            if (m_strDirName.length() > 0)
                                f = new File(m_strDirName + File.separator + fname);
                            else
                                f = new File(fname);
                		}
                		else if (m_strDirName.length() > 0)
                		{	// Directory name specified, no file name - stream style
                			// use the stored file name if available otherwise generate unique name
 
                            // No file name returned for some reason. Use a guid, then.
                        	if (strStoredFileName.length() < 1)
                        		strStoredFileName = UUID.randomUUID().toString()+".xml";
                        	m_strFileNameValue = m_strDirName + File.separator + strStoredFileName;
                        	f = new File(m_strFileNameValue);
                		}
                		else
                		{   // Create temporary file
                    		f = File.createTempFile("tx", "xml");
                          	m_strFileNameValue = f.getAbsolutePath();
                		}
                	}

        			// Auto-overwrite if the file already exists.
            		if (f.exists())
            			f.delete();

            		fs = new FileOutputStream(f);
        			getSession().getBase64Coder().decodeToStream(fs, data.toString());
            		fs.close();
        		}
        	}
        	catch(Exception x)
        	{
        		throw new TdbException("Failed to decode exported file.",x);
        	}
    	}
    	return true;
    }

    private void initialize(TdbSession session) throws TdbException
    {
    	m_nNetworkStreamPort      = 0; // Assume that the operating system will dynamically allocate the port.
    	m_bIsLocalSession    = false;
    	session.validate(TdbInterfaceType.PHYSICAL);
        String host = session.getServerName().toLowerCase();
        try
        {
        	if (host.equals("localhost") || host.equals("127.0.0.1") || isLocalAddress(host))
        		m_bIsLocalSession = true;
        }
        catch (UnknownHostException uhx)
        {
        	throw new TdbException("Unable to resolve name of local host.", uhx);
        }
        catch (SocketException uhx)
        {
            throw new TdbException("Unable to resolve name of local host.", uhx);
        }

    }

    private void initTemplate(TdbDatabaseDesign db, boolean addAll) throws TdbException
    {
    	// Check the database and look for the required fields
    	if (!db.isXmlEnabled())
    		throw new TdbException(-6,"Database" + db.getName() + " is not XML enabled.");

    	setDatabaseName(db.getName());

    	if (!addAll)
    		return;

    	boolean bFound;
    	for(TdbFieldDesign field: db.fields())
    	{
    		bFound = field.getNumber() > 50;
    		for (int i = 0; !bFound && i < m_xmlDbTmplFields.length; i++)
   			{
    			if (m_xmlDbTmplFields[i].equalsIgnoreCase(field.getName()))
    				bFound = true;
   			}
    		if (bFound)
    			addToTemplate(new TdbFieldTemplate(field.getName()));
    	}

    	if (db.hasRecordNameField())
    		setRecordNameField(db.getFieldByName(db.getRecordNameField()));
    	if (db.hasRecordNumberField())
    		setRecordNumberField(db.getFieldByName(db.getRecordNumberField()));
    	if (db.hasPartNameField())
    		setPartNameField(db.getFieldByName(db.getPartNameField()));
    }

    private static boolean arrayContains(String item, String[] array)
    {
    	for (String i : array)
        {
    		if (i.equals(item))
    			return true;
        }
    	return false;
    }

    private void clearState(boolean all)
    {
    	if (null != m_listener)
    	{
    		try
    		{
    			m_listener.close();
    		}
    		catch (Exception ignore)
    		{}
    		m_listener = null;
    	}

    	if (all)
    	{
	    	m_bExportPrepared       = false;
	    	m_bImportPrepared       = false;
	    	m_inStream              = null;
	    	m_outStream             = null;
	        m_bStoreCopy            = true;
	        m_strFileNameValue      = "";           // full path to file to import or to file storing an exported document.
	        m_strDirName            = "";           // export directory
    	}
    }

    static private boolean isLocalAddress(String host) throws UnknownHostException, SocketException
    {
    	InetAddress[] adrlist = InetAddress.getAllByName(host);
    	String[] locals = getLocalAddresses();
    	for (InetAddress he : adrlist)
    	{
    		for (String localAdr : locals)
    		{
    			if (localAdr.equalsIgnoreCase(he.getHostAddress()))
    				return true;
    		}
    	}
    	return false;
    }
    static private String[] getLocalAddresses() throws SocketException
    {
    	ArrayList<String> aa = new ArrayList<String>();
    	NetworkInterface iface;
    	Enumeration<InetAddress> adresses;
    	InetAddress a;
    	for(Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements();)
    	{
    		iface = ifaces.nextElement();
    		adresses = iface.getInetAddresses();
    		while(adresses.hasMoreElements())
    		{
    			a = adresses.nextElement();
    			if (!a.isMulticastAddress() && !a.isLoopbackAddress())
    				aa.add(a.getHostAddress());
    		}
    	}
    	String[] adr = new String[aa.size()];
    	return aa.toArray(adr);
    }
}

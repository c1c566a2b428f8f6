package com.talsatro.trip.jxp.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbTripFeature;
import com.talsatro.trip.jxp.internal.utils.Base64;
import com.talsatro.trip.jxp.session.TdbLocalSession;
import com.talsatro.trip.jxp.session.TdbSession;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents the properties of a text extraction operation in TRIPsystem.
 */
public class TdbTextExtractionInfo
{
	private String m_textField;
	private String m_propertyNameField = null;
	private String m_propertyValueField = null;
	private boolean m_extractText = false;
	private String m_binaryCopyFieldName = null;
	private TdbStringField m_binaryCopyFieldObj = null;
	private String m_filename = null;
	private InputStream m_stream = null;
	private Base64 m_b64impl = null;
	private int m_nPartId = 0;
	private String m_partName = null;
    private boolean m_extractFromStored = false;
	private TdbSession m_session = null;
	private boolean m_clientside = false;

    /**
     * Used internally to initialize the text extraction information
     * with the calling field (the field to extract text into).
     */
	TdbTextExtractionInfo(TdbTextField tfield)
	{
		m_session = tfield.getSession();
		m_b64impl = tfield.getBase64Coder();
		m_textField = tfield.getName();
		TdbComponent ownerComponent = tfield.getOwnerComponent();
		if ( ownerComponent != null )
		{
			m_nPartId = ownerComponent.getId();
			// If the part name cannot be read, only the id is kept and the name stays null.
			try {
				m_partName = ownerComponent.getName();
			}
			catch (TdbException ignore) {
				m_partName = null;
			}
		}
		// A field without its own session falls back to the session of the record owning its
		// component.
		if ( m_session == null && ownerComponent != null )
		{
			TdbRecord ownerRecord = ownerComponent.getOwnerRecord();
			if ( ownerRecord != null )
				m_session = ownerRecord.getSession();
		}
	}

	/** Returns whether or not text-conversion should be done on
	 *  the client side instead of the TRIPsystem server. By default
	 *  it won't be done on the client side.
	 */
	public boolean getClientSide()
	{
		return m_clientside;
	}

	/** Set whether or not text conversion should be done client-side
	 *  instead of by the TRIPsystem server.
	 */
	public void setClientSide(boolean clientside)
	{
		m_clientside = clientside;
	}
	
    /**
     * Returns the name of the text field this extraction operation
     * will be performed on. 
     */
	public String getTextField()
	{
		return m_textField;
	}

    /**
     * Returns the name of the binary copy field associated with
     * this extraction operation.
     */
	public String getBinaryCopyField()
	{
		return m_binaryCopyFieldName;
	}
	
    /**
     * Sets the name of the binary copy field for this extraction
     * operation.
     */
	public void setBinaryCopyField(String binaryCopyField)
	{
		m_binaryCopyFieldName = binaryCopyField;
		if ( null != binaryCopyField && binaryCopyField.length() > 0 )
		{
			// A cached string field is dropped only when its name differs, ignoring case. A null
			// or empty name keeps whatever object was set.
			if ( m_binaryCopyFieldObj != null &&
				 ! m_binaryCopyFieldName.equalsIgnoreCase(m_binaryCopyFieldObj.getName()) )
			{
				m_binaryCopyFieldObj = null;
			}
		}
	}

    /**
     * Gets the binary copy field, if set.
     */
	public TdbStringField getStringField()
	{
		return m_binaryCopyFieldObj;
	}
	
    /**
     * Sets the binary copy field to a supplied
     * Binary Copy string field. 
     */
	public void setStringField(TdbStringField stringField)
	{
		m_binaryCopyFieldObj = stringField;
		// Passing null clears the object but keeps the previous name.
		if ( stringField != null )
			m_binaryCopyFieldName = stringField.getName();
	}

    /**
     * Returns the name of the property name field associated
     * with this extraction operation.
     */
	public String getPropertyNameField()
	{
		return m_propertyNameField;
	}
	
    /**
     * Sets the name of a field to extract property names 
     * into.
     */
	public void setPropertyNameField(String propertyNameField)
	{
		m_propertyNameField = propertyNameField;
	}

    /**
     * Returns the name of the property value field associated
     * with this extraction operation.
     */
	public String getPropertyValueField()
	{
		return m_propertyValueField;
	}
	
    /**
     * Sets the name of a field to extract property values
     * into.
     */
	public void setPropertyValueField(String propertyValueField)
	{
		m_propertyValueField = propertyValueField;
	}

    /**
     * Returns the filename of the file to extract
     * text from.
     */
	public String getFileName()
	{
		return m_filename;
	}
	
    /**
     * Sets the name of a file to extract text from.
     */
	public void setFileName(String filename)
	{
		m_filename = filename;
	}

    /**
     * Gets the input stream to upload during the
     * text extraction operation.
     */
	public InputStream getStream()
	{
		return m_stream;
	}
	
    /**
     * Sets the input stream to upload during the
     * text extraction operation.
     */
	public void setStream(InputStream stream)
	{
		m_stream = stream;
	}
	
    /**
     * Returns whether text extraction is to be performed.
     */
	public boolean getExtractText()
	{
		return m_extractText;
	}

    /**
     * Sets whether text extraction is to be performed when
     * the field is serialized.
     */
	public void setExtractText(boolean doExtractText)
	{
		m_extractText = doExtractText;
	}

    /**
     * Returns whether the extraction will be performed on the
     * stored copy in the binary copy field.
     */
	public boolean getExtractFromStored()
	{
		return m_extractFromStored;
	}
     
    /**
     * If set to true, extraction will be performed on the copy
     * in the binary copy field.
     */
    public void setExtractFromStored(boolean extractFromStored)
    throws TdbException
    {
        // With no session known yet, the flag is accepted unchecked. serialize then writes
        // EXTRACT_FROM_STORED only if a session supports it.
        if ( extractFromStored && m_session != null && !m_session.supportsFeature(TdbTripFeature.ExtractFromStored) )
            throw new TdbException(-10,
            					   "This feature requires a newer version of TRIPsystem.");
        m_extractFromStored = extractFromStored;
    }
	
	protected Element serialize(TdbSession session, Document req, boolean update)
	throws IOException, TdbException
	{
		Element info = req.createElement(update ? "EXTRACT_INFO":"EXTRACT_INFO");

		// A session given here is kept and used by later calls as well.
		if ( m_session == null && session != null )
			m_session = session;
		
		File file = null;
		// The file is checked only when no stream is set and the stored copy is not used. A
		// missing file throws before any attribute is written.
		if ( m_stream == null && m_filename != null && !getExtractFromStored() )
		{
			file = new File(m_filename);
			if ( !file.exists() ) {
				throw new TdbException(-8,
									   "The text extraction import file \"" + m_filename + "\" does not exist.");
			}
		}
        // binary copy field should be specified if we are extracting text from stored field
        if ( true == getExtractFromStored() && 
              (m_binaryCopyFieldName == null || m_binaryCopyFieldName.length() == 0) )
        {
            throw new TdbException(-8,
                                   "ExtractFromStored requires that BinaryCopyField is defined.");
        }
		if ( m_propertyNameField != null && m_propertyNameField.length() > 0 )
			info.setAttribute("PROPERTY_NAME_FIELD", m_propertyNameField);
		if ( m_propertyValueField != null && m_propertyValueField.length() > 0 )
			info.setAttribute("PROPERTY_VALUE_FIELD", m_propertyValueField);
		if ( m_filename != null && m_filename.length() > 0 )
			info.setAttribute("FILENAME", m_filename);
		if ( m_textField != null && m_textField.length() > 0 )
			info.setAttribute("EXTRACT_TEXT_FIELD", m_textField);
		if ( m_binaryCopyFieldName != null && m_binaryCopyFieldName.length() > 0 )
			info.setAttribute("BINARY_COPY_FIELD", m_binaryCopyFieldName);
        // Older servers get no EXTRACT_FROM_STORED attribute at all, rather than "F".
        if ( null != m_session && m_session.supportsFeature(TdbTripFeature.ExtractFromStored) )
		    info.setAttribute("EXTRACT_FROM_STORED", getExtractFromStored() ? "T" : "F");

		// Only one source is sent, in this order: the binary copy field object, then the stream,
		// then the file.
		if ( m_binaryCopyFieldObj != null )
		{
			// With streaming upload, the content is registered with the session's upload sink
			// under the text field name, part id and part name, and CALLBACK=T marks it. Otherwise
			// it is inlined as Base64 text.
			if ( m_session != null && m_session.supportsFeature(TdbTripFeature.StreamingUpload) ) {
				info.setAttribute("CALLBACK", "T");
				InputStream stream = new ByteArrayInputStream(
									 m_binaryCopyFieldObj.getBlob());
				m_session.uploadSink().addStream(
						 				m_textField,
										m_nPartId,
										m_partName,
										stream);
			}
			else {
				InputStream tmpstream = new ByteArrayInputStream(
						 				m_binaryCopyFieldObj.getBlob());
				// The session's coder is preferred; the one taken from the field is used only
				// without a session.
				if ( null != m_session )
					info.appendChild(req.createTextNode(m_session.getBase64Coder().encode(tmpstream)));
				else
					info.appendChild(req.createTextNode(m_b64impl.encode(tmpstream)));
				tmpstream.close();
			}
		}
		else if ( m_stream != null )
		{
			// Streaming also requires a text field name, since the sink is keyed by it. The
			// caller's stream is not closed here in either branch.
			if ( m_session != null && m_session.supportsFeature(TdbTripFeature.StreamingUpload) &&
				 m_textField != null ) {
				info.setAttribute("CALLBACK", "T");
				m_session.uploadSink().addStream(
				 					m_textField,
				 					m_nPartId,
				 					m_partName,
									m_stream);
			}
			else if ( null != m_session )
				info.appendChild(req.createTextNode(m_session.getBase64Coder().encode(m_stream)));
			else
				info.appendChild(req.createTextNode(m_b64impl.encode(m_stream)));
		}
		else if ( file != null && m_textField != null && ! (m_session instanceof TdbLocalSession) )
		{
			if ( m_session != null && m_session.supportsFeature(TdbTripFeature.StreamingUpload) ) {
				info.setAttribute("CALLBACK", "T");
				m_session.uploadSink().addStream(
						 				m_textField,
										m_nPartId,
										m_partName,
										new FileInputStream(file));
			}
			else {
				// This stream is closed after encoding. The one handed to the upload sink is not
				// closed here.
				InputStream tmpstream = new FileInputStream(m_filename);
				if ( null != m_session )
					info.appendChild(req.createTextNode(m_session.getBase64Coder().encode(tmpstream)));
				else
					info.appendChild(req.createTextNode(m_b64impl.encode(tmpstream)));
				tmpstream.close();
			}
		}
		return info;
	}
}

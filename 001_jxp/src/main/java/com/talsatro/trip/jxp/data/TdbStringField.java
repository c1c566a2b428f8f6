package com.talsatro.trip.jxp.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbFieldType;
import com.talsatro.trip.jxp.TdbProduct;
import com.talsatro.trip.jxp.TdbTripFeature;
import com.talsatro.trip.jxp.internal.utils.Base64;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbSession;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class that represents TRIP database STRING field.
 *
 * The raw content of a STRING field is set via {@code setBlob} or
 * {@code copyFromFile}. The textual value accessors are not supported
 * and always throw.
 *
 * @see TdbField
 */
public class TdbStringField extends TdbField {

	private TdbRenditionType m_rend = TdbRenditionType.DefaultRendition;
	private String m_rendition = null;
	/**
	 * @deprecated
	 */
	private String m_textfield = null;
	private byte[] m_blob = null;
	private String m_propertyNameField = null;
	private String m_propertyValueField = null;
	
	private Base64 				m_b64impl = null;
	
	// This is our size
	private int m_fieldSize = 0;
	
	private TdbSession			m_session = null; 
	private TdbRecord			m_parent = null;
	private boolean				m_isAssigned = false;
	
	// Streaming
	
	private boolean				m_isStream = false;
	private String				m_streamId = "";
	private int					m_blockSize = 0;
	private int					m_blocksFetched = 0;
	private int					m_streamSize = -1;
	private int					m_streamRid = 0;
	private int					m_streamPart = 0;
	private int					m_streamBlobUsed = 0;
	private String				m_streamBase = "";
	

	/**
	 * Class constructor.
	 * 
	 * @param tmpl Template that defines this TdbStringField's contents.
	 * @deprecated Please use {@link TdbStringField#TdbStringField(TdbRecord, TdbFieldTemplate)}.
	 * 
	 */
	@Deprecated
	public TdbStringField(TdbFieldTemplate tmpl) {
		super(tmpl);
		m_b64impl = Base64.getInstance();
	}
	
	public TdbStringField(TdbRecord parent, TdbFieldTemplate tmpl) {
		super(tmpl);
		m_parent = parent;
		m_session = parent.getSession();
		// The session's coder is used when the parent has a session. Otherwise the shared instance
		// is used.
		m_b64impl = (m_session != null) ?
			m_session.getBase64Coder() : Base64.getInstance();
		
	}
	
	/*package*/ TdbStringField(TdbRecord parent, TdbFieldTemplate tmpl,
							   int fldsize) {
		super(tmpl);
		m_parent = parent;
		m_fieldSize = fldsize;
		m_session = parent.getSession();
		m_b64impl = (m_session != null) ?
			m_session.getBase64Coder() : Base64.getInstance();
	}

	/**
	 * Create a STRING field with the given name.
	 * 
	 * @param 	name Name of the STRING field.
	 * @deprecated Replaced by {@link TdbStringField#TdbStringField(TdbRecord, String)}.
	 * 
	 */
	@Deprecated
	public TdbStringField(String name) {
		this(new TdbFieldTemplate(name));
	}

	/**
	 * Create a STRING field with the given name in the given record.
	 * 
	 * @param parent Record that owns the field.
	 * @param name Name of the STRING field.
	 */
	public TdbStringField(TdbRecord parent, String name) {
		this(parent, new TdbFieldTemplate(name));
	}
	
	/**
	 * Get a list of original values.
	 * 
	 * @throws TdbException Always (not supported).
	 */
	@Override
	public List<String> originalValues() throws TdbException {
		throw new TdbException(-6);
	}

	/**
	 * Get a list of values.
	 *
	 * @throws TdbException Always (array element access not supported).
	 */
	@Override
	public List<String> values() throws TdbException {
		throw new TdbException(-6);
	}

	@Override
	public TdbFieldType getType() { return TdbFieldType.StringField; }

	/**
	 * Get the field size in bytes.
	 * 
	 * @return Field size.
	 */
	@Override
	public int getFieldSize() {
		// Only the first access of an unread stream starts it, to learn the size. Errors are
		// ignored, and if no size arrives, the previous m_fieldSize is returned.
		if(m_isStream && m_blocksFetched == 0) {
			TdbRecord r = m_parent;
			if(null == r && m_owner != null) {
				r = m_owner.getOwnerRecord();
			}
			
			if(r != null) {
				try {
					r.startFieldInputStream(this);
				} catch(TdbException x) {
					// ignore
				}
				
				if(m_streamSize >= 0) {
					m_fieldSize = m_streamSize; // Update now; size may be zero
				}
			}
		}
		return m_fieldSize;
	}

	@Override
	public boolean isPartial() { return (m_isStream || m_blob != null); }
	
	public byte [] getBlob() throws TdbException {
		if (m_rend != TdbRenditionType.DefaultRendition)
			throw new TdbException(-6);
		
		if(null != m_parent && m_isStream) {

			// Begin a new read cycle
			if(m_blocksFetched == 0) {
				m_blob = null;
				m_streamBlobUsed = 0;
			}
			
			if(m_blocksFetched == 0) {
				m_parent.startFieldInputStream(this);
			}
			
			// Relies on appendFromStream clearing m_isStream when the last block arrives. Once the
			// loop ends, later calls skip this branch and return the cached blob.
			while(m_isStream) {
				m_parent.readFieldInputStream(this);
			}
			m_streamId = "";
			m_blockSize = 0;
			m_streamRid = 0;
			m_streamPart = 0;
			m_streamBase = "";
			m_streamBlobUsed = 0;
			m_blocksFetched = 0;
		}
		
		return m_blob;
	}
	
	public void setBlob(byte [] blob) {
		
		// An open stream is closed first, so that later block reads cannot overwrite the newly set
		// blob. Close errors are ignored.
		if(m_isStream) {
			if(null != m_parent) {
				try {
					m_parent.closeFieldInputStream(this); // disable streaming
				} catch(TdbException x) {
					// ignore
				}
			}
			m_isStream = false;
			m_streamId = "";
			m_blockSize = 0;
			m_streamSize = -1;
			m_streamRid = 0;
			m_blocksFetched = 0;
			m_streamPart = 0;
			m_streamBase = "";
			m_streamBlobUsed = 0;
		}
		
		m_blob = blob;
		// Setting raw data always returns the field to the default rendition.
		m_rendition = null;
		m_rend = TdbRenditionType.DefaultRendition;

		calculateFieldSize();
		m_isAssigned = true;
		setChanged(true);
	}

	public TdbRenditionType getRenditionType() { return m_rend; }
	
	/**
	 * Fetches the contents of this field in a non-default rendition. This
	 * succeeds only if the field was delivered in such a rendition.
	 * @return Rendition contents of this field, if available.
	 * @throws TdbException If no rendition is available.
	 */
	public String getRendition() throws TdbException {
		// A rendition is available only when the field was delivered in a non-default rendition
		// with content.
		if (m_rend != TdbRenditionType.DefaultRendition && m_rendition != null) {
			return m_rendition;
		}
		throw new TdbException (-6);
	}
	
	/**
	 * Set the field that the contents of this field are extracted to.
	 *
	 * @param name Name and instance number of the destination field.
	 * @deprecated
	 * @throws TdbException If the name is null or empty.
	 *
	 */
	@Deprecated
	public void setExtractionTarget(String name) throws TdbException {
		if (name == null || name.length() == 0) {
			throw new TdbException(-6);
		}
		m_textfield = name;
	}
	
	/**
	 * Inspect the extraction target for this field.
	 * @return Name and instance number of the extraction target.
	 * @deprecated
	 */
	@Deprecated
	public String getExtractionTarget() {
		return m_textfield;
	}
	
	public String getPropertyNameField() {
		return m_propertyNameField;
	}
	
	public void setPropertyNameField(String propertyNameField) {
		this.m_propertyNameField = propertyNameField;
	}
	
	public String getPropertyValueField() {
		return m_propertyValueField;
	}
	
	public void setPropertyValueField(String propertyValueField) {
		this.m_propertyValueField = propertyValueField;
	}
	
	/*package*/void calculateFieldSize() {
		if(m_isStream) {
			// While streaming, the size is the announced stream size, which is -1 until it is
			// known.
			m_fieldSize = m_streamSize;
		} else {
			m_fieldSize = (m_blob != null ? m_blob.length : 0);
		}
	}
	
	private class HitSink implements DOMSink {
		
		private class HitLocation {
			HitLocation(int o, int l) { offset = o; length = l; }
			int offset;
			int length;
		};
		
		final private List<HitLocation> hits = new ArrayList<HitLocation>();
		final private List<String> words = new ArrayList<String>();
		
		/**
		 * Hits are flattened as offset/length pairs. Hits (10,4) and (25,6) give [10,4,25,6].
		 */
		int[] getHitVector() { 
			int[] v = new int [ hits.size() * 2 ];
			for(int i = 0, j = 0; i < hits.size(); i++) {
				v[j++] = hits.get(i).offset;
				v[j++] = hits.get(i).length;
			}
			return v;
		}
		
		List<String> getHitWords() { return words; }

		@Override
		public void sinkNode(Node node, Object arg) {
			if (node.getNodeName().equals("HIT_LOCATION")) {
				hits.add(new HitLocation(
						DOMUtils.getIntegerAttr(node, "OFFSET"),
						DOMUtils.getIntegerAttr(node, "LENGTH")));
			} else if(node.getNodeName().equals("HIT_WORD")) {
				// A hit word is the concatenation of its text children. Other child node types are
				// skipped.
				final StringBuilder data = new StringBuilder();
				
				final NodeList childNodes = node.getChildNodes();
	            
	            for (int i = 0; i < childNodes.getLength(); i++) {
	            	final Node child = childNodes.item(i);
	            	
	            	if (child.getNodeType() == Node.TEXT_NODE) {
	            		data.append(child.getTextContent());
	            	}
	            	
	            }
	            
				words.add(data.toString());
			}
		}
	}
	
	/**
	 * Get the textual representation of some of the values this field contains.
	 *
	 * @throws TdbException Always(incompatible data type).
	 */
	@Override
	public String getValue(int index) throws TdbException {
		throw new TdbException (-1);
	}

	/**
	 * Set the textual representation of some of the values this field contains.
	 * 
	 * @throws TdbException Always(incompatible data type).
	 */
	@Override
	public void setValue(int index, String value) throws TdbException {
		throw new TdbException (-1);
	}

	/**
	 * Append a value to the textual representation of the values this field
	 * contains.
	 * 
	 * @throws TdbException Always(incompatible data type).
	 */
	@Override
	public void appendValue(String value) throws TdbException {
		throw new TdbException (-1);
	}

	/**
	 * Append several values to the textual representation of the values this field
	 * contains.
	 * 
	 * @throws TdbException Always(incompatible data type).
	 */
	@Override
	public void appendValues(Collection<String> value) throws TdbException {
		throw new TdbException (-1);
	}

	/**
	 * Get the number of elements in this field.
	 * 
	 * @throws TdbException Always(incompatible data type).
	 */
	@Override
	public int getValueCount() throws TdbException {
		throw new TdbException (-1);
	}

	/**
	 * Insert a value into the textual representation of the values this field
	 * contains.
	 * 
	 * @throws TdbException Always(incompatible data type).
	 */
	@Override
	public void insertValue(int index, String value) throws TdbException {
		throw new TdbException (-1);
	}
	

	/**
	 * Insert several values into the textual representation of the values this field
	 * contains.
	 * 
	 * @throws TdbException Always(incompatible data type).
	 */
	@Override
	public void insertValues(int index, Collection<String> value) throws TdbException {
		throw new TdbException (-1);
	}
	
	/**
	 * Remove a value from the textual representation of the values this
	 * field contains.
	 * 
	 * @throws TdbException Always(incompatible data type).
	 */
	@Override
	public void removeValue(int index) throws TdbException {
		throw new TdbException (-1);
	}
	
	@Override
	public void clear() {
		// The field is marked changed only if it actually held data or a stream.
		if(m_blob != null || m_isStream) { setChanged(true); }
		m_blob = null;
		m_rendition = null;
		m_textfield = null;
		m_rend = TdbRenditionType.DefaultRendition;
		m_fieldSize = 0;
		m_isAssigned = false;
		
		// The stream is closed through the parent before the stream state is reset. Close errors
		// are ignored.
		if(m_isStream && m_parent != null) {
			try {
				m_parent.closeFieldInputStream(this); // disable streaming
			} catch(TdbException e) {
				// ignore
			}
		}
		
		m_isStream = false;
		m_streamId = "";
		m_blockSize = 0;
		m_streamSize = -1;
		m_streamRid = 0;
		m_streamPart = 0;
		m_streamBase = "";
		m_streamBlobUsed = 0;
		m_blocksFetched = 0;
	}	
	
	/**
	 * Convert blob contents to an HTML rendition of itself.
	 * The rendition type determines the format of the result.
	 * @param rendition The target rendition type. This can be BasicHTML
	 * 			or MimeEncodedHtml.
	 * @param originalFilename Original file location in the local filesystem.
	 * @param outputDirectory Directory to put the result into.
	 * @param outputFilename Name of the output file.
	 * @param preferredAdapter Identifier for the preferred HTML converter (if available).
	 *          Leave null or empty to use the default converter.
	 * @param highlightSourceField If a valid highlightSourceField is specified,
	 * 			then the output will be highlighted using found hits
	 * 			in this field. Highlighting requires an extra request
	 *          to the TRIP server to fetch the hit information.
	 *          Use a null reference to skip hit highlighting.
	 * @param refreshHitLocations If set to true and the converter is TRIPview,
	 *          highlightSourceField is overwritten with the text extracted
	 *          from the blob and the record is synchronized before the hit
	 *          locations are fetched.
	 * @throws TdbException If a TRIP database error occurs.
	 * @throws IOException If an I/O error occurs.
	 * @see TdbRenditionType
	 */
	public void convert(TdbRenditionType rendition, String originalFilename,
			String outputDirectory, String outputFilename,
			String preferredAdapter,
			TdbTextField highlightSourceField,
			boolean refreshHitLocations) throws TdbException, IOException {
	
		final TdbComponent owner = getOwnerComponent();
		
		final TdbRecord rec = m_parent != null ? m_parent :
			(owner != null) ? owner.getOwnerRecord() : null;
		
		final TdbSession session =
			(m_session != null) ? m_session :
				(rec != null ? rec.getSession() : null);
		
		int[] hitVector = null;
		List<String> hitWords = null;
		
		// The license check applies only when a session is known. Without one, conversion proceeds
		// unchecked.
		if(session != null &&
				!session.isLicensedFor(TdbProduct.TRIPview) &&
				!session.isLicensedFor(TdbProduct.TRIPviewC)) {
			throw new TdbException(-10,
					"HTML conversion requires license for TRIPcof, TRIPview or TRIPview-C.");
		}

		if(m_rend != TdbRenditionType.DefaultRendition) {
			throw new TdbException(-6,
					"String field contents not fetched in its default rendition. Client-side conversion is not possible.");
		} else if(rendition != TdbRenditionType.BasicHTML &&
			rendition != TdbRenditionType.MimeEncodedHtml) {
			throw new TdbException(-6,
					"Unsupported rendition type.");
		}

		final TdbCofLauncher cof = new TdbCofLauncher();
		
		if(preferredAdapter != null && preferredAdapter.length() > 0) {
			cof.setPreferredAdapter(preferredAdapter);
		}
		
		// Highlighting needs a session, an owner component, and a record that came from a search
		// set with a positive ordinal. Otherwise the conversion runs without hits.
		if(highlightSourceField == null ||
		   m_session == null ||
		   owner == null ||
		   rec == null ||
		   rec.getFromSearchSet() <= 0 ||
		   rec.getOrdinal() <= 0
		) {
			// Nothing to do
		} else {
			final boolean refreshHits = cof.isTripView() && refreshHitLocations;

			// Order matters here. The extracted text is stored and the record synchronized before
			// the hit vector request, so the hits refer to the refreshed text.
			if(refreshHits) {
				cof.extractText(originalFilename, new ByteArrayInputStream(getBlob()), false);
				if(cof.getExtractedTextLength() > 0) {
					highlightSourceField.setText(cof.getExtractedText());
					rec.synch(); // must save indexable raw text
				}
			}
			
			final HitSink sink = new HitSink();
			
			// Use a hit vector request to get locations
			
			Document req = DOMUtils.createRequest(m_session, "HITVECTOR_REQ");
			Element root = req.getDocumentElement();

			DOMUtils.setIntegerAttr(root, "SEARCH_SET", rec.getFromSearchSet());
			DOMUtils.setIntegerAttr(root, "RIS", rec.getOrdinal());
			DOMUtils.setIntegerAttr(root, "PART", owner.getId());
			
			// Original words are requested only for the non-TRIPview converter.
			if(!cof.isTripView()) {
				DOMUtils.setBooleanAttr(root, "WORDS", true); // Ask for original words
			}
			
			root.setAttribute("SOURCE_FIELD", highlightSourceField.getName());
			
			m_session.xmlTransaction(req, "HITVECTOR_RES", m_session, sink, null, false);
			
			hitVector = sink.getHitVector();
			hitWords = sink.getHitWords();
		}
		
		// If getBlob already ran above, the stream has completed and this call returns the cached
		// blob.
		cof.htmlConvert(originalFilename,
				getBlob(),
				rendition == TdbRenditionType.MimeEncodedHtml,
				outputDirectory,
				outputFilename,
				hitVector,
				hitWords);
	}
	

	/**
	 * Overwrite field blob with data from a file.
	 * @param name Name of the file with source data.
	 * @throws IOException If an I/O error occurs.
	 * @throws TdbException If a TRIP database error occurs.
	 */
	public void copyFromFile(String name) throws IOException, TdbException {
		// clear() nulls the extraction target, so it is saved and restored around the call.
		String saveTargetField = m_textfield; // Save the target field
		clear();
		m_textfield = saveTargetField;
		
		File f = new File(name);
		if(f.isFile()) {
			int len = (int)f.length();
			m_blob = new byte[len];

			// The loop repeats because a single read may return fewer bytes than asked. The file
			// length is truncated to an int.
			InputStream fis = new FileInputStream(f);
			for(int offset = 0; offset < len;
				offset += fis.read(m_blob, offset, len - offset));
			fis.close();

			m_isStream = false; // Just to make sure
			calculateFieldSize();
			m_isAssigned = true;
			
			setChanged(true);
		} else {
			throw new TdbException(-6);
		}
	}
	
	/**
	 * Overwrite file contents with field data.
	 * @param name Name of the destination file.
	 * @throws IOException If an I/O error occurs.
	 */
	public void copyToFile(String name) throws IOException {
		File f = new File(name);
		
		// Any existing file is removed first so the output starts from an empty file.
		try { f.delete(); } catch(Exception e) {} // ignore
		
		f.createNewFile();
		
		OutputStream fos = new FileOutputStream(f);
		
		// If we have a streaming blob use stream transfer
		if(m_isStream && m_streamRid > 0 && m_streamBase.length() > 0) {
			// offset counts bytes already written to the file. appendFromStream copies the
			// existing prefix when it reallocates m_blob, so offset stays valid across
			// reallocations.
			int offset = 0;
			m_streamBlobUsed = 0; 	// Start fetching the blob from blocks
			m_blocksFetched = 0; 	// Ignore the blob fetched via an earlier request
			m_blob = null;
			try {
				m_parent.startFieldInputStream(this);
				while(m_isStream) {
					if(offset < m_streamBlobUsed) {
						fos.write(m_blob, offset, m_streamBlobUsed - offset); // Catch up
						fos.flush();
						offset = m_streamBlobUsed;
					}
					m_parent.readFieldInputStream(this); // Advance
				}
			} catch(TdbException x) {
				throw new IOException("Unable to get STRING field data via stream transfer.", x);
			}
			
			// Write end of file if final block didn't write the tail yet
			if(offset < m_streamBlobUsed) {
				fos.write(m_blob, offset, m_streamBlobUsed - offset);
			}
		} else {
			// There is no stream available - the contents are already in the blob
		
			if (m_rend == TdbRenditionType.DefaultRendition && m_blob != null) {
				fos.write(m_blob);
			} else if (m_rend != TdbRenditionType.DefaultRendition && m_rendition != null) {
				// A non-default rendition is written as UTF-8 text. With neither a blob nor a
				// rendition, the file is left empty.
				fos.write(m_rendition.getBytes("utf-8"));
			}
		}
		fos.close();
	}
	
	/** DOM interface - override in subclasses */
	@Override
	protected Element serialize(TdbSession session, Document req, boolean update) throws TdbException {
		TdbSession s = session;
		
		if(s == null && m_parent != null) {
			s = m_parent.getSession();
		}
		// The session falls back to the parent's, then to the owner record's. Without any session,
		// the data is always sent inline.
		if(s == null && m_owner != null && m_owner.getOwnerRecord() != null) {
			s = m_owner.getOwnerRecord().getSession();
		}

		// A streamed field without a local blob is only sent on update when its
		// owner component is cleared on commit; the full blob is fetched first.

		if(update && m_isStream && m_blob == null) {
			// Returning null leaves the field out of the update request.
			TdbComponent oc = this.getOwnerComponent();
			if(oc == null || oc.getId() <= 0 || 
					!oc.getClearOnCommit()) {
				return null;
			}
			if(m_blocksFetched == 0) {
				m_parent.startFieldInputStream(this);
			}
			while(m_isStream) {
				m_parent.readFieldInputStream(this);
			}
			m_parent.closeFieldInputStream(this);	
		}
		
		boolean supportsDataViaCallback = false;
		if(s != null) {
			supportsDataViaCallback =
				s.supportsFeature(TdbTripFeature.StreamingUpload);
		}
		
		Element field =
			DataUtils.CreateField(req, m_template, update);

		if(m_blob != null) {
			// Send target attributes if they are set
			if(m_textfield != null && m_textfield.length() > 0) {
				field.setAttribute((update ? "TARGET" : "TARGET"), m_textfield);
			}
			if(m_propertyNameField != null && m_propertyNameField.length() > 0) {
				field.setAttribute((update ? "PROPERTY_NAME_TARGET" : "PROPERTY_NAME_TARGET"), m_propertyNameField);
			}
			if (m_propertyValueField != null && m_propertyValueField.length() > 0) {
				field.setAttribute((update ? "PROPERTY_VALUE_TARGET" : "PROPERTY_VALUE_TARGET"), m_propertyValueField);
			}
			
			// Blobs over 2048000 bytes go through the upload sink when the server supports
			// streaming upload. CALLBACK="T" marks that the data is not inline. This threshold
			// matches the block size used for downloads.
			if(supportsDataViaCallback && m_blob.length > 2048000) {
				// Use the stream uploading mechanism
				int partno = 0;
				String partnam = "";
				final TdbComponent oc = getOwnerComponent();
				if(oc != null) {
					partno = oc.getId();
					try {
						partnam = oc.getName();
					} catch(TdbException ignore) {
						partnam = "";
					}
				}
				field.setAttribute("CALLBACK", "T"); 	// Don't include data here
				s.uploadSink().addStream(getName(), partno, partnam, new ByteArrayInputStream(m_blob)); // Feed on demand
			} else {
				if(null != s) {
					field.appendChild(req.createTextNode(
							s.getBase64Coder().encode(m_blob)));
				} else {
					field.appendChild(req.createTextNode(
							Base64.getInstance().encode(m_blob)));
				}
			}
		}
		
		return field;
	}
	
	/**
	 * XDP interface.
	 */
	@Override
	public void sinkNode(Node node, Object arg) {
		String name = node.getNodeName();
		
		if(name.equals("BLOB")) {
			// A streamed BLOB carries no data. Contents are fetched later in blocks of 2048000
			// bytes, so any previously held blob is dropped.
			m_isStream = DOMUtils.getBooleanAttr(node, "STREAM", false);
			if(m_isStream) {
				m_streamBase = DOMUtils.getStringAttr(node, "BASE");
				m_streamRid = DOMUtils.getIntegerAttr(node, "STREAM_RID");
				m_streamPart = DOMUtils.getIntegerAttr(node, "STREAM_PART");
				
				final TdbComponent oc = getOwnerComponent();
				// The part number always follows the owner component's id when an owner exists.
				if(oc != null && m_streamPart != oc.getId()) {
					m_streamPart = oc.getId(); // Coerce to the owner's id
				}
				
				m_streamSize = -1; // Not known yet
				m_streamId = "";
				m_streamBlobUsed = 0;
				m_blocksFetched = 0;
				m_blockSize = 2048000;
				m_blob = null; // Blob holds data we don't need anymore
			} else if(node.hasChildNodes()) {
				// Non-streaming delivery - use the regular path
				m_streamId = "";
				m_blockSize = 0;
				m_streamSize = -1;
				m_streamRid = 0;
				m_streamPart = 0;
				m_streamBase = "";
				m_streamBlobUsed = 0;
				m_blocksFetched = 0;
				
				TdbSession session = null;
				if (m_parent != null)
					session = m_parent.getSession();
				
				if(session == null && m_owner != null && m_owner.getOwnerRecord() != null)
					session = m_owner.getOwnerRecord().getSession();
				
				// The session's coder replaces the one chosen at construction when a session can
				// be found.
				if(session != null)
					m_b64impl = session.getBase64Coder();
                
				byte [] blob;
				blob = m_b64impl.decode(node.getFirstChild().getNodeValue());

				// Decoded chunks are appended to any blob already held. A chunk of 3 bytes
				// followed by one of 4 gives 7 bytes.
				if (m_blob == null) {
					m_blob = blob;
				} else {
					byte [] tmp = new byte[blob.length + m_blob.length];
					System.arraycopy(m_blob, 0, tmp, 0, m_blob.length);
					System.arraycopy(blob, 0, tmp, m_blob.length, blob.length);
					m_blob = tmp;
				}
			}
		} else if(name.equals("RENDITION") && node.hasChildNodes()) {
			Element e = (Element) node;
			m_rend = TdbRenditionType.getRenditionType(e.getAttribute("TYPE"));
			Node child = node.getFirstChild ();
			// Only CDATA sections make up the rendition. Plain text children are ignored.
			m_rendition = "";
			while (child != null) {
				if (child.getNodeType() == Node.CDATA_SECTION_NODE) {
					m_rendition += child.getNodeValue();
				}
				child = child.getNextSibling ();
			}
		}

		// Contents received from the server never count as a local assignment, whatever node was
		// sunk.
		m_isAssigned = false;
	}

	/** For debugging */
	@Override
	public String toString() {
		return "String field: " + m_template.getName();
	}

	
	// Streaming feature model - package-internal API
	
	/*package*/ void appendFromStream(byte [] data, boolean isLast) {
		
		// Each call counts one block. The buffer grows to the larger of the bytes held so far and
		// the announced stream size, so a known size is allocated once. With a size of 5000 and a
		// first block of 2000, 5000 bytes are allocated and later blocks fit. With the size still
		// unknown (-1), the buffer grows to exactly the bytes held.
		byte [] newdata = null;
		
		m_blocksFetched++;
		if(null != data) {
			if(null == m_blob ||
				m_blob.length < (m_streamBlobUsed + data.length)) {
				
				// Expand to match the data we are holding
				final int newsize =
					((m_streamBlobUsed + data.length) > m_streamSize ?
						m_streamBlobUsed + data.length : m_streamSize);
		
				newdata = new byte [ newsize ];
				if(m_streamBlobUsed > 0) {
					System.arraycopy(m_blob, 0, newdata, 0, m_streamBlobUsed);
				}
				
				m_blob = newdata;
			}
			System.arraycopy(data, 0, m_blob, m_streamBlobUsed, data.length);
			m_streamBlobUsed += data.length;
		}
		
		// On the last block the buffer is trimmed to the bytes received, or the size is raised if
		// more arrived than announced. Clearing m_isStream is what ends the read loops in getBlob,
		// copyToFile and serialize. An empty stream leaves size 0 and a null blob.
		if(isLast) {
			
			if(m_streamBlobUsed == 0 || m_blob == null) {
				m_streamSize = 0;
				m_blob = null;
			} else {
				if(m_streamBlobUsed < m_streamSize) {
					newdata = new byte [ m_streamBlobUsed ];
					System.arraycopy(m_blob, 0, newdata, 0, m_streamBlobUsed);
					m_blob = newdata;
					m_streamSize = m_blob.length;
				} else
					if(m_streamBlobUsed > m_streamSize) {
						m_streamSize = m_streamBlobUsed;
					}
			}
			calculateFieldSize();
			
			m_isStream = false;
		}
	}
	
	/*package*/ boolean isStream() { return m_isStream; }
	
	/*package*/ void setStreamId(String streamid) {
		m_streamId = streamid;
	}
	
	/*package*/ String getStreamId() { return m_streamId; }
	
	/*package*/ void setStreamRid(int rid) { m_streamRid = rid; }
	
	/*package*/ int getStreamRid() { return m_streamRid; }

	/*package*/ void setStreamPart(int partno) { m_streamPart = partno; }
	
	/*package*/ int getStreamPart() { return m_streamPart; }

	/*package*/ void setStreamBase(String db) { m_streamBase = db; }
	
	/*package*/ String getStreamBase() { return m_streamBase; }
	
	/*package*/ void setStreamSize(int sz) { m_streamSize = sz; }
	
	/*package*/ int getStreamSize() { return m_streamSize; }
	
	/*package*/ void setBlockSize(int sz) { m_blockSize = sz; }
	
	/*package*/ int getBlockSize() { return m_blockSize; }
	
	/*package*/ boolean isAssigned() { return m_isAssigned; }
	
}

package com.talsatro.trip.jxp.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbFieldType;
import com.talsatro.trip.jxp.TdbTripFeature;
import com.talsatro.trip.jxp.internal.utils.Base64;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A class representing a TRIP text field.
 */
public class TdbTextField extends TdbField
{
	private Vector<String> m_orig;
	private Vector<String> m_text;
	/**
	 * When non-null, this single value replaces the paragraph list: paragraph edits throw,
	 * getValue returns it for any index, and the count is 1.
	 */
	private String m_value;
	private Base64 m_b64impl = null;
	private TdbTextExtractionInfo m_textExtractInfo = null;
	private int m_fieldSize = 0;
	private TdbSession m_session = null;
	private boolean m_formattedValue;
	private boolean m_partial = false;

    /**
     * Constructs a text field from a field template.
     *
     * @param tmpl the field template object to use
     */
	public TdbTextField(TdbFieldTemplate tmpl)
	{
		super(tmpl);
		m_orig = new Vector<String>();
		m_text = new Vector<String>();
		m_b64impl = Base64.getInstance();
		m_value = null;
		m_fieldSize = 0;
		m_session = null;
		m_formattedValue = false;
		m_partial = false;
		// Fields fetched as formatted values are read-only. Paragraph edits throw -10, while
		// setText and appendText return silently.
		if ( tmpl != null )
			m_formattedValue = tmpl.getFetchType() == TdbFieldFetchType.FormattedValue;
	}
	
	TdbTextField(TdbSession session, TdbFieldTemplate tmpl, int fldsize)
	{
		super(tmpl);
		m_orig = new Vector<String>();
		m_text = new Vector<String>();
		// The session must be non-null here, since its coder is read directly.
		m_b64impl = session.getBase64Coder();
		m_value = null;
		m_fieldSize = fldsize;
		m_session = session;
		m_formattedValue = false;
		m_partial = false;
        if ( tmpl != null )
            m_formattedValue = tmpl.getFetchType() == TdbFieldFetchType.FormattedValue;
    }

    /**
     * Constructs a Text field object with the specified name.
     * The name must match the predefined name of the field
     * in the TRIP database.
     */
	public TdbTextField(String name)
	{
		this(new TdbFieldTemplate(name));
	}

	Base64 getBase64Coder()
	{
		return m_b64impl;
	}
	
	TdbSession getSession()
	{
		return m_session;
	}

	public boolean isFormatted()
	{
		return m_formattedValue;
	}

	public boolean isPartial()
	{
		return m_partial;
	}
	
	public boolean isChanged()
	{
		// A pending extraction counts as a change even if no text was edited.
		return super.isChanged() || 
			   ( m_textExtractInfo != null && m_textExtractInfo.getExtractText() );
	}

    /**
     * This method fetches a read-only view of the original TRIP values.
     *
     * @return a list of original values
     */
	public List<String> originalValues()
	{
		// This is a live read-only view, so later loads show through. The structured field returns
		// a copy instead.
		return Collections.unmodifiableList(m_orig);
	}

    /**
     * This method fetches a read-only view of TRIP values, as modified
     * by any changes.
     *
     * @return a list of TRIP values
     */
	public List<String> values()
	{
		if ( m_value != null )
		{
			ArrayList<String> arr = new ArrayList<String>();
			arr.add(m_value);
			return Collections.unmodifiableList(arr);
		}
		return Collections.unmodifiableList(m_text);
	}

    /**
     * Returns the text of the field. The text gets returned 
     * as a single <CODE>String</CODE> with multiple paragraphs 
     * separated by two newlines.
     */
	public String getText()
	{
		if ( m_value != null )
			return m_value;
		
		StringBuilder sb = new StringBuilder();
		for ( String str : m_text ) {
			if ( sb.length() > 0 )
				sb.append("\r\n\r\n");
			sb.append(str);
		}
		return sb.toString();
	}
	
	public TdbFieldType getType()
	{
		return TdbFieldType.TextField;
	}

    /**
     * Returns an object holding the options of a text
     * extraction operation. This is a lightweight operation, use
     * freely.
     *
     * @return text extraction information associated with this
     *          field
     */
	public TdbTextExtractionInfo getTextExtractionInfo()
	{
		if ( m_textExtractInfo == null )
			m_textExtractInfo = new TdbTextExtractionInfo(this);
		return m_textExtractInfo;
	}

    /**
     * Removes all text from the field.
     */
	public void clear()
	{
		// Marked changed only when there was content; the size and partial flag are reset either
		// way.
		if ( m_text.size() > 0 || ( m_value != null && m_value.length() > 0 ) )
			setChanged(true);
		m_text.clear();
		m_value = null;
		m_fieldSize = 0;
		m_partial = false;
	}

    /**
     * Returns the total length of the field value.
     *
     * @return the length of the field value
     */
	public int getFieldSize()
	{
		return m_fieldSize;
	}


    /**
     * Fetches an individual paragraph of text, as modified by any
     * changes.
     *
     * @return text for a given index in field
     */
	public String getValue(int index)
	throws TdbException
	{
		if ( m_value != null )
			return m_value;
		
		// Unlike the structured field, an index past the end throws rather than returning null.
		if ( index < 0 || index >= m_text.size() )
			throw new TdbException(-6);
		return m_text.elementAt(index);
	}

    /**
     * Sets an individual paragraph of text in the field.
     *
     * @param index paragraph index
     * @param val the new text
     */
	public void setValue(int index, String val)
	throws TdbException
	{
		if ( m_formattedValue )
			throw new TdbException(-10, "Formatted fields are read-only");

		if ( index < 0 || index >= m_text.size() || m_value != null )
			throw new TdbException(-6);
		
		m_text.set(index, val);
		calculateFieldSize(false);
		setChanged(true);
	}

    /**
     * Appends an individual paragraph to the field.
     *
     * @param val the paragraph to append
     * @throws TdbException if the field is read-only, or if the value
     *			has previously been set using setText()
     */
	public void appendValue(String val)
	throws TdbException
	{
		if ( m_formattedValue )
			throw new TdbException(-10, "Formatted fields are read-only");
		if ( m_value != null )
			throw new TdbException(-6);
		
		m_text.add(val);
		calculateFieldSize(false);
		setChanged(true);
	}

    /**
     * Append a set of additional values to the text field. 
     *
     * @param values list of text paragraphs to append
     * @throws TdbException if the value has been set using setText()
     */
	public void appendValues(Collection<String> values)
	throws TdbException
	{
		if ( m_formattedValue )
			throw new TdbException(-10, "Formatted fields are read-only");
		if ( m_value != null )
			throw new TdbException(-6);
		if ( values == null )
			throw new TdbException(-6, "NULL value collection specified.");
		
		m_text.addAll(values);
		calculateFieldSize(false);
		setChanged(true);
	}
	
	public int getValueCount()
	throws TdbException {
		if ( m_value != null )
			return 1;
		return m_text.size();
	}

    /**
     * Inserts an individual paragraph of text into the field.
     *
     * @param index paragraph index
     * @param value text to insert
     */
	public void insertValue(int index, String value)
	throws TdbException {
		if ( m_formattedValue )
			throw new TdbException(-10, "Formatted fields are read-only");
		if ( m_value != null )
			throw new TdbException(-6);
		
		if ( index < 0 || index > m_text.size() )
			throw new TdbException(-6, "Paragraph index is out of bounds.");
		
		m_text.insertElementAt(value, index);
		calculateFieldSize(false);
		setChanged(true);
	}
	
	public void insertValues(int index, Collection<String> values)
	throws TdbException {
		if ( m_formattedValue )
			throw new TdbException(-10, "Formatted fields are read-only");
		if ( m_value != null )
			throw new TdbException(-6);
		if ( values == null )
			throw new TdbException(-6, "NULL value collection specified.");
		if ( index < 0 || index > m_text.size() )
			throw new TdbException(-6, "Paragraph index is out of bounds.");

		m_text.addAll(index, values);
		calculateFieldSize(false);
		setChanged(true);
	}

    /**
     * Remove the paragraph at the given index.
     */
	public void removeValue(int index)
	throws TdbException {
		if ( m_formattedValue )
			throw new TdbException(-10, "Formatted fields are read-only");
		if ( m_value != null )
			throw new TdbException(-6);

		if ( index < 0 || index >= m_text.size() )
			throw new TdbException(-6, "Paragraph index is out of bounds.");

		m_text.removeElementAt(index);
		calculateFieldSize(false);
		setChanged(true);
	}

    /**
     * Set the text contents all at once. The call aborts
     * silently if an attempt is made to set a read-only
     * field.
     *
     * @param val the new text
     */
	public void setText(String val)
	{
		if ( m_formattedValue )
			return;
		m_text.clear();
		// setText(null) leaves the field in paragraph mode with no paragraphs.
		m_value = val;
		calculateFieldSize(false);
		setChanged(true);
	}

    /**
     * Appends the given text to the end of the field.
     *
     * @param val the text to append
     */
	public void appendText(String val)
	{
		if ( m_formattedValue )
			return;
		if ( m_value == null )
			m_value = m_text.isEmpty() ? val : getText() + val;
		else
			m_value = m_value + val;
		m_text.clear();
		calculateFieldSize(false);
		setChanged(true);
	}
	
	void calculateFieldSize(boolean orig)
	{
		// Separators are not counted. ["ab", "cde"] gives 5, although getText returns 9
		// characters.
		if ( orig && m_orig != null )
		{
			int size = 0;
			for ( String str : m_orig )
				size += str.length();
			m_fieldSize = size;
			return;
		}
		
		if ( m_value != null )
		{
			m_fieldSize = m_value.length();
			return;
		}
		
		int size = 0;
		for ( String str : m_text )
			size += str.length();
		m_fieldSize = size;
	}
	
	@Override
	protected Element serialize(TdbSession session, Document req, boolean update)
	throws TdbException
	{
		Element field = DataUtils.CreateField(req, m_template, update);
		// A server-side extraction replaces the text: neither m_value nor the paragraphs are sent.
		// Client-side extraction falls through and sends the text. The null test avoids creating
		// an info object through the getter.
		if ( m_textExtractInfo != null && 
			 getTextExtractionInfo().getExtractText() && ! getTextExtractionInfo().getClientSide() ) 
		{
			try {
				field.appendChild(m_textExtractInfo.serialize(session, req, update));
				// CALLBACK is set on the field whenever the session streams, even if no content
				// was registered.
				if ( session != null && session.supportsFeature(TdbTripFeature.StreamingUpload) )
					field.setAttribute("CALLBACK", "T");
			} catch (IOException x) {
				// Read failures from the extraction file or stream surface as TdbException -999.
				throw new TdbException(-999, x, 
									   "Could not serialize text extraction information.");
			}
		}
		else if ( m_value != null )
		{
			field.appendChild(DataUtils.CreateParagraph(req, m_value, update));
		}
		else
		{
			for ( String para : m_text )
				field.appendChild(DataUtils.CreateParagraph(req, para, update));
		}
		return field;
	}
	
	@Override
	public void sinkNode(Node node, Object arg)
	{
		if ( node.getNodeName().equals("P") )
		{
			boolean partial = DOMUtils.getBooleanAttr(node, "PARTIAL", false);
			// Sticky: one partial paragraph marks the whole field partial until clear().
			if ( partial )
				m_partial = true;
			// Each P node adds one entry to m_orig and one to m_text, so both lists stay parallel
			// after loading.
			m_orig.add(DataUtils.TextValue(m_template, node, true));
			m_text.add(DataUtils.TextValue(m_template, node, false));
		}
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Reports the original paragraphs, not edits or a value from setText.
		for ( String sub : m_orig ) {
			if ( sb.length() > 0 )
				sb.append("\r\n\r\n");
			sb.append(sub);
		}
		return sb.toString();
	}
}

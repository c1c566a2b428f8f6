package com.talsatro.trip.jxp.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An abstract base class for TRIP fields consisting of
 * discrete values.
 */
public abstract class TdbStructuredField extends TdbField
{
	protected Vector<String> m_orig;
	protected Vector<String> m_values;
	protected int m_fieldSize;
	private boolean m_partial;
	
	/**
	 * The field-size argument is stored as given; it is only recomputed from the values after the
	 * first edit.
	 */
	protected TdbStructuredField(TdbFieldTemplate template, int fieldSize)
	{
		super(template);
		m_orig = new Vector<String>();
		m_values = new Vector<String>();
		m_fieldSize = fieldSize;
		m_partial = false;
	}
	
    /**
     * This method fetches a copy of the original TRIP values.
     */
	public List<String> originalValues()
	{
		return new ArrayList<String>(m_orig);
	}

    /**
     * This method fetches a copy of TRIP values, as modified
     * by any changes.
     */
	public List<String> values()
	{
		return new ArrayList<String>(m_values);
	}

    /**
     * Removes all values from this field.
     */
	public void clear()
	{
		if ( m_values.size() > 0 )
			setChanged(true);
		m_values.clear();
	}
	
    /**
     * Returns the total length of the field value.
     */
	public int getFieldSize()
	{
		return m_fieldSize;
	}

    /**
     * Returns whether any value of this field was only partially fetched.
     */
	public boolean isPartial()
	{
		return m_partial;
	}
	
    /**
     * Navigate to a certain value in this multi-value field.
     */
	public String getValue(int index)
	throws TdbException {
		// A negative index throws, but an index past the end returns null instead of throwing.
		if ( index < 0 )
			throw new TdbException(-6);
		if ( index >= m_values.size() )
			return null;
		return m_values.elementAt(index);
	}
	
    /**
     * Sets the value of the field at a certain position.
     *
     * @param index - 0 or higher
     * @param val - The new value 
     */
	public void setValue(int index, String val)
	throws TdbException
	{
		validate(val);
		if ( index < 0 || index >= m_values.size() )
			throw new TdbException(-6);
		m_values.set(index, val);
		calculateFieldSize();
		setChanged(true);
	}

    /**
     * Append an additional value to the field.
     */
	public void appendValue(String val)
	throws TdbException
	{
		validate(val);
		m_values.add(val);
		calculateFieldSize();
		setChanged(true);
	}

    /**
     * Append a set of additional values.
     */
	public void appendValues(Collection<String> values)
	throws TdbException
	{
		if ( values == null )
			throw new TdbException(-6, "NULL value collection specified.");
		
		// Every value is validated before any is added, so one invalid value leaves the field
		// unchanged.
		for ( String val : values ) {
			validate(val);
		}
		
		m_values.addAll(values);
		calculateFieldSize();
		setChanged(true);
	}
	
	public int getValueCount()
	throws TdbException {
		return m_values.size();
	}

    /**
     * Insert a new value at a certain position.
     */
	public void insertValue(int index, String value)
	throws TdbException {
		if ( index < 0 || index > m_values.size() )
			throw new TdbException(-6, "Subfield index is out of bounds.");
		
		validate(value);
		m_values.insertElementAt(value, index);
		calculateFieldSize();
		setChanged(true);
	}
	
	public void insertValues(int index, Collection<String> values)
	throws TdbException {
		if ( values == null )
			throw new TdbException(-6, "NULL value collection specified.");
		if ( index < 0 || index > m_values.size() )
			throw new TdbException(-6, "Subfield index is out of bounds.");
		
		for ( String val : values ) {
			validate(val);
		}
		
		m_values.addAll(index, values);
		calculateFieldSize();
		setChanged(true);
	}
	
    /**
     * Remove a certain value from the field.
     */
	public void removeValue(int index)
	throws TdbException {
		if ( index < 0 || index >= m_values.size() )
			throw new TdbException(-6, "Subfield index is out of bounds.");

		m_values.removeElementAt(index);
		calculateFieldSize();
		setChanged(true);
	}
	
	/**
	 * Sums character lengths with no separators counted, e.g. ["ab", "cde"] gives 5.
	 */
	void calculateFieldSize()
	{
		int size = 0;
		for ( int i = 0; i < m_values.size(); i++)
			size += m_values.get(i).length();
		m_fieldSize = size;
	}
	
	void setPartial(boolean partial)
	{
		m_partial = partial;
	}
	
	@Override
	void setChanged(boolean changed)
	{
		// When a changed field is marked unchanged again, the
		// current values become the new originals.
		if ( isChanged() && !changed )
		{
			m_orig.clear();
			for ( String sub : m_values )
				m_orig.add(formatLocaleToTrip(sub));			
		}

		super.setChanged(changed);
	}

	protected abstract void validate(String val)
	throws TdbException;
	
	@Override
	public void sinkNode(Node node, Object arg)
	{
		if ( node.getNodeName().equals("SUB") )
		{
			// m_orig keeps the TRIP form while m_values holds the locale form. Each SUB node adds
			// exactly one entry to both lists.
			m_orig.add(DataUtils.TextValue(m_template, node, true));
			m_values.add(formatTripToLocale(DataUtils.TextValue(m_template, node, false)));
			boolean partial = DOMUtils.getBooleanAttr(node, "PARTIAL", false);
			// Sticky: once any subfield is partial the flag stays set until setPartial clears it.
			if ( partial )
				m_partial = true;
		}
	}
	
	protected String formatTripToLocale(String val)
	{
		return val;
	}
	
	protected String formatLocaleToTrip(String val)
	{
		return val;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Built from the original values, not the edited ones, joined by CRLF.
		for ( String sub : m_orig ) {
			if ( sb.length() > 0 )
				sb.append("\r\n");
			sb.append(sub);
		}
		return sb.toString();
	}
	
	@Override
	protected Element serialize(TdbSession session, Document req, boolean update)
	{
		// Returns null only when both lists are empty. A field whose original values were all
		// removed is still written, with no subfields.
		if ( m_values.size() <= 0 && m_values.size() == m_orig.size() )
			return null;
		
		Element field = DataUtils.CreateField(req, m_template, update);
		for ( String sub : m_values )
			field.appendChild(DataUtils.CreateSubfield(req, formatLocaleToTrip(sub), update));
		return field;
	}
}

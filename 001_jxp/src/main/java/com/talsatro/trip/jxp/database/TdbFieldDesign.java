package com.talsatro.trip.jxp.database;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbFieldType;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The design of one field of a database: name, number, type and flags.
 * Written to and read from the server as a FIELD element:
 * <pre>
 *   &lt;FIELD&gt;&lt;NAME&gt;name&lt;/NAME&gt;&lt;NR VALUE="n"/&gt;&lt;TYPE&gt;PHRASE&lt;/TYPE&gt;
 *     &lt;INDEXED VALUE="T"/&gt;&lt;PART VALUE="F"/&gt;&lt;RID VALUE="F"/&gt;&lt;/FIELD&gt;
 * </pre>
 * Fields are ordered by number.
 */
public class TdbFieldDesign implements DOMSink, Comparable<TdbFieldDesign>
{
	private String m_name;
	private int m_number;
	private String m_type;
	private boolean m_indexed;
	private boolean m_partField;
	private boolean m_recordNameField;

	public TdbFieldDesign()
	{
		m_name = "";
		m_number = 0;
		m_type = "";
		m_indexed = true;
		m_partField = false;
		m_recordNameField = false;
	}

	public TdbFieldDesign(TdbFieldDesign other)
	{
		copyFrom(other);
	}

	void copyFrom(TdbFieldDesign other)
	{
		m_name = other.m_name;
		m_number = other.m_number;
		m_type = other.m_type;
		m_indexed = other.m_indexed;
		m_partField = other.m_partField;
		m_recordNameField = other.m_recordNameField;
	}

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name == null ? "" : name;
	}

	/** Returns the field number assigned by the server (0 for a new field). */
	public int getNumber()
	{
		return m_number;
	}

	public void setNumber(int number)
	{
		m_number = number;
	}

	/** Returns the type name, e.g. "PHRASE". */
	public String getType()
	{
		return m_type;
	}

	public void setType(String type)
	{
		m_type = type == null ? "" : type;
	}

	public TdbFieldType getTypeId()
	{
		return TdbFieldType.getTypeof(m_type);
	}

	public void setTypeId(TdbFieldType type)
	{
		m_type = type.getName();
	}

	public boolean isIndexed()
	{
		return m_indexed;
	}

	public void setIndexed(boolean indexed)
	{
		m_indexed = indexed;
	}

	/** Returns true if the field belongs to the record parts rather than the head. */
	public boolean isPartField()
	{
		return m_partField;
	}

	public boolean isRecordNameField()
	{
		return m_recordNameField;
	}

	public void setRecordNameField(boolean flag)
	{
		m_recordNameField = flag;
	}

	/**
	 * Appends this field as a FIELD element to the given FIELDS element.
	 */
	void serialize(Element fields)
	{
		Element fld = fields.getOwnerDocument().createElement("FIELD");
		DOMUtils.appendField(fld, "NAME", m_name);
		DOMUtils.appendField(fld, "NR", m_number);
		DOMUtils.appendField(fld, "TYPE", m_type);
		DOMUtils.appendField(fld, "INDEXED", m_indexed);
		DOMUtils.appendField(fld, "PART", m_partField);
		DOMUtils.appendField(fld, "RID", m_recordNameField);
		fields.appendChild(fld);
	}

	/**
	 * Reads one child element of a FIELD element.
	 */
	@Override
	public void sinkNode(Node node, Object arg) throws TdbException
	{
		String name = node.getNodeName();
		if (name.equals("NAME"))
			m_name = DOMUtils.getField(node);
		else if (name.equals("NR"))
			m_number = DOMUtils.getIntegerField(node);
		else if (name.equals("TYPE"))
			m_type = DOMUtils.getField(node);
		else if (name.equals("INDEXED"))
			m_indexed = DOMUtils.getBooleanField(node);
		else if (name.equals("PART"))
			m_partField = DOMUtils.getBooleanField(node);
		else if (name.equals("RID"))
			m_recordNameField = DOMUtils.getBooleanField(node);
	}

	@Override
	public int compareTo(TdbFieldDesign other)
	{
		if (m_number != other.m_number)
			return m_number < other.m_number ? -1 : 1;
		return m_name.compareToIgnoreCase(other.m_name);
	}

	/**
	 * Two designs denote the same field if they have the same number; fields
	 * not yet numbered (0) are told apart by name.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof TdbFieldDesign))
			return false;
		TdbFieldDesign other = (TdbFieldDesign) o;
		if (m_number != other.m_number)
			return false;
		return m_number > 0 || m_name.trim().equalsIgnoreCase(other.m_name.trim());
	}

	@Override
	public int hashCode()
	{
		return m_number > 0 ? m_number : m_name.trim().toUpperCase().hashCode();
	}
}

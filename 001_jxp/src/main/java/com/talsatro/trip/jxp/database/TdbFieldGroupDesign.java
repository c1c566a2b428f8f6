package com.talsatro.trip.jxp.database;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The design of a field group (a named list of fields) of a database.
 * Written to and read from the server as a FIELD_GROUP element:
 * <pre>
 *   &lt;FIELD_GROUP&gt;&lt;NAME&gt;g&lt;/NAME&gt;&lt;NR VALUE="n"/&gt;&lt;DESCRIPTION&gt;..&lt;/DESCRIPTION&gt;
 *     &lt;TYPE&gt;..&lt;/TYPE&gt;&lt;FIELD&gt;field name&lt;/FIELD&gt;...&lt;/FIELD_GROUP&gt;
 * </pre>
 */
public class TdbFieldGroupDesign implements DOMSink
{
	private String m_name;
	private int m_number;
	private String m_description;
	private String m_type;
	private List<String> m_fields;

	public TdbFieldGroupDesign()
	{
		m_name = "";
		m_number = 0;
		m_description = "";
		m_type = "";
		m_fields = new ArrayList<String>();
	}

	public TdbFieldGroupDesign(TdbFieldGroupDesign other)
	{
		m_name = other.m_name;
		m_number = other.m_number;
		m_description = other.m_description;
		m_type = other.m_type;
		m_fields = new ArrayList<String>(other.m_fields);
	}

	public String getGroupName()
	{
		return m_name;
	}

	public void setGroupName(String name)
	{
		m_name = name == null ? "" : name;
	}

	/** Returns the group number assigned by the server (0 for a new group). */
	public int getGroupNumber()
	{
		return m_number;
	}

	public void setGroupNumber(int number)
	{
		m_number = number;
	}

	public String getDescription()
	{
		return m_description;
	}

	public void setDescription(String description)
	{
		m_description = description == null ? "" : description;
	}

	public String getGroupType()
	{
		return m_type;
	}

	public void setGroupType(String type)
	{
		m_type = type == null ? "" : type;
	}

	/** Returns the names of the fields in the group, in order. */
	public List<String> getFields()
	{
		return new ArrayList<String>(m_fields);
	}

	public void setFields(List<String> fields)
	{
		m_fields = new ArrayList<String>(fields);
	}

	/**
	 * Appends this group as a FIELD_GROUP element to the given FIELD_GROUPS element.
	 */
	void serialize(Element groups)
	{
		Element grp = groups.getOwnerDocument().createElement("FIELD_GROUP");
		DOMUtils.appendField(grp, "NAME", m_name);
		DOMUtils.appendField(grp, "NR", m_number);
		DOMUtils.appendField(grp, "DESCRIPTION", m_description);
		DOMUtils.appendField(grp, "TYPE", m_type);
		for (String field : m_fields)
			DOMUtils.appendField(grp, "FIELD", field);
		groups.appendChild(grp);
	}

	/**
	 * Reads one child element of a FIELD_GROUP element.
	 */
	@Override
	public void sinkNode(Node node, Object arg) throws TdbException
	{
		String name = node.getNodeName();
		if (name.equals("NAME"))
			m_name = DOMUtils.getField(node);
		else if (name.equals("NR"))
			m_number = DOMUtils.getIntegerField(node);
		else if (name.equals("DESCRIPTION"))
			m_description = DOMUtils.getField(node);
		else if (name.equals("TYPE"))
			m_type = DOMUtils.getField(node);
		else if (name.equals("FIELD"))
			m_fields.add(DOMUtils.getField(node));
	}
}

package com.talsatro.trip.jxp.database;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The indexing rules of a database: for each kind of separator the server
 * knows (the child element names of INDEXING), the characters that act as
 * such separators. Written as {@code <INDEXING><kind>chars</kind>...</INDEXING>}.
 */
public class TdbTextSeparators implements DOMSink
{
	private final Map<String, String> m_rules;
	private boolean m_dirty;

	public TdbTextSeparators()
	{
		m_rules = new LinkedHashMap<String, String>();
		m_dirty = false;
	}

	public TdbTextSeparators(TdbTextSeparators other)
	{
		m_rules = new LinkedHashMap<String, String>(other.m_rules);
		m_dirty = other.m_dirty;
	}

	/** Returns the kinds of separators defined. */
	public Set<String> kinds()
	{
		return m_rules.keySet();
	}

	/** Returns the separator characters of the given kind, or null if not defined. */
	public String getSeparators(String kind)
	{
		return m_rules.get(kind);
	}

	public void setSeparators(String kind, String chars)
	{
		m_rules.put(kind, chars);
		m_dirty = true;
	}

	void copyFrom(TdbTextSeparators other)
	{
		m_rules.clear();
		m_rules.putAll(other.m_rules);
		m_dirty = true;
	}

	boolean isDirty()
	{
		return m_dirty;
	}

	void clear()
	{
		m_rules.clear();
		m_dirty = false;
	}

	/**
	 * Appends an INDEXING element with the rules to the given request root.
	 */
	void serialize(Element root)
	{
		Element idx = root.getOwnerDocument().createElement("INDEXING");
		for (Map.Entry<String, String> e : m_rules.entrySet())
			DOMUtils.appendField(idx, e.getKey(), e.getValue());
		root.appendChild(idx);
	}

	/**
	 * Reads one child element of an INDEXING element.
	 */
	@Override
	public void sinkNode(Node node, Object arg) throws TdbException
	{
		m_rules.put(node.getNodeName(), DOMUtils.getField(node));
	}
}

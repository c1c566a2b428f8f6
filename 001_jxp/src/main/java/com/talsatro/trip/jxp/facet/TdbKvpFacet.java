package com.talsatro.trip.jxp.facet;

import org.w3c.dom.Element;

/**
 * A key/value-pair facet: in records where the names field holds the facet name,
 * the values field's terms (matching the value mask) are the values.
 */
public class TdbKvpFacet extends TdbFacet
{
	private final String m_nameField;
	private final String m_valueField;
	private final String m_mask;

	public TdbKvpFacet(String nameField, String valueField, String facetName, String valueMask)
	{
		super("KVP", facetName);
		m_nameField = nameField;
		m_valueField = valueField;
		m_mask = valueMask;
	}

	@Override
	protected void describe(Element facet)
	{
		facet.setAttribute("NAME_FIELD", m_nameField);
		facet.setAttribute("VALUE_FIELD", m_valueField);
		facet.setAttribute("MASK", m_mask);
	}
}

package com.talsatro.trip.jxp.facet;

import org.w3c.dom.Element;

/**
 * A facet over the terms of one field: each distinct term matching the value mask is a value.
 */
public class TdbFieldTermFacet extends TdbFacet
{
	private final String m_mask;

	public TdbFieldTermFacet(String field, String valueMask)
	{
		super("FIELDTERM", field);
		m_mask = valueMask;
	}

	public TdbFieldTermFacet(String field)
	{
		this(field, "#");
	}

	@Override
	protected void describe(Element facet)
	{
		facet.setAttribute("FIELD", getName());
		facet.setAttribute("MASK", m_mask);
	}
}

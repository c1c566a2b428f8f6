package com.talsatro.trip.jxp.facet;

import org.w3c.dom.Element;

/**
 * A facet over the classification categories of the records: the categories
 * (matching the value mask) of the scheme with the facet id are the values.
 */
public class TdbClassificationFacet extends TdbFacet
{
	private final String m_mask;

	public TdbClassificationFacet(String facetId, String valueMask)
	{
		super("CLASS", facetId);
		m_mask = valueMask;
	}

	@Override
	protected void describe(Element facet)
	{
		facet.setAttribute("MASK", m_mask);
	}
}

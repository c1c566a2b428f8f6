package com.talsatro.trip.jxp.facet;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A facet whose values are searches: each value counts the records that its
 * FIND (or FUZZ) command finds.
 */
public class TdbSearchFacet extends TdbFacet
{
	private final Map<String, String> m_queries = new LinkedHashMap<String, String>();

	public TdbSearchFacet(String facetId)
	{
		super("SEARCH", facetId);
	}

	/** Adds a value: its id and the CCL command whose hits it counts. */
	public void add(String valueId, String cclQuery)
	{
		m_queries.put(valueId, cclQuery);
	}

	@Override
	protected void describe(Element facet)
	{
		for (Map.Entry<String, String> q : m_queries.entrySet())
		{
			Element v = facet.getOwnerDocument().createElement("QUERY");
			v.setAttribute("ID", q.getKey());
			v.setTextContent(q.getValue());
			facet.appendChild(v);
		}
	}
}

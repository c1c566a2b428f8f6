package com.talsatro.trip.jxp.facet;

/**
 * Order in which the values of a facet are returned.
 */
public enum TdbFacetSortOrder
{
	FrequencyDescending("FREQ_DESC"),
	FrequencyAscending("FREQ_ASC"),
	ValueDescending("VALUE_DESC"),
	ValueAscending("VALUE_ASC");

	private final String m_name;

	TdbFacetSortOrder(String name)
	{
		m_name = name;
	}

	/** The name of the order on the wire. */
	public String getName()
	{
		return m_name;
	}
}

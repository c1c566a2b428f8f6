package com.talsatro.trip.jxp.facet;

/**
 * One value of a facet with the number of records in the search set that have it
 * and, where a baseline is used, the number of records in the baseline.
 */
public class TdbFacetValue
{
	private final String m_value;
	private final long m_count;
	private final long m_baseline;
	private final boolean m_baselineValid;

	TdbFacetValue(String value, long count, long baseline, boolean baselineValid)
	{
		m_value = value;
		m_count = count;
		m_baseline = baseline;
		m_baselineValid = baselineValid;
	}

	public int getRecordCount()
	{
		return (int) m_count;
	}

	public long getLongRecordCount()
	{
		return m_count;
	}

	/** True when the value carries a baseline count. */
	public boolean isBaselineValid()
	{
		return m_baselineValid;
	}

	public int getBaselineCount()
	{
		return (int) m_baseline;
	}

	public long getLongBaselineCount()
	{
		return m_baseline;
	}

	@Override
	public String toString()
	{
		return m_value;
	}
}

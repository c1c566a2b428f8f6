package com.talsatro.trip.jxp.facet;

import com.talsatro.trip.jxp.internal.utils.DOMUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A facet: the distinct values of some property of the records of a search set
 * (or database), each with its record count. Added to a {@link TdbFacetSet},
 * which fetches the values of all its facets in one request.
 */
public abstract class TdbFacet implements Iterable<TdbFacetValue>
{
	private final String m_type;
	private final String m_name;
	private String m_database = "";
	private TdbFacetSortOrder m_sortOrder = TdbFacetSortOrder.FrequencyDescending;
	private int m_fetchFrom = 0;
	private int m_fetchTo = 0;
	private int m_lowFrequency = 0;
	private int m_highFrequency = 0;
	private int m_searchSet = 0;
	private String m_baselineKey = "";
	private boolean m_registerBaseline = false;
	private boolean m_useBaseline = false;
	private boolean m_baselineAtEnd = false;
	private boolean m_openExisting = false;
	private boolean m_resetBaseline = false;
	private int m_baselineSize = 0;
	private int m_updateValueCount = 0;
	private final List<TdbFacetValue> m_values = new ArrayList<TdbFacetValue>();

	protected TdbFacet(String type, String name)
	{
		m_type = type;
		m_name = name;
	}

	public String getName()
	{
		return m_name;
	}

	public void setDatabase(String database)
	{
		m_database = database;
	}

	public void setSortOrder(TdbFacetSortOrder order)
	{
		m_sortOrder = order;
	}

	/** First value (1-based ordinal) to fetch; 0 for the first. */
	public void setFetchFrom(int from)
	{
		m_fetchFrom = from;
	}

	/** Last value (1-based ordinal) to fetch; 0 for the last. */
	public void setFetchTo(int to)
	{
		m_fetchTo = to;
	}

	/** Only values whose record count lies within low..high (high 0 = no upper limit). */
	public void setFrequencyLimits(int low, int high)
	{
		m_lowFrequency = low;
		m_highFrequency = high;
	}

	/** The search set whose records the facet counts; 0 for the default. */
	public void setSearchSet(int setno)
	{
		m_searchSet = setno;
	}

	/** The name under which the session keeps the facet's baseline. */
	public void setBaselineKey(String key)
	{
		m_baselineKey = key;
	}

	/** Keep the counts computed now as the baseline. */
	public void setRegisterBaseline(boolean register)
	{
		m_registerBaseline = register;
	}

	/** Return the baseline count with each value. */
	public void setUseBaseline(boolean use)
	{
		m_useBaseline = use;
	}

	public void setBaselineSize(int size)
	{
		m_baselineSize = size;
	}

	/** Place baseline values that have no records in the search set last. */
	public void setBaselineAtEnd(boolean atEnd)
	{
		m_baselineAtEnd = atEnd;
	}

	/** Open the baseline registered under the baseline key rather than a new facet. */
	public void setOpenExisting(boolean open)
	{
		m_openExisting = open;
	}

	/** Replace the baseline's counts with the counts computed now. */
	public void setResetBaseline(boolean reset)
	{
		m_resetBaseline = reset;
	}

	public int getValueCount()
	{
		return m_values.size();
	}

	public TdbFacetValue getValue(int index)
	{
		return m_values.get(index);
	}

	/** The number of values whose record count is not zero. */
	public int getUpdateValueCount()
	{
		return m_updateValueCount;
	}

	@Override
	public Iterator<TdbFacetValue> iterator()
	{
		return m_values.iterator();
	}

	String getBaselineKey()
	{
		return m_baselineKey;
	}

	/** Adds the attributes and children that are particular to the facet type. */
	protected abstract void describe(Element facet);

	Element createModel(Document req)
	{
		Element e = req.createElement("FACET");
		e.setAttribute("TYPE", m_type);
		e.setAttribute("NAME", m_name);
		e.setAttribute("BASE", m_database);
		e.setAttribute("SORT", m_sortOrder.getName());
		DOMUtils.setIntegerAttr(e, "FROM", m_fetchFrom);
		DOMUtils.setIntegerAttr(e, "TO", m_fetchTo);
		DOMUtils.setIntegerAttr(e, "LOW", m_lowFrequency);
		DOMUtils.setIntegerAttr(e, "HIGH", m_highFrequency);
		DOMUtils.setIntegerAttr(e, "SEARCH", m_searchSet);
		e.setAttribute("BASELINE_KEY", m_baselineKey);
		DOMUtils.setBooleanAttr(e, "REGISTER_BASELINE", m_registerBaseline);
		DOMUtils.setBooleanAttr(e, "USE_BASELINE", m_useBaseline);
		DOMUtils.setBooleanAttr(e, "BASELINE_AT_END", m_baselineAtEnd);
		DOMUtils.setBooleanAttr(e, "OPEN_EXISTING", m_openExisting);
		DOMUtils.setBooleanAttr(e, "RESET_BASELINE", m_resetBaseline);
		DOMUtils.setIntegerAttr(e, "BASELINE_SIZE", m_baselineSize);
		describe(e);
		return e;
	}

	private static boolean valid(String baseline)
	{
		return baseline != null && baseline.length() > 0;
	}

	void sinkValues(Node facet)
	{
		m_values.clear();
		m_updateValueCount = DOMUtils.getIntegerAttr(facet, "UPDATE_COUNT", 0).intValue();
		for (Node n = facet.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (!"VALUE".equals(n.getNodeName()))
				continue;
			String baseline = DOMUtils.getStringAttr(n, "BASELINE");
			m_values.add(new TdbFacetValue(n.getTextContent(),
				Long.parseLong(DOMUtils.getStringAttr(n, "COUNT")),
				valid(baseline) ? Long.parseLong(baseline) : 0, valid(baseline)));
		}
	}
}

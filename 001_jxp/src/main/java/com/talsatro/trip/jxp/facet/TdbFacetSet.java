package com.talsatro.trip.jxp.facet;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A set of facets whose values are fetched from the server in one request
 * (FACET_REQ OP="GET"; the response holds one FACET element per facet, in order,
 * each with VALUE elements carrying COUNT and, with a baseline, BASELINE).
 */
public class TdbFacetSet extends TdbMessageProvider implements DOMSink
{
	private final List<TdbFacet> m_facets = new ArrayList<TdbFacet>();
	private int m_sinkIndex;

	public TdbFacetSet(TdbSession session) throws TdbException
	{
		super(session, TdbInterfaceType.ANY);
	}

	public void add(TdbFacet facet)
	{
		m_facets.add(facet);
	}

	public int getFacetCount()
	{
		return m_facets.size();
	}

	public TdbFacet getFacet(int index)
	{
		return m_facets.get(index);
	}

	/** Fetches the values of every facet in the set. */
	public void get() throws TdbException
	{
		Document req = DOMUtils.createRequest(getSession(), "FACET_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "GET");
		for (TdbFacet f : m_facets)
			root.appendChild(f.createModel(req));
		m_sinkIndex = 0;
		xmlTransaction(req, "FACET_RES", this, this);
	}

	/** Removes the named baselines of the facets in the set from the session. */
	public void removeBaselines() throws TdbException
	{
		Document req = DOMUtils.createRequest(getSession(), "FACET_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "REMOVE_BASELINES");
		for (TdbFacet f : m_facets)
		{
			Element e = req.createElement("FACET");
			e.setAttribute("BASELINE_KEY", f.getBaselineKey());
			root.appendChild(e);
		}
		xmlTransaction(req, "FACET_RES", this);
	}

	/** Releases the facets of the set. */
	public void close()
	{
		m_facets.clear();
	}

	@Override
	public void sinkNode(Node node, Object arg) throws TdbException
	{
		if ("FACET".equals(node.getNodeName()) && m_sinkIndex < m_facets.size())
			m_facets.get(m_sinkIndex++).sinkValues(node);
	}
}

package com.talsatro.trip.jxp.control;

import com.talsatro.trip.jxp.TdbControlObject;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbMessageProvidingList;
import com.talsatro.trip.jxp.internal.utils.DOMSink;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSession;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A list of control objects, filled from the {@code <OBJECT>} elements of a list response.
 */
public class TdbControlObjectList extends TdbMessageProvidingList<TdbControlObject> implements DOMSink
{
	public TdbControlObjectList(TdbSession session, TdbInterfaceType type) throws TdbException
	{
		super(session, type);
	}

	/**
	 * Creates a copy of a list.
	 */
	public TdbControlObjectList(TdbControlObjectList list) throws TdbException
	{
		super(list);
	}

	/**
	 * Replaces the content of this list with the objects of a list request.
	 *
	 * @param req
	 *            The request.
	 * @param expected
	 *            The expected response root.
	 * @throws TdbException
	 *             when the request fails.
	 */
	protected void request(Document req, String expected) throws TdbException
	{
		clear();
		xmlTransaction(req, expected, this, this);
	}

	public void sinkNode(Node node, Object arg) throws TdbException
	{
		if (node.getNodeName().equals("OBJECT"))
		{
			TdbControlObject ob = new TdbControlObject();
			ob.sinkNode(node, arg);
			add(ob);
		}
	}
}

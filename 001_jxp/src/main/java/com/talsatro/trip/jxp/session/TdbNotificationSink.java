package com.talsatro.trip.jxp.session;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.graph.TdbGraphNotification;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Receives the notifications a TRIPnet server sends while it works on a request. The server sends
 * {@code <NOTIFY_REQ OP="COMFORTER">text</NOTIFY_REQ>} for search comforters and
 * {@code <NOTIFY_REQ OP="GRAPH"><PATH_LIST …/>…</NOTIFY_REQ>} for graph analysis progress; the reply is
 * {@code <NOTIFY_RES OP="CONTINUE"/>} or {@code <NOTIFY_RES OP="ABORT"/>}.
 */
public abstract class TdbNotificationSink extends TdbSessionObject
{
	protected TdbNotificationSink(TdbSession session) throws TdbException
	{
		super(session, TdbInterfaceType.NET);
	}

	/**
	 * Handles one notification.
	 *
	 * @param xml
	 *            The notification document as sent by the server.
	 * @return The reply document, or null for the default reply (continue).
	 * @throws TdbException
	 *             when the notification cannot be handled.
	 */
	public Document sinkNotification(byte[] xml) throws TdbException
	{
		Element root = DOMUtils.parse(xml).getDocumentElement();
		String op = root.getAttribute("OP");
		boolean proceed = true;
		if (op.equals("COMFORTER"))
		{
			proceed = onSearchComforter(DOMUtils.getField(root));
		}
		else if (op.equals("GRAPH"))
		{
			TdbGraphNotification gn = new TdbGraphNotification(getSession());
			DOMUtils.sinkChildren(root, gn, null);
			proceed = onGraphNotification(gn);
		}
		return reply(proceed);
	}

	/**
	 * Called with each search comforter message.
	 *
	 * @param msg
	 *            The message.
	 * @return true to continue, false to abort the search.
	 */
	public boolean onSearchComforter(String msg)
	{
		return true;
	}

	/**
	 * Called with each graph analysis notification.
	 *
	 * @param notification
	 *            The current working and result paths.
	 * @return true to continue, false to abort the analysis.
	 */
	public boolean onGraphNotification(TdbGraphNotification notification)
	{
		return true;
	}

	/**
	 * Builds the reply {@code <NOTIFY_RES OP="CONTINUE|ABORT"/>}.
	 */
	protected static Document reply(boolean proceed) throws TdbException
	{
		Document res = DOMUtils.createRequest(null, "NOTIFY_RES");
		res.getDocumentElement().setAttribute("OP", proceed ? "CONTINUE" : "ABORT");
		return res;
	}
}

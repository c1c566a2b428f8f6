package com.talsatro.trip.jxp.control;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSession;

import org.w3c.dom.Document;

/**
 * The stored procedures of one owner, each as a TdbControlObject.
 */
public class TdbProcedureList extends TdbControlObjectList
{
	/**
	 * Retrieves the procedures owned by the given user: {@code <PROCEDURE_LIST_REQ OWNER="owner"/>}.
	 *
	 * @param session
	 *            The session to use.
	 * @param owner
	 *            The owner of the procedures; null or empty for the logged-in user.
	 * @throws TdbException
	 *             when the list cannot be retrieved.
	 */
	public TdbProcedureList(TdbSession session, String owner) throws TdbException
	{
		super(session, TdbInterfaceType.PHYSICAL);
		//
		Document req = DOMUtils.createRequest(session, "PROCEDURE_LIST_REQ");
		if (owner != null && owner.length() > 0)
			req.getDocumentElement().setAttribute("OWNER", owner);
		request(req, "PROCEDURE_LIST_RES");
	}
}

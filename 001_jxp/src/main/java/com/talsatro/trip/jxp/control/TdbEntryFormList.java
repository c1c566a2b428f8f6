package com.talsatro.trip.jxp.control;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSession;

import org.w3c.dom.Document;

/**
 * The entry forms of a database.
 */
public class TdbEntryFormList extends TdbControlObjectList
{
	public TdbEntryFormList(TdbSession session) throws TdbException
	{
		super(session, TdbInterfaceType.PHYSICAL);
	}

	/**
	 * Fills the list with the entry forms of a database: {@code <ENTRY_FORM_LIST_REQ BASE="database"/>}.
	 *
	 * @param database
	 *            The database name.
	 * @throws TdbException
	 *             when the request fails.
	 */
	public void get(String database) throws TdbException
	{
		Document req = DOMUtils.createRequest(getSession(), "ENTRY_FORM_LIST_REQ");
		req.getDocumentElement().setAttribute("BASE", database);
		request(req, "ENTRY_FORM_LIST_RES");
	}
}

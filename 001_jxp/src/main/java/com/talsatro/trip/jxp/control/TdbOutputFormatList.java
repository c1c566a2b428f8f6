package com.talsatro.trip.jxp.control;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSession;

import org.w3c.dom.Document;

/**
 * The output formats of a database.
 */
public class TdbOutputFormatList extends TdbControlObjectList
{
	public TdbOutputFormatList(TdbSession session) throws TdbException
	{
		super(session, TdbInterfaceType.PHYSICAL);
	}

	/**
	 * Fills the list with the output formats of a database: {@code <OUTPUT_FORMAT_LIST_REQ BASE="database"/>}.
	 *
	 * @param database
	 *            The database name.
	 * @throws TdbException
	 *             when the request fails.
	 */
	public void get(String database) throws TdbException
	{
		Document req = DOMUtils.createRequest(getSession(), "OUTPUT_FORMAT_LIST_REQ");
		req.getDocumentElement().setAttribute("BASE", database);
		request(req, "OUTPUT_FORMAT_LIST_RES");
	}
}

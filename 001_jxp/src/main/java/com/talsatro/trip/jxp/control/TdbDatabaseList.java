package com.talsatro.trip.jxp.control;

import com.talsatro.trip.jxp.TdbDatabaseListType;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSession;

import org.w3c.dom.Document;

/**
 * The databases, thesauri and clusters the logged-in user can see, each as
 * a TdbControlObject.
 */
public class TdbDatabaseList extends TdbControlObjectList
{
	/**
	 * Retrieves the plain list of database names.
	 *
	 * @param session
	 *            The session to use.
	 * @throws TdbException
	 *             when the list cannot be retrieved.
	 */
	public TdbDatabaseList(TdbSession session) throws TdbException
	{
		this(session, TdbDatabaseListType.Default);
	}

	/**
	 * Retrieves a variant of the database name list:
	 * {@code <DATABASE_LIST_REQ TYPE="NO_BAF|NO_COUNTS"/>} (no TYPE for the default list).
	 *
	 * @param session
	 *            The session to use.
	 * @param type
	 *            The list variant.
	 * @throws TdbException
	 *             when the list cannot be retrieved.
	 */
	public TdbDatabaseList(TdbSession session, TdbDatabaseListType type) throws TdbException
	{
		super(session, TdbInterfaceType.PHYSICAL);
		//
		Document req = DOMUtils.createRequest(session, "DATABASE_LIST_REQ");
		if (type != null && type.getListType().length() > 0)
			req.getDocumentElement().setAttribute("TYPE", type.getListType());
		request(req, "DATABASE_LIST_RES");
	}
}

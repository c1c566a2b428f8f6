package com.talsatro.trip.jxp.users;

import com.talsatro.trip.jxp.TdbControlObject;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSerializableObject;
import com.talsatro.trip.jxp.session.TdbSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * User group management: creates and deletes groups and changes their
 * members, through {@code <GROUP_REQ OP="CREATE|DELETE|ADD|REMOVE" NAME="group" [USER="user"]/>}.
 */
public class TdbGroup extends TdbSerializableObject
{
	/**
	 * @param session
	 *            The session to use.
	 * @throws TdbException
	 *             when the session cannot be used for this.
	 */
	public TdbGroup(TdbSession session) throws TdbException
	{
		super(session, TdbInterfaceType.PHYSICAL, new TdbControlObject());
	}

	/**
	 * Creates a new user group.
	 *
	 * @param name
	 *            The name of the new group.
	 * @throws TdbException
	 *             when the group cannot be created.
	 */
	public void create(String name) throws TdbException
	{
		Element root = groupRequest("CREATE", name);
		xmlTransaction(root.getOwnerDocument(), "GROUP_RES", this, getControlObject());
	}

	/**
	 * Deletes a user group.
	 *
	 * @param name
	 *            The name of the group.
	 * @throws TdbException
	 *             when the group cannot be deleted.
	 */
	public void delete(String name) throws TdbException
	{
		Element root = groupRequest("DELETE", name);
		xmlTransaction(root.getOwnerDocument(), "GROUP_RES", this);
	}

	/**
	 * Adds a user to a group.
	 *
	 * @param user
	 *            The name of the user.
	 * @param group
	 *            The name of the group.
	 * @throws TdbException
	 *             when the user cannot be added.
	 */
	public void add(String user, String group) throws TdbException
	{
		member("ADD", user, group);
	}

	/**
	 * Removes a user from a group.
	 *
	 * @param user
	 *            The name of the user.
	 * @param group
	 *            The name of the group.
	 * @throws TdbException
	 *             when the user cannot be removed.
	 */
	public void remove(String user, String group) throws TdbException
	{
		member("REMOVE", user, group);
	}

	private void member(String op, String user, String group) throws TdbException
	{
		if (user == null || user.length() == 0)
			throw new TdbException(-6);
		Element root = groupRequest(op, group);
		root.setAttribute("USER", user);
		xmlTransaction(root.getOwnerDocument(), "GROUP_RES", this);
	}

	private Element groupRequest(String op, String name) throws TdbException
	{
		if (name == null || name.length() == 0)
			throw new TdbException(-6);
		Document req = DOMUtils.createRequest(getSession(), "GROUP_REQ");
		Element root = req.getDocumentElement();
		root.setAttribute("NAME", name);
		root.setAttribute("OP", op);
		return root;
	}
}

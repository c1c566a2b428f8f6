package com.talsatro.trip.jxp;

import com.talsatro.trip.jxp.internal.utils.DOMUtils;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSession;
import com.talsatro.trip.jxp.session.TdbSessionObject;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * A session object that collects the messages (code and text) the server sends with its responses.
 */
public abstract class TdbMessageProvider extends TdbSessionObject
{
	private final List<Integer> m_codes = new ArrayList<Integer>();

	private final List<String> m_messages = new ArrayList<String>();

	protected TdbMessageProvider(TdbSession session, TdbInterfaceType type) throws TdbException
	{
		super(session, type);
	}

	/**
	 * Returns the texts of the collected messages.
	 */
	public List<String> messageList()
	{
		return new ArrayList<String>(m_messages);
	}

	/**
	 * Returns the codes of the collected messages, in the order of messageList().
	 */
	public List<Integer> codeList()
	{
		return new ArrayList<Integer>(m_codes);
	}

	/**
	 * Tells whether messages have been collected.
	 */
	public boolean hasMessages()
	{
		return !m_messages.isEmpty();
	}

	/**
	 * Removes all collected messages.
	 */
	public void resetMessages()
	{
		m_codes.clear();
		m_messages.clear();
	}

	/**
	 * Adds a message.
	 *
	 * @param code
	 *            The message code.
	 * @param msg
	 *            The message text.
	 */
	protected void addMsg(int code, String msg)
	{
		m_codes.add(code);
		m_messages.add(msg);
	}

	/**
	 * Adds the message of a response element {@code <MSG RC="code">text</MSG>}; a missing code counts as 0.
	 *
	 * @param node
	 *            The MSG element.
	 */
	public void deseralizeMsg(Node node)
	{
		addMsg(DOMUtils.getIntegerAttr(node, "RC", 0), DOMUtils.getField(node));
	}
}

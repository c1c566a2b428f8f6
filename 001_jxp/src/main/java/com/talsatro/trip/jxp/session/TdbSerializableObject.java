package com.talsatro.trip.jxp.session;

import com.talsatro.trip.jxp.TdbControlObject;
import com.talsatro.trip.jxp.TdbControlObjectProvider;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbMessageProvider;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A server object described by a control object, that can be exported to and imported from an XML file.
 */
public abstract class TdbSerializableObject extends TdbMessageProvider implements TdbControlObjectProvider
{
	private final TdbControlObject m_ctlobj;

	protected TdbSerializableObject(TdbSession session, TdbInterfaceType type, TdbControlObject ob) throws TdbException
	{
		super(session, type);
		m_ctlobj = (ob != null) ? ob : new TdbControlObject();
	}

	/**
	 * Returns the control object of this object.
	 */
	public TdbControlObject getControlObject()
	{
		return m_ctlobj;
	}

	/**
	 * Builds an import request from a file written by an export: {@code <requestName OP="IMPORT" NAME="objectName"
	 * UPDATE="T|F">} holding the children of the file's root element.
	 *
	 * @param requestName
	 *            The request root, e.g. BASE_REQ.
	 * @param filename
	 *            The exported XML file.
	 * @param objectName
	 *            The name of the object to create or update.
	 * @param update
	 *            true to update an existing object.
	 * @return The request.
	 * @throws TdbException
	 *             when the file cannot be read.
	 */
	protected Document prepareImport(String requestName, String filename, String objectName, boolean update) throws TdbException
	{
		if (filename == null || filename.length() == 0 || objectName == null || objectName.length() == 0)
		{
			throw new TdbException(TdbException.INVALID_ARGS);
		}
		Document src = DOMUtils.parse(filename);
		Document req = DOMUtils.createRequest(getSession(), requestName);
		Element root = req.getDocumentElement();
		root.setAttribute("OP", "IMPORT");
		root.setAttribute("NAME", objectName);
		DOMUtils.setBooleanAttr(root, "UPDATE", update);
		for (Node child = src.getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling())
		{
			root.appendChild(req.importNode(child, true));
		}
		return req;
	}
}

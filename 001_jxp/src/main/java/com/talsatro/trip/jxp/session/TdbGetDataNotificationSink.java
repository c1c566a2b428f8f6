package com.talsatro.trip.jxp.session;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The notification sink of a TRIPnet session. It uploads the field data sent with CALLBACK="T": the server asks with
 * {@code <NOTIFY_REQ OP="GETDATA" FIELD="name" PART="n" SIZE="max"/>} and gets
 * {@code <NOTIFY_RES OP="DATA" FIELD="name" PART="n" EOF="T|F">base64</NOTIFY_RES>} with up to SIZE bytes (default
 * 65536) of the next data; it asks again until EOF="T". Unknown data is answered with OP="ABORT". Other
 * notifications go to the user's sink.
 */
public class TdbGetDataNotificationSink extends TdbNotificationSink
{
	private static final int DEFAULT_CHUNK = 65536;

	private TdbNotificationSink m_inner = null;

	private TdbSessionObjectNotificationSink m_objectSink = null;

	private final Map<String, InputStream> m_streams = new HashMap<String, InputStream>();

	public TdbGetDataNotificationSink(TdbSession session) throws TdbException
	{
		super(session);
	}

	/** Sets the user's sink, which gets all notifications except data requests. */
	public void setInnerSink(TdbNotificationSink sink)
	{
		m_inner = sink;
	}

	/** Sets the sink of the running cancelable transaction, which may abort it. */
	public void setSessionObjectSink(TdbSessionObjectNotificationSink sink)
	{
		m_objectSink = sink;
	}

	/**
	 * Registers the data of a field (part) to be uploaded on the server's request.
	 *
	 * @param fieldName
	 *            The field name.
	 * @param partNo
	 *            The part number (0 if none).
	 * @param partName
	 *            The part name ("" if none).
	 * @param stream
	 *            The data.
	 */
	public synchronized void addStream(String fieldName, int partNo, String partName, InputStream stream)
	{
		InputStream old = m_streams.put(key(fieldName, partNo), stream);
		close(old);
	}

	/**
	 * Drops all registered data.
	 */
	public synchronized void clear()
	{
		for (InputStream in : m_streams.values())
		{
			close(in);
		}
		m_streams.clear();
	}

	@Override
	public Document sinkNotification(byte[] xml) throws TdbException
	{
		Document doc = DOMUtils.parse(xml);
		Element root = doc.getDocumentElement();
		TdbSessionObjectNotificationSink objectSink = m_objectSink;
		if (objectSink != null && !objectSink.onSessionObjectNotification(doc))
		{
			return reply(false);
		}
		if (root.getAttribute("OP").equals("GETDATA"))
		{
			return getData(root);
		}
		if (m_inner != null)
		{
			return m_inner.sinkNotification(xml);
		}
		return null;
	}

	private synchronized Document getData(Element req) throws TdbException
	{
		String field = req.getAttribute("FIELD");
		int part = DOMUtils.getIntegerAttr(req, "PART", 0);
		int size = DOMUtils.getIntegerAttr(req, "SIZE", DEFAULT_CHUNK);
		if (size <= 0)
		{
			size = DEFAULT_CHUNK;
		}
		String key = key(field, part);
		InputStream in = m_streams.get(key);
		if (in == null)
		{
			return reply(false);
		}
		byte[] buf = new byte[size];
		int len = 0;
		try
		{
			int n = 0;
			while (len < size && (n = in.read(buf, len, size - len)) >= 0)
			{
				len += n;
			}
		}
		catch (IOException err)
		{
			close(m_streams.remove(key));
			return reply(false);
		}
		boolean eof = len < size;
		if (eof)
		{
			close(m_streams.remove(key));
		}
		Document res = DOMUtils.createRequest(null, "NOTIFY_RES");
		Element root = res.getDocumentElement();
		root.setAttribute("OP", "DATA");
		root.setAttribute("FIELD", field);
		DOMUtils.setIntegerAttr(root, "PART", part);
		DOMUtils.setBooleanAttr(root, "EOF", eof);
		root.appendChild(res.createTextNode(getSession().getBase64Coder().encode(Arrays.copyOf(buf, len))));
		return res;
	}

	private static String key(String fieldName, int partNo)
	{
		return fieldName + "\t" + partNo;
	}

	private static void close(InputStream in)
	{
		if (in != null)
		{
			try
			{
				in.close();
			}
			catch (IOException ignore)
			{
				// the data is no longer needed
			}
		}
	}
}

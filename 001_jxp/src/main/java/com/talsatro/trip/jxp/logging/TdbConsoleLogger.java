package com.talsatro.trip.jxp.logging;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.internal.utils.DOMWriter;

import org.w3c.dom.Document;

/**
 * An activity logger that writes the log text and the XML messages
 * exchanged with the server to the console (System.out).
 */
public class TdbConsoleLogger implements TdbActivityLogger
{
	/**
	 * Print XML documents indented, one element per line.
	 */
	private final boolean m_pretty;

	/**
	 * @param pretty
	 *            true to print XML documents indented, false to print each on one line.
	 */
	public TdbConsoleLogger(boolean pretty)
	{
		m_pretty = pretty;
	}

	@Override
	public void log(String text, Document doc) throws TdbException
	{
		synchronized (System.out)
		{
			if (text != null)
				System.out.print(text);
			if (doc != null)
				System.out.println(DOMWriter.nodeToString(doc, m_pretty));
			System.out.flush();
		}
	}
}

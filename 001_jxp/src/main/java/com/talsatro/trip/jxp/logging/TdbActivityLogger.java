package com.talsatro.trip.jxp.logging;

import com.talsatro.trip.jxp.TdbException;

import org.w3c.dom.Document;

/**
 * Receives the activity of a session: the requests sent and the responses received.
 */
public interface TdbActivityLogger
{
	/**
	 * Writes a text, a document, or both, to the log.
	 *
	 * @param text the text to write, or null.
	 * @param doc the document to write, or null.
	 * @throws TdbException when writing fails.
	 */
	void log(String text, Document doc) throws TdbException;
}

/*
 * Keeps the owning Document of the last Element passed to sinkNode; other node kinds change
 * nothing, and it starts null.
 */
package com.talsatro.trip.jxp.internal.utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DocumentSink implements DOMSink {
	
	private Document m_doc = null;
	
	public DocumentSink() {
	}
	
	public Document getDocument() {
		return m_doc;
	}

	public void sinkNode(Node node, Object arg)
			 {
		if (node instanceof Element)
			m_doc = ((Element)node).getOwnerDocument();
	}
}

/*
 * Turns a DOM tree into XML text by recursive descent: nodeToString starts dump_node at indent 0,
 * and each call appends one node and its subtree to a shared buffer. Attribute values and text go
 * through the shared XMLEncoder, and attribute double quotes additionally become &quot;. In pretty
 * mode each nesting level adds two spaces of indentation and most nodes end with a newline.
 */
package com.talsatro.trip.jxp.internal.utils;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of a Textual XML writer for the DOM. 
 * 
 * 
 */
public class DOMWriter {
	
	/**
	 * Indentation is taken as a prefix of this string, so the nesting depth times two must stay
	 * within its length.
	 */
	private static final String spaces = "                                                                     ";
	private static XMLEncoder m_enc = XMLEncoder.getEncoder(null);

	/**
	 * DOM node to string  
	 * @param node root of the DOM we want to convert to a String
	 * @param pretty if we want the xml pretty indented/newlines
	 * @return xml string
	 */
	public static String nodeToString(Node node,boolean pretty) {
		StringBuffer sb = new StringBuffer();
		dump_node(node,sb,pretty,0);
		return sb.toString();
	}
	
	private static void dump_node(Node node,StringBuffer out,boolean pretty,int indent) {
		if (pretty)
			out.append(spaces.substring(0,indent));
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
			/* add name */
			out.append('<').append(node.getNodeName());
			/* add attributes */
			NamedNodeMap attrs = node.getAttributes();
			int len = attrs != null ? attrs.getLength() : 0;
			for (int i=0;i<len;i++) {		
				Attr attr = (Attr) attrs.item(i);
				out.append(' ')
				   .append(attr.getNodeName())
				   .append("=\"").append(m_enc.encode(attr.getValue()).replace("\"", "&quot;")).append('"');
			}
			/* add child nodes */
			NodeList nodes = node.getChildNodes();
			if (nodes != null) {
				len = nodes.getLength();
				// An element with no children is written self-closing, as <A/>, while one with
				// children gets a separate closing tag.
				if (len > 0) {
					out.append('>');
					if (pretty)
						out.append('\n');
					for (int i=0;i<len;i++)
						dump_node((Node) nodes.item(i),out,pretty,indent+2);
					// The closing tag uses the same indent as the opening tag, so the pair lines
					// up.
					if (pretty)
						out.append(spaces.substring(0,indent));
					out.append("</").append(node.getNodeName()).append('>');
				} else {
					out.append("/>");
				}
			} else {
				out.append("/>");
			}
			if (pretty)
				out.append('\n');
			break;
	
		case Node.TEXT_NODE:
			out.append(m_enc.encode(new StringBuffer(node.getNodeValue())));
			if (pretty)
				out.append('\n');
			break;
		case Node.CDATA_SECTION_NODE:
			// CDATA content is copied as is, without going through the encoder.
			out.append("<![CDATA[").append(node.getNodeValue()).append("]]>");
			if (pretty)
				out.append('\n');
			break;
		case Node.DOCUMENT_NODE:
			// The declaration always names UTF-8, which matches the bytes DOMFileSink writes; the
			// document's children start again at indent 0.
			out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			if (pretty)
				out.append('\n');
			nodes = node.getChildNodes();
			if (nodes != null)
			{
				int nr = nodes.getLength();
				for (int i = 0; i < nr; i++)
				{
					dump_node(nodes.item(i), out, pretty, 0);
				}
			}
			break;
		case Node.ENTITY_REFERENCE_NODE:
			out.append('&').append(node.getNodeName()).append(';');
			break;
		// These node kinds produce no output, but in pretty mode the indentation already appended
		// above remains.
		case Node.ATTRIBUTE_NODE:
		case Node.PROCESSING_INSTRUCTION_NODE:
		case Node.ENTITY_NODE:
		case Node.NOTATION_NODE:
		case Node.DOCUMENT_FRAGMENT_NODE:
		case Node.DOCUMENT_TYPE_NODE:
		case Node.COMMENT_NODE:
			break;
		}
	}
}

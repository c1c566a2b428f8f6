package com.talsatro.trip.jxp.internal.utils;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.session.TdbSession;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A collection of utility methods for DOM manipulation
 * 
 *
 */

public class DOMUtils {
	
	/**
	 * One factory is shared by every parse and createRequest call, so settings that parse applies
	 * stay on it for later calls.
	 */
	private static final DocumentBuilderFactory m_factory = 
						DocumentBuilderFactory.newInstance();

	
	/**
	 * Calls a DOM sink callback for all child element nodes of root
	 * 
	 * @param root Node to iterate
	 * @param cb DOMSink callback
	 * @param arg callback object
	 */
	public static void sinkChildren(Node root,DOMSink cb,Object arg) throws TdbException {
		// Only element children reach the callback; text and comment nodes are skipped. If the
		// callback throws, the later siblings are never visited.
		for (Node p = root.getFirstChild();p != null;p = p.getNextSibling()) {
			if (p.getNodeType() == Node.ELEMENT_NODE) {
				cb.sinkNode(p,arg);
			}
		}
	}
	
	/**
	 * Parses DOM from an inputstream. Stream is NOT closed.
	 * 
	 * @param is inputstream
	 * @return Document
	 */
	public static Document parse(InputStream is) throws TdbException {
		try {
			// The settings must be applied before newDocumentBuilder, because a builder takes the
			// factory's configuration when it is created.
			m_factory.setNamespaceAware(true);
			/* do not resolve external entities or load external DTDs */
			m_factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			m_factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			m_factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = m_factory.newDocumentBuilder();
			return builder.parse(is);
		} catch (ParserConfigurationException e) {
			throw new TdbException(-999,e);
		} catch (SAXException e) {
			// Malformed XML maps to -4, while configuration and read failures both map to -999.
			throw new TdbException(-4,e);
		} catch (IOException e) {
			throw new TdbException(-999,e);
		}	
	}
	
	/**
	 * Parses DOM from a file.
	 * 
	 * @param filename file name to parse
	 * @return Document
	 */
	public static Document parse(String filename) throws TdbException {
		FileInputStream fis = null;
		try {
			// A missing file raises FileNotFoundException, an IOException, and so is reported as
			// -999.
			fis = new FileInputStream(new File(filename));
			return parse(fis);
		} catch (IOException e) {
			throw new TdbException(-999,e);
		} finally {
			// The stream is closed whether parse returns or throws. Close errors are ignored so
			// they cannot replace the parse result or its exception.
			if (fis != null) try { fis.close(); } catch (IOException e) {};
		}	
	}

	/**
	 * Parses DOM from an byte array.
	 * 
	 * @param bytes bytes to parse
	 * @return Document
	 */
	public static Document parse(byte[] bytes) throws TdbException {
		// Nothing needs closing here, since the stream only wraps the array.
		ByteArrayInputStream bs = new ByteArrayInputStream(bytes);
		return parse(bs);
	}

	/**
	 * Create an new DOM Document with a ROOT node named 'type'.
	 * 
	 * @param session optional session object
	 * @param type name of root element
	 * @return Document
	 */
	public static Document createRequest(TdbSession session,String type) throws TdbException {
		try {
			// The root has no namespace and takes the name given as type. An invalid name raises
			// DOMException, which is reported as -1.
			Document req = m_factory.newDocumentBuilder()
				.getDOMImplementation().createDocument(null,type,null);
			if (session != null) {
				String id = session.getSessionId();
				// SESSION is set only when both the session and its id are non-null.
				if (id != null)
					req.getDocumentElement().setAttribute("SESSION",id);
			}
			return req;
		} catch (DOMException e) {
			throw new TdbException(-1,e);
		} catch (ParserConfigurationException e) {
			throw new TdbException(-1,e);
		}	
		
	}

	/**
	 * Get an attribute given its name.
	 * 
	 * @param attrs attributes of element to search
	 * @param name name of attribute
	 * @return String attribute value or null if not exists 
	 */
	public static String getStringAttr(NamedNodeMap attrs,String name) {
		Node node = attrs.getNamedItem(name);
		return node == null ? null : node.getNodeValue();
	}
	/**
	 * Get an attribute given its name.
	 * 
	 * @param node node to search
	 * @param name name of attribute
	 * @return String attribute value or null if not exists 
	 */
	public static String getStringAttr(Node node,String name) {
		// The node must be an Element; any other node type throws ClassCastException.
		return getStringAttr(((Element)node).getAttributes(),name);
	}

	/**
	 * Get an attribute given its name.
	 * 
	 * @param attrs attribute set to search
	 * @param name name of attribute
	 * @return boolean attribute value or default if not found
	 */
	public static boolean getBooleanAttr(NamedNodeMap attrs,String name,boolean dflt) {
		Node node = attrs.getNamedItem(name);
		if (node == null) 
			return dflt;
		// Only the exact value "T" is true, so "t", "true" and "" all read as false. A present
		// attribute never yields dflt.
		return node.getNodeValue().equals("T");
	}
	
	public static boolean getBooleanAttr(NamedNodeMap attrs,String name) {
		return getBooleanAttr(attrs,name,false);
	}
	
	/**
	 * Get an attribute given its name.
	 * 
	 * @param node node to get the attribute from
	 * @param name name of attribute
	 * @return boolean attribute value or false if not found
	 */
	public static boolean getBooleanAttr(Node node,String name) {
		return getBooleanAttr(((Element)node).getAttributes(),name,false);
	}
	
	public static boolean getBooleanAttr(Node node,String name,boolean dflt) {
		return getBooleanAttr(((Element)node).getAttributes(),name,dflt);
	}

	/**
	 * Get an attribute given its name.
	 * 
	 * @param attrs list of attributes to check
	 * @param name name of attribute
	 * @return Integer attribute value or default if not found
	 */
	public static Integer getIntegerAttr(NamedNodeMap attrs,String name,int dflt) {
		Node node = attrs.getNamedItem(name);
		if (node == null)
			return new Integer(dflt);
		// The value is not trimmed, so " 5" throws NumberFormatException. getLongAttr trims, but
		// this method does not.
		return Integer.valueOf(node.getNodeValue());		
	}
	public static Integer getIntegerAttr(NamedNodeMap attrs,String name) {
		return getIntegerAttr(attrs,name,0);
	}
	
	/**
	 * Get an attribute given its name.
	 * 
	 * @param node of attribute
	 * @param name name of attribute
	 * @return Integer attribute value or default if not found
	 */
	public static Integer getIntegerAttr(Node node,String name,int dflt) {
		return getIntegerAttr(((Element)node).getAttributes(),name,dflt);
	}
	public static Integer getIntegerAttr(Node node,String name) {
		return getIntegerAttr(((Element)node).getAttributes(),name,0);
	}
	
	public static void setBooleanAttr(Element node,String name,boolean val) {
		// Writes "T" or "F", the form getBooleanAttr reads back.
		node.setAttribute(name,val ? "T" : "F");
	}
	public static void setIntegerAttr(Element node,String name,int val) {
		node.setAttribute(name,String.valueOf(val));
	}
	public static void setIntegerAttr(Element node,String name,long val) {
		node.setAttribute(name,String.valueOf(val));
	}

	/**
	 * Get an attribute given its name.
	 * 
	 * @param node node to get the attribute from
	 * @param name name of attribute
	 * @param dflt value if not found
	 * @return long attribute value or default if not found
	 */
	public static long getLongAttr(Node node,String name,long dflt) {
		Node attr = ((Element)node).getAttributes().getNamedItem(name);
		if (attr == null)
			return dflt;
		// The value is trimmed first, so " 42 " reads as 42. Non-numeric text still throws
		// NumberFormatException.
		return Long.parseLong(attr.getNodeValue().trim());
	}

	/**
	 * Reads an ISO 8601 date and time (e.g. 2024-05-01T12:30:00, with optional fraction and offset;
	 * without an offset the local time zone applies).
	 * 
	 * @param node text node holding the value
	 * @return Date the point in time
	 */
	public static java.util.Date getISODateTime(Node node) throws TdbException {
		// A null node, or a node whose value is null (such as an element), is reported as -3.
		String value = node == null ? null : node.getNodeValue();
		if (value == null)
			throw new TdbException(-3);
		try {
			// The zoned form is tried first so an offset in the text is kept. Without one, the JVM
			// default zone is applied, so the same text can give different instants on different
			// hosts.
			java.time.temporal.TemporalAccessor t = java.time.format.DateTimeFormatter.ISO_DATE_TIME
				.parseBest(value.trim(), java.time.ZonedDateTime::from, java.time.LocalDateTime::from);
			if (t instanceof java.time.ZonedDateTime)
				return java.util.Date.from(((java.time.ZonedDateTime) t).toInstant());
			return java.util.Date.from(((java.time.LocalDateTime) t).atZone(java.time.ZoneId.systemDefault()).toInstant());
		} catch (java.time.format.DateTimeParseException e) {
			throw new TdbException(-3,e);
		}
	}
	
	/**
	 * Append helper
	 * 
	 * @param root root node to modify
	 * @param tag name of tag
	 * @param value value of tag
	 */
	public static void appendField(Element root,String tag,String value) {
		Document doc = root.getOwnerDocument();
		Element child = doc.createElement(tag);
		// String fields keep their value as text content. Boolean and int fields use a VALUE
		// attribute instead, so each must be read with the matching getter.
		child.appendChild(doc.createTextNode(value));
		root.appendChild(child);
	}

	/**
	 * Append helper
	 * 
	 * @param root root node to modify
	 * @param tag name of tag
	 * @param value value of tag
	 */
	public static void appendField(Element root,String tag,boolean value) {
		Document doc = root.getOwnerDocument();
		Element child = doc.createElement(tag);
		child.setAttribute("VALUE",value ? "T" : "F");
		root.appendChild(child);
	}

	/**
	 * Append helper
	 * 
	 * @param root root node to modify
	 * @param tag name of tag
	 * @param i value of tag
	 */
	public static void appendField(Element root,String tag,int i) {
		Document doc = root.getOwnerDocument();
		Element child = doc.createElement(tag);
		child.setAttribute("VALUE",String.valueOf(i));
		root.appendChild(child);		
	}
	
	/**
	 * Get the value of a field element
	 * @param node field node
	 * @return String field value
	 */
	public static String getField(Node node) {
		Node child = node.getFirstChild();
		if (child != null &&
		   (child.getNodeType() == Node.TEXT_NODE ||
		    child.getNodeType() == Node.CDATA_SECTION_NODE)) {
			// Only the first child is read. If it is an element or comment, "" is returned even
			// when text follows, and text split across several nodes is cut at the first.
			return child.getNodeValue();
		} else {
			return "";
		}
	}

	/**
	 * Get the integer value of a field element
	 * @param node field node
	 * @return int field value
	 */
	public static int getIntegerField(Node node) {
		// A missing VALUE reads as 0.
		return getIntegerAttr(node.getAttributes(), "VALUE", 0).intValue();
	}
	/**
	 * Get the boolean value of a field element
	 * @param node field node
	 * @return boolean field value
	 */
	public static boolean getBooleanField(Node node) {
		return getBooleanAttr(node.getAttributes(), "VALUE", false);
	}
	
	/** 
     * Returns the first element with the given name found in the given Node sub-tree.
     */
    public static Element getElementByName(Node n, String name) {
    	Element e = null;
    	NodeList list = null;
    	Document d = null;
    	if (n instanceof Element) {
    		e = (Element) n;
    		// getElementsByTagName searches only descendants in document order, so n itself never
    		// matches. Nodes that are neither Element nor Document give null.
    		list = e.getElementsByTagName(name);
    	} else if (n instanceof Document) {
    		d = (Document) n;
    		list = d.getElementsByTagName(name);
    	}
        if (null != list  && list.getLength() > 0) {
            return (Element) list.item(0);
        } else {
            return null;
        }
    }
}

package com.talsatro.trip.jxp.data;

import com.talsatro.trip.jxp.TdbException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds and reads the elements of field values (FIELD, SUB, P, HIT).
 */
class DataUtils
{
	private DataUtils()
	{
	}

	/**
	 * Refuses a null structured value; true for an empty one, which needs no
	 * further check (TdbTupleList appends empty values as placeholders).
	 */
	static boolean IsEmptyValue(String val) throws TdbException
	{
		if ( val == null )
			throw new TdbException(-6, "NULL value specified.");
		return val.trim().isEmpty();
	}

	/**
	 * Returns the text of a SUB or P element. Hits (HIT children) are
	 * wrapped in the template's hit markup when markup is true.
	 */
	static String TextValue(TdbFieldTemplate tmpl, Node node, boolean markup)
	{
		StringBuilder sb = new StringBuilder();
		for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
		{
			short type = child.getNodeType();
			if ( type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE )
				sb.append(child.getNodeValue());
			else if ( type == Node.ELEMENT_NODE && child.getNodeName().equals("HIT") )
			{
				if ( markup && tmpl != null )
					sb.append(tmpl.getBeforeHits());
				sb.append(child.getTextContent());
				if ( markup && tmpl != null )
					sb.append(tmpl.getAfterHits());
			}
		}
		return sb.toString();
	}

	/**
	 * Creates the FIELD element for a field to insert or update.
	 */
	static Element CreateField(Document req, TdbFieldTemplate tmpl, boolean update)
	{
		Element field = req.createElement("FIELD");
		field.setAttribute("NAME", tmpl.getName());
		return field;
	}

	/**
	 * Creates one subfield (SUB) of a structured field.
	 */
	static Element CreateSubfield(Document req, String value, boolean update)
	{
		Element sub = req.createElement("SUB");
		sub.appendChild(req.createTextNode(value != null ? value : ""));
		return sub;
	}

	/**
	 * Creates one paragraph (P) of a text field.
	 */
	static Element CreateParagraph(Document req, String value, boolean update)
	{
		Element para = req.createElement("P");
		para.appendChild(req.createTextNode(value != null ? value : ""));
		return para;
	}
}

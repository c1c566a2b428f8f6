/*
 * Runs a fixed retrieval against the Alice database, keeps the result as a DOM document, and then
 * applies an XSL stylesheet loaded from the classpath to render it as text or HTML. getRecords
 * fills m_result and must run before transform, which reads it. The session is opened and logged
 * out inside getRecords, so the transformation needs no connection.
 */
package com.talsatro.trip.jxp.examples.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.data.TdbDataFormat;
import com.talsatro.trip.jxp.data.TdbFieldTemplate;
import com.talsatro.trip.jxp.data.TdbRecord;
import com.talsatro.trip.jxp.data.TdbRecordSet;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.session.TdbSession;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * Transforms an XML ELEMENT format data retrieval to either text or HTML.
 */
public class Transform
{
	/**
	 * Set only by getRecords and stays null until that call completes.
	 */
	private Document m_result = null;

	public Transform() { }

	public void getRecords(
		String query,
		int from,
		int to
		) throws TdbException
	{
		TdbSession session = 
			SessionFactory.newInstance("**** Transforming data retrieval example ****", false);
		TdbRecordSet recordSet = new TdbRecordSet(session);
		recordSet.putDatabase("Alice");
		recordSet.putQuery(query);
		recordSet.putFrom(from);
		recordSet.putTo(to);

		TdbRecord template = new TdbRecord(session);

		// Put whatever, as long as it exists
		template.addToTemplate("Chapter");
		template.addToTemplate("Speaker");

		// Add Txt with it's hits
		template.addToTemplate(new TdbFieldTemplate("Txt", query != null, false, 0));
		recordSet.putRetrievalTemplate(template);

		// Get result as XML document
		m_result = recordSet.get(TdbDataFormat.ELEMENT);
		session.logout();
	}

	public String transform(boolean html) throws Exception
	{
		// Get style sheet

		String xsl = "com/talsatro/jxp/examples/data/" + ((html) ? "html.xsl" : "text.xsl");
		InputStream stream = getClass().getClassLoader().getResourceAsStream(xsl);

		// Do transformation

		ByteArrayOutputStream result = new ByteArrayOutputStream();
		TransformerFactory factory = TransformerFactory.newInstance();
		Source source = new DOMSource(m_result);
		Result target = new StreamResult(result);
		Transformer transformer = factory.newTransformer(new StreamSource(stream));
		transformer.transform(source, target);
		stream.close();
		// toString decodes the collected bytes with the platform default charset.
		return result.toString();
	}

	public static void main(String[] args)
	{
		try
		{
			Transform example = new Transform();

			Console console = new Console();
			String query = console.readln("Query (optional)", null);
			String xsl = console.readln("Transformation (text, html)", "text");

			// Only records 1 through 10 are requested.
			example.getRecords(query, 1, 10);
			// Any answer other than html, in any letter case, selects the text stylesheet, and the
			// default answer is text.
			System.out.println(example.transform(xsl.equalsIgnoreCase("html")));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}

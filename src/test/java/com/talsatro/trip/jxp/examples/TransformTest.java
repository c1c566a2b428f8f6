/*
 * Fills a Transform's private m_result field by reflection with the ELEMENT-format result of a
 * two-record set over ALICE. It then renders that result as text and as HTML and checks each for
 * the record header and the CHAPTER entries.
 */
package com.talsatro.trip.jxp.examples;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatro.trip.jxp.StandIn;
import com.talsatro.trip.jxp.data.TdbDataFormat;
import com.talsatro.trip.jxp.data.TdbRecord;
import com.talsatro.trip.jxp.data.TdbRecordSet;
import com.talsatro.trip.jxp.examples.data.Transform;
import com.talsatro.trip.jxp.session.TdbSession;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/** Transform: the record XML of a record set rendered by the example's text.xsl and html.xsl. */
class TransformTest
{
	@Test
	void stylesheetsRenderRecordXml() throws Exception
	{
		TdbSession session = StandIn.login();
		TdbRecordSet rs = new TdbRecordSet(session);
		// The base and field are named in mixed case. The output shows them as ALICE and CHAPTER.
		rs.setDatabase("Alice");
		rs.setFrom(1);
		rs.setTo(2);
		TdbRecord tmpl = new TdbRecord(session);
		tmpl.addToTemplate("Chapter");
		rs.setRetrievalTemplate(tmpl);
		Transform tx = new Transform();
		// Setting m_result by reflection ties the test to that private field name, so renaming the
		// field breaks the test.
		Field result = Transform.class.getDeclaredField("m_result");
		result.setAccessible(true);
		result.set(tx, rs.get(TdbDataFormat.ELEMENT));
		// The session is closed before rendering, so transform works only from the result already
		// stored.
		session.logout();

		String text = tx.transform(false);
		assertTrue(text.startsWith("Record 1 (ALICE)") && text.contains("CHAPTER:"), text);
		String html = tx.transform(true);
		assertTrue(html.contains("<dt>CHAPTER</dt>") && html.contains("<dd>"), html);
	}
}

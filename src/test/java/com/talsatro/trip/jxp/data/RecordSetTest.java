/*
 * Tests reading ALICE records without a query through TdbRecordSet: by position range, in reverse,
 * and as sizes only. It also reads formatted values through a search with a template. get() builds
 * a record set from a full-database template, and chapters() lists each record's chapter number,
 * so order can be compared as plain lists.
 */
package com.talsatro.trip.jxp.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatro.trip.jxp.StandIn;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

/** RecordSet without a query (records in order and reversed, with their fields, parts and sizes only) and FormattedValues. */
class RecordSetTest
{
	/**
	 * Positions from and to are inclusive and 1-based: 1..3 returns three records. With sizesOnly,
	 * every field template is told not to fetch content, so fields come back with sizes but
	 * without values.
	 */
	private static TdbRecordSet get(TdbSession session, int from, int to, boolean reversed, boolean sizesOnly) throws Exception
	{
		TdbDatabaseDesign db = new TdbDatabaseDesign(session);
		db.get("ALICE");
		TdbRecordSet rs = new TdbRecordSet(session);
		rs.setDatabase("ALICE");
		rs.setFrom(from);
		rs.setTo(to);
		rs.setRetrieveReversed(reversed);
		TdbRecord tmpl = new TdbRecord(session, db, true);
		tmpl.setTemplateMarkup(">>", "<<");
		rs.setRetrievalTemplate(tmpl);
		if (sizesOnly)
			for (Iterator<TdbFieldTemplate> fti = tmpl.getFieldTemplates(); fti.hasNext();)
				fti.next().setFieldContent(false);
		rs.get();
		return rs;
	}

	private static List<String> chapters(TdbRecordSet rs) throws Exception
	{
		List<String> out = new ArrayList<>();
		for (TdbRecord r : rs.records())
			out.add(r.getHead().getField("CHAPTNR").getValue(0));
		return out;
	}

	@Test
	void recordsInOrderReversedAndSizesOnly() throws Exception
	{
		TdbSession session = StandIn.login();
		TdbRecordSet rs = get(session, 1, 3, false, false);
		// Position order is not chapter order: the first three records hold chapters 1, 2 and 6.
		assertEquals(List.of("1", "2", "6"), chapters(rs));
		// The query record count covers all six records of the database, not just the three
		// fetched.
		assertEquals(6, rs.getQueryRecords());
		TdbRecord first = rs.records().get(0);
		assertEquals("DOWN THE RABBIT-HOLE", first.getHead().getField("CHAPTER").getValue(0));
		assertEquals(List.of("ALICE", "WHITE RABBIT"), first.getHead().getField("PERSON").values());
		assertEquals(2, first.parts().size());
		assertEquals("THE HALL", first.parts().get(1).getField("SCENE").getValue(0));
		// Reversed, the first two positions are expected to give chapters 12 and 8.
		assertEquals(List.of("12", "8"), chapters(get(session, 1, 2, true, false)));

		TdbRecord sized = get(session, 1, 1, false, true).records().get(0);
		TdbField txt = sized.getHead().getField("TXT");
		// The size matches the full fetch even though no value is returned.
		assertEquals(first.getHead().getField("TXT").getFieldSize(), txt.getFieldSize());
		assertTrue(txt.getFieldSize() > 100);
		assertEquals(0, txt.getValueCount());
		session.logout();
	}

	/** FormattedValues with a blank query: BASE makes the database search set, fetched with the template's fields. */
	@Test
	void templateFieldsAndFormattedValues() throws Exception
	{
		TdbSession session = StandIn.login();
		TdbDatabaseDesign db = new TdbDatabaseDesign(session);
		db.get("ALICE");
		TdbSearch search = new TdbSearch(session);
		TdbRecord tmpl = new TdbRecord(session, db, false);
		tmpl.addToTemplate("PERSON");
		// SHORT is fetched as a formatted value; the expected text joins the chapter number and
		// the title.
		tmpl.addToTemplate(new TdbFieldTemplate("SHORT", TdbFieldFetchType.FormattedValue, 0));
		search.setAutomaticRetrievalTemplate(false);
		search.setRetrievalTemplate(tmpl);
		search.execute("BASE ALICE");
		List<String> shorts = new ArrayList<>();
		for (TdbRecord r : search.getLastSearchSet()) {
			shorts.add(r.getHead().getField("SHORT").getValue(0));
			// Only the template's fields are returned, so TXT is absent.
			assertNull(r.getHead().getField("TXT"));
		}
		// BASE alone makes the whole database the search set, which holds six records.
		assertEquals(6, shorts.size());
		assertEquals("1. DOWN THE RABBIT-HOLE", shorts.get(0));

		// CreateEdge and CreateVertex fetch a record with parts through an empty template: no fields, no parts
		TdbRecord bare = new TdbRecord(session, "ALICE", false);
		bare.setRecordId(1);
		bare.get();
		assertTrue(bare.getHead().fields().isEmpty() && bare.parts().isEmpty());
		search.close();
		session.logout();
	}
}

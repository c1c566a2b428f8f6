/*
 * Tests date forms built through TdbDateformInfo.reformat from a form id, a separator string and
 * optional month names. Each of the 17 forms must format 16 May 2001 to the expected text and
 * parse that text back to the same date. Server separators, localised month names, optional times
 * and invalid input are checked next. The last test maps control-object type names to the enum and
 * reads a subsystem id from an OBJECT element.
 */
package com.talsatro.trip.jxp.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talsatro.trip.jxp.TdbControlObject;
import com.talsatro.trip.jxp.TdbControlObjectType;
import com.talsatro.trip.jxp.TdbException;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class TdbDateformTest
{
	/**
	 * GregorianCalendar months are zero-based, so 4 is May; the time of day is midnight.
	 */
	private static final Date MAY16 = new GregorianCalendar(2001, 4, 16).getTime();

	private static TdbDateform form(int id, String seps, String[] months) throws TdbException
	{
		TdbDateformInfo info = new TdbDateformInfo();
		// With a null months array the English abbreviations such as MAY are used, as the expected
		// strings show.
		info.reformat(id, seps, months);
		return info.getFormatter();
	}

	@Test
	void formatsAndParsesTheDateForms() throws Exception
	{
		String[] expected = { "2001-05-16", "2001-5-16", "01-5-16", "2001-MAY-16", "01-MAY-16", "05-16-2001",
			"5-16-2001", "5-16-01", "MAY-16-2001", "MAY-16-01", "16-05-2001", "16-5-2001", "16-5-01",
			"16-MAY-2001", "16-MAY-01", "20010516", "010516" };
		// Ids 0 to 16 index the expected array one to one; id 17 is rejected in the next test.
		for (int id = 0; id < 17; id++) {
			TdbDateform df = form(id, "--", null);
			assertEquals(expected[id], df.formatDate(MAY16), "date form " + id);
			// Despite its name, formatTimestamp parses text into a Date.
			assertEquals(MAY16, df.formatTimestamp(expected[id]), "date form " + id);
		}
	}

	@Test
	void usesServerSeparatorsMonthsAndTimes() throws Exception
	{
		String[] months = { "JAN", "FEB", "MAR", "APR", "MAI", "JUN", "JUL", "AUG", "SEP", "OKT", "NOV", "DEZ" };
		// Form 13 is day, month name, year; the first separator goes between day and month and the
		// second between month and year, giving 16/MAI.2001.
		TdbDateform df = form(13, "/.", months);
		assertEquals("16/MAI.2001", df.formatDate(MAY16));
		// Two spaces before the time are accepted and the seconds are read.
		assertEquals(new GregorianCalendar(2001, 4, 16, 12, 34, 56).getTime(), df.formatTimestamp("16/MAI.2001  12:34:56"));
		// With an empty separator string the hyphens of form 0 still parse, and a time without
		// seconds is accepted.
		assertEquals(new GregorianCalendar(2001, 4, 16, 12, 34).getTime(), form(0, "", null).formatTimestamp("2001-05-16 12:34"));
		// Text in a different form fails to parse.
		assertThrows(TdbException.class, () -> df.formatTimestamp("2001-05-16"));
		// Month 13 is rejected rather than rolled into the next year.
		assertThrows(TdbException.class, () -> form(0, "--", null).formatTimestamp("2001-13-16"));
		assertThrows(TdbException.class, () -> form(17, "--", null));
	}

	@Test
	void mapsControlObjectTypes() throws Exception
	{
		assertEquals(TdbControlObjectType.Subsystem, TdbControlObjectType.getTypeof("subsystem"));
		assertEquals(TdbControlObjectType.Unknown, TdbControlObjectType.getTypeof("no such type"));
		// A null name maps to Unknown rather than throwing.
		assertEquals(TdbControlObjectType.Unknown, TdbControlObjectType.getTypeof(null));
		for (TdbControlObjectType t : TdbControlObjectType.values()) {
			// Every constant's name maps back to that constant, so names must be distinct.
			assertEquals(t, TdbControlObjectType.getTypeof(t.getName()));
		}

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element ob = doc.createElement("OBJECT");
		ob.setAttribute("NAME", "S1");
		ob.setAttribute("TYPE", TdbControlObjectType.Subsystem.getName());
		ob.setAttribute("ID", "7");
		TdbControlObject co = new TdbControlObject();
		// With TYPE set to the subsystem name, the ID attribute 7 is read as the subsystem id.
		co.sinkNode(ob, null);
		assertEquals(7, co.getSubsystemId());
	}
}

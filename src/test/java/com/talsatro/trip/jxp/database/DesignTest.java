/*
 * Creates databases and reads their designs back. JXPDESIGN is created empty, given two fields by
 * a second put on the same object, and then read in a new session. A put of ALICE on a new design
 * object must fail with "already exists" and leave ALICE's fields in place. The last test loads
 * records from a text file, finds them by search, submits a batch load job and expects a file
 * naming an unknown field to be refused.
 */
package com.talsatro.trip.jxp.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatro.trip.jxp.StandIn;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbFieldType;
import com.talsatro.trip.jxp.data.TdbSearch;
import com.talsatro.trip.jxp.session.TdbSession;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Create then ShowDesign; a second create of an existing name is refused. */
class DesignTest
{
	@Test
	void createThenShowDesign() throws Exception
	{
		TdbSession session = StandIn.login();
		TdbDatabaseDesign db = new TdbDatabaseDesign(session);
		db.setBafFile("DEMO:JXPDESIGN.BAF");
		db.setCharacterSet("UTF");
		// The first put creates the database with no fields. The second put on the same object,
		// with the same name, stores the fields and is not refused, unlike a put of an existing
		// name from a new object.
		db.put("JXPDESIGN");
		for (String[] f : new String[][] { { "TITLE", "PHRASE" }, { "BODY", "text" } }) {
			TdbFieldDesign field = new TdbFieldDesign();
			field.setName(f[0]);
			// Type names are given in mixed case: "text" still reads back as
			// TdbFieldType.TextField.
			field.setType(f[1]);
			db.addField(field);
		}
		db.put("JXPDESIGN");
		session.logout();

		// Logging in again makes the read go through a new session rather than the one that
		// created the database.
		session = StandIn.login();
		TdbDatabaseDesign shown = new TdbDatabaseDesign(session);
		// The lower-case name finds JXPDESIGN.
		shown.get("jxpdesign");
		shown.get(); // read again, the fields are not added twice
		assertTrue(!shown.getControlObject().isManager());
		assertEquals(StandIn.MANAGER, shown.getOwnerName());
		assertEquals("UTF", shown.getCharacterSet());
		assertEquals(0, shown.getRecordCount());
		// Only checks that the last-update timestamp can be formatted without an exception.
		session.getCurrentDateform().formatTimestamp(shown.getLastUpdate());
		assertEquals(2, shown.fields().size());
		assertEquals("TITLE", shown.fields().get(0).getName());
		// Field numbers start at 1, in the order the fields were added.
		assertEquals(1, shown.fields().get(0).getNumber());
		assertEquals(TdbFieldType.TextField, shown.getFieldByName("BODY").getTypeId());
		session.logout();
	}

	@Test
	void duplicateNameIsRefused() throws Exception
	{
		TdbSession session = StandIn.login();
		TdbDatabaseDesign db = new TdbDatabaseDesign(session);
		db.setCharacterSet("UTF");
		TdbException e = assertThrows(TdbException.class, () -> db.put("ALICE"));
		assertTrue(e.getMessage().contains("already exists"), e.getMessage());
		TdbDatabaseDesign alice = new TdbDatabaseDesign(session);
		alice.get("ALICE");
		assertTrue(alice.getFieldByName("PERSON") != null);
		session.logout();
	}

	@Test
	void loadAndIndexAddsTheFilesRecords(@TempDir Path dir) throws Exception
	{
		TdbSession session = StandIn.login();
		TdbDatabaseDesign db = new TdbDatabaseDesign(session);
		db.put("JXPLOAD");
		TdbFieldDesign field = new TdbFieldDesign();
		field.setName("TITLE");
		field.setType("PHRASE");
		db.addField(field);
		db.put("JXPLOAD");
		// Each "RECORD" line starts a record and each "FIELD: value" line fills a field, so this
		// file holds two records.
		Path file = Files.writeString(dir.resolve("two.txt"), "RECORD\nTITLE: QUOKKA ONE\nRECORD\nTITLE: QUOKKA TWO\n");
		db.loadAndIndex(file.toString());
		TdbSearch search = new TdbSearch(session);
		search.execute("BASE JXPLOAD");
		search.execute("FIND QUOKKA");
		assertEquals(2, search.getLastSearchSet().getRecordCount());
		// Only the sign of the returned number is checked.
		assertTrue(db.submitBatchJob(TdbBatchJobType.LOAD, file.toString()) > 0);
		Path bad = Files.writeString(dir.resolve("bad.txt"), "RECORD\nAUTHOR: NOBODY\n");
		// load, unlike loadAndIndex above, is refused for a file whose field AUTHOR is not in the
		// design, and the message names that field.
		assertTrue(assertThrows(TdbException.class, () -> db.load(bad.toString())).getMessage().contains("no field AUTHOR"));
		session.logout();
	}
}

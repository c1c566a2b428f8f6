/*
 * Writes records through TdbRecord and reads them back from the database. The cases are a text
 * field holding 1000 values, tuple rows in a record addressed by its name field, and parts deleted
 * and appended in a copy of ALICE. The create helper builds and stores a design from name/type
 * pairs. The get helper rereads the tuple record by name, so the tuple test can check the record
 * after each commit. A TdbTupleList is always built over a record head and TUPLE_FIELDS, and its
 * column indexes follow the order of that list.
 */
package com.talsatro.trip.jxp.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatro.trip.jxp.StandIn;
import com.talsatro.trip.jxp.TdbControlObject;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.database.TdbFieldDesign;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import standin.Data;

/** BulkPut's many-value commit and the Tuples example, read back from the stand-in. */
class WriteTest
{
	/**
	 * Column order for the tuple lists: index 0 is T_PROD_NAME, 3 is T_INV_DATE and 4 is
	 * T_INV_TIME, matching the setValue and getValue indexes used below.
	 */
	private static final String TUPLE_FIELDS = "T_PROD_NAME;T_PROD_PRICE;T_INV_COUNT;T_INV_DATE;T_INV_TIME";

	/**
	 * fields alternates name and type, so "TITLE","PHRASE","BODY","TEXT" makes two fields. An odd
	 * count would make fields[i + 1] throw ArrayIndexOutOfBoundsException. Only the first field of
	 * JXPTUPLES is flagged as the record name field.
	 */
	private static TdbDatabaseDesign create(TdbSession session, String name, String... fields) throws TdbException
	{
		TdbDatabaseDesign db = new TdbDatabaseDesign(session);
		for (int i = 0; i < fields.length; i += 2) {
			TdbFieldDesign f = new TdbFieldDesign();
			f.setName(fields[i]);
			f.setType(fields[i + 1]);
			f.setRecordNameField(i == 0 && name.equals("JXPTUPLES"));
			db.addField(f);
		}
		db.put(name);
		return db;
	}

	@Test
	void bulkPutValuesAreReadBack() throws Exception
	{
		TdbSession session = StandIn.login();
		create(session, "JXPBULK", "TITLE", "PHRASE", "BODY", "TEXT");
		TdbDatabaseDesign db = new TdbDatabaseDesign(session);
		db.get("JXPBULK");
		TdbRecord rec = new TdbRecord(session, db, false);
		// All 1000 equal values are appended in one call, and a single commit stores them.
		rec.getHead().createField(db.getFieldByName("BODY")).appendValues(Collections.nCopies(1000, "unde omnis iste"));
		rec.commit();

		TdbRecord back = new TdbRecord(session, db, true);
		back.setRecordId(rec.getRecordId());
		back.get();
		assertEquals(Collections.nCopies(1000, "unde omnis iste"), back.getHead().getField("BODY").values());
		TdbTextField body = (TdbTextField) back.getHead().getField("BODY");
		// The field's text joins its values with "\r\n", and appendText adds to the end of the
		// last value, giving "...iste natus".
		body.appendText(" natus");
		assertTrue(body.getText().startsWith("unde omnis iste\r\n") && body.getText().endsWith("iste natus"));
		session.logout();
	}

	@Test
	void tuplesAreWrittenListedAndRemoved() throws Exception
	{
		TdbSession session = StandIn.login();
		// Reading JXPTUPLES must fail with RC_NO_DATABASE before the create, so the test needs
		// that database not to exist yet.
		TdbException missing = assertThrows(TdbException.class, () -> new TdbDatabaseDesign(session).get("JXPTUPLES"));
		assertEquals(Data.RC_NO_DATABASE, missing.getCode());
		TdbDatabaseDesign db = create(session, "JXPTUPLES", "R_INV_LOCATION", "PHRASE", "T_PROD_NAME", "PHRASE",
			"T_PROD_PRICE", "NUMBER", "T_INV_COUNT", "INTEGER", "T_INV_DATE", "DATE", "T_INV_TIME", "TIME");
		TdbRecord rec = new TdbRecord(session, db, false);
		TdbComponent head = rec.getHead();
		// The head gets the name field and all five tuple fields before the tuple list is built
		// over it.
		for (String f : ("R_INV_LOCATION;" + TUPLE_FIELDS).split(";"))
			head.createField(db.getFieldByName(f));
		rec.setRecordName("WarehouseOne");
		TdbTupleList tuples = new TdbTupleList(session, head, TUPLE_FIELDS);
		// The date is formatted with the session's date form, so it compares equal to the value
		// read back at the later assertion.
		String today = session.getCurrentDateform().formatDate(new Date());
		// Each row gives name, price and count. The date and time columns are filled after that,
		// the same for every row.
		for (String[] t : new String[][] { { "pencil", "2.5", "17" }, { "eraser", "1.15", "9" }, { "binder", "3.45", "21" } }) {
			TdbTuple tuple = tuples.append();
			for (int i = 0; i < 3; i++)
				tuple.setValue(i, t[i]);
			tuple.setValue(3, today);
			tuple.setValue(4, "12:30:00");
		}
		rec.commit();
		db.index(false, true);

		TdbRecord got = get(session, db);
		TdbTupleList list = new TdbTupleList(session, got.getHead(), TUPLE_FIELDS);
		assertEquals(3, list.getRowCount());
		assertEquals("eraser", list.get(1).getValue(0));
		assertEquals(today, list.get(1).getValue(3));
		// Removing row 1 ("eraser") moves "binder" from index 2 to 1. The commit on the record
		// that owns the head is what stores the removal.
		list.remove(1);
		got.commit();
		list = new TdbTupleList(session, get(session, db).getHead(), TUPLE_FIELDS);
		assertEquals(2, list.getRowCount());
		assertEquals("binder", list.get(1).getValue(0));

		TdbRecord twice = new TdbRecord(session, db, true);
		twice.getHead().createField(db.getFieldByName("R_INV_LOCATION"));
		// The name differs from "WarehouseOne" only in case, yet the commit is refused, so record
		// names clash regardless of case.
		twice.setRecordName("warehouseone");
		assertThrows(TdbException.class, twice::commit);
		session.logout();
	}

	@Test
	void partDeletedThenAnotherAppendedAndReadWithoutItsNameField() throws Exception
	{
		TdbSession session = StandIn.login();
		TdbDatabaseDesign alice = new TdbDatabaseDesign(session);
		alice.get("ALICE");
		// The copy into ALICEPARTS lets parts be deleted without changing ALICE, which other tests
		// read.
		alice.deepCopy("ALICEPARTS", new TdbControlObject());
		TdbDatabaseDesign db = new TdbDatabaseDesign(session);
		db.get("ALICEPARTS");
		TdbRecord rec = new TdbRecord(session, db, true);
		rec.setRecordId(1);
		rec.get();
		// The deletion is committed on its own before the append, so the second commit has to
		// carry only the new part.
		rec.deleteComponent(2);
		rec.commit();
		rec.appendComponent().createField(db.getFieldByName("SCENE")).appendValue("THE GARDEN");
		rec.commit(); // the part deleted before is not deleted again

		TdbRecord quotes = new TdbRecord(session, db, false);
		quotes.addToTemplate("QUOTE"); // the parts come without the part name field SCENE
		quotes.setRecordId(1);
		quotes.get();
		assertEquals(2, quotes.parts().size());
		session.logout();
	}

	/**
	 * Reads the tuple record by its record name rather than by id. The tuple test calls it twice
	 * to see each committed state.
	 */
	private static TdbRecord get(TdbSession session, TdbDatabaseDesign db) throws TdbException
	{
		TdbRecord rec = new TdbRecord(session, db, true);
		rec.setRecordName("WarehouseOne");
		rec.get();
		return rec;
	}
}

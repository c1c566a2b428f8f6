/*
 * Prompts for a database name, an optional query and a range, then retrieves the matching records
 * and prints each record's head fields followed by the fields of each of its parts. The
 * constructor opens the session and getRecords uses it and logs it out at the end, so each
 * RecordSet instance serves a single retrieval.
 */
package com.talsatro.trip.jxp.examples.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.data.TdbComponent;
import com.talsatro.trip.jxp.data.TdbField;
import com.talsatro.trip.jxp.data.TdbRecord;
import com.talsatro.trip.jxp.data.TdbRecordSet;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.Collection;
import java.util.List;

/**
 * Retrieves records for a given query.
 * 
 */
public class RecordSet
{
	/**
	 * Opened by the constructor and logged out at the end of getRecords; no other method reopens
	 * it.
	 */
	private TdbSession m_session;

	public RecordSet(
		) throws TdbException
	{
		m_session = 
			SessionFactory.newInstance("**** Simple data retrieval example ****", false);
	}

	public void getRecords(
		String db,
		String query,
		int from,
		int to
		) throws TdbException
	{
		TdbRecordSet recordSet = new TdbRecordSet(m_session);
		TdbDatabaseDesign design = new TdbDatabaseDesign(m_session);
		// The design is loaded before the record is built because the retrieval template below is
		// created from it.
		design.get(db);
		recordSet.putDatabase(db);
		recordSet.putQuery(query);
		recordSet.putFrom(from);
		recordSet.putTo(to);
		TdbRecord template = new TdbRecord(m_session, design, true);

		// These markup strings will be used on the returned text fields
		template.setTemplateMarkup(">>", "<<");
	
		recordSet.putRetrievalTemplate(template);
		recordSet.get();

		// Each record's output begins with its id, then its head fields, then one block per part.
		for (TdbRecord record : (List<TdbRecord>) recordSet.records())
		{
			System.out.println("\nRecord " + record.getRecordId() + "\n");

			for (TdbField field : (Collection<TdbField>) record.getHead().fields()) {
				System.out.println(field.getName() + ": " + field.toString());
			}

			for (TdbComponent part : (List<TdbComponent>) record.parts())
			{
				System.out.println("\nPart " + part.getId());

				for (TdbField field : (Collection<TdbField>) part.fields()) {
					System.out.println(field.getName() + ": " + field.toString());
				}
			}
		}

		m_session.logout();
	}

	public static void main(String[] args)
	{
		try
		{
			RecordSet example = new RecordSet();

			Console console = new Console();
			String db = null, query = null;
			int from = 0, to = 0;
			// Repeats the prompt while readln returns null, so getRecords always receives a
			// non-null database name, while the query may stay null.
			for (; db == null;)
				db = console.readln("Database", null);
			query = console.readln("Query (optional)", null);
			from = console.readint("From (1)", 1, true);
			to = console.readint("To (10)", 10, true);

			example.getRecords(db, query, from, to);
		}
		catch (TdbException ex) {
			System.out.println(ex.getDebugMessage());
		}
	}
}

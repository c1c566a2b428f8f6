/*
 * Runs an interactive loop against one session that either loads a local file into a string field
 * of a record and commits it, or fetches that field from a chosen record, as stored or as an HTML
 * or MIME-encoded HTML rendition, and writes it to a local file. The database and field names are
 * read once in main and reused for every pass. A new record object is built on each pass, and any
 * mode other than 0 or 1, or any rendition other than 0 to 2, ends the loop and logs the session
 * out.
 */
package com.talsatro.trip.jxp.examples.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbFieldType;
import com.talsatro.trip.jxp.data.TdbField;
import com.talsatro.trip.jxp.data.TdbFieldTemplate;
import com.talsatro.trip.jxp.data.TdbRecord;
import com.talsatro.trip.jxp.data.TdbRendition;
import com.talsatro.trip.jxp.data.TdbRenditionType;
import com.talsatro.trip.jxp.data.TdbStringField;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.logging.TdbConsoleLogger;
import com.talsatro.trip.jxp.session.TdbSession;

/**
 * Stores a file in a string field of a record, then retrieves that
 * field, optionally as a rendition, into a file.
 *
 */
public class View
{
	private TdbSession m_session;

	public View(
		) throws TdbException
	{
		m_session = 
			SessionFactory.newInstance("**** TRIPview example ****", false);
		// Activity on the session is reported through a console logger for the rest of the run.
		m_session.putActivityLog(new TdbConsoleLogger(true));
	}

	public void process(
		String db,
		String stringField,
		String textField
		) throws Exception
	{
		boolean done = false;

		while (!done)
		{
			// A fresh record on each pass keeps fields and templates from an earlier store or
			// retrieve out of the next one.
			TdbRecord record = new TdbRecord(m_session);
			record.putDatabase(db);

			Console console = new Console();
			int mode = console.readint("Mode (0 = store, 1 = retrieve)", 0, true);

			switch (mode)
			{
				case 0:
				{
					String fileName = null;

					for (; fileName == null;) {
						fileName = console.readln("File name", null);
					}

					TdbStringField store = 
						(TdbStringField) record.getHead().createField(stringField, 
						TdbFieldType.StringField);
					store.copyFromFile(fileName);
					store.putExtractionTarget(textField);
					record.commit();
					break;
				}
				case 1:
				{
					int recordId = console.readint("Record #", 1, true);
					int rendition = console.readint("Rendition (0-none, 1-HTML, 2-MHT)", 0, true);
					TdbFieldTemplate template = null;

					switch (rendition)
					{
						case 0:
							// No rendtion required, just the field itself
							template = new TdbFieldTemplate(stringField);	
							break;
						case 1:
							// Basic HTML rendition requested
							template = new TdbRendition(stringField, TdbRenditionType.BasicHTML);
							break;
						case 2:
							// MIME-encoded rendition requested
							template = new TdbRendition(stringField, TdbRenditionType.MimeEncodedHtml);
							break;
						// For example, rendition 3 lands here: nothing is fetched, and done ends
						// the outer loop after this pass.
						default:
							done = true;
							break;
					}

					if (!done)
					{
						// The record id and template must be set before get, which fills the head
						// with the templated field that is read below.
						record.putRecordId(recordId);
						record.addToTemplate(template);
						record.get();

						String fileName = null;

						for (; fileName == null ;) {
							fileName = console.readln("File name", null);
						}

						// According to the template, the field should now 
						// contain the specified rendition
						TdbField field = record.getHead().getField(stringField);

						((TdbStringField)field).copyToFile(fileName);
					}
					break;
				}
				default:
					done = true;
					break;
			}
		}
		m_session.logout();
	}

	public static void main(String[] args)
	{
		try
		{
			View example = new View();

			Console console = new Console();
			String db = null, stringField = null, textField = null;

			for (; db == null;) {
				db = console.readln("Database", null);
			}
	
			for (; stringField == null;) {
				stringField = console.readln("String field", null);
			}
	
			for (; textField == null;) {
				textField = console.readln("Text field", null);
			}
	
			example.process(db, stringField, textField);
		}
		catch (TdbException ex) {
			System.out.println(ex.getDebugMessage());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}

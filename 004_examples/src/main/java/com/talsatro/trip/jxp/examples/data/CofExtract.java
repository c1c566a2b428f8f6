package com.talsatro.trip.jxp.examples.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbFieldType;
import com.talsatro.trip.jxp.data.TdbRecord;
import com.talsatro.trip.jxp.data.TdbTextExtractionInfo;
import com.talsatro.trip.jxp.data.TdbTextField;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.session.TdbSession;

import java.io.FileInputStream;

/**
 * Demonstrates how to extract raw text content from any type of
 * file.
 */
public class CofExtract
{
	/** TRIP session instance. */
	private TdbSession m_session;

	private String m_database = null;
	private String m_stringField = null;
	private String m_textField = null;
	private String m_pnameField = null;
	/**
	 * Property extraction needs both names; process ignores a name field without a value field.
	 */
	private String m_pvalueField = null;
	
	
	/**
	 * Default constructor. This version handles the setup processes
	 * of the example application, such as creating a new session.
	 */
	public CofExtract() throws TdbException
	{
		// create a new session
		m_session = SessionFactory.newInstance("**** TRIPcof Text Extraction Example ****", false);
	}
	
	/**
	 * Logout failures are swallowed so cleanup in main's finally block never throws. A second call
	 * does nothing, because the reference is nulled.
	 */
	void close()
	{
		if (m_session != null)
		{
			try
			{
				// always try to log out before discarding session.
				m_session.logout();
			}
			catch (Exception e)
			{
			}
			// discard session reference
			m_session = null;
		}
	}

	/**
	 * Assigns database name.
	 * @param db target database name
	 */
	private void setDatabase(String db)
	{
		m_database = db;
	}
	
	/**
	 * Assigns string field name.
	 * @param sf string field
	 */
	private void setStringField(String sf)
	{
		m_stringField = sf;
	}
	
	/**
	 * Assigns text field name.
	 * @param tf text field
	 */
	private void setTextField(String tf)
	{
		m_textField = tf;
	}
	
	/**
	 * Assigns phrase field for property names.
	 * @param pn name field name
	 */
	private void setPNameField(String pn) { m_pnameField = pn; }

	/**
	 * Assigns phrase field for property values.
	 * @param pn value field name
	 */
	private void setPValueField(String pn) { m_pvalueField = pn; }
	
	/**
	 * Prompts for a file and a file name field, then builds a record with a text extraction field
	 * and commits it. setDatabase and setTextField must be called first.
	 */
	public void process() throws Exception
	{
		TdbRecord rec = null;
		Console stdin = new Console();
		String name = null;
		String namefield = null;
		
		// loop until we get something useful
		while (name == null)
		{
			// read document name from input
			name = stdin.readln("Name of file to extract text from", null, true);
		}

		// loop until we get something useful
		while (namefield == null)
		{
			// read field name from input
			namefield = stdin.readln("Field for file name", "FILE_NAME", true);
		}

		// create TRIP record suitable for data exchange; 
		rec = new TdbRecord(m_session, m_database, false);
		
		// Let's add a text extraction field to a dynamic record, 
		// using the database and headspace as reference
		TdbTextField fld = (TdbTextField) rec.getHead().createField(m_textField, TdbFieldType.TextField);
		
		// There are some simple options you can activate 
		// with further method calls ...
		TdbTextExtractionInfo txi = fld.getTextExtractionInfo();
		
		// in case you used a string field and want a copy of the 
		// original string data anyway...
		if (m_stringField != null)
			txi.setBinaryCopyField(m_stringField);
			
		// This will ask the server to extract property name-value pairs
		if (m_pnameField != null && m_pvalueField != null) {
			// Only set when both names are present.
			txi.setPropertyNameField(m_pnameField);
			txi.setPropertyValueField(m_pvalueField);
		}
		
		// this will tell the system to analyze on the client
		if (0 != stdin.readint("Client-side Extraction (0=no, 1=yes)", 0, true))
			txi.setClientSide(true);
		
		// The file name is set in both modes; only server-side extraction gets an input stream.
		txi.setFileName(name);
			
		// add original file name -- this is pure information
		rec.getHead().createField(namefield, 
					TdbFieldType.PhraseField).appendValue(name);
		
		// assign a stream if we don't use client-side extraction
		if (!txi.getClientSide())
			txi.setStream(new FileInputStream(name));

		// turn on text extraction
		txi.setExtractText(true);
		
		// Store committed TRIP record on server. 
		rec.commit();
		
		// Commit succeeded.
		System.out.println();
		// The record ID is read after commit, once the record has been stored.
		System.out.println("Document successfully stored in record #" + Integer.toString(rec.getRecordId()));
	}

	
	public static void main(String args[])
	{
		CofExtract program = null;
		
		try
		{
			program = new CofExtract();
			String db = null;
			String txt = null;
			String pname = null;
			String pval = null;
			
			Console stdin = new Console();
			
			// loop until we get something useful
			while (db == null)
			{
				// read database name from input
				db = stdin.readln("TRIPcof Sample Database", null);
			}
			
			// loop until we get something useful
			while (txt == null)
			{
				// read text field from input
				txt = stdin.readln("Text field", "FILE_TEXT", true);
			}
			
			// config target db and text field
			program.setDatabase(db);
			program.setTextField(txt);
			// Optional; null leaves the binary copy field unset.
			program.setStringField(stdin.readln("String field (optional)", null));
			
			// Optional. If a name field is given, the value field is asked until one is supplied,
			// so both are always set together.
			pname = stdin.readln("Phrase field for property names (opt)", null);
			if (pname != null) {
				program.setPNameField(pname);

				// loop until we get something useful
				while (pval == null)
				{
					// read value field name from input
					pval = stdin.readln("Phrase field for property values", null);
				}

				program.setPValueField(pval);
			}
			
			// perform document upload
			program.process();
		}
		catch (TdbException e)
		{
			// Display exception message details
			System.out.println();
			System.out.println("[ERROR]");
			System.out.println(e.getDebugMessage());
		}
		catch (Exception e)
		{
			// Display exception stack trace
			e.printStackTrace();
		}
		finally 
		{
			// perform cleanup
			if (program != null) {
				// Runs on success and on any exception, so the session is always logged out.
				program.close();
				program = null;
			}
		}
	}
}

package com.talsatro.trip.jxp.examples.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.data.TdbFieldTemplate;
import com.talsatro.trip.jxp.data.TdbHighlightRendition;
import com.talsatro.trip.jxp.data.TdbPhraseField;
import com.talsatro.trip.jxp.data.TdbRecord;
import com.talsatro.trip.jxp.data.TdbRendition;
import com.talsatro.trip.jxp.data.TdbRenditionType;
import com.talsatro.trip.jxp.data.TdbSearch;
import com.talsatro.trip.jxp.data.TdbSearchSet;
import com.talsatro.trip.jxp.data.TdbStringField;
import com.talsatro.trip.jxp.data.TdbTextField;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.session.TdbSession;

import java.io.File;
import java.io.IOException;

/**
 * Demonstrates how to perform Rendition operations on already 
 * committed TRIPcof documents.
 */
public class CofConvert
{
	/** TRIP session instance. */
	private TdbSession m_session;

	private String m_database = null;
	/**
	 * Defaults only; main replaces both with the user's answers.
	 */
	private String m_stringField = "FILE_BLOB";
	private String m_fileNameField = "FILE_NAME";
	
	
	/**
	 * Default constructor. This version handles the setup processes
	 * of the example application, such as creating a new session.
	 */
	public CofConvert() throws TdbException
	{
		// create a new session
		m_session = SessionFactory.newInstance("**** TRIPcof HTML Conversion Example ****", false);
	}
	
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
	 * Assigns phrase field name for file names.
	 * @param nf file name field
	 */
	private void setFileNameField(String nf)
	{
		m_fileNameField = nf;
	}

	/**
	 * Fetches one committed record, either by record ID or by position in a query result. It
	 * writes a rendition or the raw string field content to a file, converting on the server or on
	 * the client.
	 */
	public void process() throws TdbException, IOException
	{
		boolean clientside = false;
		TdbFieldTemplate o = null;
		TdbRenditionType rtype = null;
		TdbRecord rec = null;
		TdbSearch s = null;
		String textFieldName = "FILE_TEXT";
		boolean refreshHitLocations = true;
		boolean highlighting = false;
		
		String query = "";
		Console stdin = new Console();
		int recnr;
		
		// 0 copies the stored data unchanged, 1 renders basic HTML, 2 renders MIME-encoded HTML.
		int rend = stdin.readint("Rendition (0-none, 1-HTML, 2-MHT)", 0, true);
		if (rend > 0) {
			query = stdin.readln("Query condition", "", true);
			// With a query, the number is a 1-based position in the result set; without one, it is
			// a record ID.
			if (query.length() > 0) {
				recnr = stdin.readint("Record ordinal (RIS) #", 1, true);
				
				if (0 != stdin.readint("Apply highlighting (0=no, 1=yes)", 0, true))
					highlighting = true;
				
				if (highlighting) {
					textFieldName = stdin.readln("Text field with extracted content", "FILE_TEXT", true);
				}
			} else {
				recnr = stdin.readint("Record ID #", 1, true);
			}
		} else {
			recnr = stdin.readint("Record ID #", 1, true);
		}

		if (0 != stdin.readint("Client-side Conversion (0=no, 1=yes)", 0, true))
			clientside = true;
			
		if (rend == 1)
			rtype = TdbRenditionType.BasicHTML;
		else if (rend == 2)
			rtype = TdbRenditionType.MimeEncodedHtml;
		
		// A server-side rendition goes into the template. With no rendition or client-side
		// conversion, only the raw string field is requested. The two branches cover every case,
		// so o is always set.
		if (rend > 0 && !clientside) {
			if (highlighting)
				o = new TdbHighlightRendition(m_stringField, textFieldName, m_fileNameField, rtype);
			else
				o = new TdbRendition(m_stringField, m_fileNameField, rtype);
		}
		else if (rend < 1 || clientside)
			o = new TdbFieldTemplate(m_stringField); 
		
		String outputFile = null;
		// loop until we get something useful
		while (outputFile == null)
		{
			// read output file name from input
			outputFile = stdin.readln("Output file name", null);
		}
		
		System.out.println();
		String outputDir = "";
		
		// Client-side conversion takes directory and file name separately, so the path is made
		// absolute and split. For example, "out/a.html" becomes the directory "<working dir>/out"
		// and the file "a.html".
		if (clientside) {
			File fOutput = new File(outputFile);
			fOutput = new File(fOutput.getAbsolutePath());
			outputDir = fOutput.getParentFile().getAbsolutePath();
			outputFile = fOutput.getName();
		}

		TdbRecord tmpl = new TdbRecord(m_session, m_database, false);
		
		if (clientside) {
			// client-side conversion needs the raw field data
			tmpl.addToTemplate(m_fileNameField);
			tmpl.addToTemplate(m_stringField);
			if (highlighting)
				tmpl.addToTemplate(textFieldName);
		} 
		else 
		{
			// The server applies the rendition while retrieving the record.
			tmpl.addToTemplate(o);
		}
		
		System.out.println("... retrieving record ... ");
		
		if (query.length() > 0) {
			// get specified records from server
			s = new TdbSearch(m_session);
			
			// The search uses this template, so a query hit carries the same fields as a fetch by
			// ID.
			s.setRetrievalTemplate(tmpl);
			// do not process automatic tpl which may 
			// contain rendition/highlighting fields
			s.setAutomaticRetrievalTemplate(false);
			
			s.execute("DEFINE FIND MIN=0");

			// Commands run in order: BASE selects the database, then FIND runs the query whose set
			// is read below.
			s.execute("BASE " + m_database);
			
			s.execute("FIND " + query);
			
			// get handle for last search set in search object
			TdbSearchSet ss = s.getLastSearchSet();
			
			// A position beyond the hit count stops here, after closing the search.
			if (ss.getRecordCount() < recnr) {
				System.out.println("ERROR: Only " + 
						Integer.toString(ss.getRecordCount()) +
						" records found using specified query.");
				System.out.println("       Unable to convert record with RIS " + 
						Integer.toString(recnr) + ".");
				ss = null;
				s.close();
				return;
			}
			
			// getRecord is zero-based: position 1 maps to index 0.
			rec = ss.getRecord(recnr - 1);
		}
		else
		{
			// get uploaded file record from server
			rec = tmpl;
			rec.setRecordId(recnr);
			rec.get();
		}
			
		// get the blob field from record
		TdbStringField str = 
			(TdbStringField) rec.getHead().getField(m_stringField);
		TdbPhraseField name = 
			(TdbPhraseField) rec.getHead().getField(m_fileNameField);
		TdbTextField textfield = 
			(TdbTextField) rec.getHead().getField(textFieldName);
		
		// Fallback name when the file name field is absent or has no values.
		String storedname = "noname.doc";
		if (name != null && name.getValueCount() > 0)
			storedname = name.getValue(0);
					
		System.out.println("... retrieving rendition ... ");

		// Only client-side conversion renders locally. In every other case the string field, as
		// retrieved through the template, is written out unchanged.
		if (rend > 0 && clientside) {
			if (highlighting)
				str.convert(rtype, storedname, outputDir, outputFile, null, 
						textfield, refreshHitLocations);
			else
				str.convert(rtype, storedname, outputDir, outputFile, null, null, false);
		} else {
			str.copyToFile(outputFile);
		}
		
		// Conversion succeeded.
		System.out.println();
		System.out.println("Document successfully converted.");
	}

	
	public static void main(String args[])
	{
		CofConvert program = null;
		try
		{
			program = new CofConvert();
			String db = null;
			String blobfield = null;
			String namefield = null;
			
			Console stdin = new Console();
			
			// loop until we get something useful
			while (db == null)
			{
				// read database name from input
				db = stdin.readln("TRIPcof Sample Database", null);
			}
			
			// Both prompts offer defaults equal to the field initialisers.
			blobfield = stdin.readln("String field with file data", "FILE_BLOB", true);
			namefield = stdin.readln("Phrase field with file name", "FILE_NAME", true);
			// config target db and fields
			program.setDatabase(db);
			program.setStringField(blobfield);
			program.setFileNameField(namefield);
			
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
				program.close();
				program = null;
			}
		}
	}
}

package com.talsatro.trip.jxp.examples.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbFieldType;
import com.talsatro.trip.jxp.data.TdbComponent;
import com.talsatro.trip.jxp.data.TdbField;
import com.talsatro.trip.jxp.data.TdbNlpInfo;
import com.talsatro.trip.jxp.data.TdbRecord;
import com.talsatro.trip.jxp.data.TdbTextExtractionInfo;
import com.talsatro.trip.jxp.data.TdbTextField;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.session.TdbSession;

import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * Demonstrates how to extract raw text content from any type of
 * file and analyze it using keywords and metadata.
 * File data may be uploaded into a string field (optional), 
 * document properties may be loaded into name and value phrase fields.
 */
public class CofAnalyze
{
	/** TRIP session instance. */
	private TdbSession m_session;

	private String m_database = null;
	private String m_stringField = null;
	private String m_textField = null;
	private String m_pnameField = null;
	private String m_pvalueField = null;
	private String m_keywordField = null;
	private String m_mnameField = null;
	private String m_mvalueField = null;
	/**
	 * Filled by the setters below in the order they are called; after commit, process adds each
	 * name to the template and prints its values. If the list is empty, the read-back step is
	 * skipped.
	 */
	private ArrayList<String> m_allOutputFields = new ArrayList<String>();
	
	
	/**
	 * Default constructor. This version handles the setup processes
	 * of the example application, such as creating a new session.
	 */
	public CofAnalyze() throws TdbException
	{
		// create a new session
		m_session = SessionFactory.newInstance("**** TRIPcof Document Analysis Example ****", false);
	}
	
	/**
	 * Logout failures are swallowed so cleanup in main's finally block never throws. Because the
	 * reference is nulled, a second call does nothing.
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
	private void setPNameField(String pn) 
	{
		m_pnameField = pn; 
		// Registering the field here makes process read it back and print it after the commit.
		m_allOutputFields.add(pn);
	}

	/**
	 * Assigns phrase field for property values.
	 * @param pn value field name
	 */
	private void setPValueField(String pn)
	{
		m_pvalueField = pn;
		m_allOutputFields.add(pn);
	}
	
	/**
	 * Assigns phrase field for meta data names.
	 * @param pn name field name
	 */
	private void setMNameField(String pn) 
	{
		m_mnameField = pn;
		m_allOutputFields.add(pn);
	}
	
	/**
	 * Assigns phrase field for meta data values.
	 * @param pn value field name
	 */
	private void setMValueField(String pn) 
	{
		m_mvalueField = pn;
		m_allOutputFields.add(pn);
	}



	/**
	 * Assigns keyword output field.
	 * @param pn result field name
	 */
	private void setKeywordField(String pn)
	{
		m_keywordField = pn;
		m_allOutputFields.add(pn);
	}
	
	/**
	 * Prompts for a file, then builds a record with a text extraction field and optional keyword
	 * and metadata analysis. It commits the record and reads the output fields back. setDatabase
	 * and setTextField must be called first.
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
			// Property extraction is only set up when both field names are present; a name field
			// without a value field is ignored.
			txi.setPropertyNameField(m_pnameField);
			txi.setPropertyValueField(m_pvalueField);
		}
		
		// this will tell the system to analyze on the client
		if (0 != stdin.readint("Client-side Extraction (0=no, 1=yes)", 0, true))
			txi.setClientSide(true);
		
		// The file name is set in both modes; a stream is attached below only for server-side
		// extraction.
		txi.setFileName(name);
			
		// add original file name -- this is pure information
		rec.getHead().createField(namefield, 
					TdbFieldType.PhraseField).appendValue(name);
		
		// assign a stream if we don't use client-side extraction
		if (!txi.getClientSide())
			txi.setStream(new FileInputStream(name));

		// turn on text extraction
		txi.setExtractText(true);

		// Text extraction will be performed when the data is stored
		// and committed.
		TdbNlpInfo nlp = rec.getNlpInfo();
		
		// We use the textfield as input and ask for additional 
		// analysis using NlpInfo.
		nlp.addInputField(m_textField);
		
		// Defaults to yes. The keyword field is registered with the NLP info and with the output
		// list only once a non-null name is given.
		if (stdin.readbool("Keyword analysis", true, true)) {
			String kwfld = null;
			while (kwfld == null) {
				kwfld = stdin.readln("Keyword output field", "KEYWORDS");
				if (kwfld != null) {
					nlp.setKeywordField(kwfld); 
					nlp.setExtractKeywords(true);
					setKeywordField(kwfld);
				}
			}
		}
			
		if (stdin.readbool("Metadata analysis", true, true)) {
			// Tuple mapping works together with the name and value field pair passed to
			// setMetadataTupleFields below.
			nlp.setFieldMapping(TdbNlpInfo.FieldMappingType.Tuples);
			String tn = null, tv = null;
			
			while (tn == null) {
				tn = stdin.readln("Phrase field for category names", "META_NAME");
				if (tn == null)
					System.out.println("Please specify a phrase field!");
			}
			// The value field must differ from the name field, compared ignoring case, or the
			// prompt repeats.
			do {
				tv = stdin.readln("Phrase field for category values", "META_VALUE");
				if (tv != null && tv.equalsIgnoreCase(tn)) {
					System.out.println("Please specify a different phrase field!");
					tv = null;
				}
			} while (null == tv);
			nlp.setMetadataTupleFields(tn, tv);
			nlp.setExtractMetadata(true);
			// Registered so both metadata fields are printed after the commit.
			setMNameField(tn);
			setMValueField(tv);
		}
		
		// Store committed TRIP record on server. 
		rec.commit();
		
		// Commit succeeded.
		System.out.println();
		System.out.println("Document successfully stored in record #" + Integer.toString(rec.getRecordId()));
		
		// a convenient way to display analysis results is by 
		// adding the additional fields to a record template 
		// and retrieving an updated instance:
		if (m_allOutputFields.size() > 0) {
			// Adding the output fields to the template and calling get() refreshes the committed
			// record with its analysis results.
			for (String fieldname : m_allOutputFields)
				rec.addToTemplate(fieldname);
			
			rec.get();
			System.out.println("Analysis results are:");
			System.out.println("");
			
			TdbComponent h = rec.getHead();

			for (String fieldname : m_allOutputFields) {
				TdbField ofld = h.getField(fieldname);
				System.out.print(ofld.getName() + ": ");
				// Values are printed comma-separated; a field with no values prints only its name.
				for (int i = 0; i < ofld.getValueCount(); i++) {
					if (i > 0)
						System.out.print(", ");
					System.out.print(ofld.getValue(i));
				}
				System.out.println("");
				System.out.println("");
			}
		}
	}

	
	public static void main(String args[])
	{
		CofAnalyze program = null;
		
		try
		{
			program = new CofAnalyze();
			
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
			
			// setup up property output fields 
			if (stdin.readbool("Extract document properties", true, true))
			{
				// phrase field for property names
				while (pname == null)
					pname = stdin.readln("Phrase field for property names", "PROP_NAME");
				
				// The two property fields are only asked for when property extraction is chosen,
				// and both are always set, so the check in process passes.
				program.setPNameField(pname);
	
				// phrase field for property values
				while (pval == null)
					pval = stdin.readln("Phrase field for property values", "PROP_VALUE");
					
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

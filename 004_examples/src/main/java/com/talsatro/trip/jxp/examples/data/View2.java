package com.talsatro.trip.jxp.examples.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbFieldType;
import com.talsatro.trip.jxp.data.TdbFieldTemplate;
import com.talsatro.trip.jxp.data.TdbHighlightRendition;
import com.talsatro.trip.jxp.data.TdbRecord;
import com.talsatro.trip.jxp.data.TdbRecordSet;
import com.talsatro.trip.jxp.data.TdbRendition;
import com.talsatro.trip.jxp.data.TdbRenditionType;
import com.talsatro.trip.jxp.data.TdbStringField;
import com.talsatro.trip.jxp.data.TdbTextExtractionInfo;
import com.talsatro.trip.jxp.data.TdbTextField;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.logging.TdbConsoleLogger;
import com.talsatro.trip.jxp.session.TdbSession;

import java.io.FileInputStream;

/**
 * Example: Highlighting wrapping rendition using a record set.
 */

public class View2 {

	private TdbSession m_session;

	private String m_database = null;
	private String m_stringField = null;
	private String m_textField = null;
    private String m_pnameField = null;
    private String m_pvalueField = null;

	/**
	 * Creates a new session with a console activity log.
	 * 
	 * @throws TdbException
	 */
	public View2() throws TdbException {
		// The session and its console activity log are set up before any field names are read;
		// process() uses this session for every store and retrieval.
		m_session = SessionFactory.newInstance("**** TRIPview example ****", false);
		m_session.setActivityLog(new TdbConsoleLogger(true));
	}

	private void setDatabase(String db) {
		m_database = db;
	}

	private void setStringField(String sf) {
		m_stringField = sf;
	}

	private void setTextField(String tf) {
		m_textField = tf;
	}

	private void setPNameField(String pn) {
		m_pnameField = pn;
	}

	private void setPValueField(String pn) {
		m_pvalueField = pn;
	}
	
	/**
	 * Repeats store or retrieve rounds until brk is set, then logs out. An exception skips the
	 * logout and propagates to main.
	 */
	public void process() throws Exception {
		boolean brk = false;

		while (!brk) {
			TdbRecord rec = null;

			Console stdin = new Console();
			// -1 means no valid mode yet. Retrieval is refused without a string field because
			// every retrieval path reads that field.
			int mode = -1;
			while (mode == -1) {

				mode = stdin.readint("Mode (0 = store, 1 = retrieve)", 0, true);

				if (mode == 1 && 
					m_stringField == null) { // retrieval mode not permitted if no string field defined

					System.out.println("\nRetrieval mode is not permitted if you haven't specified a string field!\n");

					mode = -1;
				}
			}

			// Storage mode
			switch(mode) {
			// Store: the text field is always created. The binary copy field is set only if a
			// string field was given, and the property fields only when both names were given.
			case 0:
			{
				String name = null;
				while (null == name) {
					name = stdin.readln("File name", null);
				}
				// create new record object
				rec = new TdbRecord(m_session, m_database, false);
				// create the text field in the record's head
				TdbTextField fld = (TdbTextField) rec.getHead().createField(m_textField, TdbFieldType.TextField);
				// get a text extraction info for the field
				TdbTextExtractionInfo txi = fld.getTextExtractionInfo();
				// set binary copy field (if desired/possible)
				if (m_stringField != null)
					txi.setBinaryCopyField(m_stringField);
				// set property name and value fields (if desired)
				if (m_pnameField != null && m_pvalueField != null) {
					txi.setPropertyNameField(m_pnameField);
					txi.setPropertyValueField(m_pvalueField);
				}
				// set file name
				txi.setFileName(name);
				// set file stream for binary copy source
				txi.setStream(new FileInputStream(name));
				// set extraction flag
				txi.setExtractText(true);
				// call commit() on the record to commit changes to database...
				rec.commit();
			}
			break;

			// Retrieval mode
			case 1:
			{
				// Default record number is 1.
				int recnr = stdin.readint("Record #", 1, true);

				// A value above 2 leaves rtype null but still counts as rend > 0 below.
				int rend = stdin.readint("Rendition (0-none, 1-HTML, 2-MHT)", 0, true);

				// define hit highlighting attribute
				int hlight = stdin.readint("Highlighting (0-No, 1-Yes)", 0, true);

				// A search term is required only when highlighting is on, because it becomes part
				// of the record set query.
				String	strSearchTerm = null;
				if (hlight != 0) {
					while (null == strSearchTerm) {
						strSearchTerm = stdin.readln("Term to search for", null);
					}
				}

				Object o = null;
				TdbRenditionType rtype = null;

				// rtype stays null for rend 0; the field template path does not use it.
				if (rend == 1)
					rtype = TdbRenditionType.BasicHTML;
				else if (rend == 2)
					rtype = TdbRenditionType.MimeEncodedHtml;

				if (rend > 0 && hlight != 0) { // HTML rendition + highlighting -> use TdbHighlightRendition

					// Only the highlighting rendition also gets the text field.
					o = new TdbHighlightRendition(m_stringField, m_textField, rtype);

				} else if (rend > 0 && hlight == 0) { // HTML rendition without highlighting -> use TdbRendition
					
					o = new TdbRendition(m_stringField, rtype);

				} else if (rend == 0) { // no rendition -> just use field template
					
					o = new TdbFieldTemplate(m_stringField);

				} else {
					// Reached only for a negative rendition number, since every rend >= 0 is
					// handled above. This ends the outer loop.
					brk = true;
				}

				if (!brk) {
					// Without highlighting, the record is fetched directly by its id and no query
					// is run.
					if (0 == hlight) { // no highlighting -> no need to use record set
						
						// create record object
						rec = new TdbRecord(m_session, m_database, false);
						// set record ID
						rec.setRecordId(recnr);

						// add field template to record template
						rec.addToTemplate((TdbFieldTemplate)o);

						rec.get(); // get the record
					
					} else { // use record set with query "FIND R= <recnr> AND <searchterm>" and
						     // get it with highlighting rendition
						
						// create a record set
						TdbRecordSet rs = new TdbRecordSet(m_session);

						// set database
						rs.setDatabase(m_database);
						// now set query
						rs.setQuery("FIND R=" + Integer.toString(recnr) + " AND " + strSearchTerm);
						// set "from" position
						rs.setFrom(1);
						// set "to" position
						rs.setTo(1);
						// create coupled record
						TdbRecord tmplr = new TdbRecord(m_session, m_database, false);
						// add field template to record template
						tmplr.addToTemplate((TdbFieldTemplate)o);
						// give template to record set
						rs.setRetrievalTemplate(tmplr);
						// execute the query and get data using the template
						rs.get();

						// check if we have any records returned!
						if (rs.getQueryRecords() < 1) {
							// brk also ends the outer loop, so the program logs out after this
							// message.
							System.out.println("No match! Please try again.");
							brk = true;
						} else {
							// Index 0 is the one record fetched by the 1..1 range.
							rec = rs.recordAt(0);
						}
					} // <-- end hlight != 0
				} // end !brk

				// if we have a record, output the requested field
				if (rec != null) {
					String name = null;
					while (null == name) {
						name = stdin.readln("File name", null);
					}
					// The cast requires m_stringField to be a string field. It is non-null here
					// because the mode check forbids retrieval without it.
					TdbStringField str = (TdbStringField) rec.getHead().getField(m_stringField);
					str.copyToFile(name);
				}

			}
			break;

			// Any mode other than 0 or 1 ends the loop.
			default:
				brk = true;
			}
		}
		// log out of the session
		m_session.logout();
	}

	/**
	 * Program mainline
	 * 
	 * @param args command line arguments (unused)
	 */
	public static void main(String[] args) {
		try {
			// get a new instance of the sample that also creates a session
			View2 vw = new View2();

			String db = null;
			String txt = null;
			String pname = null;
			String pval = null;
			Console stdin = new Console();
			// Database and text field are mandatory. The prompts repeat until an answer is given.
			while(null == db) {
				db = stdin.readln("Database", null);
			}

			while(null == txt) {
				txt = stdin.readln("Text field", null);
			}

			vw.setDatabase(db);
			vw.setTextField(txt);
			// May be null; process() then refuses retrieval mode and skips the binary copy.
			vw.setStringField(stdin.readln("String field (optional)", null));
			pname = stdin.readln("Phrase field for property names (opt)", null);
			// A value field is required only once a name field is given, because process() sets
			// the property fields only as a pair.
			if (pname != null) {
				vw.setPNameField(pname);
				while (null == pval) {
					pval = stdin.readln("Phrase field for property values", null);
				}
				vw.setPValueField(pval);
			}

			vw.process();

		} catch (TdbException e) {
			String msg = e.getDebugMessage();
			System.out.println(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

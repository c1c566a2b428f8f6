package com.talsatro.trip.jxp.examples.data;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.data.TdbComponent;
import com.talsatro.trip.jxp.data.TdbField;
import com.talsatro.trip.jxp.data.TdbRecord;
import com.talsatro.trip.jxp.data.TdbRecordSet;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.session.TdbSession;

/**
 * Demonstrates how to retrieve a cluster of records using the TRIP Data API.
 */
public class ClusterSearch
{
	private TdbSession m_session;
	
	/**
	 * Default constructor. This version handles the setup processes
	 * of the example application, such as creating a new session.
	 */
	public ClusterSearch() throws TdbException
	{
		// create a new session
		m_session = SessionFactory.newInstance("**** Cluster search example ****", false);
	}

	/**
	 * Get a range of records from the database.
	 * @param qry Search operator, cluster search
	 * @param from 'from' value
	 * @param to 'to' value
	 * @param reversed true for reverse order
	 */
	public void getRecords(String qry, int from, int to, boolean reversed) 
		throws TdbException
	{
		// create a record set
		TdbRecordSet rs = new TdbRecordSet(m_session);
		
		// The cluster spans the ALICE and CARROLL databases, matching the message printed in main.
		rs.setDatabase("LEWIS=ALICE,CARROLL");

		// Set the search query for the cluster.
		rs.setQuery(qry);

		// Fill in the requested range of records which is to be
		// retrieved from the database.
		rs.setFrom(from);  
		// The range is passed on unchecked; main supplies 1 and 10 by default.
		rs.setTo(to); 
		
		// tell the system if you want records in default ascending order,
		// or in reverse
		rs.setRetrieveReversed(reversed);
		
		// Markup strings to modify field template behaviour and 
		// activate highlighting.
		TdbRecord tmpl = new TdbRecord(m_session);
		tmpl.addToTemplate("CHAPTNR");
		tmpl.addToTemplate("CHAPTER");
		tmpl.addToTemplate("PERSON");
		tmpl.addToTemplate("SPEAKER");
		tmpl.addToTemplate("TXT");
		tmpl.setTemplateMarkup(">>", "<<");
		// This will cause ">>" and "<<" to be inserted around those text 
		// occurrences in a result that match the search operator in the 
		// retrieval's query.

		rs.setRetrievalTemplate(tmpl);
		
		// Query, range, order and template are all set before this call so that this retrieval
		// uses them.
		rs.get();
		
		// Give feedback on what has been retrieved
		for (TdbRecord record : rs.records()) {
			System.out.println("\nRecord " + record.getRecordId() + "\n");
	
			// Main fields will be retrieved in the head component
			// of a record.
			for (TdbField field : record.getHead().fields()) {
				System.out.println(field.getName() + ": " + field.toString());
			}
	
			// If there are more components, or repetitive components, 
			// the following will display them.
			for (TdbComponent part : record.parts()) {
				System.out.println("\nPart " + part.getId());
				// display the fields
				for (TdbField field : part.fields()) {
					System.out.println(field.getName() + ": " + field.toString());
				}
			}
		}
		
		// Log out; the session cannot be used afterwards.
		m_session.logout();
	}
	
	/**
	 * One retrieval per run: getRecords logs the session out, so a ClusterSearch instance serves a
	 * single call.
	 */
	public static void main(String[] args) 
	{
		try {	
			ClusterSearch  rs;
			rs = new ClusterSearch();
			Console stdin = new Console();
			String qry = null;
			int from = 0;
			int to = 0;
			boolean rev = false;
	
			System.out.println("Using a CLUSTER over ALICE and CARROLL");
			// The query is optional and may stay null; it is handed to setQuery as is.
			qry = stdin.readln("Query (optional)", null);
			from = stdin.readint("From (1)", 1, true);
			to = stdin.readint("To (10)", 10, true);
			// Any nonzero answer selects reverse order.
			if (stdin.readint("Reverse retrieval? (1|0)", 0, true)  != 0)
				rev = true;
			
			rs.getRecords(qry, from, to, rev);
	    }
	    catch (TdbException e) {
	    	System.out.println(e.getDebugMessage());
	    }
	}
}

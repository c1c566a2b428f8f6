/*
 * Runs a menu-driven TRIP client that keeps several on-demand term lists open at the same time.
 * setup creates the TdbCclCommand with on-demand term lists enabled and a timeout of 0, and it
 * must run before process. Each call to process shows the menu and carries out one choice: run
 * CCL, list, read or release the stored term lists, toggle the on-demand feature, or set its
 * timeout. When execCcl receives an on-demand term list, it stores the list in termLists and gives
 * the command a fresh TdbTermList. The list numbers shown to the user are 1-based positions in
 * termLists.
 */
package com.talsatro.trip.jxp.examples.ccl;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.ccl.TdbCclCommand;
import com.talsatro.trip.jxp.ccl.TdbHistoryDetail;
import com.talsatro.trip.jxp.ccl.TdbKernelWindow;
import com.talsatro.trip.jxp.ccl.TdbTerm;
import com.talsatro.trip.jxp.ccl.TdbTermList;
import com.talsatro.trip.jxp.ccl.TdbTermTree;
import com.talsatro.trip.jxp.ccl.TdbTreeEntry;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.ArrayList;

public class TermLists {
	private TdbCclCommand m_command;
	private TdbSession m_session;
	/**
	 * On-demand term lists collected by execCcl, in creation order; position i is shown as list
	 * #i+1, and option 5 removes and closes entries.
	 */
	private ArrayList<TdbTermList> termLists = new ArrayList<TdbTermList>();

	public TermLists() throws TdbException {
		m_session = SessionFactory.newInstance(
				"**** Concurrent Term List Example ****", false);
	}

	public void setup() throws TdbException {

		System.out.println();
		System.out.println("Connected to TRIP " + m_session.getVersion());
		System.out.println();

		m_command = new TdbCclCommand(m_session);
		
		m_command.setUseOnDemandTermLists(true);
		// The timeout starts at 0 seconds; option 7 lets the user change it.
		m_command.setTermListTimeout(0);
	}

	final private static String spaces = "                                                      ";
	
	/**
	 * Returns a 1-based list number, or 0 when there are no lists, the input is null, not numeric,
	 * or out of range; for example, with three lists an answer of 4 prints an error and returns 0.
	 */
	private int selectTermList(Console stdin) throws TdbException {
		int listnr = 0;

		if (termLists.size() < 1) {
			System.out.println("There are no term lists available!");
		}
		else {		
			String cmd = stdin.readln("List  1 - " + Integer.toString(termLists.size()), "1", false);

			if (cmd != null) {
				try {
					listnr = Integer.parseInt(cmd);
				} 
				catch (NumberFormatException ignore) {
					listnr = 0;
				}			
	
				if (listnr < 1 || listnr > termLists.size()) {
					System.out.println("Invalid list number!");
					listnr = 0;
				}
			}
		}		

		return listnr;
	}
	
	public boolean process(Console stdin) throws TdbException {
		boolean finished = false;
		
		System.out.println();
		System.out.println("Please select:");
		System.out.println(" [1] Exit");
		System.out.println(" [2] Execute CCL command");
		System.out.println(" [3] Show available term lists");
		System.out.println(" [4] Retrieve term list values");
		System.out.println(" [5] Release a term list");
		System.out.println(" [6] " + (m_command.getUseOnDemandTermLists() ? "Disable" : "Enable") + " the on-demand term list feature");
		System.out.println(" [7] Set on-demand term list timeout");
		System.out.println();
		
		String cmd = null;
		
		int cmdnr = 0;
		
		// Repeats until the input parses to 1-7, with 2 as the default answer; a null or
		// non-numeric reply makes parseInt throw, which sets cmdnr to 0, clears cmd and prompts
		// again.
		do {
			if (cmd == null)
				cmd = stdin.readln("Select 1-7 ", "2", false);
			
			try {
				cmdnr = Integer.parseInt(cmd);
			} 
			catch (NumberFormatException ignore) {
				cmdnr = 0;
			}

			// ask again on an invalid selection
			if (cmdnr < 1 || cmdnr > 7)
				cmd = null;
		}
		while (cmdnr < 1 || cmdnr > 7);
			
		switch (cmdnr) {
		case 1:
			finished = true;
			break;
		
		case 2:
			cmd = stdin.readln("CCL> ", null, false);
			// execCcl returns true only on Abort, which ends main's loop.
			finished = execCcl(cmd);
			break;
		
		case 3:
			if (termLists.isEmpty())
				System.out.println("There are no term lists available!");

			for (int i = 0; i < termLists.size(); i++) {
				TdbTermList list = termLists.get(i);
				System.out.println("#" + Integer.toString(i+1) + "\t" + Integer.toString(list.size()) + " terms\t" + list.getCommand());
			}
			
			break;
			
		case 4:
			int listnr = selectTermList(stdin);
			
			if (listnr > 0) {
				TdbTermList list = termLists.get(listnr-1);
				
				// The list is checked again after iteration, so a list that stopped being valid
				// while its terms were read is also reported.
				if (!list.isValid())
					System.out.println("Term list #" + Integer.toString(listnr) + " is no longer valid!");
				else {								
					System.out.println("" + list.size() + " terms");
	
					int termnr = 1;
	
					for (TdbTerm term : list) {
						System.out.println("T=" + termnr++ + "\t<"
								+ term.getRecordCount() + ">\t" + term.getTerm());
					}
	
					if (!list.isValid())
						System.out.println("Term list #" + Integer.toString(listnr) + " is no longer valid!");
				}
			}
			break;
			
		case 5:
			listnr = selectTermList(stdin);
			
			if (listnr > 0) {
				TdbTermList list = termLists.get(listnr-1);
				// Removing the list shifts later lists down by one; for example, after releasing
				// #1 of three lists, the old #2 becomes #1. The list is closed after it leaves
				// termLists.
				termLists.remove(listnr-1);
				list.close();
			}
			break;
			
		case 6:
			// The new state is worked out before toggling so that the message can report it.
			boolean enable = !m_command.getUseOnDemandTermLists();

			m_command.setUseOnDemandTermLists(!m_command.getUseOnDemandTermLists());
		
			System.out.println("On-demand term lists are now " + (enable ? "enabled" : "disabled"));
			
			break;
			
		case 7:
			int seconds = m_command.getTermListTimeout();
			
			// The current timeout is offered as the default answer.
			seconds = stdin.readint("Timeout (seconds)", seconds, true);
			
			m_command.setTermListTimeout(seconds);
		}
		
		return finished;
	}

	/**
	 * Works like the plain interpreter, except that on-demand term lists are kept for the menu
	 * instead of being printed. It returns true only on Abort; a null command or a TdbException
	 * returns false.
	 */
	public boolean execCcl(String cmd) {
		boolean finished = false;

		if (null == cmd)
			return false;

		try {
			m_command.resetMessages();
			
			// This statement does the work!
			m_command.execDirect(cmd);
			
			for (String msg : m_command.messageList())
				System.out.println(msg);

			switch (m_command.getCommandType()) {
			case Abort:
				m_session.logout();
				finished = true;
				break;

			case HistoryReplace:
			case HistoryUpdate:
				for (TdbHistoryDetail detail : m_command.historyUpdates())
					System.out.println("Search " + detail.getSearchId() + ": "
							+ detail.getRecordCount()
							+ " records in database "
							+ m_command.getCurrentBase());

				String dym = m_command.getDidYouMean();
				if (dym.length() > 0)
					System.out.println("Did you mean: " + dym);
				break;

			case TermList:
				TdbTermList list = m_command.getTermList();

				// The command's list is moved into termLists and replaced with a new TdbTermList,
				// so each stored on-demand list remains a separate object that the menu can
				// number, read and release.
				if (list.isOnDemand()) {
					termLists.add(list);
					m_command.setTermList(new TdbTermList());
					
					System.out.println("On-demand term list #" + Integer.toString(termLists.size()) + " with " + Integer.toString(list.size()) + " terms created.");
				}
				else {								
					// Lists that are not on demand are printed at once, numbered from 1.
					int i = 1;
	
					System.out.println(Integer.toString(list.size()) + " terms");
	
					for (TdbTerm term : list)
						System.out.println("T=" + (i++) + "\t<"
								+ term.getRecordCount() + ">\t" + term.getTerm());
				}
				break;

			case TermTree:
				TdbTermTree tree = m_command.getTermTree();

				System.out.println("" + tree.getRootCount() + " main terms.\n");
				for (TdbTreeEntry entry : tree.roots())
					printThesTerm(entry, 0);
				break;

			case Output:
				TdbKernelWindow w = m_command.getAffectedWindow();

				System.out.println(w.toString());

				if (!w.isAtBottom())
					System.out.println("Type More to continue");
				break;

			default:
				break;
			}
		} catch (TdbException e) {
			System.out.println(e.getDebugMessage());
		}
		return finished;
	}
	
	/**
	 * Same recursive tree printer as the interpreter: two extra spaces per level, and indent must
	 * stay within the length of spaces.
	 */
	private void printThesTerm(TdbTreeEntry entry, int indent) {
		System.out.println(spaces.substring(0, indent) + entry.getName());
		for (TdbTreeEntry child : entry.children()) {
			printThesTerm(child, indent + 2);
		}
	}

	public static void main(String[] args) {
		try {
			TermLists app = new TermLists();

			Console stdin = new Console();
			
			boolean done = false;
		
			app.setup();

			while (!done)
				done = app.process(stdin);
		} 
		catch (TdbException e) {
			System.out.println(e.getDebugMessage());
		}
		catch (Exception x) {
			x.printStackTrace(System.out);
			
			Throwable cause = x.getCause();
			
			// Each nested cause is printed in turn until getCause returns null.
			while (cause != null) {
				System.out.println("CAUSED BY:");
				System.out.println(cause.toString());
				cause.printStackTrace(System.out);
				cause = cause.getCause();
			}
		}	
	}
}

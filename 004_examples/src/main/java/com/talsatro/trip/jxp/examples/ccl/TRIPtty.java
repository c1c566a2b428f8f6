/*
 * Runs an interactive CCL interpreter on a TRIP session. main opens the session, asks whether to
 * install a search comforter only when the session type is NET, calls setup, and then passes each
 * console line to ExecCcl until it reports an Abort. setup must run before ExecCcl, because it
 * creates the shared TdbCclCommand and attaches its term list, term tree and the Show, Expand and
 * SysInfo kernel windows. ExecCcl runs one command, prints its messages, and then prints a result
 * chosen by the command type: search counts, a numbered term list, an indented thesaurus tree or a
 * kernel window page.
 */
package com.talsatro.trip.jxp.examples.ccl;

import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.ccl.TdbCclCommand;
import com.talsatro.trip.jxp.ccl.TdbHistoryDetail;
import com.talsatro.trip.jxp.ccl.TdbKernelWindow;
import com.talsatro.trip.jxp.ccl.TdbKernelWindowType;
import com.talsatro.trip.jxp.ccl.TdbTerm;
import com.talsatro.trip.jxp.ccl.TdbTermList;
import com.talsatro.trip.jxp.ccl.TdbTermTree;
import com.talsatro.trip.jxp.ccl.TdbTreeEntry;
import com.talsatro.trip.jxp.examples.util.Console;
import com.talsatro.trip.jxp.examples.util.SessionFactory;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbNotificationType;
import com.talsatro.trip.jxp.session.TdbSession;

public class TRIPtty {
	private TdbCclCommand m_command;
	private TdbSession m_session;
	private ConsoleComforter m_comforter;

	public TRIPtty() throws TdbException {
		m_session = SessionFactory.newInstance(
				"**** Example CCL Interpreter Using TdbCclCommand ****", false);
	}

	/**
	 * A failure to install the comforter is reported on the console and not rethrown, so setup
	 * still completes and the interpreter runs without progress messages.
	 */
	public void setup(boolean useComforter) throws TdbException {

		System.out.println();
		System.out.println("Connected to TRIP " + m_session.getVersion()
				+ " using the " + m_session.getCharacterSet() + " ["
				+ m_session.getCharacterSetName() + "] character set.");
		System.out.println();

		m_command = new TdbCclCommand(m_session);
		m_command.setTermList(new TdbTermList());
		m_command.setTermTree(new TdbTermTree());

		m_command.mapKernelWindow(new TdbKernelWindow(m_session,
				TdbKernelWindowType.Show));
		m_command.mapKernelWindow(new TdbKernelWindow(m_session,
				TdbKernelWindowType.Expand));
		m_command.mapKernelWindow(new TdbKernelWindow(m_session,
				TdbKernelWindowType.SysInfo));

		if (useComforter) {
			m_comforter = new ConsoleComforter(m_session);
			try {
				m_session.setNotificationSink(m_comforter);
				m_session
						.enableNotification(TdbNotificationType.COMFORTER, 4);
			} catch (TdbException x) {
				System.out
						.println("WARNING: Unable to install a comforter.");
				System.out.println("  CAUSE: " + x.getMessage());
				System.out.println();
			}
		}
	}

	final private static String spaces = "                                                      ";

	/**
	 * Prints an entry and then its children recursively, adding two spaces of indent per level, so
	 * a grandchild starts at column 4; indent must stay within the length of spaces for substring
	 * to succeed.
	 */
	private void printThesTerm(TdbTreeEntry entry, int indent) {
		System.out.println(spaces.substring(0, indent) + entry.getName());
		for (TdbTreeEntry child : entry.children()) {
			printThesTerm(child, indent + 2);
		}
	}

	/**
	 * Returns true only when the command type is Abort, after logging out; a null command returns
	 * false without executing, and a TdbException is printed and also yields false, so the
	 * caller's loop keeps reading.
	 */
	public boolean ExecCcl(String cmd) {
		boolean finished = false;

		if (null == cmd)
			return false;

		try {
			// Resetting the alternation makes the first progress message of each command print
			// without "Still ".
			if(m_comforter != null)
				m_comforter.reset();
			
			// Clearing first means messageList holds only the output of the command that is about
			// to run.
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

				// An empty suggestion string means there is nothing to offer, so the line is
				// printed only when its length is above zero.
				String dym = m_command.getDidYouMean();
				if (dym.length() > 0)
					System.out.println("Did you mean: " + dym);
				break;

			case TermList:
				TdbTermList list = m_command.getTermList();
				// Terms are numbered from 1 in iteration order; for example, the third term prints
				// as "T=3".
				int i = 1;

				System.out.println("" + list.size() + " terms");

				for (TdbTerm term : list)
					System.out.println("T=" + (i++) + "\t<"
							+ term.getRecordCount() + ">\t" + term.getTerm());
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

				// When the window is not at its bottom, more output remains, and the user is told
				// to issue More to page on.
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
	
	public TdbSession getSession() {
		return m_session;
	}

	public static void main(String[] args) {
		try {
			TRIPtty tty = new TRIPtty();
			Console stdin = new Console();
			boolean done = false;
			int usecmf = 0;
			
			// The comforter is offered only for NET sessions, with 0 (no) as the default answer;
			// other session types always set up without one.
			if (tty.getSession().getSessionType() == TdbInterfaceType.NET)
				usecmf = stdin.readint("Install a search comforter (0-No, 1-Yes)", 0, true);
			
			tty.setup(usecmf != 0);

			while (!done)
				done = tty.ExecCcl(stdin.readln("* ", null, false));
		} catch (TdbException e) {
			System.out.println(e.getDebugMessage());
		}
	}

}

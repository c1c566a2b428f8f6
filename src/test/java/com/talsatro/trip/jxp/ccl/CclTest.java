/*
 * Runs CCL commands against the server started by StandIn; each test logs in as the system manager
 * and logs out at the end. One test drives searches and result windows through TdbSearch. Another
 * uses TdbCclCommand directly to check comforter notifications, on-demand term lists and the
 * exception raised for a syntax error. The last repeats a term list over a web session.
 */
package com.talsatro.trip.jxp.ccl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatro.trip.jxp.StandIn;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.data.TdbSearch;
import com.talsatro.trip.jxp.data.TdbSearchSet;
import com.talsatro.trip.jxp.session.TdbNotificationSink;
import com.talsatro.trip.jxp.session.TdbNotificationType;
import com.talsatro.trip.jxp.session.TdbSession;
import com.talsatro.trip.jxp.session.TdbWebSession;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Find;

/** CCL as Search, TRIPtty and TermLists send it. */
class CclTest
{
	@Test
	void searchFindsAndShowsRecords() throws Exception
	{
		TdbSession session = StandIn.login();
		TdbSearch search = new TdbSearch(session);
		// BASE must come first so that FIND searches the ALICE database.
		search.execute("BASE ALICE");
		search.execute("FIND RABBIT");
		TdbSearchSet set = search.getLastSearchSet();
		assertEquals(TdbCclCommandType.HistoryUpdate, search.getCommandType());
		assertEquals(3, set.getRecordCount());
		// The hit count is larger than the record count because one record can hold several hits.
		assertEquals(8, set.getHitCount());
		search.execute("SHOW");
		TdbKernelWindow w = search.getAffectedWindow();
		assertEquals(TdbKernelWindowType.Show, w.getType());
		// The two strings mark the start and end of each hit, so the found term appears as
		// >>RABBIT<<.
		assertTrue(w.toFormattedString(">>", "<<", "\n").contains("CHAPTER: DOWN THE >>RABBIT<<-HOLE"));
		assertTrue(!w.isAtBottom());
		search.execute("MORE");
		assertTrue(search.getAffectedWindow().isAtBottom());
		assertTrue(w.toString().contains("Record 3 of 3 in ALICE"));
		// S= reuses the rabbit set by its id. Excluding the White Rabbit is expected to leave no
		// record, so all three records must name that person.
		search.execute("FIND S=" + set.getSearchId() + " NOT PERSON='WHITE RABBIT'");
		assertEquals(0, search.getLastSearchSet().getRecordCount());
		search.close();
		session.logout();
	}

	@Test
	void commandWithComforterTermListAndSyntaxError() throws Exception
	{
		TdbSession session = StandIn.login();
		List<String> comforts = new ArrayList<>();
		// The sink collects each comforter message sent while the following commands run.
		session.setNotificationSink(new TdbNotificationSink(session)
		{
			@Override
			public boolean onSearchComforter(String msg)
			{
				comforts.add(msg);
				return true;
			}
		});
		session.enableNotification(TdbNotificationType.COMFORTER, 4);
		TdbCclCommand cmd = new TdbCclCommand(session);
		cmd.setUseOnDemandTermLists(true);
		cmd.execDirect("BASE ALICE");
		cmd.execDirect("FIND PERSON='WHITE KING'");
		TdbHistoryDetail d = cmd.historyUpdates().get(0);
		assertEquals(1, d.getRecordCount());
		// Exactly one comforter message is expected for the one FIND.
		assertEquals(List.of("Searching ALICE for PERSON='WHITE KING'"), comforts);

		cmd.execDirect("DISPLAY QUEEN#");
		TdbTermList list = cmd.getTermList();
		List<String> terms = new ArrayList<>();
		for (TdbTerm t : list)
			terms.add(t.getTerm() + "=" + t.getRecordCount());
		// QUEEN# is expected to list both QUEEN and QUEEN OF HEARTS, each with its record count.
		assertEquals(List.of("QUEEN=2", "QUEEN OF HEARTS=2"), terms);
		assertEquals("DISPLAY QUEEN#", list.getCommand());
		list.close();

		// The unclosed parenthesis must surface as a TdbException that carries the server's CCL
		// error code and message.
		TdbException e = assertThrows(TdbException.class, () -> cmd.execDirect("FIND (QUEEN AND"));
		assertEquals(Find.RC_CCL, e.getCode());
		assertTrue(e.getMessage().contains("CCL syntax error"), e.getMessage());
		session.logout();
	}

	/** A web session learns the server's version at login, so on-demand term lists are allowed. */
	@Test
	void onDemandTermListOverWeb() throws Exception
	{
		// Logs in through the server's HTTP port instead of the net port that StandIn.login()
		// uses.
		TdbSession session = StandIn.login(new TdbWebSession("localhost", StandIn.server().httpPort()), StandIn.MANAGER, StandIn.PASSWORD);
		TdbCclCommand cmd = new TdbCclCommand(session);
		cmd.setUseOnDemandTermLists(true);
		cmd.execDirect("BASE ALICE");
		cmd.execDirect("DISPLAY QUEEN#");
		assertEquals("QUEEN", cmd.getTermList().iterator().next().getTerm());
		session.logout();
	}
}

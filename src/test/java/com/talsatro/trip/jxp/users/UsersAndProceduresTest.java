/*
 * Tests users, groups and stored procedures, each test logging in as the manager and deleting what
 * it created. Users are created, joined to groups, exported and imported, renamed, copied and
 * given a new manager; a user without manager rights is refused when creating users or groups.
 * Procedures are saved from a search, listed under their owner, run with FIND SAVE, stored by put,
 * exported and imported, renamed, copied and deleted.
 */
package com.talsatro.trip.jxp.users;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatro.trip.jxp.StandIn;
import com.talsatro.trip.jxp.TdbControlObject;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.control.TdbProcedureList;
import com.talsatro.trip.jxp.data.TdbSearch;
import com.talsatro.trip.jxp.session.TdbSession;

import java.io.File;
import java.nio.file.Path;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Users, groups and stored procedures, as UsersAndGroups and SearchProcedure use them. */
class UsersAndProceduresTest
{
	@Test
	void userInGroupSavesListsRunsAndDeletesAProcedure() throws Exception
	{
		TdbSession mgr = StandIn.login();
		new TdbUser(mgr).create("JXPUSER", "secret");
		TdbGroup group = new TdbGroup(mgr);
		group.create("JXPGROUP");
		assertTrue(group.getControlObject().isGroup());
		// The membership lets JXPUSER save a procedure owned by JXPGROUP below.
		group.add("JXPUSER", "JXPGROUP");

		TdbSession s = StandIn.login(StandIn.net(false), "JXPUSER", "secret");
		TdbSearch search = new TdbSearch(s);
		search.execute("BASE ALICE");
		search.execute("FIND QUEEN");
		// Hit count of FIND QUEEN, compared later with the count the saved procedure gives.
		int hits = search.getLastSearchSet().getRecordCount();
		// Saves the search under the group as QUEENS with its comment.
		new TdbProcedure(s).saveSearch(0, "JXPGROUP", "QUEENS", "Queen search");
		TdbControlObject listed = new TdbProcedureList(s, "JXPGROUP").get(0);
		// Owner, name and comment are joined so one assertion checks all three.
		assertEquals("JXPGROUP.QUEENS Queen search", listed.getOwnerName() + "." + listed.getName() + " " + listed.getComment());
		// Running the saved procedure must reproduce the same hit count.
		search.execute("FIND SAVE QUEENS");
		// A zero count would make the equality below prove nothing.
		assertTrue(hits > 0);
		assertEquals(hits, search.getLastSearchSet().getRecordCount());
		new TdbProcedure(s).delete("JXPGROUP", "QUEENS");
		assertEquals(0, new TdbProcedureList(s, "JXPGROUP").size());
		s.logout();

		group.remove("JXPUSER", "JXPGROUP");
		group.delete("JXPGROUP");
		new TdbUser(mgr).delete("JXPUSER");
		// Once the user is deleted, its login is refused.
		assertThrows(TdbException.class, () -> StandIn.login(StandIn.net(false), "JXPUSER", "secret"));
		mgr.logout();
	}

	@Test
	void userWithoutManagerRightsIsRefused() throws Exception
	{
		TdbSession mgr = StandIn.login();
		new TdbUser(mgr).create("PLAIN", "pw");
		TdbSession s = StandIn.login(StandIn.net(false), "PLAIN", "pw");
		assertThrows(TdbException.class, () -> new TdbUser(s).create("OTHER", "pw"));
		assertThrows(TdbException.class, () -> new TdbGroup(s).create("OTHERS"));
		TdbUser self = new TdbUser(s);
		self.get();
		// Setting this flag on the user's own record does not grant manager rights: isManager
		// stays false after put.
		self.setIsUM(true);
		self.setRealName("Plain User");
		self.put();
		assertEquals("Plain User", self.getControlObject().getRealName());
		assertTrue(!self.getControlObject().isManager());
		s.logout();
		new TdbUser(mgr).delete("PLAIN");
		mgr.logout();
	}

	@Test
	void exportedUserImportsUnderANewName(@TempDir Path dir) throws Exception
	{
		TdbSession mgr = StandIn.login();
		TdbUser u = new TdbUser(mgr);
		u.setRealName("Alice Liddell");
		u.setDateform(mgr.dateforms().indexOf("MM-DD-YYYY")); // as UsersAndGroups: list position less one
		u.create("ALICE1", "pw");
		String file = new File(dir.toFile(), "alice.xml").getPath();
		u.export(file, "ALICE1", true);
		new TdbUser(mgr).importUser(file, "ALICE2", "pw2");
		TdbUser copy = new TdbUser(mgr);
		copy.get("ALICE2");
		assertEquals("Alice Liddell", copy.getRealName());
		// The date form index survives export and import and still names MM-DD-YYYY.
		assertEquals("MM-DD-YYYY", mgr.getDateform(copy.getDateform()));
		TdbSession alice = StandIn.login(StandIn.net(false), "ALICE2", "pw2");
		// The imported user's session formats dates month first, as the exported form says.
		assertEquals("05-16-2001", alice.getCurrentDateform().formatDate(new GregorianCalendar(2001, 4, 16).getTime()));
		alice.logout();
		new TdbUser(mgr).delete("ALICE1");
		new TdbUser(mgr).delete("ALICE2");
		mgr.logout();
	}

	@Test
	void userChangesHisPasswordIsRenamedCopiedAndGetsANewManager() throws Exception
	{
		TdbSession mgr = StandIn.login();
		new TdbUser(mgr).create("PWUSER", "old");
		TdbGroup group = new TdbGroup(mgr);
		group.create("PWGROUP");
		group.add("PWUSER", "PWGROUP");
		TdbSession s = StandIn.login(StandIn.net(false), "PWUSER", "old");
		TdbUser self = new TdbUser(s);
		self.get();
		// A wrong old password is refused and changes nothing, so the old password still works in
		// the next call.
		assertThrows(TdbException.class, () -> self.changePassword("wrong", "new"));
		self.changePassword("old", "new");
		s.logout();
		// After the change only the new password logs in.
		assertThrows(TdbException.class, () -> StandIn.login(StandIn.net(false), "PWUSER", "old"));
		StandIn.login(StandIn.net(false), "PWUSER", "new").logout();

		TdbUser u = new TdbUser(mgr);
		u.get("PWUSER");
		// Renaming keeps u bound to the user, so later calls on u act on PWUSER2.
		u.rename("PWUSER2");
		assertEquals("PWUSER2", u.getControlObject().getName());
		u.resetPassword("reset");
		StandIn.login(StandIn.net(false), "PWUSER2", "reset").logout();
		TdbControlObject copy = new TdbControlObject();
		// The new user's control object is filled into copy, which is then read for its name.
		u.copy("PWUSER3", "pw3", true, copy);
		assertEquals("PWUSER3", copy.getName());
		StandIn.login(StandIn.net(false), "PWUSER3", "pw3").logout();
		group.remove("PWUSER2", "PWGROUP"); // refused unless the renamed user is still a member
		group.remove("PWUSER3", "PWGROUP");
		u.changeMgr("PWUSER3", StandIn.MANAGER, "PWUSER2");
		u.setRealName("Renamed");
		u.put();
		// After put the owner must be PWUSER3, so put must not undo the manager change.
		assertEquals("PWUSER3", u.getControlObject().getOwnerName());
		group.delete("PWGROUP");
		// Deletes the user u holds, PWUSER2, without naming it.
		u.delete();
		new TdbUser(mgr).delete("PWUSER3");
		mgr.logout();
	}

	@Test
	void newProcedureIsStoredThenUpdatedByPut() throws Exception
	{
		TdbSession mgr = StandIn.login();
		TdbProcedure p = new TdbProcedure(mgr);
		p.setName("KINGS");
		p.setContent(List.of("FIND KING"));
		// The first put on a procedure never read stores it as new; the second put updates it.
		p.put();
		p.setContent(List.of("BASE ALICE", "FIND KING"));
		p.put();
		TdbProcedure read = new TdbProcedure(mgr);
		read.get(StandIn.MANAGER, "KINGS");
		assertEquals(List.of("BASE ALICE", "FIND KING"), read.content());
		read.delete();
		mgr.logout();
	}

	@Test
	void procedureExportedDeletedImportedRenamedAndCopied(@TempDir Path dir) throws Exception
	{
		TdbSession mgr = StandIn.login();
		TdbProcedure p = new TdbProcedure(mgr);
		p.setContent(List.of("BASE ALICE", "FIND QUEEN"));
		p.create(StandIn.MANAGER, "QUEENS", "Queen search");
		String file = new File(dir.toFile(), "queens.xml").getPath();
		p.export(file);
		// Deleting first lets the import recreate QUEENS under the same name.
		p.delete();
		TdbProcedure back = new TdbProcedure(mgr);
		back.importProcedure(file, StandIn.MANAGER, "QUEENS");
		// Importing again under a name that now exists fails.
		assertThrows(TdbException.class, () -> new TdbProcedure(mgr).importProcedure(file, StandIn.MANAGER, "QUEENS"));
		back.rename("ROYALS");
		TdbProcedure read = new TdbProcedure(mgr);
		read.get(StandIn.MANAGER, "ROYALS");
		assertEquals(List.of("BASE ALICE", "FIND QUEEN"), read.content());
		assertEquals("Queen search", read.getComment());
		TdbControlObject copy = new TdbControlObject();
		// A null owner keeps the procedure's own owner, as the next assertion expects.
		read.copy(null, "ROYALS2", copy);
		assertEquals(StandIn.MANAGER + ".ROYALS2", copy.getOwnerName() + "." + copy.getName());
		// The manager's list must hold just ROYALS and ROYALS2 at this point.
		assertEquals(2, new TdbProcedureList(mgr, StandIn.MANAGER).size());
		read.delete();
		// Deleting by owner and name removes the copy, which read does not hold.
		read.delete(StandIn.MANAGER, "ROYALS2");
		mgr.logout();
	}
}

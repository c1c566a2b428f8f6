/*
 * Stores a user's rights on ALICE as the manager and reads them back in that user's own session.
 * It checks that rights for a database with nothing stored read back as None, that the user cannot
 * store rights, that clear() resets them, and that an unknown field number is refused. The user is
 * created first and deleted last, and the manager's session stays open throughout.
 */
package com.talsatro.trip.jxp.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talsatro.trip.jxp.StandIn;
import com.talsatro.trip.jxp.TdbAccessRights;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.session.TdbSession;
import com.talsatro.trip.jxp.users.TdbUser;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Database access rights of a user, set by the manager and read back. */
class TdbDatabaseAccessTest
{
	@Test
	void rightsAreStoredPerDatabaseAndUser() throws Exception
	{
		TdbSession mgr = StandIn.login();
		new TdbUser(mgr).create("READER", "pw");
		TdbDatabaseAccess acc = new TdbDatabaseAccess(mgr);
		acc.setReadAccess(TdbAccessRights.Selected);
		// Field numbers follow design numbering, which starts at 1.
		acc.setReadFields(List.of(1, 3));
		acc.setReadScope("CHAPTNR=1");
		acc.setWriteAccess(TdbAccessRights.None);
		acc.put("ALICE", "READER");

		TdbSession s = StandIn.login(StandIn.net(false), "READER", "pw");
		TdbDatabaseAccess back = new TdbDatabaseAccess(s);
		back.get("ALICE", "READER");
		assertEquals(TdbAccessRights.Selected, back.getReadAccess());
		assertEquals(List.of(1, 3), back.readFields());
		assertEquals("CHAPTNR=1", back.getReadScope());
		assertEquals(TdbAccessRights.None, back.getWriteAccess());
		// No rights were stored for CARROLL, and they read back as None.
		back.get("CARROLL", "READER");
		assertEquals(TdbAccessRights.None, back.getReadAccess());
		back.setWriteAccess(TdbAccessRights.All);
		// The same put that the manager made succeeds fails when READER makes it.
		assertThrows(TdbException.class, () -> back.put("ALICE", "READER"));
		s.logout();

		TdbDatabaseAccess reset = new TdbDatabaseAccess(mgr);
		reset.get("ALICE", "READER");
		// clear() followed by put resets the stored rights, so read access comes back as None.
		reset.clear();
		reset.put("ALICE", "READER");
		reset.get("ALICE", "READER");
		assertEquals(TdbAccessRights.None, reset.getReadAccess());

		// acc still holds the settings stored earlier. Only the field list changes, to a number
		// ALICE does not have, and the put is refused.
		acc.setReadFields(List.of(99));
		assertThrows(TdbException.class, () -> acc.put("ALICE", "READER"));
		new TdbUser(mgr).delete("READER");
		mgr.logout();
	}
}

/*
 * Drives the grid administration classes through a session authenticated as the manager. One test
 * stores a host, a replica set and a cluster, renames the replica set, and reads them back,
 * including the publications a host derives from cluster membership; it then changes the system
 * properties and rereads them. The other test expects a cluster member on an unregistered host to
 * be refused at put.
 */
package com.talsatro.trip.jxp.grid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatro.trip.jxp.StandIn;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.session.TdbGridSession;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.List;

import org.junit.jupiter.api.Test;

class TdbGridAdminTest
{
	private static TdbSession grid() throws Exception
	{
		// Each call builds and authenticates a new session against the HTTP port of
		// StandIn.server().
		TdbSession s = new TdbGridSession("localhost", StandIn.server().httpPort());
		s.authenticate(StandIn.MANAGER, StandIn.PASSWORD);
		return s;
	}

	@Test
	void hostClusterReplicaSetAndProperties() throws Exception
	{
		TdbSession s = grid();
		TdbGridHost host = new TdbGridHost(s, "db1.example");
		host.setIniFile("/etc/trip.ini");
		host.setPort(23457);
		host.setTimeout(30);
		host.put();

		TdbGridReplicaSet reps = new TdbGridReplicaSet(s);
		reps.create("MIRRORS", "two copies");
		reps.add(new TdbGridReplicaSetMember("db1.example", "CARROLL"));
		reps.put();
		TdbGridCluster cluster = new TdbGridCluster(s);
		cluster.create("BOOKS", "");
		cluster.add(new TdbGridClusterMember("db1.example", "ALICE"));
		cluster.add(new TdbGridClusterMember("MIRRORS"));
		cluster.put();
		// The rename comes after the cluster is stored, so the read below checks that the
		// cluster's replica member follows the new name COPIES.
		reps.rename("COPIES");

		TdbGridCluster read = new TdbGridCluster(s);
		read.setName("BOOKS");
		// Reading twice and still expecting exactly two members checks that a repeated get
		// replaces the member list rather than appending to it.
		read.get();
		read.get();
		assertEquals(List.of(new TdbGridClusterMember("db1.example", "ALICE"), new TdbGridClusterMember("COPIES")), read.members());
		TdbGridHost back = new TdbGridHost(s, "db1.example");
		back.get();
		back.get();
		assertEquals(30, back.getTimeout());
		// ALICE comes from the cluster's physical member, and CARROLL is reached through the
		// replica set now named COPIES.
		assertEquals(List.of("ALICE", "CARROLL"), back.publications().stream().map(TdbGridHostPublication::getDatabase).toList());
		back.add(new TdbGridHostPublication("CARROLL", "BOOKS"));
		back.put();
		read.get();
		// Publishing CARROLL to BOOKS from the host's side adds it to the cluster as a third,
		// physical member.
		assertEquals(new TdbGridClusterMember("db1.example", "CARROLL"), read.members().get(2));

		TdbGridSysProps props = new TdbGridSysProps(s);
		props.get();
		assertFalse(props.getUseDebugMessages());
		props.setUseDebugMessages(true);
		props.setAnonymousUser("GUEST");
		props.put();
		TdbGridSysProps again = new TdbGridSysProps(s);
		again.get();
		assertTrue(again.getUseDebugMessages());
		assertEquals("GUEST", again.getAnonymousUser());
	}

	@Test
	void clusterMemberOnUnknownHostIsRefused() throws Exception
	{
		TdbGridCluster cluster = new TdbGridCluster(grid());
		cluster.create("NOWHERE", "");
		cluster.add(new TdbGridClusterMember("unknown.example", "ALICE"));
		assertThrows(TdbException.class, cluster::put);
	}
}

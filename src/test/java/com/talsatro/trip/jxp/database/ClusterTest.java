/*
 * Runs cluster administration and reading. It creates JXPLEWIS, adds ALICE and CARROLL, finds it
 * among the clusters of TdbDatabaseList, then reads its members, member designs and common fields.
 * Finally it removes ALICE and rereads the cluster. Each member is added through a fresh design
 * that is read, changed and put back, so every put keeps the members stored before. The second
 * test expects an unknown cluster to fail on get, and an unknown member to fail only on put with
 * RC_NO_DATABASE.
 */
package com.talsatro.trip.jxp.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatro.trip.jxp.StandIn;
import com.talsatro.trip.jxp.TdbControlObject;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.control.TdbDatabaseList;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Data;

/** ClusterAdm (create, add, list, remove) then ShowCluster (its four options). */
class ClusterTest
{
	/**
	 * Keeps iteration order, so comparisons with List.of also check the order of members.
	 */
	private static List<String> names(Iterable<TdbControlObject> objects)
	{
		List<String> out = new ArrayList<>();
		for (TdbControlObject o : objects)
			out.add(o.getName());
		return out;
	}

	@Test
	void clusterAdmThenShowCluster() throws Exception
	{
		TdbSession session = StandIn.login();
		// Putting a new design under a name creates the cluster empty, before any member is added.
		new TdbDatabaseClusterDesign(session).put("JXPLEWIS");
		for (String member : new String[] { "ALICE", "CARROLL" }) {
			TdbDatabaseClusterDesign cluster = new TdbDatabaseClusterDesign(session);
			cluster.get("JXPLEWIS");
			cluster.add(member);
			cluster.put();
		}
		List<String> clusters = new ArrayList<>();
		for (TdbControlObject o : new TdbDatabaseList(session))
			if (o.isCluster())
				clusters.add(o.getName());
		// The list of clusters found is passed as the failure message, so a failing run shows what
		// was listed.
		assertTrue(clusters.contains("JXPLEWIS"), clusters.toString());

		TdbDatabaseClusterDesign shown = new TdbDatabaseClusterDesign(session);
		shown.get("JXPLEWIS");
		assertEquals(List.of("ALICE", "CARROLL"), names(shown.members()));
		assertTrue(shown.members().get(0).isDatabase());
		// members() gives control objects carrying record counts: 6 for ALICE. getMemberDesigns
		// gives full designs: 4 records for the second, CARROLL.
		assertEquals(6, shown.members().get(0).getDatabaseRecordCount());
		List<TdbDatabaseDesign> designs = new TdbDatabaseClusterDesign(session).getMemberDesigns("JXPLEWIS");
		assertEquals(2, designs.size());
		assertEquals(4, designs.get(1).getRecordCount());
		List<String> common = new ArrayList<>();
		for (TdbFieldDesign f : new TdbDatabaseClusterDesign(session).getCommonFields("JXPLEWIS"))
			common.add(f.getName());
		// The common fields come back in this order, and the comparison checks that order too.
		assertEquals(List.of("CHAPTNR", "CHAPTER", "PERSON", "SPEAKER", "TXT"), common);

		// The removal is made on the object read earlier and stored by put() without a name. A
		// fresh read then confirms only CARROLL remains.
		shown.remove("ALICE");
		shown.put();
		TdbDatabaseClusterDesign again = new TdbDatabaseClusterDesign(session);
		again.get("JXPLEWIS");
		assertEquals(List.of("CARROLL"), names(again.members()));
		session.logout();
	}

	@Test
	void unknownClusterAndMemberAreRefused() throws Exception
	{
		TdbSession session = StandIn.login();
		assertThrows(TdbException.class, () -> new TdbDatabaseClusterDesign(session).get("NOSUCHCLUSTER"));
		TdbDatabaseClusterDesign c = new TdbDatabaseClusterDesign(session);
		// add accepts an unknown name. The refusal comes only when put checks it.
		c.add("NOSUCHBASE");
		TdbException e = assertThrows(TdbException.class, () -> c.put("JXPBAD"));
		assertEquals(Data.RC_NO_DATABASE, e.getCode());
		session.logout();
	}
}

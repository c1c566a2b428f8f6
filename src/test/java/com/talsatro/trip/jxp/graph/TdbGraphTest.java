/*
 * Builds a small directed graph in a new graph database: vertices a, b and c, with KNOWS edges a→b
 * weighing 1, b→c weighing 1.5 and a→c weighing 5. It then queries the graph set for neighbours,
 * all paths, the shortest path and a transitive edge set. Vertex queries take search set ids, so
 * each vertex is first found by record id. Edges are committed, the graph is closed and a new
 * TdbGraph is opened before any query runs.
 */
package com.talsatro.trip.jxp.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talsatro.trip.jxp.StandIn;
import com.talsatro.trip.jxp.data.TdbGraphRecord;
import com.talsatro.trip.jxp.data.TdbRecord;
import com.talsatro.trip.jxp.data.TdbRecordSet;
import com.talsatro.trip.jxp.data.TdbSearch;
import com.talsatro.trip.jxp.data.TdbSearchSet;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TdbGraphTest
{
	/**
	 * Relation list passed to the path queries, limiting them to KNOWS edges.
	 */
	private static final String[] KNOWS = { "KNOWS" };

	private static List<Integer> ids(TdbSearchSet set) throws Exception
	{
		List<Integer> ids = new ArrayList<Integer>();
		for (TdbRecord r : set)
			ids.add(r.getRecordId());
		return ids;
	}

	/**
	 * The weight is set before commit, so the stored edge carries it.
	 */
	private static void edge(TdbGraph g, int from, int to, double weight) throws Exception
	{
		TdbGraphRecord e = g.createEdge("KNOWS", from, to, false);
		e.setWeight(weight);
		e.commit();
	}

	@Test
	void pathsShortestPathAndTransitiveSet() throws Exception
	{
		TdbSession s = StandIn.login();
		TdbDatabaseDesign db = new TdbDatabaseDesign(s);
		// The graph flag is set before put, so PEOPLE is created as a graph database.
		db.setGraph(true);
		db.put("PEOPLE");

		TdbGraph g = new TdbGraph(s, "PEOPLE");
		int a = g.createVertex("Alice", "ALICE", 1, "", true).getRecordId();
		int b = g.createVertex("Bill", null, 0, null, true).getRecordId();
		int c = g.createVertex("Cat", null, 0, null, true).getRecordId();
		edge(g, a, b, 1);
		edge(g, b, c, 1.5);
		edge(g, a, c, 5);
		g.close();
		g = new TdbGraph(s, "PEOPLE"); // its graph set holds the edges now stored

		TdbSearch search = new TdbSearch(s);
		search.execute("BASE PEOPLE");
		// Each search set holds one vertex, found as "R=<id>". Its set id is what the graph set
		// calls take.
		search.execute("FIND R=" + a);
		int fromA = search.getLastSearchSet().getSearchId();
		search.execute("FIND R=" + c);
		int toC = search.getLastSearchSet().getSearchId();

		// Following KNOWS from a reaches b and c, in that order.
		assertEquals(List.of(b, c), ids(g.getGraphSet().source(fromA).follow("KNOWS", 0).resolveTargets()));
		// Two paths lead from a to c: a→b→c and the direct edge a→c.
		assertEquals(2, g.getGraphSet().findPaths(fromA, KNOWS, toC, 10, false).length);
		TdbGraphPath shortest = g.getGraphSet().shortestPath(fromA, KNOWS, toC);
		assertEquals(2, shortest.getLength());
		// The shortest path goes by weight: a→b (1) plus b→c (1.5) gives 2.5 over 2 edges, beating
		// the direct a→c at 5. Its first edge therefore ends at b.
		assertEquals(2.5, shortest.getWeight());
		assertEquals(b, shortest.getStartVertex().getOutputEdge().getTarget().getRecordId());
		TdbGraphSet reached = g.getGraphSet().transitive(toC, 0, KNOWS, 10, true, false);
		// Working back from c reaches all 3 edges, and their sources resolve to b then a.
		assertEquals(3, reached.getEdgeCount());
		assertEquals(List.of(b, a), ids(reached.resolveSources()));
		TdbRecordSet edges = new TdbRecordSet(s); // as Transitive lists them
		edges.setSearchSet(reached.getSearchId());
		// The template asks only for the source and target record ids. The first edge listed is
		// b→c.
		TdbRecord template = new TdbGraphRecord(s, new TdbDatabaseDesign(s));
		template.addToTemplate("S_RID");
		template.addToTemplate("T_RID");
		edges.setRetrievalTemplate(template);
		edges.get();
		TdbGraphRecord first = (TdbGraphRecord) edges.records().get(0);
		assertEquals(List.of(b, c), List.of(first.getSourceRecordId(), first.getTargetRecordId()));

		// Every edge points away from a, so nothing leads from c to a. shortestPath returns null
		// and findPaths returns an empty array.
		assertNull(g.getGraphSet().shortestPath(toC, KNOWS, fromA));
		assertEquals(0, g.getGraphSet().findPaths(toC, KNOWS, fromA, 10, false).length);
		g.close();
	}
}

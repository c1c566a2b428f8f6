/*
 * Runs record retrieval and search-set refinement against a logged-in session. The query helper
 * builds a TdbRecordSet for hits 1 to 10 with a CHAPTNR and TXT template marked by ">>" and "<<".
 * It runs the set and returns it filled. The first test uses it for a base spec naming ALICE and
 * CARROLL, and to compare the same search with and without the THESALI thesaurus. The second test
 * drives TdbSearch directly: it selects ALICE, runs a find, refines that set by its id and walks
 * the refined set's records.
 */
package com.talsatro.trip.jxp.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatro.trip.jxp.StandIn;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A query over an ad-hoc cluster (ClusterSearch), with a thesaurus (RecordSet), and a refined search set (SearchSetIteration). */
class SearchSetTest
{
	/**
	 * The set is returned after get() has run, so callers read records() or getQueryRecords() from
	 * it directly. Each call opens a new set on the given session.
	 */
	private static TdbRecordSet query(TdbSession session, String base, String query, String thesaurus) throws Exception
	{
		TdbRecordSet rs = new TdbRecordSet(session);
		rs.setDatabase(base);
		rs.setQuery(query);
		rs.setThesaurus(thesaurus);
		rs.setFrom(1);
		rs.setTo(10);
		TdbRecord tmpl = new TdbRecord(session);
		tmpl.addToTemplate("CHAPTNR");
		tmpl.addToTemplate("TXT");
		tmpl.setTemplateMarkup(">>", "<<");
		rs.setRetrievalTemplate(tmpl);
		rs.get();
		return rs;
	}

	@Test
	void clusterQuerySpansBothDatabasesAndThesaurusExpands() throws Exception
	{
		TdbSession session = StandIn.login();
		// The spec "LEWIS=ALICE,CARROLL" draws hits from two databases. The assertion below
		// expects them grouped in order: three from ALICE, then one from CARROLL.
		TdbRecordSet rs = query(session, "LEWIS=ALICE,CARROLL", "FIND RABBIT", "");
		List<String> bases = new ArrayList<>();
		for (TdbRecord r : rs.records())
			bases.add(r.getDatabaseName());
		assertEquals(List.of("ALICE", "ALICE", "ALICE", "CARROLL"), bases);
		// Both lines search BUNNY in ALICE. Without THESALI there are 0 hits and with it there are
		// 4, so every hit comes only through the thesaurus.
		assertEquals(0, query(session, "ALICE", "FIND BUNNY", "").getQueryRecords());
		assertEquals(4, query(session, "ALICE", "FIND BUNNY", "THESALI").getQueryRecords());
		session.logout();
	}

	@Test
	void refinedSearchSetIterates() throws Exception
	{
		TdbSession session = StandIn.login();
		TdbDatabaseDesign db = new TdbDatabaseDesign(session);
		db.get("ALICE");
		TdbSearch search = new TdbSearch(session);
		TdbRecord tmpl = new TdbRecord(session, db, false);
		tmpl.addToTemplate("SPEAKER");
		search.setAutomaticRetrievalTemplate(false);
		search.setRetrievalTemplate(tmpl);
		search.execute("BASE ALICE");
		search.clear();
		search.execute("FIND ALICE");
		// The refinement names the earlier set as "S=<id>". The new set must get the next id, so a
		// first id of 1 gives 2.
		int first = search.getLastSearchSet().getSearchId();
		search.execute("FIND S=" + first + " AND ( SPEAKER=QUEEN )");
		TdbSearchSet set = search.getLastSearchSet();
		assertEquals(first + 1, set.getSearchId());
		List<String> speakers = new ArrayList<>();
		for (TdbRecord r : set)
			speakers.add(String.join(",", r.getHead().getField("SPEAKER").values()));
		assertEquals(List.of("QUEEN,ALICE,KING", "KING,QUEEN,ALICE"), speakers);
		search.close();
		// Closing the search leaves it with no search sets.
		assertTrue(search.searchSets().isEmpty());
		session.logout();
	}
}

/*
 * Counts facet values over a search set or a whole database through TdbFacetSet. The first test
 * checks order, fetch limits, value patterns and a classification facet. The second registers a
 * baseline from a full search, then refines, reopens and resets it, and finally removes it. Facets
 * are added to a set before get() and are read after it. Baselines are shared across sets by key,
 * so each step builds a new TdbFacetSet on the same session.
 */
package com.talsatro.trip.jxp.facet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talsatro.trip.jxp.StandIn;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.data.TdbSearch;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Facet values counted over a search set or a database (FacetSet) and named baselines (FacetBaseline). */
class FacetTest
{
	/**
	 * Every facet made here uses the pattern "#" and the key "T-"+field, so all SPEAKER facets
	 * share the key "T-SPEAKER". The facet is returned so the caller can change it before
	 * set.get().
	 */
	private static TdbFieldTermFacet facet(TdbFacetSet set, String field, int setno, TdbFacetSortOrder order)
	{
		TdbFieldTermFacet f = new TdbFieldTermFacet(field, "#");
		f.setSearchSet(setno);
		f.setSortOrder(order);
		f.setBaselineKey("T-" + field);
		set.add(f);
		return f;
	}

	/**
	 * Renders each value as "value=count", adding "/baseline" only when the baseline is valid,
	 * e.g. "QUEEN=1/2".
	 */
	private static List<String> values(TdbFacet f)
	{
		List<String> out = new ArrayList<>();
		for (TdbFacetValue v : f)
			out.add(v + "=" + v.getRecordCount() + (v.isBaselineValid() ? "/" + v.getBaselineCount() : ""));
		return out;
	}

	@Test
	void valuesAndCountsInBothOrders() throws Exception
	{
		TdbSession session = StandIn.login();
		TdbSearch search = new TdbSearch(session);
		search.execute("BASE ALICE");
		search.execute("FIND WHITE RABBIT");
		int setno = search.getLastSearchSet().getSearchId();
		TdbFacetSet set = new TdbFacetSet(session);
		TdbFacet desc = facet(set, "SPEAKER", setno, TdbFacetSortOrder.FrequencyDescending);
		TdbFacet asc = facet(set, "SPEAKER", setno, TdbFacetSortOrder.FrequencyAscending);
		// Fetching only up to 2 cuts the ascending list to its first two values, KING and MOUSE.
		asc.setFetchTo(2);
		// With the pattern "WHITE#", only values beginning with WHITE are returned. Giving a
		// database instead of a search set counts over all of ALICE.
		TdbFacet db = new TdbFieldTermFacet("PERSON", "WHITE#");
		db.setDatabase("ALICE");
		set.add(db);
		TdbFacet classes = new TdbClassificationFacet("TOPICS", "#");
		classes.setDatabase("ALICE");
		set.add(classes);
		set.get();
		// Highest frequency first: ALICE with 3, then the values with 1 in the order asserted.
		assertEquals(List.of("ALICE=3", "KING=1", "MOUSE=1", "QUEEN=1", "WHITE RABBIT=1"), values(desc));
		assertEquals(List.of("KING=1", "MOUSE=1"), values(asc));
		assertEquals(List.of("WHITE RABBIT=3", "WHITE KING=1"), values(db));
		assertEquals(List.of("ANIMALS=2", "ROYALTY=2", "LAW=1"), values(classes));
		session.logout();
	}

	@Test
	void baselinesRegisterRefineOpenResetRemove() throws Exception
	{
		TdbSession session = StandIn.login();
		TdbSearch search = new TdbSearch(session);
		search.execute("BASE ALICE");
		search.execute("FIND ALICE");
		int all = search.getLastSearchSet().getSearchId();
		TdbFacetSet set = new TdbFacetSet(session);
		// Registers the full search's SPEAKER counts as the baseline under "T-SPEAKER". That
		// search yields 9 values.
		facet(set, "SPEAKER", all, TdbFacetSortOrder.ValueDescending).setRegisterBaseline(true);
		set.get();
		assertEquals(9, set.getFacet(0).getValueCount());

		search.execute("FIND S=" + all + " AND PERSON='WHITE KING'");
		set = new TdbFacetSet(session);
		TdbFacet refined = facet(set, "SPEAKER", search.getLastSearchSet().getSearchId(), TdbFacetSortOrder.ValueDescending);
		refined.setUseBaseline(true);
		// Values with count 0 in the refined set but present in the baseline come after the
		// others, e.g. "WHITE RABBIT=0/1". getUpdateValueCount gives 3, the number of values
		// counted above 0.
		refined.setBaselineAtEnd(true);
		set.get();
		assertEquals(List.of("QUEEN=1/2", "KING=1/2", "ALICE=1/6", "WHITE RABBIT=0/1"), values(refined).subList(0, 4));
		assertEquals(3, refined.getUpdateValueCount());

		set = new TdbFacetSet(session);
		// No search set is given. The values read back carry the refined counts against the
		// baseline, as the assertion shows.
		TdbFacet open = facet(set, "SPEAKER", 0, TdbFacetSortOrder.FrequencyDescending);
		open.setOpenExisting(true);
		open.setUseBaseline(true);
		set.get();
		assertEquals(List.of("ALICE=1/6", "KING=1/2", "QUEEN=1/2", "CHESHIRE CAT=0/1"), values(open).subList(0, 4));

		set = new TdbFacetSet(session);
		TdbFacet reset = facet(set, "SPEAKER", 0, TdbFacetSortOrder.ValueAscending);
		// After the reset, each baseline count equals the current count, giving 1/1.
		reset.setResetBaseline(true);
		set.get();
		assertEquals(List.of("ALICE=1/1", "KING=1/1", "QUEEN=1/1"), values(reset));

		set.removeBaselines();
		TdbFacetSet gone = new TdbFacetSet(session);
		facet(gone, "SPEAKER", 0, TdbFacetSortOrder.ValueAscending).setOpenExisting(true);
		// Once the baselines are removed, opening the existing facet under the same key fails.
		assertThrows(TdbException.class, gone::get);
		session.logout();
	}
}

/*
 * Tests classification schemes against the server started by StandIn. The first test creates a
 * scheme, adds, trains and renames categories, classifies text, renames the scheme, reads it back
 * and deletes it. The second test infers classes into a copy of ALICE and counts them through a
 * classification facet. State is checked through a fresh object or a new get(), so the tests see
 * what the server holds rather than only the client objects.
 */
package com.talsatro.trip.jxp.classification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatro.trip.jxp.StandIn;
import com.talsatro.trip.jxp.TdbControlObject;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.facet.TdbClassificationFacet;
import com.talsatro.trip.jxp.facet.TdbFacet;
import com.talsatro.trip.jxp.facet.TdbFacetSet;
import com.talsatro.trip.jxp.facet.TdbFacetValue;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TdbClassificationSchemeTest
{
	/**
	 * Category names in the scheme's iteration order, ready to compare with an expected list.
	 */
	private static List<String> names(TdbClassificationScheme scheme)
	{
		List<String> names = new ArrayList<String>();
		for (TdbCategory c : scheme)
			names.add(c.getName());
		return names;
	}

	@Test
	void schemeWithTrainedCategories() throws Exception
	{
		TdbSession s = StandIn.login();
		TdbClassificationScheme scheme = new TdbClassificationScheme(s);
		// The subsystem name is matched case-sensitively here: Bayes fails with code -6, while
		// BAYES succeeds on the next line.
		assertEquals(-6, assertThrows(TdbException.class, () -> scheme.create("FRUIT", s.getSubsystemID("Bayes"), 10)).getCode());
		scheme.create("FRUIT", s.getSubsystemID("BAYES"), 10);
		TdbCategory apples = scheme.add("APPLES", "red ones");
		TdbCategory pears = scheme.add("PEARS", null);
		TdbTrainingInfo info = new TdbTrainingInfo();
		apples.train("Apples are red, apples are crisp.", "apples.txt", info);
		// The training text has four distinct words (apples, are, red and crisp), which matches
		// the expected term count.
		assertEquals(4, info.getTermCount());
		// The file name and the training info may both be null.
		pears.train("Pears are soft and green.", null, null);

		List<TdbCategory> hits = new ArrayList<TdbCategory>();
		scheme.classify("a crisp red fruit", hits);
		// The text shares crisp and red with the APPLES training, and APPLES is expected as the
		// first hit.
		assertEquals("APPLES", hits.get(0).getName());

		pears.setName("NASHI");
		// setName only changes the client object; rename() sends the change. After that, the
		// scheme finds the same object under the new name and nothing under the old one.
		pears.rename();
		assertSame(pears, scheme.getCategory("NASHI"));
		assertNull(scheme.getCategory("PEARS"));
		scheme.rename("ORCHARD");
		// A new object read by name shows what the server holds after both renames.
		TdbClassificationScheme read = new TdbClassificationScheme(s);
		read.setName("ORCHARD");
		read.get();
		assertEquals(List.of("APPLES", "NASHI"), names(read));
		TdbCategory readApples = read.getCategory(apples.getId());
		readApples.get();
		// The file name given to train() is kept with the category's training info on the server.
		assertEquals("apples.txt", readApples.trainingInfo().iterator().next().getFileName());

		read.remove("APPLES");
		read.get();
		assertEquals(List.of("NASHI"), names(read));
		scheme.delete();
		// After delete() the scheme no longer exists, so reading it through the other object
		// fails.
		assertThrows(TdbException.class, () -> read.get());
	}

	@Test
	void inferredClassesAreCountedAndFinalizeClearsTheFlag() throws Exception
	{
		TdbSession s = StandIn.login();
		TdbDatabaseDesign alice = new TdbDatabaseDesign(s);
		alice.get("ALICE");
		alice.deepCopy("ALICEINF", new TdbControlObject());
		TdbClassificationScheme scheme = new TdbClassificationScheme(s);
		scheme.create("STORY", s.getSubsystemID("BAYES"), 10);
		scheme.add("ROYALTY", null).train("queen king", null, null);
		scheme.add("ANIMALS", null).train("rabbit cat mouse", null, null);
		scheme.get();
		// Training leaves the scheme needing finalization; after finalizeContainer() the second
		// get() shows the flag cleared.
		assertTrue(scheme.requiresFinalization());
		scheme.finalizeContainer();
		// Inference runs on the copied database ALICEINF, so the ALICE database used by other
		// tests is left unchanged.
		scheme.infer("ALICEINF", "TXT");
		scheme.get();
		assertFalse(scheme.requiresFinalization());
		assertFalse(scheme.getLastIndex().isEmpty());

		TdbFacetSet set = new TdbFacetSet(s);
		TdbFacet classes = new TdbClassificationFacet("STORY", "#");
		classes.setDatabase("ALICEINF");
		set.add(classes);
		set.get();
		List<String> counts = new ArrayList<String>();
		for (TdbFacetValue v : classes)
			counts.add(v + "=" + v.getRecordCount());
		// Each facet value gives a class name and its record count: three records fall under
		// ANIMALS and two under ROYALTY.
		assertEquals(List.of("ANIMALS=3", "ROYALTY=2"), counts);
		// Both the scheme and the copied database are removed at the end.
		scheme.delete();
		new TdbDatabaseDesign(s).delete("ALICEINF");
	}
}

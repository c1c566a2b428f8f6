package com.talsatro.trip.jxp.classification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talsatro.trip.jxp.StandIn;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TdbClassificationSchemeTest
{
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
		assertEquals(-6, assertThrows(TdbException.class, () -> scheme.create("FRUIT", s.getSubsystemID("Bayes"), 10)).getCode());
		scheme.create("FRUIT", s.getSubsystemID("BAYES"), 10);
		TdbCategory apples = scheme.add("APPLES", "red ones");
		TdbCategory pears = scheme.add("PEARS", null);
		TdbTrainingInfo info = new TdbTrainingInfo();
		apples.train("Apples are red, apples are crisp.", "apples.txt", info);
		assertEquals(4, info.getTermCount());
		pears.train("Pears are soft and green.", null, null);

		List<TdbCategory> hits = new ArrayList<TdbCategory>();
		scheme.classify("a crisp red fruit", hits);
		assertEquals("APPLES", hits.get(0).getName());

		pears.setName("NASHI");
		pears.rename();
		assertSame(pears, scheme.getCategory("NASHI"));
		assertNull(scheme.getCategory("PEARS"));
		scheme.rename("ORCHARD");
		TdbClassificationScheme read = new TdbClassificationScheme(s);
		read.setName("ORCHARD");
		read.get();
		assertEquals(List.of("APPLES", "NASHI"), names(read));
		TdbCategory readApples = read.getCategory(apples.getId());
		readApples.get();
		assertEquals("apples.txt", readApples.trainingInfo().iterator().next().getFileName());

		read.remove("APPLES");
		read.get();
		assertEquals(List.of("NASHI"), names(read));
		scheme.delete();
		assertThrows(TdbException.class, () -> read.get());
	}
}

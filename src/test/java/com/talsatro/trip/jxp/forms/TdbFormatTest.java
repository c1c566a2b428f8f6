/*
 * Creates an output format for ALICE and lists it. It then exports it, copies it to CARROLL,
 * renames it, imports the export under the first name and reads that back. Because of the rename,
 * the run ends with three formats, SHORTFMT and BRIEF in ALICE and SHORTFMT in CARROLL, and the
 * test deletes all three.
 */
package com.talsatro.trip.jxp.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talsatro.trip.jxp.StandIn;
import com.talsatro.trip.jxp.TdbControlObject;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.control.TdbOutputFormatList;
import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSession;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An output format created, listed, exported, copied, renamed, imported and read back. */
class TdbFormatTest
{
	/**
	 * The anonymous subclass supplies the two protected hooks TdbFormat leaves open: no virtual
	 * database, and the form type OUTPUT_FORMAT. Each call returns a new object on the given
	 * session.
	 */
	private static TdbFormat outputFormat(TdbSession s) throws TdbException
	{
		return new TdbFormat(s, TdbInterfaceType.PHYSICAL)
		{
			protected boolean hasVirtualDb()
			{
				return false;
			}

			protected String getFormType()
			{
				return "OUTPUT_FORMAT";
			}
		};
	}

	@Test
	void outputFormatIsCreatedListedAndRead(@TempDir Path dir) throws Exception
	{
		TdbSession s = StandIn.login();
		TdbFormat f = outputFormat(s);
		f.setContent(List.of("PRINT SPEAKER", "PRINT TXT"));
		f.setComment("Speaker and text");
		f.create("SHORTFMT", "ALICE");
		assertEquals("ALICE", f.getDatabase());
		// A second create of the same name in the same database is refused.
		assertThrows(TdbException.class, () -> f.create("SHORTFMT", "ALICE"));

		TdbOutputFormatList list = new TdbOutputFormatList(s);
		list.get("ALICE");
		TdbControlObject ob = list.get(0);
		// Name and comment come back separately and are joined here for one comparison.
		assertEquals("SHORTFMT Speaker and text", ob.getName() + " " + ob.getComment());
		String file = dir.resolve("short.xml").toString();
		f.export(file);
		TdbControlObject copy = new TdbControlObject();
		// copy fills the given control object, which shows where the copy went.
		f.copy("CARROLL", "SHORTFMT", copy);
		assertEquals("CARROLL", copy.getDatabase());
		f.rename("BRIEF");
		assertEquals("BRIEF", f.getName());
		// The file was exported before the rename, so importing it recreates SHORTFMT next to
		// BRIEF.
		f.importDesign(file, "SHORTFMT", "ALICE");

		TdbFormat back = outputFormat(s);
		back.get("SHORTFMT", "ALICE");
		// Reading twice must not double the content lines.
		back.get("SHORTFMT", "ALICE");
		assertEquals(List.of("PRINT SPEAKER", "PRINT TXT"), back.content());
		assertEquals("Speaker and text", back.getComment());
		back.delete("SHORTFMT", "ALICE");
		back.delete("BRIEF", "ALICE");
		back.delete("SHORTFMT", "CARROLL");
		s.logout();
	}
}

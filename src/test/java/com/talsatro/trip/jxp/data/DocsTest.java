/*
 * Tests document handling in the server's COFDB database. A text file is uploaded, extracted,
 * found by search, rendered as HTML with its hits marked, and analysed for keywords and metadata.
 * A binary file is refused. Extraction and conversion also run on the client through tools found
 * via the TRIPCOF_HOME system property. extraction() prepares a new record for extraction, and
 * get() reads a record back with chosen fields, so every check reads what the server stored.
 */
package com.talsatro.trip.jxp.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatro.trip.jxp.StandIn;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.TdbFieldType;
import com.talsatro.trip.jxp.TdbProduct;
import com.talsatro.trip.jxp.session.TdbSession;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Cof;

/** Documents in the stand-in's COFDB (CofExtract, CofConvert, Nlp) and client-side TRIPcof through stubs/tripcof. */
class DocsTest
{
	@TempDir
	Path dir;

	/**
	 * Sets up extraction into FILE_TEXT. The original bytes are kept in FILE_BLOB, document
	 * properties go into PROP_NAME and PROP_VALUE as name/value pairs, and FILE_NAME gets the bare
	 * file name. The caller still chooses between a stream upload and client-side extraction.
	 */
	private static TdbTextExtractionInfo extraction(TdbRecord rec, Path file) throws Exception
	{
		TdbTextExtractionInfo txi = ((TdbTextField) rec.getHead().createField("FILE_TEXT", TdbFieldType.TextField)).getTextExtractionInfo();
		txi.setBinaryCopyField("FILE_BLOB");
		txi.setPropertyNameField("PROP_NAME");
		txi.setPropertyValueField("PROP_VALUE");
		txi.setFileName(file.toString());
		txi.setExtractText(true);
		rec.getHead().createField("FILE_NAME", TdbFieldType.PhraseField).appendValue(file.getFileName().toString());
		return txi;
	}

	/**
	 * Fetches one COFDB record by id with only the named fields in its template; with no names it
	 * adds none.
	 */
	private static TdbRecord get(TdbSession session, int rid, String... fields) throws Exception
	{
		TdbRecord rec = new TdbRecord(session, "COFDB", false);
		for (String f : fields)
			rec.addToTemplate(f);
		rec.setRecordId(rid);
		rec.get();
		return rec;
	}

	@Test
	void storedFileIsExtractedSearchedRenderedAndAnalysed() throws Exception
	{
		TdbSession session = StandIn.login();
		Path file = Files.writeString(dir.resolve("walrus.txt"), "The time has come, the Walrus said, to talk of many things.\n\n"
			+ "Of shoes and ships and sealing-wax, of cabbages and kings. The Walrus wept.");
		TdbRecord rec = new TdbRecord(session, "COFDB", false);
		extraction(rec, file).setStream(new FileInputStream(file.toFile()));
		rec.commit();
		// Extraction is expected to store properties, the first of them named Format.
		assertEquals("Format", get(session, rec.getRecordId(), "PROP_NAME").getHead().getField("PROP_NAME").getValue(0));

		TdbRecord tmpl = new TdbRecord(session, "COFDB", false);
		tmpl.addToTemplate(new TdbHighlightRendition("FILE_BLOB", "FILE_TEXT", "FILE_NAME", TdbRenditionType.BasicHTML));
		TdbSearch s = new TdbSearch(session);
		s.setRetrievalTemplate(tmpl);
		// Switched off so the search fetches with tmpl and its highlight rendition.
		s.setAutomaticRetrievalTemplate(false);
		s.execute("BASE COFDB");
		s.execute("FIND CABBAGES");
		assertEquals(1, s.getLastSearchSet().getRecordCount());
		Path html = dir.resolve("walrus.html");
		((TdbStringField) s.getLastSearchSet().getRecord(0).getHead().getField("FILE_BLOB")).copyToFile(html.toString());
		// The hit word is wrapped in a span of class hit, and the blank line in the source text
		// starts a new paragraph.
		assertTrue(Files.readString(html).contains("<p>Of shoes and ships and sealing-wax, of <span class=\"hit\">cabbages</span> and kings."));
		s.close();

		TdbRecord nlp = get(session, rec.getRecordId());
		// NLP settings are attached to a fetched record and take effect when that record is
		// committed.
		TdbNlpInfo info = nlp.getNlpInfo();
		info.addInputField("FILE_TEXT");
		info.setKeywordField("KEYWORDS");
		info.setExtractKeywords(true);
		info.setMetadataTupleFields("META_NAME", "META_VALUE");
		info.setExtractMetadata(true);
		nlp.commit();
		TdbRecord back = get(session, rec.getRecordId(), "KEYWORDS", "META_NAME", "META_VALUE");
		assertEquals("walrus", back.getHead().getField("KEYWORDS").getValue(0));
		// The metadata comes back as parallel lists: LANGUAGE pairs with ENGLISH and NAME pairs
		// with Walrus.
		assertEquals(List.of("LANGUAGE", "NAME"), back.getHead().getField("META_NAME").values());
		assertEquals(List.of("ENGLISH", "Walrus"), back.getHead().getField("META_VALUE").values());
		session.logout();
	}

	@Test
	void unsupportedFormatIsRefusedByTheServer() throws Exception
	{
		TdbSession session = StandIn.login();
		Path file = Files.write(dir.resolve("image.bin"), new byte[] { 0, 1, 2, (byte) 0xff });
		TdbRecord rec = new TdbRecord(session, "COFDB", false);
		extraction(rec, file).setStream(new FileInputStream(file.toFile()));
		// Four bytes with no text format are rejected at commit with the server's format error
		// code.
		assertEquals(Cof.RC_FORMAT, assertThrows(TdbException.class, rec::commit).getCode());
		session.logout();
	}

	@SuppressWarnings("unchecked")
	@Test
	void clientSideExtractionAndConversionRunTheTripcofTools() throws Exception
	{
		// Points the client at the directory of tools it runs for client-side work. A system
		// property set here stays set for the rest of the JVM.
		System.setProperty("TRIPCOF_HOME", Path.of("stubs/tripcof").toAbsolutePath().toString());
		TdbSession session = StandIn.login();
		Path file = Files.writeString(dir.resolve("jabber.html"),
			"<html><head><title>Jabberwocky</title></head><body><p>'Twas brillig, and the slithy toves</p></body></html>");
		TdbRecord rec = new TdbRecord(session, "COFDB", false);
		extraction(rec, file).setClientSide(true);
		// Client-side extraction first fails with code -10 while the session lacks the product
		// licence. Adding the TdbProduct constant to the private m_prods list by reflection, as
		// StandIn.licensed does, lets the same commit succeed.
		assertEquals(-10, assertThrows(TdbException.class, rec::commit).getCode());
		Field prods = TdbSession.class.getDeclaredField("m_prods");
		prods.setAccessible(true);
		((List<TdbProduct>) prods.get(session)).add(TdbProduct.TRIPview);
		rec.commit();

		TdbRecord back = get(session, rec.getRecordId(), "FILE_TEXT", "FILE_BLOB", "PROP_NAME", "PROP_VALUE");
		// The client-side tool extracted the paragraph text and stored the page title among the
		// properties.
		assertEquals("'Twas brillig, and the slithy toves", back.getHead().getField("FILE_TEXT").getValue(0));
		assertTrue(back.getHead().getField("PROP_VALUE").values().contains("Jabberwocky"));
		((TdbStringField) back.getHead().getField("FILE_BLOB")).convert(TdbRenditionType.BasicHTML, "jabber.html", dir.toString(),
			"jabber.htm", null, null, false);
		// convert writes the rendition under the given output name in the temporary directory.
		assertTrue(Files.readString(dir.resolve("jabber.htm")).contains("<title>Jabberwocky</title>"));
		session.logout();
	}
}

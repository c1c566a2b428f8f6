/*
 * Imports XML documents into TdbXmlRecord records and exports them again. Each export is checked
 * by parsing the input and the output with DOM and comparing their document elements. The
 * importDoc helpers read the base's design, read an existing record when given a positive id, set
 * store-copy and the I/O mode, prepare the import from a file path and commit. The first test
 * creates an XML-enabled base PLAYS on a local session and searches it by word and by XPath. The
 * second replaces a record through a streamed import and exports it to a stream. The third expects
 * a malformed file to be refused.
 */
package com.talsatro.trip.jxp.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatro.trip.jxp.StandIn;
import com.talsatro.trip.jxp.TdbException;
import com.talsatro.trip.jxp.data.TdbXmlRecord.IOMode;
import com.talsatro.trip.jxp.data.TdbXmlRecord.XmlRecordType;
import com.talsatro.trip.jxp.database.TdbDatabaseDesign;
import com.talsatro.trip.jxp.session.TdbLocalSession;
import com.talsatro.trip.jxp.session.TdbSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/** XmlImport, XmlExport and XPath against the stand-in's XML database XMLDEMO. */
class XmlTest
{
	/**
	 * Between elements the document has whitespace text and a comment. isEqualNode compares those
	 * child nodes too, so an export passes only if it keeps them.
	 */
	private static final String PLAY = "<?xml version=\"1.0\"?>\n<PLAY><TITLE>The Tempest</TITLE>\n <SPEECH act=\"1\"><SPEAKER>ARIEL</SPEAKER>"
		+ "<LINE>Full fathom five thy father lies</LINE></SPEECH>\n <!-- song --><SPEECH act=\"2\"><SPEAKER>CALIBAN</SPEAKER><LINE>Be not afeard</LINE></SPEECH>\n</PLAY>";

	@TempDir
	Path dir;

	private static Document parse(byte[] xml) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/**
	 * Imports into XMLDEMO.
	 */
	private static TdbXmlRecord importDoc(TdbSession session, int rid, IOMode mode, Path file) throws Exception
	{
		return importDoc(session, "XMLDEMO", rid, mode, file);
	}

	private static TdbXmlRecord importDoc(TdbSession session, String base, int rid, IOMode mode, Path file) throws Exception
	{
		TdbDatabaseDesign design = new TdbDatabaseDesign(session);
		design.get(base);
		TdbXmlRecord rec = new TdbXmlRecord(session, design, false);
		// An id of 0 or less imports a new record. A positive id reads that record first, so the
		// commit updates it, which the streamed test asserts by getting the same id back.
		if (rid > 0) {
			rec.setRecordId(rid);
			rec.get();
		}
		rec.setStoreCopy(true);
		rec.setInputOutputMode(mode);
		rec.prepareImport(null, XmlRecordType.XML, file.toString());
		rec.commit();
		return rec;
	}

	@Test
	void importedDocumentIsExportedAndFoundByXPath() throws Exception
	{
		StandIn.server();
		TdbSession session = StandIn.login(new TdbLocalSession(), StandIn.MANAGER, StandIn.PASSWORD);
		TdbDatabaseDesign plays = new TdbDatabaseDesign(session); // as database.Create with "XML database" yes
		plays.setXmlEnabled(true);
		plays.put("PLAYS");
		Path in = Files.writeString(dir.resolve("tempest.xml"), PLAY);
		int rid = importDoc(session, "PLAYS", 0, IOMode.File, in).getRecordId();

		TdbXmlRecord exp = new TdbXmlRecord(session, "PLAYS", false);
		exp.setRecordId(rid);
		exp.setInputOutputMode(IOMode.File);
		Path out = dir.resolve("out.xml");
		exp.prepareExport(out.toString());
		exp.get();
		// The documents are compared as DOM trees rather than bytes, so differences outside the
		// document element, such as the XML declaration, do not count.
		assertTrue(parse(Files.readAllBytes(in)).getDocumentElement().isEqualNode(parse(Files.readAllBytes(out)).getDocumentElement()));

		TdbSearch s = new TdbSearch(session);
		s.execute("BASE PLAYS");
		// A plain word search finds the imported document as one record, alongside the XPath
		// search below.
		s.execute("FIND AFEARD");
		assertEquals(1, s.getLastSearchSet().getRecordCount());
		s.executeXPath("/PLAY[TITLE='The Tempest']/SPEECH[SPEAKER='CALIBAN']");
		TdbSearchSet set = s.getLastSearchSet();
		assertEquals(1, set.getRecordCount());
		// The matched LINE comes back as FRAGMENT elements in the library's XML namespace. Only
		// the act 2 speech matches, so there is one fragment.
		NodeList lines = set.asFragmentSet("//SPEECH[@act='2']/LINE", 1, 1, false).getElementsByTagNameNS("http://www.tieto.com/trip/xml", "FRAGMENT");
		assertEquals(1, lines.getLength());
		assertEquals("Be not afeard", lines.item(0).getTextContent());
		s.close();
		session.logout();
	}

	@Test
	void streamedImportUpdatesTheRecordAndStreamedExportReturnsIt() throws Exception
	{
		TdbSession session = StandIn.login();
		// The record is first created from the small inline document "<A>first</A>". The streamed
		// import then replaces it, so the export must equal b, not a.
		int rid = importDoc(session, 0, IOMode.Inline, Files.writeString(dir.resolve("a.xml"), "<A>first</A>")).getRecordId();
		Path b = Files.writeString(dir.resolve("b.xml"), PLAY.replace("Tempest", "Storm"));
		assertEquals(rid, importDoc(session, rid, IOMode.Stream, b).getRecordId());

		TdbXmlRecord exp = new TdbXmlRecord(session, "XMLDEMO", false);
		exp.setRecordId(rid);
		exp.setInputOutputMode(IOMode.Stream);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exp.prepareExport(out);
		exp.get();
		assertTrue(parse(Files.readAllBytes(b)).getDocumentElement().isEqualNode(parse(out.toByteArray()).getDocumentElement()));
		session.logout();
	}

	@Test
	void malformedDocumentIsRefused() throws Exception
	{
		TdbSession session = StandIn.login();
		Path bad = Files.writeString(dir.resolve("bad.xml"), "<PLAY><TITLE>unclosed</PLAY>");
		TdbException e = assertThrows(TdbException.class, () -> importDoc(session, 0, IOMode.Inline, bad));
		// The import must fail with exactly this error code.
		assertEquals(10450, e.getCode());
		session.logout();
	}
}

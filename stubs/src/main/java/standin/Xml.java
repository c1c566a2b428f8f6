// Stand-in for the TRIP server's TRIPxml: XML-enabled databases (GENERAL XML; sample XMLDEMO), TRIPXML OP=IMPORT in
// INSERT_REQ/UPDATE_REQ (IO INLINE with base64 FILEDATA, STREAM: an HTTP GET to the client's TdbXmlStreamer, FILE),
// documents kept as one part per node (N_ID N_PARENT N_SEQNO N_TYPE N_NAME N_NSPACE N_PATH N_CVALUE N_TVALUE) with
// D_DOCNAME D_DOCTYPE D_DOCSIZE D_URLBASE D_URLALIAS, the copy in D_XMLDOC (STOREBLOB) and other files in
// DAV_NONXMLBLOB; TRIPXML OP=EXPORT in FETCH_REQ (INLINE FILEDATA, STREAM pushed to the client's listener, FILE),
// the TRIPXML_EXPORT rendition, XPath search (QUERY_REQ DIALECT=XPATH, DOMAIN QUERY) and XML_FRAGMENT_SET_REQ.
// The work is done by the JDK's XML parser, XPath and serializer.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public final class Xml implements Module {
    /** The namespace of fragments and hit markup. */
    public static final String TRIP_NS = "http://www.tieto.com/trip/xml";
    /** ERROR RC: bad or unreadable document; bad XPath expression. */
    static final int RC_XML = 10450, RC_XPATH = 10451;
    private static final String BASE_URI = "http://import.standin/";
    /** The TRIPxml fields of an XML-enabled database ("name type [PART]"). */
    static final String[] FIELDS = {"D_ID PHRASE", "D_DOCNAME PHRASE", "D_DOCTYPE PHRASE", "D_DOCSIZE INTEGER",
        "D_URLBASE PHRASE", "D_URLALIAS PHRASE", "D_XMLDOC STRING", "DAV_NONXMLBLOB STRING", "N_ID INTEGER PART",
        "N_PARENT INTEGER PART", "N_SEQNO INTEGER PART", "N_TYPE PHRASE PART", "N_NAME PHRASE PART", "N_NSPACE PHRASE PART",
        "N_PATH PHRASE PART", "N_CVALUE PHRASE PART", "N_TVALUE TEXT PART"};

    @Override
    public void register() {
        Handlers.on("QUERY_REQ", "XPATH", Xml::query);
        Handlers.on("XML_FRAGMENT_SET_REQ", null, Xml::fragments);
    }

    @Override
    public void init(Store s) {
        Docs.base(s, "XMLDEMO", true, FIELDS);
        Data d = Data.of(s);
        d.storeHooks.add(Xml::imported);
        d.fetchHooks.add(Xml::exported);
        Data.Query q = d.query;
        d.query = (r, dialect, query, base, thes) -> {
            if (!dialect.equalsIgnoreCase("XPATH")) {
                if (q == null)
                    throw new TripError(Dispatcher.RC_BAD_REQUEST, "Query dialect " + dialect + " is not supported");
                return q.run(r, dialect, query, base, thes);
            }
            return search(r, base, query);
        };
        Data.Renderer other = d.renderer;
        d.renderer = (r, rec, field, data, type) -> type.equals("TRIPXML_EXPORT")
            ? new String(serialize(document(rec)), StandardCharsets.UTF_8) : other.render(r, rec, field, data, type);
    }

    // ---- import

    private static void imported(Req r, Data.Rec rec, Element in, Element out) throws TripError {
        Element tx = Req.child(in, "TRIPXML");
        if (tx == null && in.getNodeName().equals("VALUES"))
            tx = r.child("TRIPXML");
        if (tx == null || !tx.getAttribute("OP").equals("IMPORT"))
            return;
        Data.Base b = Data.of(r.store).need(rec.base);
        try {
            if (!b.flag("XML"))
                throw new TripError(RC_XML, "Database " + b.name + " is not XML enabled");
            Element io = Req.child(tx, "IO"), fd = Req.child(tx, "FILEDATA");
            String mode = io == null ? "INLINE" : io.getAttribute("TYPE"), file = fd == null ? "" : fd.getAttribute("FILENAME");
            String format = tx.getAttribute("FORMAT").isEmpty() ? "F".equals(tx.getAttribute("ISXML")) ? "BINARY" : "XML" : tx.getAttribute("FORMAT");
            if (!format.equals("XML") && !format.equals("BINARY"))
                throw new TripError(RC_XML, "Documents of format " + format + " are not supported");
            byte[] data = mode.equals("STREAM") ? get(io.getAttribute("URL"), "")
                : mode.equals("FILE") ? Docs.read(file) : Req.unbase64(Req.text(fd).replaceAll("\\s", ""));
            Document doc = format.equals("XML") ? parse(data, "T".equals(tx.getAttribute("VALIDATE")), mode, io, file) : null;
            rec.parts.clear();
            rec.head.keySet().removeIf(k -> k.startsWith("D_") || k.equals("DAV_NONXMLBLOB"));
            String name = file.replaceAll(".*[/\\\\]", ""), alias = tx.getAttribute("URL_ALIAS");
            head(rec, "D_DOCNAME", name);
            head(rec, "D_DOCTYPE", format);
            head(rec, "D_DOCSIZE", String.valueOf(data.length));
            head(rec, "D_URLALIAS", alias);
            head(rec, "D_URLBASE", alias.isEmpty() ? file.replaceAll("[^/\\\\]*$", "") : alias);
            String blob = Base64.getEncoder().encodeToString(data);
            if (doc == null)
                head(rec, "DAV_NONXMLBLOB", blob);
            else
                nodes(rec, doc, 0, "");
            if (doc != null && "T".equals(tx.getAttribute("STOREBLOB")))
                head(rec, "D_XMLDOC", blob);
        } catch (TripError e) {
            Docs.undo(rec, in, b);
            throw e;
        }
    }

    private static void head(Data.Rec rec, String field, String value) {
        if (!value.isEmpty())
            rec.head.put(field, new ArrayList<>(List.of(value)));
    }

    /** Parses a document; external DTDs are read (when validating) from the client's streamer or the file's folder. */
    private static Document parse(byte[] data, boolean validate, String mode, Element io, String file) throws TripError {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setValidating(validate);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", validate);
            DocumentBuilder db = f.newDocumentBuilder();
            db.setErrorHandler(new DefaultHandler() {
                @Override
                public void error(SAXParseException e) throws SAXParseException {
                    throw e;
                }
            });
            db.setEntityResolver((pub, sys) -> {
                String rel = sys != null && sys.startsWith(BASE_URI) ? sys.substring(BASE_URI.length()) : null;
                try {
                    byte[] ext = rel == null ? new byte[0] : mode.equals("STREAM") ? get(io.getAttribute("URL"), rel)
                        : mode.equals("FILE") ? Docs.read(Path.of(file).resolveSibling(rel).toString()) : new byte[0];
                    return new InputSource(new ByteArrayInputStream(ext));
                } catch (TripError e) {
                    throw new IOException(e.getMessage());
                }
            });
            InputSource src = new InputSource(new ByteArrayInputStream(data));
            src.setSystemId(BASE_URI + "document.xml");
            return db.parse(src);
        } catch (Exception e) {
            throw new TripError(RC_XML, "XML document rejected: " + e.getMessage());
        }
    }

    /** Reads a file from the client's TdbXmlStreamer: GET /path over HTTP, the body until the connection closes. */
    private static byte[] get(String url, String path) throws TripError {
        URI u = URI.create(url);
        try (Socket s = new Socket(u.getHost(), u.getPort())) {
            s.setSoTimeout(30000);
            s.getOutputStream().write(("GET /" + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            byte[] all = s.getInputStream().readAllBytes();
            String text = new String(all, StandardCharsets.ISO_8859_1);
            int end = text.indexOf("\r\n\r\n");
            if (end < 0 || !text.matches("(?s)HTTP/1\\.\\d 200.*"))
                throw new TripError(RC_XML, "Cannot read /" + path + " from " + url + ": " + text.split("\r\n")[0]);
            return Arrays.copyOfRange(all, end + 4, all.length);
        } catch (IOException e) {
            throw new TripError(RC_XML, "Cannot read /" + path + " from " + url + ": " + e.getMessage());
        }
    }

    /** Stores the children (and attributes) of a node as parts, parents before children. */
    private static void nodes(Data.Rec rec, Node parent, int parentId, String path) {
        int seq = 0;
        NamedNodeMap attrs = parent.getAttributes();
        for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            part(rec, parentId, ++seq, "ATTRIBUTE", a.getName(), a.getNamespaceURI(), path + "/@" + a.getName(), a.getValue());
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            switch (n.getNodeType()) {
                case Node.ELEMENT_NODE -> nodes(rec, n, part(rec, parentId, ++seq, "ELEMENT", n.getNodeName(), n.getNamespaceURI(),
                    path + "/" + n.getNodeName(), null), path + "/" + n.getNodeName());
                case Node.TEXT_NODE -> part(rec, parentId, ++seq, "TEXT", "", null, path, n.getNodeValue());
                case Node.CDATA_SECTION_NODE -> part(rec, parentId, ++seq, "CDATA", "", null, path, n.getNodeValue());
                case Node.COMMENT_NODE -> part(rec, parentId, ++seq, "COMMENT", "", null, path, n.getNodeValue());
                case Node.PROCESSING_INSTRUCTION_NODE -> part(rec, parentId, ++seq, "PI", n.getNodeName(), null, path, n.getNodeValue());
                default -> {
                }
            }
    }

    private static int part(Data.Rec rec, int parent, int seq, String type, String name, String ns, String path, String value) {
        Data.Part p = rec.newPart(null);
        String[][] v = {{"N_ID", String.valueOf(p.id)}, {"N_PARENT", String.valueOf(parent)}, {"N_SEQNO", String.valueOf(seq)},
            {"N_TYPE", type}, {"N_NAME", name}, {"N_NSPACE", ns == null ? "" : ns}, {"N_PATH", path.isEmpty() ? "/" : path},
            {type.equals("ATTRIBUTE") || type.equals("PI") ? "N_CVALUE" : "N_TVALUE", value == null ? "" : value}};
        for (String[] kv : v)
            if (!kv[1].isEmpty() || kv[0].endsWith("VALUE") && value != null)
                p.values.put(kv[0], new ArrayList<>(List.of(kv[1])));
        return p.id;
    }

    /** The document of an XML record, rebuilt from its node parts. */
    static Document document(Data.Rec rec) throws TripError {
        Document doc = newDocument();
        Map<String, Node> byId = new HashMap<>(Map.of("0", doc));
        for (Data.Part p : rec.parts) {
            Node parent = byId.get(value(p, "N_PARENT"));
            String name = value(p, "N_NAME"), ns = value(p, "N_NSPACE"), text = value(p, value(p, "N_TVALUE").isEmpty() ? "N_CVALUE" : "N_TVALUE");
            if (parent == null)
                continue;
            switch (value(p, "N_TYPE")) {
                case "ELEMENT" -> byId.put(value(p, "N_ID"), parent.appendChild(doc.createElementNS(ns.isEmpty() ? null : ns, name)));
                case "ATTRIBUTE" -> ((Element) parent).setAttributeNS(ns.isEmpty() ? null : ns, name, text);
                case "TEXT" -> parent.appendChild(doc.createTextNode(text));
                case "CDATA" -> parent.appendChild(doc.createCDATASection(text));
                case "COMMENT" -> parent.appendChild(doc.createComment(text));
                case "PI" -> parent.appendChild(doc.createProcessingInstruction(name, text));
                default -> {
                }
            }
        }
        if (doc.getDocumentElement() == null)
            throw new TripError(RC_XML, "Record " + rec.id + " of " + rec.base + " holds no XML document");
        return doc;
    }

    private static String value(Data.Part p, String field) {
        List<String> v = p.values.get(field);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    private static Document newDocument() {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document d = f.newDocumentBuilder().newDocument();
            d.setXmlStandalone(true);
            return d;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] serialize(Node n) throws TripError {
        try {
            var t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            t.transform(new DOMSource(n), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new TripError(RC_XML, "Cannot write the document: " + e.getMessage());
        }
    }

    /** Wraps the hits of a search set in the text of a node in trip:HIT elements. */
    private static void mark(Node n, Data.SearchSet set) {
        for (Node c = n.getFirstChild(), next; c != null; c = next) {
            next = c.getNextSibling();
            if (c.getNodeType() != Node.TEXT_NODE) {
                mark(c, set);
                continue;
            }
            String text = c.getNodeValue();
            int at = 0;
            for (int[] h : Find.hits(set, text)) {
                n.insertBefore(c.getOwnerDocument().createTextNode(text.substring(at, h[0])), c);
                Element hit = c.getOwnerDocument().createElementNS(TRIP_NS, "trip:HIT");
                hit.setTextContent(text.substring(h[0], h[0] + h[1]));
                n.insertBefore(hit, c);
                at = h[0] + h[1];
            }
            c.setNodeValue(text.substring(at));
        }
    }

    // ---- export

    private static void exported(Req r, Data.Rec rec, Element in, Element out) throws TripError {
        Element tx = r.child("TRIPXML");
        if (tx == null || !tx.getAttribute("OP").equals("EXPORT") || "T".equals(out.getAttribute("DELETED")))
            return;
        boolean xml = !rec.head.getOrDefault("D_DOCTYPE", List.of("XML")).get(0).equals("BINARY");
        byte[] data;
        if (xml) {
            Document doc = document(rec);
            Data.SearchSet set = "T".equals(tx.getAttribute("HITS")) ? Docs.set(r) : null;
            if (set != null)
                mark(doc, set);
            data = serialize(doc);
        } else
            data = Req.unbase64(rec.head.get("DAV_NONXMLBLOB").get(0));
        Element t = r.add(out, "TRIPXML");
        r.addText(t, "FORMAT", xml ? "XML" : "BINARY");
        Element io = Req.child(tx, "IO");
        String mode = io == null ? "INLINE" : io.getAttribute("TYPE"), name = rec.head.getOrDefault("D_DOCNAME", List.of("")).get(0);
        try {
            if (mode.equals("STREAM"))
                push(io.getAttribute("URL"), data);
            else if (mode.equals("FILE"))
                Files.write(io.getAttribute("FILENAME").isEmpty() ? Path.of(io.getAttribute("DIRNAME"),
                    name.isEmpty() ? rec.base + "-" + rec.id + ".xml" : name) : Path.of(io.getAttribute("FILENAME")), data);
            else {
                Element fd = r.addText(t, "FILEDATA", Base64.getEncoder().encodeToString(data));
                if (!name.isEmpty())
                    fd.setAttribute("FILENAME", name);
            }
        } catch (IOException e) {
            throw new TripError(RC_XML, "Cannot export record " + rec.id + ": " + e.getMessage());
        }
    }

    /** Sends data to the client's TdbXmlStreamer (header lines, Content-Length, data) and waits until it has read it. */
    private static void push(String url, byte[] data) throws IOException {
        URI u = URI.create(url);
        try (Socket s = new Socket(u.getHost(), u.getPort())) {
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + data.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(data);
            out.flush();
            s.shutdownOutput();
            s.setSoTimeout(30000);
            s.getInputStream().readAllBytes();
        }
    }

    // ---- XPath

    /** QUERY_REQ OP=QUERY with QUERY DIALECT="XPATH": a new search set over the session's current base. */
    private static void query(Req r) throws TripError {
        Ccl.State st = Ccl.state(r.conn);
        String expr = Req.text(r.child("QUERY")).trim();
        Data.SearchSet s = search(r, st.base, expr);
        s.no = st.next++;
        Data.sets(r.conn).put(s.no, s);
        Element e = r.addText(r.add("HISTORY", "TYPE", "UPDATE"), "DETAIL", expr);
        for (String[] kv : new String[][] {{"BASE", s.base}, {"SEARCH", String.valueOf(s.no)}, {"RECS", String.valueOf(s.recs.size())},
            {"HITS", String.valueOf(s.hits)}, {"XML", "T"}})
            e.setAttribute(kv[0], kv[1]);
        r.add("BASE", "NAME", st.base);
        r.addText(r.res, "COMMAND", expr);
    }

    /** The XML records of base whose document the expression selects nodes in (or is true for). */
    static Data.SearchSet search(Req r, String base, String expr) throws TripError {
        if (base.isEmpty())
            throw new TripError(Find.RC_CCL, "No database is open: use BASE first");
        for (Data.Base b : Data.of(r.store).resolve(base))
            if (!b.flag("XML"))
                throw new TripError(RC_XPATH, "Database " + b.name + " is not XML enabled");
        XPathExpression x = compile(expr);
        Data.SearchSet s = new Data.SearchSet();
        s.base = base;
        s.command = expr;
        for (Data.Rec rec : Data.of(r.store).records(base)) {
            if (rec.deleted || rec.parts.isEmpty() || !rec.parts.get(0).values.containsKey("N_TYPE"))
                continue;
            Document doc = document(rec);
            int n;
            try {
                n = ((NodeList) x.evaluate(doc, XPathConstants.NODESET)).getLength();
            } catch (XPathExpressionException e) {
                n = eval(x, doc, XPathConstants.BOOLEAN).equals(Boolean.TRUE) ? 1 : 0;
            }
            if (n > 0) {
                s.recs.add(rec);
                s.hits += n;
            }
        }
        return s;
    }

    private static XPathExpression compile(String expr) throws TripError {
        try {
            return XPathFactory.newInstance().newXPath().compile(expr);
        } catch (XPathExpressionException e) {
            throw new TripError(RC_XPATH, "XPath syntax error: " + expr);
        }
    }

    private static Object eval(XPathExpression x, Node n, javax.xml.namespace.QName type) throws TripError {
        try {
            return x.evaluate(n, type);
        } catch (XPathExpressionException e) {
            throw new TripError(RC_XPATH, "XPath evaluation failed: " + e.getMessage());
        }
    }

    /** XML_FRAGMENT_SET_REQ: the nodes an XPath selects in records FROM..TO of a search set, as trip:FRAGMENT elements. */
    private static void fragments(Req r) throws TripError {
        Element spec = r.child("FRAGMENT_SPEC");
        Data.SearchSet s = spec == null ? null : Data.sets(r.conn).get(Docs.intAttr(spec, "SEARCH_SET"));
        if (s == null)
            throw new TripError(Dispatcher.RC_NOT_FOUND, "Search set " + (spec == null ? "" : spec.getAttribute("SEARCH_SET")) + " does not exist");
        XPathExpression x = compile(Req.text(spec).trim());
        r.res = (Element) r.doc.renameNode(r.res, null, "FRAGMENTSET");
        r.res.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:trip", TRIP_NS);
        int from = Math.max(1, Docs.intAttr(spec, "FROM")), to = Docs.intAttr(spec, "TO") < 1 ? s.recs.size() : Docs.intAttr(spec, "TO"), count = 0;
        for (int i = from; i <= Math.min(to, s.recs.size()); i++) {
            Data.Rec rec = s.recs.get(i - 1);
            if (rec.deleted)
                continue;
            Document doc = document(rec);
            if ("T".equals(spec.getAttribute("HITS")))
                mark(doc, s);
            NodeList nodes = (NodeList) eval(x, doc, XPathConstants.NODESET);
            for (int k = 0; k < nodes.getLength(); k++, count++) {
                Element f = r.doc.createElementNS(TRIP_NS, "trip:FRAGMENT");
                f.setAttribute("BASE", rec.base);
                f.setAttribute("RID", String.valueOf(rec.id));
                f.setAttribute("ORDINAL", String.valueOf(i));
                Node n = nodes.item(k);
                if (n.getNodeType() == Node.ELEMENT_NODE)
                    f.appendChild(r.doc.importNode(n, true));
                else
                    f.setTextContent(n.getNodeValue());
                r.res.appendChild(f);
            }
        }
        r.add("SUMMARY", "RECS", String.valueOf(Math.max(0, Math.min(to, s.recs.size()) - from + 1)), "FRAGMENTS", String.valueOf(count));
    }
}

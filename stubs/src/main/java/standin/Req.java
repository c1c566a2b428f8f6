// Stand-in for the TRIP server: one request being answered, with small XML helpers.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class Req {
    public final Conn conn;
    public final Store store;
    /** The request root element (e.g. SESSION_REQ) and its OP attribute ("" if none). */
    public final Element el;
    public final String op;
    /** The response document; its root res is named after the request (XXX_REQ -> XXX_RES). */
    public final Document doc;
    public Element res;

    Req(Conn conn, Element el, Document doc) {
        this.conn = conn;
        this.store = conn.store;
        this.el = el;
        this.op = el.getAttribute("OP");
        this.doc = doc;
        this.res = doc.getDocumentElement();
    }

    /** Attribute of the request root; "" when missing. */
    public String attr(String name) {
        return el.getAttribute(name);
    }

    public int intAttr(String name, int def) {
        String v = el.getAttribute(name).trim();
        try {
            return v.isEmpty() ? def : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** True when the attribute is "T". */
    public boolean flag(String name) {
        return "T".equals(el.getAttribute(name));
    }

    /** The text directly inside the request root. */
    public String text() {
        return text(el);
    }

    /** First child element of the request root with that name, or null. */
    public Element child(String name) {
        return child(el, name);
    }

    public static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && n.getNodeName().equals(name))
                return (Element) n;
        return null;
    }

    /** The text nodes directly inside e, joined ("" for null). */
    public static String text(Element e) {
        StringBuilder sb = new StringBuilder();
        if (e != null)
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
                if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
                    sb.append(n.getNodeValue());
        return sb.toString();
    }

    /** The text inside e, trimmed in an IMPORT (the client writes export files indented). */
    public String sent(Element e) {
        return op.equals("IMPORT") ? text(e).trim() : text(e);
    }

    /** Appends a new element to the response root; kv = attribute name, value, name, value ... */
    public Element add(String name, String... kv) {
        return add(res, name, kv);
    }

    public Element add(Element parent, String name, String... kv) {
        Element e = doc.createElement(name);
        for (int i = 0; i + 1 < kv.length; i += 2)
            e.setAttribute(kv[i], kv[i + 1]);
        parent.appendChild(e);
        return e;
    }

    /** Appends <name>text</name> to parent. */
    public Element addText(Element parent, String name, String text) {
        Element e = add(parent, name);
        e.appendChild(doc.createTextNode(text));
        return e;
    }

    /** Decodes a password the client encoded with StringCodec (LOGIN, PROXY_AUTH, USER_REQ). */
    public static String password(String encoded) {
        return Session.decodePassword(encoded);
    }

    /** Base64 of UTF-8 text, as the client's Base64.decodeText reads it (window lines, logs). */
    public static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Decodes base64 (either client variant). */
    public static byte[] unbase64(String b64) {
        return Base64.getMimeDecoder().decode(b64);
    }
}

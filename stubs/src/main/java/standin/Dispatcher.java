// Stand-in for the TRIP server: turns one XML request document into one XML response document,
// the same for every transport (TRIPnet, HTTP web/grid, JNI local).
//
// Adding requests (other files of package standin):
//   public final class Foo implements Module {            // list it in
//       public void register() {                          // stubs/src/main/resources/META-INF/services/standin.Module
//           Handlers.on("FOO_REQ", "GET", r -> { ... });  // root element + OP; OP null = any OP
//       }
//       public void init(Store s) { ... }                 // optional: fill each new Store (sample data)
//   }
// A handler gets a Req: r.el = request root, r.op, r.attr/intAttr/flag/text/child, r.conn (Conn: user,
// loggedIn, sessionId, state(key, make) per session, notify(payload) for 'N' packets on TRIPnet),
// r.store (Store: users, views, part(Class, make) for a module's shared data). It fills r.res (the
// response root XXX_RES, created from XXX_REQ; r.add/addText append children; r.res may be replaced by
// r.doc.renameNode for other names) or throws TripError(rc, message) -> <ERROR RC="rc">message</ERROR>.
// Requests registered with Handlers.on are refused before login (r.conn.user is set for them);
// Handlers.open registers one also answered before login (LOGIN, NULL_REQ, PROXY_AUTH_REQ ...).
// Requests run one at a time (Store.lock, released while Conn.notify waits for the client). No
// whitespace is written between elements (the client casts every child of the root to Element).
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class Dispatcher {
    /** Error codes of the stand-in (ERROR RC). */
    public static final int RC_BAD_REQUEST = 10010, RC_NOT_LOGGED_IN = 10011, RC_INTERNAL = 10099,
        RC_LOGIN_FAILED = 10302, RC_NOT_FOUND = 10404;

    private Dispatcher() {
    }

    /** Answers one request of connection c: UTF-8 XML in, UTF-8 XML out. */
    public static byte[] handle(Conn c, byte[] xml) {
        Document res;
        String name = "?", op = "";
        c.store.lock.lock();
        try {
            try {
                Element el = parse(xml).getDocumentElement();
                name = el.getNodeName();
                op = el.getAttribute("OP");
                Handlers.Handler h = Handlers.handler(name, op);
                if (h == null)
                    throw new TripError(RC_BAD_REQUEST, "Unknown request " + name + (op.isEmpty() ? "" : " OP=" + op));
                if (!c.loggedIn && !Handlers.isOpen(name, op))
                    throw new TripError(RC_NOT_LOGGED_IN, "No user is logged in to this session");
                Req r = new Req(c, el, newDocument(name.endsWith("_REQ") ? name.substring(0, name.length() - 4) + "_RES" : name + "_RES"));
                h.handle(r);
                res = r.doc;
            } catch (TripError e) {
                res = error(e.rc, e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                res = error(RC_INTERNAL, "Stand-in server failure: " + e);
            }
            c.log(xml, res, name, op);
        } finally {
            c.store.lock.unlock();
        }
        return serialize(res);
    }

    /** The ERROR response: the message must be the first child of the root. */
    public static Document error(int rc, String message) {
        Document d = newDocument("ERROR");
        d.getDocumentElement().setAttribute("RC", String.valueOf(rc));
        d.getDocumentElement().appendChild(d.createTextNode(message == null || message.isEmpty() ? "Error " + rc : message));
        return d;
    }

    public static Document newDocument(String root) {
        try {
            Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            d.setXmlStandalone(true);
            d.appendChild(d.createElement(root));
            return d;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Parses XML bytes; a bare '&' is tolerated. */
    public static Document parse(byte[] xml) throws TripError {
        String s = new String(xml, StandardCharsets.UTF_8);
        try {
            return builder().parse(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            try {
                String fixed = s.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;");
                return builder().parse(new ByteArrayInputStream(fixed.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e2) {
                throw new TripError(RC_BAD_REQUEST, "Malformed request: " + e.getMessage());
            }
        }
    }

    private static DocumentBuilder builder() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder b = f.newDocumentBuilder();
        b.setErrorHandler(null);
        return b;
    }

    public static byte[] serialize(Document d) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.setOutputProperty(OutputKeys.INDENT, "no");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            t.transform(new DOMSource(d), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

// Stand-in for the TRIP server's side of the TRIP Java toolkit (TRIPjtk) that the JDBC driver (007_trip) calls
// through the com.talsatro.trip.jtk stand-in: <JTK_REQ OP=".." SESSION=".."> -> <JTK_RES RC=".."> (odd RC =
// success; a failure has <MSG>). OPs: LOGIN, LOGOUT, SESSIONINFO, VERSION, SHELLSYMBOL and EXPORT through the
// filters sqlgetencoding, execsql (standin.Sql; ERRORCODE 1 = last block, 3 = more follow, 0 = Fault) and
// sqlgetobject (the bytes behind a fetchKey of the last execsql answer).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public final class Jtk implements Module {
    private static final String ENCODING = "UTF-8";

    @Override
    public void register() {
        Handlers.open("JTK_REQ", "LOGIN", Jtk::login);
        Handlers.on("JTK_REQ", null, Jtk::call);
    }

    private static void login(Req r) {
        String name = Req.text(r.child("USER")), pw = Req.text(r.child("PASSWORD"));
        Store.User u = r.store.users.get(name);
        if (u == null || !pw.equals(u.password)) {
            fail(r, u == null ? "Unknown user " + name : "Invalid password for user " + u.name);
            return;
        }
        Conn c = r.conn;
        c.reset();
        c.user = u.name;
        c.loggedIn = true;
        c.sessionId = String.valueOf(r.store.nextId());
        c.lang = r.intAttr("LANG", 9);
        r.res.setAttribute("RC", "1");
        r.res.setAttribute("SESSION", c.sessionId);
    }

    private static void call(Req r) throws TripError {
        if (!r.attr("SESSION").equals(r.conn.sessionId)) {
            fail(r, "Invalid session " + r.attr("SESSION"));
            return;
        }
        r.res.setAttribute("RC", "1");
        switch (r.op) {
            case "EXPORT":
                export(r);
                break;
            case "SESSIONINFO":
                String type = Req.text(r.child("TYPE")).trim();
                if (!type.equals("2")) {
                    fail(r, "Session information of type " + type + " is not supported");
                    break;
                }
                Store.User u = r.store.users.get(r.conn.user);
                r.addText(r.res, "PARAM", u == null ? "--" : u.dateSeps());
                // the toolkit numbers the date forms 1..17 (SQLDateFormInfo), the server lists them from 0
                r.addText(r.res, "PARAM", String.valueOf(u == null ? 1 : u.dateForm() + 1))
                    .setAttribute("TYPE", "INTEGER");
                break;
            case "VERSION":
                r.addText(r.res, "PARAM", r.store.kernelVersion);
                break;
            case "SHELLSYMBOL":
                String sym = Req.text(r.child("NAME")).trim().toUpperCase(java.util.Locale.ROOT);
                int month = Arrays.asList("JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC").indexOf(sym);
                if (month < 0)
                    fail(r, "Unknown shell symbol " + sym);
                else
                    r.addText(r.res, "PARAM", Store.MONTHS.split(",")[month]);
                break;
            case "LOGOUT":
                r.conn.reset();
                break;
            default:
                throw new TripError(Dispatcher.RC_BAD_REQUEST, "Unknown request JTK_REQ OP=" + r.op);
        }
    }

    private static void export(Req r) {
        String filter = Req.text(r.child("NAME")), args = Req.text(r.child("ARGUMENTS"));
        Map<String, byte[]> lobs = r.conn.state("standin.Jtk.lobs", HashMap::new);
        Element f = r.add("FILTER", "ERRORCODE", "1");
        byte[] buffer;
        switch (filter) {
            case "sqlgetencoding":
                buffer = ENCODING.getBytes(StandardCharsets.ISO_8859_1);
                break;
            case "execsql":
                lobs.clear();
                Sql.Block b = Sql.of(r.store).exec(r, args, r.intAttr("OPTIONS", 0), r.intAttr("BLOCKNO", 1), lobs);
                if (b.doc.getDocumentElement().getNodeName().equals("Fault")) {
                    f.setAttribute("ERRORCODE", "0");
                    r.addText(f, "ERRORTEXT", b.doc.getDocumentElement().getTextContent());
                } else if (b.more)
                    f.setAttribute("ERRORCODE", "3");
                buffer = Dispatcher.serialize(b.doc); // UTF-8, the ENCODING
                break;
            case "sqlgetobject":
                String key = args.replaceAll("(?s).*FETCHKEY=([^\n]*).*", "$1").trim();
                buffer = lobs.get(key);
                if (buffer == null) {
                    r.res.removeChild(f);
                    fail(r, "Unknown fetch key " + key);
                    return;
                }
                r.addText(f, "ARGUMENTS", "STRING");
                break;
            default:
                r.res.removeChild(f);
                fail(r, "Unknown filter " + filter);
                return;
        }
        r.addText(f, "BUFFER", Base64.getEncoder().encodeToString(buffer));
    }

    private static void fail(Req r, String message) {
        r.res.setAttribute("RC", "0");
        r.addText(r.res, "MSG", message);
    }
}

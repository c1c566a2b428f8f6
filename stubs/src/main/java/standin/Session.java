// Stand-in for the TRIP server: session bootstrap and session-wide requests (SESSION_REQ, SYSTEM_REQ,
// SUBSYSTEM_LIST_REQ, NULL_REQ, COMFORTER_REQ, PROXY_AUTH_REQ, WS_REQ).
package standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

final class Session {
    /** Login tickets and REST tokens of a store. */
    static final class Auth {
        final Map<String, String> tickets = new HashMap<>(); // ticket -> user
        final List<String[]> tokens = new ArrayList<>();     // {user, tag, access, refresh}
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    // the XOR table of the client's StringCodec (including its second 223)
    private static final int[] FILTER = {2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71,
        73, 79, 83, 89, 97, 101, 103, 107, 109, 113, 127, 131, 137, 139, 149, 151, 157, 163, 167, 173, 179, 181, 191,
        193, 197, 199, 211, 223, 227, 229, 223, 239, 241, 251};

    private Session() {
    }

    static void register() {
        Handlers.open("SESSION_REQ", "CAPABILITIES", r -> {
            Element caps = r.add("CAPS");
            r.add(caps, "TICKETS", "VALUE", "T");
            r.add(caps, "TOKENS", "VALUE", "T");
            r.add(caps, "REQUIRES_APIKEY", "VALUE", "NO");
        });
        Handlers.open("SESSION_REQ", "LOGIN", Session::login);
        Handlers.open("SESSION_REQ", "LOGOUT", r -> r.conn.reset());
        Handlers.on("SESSION_REQ", "GET_TICKET", r -> {
            String t = token(24);
            auth(r).tickets.put(t, user(r));
            r.addText(r.res, "TICKET", t);
        });
        Handlers.on("SESSION_REQ", "DELETE_TICKET", r -> {
            String t = r.text().trim(), u = user(r);
            auth(r).tickets.entrySet().removeIf(e -> t.isEmpty() ? e.getValue().equalsIgnoreCase(u) : e.getKey().equals(t));
        });
        Handlers.on("SESSION_REQ", "CREATE_TOKEN", r -> tokenPair(r, new String[] {user(r), r.attr("TAG"), null, null}));
        Handlers.on("SESSION_REQ", "REFRESH_TOKEN", r -> {
            for (String[] t : auth(r).tokens)
                if (t[3].equals(r.attr("TOKEN"))) {
                    auth(r).tokens.remove(t);
                    tokenPair(r, t);
                    return;
                }
            throw new TripError(Dispatcher.RC_NOT_FOUND, "Unknown or expired refresh token");
        });
        Handlers.on("SESSION_REQ", "REVOKE_TOKENS", r -> {
            String token = r.attr("TOKEN"), u = r.attr("USER").isEmpty() ? user(r) : r.attr("USER");
            int before = auth(r).tokens.size();
            auth(r).tokens.removeIf(t -> token.isEmpty() ? t[0].equalsIgnoreCase(u) && t[1].equals(r.attr("TAG"))
                : t[2].equals(token) || t[3].equals(token));
            r.add("TOKENS", "COUNT", String.valueOf(before - auth(r).tokens.size()));
        });
        Handlers.on("SESSION_REQ", "SET_LOGGING", r -> {
            r.conn.apiLogOn = r.flag("API_LOG");
            r.conn.xpiLogOn = r.flag("XPI_LOG");
            if (!r.conn.apiLogOn)
                r.conn.apiLog.setLength(r.conn.apiMark = 0);
            if (!r.conn.xpiLogOn)
                r.conn.xpiLog.setLength(r.conn.xpiMark = 0);
        });
        Handlers.on("SESSION_REQ", "SET_LOG_CHECKPOINT", r -> {
            r.conn.apiMark = r.conn.apiLog.length();
            r.conn.xpiMark = r.conn.xpiLog.length();
        });
        Handlers.on("SESSION_REQ", "GET_LOG", r -> {
            boolean api = !r.attr("TYPE").equals("XPI_LOG"), fromMark = r.attr("NR").equals("1");
            StringBuilder log = api ? r.conn.apiLog : r.conn.xpiLog;
            String text = log.substring(fromMark ? (api ? r.conn.apiMark : r.conn.xpiMark) : 0);
            r.addText(r.res, api ? "API_LOG" : "XPI_LOG", text.isEmpty() ? "" : Req.base64(text));
        });
        Handlers.on("SESSION_REQ", "LIST_VIEWS", r -> {
            r.store.views.forEach((name, fields) -> {
                Element v = r.add("VIEW", "NAME", name);
                for (String f : fields)
                    r.add(v, "FIELD", "NAME", f);
            });
        });
        // The stand-in is licensed for no product, always; login then fails with -9.
        Handlers.on("SYSTEM_REQ", "LICENSES", r -> { });
        Handlers.on("SYSTEM_REQ", "DFORMS", r -> Store.DATE_FORMS.forEach((id, display) ->
            r.add("DFORM", "ID", String.valueOf(id), "DISPLAY", display)));
        Handlers.on("SYSTEM_REQ", "DFORMINFO", r -> {
            Store.User u = r.store.users.get(r.conn.user);
            r.addText(r.res, "DFORM_NUM", String.valueOf(u == null ? 0 : u.dform));
            r.addText(r.res, "DFORM_SEP", u == null || u.dformSeps.isEmpty() ? "--" : u.dformSeps);
            r.addText(r.res, "MONTHS", Store.MONTHS);
        });
        Handlers.on("SYSTEM_REQ", "FTYPES", r -> Store.FIELD_TYPES.forEach((name, id) ->
            r.add("FTYPE", "ID", String.valueOf(id), "DISPLAY", name)));
        Handlers.on("SUBSYSTEM_LIST_REQ", null, r -> r.store.subsystems.forEach((name, id) ->
            r.add("OBJECT", "NAME", name, "ID", String.valueOf(id), "TYPE", "SUBSYSTEM")));
        Handlers.open("NULL_REQ", null, r -> {
            for (String[] j : r.conn.doneJobs) {
                Element q = r.add("QMSG", "JOB_ID", j[0], "STATUS", j[1], "SUCCESS", j[2]);
                r.addText(q, "MSG", j[3] == null ? "" : j[3]);
                if (j[4] != null && !j[4].isEmpty())
                    r.addText(q, "FILE", j[4]);
            }
            r.conn.doneJobs.clear();
        });
        Handlers.on("COMFORTER_REQ", null, r -> {
            boolean search = !r.el.hasAttribute("SEARCH") || r.flag("SEARCH");
            boolean sort = !r.el.hasAttribute("SORT") || r.flag("SORT"), graph = r.flag("GRAPH");
            boolean on = !r.op.equals("STOP");
            if (search)
                r.conn.notifySearch = on;
            if (sort)
                r.conn.notifySort = on;
            if (graph)
                r.conn.notifyGraph = on;
            r.conn.notifyInterval = r.intAttr("INTERVAL", r.conn.notifyInterval);
        });
        Handlers.open("PROXY_AUTH_REQ", null, r -> {
            String pw = Req.text(r.child("PASSWORD"));
            Store.User u = check(r, r.attr("USER"), r.flag("ENCRYPTED") ? decodePassword(pw) : pw);
            r.conn.reset();
            r.conn.user = u.name;
            r.conn.loggedIn = true;
        });
        Handlers.open("WS_REQ", null, r -> r.conn.iniFile = r.attr("INIFILE"));
    }

    private static void login(Req r) throws TripError {
        String name = r.attr("USER"), pw = r.flag("ENCRYPTION") ? decodePassword(r.text()) : r.text();
        Store.User u;
        if (name.isEmpty()) { // LoginTicket: an empty user name and the ticket as password
            String owner = pw == null ? null : auth(r).tickets.get(pw);
            u = owner == null ? null : r.store.users.get(owner);
            if (u == null)
                throw new TripError(Dispatcher.RC_LOGIN_FAILED, "Invalid or revoked login ticket");
        } else
            u = check(r, name, pw);
        Conn c = r.conn;
        c.reset();
        c.user = u.name;
        c.loggedIn = true;
        c.sessionId = String.valueOf(r.store.nextId());
        c.lang = r.intAttr("LANG", 0);
        r.addText(r.res, "SESSION", c.sessionId);
        r.addText(r.res, "USER", u.name);
        r.add("RIGHTS", "UM", u.um ? "T" : "F", "FM", u.fm ? "T" : "F", "SM", u.sm ? "T" : "F");
        Element v = r.addText(r.res, "VERSION", r.store.kernelVersion);
        v.setAttribute("REVNO", "1");
        v.setAttribute("BUILDNO", "1");
        r.addText(r.res, "PID", String.valueOf(ProcessHandle.current().pid()));
        r.addText(r.res, "CHARSET", "UTF");
    }

    private static Store.User check(Req r, String name, String pw) throws TripError {
        Store.User u = r.store.users.get(name);
        if (u == null)
            throw new TripError(Dispatcher.RC_LOGIN_FAILED, "Unknown user " + name);
        if (pw == null || !pw.equals(u.password))
            throw new TripError(Dispatcher.RC_LOGIN_FAILED, "Invalid password for user " + u.name);
        return u;
    }

    private static String user(Req r) {
        return r.conn.user;
    }

    private static Auth auth(Req r) {
        return r.store.part(Auth.class, Auth::new);
    }

    private static void tokenPair(Req r, String[] t) {
        t[2] = token(32);
        t[3] = token(32);
        auth(r).tokens.add(t);
        Element pair = r.add("TOKEN");
        r.addText(pair, "TOKEN_ACCESS", t[2]).setAttribute("EXPIRES_IN", "3600");
        r.addText(pair, "TOKEN_REFRESH", t[3]).setAttribute("EXPIRES_IN", "86400");
    }

    private static String token(int n) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++)
            sb.append(abc.charAt(RANDOM.nextInt(abc.length())));
        return sb.toString();
    }

    /** Reverses StringCodec.encrypt: length at bytes 5 and 15, chars from 100+len, XORed with FILTER. */
    static String decodePassword(String encoded) {
        byte[] b;
        try {
            b = Req.unbase64(encoded);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (b.length < 16)
            return null;
        int len = ((b[5] & 0xff) ^ FILTER[FILTER.length - 1]) | ((b[15] & 0xff) ^ FILTER[FILTER.length >> 1]);
        int off = 100 + len, k = len % FILTER.length;
        if (off + 2 * len > b.length)
            return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            int hi = unxor(b[off++], FILTER[k]);
            k = (k + 1) % FILTER.length;
            int lo = unxor(b[off++], FILTER[k]);
            k = (k + 1) % FILTER.length;
            sb.append((char) (hi << 8 | lo));
        }
        return sb.toString();
    }

    // a stored 0xFF stands for a zero after XOR (byte == filter) or for 0xFF ^ filter: prefer printable ASCII
    private static int unxor(byte stored, int f) {
        int v = stored & 0xff;
        if (v != 0xff)
            return v ^ f;
        int alt = 0xff ^ f;
        return (f < 0x20 || f > 0x7e) && alt >= 0x20 && alt <= 0x7e ? alt : f;
    }
}

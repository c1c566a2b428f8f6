// Stand-in for the TRIP server's control database: the OBJECT element of a control object
// (TdbControlObject), creation/modification stamps, and the manager rights of the session's user.
package standin;

import java.util.Locale;

import org.w3c.dom.Element;

final class CtlObj {
    /** ERROR RC: the user lacks the rights; the object exists already. */
    static final int RC_DENIED = 10403, RC_EXISTS = 10409;

    /** Who created a control object and when it was created and last changed (ms). */
    static final class Stamp {
        String owner;
        final long created = System.currentTimeMillis();
        long changed = created;

        Stamp(String owner) {
            this.owner = owner;
        }

        void touch() {
            changed = System.currentTimeMillis();
        }
    }

    private CtlObj() {
    }

    /** Appends <OBJECT TYPE NAME OWNER CDATE CTIME MDATE MTIME kv...>comment</OBJECT> to parent. */
    static Element object(Req r, Element parent, String type, String name, Stamp s, String comment, String... kv) {
        Element e = r.add(parent, "OBJECT", "TYPE", type, "NAME", name);
        if (s != null) {
            String[] c = Data.stamp(r, s.created).split(" "), m = Data.stamp(r, s.changed).split(" ");
            e.setAttribute("OWNER", s.owner);
            e.setAttribute("CDATE", c[0]);
            e.setAttribute("CTIME", c[1]);
            e.setAttribute("MDATE", m[0]);
            e.setAttribute("MTIME", m[1]);
        }
        for (int i = 0; i + 1 < kv.length; i += 2)
            e.setAttribute(kv[i], kv[i + 1]);
        if (comment != null && !comment.isEmpty())
            e.appendChild(r.doc.createTextNode(comment));
        return e;
    }

    /** The session's user. */
    static Store.User me(Req r) throws TripError {
        Store.User u = r.store.users.get(r.conn.user);
        if (u == null)
            throw new TripError(Dispatcher.RC_NOT_LOGGED_IN, "User " + r.conn.user + " no longer exists");
        return u;
    }

    /** True for a user manager (or system manager). */
    static boolean um(Req r) throws TripError {
        return me(r).um || me(r).sm;
    }

    /** True for a file manager (or system manager). */
    static boolean fm(Req r) throws TripError {
        return me(r).fm || me(r).sm;
    }

    static void require(boolean allowed, String what) throws TripError {
        if (!allowed)
            throw new TripError(RC_DENIED, "Not authorized to " + what);
    }

    /** The NAME attribute, required. */
    static String name(Req r, String attr) throws TripError {
        String n = r.attr(attr).trim();
        if (n.isEmpty())
            throw new TripError(Dispatcher.RC_BAD_REQUEST, r.el.getNodeName() + " needs " + attr);
        return n.toUpperCase(Locale.ROOT);
    }

    /** Adds <MSG RC="0">text</MSG> (printed by the examples through messageList()). */
    static void msg(Req r, String text) {
        r.addText(r.res, "MSG", text).setAttribute("RC", "0");
    }
}

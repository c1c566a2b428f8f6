// Stand-in for the TRIP server's stored procedures: PROC_REQ (users/TdbProcedure) and PROCEDURE_LIST_REQ
// (control/TdbProcedureList). A procedure belongs to a user or a group; a user may use his own procedures and
// those of his groups. SAVE stores the CCL of one of the session's search sets (Data.sets); the CCL engine
// runs a procedure ("FIND SAVE name") with the lines from Procedures.lines. EXPORT answers the OBJECT, lines
// and COMMENT that IMPORT takes back.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class Procedures implements Module {
    static final class Proc {
        final String owner;
        String name, comment = "";
        final List<String> lines = new ArrayList<>();
        final CtlObj.Stamp stamp;

        Proc(String owner, String name) {
            this.owner = owner;
            this.name = name;
            stamp = new CtlObj.Stamp(owner);
        }
    }

    /** Procedures by "OWNER.NAME". */
    static final class State {
        final Map<String, Proc> procs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    static State state(Store s) {
        return s.part(State.class, State::new);
    }

    /**
     * The CCL lines of the procedure name ("NAME" or "OWNER.NAME") that user may run: his own, else one of
     * his groups'; null when there is none.
     */
    public static List<String> lines(Store s, String user, String name) {
        Proc p = find(s, user, name);
        return p == null ? null : new ArrayList<>(p.lines);
    }

    private static Proc find(Store s, String user, String name) {
        Map<String, Proc> procs = state(s).procs;
        int dot = name.indexOf('.');
        if (dot > 0)
            return owners(s, user).contains(name.substring(0, dot).toUpperCase(Locale.ROOT)) ? procs.get(name) : null;
        for (String o : owners(s, user))
            if (procs.containsKey(o + "." + name))
                return procs.get(o + "." + name);
        return null;
    }

    /** The owners whose procedures user may use: himself, then his groups (upper case). */
    private static List<String> owners(Store s, String user) {
        List<String> o = new ArrayList<>();
        o.add(user.toUpperCase(Locale.ROOT));
        for (String g : UserAdmin.groupsOf(s, user))
            o.add(g.toUpperCase(Locale.ROOT));
        return o;
    }

    /** The OWNER of the request (default: the session's user), which must be the user, one of his groups, or any for a system manager. */
    private static String owner(Req r) throws TripError {
        return owner(r, r.attr("OWNER"));
    }

    private static String owner(Req r, String given) throws TripError {
        String o = (given.trim().isEmpty() ? r.conn.user : given.trim()).toUpperCase(Locale.ROOT);
        if (!r.store.users.containsKey(o) && !UserAdmin.isGroup(r.store, o))
            throw new TripError(Dispatcher.RC_NOT_FOUND, "No user or group " + o);
        CtlObj.require(owners(r.store, r.conn.user).contains(o) || CtlObj.me(r).sm, "use the procedures of " + o);
        return o;
    }

    private static Proc need(Req r) throws TripError {
        String o = owner(r), name = CtlObj.name(r, "NAME");
        Proc p = r.attr("OWNER").trim().isEmpty() ? find(r.store, r.conn.user, name) : state(r.store).procs.get(o + "." + name);
        if (p == null)
            throw new TripError(Dispatcher.RC_NOT_FOUND, "Procedure " + name + " does not exist");
        return p;
    }

    /** A name for a new procedure of o; an empty or taken name is refused. */
    private static String free(Req r, String o, String name) throws TripError {
        if (name.isEmpty())
            throw new TripError(Dispatcher.RC_BAD_REQUEST, "PROC_REQ needs a new NAME");
        if (state(r.store).procs.containsKey(o + "." + name))
            throw new TripError(CtlObj.RC_EXISTS, "Procedure " + o + "." + name + " exists already");
        return name;
    }

    private static void object(Req r, Proc p) {
        CtlObj.object(r, r.res, "PROCEDURE", p.name, p.stamp, p.comment);
    }

    @Override
    public void register() {
        Handlers.Handler get = r -> {
            Proc p = need(r);
            object(r, p);
            for (String l : p.lines)
                r.addText(r.res, "L", l);
            if (r.op.equals("EXPORT"))
                r.addText(r.res, "COMMENT", p.comment);
        };
        Handlers.on("PROC_REQ", "GET", get);
        Handlers.on("PROC_REQ", "EXPORT", get);
        Handlers.on("PROC_REQ", "COPY", r -> {
            Proc p = need(r);
            Element to = r.child("TO");
            String o = owner(r, to == null ? "" : to.getAttribute("OWNER"));
            Proc c = new Proc(o, free(r, o, to == null ? "" : to.getAttribute("NAME").trim().toUpperCase(Locale.ROOT)));
            state(r.store).procs.put(o + "." + c.name, c);
            c.lines.addAll(p.lines);
            c.comment = p.comment;
            object(r, c);
            CtlObj.msg(r, "Procedure " + p.owner + "." + p.name + " copied to " + o + "." + c.name);
        });
        Handlers.on("PROC_REQ", "RENAME", r -> {
            Proc p = need(r);
            String to = CtlObj.name(r, "NEWNAME");
            free(r, p.owner, to);
            state(r.store).procs.remove(p.owner + "." + p.name);
            p.name = to;
            p.stamp.touch();
            state(r.store).procs.put(p.owner + "." + to, p);
            object(r, p);
            CtlObj.msg(r, "Procedure renamed to " + p.owner + "." + to);
        });
        Handlers.on("PROC_REQ", "DELETE", r -> {
            Proc p = need(r);
            state(r.store).procs.remove(p.owner + "." + p.name);
            CtlObj.msg(r, "Procedure " + p.owner + "." + p.name + " deleted");
        });
        Handlers.Handler write = r -> {
            String o = owner(r), name = CtlObj.name(r, "NAME");
            Proc p = state(r.store).procs.get(o + "." + name);
            boolean create = !r.op.equals("PUT") && !(r.op.equals("IMPORT") && r.flag("UPDATE"));
            if (create)
                free(r, o, name);
            if (!create && p == null)
                throw new TripError(Dispatcher.RC_NOT_FOUND, "Procedure " + o + "." + name + " does not exist");
            List<String> lines = new ArrayList<>();
            if (r.op.equals("SAVE")) {
                Map<Integer, Data.SearchSet> sets = Data.sets(r.conn);
                int no = r.intAttr("SEARCH", 0);
                Data.SearchSet set = no == 0 ? sets.values().stream().reduce((a, b) -> b).orElse(null) : sets.get(no);
                if (set == null)
                    throw new TripError(Dispatcher.RC_NOT_FOUND, "Search set " + no + " does not exist");
                if (!set.base.isEmpty())
                    lines.add("BASE " + set.base);
                lines.add(set.command);
            } else
                for (Node n = r.el.getFirstChild(); n != null; n = n.getNextSibling())
                    if (n.getNodeName().equals("L"))
                        lines.add(r.sent((Element) n));
            if (p == null)
                state(r.store).procs.put(o + "." + name, p = new Proc(o, name));
            p.lines.clear();
            p.lines.addAll(lines);
            if (r.child("COMMENT") != null)
                p.comment = r.sent(r.child("COMMENT"));
            p.stamp.touch();
            object(r, p);
            CtlObj.msg(r, "Procedure " + o + "." + name + " saved");
        };
        Handlers.on("PROC_REQ", "SAVE", write);
        Handlers.on("PROC_REQ", "CREATE", write);
        Handlers.on("PROC_REQ", "PUT", write);
        Handlers.on("PROC_REQ", "IMPORT", write);
        Handlers.on("PROCEDURE_LIST_REQ", null, r -> {
            String o = owner(r);
            for (Proc p : state(r.store).procs.values())
                if (p.owner.equals(o))
                    object(r, p);
        });
    }
}

// Stand-in for the TRIP server's forms: FORM_REQ (forms/TdbFormat: output formats, entry forms, search forms,
// TYPE = the control-object type name) and the form lists OUTPUT_FORMAT_LIST_REQ and ENTRY_FORM_LIST_REQ
// (control/TdbOutputFormatList, TdbEntryFormList). Changing a form needs a file manager or the database owner.
// EXPORT answers the lines and COMMENT that IMPORT takes back.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class Forms implements Module {
    static final class Form {
        final String type, base;
        String name;
        String comment = "";
        final List<String> lines = new ArrayList<>();
        final CtlObj.Stamp stamp;

        Form(String type, String base, String name, String owner) {
            this.type = type;
            this.base = base;
            this.name = name;
            stamp = new CtlObj.Stamp(owner);
        }
    }

    /** Forms by "TYPE BASE NAME" (upper case). */
    static final class State {
        final Map<String, Form> forms = new LinkedHashMap<>();
    }

    private static final List<String> TYPES = List.of("OUTPUT_FORMAT", "ENTRY_FORM", "SEARCH_FORM");

    @Override
    public void register() {
        Handlers.Handler get = r -> {
            Form f = form(r, true);
            for (String l : f.lines)
                r.addText(r.res, "L", l);
            r.addText(r.res, "COMMENT", f.comment);
        };
        Handlers.on("FORM_REQ", "GET", get);
        Handlers.on("FORM_REQ", "EXPORT", get);
        Handlers.on("FORM_REQ", "COPY", r -> {
            Form f = form(r, true);
            Element to = r.child("TO");
            String base = base(r, to == null ? "" : to.getAttribute("BASE"));
            String name = to == null ? "" : to.getAttribute("NAME").trim().toUpperCase(Locale.ROOT);
            Form c = new Form(f.type, base, free(r, f.type, base, name), r.conn.user);
            mayChange(r, c.base);
            c.lines.addAll(f.lines);
            c.comment = f.comment;
            state(r).forms.put(key(c.type, c.base, c.name), c);
            object(r, c);
            CtlObj.msg(r, "Form " + f.name + " copied to " + c.name);
        });
        Handlers.on("FORM_REQ", "RENAME", r -> {
            Form f = form(r, true);
            mayChange(r, f.base);
            String to = free(r, f.type, f.base, CtlObj.name(r, "NEWNAME"));
            state(r).forms.remove(key(f.type, f.base, f.name));
            f.name = to;
            f.stamp.touch();
            state(r).forms.put(key(f.type, f.base, f.name), f);
            object(r, f);
            CtlObj.msg(r, "Form renamed to " + to);
        });
        Handlers.on("FORM_REQ", "DELETE", r -> {
            Form f = form(r, true);
            mayChange(r, f.base);
            state(r).forms.remove(key(f.type, f.base, f.name));
            CtlObj.msg(r, "Form " + f.name + " deleted");
        });
        Handlers.Handler write = r -> {
            boolean create = r.op.equals("CREATE") || r.op.equals("IMPORT") && !r.flag("UPDATE");
            Form f = form(r, !create);
            mayChange(r, f.base);
            f.lines.clear();
            for (Node n = r.el.getFirstChild(); n != null; n = n.getNextSibling())
                if (n.getNodeName().equals("L"))
                    f.lines.add(r.sent((Element) n));
            if (r.child("COMMENT") != null)
                f.comment = r.sent(r.child("COMMENT"));
            f.stamp.touch();
            state(r).forms.put(key(f.type, f.base, f.name), f);
            object(r, f);
            CtlObj.msg(r, "Form " + f.name + (create ? " created" : " saved"));
        };
        Handlers.on("FORM_REQ", "CREATE", write);
        Handlers.on("FORM_REQ", "PUT", write);
        Handlers.on("FORM_REQ", "IMPORT", write);
        Handlers.on("OUTPUT_FORMAT_LIST_REQ", null, r -> list(r, "OUTPUT_FORMAT"));
        Handlers.on("ENTRY_FORM_LIST_REQ", null, r -> list(r, "ENTRY_FORM"));
    }

    private static State state(Req r) {
        return r.store.part(State.class, State::new);
    }

    private static String key(String type, String base, String name) {
        return type + " " + base + " " + name;
    }

    /** The form the request names: it must exist (exists) or must not (a new, unstored Form). */
    private static Form form(Req r, boolean exists) throws TripError {
        String type = CtlObj.name(r, "TYPE"), name = CtlObj.name(r, "NAME");
        if (!TYPES.contains(type))
            throw new TripError(Dispatcher.RC_BAD_REQUEST, "Unknown form type " + type);
        String base = base(r, r.attr("BASE"));
        Form f = state(r).forms.get(key(type, base, name));
        if (exists && f == null)
            throw new TripError(Dispatcher.RC_NOT_FOUND, "Form " + name + " does not exist");
        if (!exists)
            free(r, type, base, name);
        return f != null ? f : new Form(type, base, name, r.conn.user);
    }

    /** The database a form belongs to: "" for none, else the stored name of an existing database. */
    private static String base(Req r, String name) throws TripError {
        return name.isEmpty() ? "" : Data.of(r.store).need(name).name;
    }

    /** A name for a new form; an empty or taken name is refused. */
    private static String free(Req r, String type, String base, String name) throws TripError {
        if (name.isEmpty())
            throw new TripError(Dispatcher.RC_BAD_REQUEST, "FORM_REQ needs a new NAME");
        if (state(r).forms.containsKey(key(type, base, name)))
            throw new TripError(CtlObj.RC_EXISTS, "Form " + name + " exists already");
        return name;
    }

    private static void mayChange(Req r, String base) throws TripError {
        Data.Base b = Data.of(r.store).base(base);
        CtlObj.require(CtlObj.fm(r) || b != null && b.owner.equalsIgnoreCase(r.conn.user), "change forms");
    }

    private static void object(Req r, Form f) {
        CtlObj.object(r, r.res, f.type, f.name, f.stamp, f.comment, "BASE", f.base);
    }

    private static void list(Req r, String type) throws TripError {
        String base = Data.of(r.store).need(r.attr("BASE")).name;
        for (Form f : state(r).forms.values())
            if (f.type.equals(type) && f.base.equals(base))
                object(r, f);
    }
}

// Stand-in for the TRIP server's forms: FORM_REQ (forms/TdbFormat: output formats, entry forms, search forms,
// TYPE = the control-object type name) and the form lists OUTPUT_FORMAT_LIST_REQ and ENTRY_FORM_LIST_REQ
// (control/TdbOutputFormatList, TdbEntryFormList). Changing a form needs a file manager or the database owner.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class Forms implements Module {
    static final class Form {
        final String type, base, name;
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
        Handlers.on("FORM_REQ", "GET", r -> {
            Form f = form(r, true);
            for (String l : f.lines)
                r.addText(r.res, "L", l);
            r.addText(r.res, "COMMENT", f.comment);
        });
        Handlers.on("FORM_REQ", "DELETE", r -> {
            Form f = form(r, true);
            mayChange(r, f.base);
            state(r).forms.remove(key(f.type, f.base, f.name));
            CtlObj.msg(r, "Form " + f.name + " deleted");
        });
        Handlers.Handler write = r -> {
            boolean create = r.op.equals("CREATE");
            Form f = form(r, !create);
            mayChange(r, f.base);
            f.lines.clear();
            for (Node n = r.el.getFirstChild(); n != null; n = n.getNextSibling())
                if (n.getNodeName().equals("L"))
                    f.lines.add(Req.text((Element) n));
            if (r.child("COMMENT") != null)
                f.comment = Req.text(r.child("COMMENT"));
            f.stamp.touch();
            state(r).forms.put(key(f.type, f.base, f.name), f);
            object(r, f);
            CtlObj.msg(r, "Form " + f.name + (create ? " created" : " saved"));
        };
        Handlers.on("FORM_REQ", "CREATE", write);
        Handlers.on("FORM_REQ", "PUT", write);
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
        String base = r.attr("BASE").isEmpty() ? "" : Data.of(r.store).need(r.attr("BASE")).name;
        Form f = state(r).forms.get(key(type, base, name));
        if (exists && f == null)
            throw new TripError(Dispatcher.RC_NOT_FOUND, "Form " + name + " does not exist");
        if (!exists && f != null)
            throw new TripError(CtlObj.RC_EXISTS, "Form " + name + " exists already");
        return f != null ? f : new Form(type, base, name, r.conn.user);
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

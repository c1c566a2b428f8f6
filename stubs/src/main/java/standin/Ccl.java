// Stand-in for the TRIP server's CCL sessions (the TRIP kernel): QUERY_REQ (CCL commands BASE, FIND [SAVE], SHOW,
// MORE, DISPLAY, DEFINE, HISTORY, STOP and the internal {_DEL}, {_OPN}, {_FIN}; GET_HISTORY, CHECKPOINT, ROLLBACK),
// WINDOW_REQ (kernel windows), TERM_REQ (on-demand term lists), HITVECTOR_REQ, and Data.query for CCL in
// FETCH/UPDATE/DELETE DOMAIN QUERY. Search sets live in Data.sets(conn); the engine is standin.Find.
// Another dialect (XPATH) of QUERY_REQ OP=QUERY goes to a handler registered as Handlers.on("QUERY_REQ", "XPATH", h).
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import standin.Data.Base;
import standin.Data.Rec;
import standin.Data.SearchSet;

public final class Ccl implements Module {
    private static final Pattern SETNO = Pattern.compile("(?:\\{_SXX\\}|S)\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHOW = Pattern.compile("(?:S\\s*=\\s*(\\d+))?\\s*(?:(\\d+)(?:\\s*-\\s*(\\d+))?)?");
    private static final Set<String> FIND = Set.of("FIND", "F", "FUZZ", "{_FIN}");

    /** A kernel window: its lines, hits {line, start, length}, first lines of records, and the first line shown. */
    static final class Win {
        final int id, rows;
        final String type;
        final List<String> lines = new ArrayList<>();
        final List<int[]> hits = new ArrayList<>();
        final List<Integer> marks = new ArrayList<>();
        int top;

        Win(int id, String type, int rows) {
            this.id = id;
            this.type = type;
            this.rows = rows > 0 ? rows : 20;
        }
    }

    /** The CCL state of a session. */
    static final class State {
        String base = "", thes = "", savedBase;
        int next = 1, findMin, nextWin = 1, nextTermset = 1;
        final Map<Integer, Win> windows = new HashMap<>();
        final Map<String, Integer> mapped = new HashMap<>();
        final Map<Integer, List<Map.Entry<String, Integer>>> termsets = new HashMap<>();
        List<Map.Entry<String, Integer>> pending;
        Map<Integer, SearchSet> saved;
        Win last;
    }

    static State state(Conn c) {
        return c.state("standin.Ccl", State::new);
    }

    @Override
    public void init(Store s) {
        Data d = Data.of(s);
        Data.Query other = d.query;
        d.query = (r, dialect, query, base, thes) -> {
            if (!dialect.isEmpty() && !dialect.equalsIgnoreCase("CCL")) {
                if (other == null)
                    throw new TripError(Dispatcher.RC_BAD_REQUEST, "Query dialect " + dialect + " is not supported");
                return other.run(r, dialect, query, base, thes);
            }
            String[] cw = query.trim().split("\\s+", 2);
            if (!FIND.contains(cw[0].toUpperCase(Locale.ROOT)))
                throw new TripError(Find.RC_CCL, "CCL syntax error: a query must be a FIND command: " + query.trim());
            SearchSet set = Find.search(r, base, cw.length > 1 ? cw[1] : "", thes);
            set.command = query.trim();
            return set;
        };
    }

    @Override
    public void register() {
        Handlers.on("QUERY_REQ", "QUERY", r -> {
            Element q = r.child("QUERY");
            String dialect = q == null ? "" : q.getAttribute("DIALECT");
            if (!dialect.isEmpty() && !dialect.equals("CCL")) {
                Handlers.Handler h = Handlers.handler("QUERY_REQ", dialect);
                if (h == null)
                    throw new TripError(Dispatcher.RC_BAD_REQUEST, "Query dialect " + dialect + " is not supported");
                h.handle(r);
                return;
            }
            command(r, state(r.conn), Req.text(q).trim(), q != null && "T".equals(q.getAttribute("PAGED_DISPLAY")));
        });
        Handlers.on("QUERY_REQ", "GET_HISTORY", r -> detail(r, r.res, set(r, r.intAttr("ID", 0))));
        Handlers.on("QUERY_REQ", "CHECKPOINT", r -> {
            State st = state(r.conn);
            st.saved = new TreeMap<>(Data.sets(r.conn));
            st.savedBase = st.base;
        });
        Handlers.on("QUERY_REQ", "ROLLBACK", r -> {
            State st = state(r.conn);
            if (st.saved == null)
                throw new TripError(Dispatcher.RC_NOT_FOUND, "There is no checkpoint to roll back to");
            Data.sets(r.conn).clear();
            Data.sets(r.conn).putAll(st.saved);
            st.base = st.savedBase;
        });
        Handlers.on("WINDOW_REQ", null, Ccl::window);
        Handlers.on("TERM_REQ", null, Ccl::termset);
        Handlers.on("HITVECTOR_REQ", null, Ccl::hitvector);
    }

    private static void command(Req r, State st, String text, boolean paged) throws TripError {
        String[] cw = text.split("\\s+", 2);
        String cmd = cw[0].toUpperCase(Locale.ROOT), arg = cw.length > 1 ? cw[1].trim() : "", parsed = text;
        Data d = Data.of(r.store);
        Map<Integer, SearchSet> sets = Data.sets(r.conn);
        if (FIND.contains(cmd) && arg.toUpperCase(Locale.ROOT).startsWith("SAVE ")) {
            String name = arg.substring(5).trim();
            List<String> lines = Procedures.lines(r.store, r.conn.user, name);
            if (lines == null)
                throw new TripError(Dispatcher.RC_NOT_FOUND, "Procedure " + name + " does not exist");
            for (String line : lines)
                command(r, st, line.trim(), paged);
            return;
        }
        switch (FIND.contains(cmd) ? "FIND" : cmd) {
            case "BASE":
            case "B":
                if (arg.isEmpty())
                    throw new TripError(Find.RC_CCL, "CCL syntax error: BASE needs a database name");
                String spec = arg.replaceAll("\\s*([=,])\\s*", "$1").toUpperCase(Locale.ROOT);
                d.resolve(spec);
                st.base = spec;
                parsed = "BASE " + spec;
                arg = spec;
                // fall through: BASE makes the database search set, as {_OPN} does
            case "{_OPN}":
                SearchSet all = new SearchSet();
                all.base = arg.toUpperCase(Locale.ROOT);
                all.recs.addAll(d.records(all.base));
                addSet(r, st, all, parsed);
                break;
            case "FIND":
                SearchSet s = Find.search(r, st.base, arg, st.thes);
                parsed = "FIND " + arg;
                if (s.recs.size() < st.findMin) {
                    r.addText(r.res, "MSG", "Fewer than " + st.findMin + " records found: no search set").setAttribute("RC", "0");
                    break;
                }
                addSet(r, st, s, parsed);
                break;
            case "{_DEL}":
                Matcher m = SETNO.matcher(arg);
                if (!m.find())
                    throw new TripError(Find.RC_CCL, "CCL syntax error: {_DEL} needs S=n");
                do
                    sets.remove(set(r, Integer.parseInt(m.group(1))).no);
                while (m.find());
                history(r);
                break;
            case "HISTORY":
                history(r);
                break;
            case "SHOW":
            case "S":
                show(r, st, d, arg);
                break;
            case "MORE":
                if (st.last == null)
                    throw new TripError(Find.RC_CCL, "There is no output to continue: use SHOW first");
                scroll(st.last, "");
                output(r, r.res, st.last);
                break;
            case "DISPLAY":
            case "D":
                display(r, st, d, arg, paged);
                break;
            case "DEFINE":
                define(r, st, d, arg);
                break;
            case "STOP":
            case "EXIT":
                r.add("ABORT");
                return;
            default:
                throw new TripError(Find.RC_CCL, cmd.isEmpty() ? "CCL syntax error: no command" : "CCL syntax error: unknown command " + cmd);
        }
        r.add("BASE", "NAME", name(st.base));
        r.addText(r.res, "COMMAND", parsed);
    }

    /** The name of a base spec: "LEWIS" for the ad-hoc cluster "LEWIS=ALICE,CARROLL". */
    private static String name(String spec) {
        return spec.contains("=") ? spec.substring(0, spec.indexOf('=')) : spec;
    }

    private static void addSet(Req r, State st, SearchSet s, String command) {
        s.no = st.next++;
        s.command = command;
        Data.sets(r.conn).put(s.no, s);
        detail(r, r.add("HISTORY", "TYPE", "UPDATE"), s);
    }

    private static SearchSet set(Req r, int no) throws TripError {
        SearchSet s = Data.sets(r.conn).get(no);
        if (s == null)
            throw new TripError(Dispatcher.RC_NOT_FOUND, "Search set " + no + " does not exist");
        return s;
    }

    private static void detail(Req r, Element parent, SearchSet s) {
        Element e = r.addText(parent, "DETAIL", s.command);
        e.setAttribute("BASE", name(s.base));
        e.setAttribute("SEARCH", String.valueOf(s.no));
        e.setAttribute("RECS", String.valueOf(s.recs.size()));
        e.setAttribute("HITS", String.valueOf(s.hits));
        Base b = Data.of(r.store).base(s.base);
        if (b != null && !b.extype().isEmpty())
            e.setAttribute(b.extype(), "T");
    }

    /** The whole history (HistoryReplace). */
    private static void history(Req r) {
        Element h = r.add("HISTORY");
        for (SearchSet s : Data.sets(r.conn).values())
            detail(r, h, s);
    }

    // ---- kernel windows

    private static void window(Req r) throws TripError {
        State st = state(r.conn);
        String type = r.attr("TYPE").toUpperCase(Locale.ROOT);
        if (r.op.equals("CREATE")) {
            Win w = new Win(st.nextWin++, type, r.intAttr("ROWSZ", 20));
            st.windows.put(w.id, w);
            output(r, r.res, w);
            return;
        }
        Win w = st.windows.get(r.intAttr("ID", -1));
        if (w == null)
            throw new TripError(Dispatcher.RC_NOT_FOUND, "Kernel window " + r.attr("ID") + " does not exist");
        switch (r.op) {
            case "MAP":
                st.mapped.put(w.type, w.id);
                break;
            case "DELETE":
                st.windows.remove(w.id);
                st.mapped.values().remove(w.id);
                if (st.last == w)
                    st.last = null;
                break;
            case "SCROLL":
                if (w.type.equals("HISTORY")) {
                    w.lines.clear();
                    for (SearchSet s : Data.sets(r.conn).values())
                        w.lines.add("S=" + s.no + "\t<" + s.recs.size() + ">\t" + name(s.base) + "\t" + s.command);
                }
                scroll(w, r.attr("COMMAND"));
                output(r, r.res, w);
                st.last = w;
                break;
            default:
                throw new TripError(Dispatcher.RC_BAD_REQUEST, "Unknown WINDOW_REQ OP=" + r.op);
        }
    }

    /** Scrolls a window: down a page (""), up a page (_SCB), to the next (_SCN) or previous (_SCP) record. */
    private static void scroll(Win w, String how) {
        if (how.equals("_SCB"))
            w.top = Math.max(0, w.top - w.rows);
        else if (how.equals("_SCN") || how.equals("_SCP")) {
            int to = w.top;
            for (int mark : w.marks)
                if (how.equals("_SCN") ? mark > w.top && to == w.top : mark < w.top)
                    to = mark;
            w.top = to;
        } else if (w.top + w.rows < w.lines.size())
            w.top += w.rows;
    }

    /** Writes the visible page of a window: WINDOW with base64 L lines and HIT marks (lines relative to the page). */
    private static void output(Req r, Element parent, Win w) {
        int end = Math.min(w.lines.size(), w.top + w.rows);
        Element e = r.add(parent, "WINDOW", "ID", String.valueOf(w.id), "TYPE", w.type, "TOP", w.top == 0 ? "T" : "F",
            "BOTTOM", end >= w.lines.size() ? "T" : "F", "SCROLLING", "T", "FOCUS", "T");
        for (int i = w.top; i < end; i++)
            r.addText(e, "L", Req.base64(w.lines.get(i)));
        for (int[] h : w.hits)
            if (h[0] >= w.top && h[0] < end)
                r.add(e, "HIT", "LINE", String.valueOf(h[0] - w.top), "START", String.valueOf(h[1]), "LENGTH", String.valueOf(h[2]));
    }

    /** SHOW [S=n] [from[-to]]: the records of a search set as text in the SHOW window. */
    private static void show(Req r, State st, Data d, String arg) throws TripError {
        Matcher m = SHOW.matcher(arg.replace("{_SXX}", "S").toUpperCase(Locale.ROOT).trim());
        if (!m.matches())
            throw new TripError(Find.RC_CCL, "CCL syntax error: SHOW [S=n] [from[-to]]");
        Map<Integer, SearchSet> sets = Data.sets(r.conn);
        if (m.group(1) == null && sets.isEmpty())
            throw new TripError(Find.RC_CCL, "There is no search set to show");
        SearchSet s = set(r, m.group(1) != null ? Integer.parseInt(m.group(1)) : Collections.max(sets.keySet()));
        int from = m.group(2) == null ? 1 : Integer.parseInt(m.group(2));
        int to = m.group(3) == null ? s.recs.size() : Math.min(s.recs.size(), Integer.parseInt(m.group(3)));
        if (from < 1 || from > s.recs.size())
            throw new TripError(Find.RC_CCL, "Record " + from + " is not in search set " + s.no);
        Integer id = st.mapped.get("SHOW");
        Win w = id != null && st.windows.containsKey(id) ? st.windows.get(id) : new Win(0, "SHOW", 20);
        w.lines.clear();
        w.hits.clear();
        w.marks.clear();
        w.top = 0;
        for (int i = from; i <= to; i++) {
            Rec rec = s.recs.get(i - 1);
            w.marks.add(w.lines.size());
            w.lines.add("Record " + i + " of " + s.recs.size() + " in " + rec.base + " (S=" + s.no + ")" + (rec.deleted ? ": deleted" : ""));
            Base b = d.base(rec.base);
            if (b == null || rec.deleted)
                continue;
            for (Data.Field f : b.fields)
                if (!f.part)
                    lines(w, s, f, rec.head.get(f.name), "");
            for (Data.Part p : rec.parts) {
                w.lines.add("Part " + p.id + (p.name == null ? "" : " " + p.name));
                for (Data.Field f : b.fields)
                    if (f.part)
                        lines(w, s, f, p.values.get(f.name), "  ");
            }
        }
        output(r, r.res, w);
        st.last = w;
    }

    private static void lines(Win w, SearchSet s, Data.Field f, List<String> vals, String indent) {
        if (vals == null || f.type.equals("STRING"))
            return;
        String prefix = indent + f.name + ": ";
        for (int k = 0; k < vals.size(); k++) {
            for (int[] h : Find.hits(s, vals.get(k)))
                w.hits.add(new int[] {w.lines.size(), prefix.length() + h[0], h[1]});
            w.lines.add((k == 0 ? prefix : " ".repeat(prefix.length())) + vals.get(k));
        }
    }

    // ---- term lists and trees

    /** DISPLAY [FIELD=]mask: a term list of the current base, or a term tree when the base is a thesaurus. */
    private static void display(Req r, State st, Data d, String arg, boolean paged) throws TripError {
        if (st.base.isEmpty())
            throw new TripError(Find.RC_CCL, "No database is open: use BASE first");
        String field = null, mask = arg.trim().toUpperCase(Locale.ROOT);
        int eq = mask.indexOf('=');
        if (eq > 0) {
            field = mask.substring(0, eq).trim();
            mask = mask.substring(eq + 1).trim().replaceAll("^'(.*)'$", "$1");
            for (Base b : d.resolve(st.base))
                if (b.field(field) == null)
                    throw new TripError(Find.RC_CCL, "Field " + field + " is not defined in " + b.name);
        }
        if (!mask.matches(".*[#$*?!].*"))
            mask += "#";
        Pattern p = Find.mask(mask);
        List<Base> bases = d.resolve(st.base);
        if (bases.size() == 1 && bases.get(0).type.equals("THESAURUS")) {
            tree(r, bases.get(0), p);
            return;
        }
        List<Map.Entry<String, Integer>> terms = new ArrayList<>();
        for (Map.Entry<String, Integer> t : Find.index(d, d.records(st.base), field, true).entrySet())
            if (p.matcher(t.getKey()).matches())
                terms.add(t);
        Element e = r.add("TERMS", "NR", String.valueOf(terms.size()));
        if (paged) {
            e.setAttribute("PAGED_DISPLAY", "T");
            st.pending = terms;
        } else
            for (Map.Entry<String, Integer> t : terms)
                r.add(e, "TERM", "NAME", t.getKey(), "RECS", String.valueOf(t.getValue()));
    }

    /** THES_TERMS: the thesaurus entries matching the mask with their narrower terms below them. */
    private static void tree(Req r, Base thes, Pattern p) {
        Element e = r.add("THES_TERMS");
        Set<String> done = new LinkedHashSet<>();
        for (Rec t : thes.recs)
            if (t.name != null && p.matcher(t.name.toUpperCase(Locale.ROOT)).matches())
                entry(r, e, thes, t.name.toUpperCase(Locale.ROOT), null, 0, done);
    }

    private static void entry(Req r, Element parent, Base thes, String name, String bt, int level, Set<String> done) {
        if (!done.add(name))
            return;
        Rec t = thes.record(name);
        Element e = r.add(parent, "TERM", "LEVEL", String.valueOf(level));
        Element ct = r.add(e, "CT");
        r.addText(ct, "P", t == null ? name : t.name);
        r.addText(ct, "PN", name);
        Set<String> bts = new LinkedHashSet<>();
        if (bt != null)
            bts.add(bt);
        List<String> nts = new ArrayList<>();
        if (t != null) {
            for (String v : t.values("BT"))
                bts.add(v.toUpperCase(Locale.ROOT));
            for (String v : t.values("NT"))
                nts.add(v.toUpperCase(Locale.ROOT));
        }
        relation(r, e, "BT", "PN", new ArrayList<>(bts));
        relation(r, e, "NT", "PN", nts);
        if (t != null) {
            relation(r, e, "RT", "PN", t.values("RT"));
            relation(r, e, "UF", "P", t.values("UF"));
            if (!t.values("SN").isEmpty())
                r.addText(e, "COMMENT", t.values("SN").get(0));
        }
        for (String nt : nts)
            entry(r, parent, thes, nt, name, level + 1, done);
    }

    private static void relation(Req r, Element term, String rel, String tag, List<String> names) {
        if (names.isEmpty())
            return;
        Element e = r.add(term, rel);
        for (String n : names)
            r.addText(e, tag, tag.equals("PN") ? n.toUpperCase(Locale.ROOT) : n);
    }

    /** TERM_REQ CREATE (keeps the last paged term list), GET FROM..TO, DELETE. */
    private static void termset(Req r) throws TripError {
        State st = state(r.conn);
        if (r.op.equals("CREATE")) {
            if (st.pending == null)
                throw new TripError(Dispatcher.RC_NOT_FOUND, "There is no term list to keep");
            int id = st.nextTermset++;
            st.termsets.put(id, st.pending);
            st.pending = null;
            r.add("TERMSET", "TERMSET_ID", String.valueOf(id));
            return;
        }
        List<Map.Entry<String, Integer>> terms = st.termsets.get(r.intAttr("TERMSET_ID", -1));
        if (terms == null)
            throw new TripError(Dispatcher.RC_NOT_FOUND, "Term set " + r.attr("TERMSET_ID") + " does not exist");
        if (r.op.equals("DELETE"))
            st.termsets.remove(r.intAttr("TERMSET_ID", -1));
        else if (r.op.equals("GET"))
            for (int i = Math.max(1, r.intAttr("FROM", 1)); i <= Math.min(terms.size(), r.intAttr("TO", terms.size())); i++)
                r.add("TERMSET_TERM", "NAME", terms.get(i - 1).getKey(), "RECS", String.valueOf(terms.get(i - 1).getValue()));
        else
            throw new TripError(Dispatcher.RC_BAD_REQUEST, "Unknown TERM_REQ OP=" + r.op);
    }

    /** DEFINE FIND MIN=n, DEFINE THESAURUS [name]. */
    private static void define(Req r, State st, Data d, String arg) throws TripError {
        String a = arg.toUpperCase(Locale.ROOT).trim();
        Matcher m = Pattern.compile("FIND\\s+MIN\\s*=\\s*(\\d+)").matcher(a);
        if (m.matches())
            st.findMin = Integer.parseInt(m.group(1));
        else if (a.matches("THES(AURUS)?(\\s+\\S+)?")) {
            String[] w = a.split("\\s+");
            if (w.length > 1 && !d.need(w[1]).type.equals("THESAURUS"))
                throw new TripError(Find.RC_CCL, w[1] + " is not a thesaurus");
            st.thes = w.length > 1 ? w[1] : "";
            r.addText(r.res, "THESAURUS", st.thes).setAttribute("NAME", st.thes);
        } else
            throw new TripError(Find.RC_CCL, "CCL syntax error: unknown DEFINE setting " + arg);
    }

    /** HITVECTOR_REQ: hit locations (and words) of a search set's terms in a text field of one of its records. */
    private static void hitvector(Req r) throws TripError {
        SearchSet s = set(r, r.intAttr("SEARCH_SET", 0));
        int ris = r.intAttr("RIS", 0);
        if (ris < 1 || ris > s.recs.size())
            throw new TripError(Dispatcher.RC_NOT_FOUND, "Record " + ris + " is not in search set " + s.no);
        Rec rec = s.recs.get(ris - 1);
        Data.Part part = rec.part(r.intAttr("PART", 0));
        String field = r.attr("SOURCE_FIELD").toUpperCase(Locale.ROOT);
        String text = String.join("\n", part != null ? part.values.getOrDefault(field, List.of()) : rec.head.getOrDefault(field, List.of()));
        List<int[]> hits = Find.hits(s, text);
        for (int[] h : hits)
            r.add("HIT_LOCATION", "OFFSET", String.valueOf(h[0]), "LENGTH", String.valueOf(h[1]));
        if (r.flag("WORDS"))
            for (int[] h : hits)
                r.addText(r.res, "HIT_WORD", text.substring(h[0], h[0] + h[1]));
    }
}

// Stand-in for the TRIP server's search engine: evaluates CCL FIND expressions over the records of standin.Data
// (words, adjacent words, 'phrases', FIELD=term, masks # $ * ? (any string) and ! (one character), AND/OR/NOT,
// parentheses, S=n, R=n[-m], {_SXX}/{_ORX} tokens, thesaurus expansion), finds hit spans and lists index terms.
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

import standin.Data.Base;
import standin.Data.Rec;
import standin.Data.SearchSet;

public final class Find {
    /** ERROR RC of a CCL syntax or evaluation error. */
    public static final int RC_CCL = 33601;
    private static final Pattern TOKEN = Pattern.compile("\\{_([A-Z]+)\\}|'([^']*)'|\"([^\"]*)\"|([()=])|([^\\s()='\"]+)|(['\"])");
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");
    private static final Pattern QWORD = Pattern.compile("[\\p{L}\\p{N}#$*?!]+");

    private final Data d;
    private final Map<Integer, SearchSet> sets;
    private final List<Rec> universe;
    private final Base thes;
    private final List<String[]> toks = new ArrayList<>(); // {kind w|q|(|)|=, text}
    private final List<String> terms = new ArrayList<>();
    private int pos, negated;
    private boolean noBase;
    private String setBase;

    private Find(Data d, Map<Integer, SearchSet> sets, List<Rec> universe, Base thes) {
        this.d = d;
        this.sets = sets;
        this.universe = universe;
        this.thes = thes;
    }

    /**
     * Runs a FIND expression (without the FIND word) over the records of base spec (may be empty when the
     * expression only refers to search sets); thesaurus may be empty. The result has no number yet.
     */
    public static SearchSet search(Req r, String base, String expr, String thesaurus) throws TripError {
        Data d = Data.of(r.store);
        Base thes = thesaurus == null || thesaurus.isBlank() ? null : d.need(thesaurus);
        Find f = new Find(d, Data.sets(r.conn), base.isEmpty() ? List.of() : d.records(base), thes);
        f.noBase = base.isEmpty();
        f.lex(expr);
        if (f.toks.isEmpty())
            throw new TripError(RC_CCL, "CCL syntax error: a search term is missing");
        comfort(r, "Searching " + (base.isEmpty() ? "" : base + " ") + "for " + expr.trim());
        Map<Rec, Integer> m = f.or();
        if (f.pos < f.toks.size())
            throw f.error("unexpected " + f.toks.get(f.pos)[1]);
        SearchSet s = new SearchSet();
        s.base = base.isEmpty() && f.setBase != null ? f.setBase : base;
        s.terms.addAll(f.terms);
        for (Rec rec : f.universe)
            if (m.containsKey(rec))
                s.recs.add(rec);
        for (Rec rec : m.keySet())
            if (!s.recs.contains(rec))
                s.recs.add(rec);
        for (int h : m.values())
            s.hits += h;
        return s;
    }

    /** Sends a search comforter notification when the session asked for them; the client may abort. */
    static void comfort(Req r, String text) throws TripError {
        if (!r.conn.notifySearch || !r.conn.canNotify())
            return;
        Document n = Dispatcher.newDocument("NOTIFY_REQ");
        n.getDocumentElement().setAttribute("OP", "COMFORTER");
        n.getDocumentElement().setTextContent(text);
        Document reply = r.conn.notify(n);
        if (reply != null && "ABORT".equals(reply.getDocumentElement().getAttribute("OP")))
            throw new TripError(RC_CCL, "The search was aborted");
    }

    private void lex(String s) throws TripError {
        Matcher m = TOKEN.matcher(s);
        while (m.find()) {
            if (m.group(1) != null) {
                String t = Map.of("ORX", "OR", "ANX", "AND", "NOX", "NOT", "SXX", "S").get(m.group(1));
                if (t == null)
                    throw new TripError(RC_CCL, "CCL syntax error: unknown token {_" + m.group(1) + "}");
                toks.add(new String[] {"w", t});
            } else if (m.group(2) != null || m.group(3) != null)
                toks.add(new String[] {"q", m.group(2) != null ? m.group(2) : m.group(3)});
            else if (m.group(4) != null)
                toks.add(new String[] {m.group(4), m.group(4)});
            else if (m.group(5) != null)
                toks.add(new String[] {"w", m.group(5)});
            else
                throw new TripError(RC_CCL, "CCL syntax error: unbalanced quote " + m.group(6));
        }
    }

    private TripError error(String what) {
        return new TripError(RC_CCL, "CCL syntax error: " + what);
    }

    private boolean at(String word) {
        return pos < toks.size() && toks.get(pos)[0].equals("w") && toks.get(pos)[1].equalsIgnoreCase(word);
    }

    private boolean atKind(String kind, int ahead) {
        return pos + ahead < toks.size() && toks.get(pos + ahead)[0].equals(kind);
    }

    private boolean atOperator() {
        return at("AND") || at("OR") || at("NOT");
    }

    private Map<Rec, Integer> or() throws TripError {
        Map<Rec, Integer> l = and();
        while (at("OR")) {
            pos++;
            and().forEach((k, v) -> l.merge(k, v, Integer::sum));
        }
        return l;
    }

    private Map<Rec, Integer> and() throws TripError {
        Map<Rec, Integer> l = unary();
        for (;;) {
            boolean not = at("NOT");
            if (!at("AND") && !not)
                return l;
            pos++;
            if (!not && at("NOT")) {
                pos++;
                not = true;
            }
            negated += not ? 1 : 0;
            Map<Rec, Integer> r = unary();
            negated -= not ? 1 : 0;
            if (not)
                l.keySet().removeAll(r.keySet());
            else {
                l.keySet().retainAll(r.keySet());
                l.replaceAll((k, v) -> v + r.get(k));
            }
        }
    }

    private Map<Rec, Integer> unary() throws TripError {
        if (!at("NOT"))
            return primary();
        pos++;
        negated++;
        Map<Rec, Integer> r = unary();
        negated--;
        Map<Rec, Integer> m = new LinkedHashMap<>();
        for (Rec rec : universe)
            if (!r.containsKey(rec))
                m.put(rec, 0);
        return m;
    }

    private Map<Rec, Integer> primary() throws TripError {
        if (pos >= toks.size())
            throw error("a search term is missing");
        String[] t = toks.get(pos);
        if (t[0].equals("(")) {
            pos++;
            Map<Rec, Integer> m = or();
            if (!atKind(")", 0))
                throw error("')' is missing");
            pos++;
            return m;
        }
        if (!t[0].equals("w") && !t[0].equals("q") || atOperator())
            throw error("a search term is missing before " + t[1]);
        String field = null;
        if (t[0].equals("w") && atKind("=", 1)) {
            pos += 2;
            String name = t[1].toUpperCase(Locale.ROOT);
            if (name.equals("S") || name.equals("R"))
                return reference(name);
            field = name;
            if (universe.stream().noneMatch(rec -> fieldOf(rec, name) != null))
                throw new TripError(RC_CCL, "Field " + name + " is not defined in the database");
        }
        if (atKind("q", 0))
            return term(field, toks.get(pos++)[1], true);
        StringBuilder words = new StringBuilder();
        while (atKind("w", 0) && !atOperator() && !atKind("=", 1))
            words.append(' ').append(toks.get(pos++)[1]);
        if (words.length() == 0)
            throw error("a search term is missing" + (pos < toks.size() ? " before " + toks.get(pos)[1] : ""));
        return term(field, words.toString(), false);
    }

    /** S=n (a search set) or R=n[-m] (records by id). */
    private Map<Rec, Integer> reference(String kind) throws TripError {
        String v = atKind("w", 0) ? toks.get(pos++)[1] : "";
        if (!v.matches("\\d+(-\\d+)?"))
            throw error(kind + "= needs a number");
        String[] ab = v.split("-");
        int a = Integer.parseInt(ab[0]), b = ab.length > 1 ? Integer.parseInt(ab[1]) : a;
        Map<Rec, Integer> m = new LinkedHashMap<>();
        if (kind.equals("R")) {
            for (Rec rec : universe)
                if (rec.id >= a && rec.id <= b)
                    m.put(rec, 0);
            return m;
        }
        SearchSet s = sets.get(a);
        if (s == null)
            throw new TripError(RC_CCL, "Search set " + a + " does not exist");
        if (setBase == null)
            setBase = s.base;
        terms.addAll(negated > 0 ? List.of() : s.terms);
        for (Rec rec : s.recs)
            if (!rec.deleted)
                m.put(rec, 0);
        return m;
    }

    /** Records hit by a term (with its thesaurus expansion), with their hit counts. */
    private Map<Rec, Integer> term(String field, String text, boolean quoted) throws TripError {
        if (noBase)
            throw new TripError(RC_CCL, "No database is open: use BASE first");
        List<String> alts = expand(text.trim().toUpperCase(Locale.ROOT));
        Map<Rec, Integer> m = new LinkedHashMap<>();
        for (String alt : alts) {
            List<Pattern> words = patterns(alt);
            if (words.isEmpty())
                throw error("no searchable word in " + text.trim());
            if (negated == 0)
                terms.add(markupTerm(alt));
            for (Rec rec : universe) {
                int n = 0;
                for (Object[] fv : values(rec, field))
                    n += spans(words, quoted && fv[1].equals("PHRASE"), (String) fv[2]).size();
                if (n > 0)
                    m.merge(rec, n, Integer::sum);
            }
        }
        return m;
    }

    /** The term and, with a thesaurus, its narrower terms and synonyms (and the entry a synonym belongs to). */
    private List<String> expand(String t) {
        List<String> out = new ArrayList<>(List.of(t));
        if (thes == null)
            return out;
        for (Rec e : thes.recs)
            if (e.name != null && (e.name.equalsIgnoreCase(t) || upper(e.values("UF")).contains(t)))
                narrower(e.name.toUpperCase(Locale.ROOT), out, true);
        return out;
    }

    private void narrower(String name, List<String> out, boolean withUf) {
        if (!out.contains(name))
            out.add(name);
        Rec e = thes.record(name);
        if (e == null)
            return;
        if (withUf)
            for (String uf : upper(e.values("UF")))
                if (!out.contains(uf))
                    out.add(uf);
        for (String nt : upper(e.values("NT")))
            if (!out.contains(nt))
                narrower(nt, out, false);
    }

    private static List<String> upper(List<String> l) {
        List<String> u = new ArrayList<>();
        for (String s : l)
            u.add(s.trim().toUpperCase(Locale.ROOT));
        return u;
    }

    /** The form of a term kept in SearchSet.terms: upper-case words, a trailing mask as '*'. */
    private static String markupTerm(String t) {
        return String.join(" ", t.split("[^\\p{L}\\p{N}#$*?!]+")).replaceAll("[#$*?]+$", "*").trim();
    }

    /** Patterns of the words of a term (masks: # $ * ? any string, ! one character). */
    static List<Pattern> patterns(String term) {
        List<Pattern> l = new ArrayList<>();
        Matcher m = QWORD.matcher(term.toUpperCase(Locale.ROOT));
        while (m.find())
            l.add(mask(m.group()));
        return l;
    }

    /** A TRIP mask as a pattern over upper-case text. */
    static Pattern mask(String mask) {
        StringBuilder re = new StringBuilder();
        for (char c : mask.toUpperCase(Locale.ROOT).toCharArray())
            re.append("#$*?".indexOf(c) >= 0 ? ".*" : c == '!' ? "." : Pattern.quote(String.valueOf(c)));
        return Pattern.compile(re.toString(), Pattern.DOTALL);
    }

    /**
     * Hit spans {offset, length} of consecutive words matching words in text; whole = the words must make up
     * the whole text (a quoted phrase against a PHRASE field).
     */
    static List<int[]> spans(List<Pattern> words, boolean whole, String text) {
        List<int[]> toks = new ArrayList<>(), out = new ArrayList<>();
        Matcher m = WORD.matcher(text);
        while (m.find())
            toks.add(new int[] {m.start(), m.end()});
        String up = text.toUpperCase(Locale.ROOT);
        for (int i = 0; i + words.size() <= toks.size(); i++) {
            if (whole && (i > 0 || words.size() != toks.size()))
                break;
            boolean ok = true;
            for (int k = 0; ok && k < words.size(); k++)
                ok = words.get(k).matcher(up.substring(toks.get(i + k)[0], toks.get(i + k)[1])).matches();
            if (ok) {
                int start = toks.get(i)[0];
                out.add(new int[] {start, toks.get(i + words.size() - 1)[1] - start});
            }
        }
        return out;
    }

    /** Hit spans of a search set's terms (SearchSet.terms) in a text, in text order, not overlapping. */
    public static List<int[]> hits(SearchSet s, String text) {
        return hits(s.terms, text);
    }

    /** Hit spans of terms in the form SearchSet.terms keeps them. */
    static List<int[]> hits(List<String> terms, String text) {
        List<int[]> all = new ArrayList<>();
        for (String t : terms)
            all.addAll(spans(patterns(t), false, text));
        all.sort((a, b) -> a[0] != b[0] ? a[0] - b[0] : b[1] - a[1]);
        List<int[]> out = new ArrayList<>();
        for (int[] h : all)
            if (out.isEmpty() || h[0] >= out.get(out.size() - 1)[0] + out.get(out.size() - 1)[1])
                out.add(h);
        return out;
    }

    Data.Field fieldOf(Rec rec, String field) {
        Base b = d.base(rec.base);
        return b == null ? null : b.field(field);
    }

    /** The searchable values of a record: {field name, field type, value} of indexed non-STRING fields (head, parts). */
    List<Object[]> values(Rec rec, String only) {
        List<Object[]> out = new ArrayList<>();
        List<Map<String, List<String>>> maps = new ArrayList<>(List.of(rec.head));
        for (Data.Part p : rec.parts)
            maps.add(p.values);
        for (Map<String, List<String>> map : maps)
            map.forEach((name, vals) -> {
                Data.Field f = fieldOf(rec, name);
                if (f != null && f.indexed && !f.type.equals("STRING") && (only == null || only.equalsIgnoreCase(name)))
                    for (String v : vals)
                        out.add(new Object[] {f.name, f.type, v});
            });
        return out;
    }

    /**
     * Index terms of records with their record counts, sorted: words of TEXT fields, whole values of other fields
     * and, when words is set, the words of PHRASE fields too; field null = every field.
     */
    public static Map<String, Integer> index(Data d, List<Rec> recs, String field, boolean words) {
        Find f = new Find(d, Map.of(), recs, null);
        Map<String, Integer> out = new TreeMap<>();
        for (Rec rec : recs) {
            Set<String> seen = new HashSet<>();
            for (Object[] fv : f.values(rec, field)) {
                String v = ((String) fv[2]).trim().toUpperCase(Locale.ROOT);
                if (!fv[1].equals("TEXT") && !v.isEmpty())
                    seen.add(v);
                if (fv[1].equals("TEXT") || words && fv[1].equals("PHRASE")) {
                    Matcher m = WORD.matcher(v);
                    while (m.find())
                        seen.add(m.group());
                }
            }
            for (String t : seen)
                out.merge(t, 1, Integer::sum);
        }
        return out;
    }
}

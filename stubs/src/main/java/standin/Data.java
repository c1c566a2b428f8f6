// Stand-in for the TRIP server's databases: designs, records, clusters and search sets, in memory.
// API for other modules:
//   Data d = Data.of(r.store);                   // the shared part (sample data from standin/data.txt)
//   Base b = d.base("alice");                    // database, thesaurus or cluster by name (case ignored), null if none
//   Base b = d.need("ALICE");                    // the same, or TripError 610 "Database ... does not exist"
//   b.type: DATABASE|THESAURUS|CLUSTER; b.extype(): ""|XML|GRAPH|CONNECTOR; b.general: GENERAL name -> value
//   b.fields (Field: name, nr, type name, indexed, part, rid, format); b.field(name); b.recordNameField(); b.partNameField()
//   d.resolve(spec): the databases of "ALICE", a cluster, "A,B" or "LEWIS=A,B"; d.records(spec) / d.records(b):
//     their records in order (rec.deleted marks records deleted since a search set took them)
//   b.members (cluster member names); b.record(id); b.record(name); b.insert(rec); rec.id is unique per base
//   Rec: id, name, base, stamp (ms), head: FIELD NAME -> values (TEXT: paragraphs; STRING: base64), parts
//   Rec.format(field.format): a formatted value; Rec.values(field): values of a head field, else of that field in all parts (for searching)
//   SearchSet: no, command, base, recs (ordered record refs), hits, terms (for HIT markup); Data.sets(r.conn): the
//     session's sets by number, read by FETCH RECORDS SEARCH=n
//   Hooks: d.query (set by the search module: FETCH/UPDATE/DELETE DOMAIN QUERY -> SearchSet), d.fetchHooks /
//     d.storeHooks (extra record content, e.g. TRIPXML), d.renderer (STRING field renditions)
//   Data.stamp(r, ms): a time stamp in the user's date form (TSTAMP, LAST_UPDATE ...)
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;

public final class Data {
    /** ERROR RC for a database that does not exist (Tuples tests it). */
    public static final int RC_NO_DATABASE = 610;

    /** A field design: FIELD with NAME, NR, TYPE (type name), INDEXED, PART, RID (database/TdbFieldDesign). */
    public static final class Field {
        public String name, type;
        /** Output format of a formatted-value field: text with {FIELD} references, or null. */
        public String format;
        public int nr;
        public boolean indexed = true, part, rid;

        public Field(String name, String type) {
            this.name = name.toUpperCase(Locale.ROOT);
            this.type = type.toUpperCase(Locale.ROOT);
        }

        /** The numeric type code written in FETCH FIELD TYPE. */
        public int code() {
            return Store.FIELD_TYPES.getOrDefault(type, 1);
        }
    }

    /** A database, thesaurus or cluster. */
    public static final class Base {
        public String name, type, owner, comment = "";
        public final long created = System.currentTimeMillis();
        public long updated = created, indexed = created;
        /** GENERAL settings: name -> value; names in flags are written as VALUE attributes. */
        public final Map<String, String> general = new LinkedHashMap<>();
        public final List<String> flags = new ArrayList<>();
        public final List<Field> fields = new ArrayList<>();
        public final List<String> members = new ArrayList<>();
        public final List<Rec> recs = new ArrayList<>();
        /** Design parts kept as sent and echoed (INDEXING, FIELD_GROUPS, INTEGRITY_RULES), by element name. */
        public final Map<String, Element> extra = new LinkedHashMap<>();
        public int nextId = 1;

        public Base(String name, String type, String owner) {
            this.name = name.toUpperCase(Locale.ROOT);
            this.type = type;
            this.owner = owner;
        }

        public boolean isCluster() {
            return "CLUSTER".equals(type);
        }

        /** GENERAL flag (VALUE="T"). */
        public boolean flag(String key) {
            return "T".equals(general.get(key));
        }

        /** The EXTYPE of the control object: XML, GRAPH, CONNECTOR or "" (a plain database). */
        public String extype() {
            return flag("XML") ? "XML" : flag("GRAPH") ? "GRAPH" : flag("CONNECTOR") ? "CONNECTOR" : "";
        }

        public Field field(String name) {
            for (Field f : fields)
                if (f.name.equalsIgnoreCase(name.trim()))
                    return f;
            return null;
        }

        /** Adds the fields ("NAME TYPE [PART]") the base does not have. */
        public void addFields(String... specs) {
            for (String spec : specs) {
                String[] w = spec.split(" ");
                if (field(w[0]) == null)
                    add(new Field(w[0], w[1])).part = w.length > 2;
            }
        }

        /** The record-name field (GENERAL RID or a field flagged RID), or null. */
        public Field recordNameField() {
            Field f = field(general.getOrDefault("RID", ""));
            if (f == null)
                for (Field g : fields)
                    if (g.rid)
                        return g;
            return f;
        }

        /** The part-name field (GENERAL PID), or null. */
        public Field partNameField() {
            return field(general.getOrDefault("PID", ""));
        }

        /** Adds a field, numbering it when its number is 0 or taken. */
        public Field add(Field f) {
            int max = 0;
            boolean taken = false;
            for (Field g : fields) {
                max = Math.max(max, g.nr);
                taken |= g.nr == f.nr;
            }
            if (f.nr <= 0 || taken)
                f.nr = max + 1;
            fields.add(f);
            return f;
        }

        public Rec record(int id) {
            for (Rec r : recs)
                if (r.id == id)
                    return r;
            return null;
        }

        public Rec record(String name) {
            for (Rec r : recs)
                if (r.name != null && r.name.equalsIgnoreCase(name))
                    return r;
            return null;
        }

        /** Stores a new record: gives it the next id and takes its name from the record-name field. */
        public Rec insert(Rec r) {
            r.id = nextId++;
            r.base = name;
            Field rid = recordNameField();
            if (rid != null && r.name == null && !r.values(rid.name).isEmpty())
                r.name = r.values(rid.name).get(0);
            if (rid != null && r.name != null)
                r.head.put(rid.name, new ArrayList<>(List.of(r.name)));
            r.stamp = updated = System.currentTimeMillis();
            recs.add(r);
            return r;
        }
    }

    /** A part (component) of a record. */
    public static final class Part {
        public int id;
        public String name;
        public final Map<String, List<String>> values = new LinkedHashMap<>();
    }

    /** A record: head fields (upper-case name -> values) and parts. */
    public static final class Rec {
        public int id;
        public String name, base;
        public boolean deleted;
        public long stamp = System.currentTimeMillis();
        public final Map<String, List<String>> head = new LinkedHashMap<>();
        public final List<Part> parts = new ArrayList<>();

        /** Values of a field: the head field's, else those of the field in every part. */
        public List<String> values(String field) {
            String f = field.toUpperCase(Locale.ROOT);
            if (head.containsKey(f))
                return head.get(f);
            List<String> all = new ArrayList<>();
            for (Part p : parts)
                all.addAll(p.values.getOrDefault(f, List.of()));
            return all;
        }

        /** The value of a formatted-value field: its format with each {FIELD} replaced by that field's values. */
        public String format(String fmt) {
            StringBuilder sb = new StringBuilder();
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{(\\w+)}").matcher(fmt);
            while (m.find())
                m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(String.join(", ", values(m.group(1)))));
            return m.appendTail(sb).toString();
        }

        public Part part(int id) {
            for (Part p : parts)
                if (p.id == id)
                    return p;
            return null;
        }

        public Part newPart(String partName) {
            Part p = new Part();
            p.id = parts.isEmpty() ? 1 : parts.get(parts.size() - 1).id + 1;
            p.name = partName;
            parts.add(p);
            return p;
        }
    }

    /**
     * A search set of a session: its number, the CCL that made it, the ordered records, the hit count and the
     * terms that hit (upper case; a trailing '*' = prefix), which FETCH marks as HIT in the values.
     */
    public static final class SearchSet {
        public int no, hits;
        public String command = "", base = "";
        public final List<Rec> recs = new ArrayList<>();
        public final List<String> terms = new ArrayList<>();
    }

    /** Runs a query of FETCH/UPDATE/DELETE DOMAIN QUERY: dialect (CCL, XPATH, SQL), text, base spec, thesaurus. */
    public interface Query {
        SearchSet run(Req r, String dialect, String query, String base, String thesaurus) throws TripError;
    }

    /** Called per record written (FETCH: out = the RECORD element) or stored (in = the request's RECORD, or VALUES of UPDATE_REQ = r.el). */
    public interface RecordHook {
        void record(Req r, Rec rec, Element in, Element out) throws TripError;
    }

    /** Makes a rendition (TYPE HTML, MHTML, TRIPXML_EXPORT ...) of a STRING field's data; null = none. */
    public interface Renderer {
        String render(Req r, Rec rec, String field, byte[] data, String type) throws TripError;
    }

    public final Map<String, Base> bases = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /** Set by the search module: runs DOMAIN QUERY (null: queries are refused). */
    public Query query;
    public final List<RecordHook> fetchHooks = new ArrayList<>(), storeHooks = new ArrayList<>();
    /** Renditions: by default text data becomes HTML; other modules may replace it. */
    public Renderer renderer = (r, rec, field, data, type) -> type.equals("HTML") || type.equals("MHTML")
        ? "<html><body><pre>" + new String(data, StandardCharsets.UTF_8).replace("&", "&amp;").replace("<", "&lt;")
            + "</pre></body></html>" : null;

    public static Data of(Store s) {
        return s.part(Data.class, () -> load(s));
    }

    /** The search sets of a session by number (shared by CCL search and FETCH RECORDS SEARCH=n). */
    public static Map<Integer, SearchSet> sets(Conn c) {
        return c.state("standin.Data.sets", TreeMap::new);
    }

    public Base base(String name) {
        return name == null ? null : bases.get(name.trim());
    }

    public Base need(String name) throws TripError {
        Base b = base(name);
        if (b == null)
            throw new TripError(RC_NO_DATABASE, "Database " + name + " does not exist");
        return b;
    }

    /**
     * The databases named by a base spec: a database, a cluster (its members), a list "A,B" or an ad-hoc
     * cluster "NAME=A,B"; TripError 610 for an unknown name.
     */
    public List<Base> resolve(String spec) throws TripError {
        List<Base> out = new ArrayList<>();
        String list = spec.contains("=") ? spec.substring(spec.indexOf('=') + 1) : spec;
        for (String n : list.split("[,\\s]+"))
            if (!n.isEmpty()) {
                Base b = need(n);
                if (b.isCluster())
                    for (String m : b.members)
                        out.addAll(resolve(m));
                else if (!out.contains(b))
                    out.add(b);
            }
        return out;
    }

    /** The live records of a base spec (see resolve), in database order. */
    public List<Rec> records(String spec) throws TripError {
        List<Rec> all = new ArrayList<>();
        for (Base b : resolve(spec))
            all.addAll(b.recs);
        return all;
    }

    /** The records of a database, or of every member of a cluster. */
    public List<Rec> records(Base b) {
        try {
            return b.isCluster() ? records(b.name) : b.recs;
        } catch (TripError e) {
            return List.of();
        }
    }

    /** A time stamp "date HH:mm:ss" in the date form and separators of the session's user (as TdbDateform parses it). */
    public static String stamp(Req r, long ms) {
        Store.User u = r.conn.user == null ? null : r.store.users.get(r.conn.user);
        int form = u == null ? 0 : u.dateForm();
        String seps = u == null ? "--" : u.dateSeps();
        StringBuilder p = new StringBuilder();
        int n = 0;
        for (char c : Store.DFORMS[form].toCharArray()) {
            char sep = seps.charAt(n == 0 ? 0 : 1);
            p.append(c != '-' ? String.valueOf(c) : sep == '\'' ? "''" : Character.isLetter(sep) ? "'" + sep + "'" : String.valueOf(sep));
            n += c == '-' ? 1 : 0;
        }
        String s = new SimpleDateFormat(p + " HH:mm:ss", Locale.ROOT).format(new Date(ms));
        String[] months = Store.MONTHS.split(",");
        String[] en = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        for (int i = 0; i < 12; i++)
            s = s.replace(en[i], months[i]);
        return s;
    }

    /**
     * Reads the sample data file standin/data.txt. Lines: "BASE name type", "GENERAL key=value" (key in
     * lower case = VALUE flag), "FIELD name type [PART] [RID] [NOINDEX]",
     * "FORMAT field text-with-{FIELD}" (formatted value), "CLUSTER name member...", "RECORD [name]",
     * "PART [name]", "FIELDNAME: value | value" (to the last RECORD/PART); '#' starts a comment line.
     */
    static Data load(Store s) {
        Data d = new Data();
        String owner = s.users.values().stream().filter(u -> u.sm).map(u -> u.name).findFirst().orElse("SYSTEM");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
            Data.class.getResourceAsStream("/standin/data.txt"), StandardCharsets.UTF_8))) {
            d.read(in, null, owner);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return d;
    }

    /** Reads lines in the format of load(s) into this Data; records go to b until a BASE line names another. */
    void read(BufferedReader in, Base b, String owner) throws java.io.IOException {
        Rec rec = null;
        Map<String, List<String>> target = null;
        for (String line; (line = in.readLine()) != null;) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] w = line.split("\\s+");
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).matches("[A-Z0-9_]+") && target != null) {
                List<String> vals = new ArrayList<>();
                for (String v : line.substring(colon + 1).split("\\|"))
                    vals.add(v.trim());
                target.put(line.substring(0, colon), vals);
            } else if (w[0].equals("BASE")) {
                b = new Base(w[1], w[2], owner);
                bases.put(b.name, b);
            } else if (w[0].equals("GENERAL")) {
                String[] kv = line.substring(8).trim().split("=", 2);
                String key = kv[0].toUpperCase(Locale.ROOT);
                b.general.put(key, kv[1]);
                if (!kv[0].equals(key))
                    b.flags.add(key);
            } else if (w[0].equals("FIELD")) {
                Field f = new Field(w[1], w[2]);
                List<String> opts = Arrays.asList(w);
                f.part = opts.contains("PART");
                f.rid = opts.contains("RID");
                f.indexed = !opts.contains("NOINDEX");
                b.add(f);
            } else if (w[0].equals("FORMAT")) {
                b.field(w[1]).format = line.substring(line.indexOf(w[1]) + w[1].length()).trim();
            } else if (w[0].equals("CLUSTER")) {
                Base c = new Base(w[1], "CLUSTER", owner);
                c.members.addAll(Arrays.asList(w).subList(2, w.length));
                bases.put(c.name, c);
            } else if (w[0].equals("RECORD")) {
                rec = new Rec();
                rec.name = w.length > 1 ? line.substring(6).trim() : null;
                b.insert(rec);
                target = rec.head;
            } else if (w[0].equals("PART")) {
                Part p = rec.newPart(w.length > 1 ? line.substring(4).trim() : null);
                target = p.values;
            } else
                throw new IllegalStateException("Unreadable line: " + line);
        }
    }
}

// Stand-in for the TRIP server's document handling (TRIPcof/TRIPview and TRIPnlp on the server): text extraction
// on insert and update (TEXT FIELD with EXTRACT_INFO; STRING FIELD with TARGET), NLP analysis (the NLP element of
// INSERT_REQ/UPDATE_REQ: keywords and metadata into output fields), HTML and MHTML renditions of STRING fields (with
// the hits of the search set in SOURCE_FIELD highlighted), streamed STRING fields (BLOB STREAM="T" and STREAM_REQ),
// and the sample document database COFDB. The filters are those of standin.Cof.
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class Docs implements Module {
    /** STRING values of this size or more are sent as streams when the client accepts them (MODEL STREAM). */
    static final int STREAM_MIN = 65536;
    private static final Set<String> STOP = Set.of("the", "and", "that", "was", "for", "with", "not", "are", "but", "you",
        "her", "his", "she", "had", "have", "has", "this", "from", "they", "were", "all", "which", "what", "said", "would",
        "there", "their", "them", "been", "one", "out", "into", "very", "its", "who", "can", "any", "our", "will", "when");
    /** Capitalised words within one paragraph (paragraphs are joined with '\n'). */
    private static final Pattern NAME = Pattern.compile("\\p{Lu}\\p{Ll}+(?:[^\\S\\n]+\\p{Lu}\\p{Ll}+)*");
    private static final Map<String, Pattern> META = new LinkedHashMap<>();

    static {
        META.put("EMAIL", Pattern.compile("[\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+"));
        META.put("URL", Pattern.compile("https?://[^\\s\"<>]+"));
        META.put("DATE", Pattern.compile("\\b\\d{4}-\\d{2}-\\d{2}\\b|\\b\\d{1,2} (?:January|February|March|April|May|June|July"
            + "|August|September|October|November|December) \\d{4}\\b"));
    }

    /** An open STREAM_REQ download. */
    private static final class Stream {
        byte[] data;
        int pos, block;
    }

    @Override
    public void register() {
        Handlers.on("STREAM_REQ", "CREATE", r -> {
            Data.Rec rec = Data.of(r.store).need(r.attr("BASE")).record(r.intAttr("STREAM_RID", 0));
            Data.Part p = rec == null ? null : rec.part(r.intAttr("STREAM_PART", 0));
            List<String> v = rec == null ? null : p == null ? rec.head.get(upper(r.attr("FIELD"))) : p.values.get(upper(r.attr("FIELD")));
            if (v == null)
                throw new TripError(Records.RC_NO_RECORD, "No data in field " + r.attr("FIELD") + " of record " + r.attr("STREAM_RID"));
            Stream s = new Stream();
            s.data = v.isEmpty() ? new byte[0] : Req.unbase64(v.get(0));
            s.block = r.intAttr("BLOCK_SIZE", 0) > 0 ? r.intAttr("BLOCK_SIZE", 0) : 2048000;
            String id = String.valueOf(r.store.nextId());
            streams(r).put(id, s);
            block(r, id, s).setAttribute("STREAM_SIZE", String.valueOf(s.data.length));
        });
        Handlers.on("STREAM_REQ", "GET", r -> {
            Stream s = streams(r).get(r.attr("ID"));
            if (s == null)
                throw new TripError(Records.RC_NO_RECORD, "Stream " + r.attr("ID") + " does not exist");
            block(r, r.attr("ID"), s);
        });
        Handlers.on("STREAM_REQ", "DELETE", r -> streams(r).remove(r.attr("ID")));
    }

    @Override
    public void init(Store s) {
        Data d = Data.of(s);
        base(s, "COFDB", false, "FILE_TEXT TEXT", "FILE_BLOB STRING", "FILE_NAME PHRASE", "PROP_NAME PHRASE",
            "PROP_VALUE PHRASE", "KEYWORDS PHRASE", "META_NAME PHRASE", "META_VALUE PHRASE");
        d.storeHooks.add(Docs::stored);
        d.fetchHooks.add(Docs::streamed);
        Data.Renderer other = d.renderer;
        d.renderer = (r, rec, field, data, type) -> type.equals("HTML") || type.equals("MHTML")
            ? render(r, rec, field, data, type) : other.render(r, rec, field, data, type);
    }

    /** Adds a sample database unless it exists: fields "NAME TYPE [PART]". */
    static void base(Store s, String name, boolean xml, String... fields) {
        Data d = Data.of(s);
        if (d.base(name) != null)
            return;
        Data.Base b = new Data.Base(name, "DATABASE", s.users.isEmpty() ? "SYSTEM" : s.users.keySet().iterator().next());
        b.general.put("XML", xml ? "T" : "F");
        b.flags.add("XML");
        b.addFields(fields);
        d.bases.put(b.name, b);
    }

    private static Map<String, Stream> streams(Req r) {
        return r.conn.state("standin.Docs.streams", HashMap::new);
    }

    private static Element block(Req r, String id, Stream s) {
        int n = Math.min(s.block, s.data.length - s.pos);
        Element e = r.addText(r.res, "BLOCK", Base64.getEncoder().encodeToString(Arrays.copyOfRange(s.data, s.pos, s.pos + n)));
        s.pos += n;
        e.setAttribute("ID", id);
        e.setAttribute("MORE", s.pos < s.data.length ? "T" : "F");
        if (s.pos >= s.data.length)
            streams(r).remove(id);
        return e;
    }

    /** FETCH with MODEL STREAM STRING_STREAM="T": large STRING values become BLOB STREAM="T" references. */
    private static void streamed(Req r, Data.Rec rec, Element in, Element out) {
        Element model = r.child("MODEL"), st = model == null ? null : Req.child(model, "STREAM");
        if (st == null || !"T".equals(st.getAttribute("STRING_STREAM")))
            return;
        List<Element> comps = new ArrayList<>(List.of(out));
        for (Element p : Bases.children(out))
            if (p.getNodeName().equals("PART"))
                comps.add(p);
        for (Element c : comps)
            for (Element f : Bases.children(c)) {
                Element blob = Req.child(f, "BLOB");
                if (blob != null && Integer.parseInt(f.getAttribute("SIZE")) >= STREAM_MIN) {
                    f.removeChild(blob);
                    r.add(f, "BLOB", "STREAM", "T", "BASE", rec.base, "STREAM_RID", String.valueOf(rec.id),
                        "STREAM_PART", c == out ? "0" : c.getAttribute("ID"));
                }
            }
    }

    // ---- extraction and NLP when a record is stored

    private static void stored(Req r, Data.Rec rec, Element in, Element out) throws TripError {
        Data.Base b = Data.of(r.store).need(rec.base);
        try {
            extract(r, b, rec.head, in, 0);
            List<Element> parts = Bases.children(in);
            parts.removeIf(pe -> !pe.getNodeName().equals("PART"));
            int i = rec.parts.size() - parts.size();
            for (Element pe : parts) {
                Data.Part p = in.getNodeName().equals("RECORD") ? rec.parts.get(i++) : rec.part(intAttr(pe, "ID"));
                for (Data.Part q : rec.parts)
                    if (p == null && q.name != null && q.name.equalsIgnoreCase(pe.getAttribute("NAME")))
                        p = q;
                if (p != null)
                    extract(r, b, p.values, pe, p.id);
            }
            Element nlp = r.child("NLP");
            if (nlp != null)
                nlp(b, rec, nlp);
        } catch (TripError e) {
            undo(rec, in, b);
            throw e;
        }
    }

    /** Drops a record whose insert failed in a hook (in = the request's RECORD). */
    static void undo(Data.Rec rec, Element in, Data.Base b) {
        if (in.getNodeName().equals("RECORD"))
            b.recs.remove(rec);
    }

    /** The EXTRACT_INFO of TEXT fields and the TARGET of STRING fields of one component. */
    private static void extract(Req r, Data.Base b, Map<String, List<String>> to, Element comp, int part) throws TripError {
        for (Element f : Bases.children(comp)) {
            Element info = Req.child(f, "EXTRACT_INFO");
            String name = upper(f.getAttribute("NAME"));
            if (info != null) {
                String text = info.getAttribute("EXTRACT_TEXT_FIELD").isEmpty() ? name : upper(info.getAttribute("EXTRACT_TEXT_FIELD"));
                String copy = upper(info.getAttribute("BINARY_COPY_FIELD")), file = info.getAttribute("FILENAME");
                boolean stored = "T".equals(info.getAttribute("EXTRACT_FROM_STORED"));
                byte[] data;
                if (stored)
                    data = Req.unbase64(to.getOrDefault(copy, List.of("")).get(0));
                else if ("T".equals(info.getAttribute("CALLBACK")))
                    data = Records.upload(r, text, part);
                else if (!Req.text(info).isBlank())
                    data = Req.unbase64(Req.text(info).replaceAll("\\s", ""));
                else if (!file.isEmpty() && Files.isRegularFile(Path.of(file)))
                    data = read(file);
                else
                    throw new TripError(Records.RC_INVALID, "No document data for the text extraction into " + text);
                Cof.Doc d = Cof.extract(data, file);
                put(b, to, text, d.paragraphs);
                if (!copy.isEmpty() && !stored)
                    put(b, to, copy, List.of(Base64.getEncoder().encodeToString(data)));
                props(b, to, d, info.getAttribute("PROPERTY_NAME_FIELD"), info.getAttribute("PROPERTY_VALUE_FIELD"));
            } else if (!f.getAttribute("TARGET").isEmpty() && to.containsKey(name)) {
                Cof.Doc d = Cof.extract(Req.unbase64(to.get(name).get(0)), null);
                put(b, to, f.getAttribute("TARGET").replaceAll("[^\\w].*", ""), d.paragraphs);
                props(b, to, d, f.getAttribute("PROPERTY_NAME_TARGET"), f.getAttribute("PROPERTY_VALUE_TARGET"));
            }
        }
    }

    private static void props(Data.Base b, Map<String, List<String>> to, Cof.Doc d, String names, String values) throws TripError {
        if (!names.isEmpty())
            put(b, to, names, new ArrayList<>(d.props.keySet()));
        if (!values.isEmpty())
            put(b, to, values, new ArrayList<>(d.props.values()));
    }

    private static void put(Data.Base b, Map<String, List<String>> to, String field, List<String> values) throws TripError {
        if (b.field(field) == null)
            throw new TripError(Records.RC_INVALID, "Field " + field + " is not a field of " + b.name);
        if (values.isEmpty())
            to.remove(upper(field));
        else
            to.put(upper(field), new ArrayList<>(values));
    }

    /** NLP: keywords (the most frequent words) and metadata (category, value) of the INPUT fields into the output fields. */
    private static void nlp(Data.Base b, Data.Rec rec, Element nlp) throws TripError {
        StringBuilder text = new StringBuilder();
        for (Element in : Bases.children(nlp))
            if (in.getNodeName().equals("INPUT")) {
                if (b.field(in.getAttribute("FIELD")) == null)
                    throw new TripError(Records.RC_INVALID, "Field " + in.getAttribute("FIELD") + " is not a field of " + b.name);
                for (String v : rec.values(in.getAttribute("FIELD")))
                    text.append(v).append('\n');
            }
        Element kw = Req.child(nlp, "KEYWORDS"), md = Req.child(nlp, "METADATA");
        if (kw != null)
            put(b, rec.head, kw.getAttribute("FIELD"), keywords(text.toString()));
        if (md == null)
            return;
        Map<String, List<String>> meta = metadata(text.toString());
        if (md.getAttribute("MAPPING").equals("FIELDS")) {
            Map<String, List<String>> out = new LinkedHashMap<>();
            for (Element m : Bases.children(md))
                out.computeIfAbsent(upper(m.getAttribute("FIELD")), k -> new ArrayList<>())
                    .addAll(meta.getOrDefault(upper(m.getAttribute("CATEGORY")), List.of()));
            for (Map.Entry<String, List<String>> e : out.entrySet())
                put(b, rec.head, e.getKey(), e.getValue());
            return;
        }
        List<String> names = new ArrayList<>(), values = new ArrayList<>();
        meta.forEach((k, v) -> v.forEach(x -> {
            names.add(k);
            values.add(x);
        }));
        put(b, rec.head, md.getAttribute("NAME_FIELD"), names);
        put(b, rec.head, md.getAttribute("VALUE_FIELD"), values);
    }

    /** The ten most frequent words (three letters or more, no stop words), most frequent first. */
    static List<String> keywords(String text) {
        Map<String, Integer> count = new LinkedHashMap<>();
        for (Matcher m = Pattern.compile("\\p{L}{3,}").matcher(text); m.find();)
            if (!STOP.contains(m.group().toLowerCase(Locale.ROOT)))
                count.merge(m.group().toLowerCase(Locale.ROOT), 1, Integer::sum);
        List<String> words = new ArrayList<>(count.keySet());
        words.sort((a, c) -> count.get(c) - count.get(a));
        return words.subList(0, Math.min(10, words.size()));
    }

    /** Metadata by category: LANGUAGE, NAME (capitalised words not opening a sentence), EMAIL, URL, DATE. */
    static Map<String, List<String>> metadata(String text) {
        Map<String, List<String>> meta = new LinkedHashMap<>();
        String[] words = text.toLowerCase(Locale.ROOT).split("[^\\p{L}]+");
        if (Arrays.stream(words).filter(STOP::contains).count() * 10 >= words.length && words.length > 0)
            meta.put("LANGUAGE", new ArrayList<>(List.of("ENGLISH")));
        for (Matcher m = NAME.matcher(text); m.find();) {
            String before = text.substring(0, m.start()).replaceFirst("[^\\S\\n]+$", "");
            String[] w = m.group().split("\\s+");
            int first = STOP.contains(w[0].toLowerCase(Locale.ROOT)) ? 1 : 0;
            boolean opens = before.isEmpty() || ".!?\n\"".indexOf(before.charAt(before.length() - 1)) >= 0;
            if (first < w.length && !(opens && first == 0 && w.length == 1))
                add(meta, "NAME", String.join(" ", Arrays.copyOfRange(w, first, w.length)));
        }
        META.forEach((cat, p) -> {
            for (Matcher m = p.matcher(text); m.find();)
                add(meta, cat, m.group());
        });
        return meta;
    }

    private static void add(Map<String, List<String>> meta, String cat, String value) {
        List<String> l = meta.computeIfAbsent(cat, k -> new ArrayList<>());
        if (!l.contains(value))
            l.add(value);
    }

    // ---- renditions

    /** HTML or MHTML of a STRING field's document; with SOURCE_FIELD the hits of the request's search set are marked. */
    private static String render(Req r, Data.Rec rec, String field, byte[] data, String type) throws TripError {
        Element spec = null;
        Element fields = r.child("MODEL") == null ? null : Req.child(r.child("MODEL"), "FIELDS");
        for (Element f : Bases.children(fields))
            if (f.getAttribute("NAME").trim().equalsIgnoreCase(field))
                spec = f;
        String fnf = spec == null ? "" : spec.getAttribute("FILENAME_FIELD"), src = spec == null ? "" : spec.getAttribute("SOURCE_FIELD");
        List<String> fn = fnf.isEmpty() ? List.of() : rec.values(fnf);
        Cof.Doc d = Cof.extract(data, fn.isEmpty() ? null : fn.get(0));
        List<String> words = new ArrayList<>();
        Data.SearchSet set = src.isEmpty() ? null : set(r);
        if (set != null) {
            String text = String.join("\n", rec.values(src));
            for (int[] h : Find.hits(set, text))
                words.add(text.substring(h[0], h[0] + h[1]));
        }
        return type.equals("HTML") ? Cof.html(d, words) : Cof.mht(d, words);
    }

    /** The search set a FETCH_REQ reads: its DOMAIN QUERY (run again for its terms) or RECORDS SEARCH; null if none. */
    static Data.SearchSet set(Req r) throws TripError {
        Element dom = r.child("DOMAIN"), q = dom == null ? null : Req.child(dom, "QUERY"), rs = dom == null ? null : Req.child(dom, "RECORDS");
        Data d = Data.of(r.store);
        if (q != null && d.query != null)
            return d.query.run(r, q.getAttribute("DIALECT"), Req.text(q).trim(), rs == null ? "" : rs.getAttribute("BASE"), q.getAttribute("THES"));
        return rs == null || rs.getAttribute("SEARCH").isEmpty() ? null : Data.sets(r.conn).get(intAttr(rs, "SEARCH"));
    }

    static byte[] read(String file) throws TripError {
        try {
            return Files.readAllBytes(Path.of(file));
        } catch (IOException e) {
            throw new TripError(Records.RC_INVALID, "File " + file + " cannot be read: " + e.getMessage());
        }
    }

    static String upper(String s) {
        return s.trim().toUpperCase(Locale.ROOT);
    }

    static int intAttr(Element e, String name) {
        try {
            return Integer.parseInt(e.getAttribute(name).trim());
        } catch (NumberFormatException x) {
            return -1;
        }
    }
}

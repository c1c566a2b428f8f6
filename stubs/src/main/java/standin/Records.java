// Stand-in for the TRIP server's record requests: INSERT_REQ, UPDATE_REQ, DELETE_REQ and FETCH_REQ
// (templates, parts, fetch types, sizes only, formatted values, renditions, hit markup) over standin.Data.
package standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class Records implements Module {
    /** ERROR RC: no such record; invalid record or value; record locked by another session. */
    static final int RC_NO_RECORD = 10404, RC_INVALID = 10422, RC_LOCKED = 10423;

    /** Record locks by session, and records copied for a later insert (INSERT_REQ OP=COPY). */
    private static final class State {
        final Map<Data.Rec, Conn> locks = new HashMap<>();
        final Map<String, Data.Rec> copies = new HashMap<>();
    }

    @Override
    public void register() {
        Handlers.on("INSERT_REQ", null, Records::insert);
        Handlers.on("INSERT_REQ", "COPY", Records::copy);
        Handlers.on("UPDATE_REQ", null, Records::update);
        Handlers.on("UPDATE_REQ", "LOCK", r -> {
            Data.Rec rec = single(r, r.el);
            lockCheck(r, rec);
            state(r).locks.put(rec, r.conn);
        });
        Handlers.on("UPDATE_REQ", "UNLOCK", r -> {
            if (!r.attr("CACHE_ID").isEmpty())
                state(r).copies.remove(r.attr("CACHE_ID"));
            else
                state(r).locks.remove(single(r, r.el), r.conn);
        });
        Handlers.on("DELETE_REQ", null, r -> {
            Domain dom = domain(r, r.child("DOMAIN"));
            for (Data.Rec rec : dom.recs)
                lockCheck(r, rec);
            for (Data.Rec rec : dom.recs) {
                Data.Base b = Data.of(r.store).base(rec.base);
                if (b != null && b.recs.remove(rec))
                    b.updated = System.currentTimeMillis();
                rec.deleted = true;
                state(r).locks.remove(rec);
            }
            r.add("SUMMARY", "RECS", String.valueOf(dom.recs.size()), "HITS", String.valueOf(dom.recs.size()));
        });
        Handlers.on("FETCH_REQ", null, Records::fetch);
    }

    private static State state(Req r) {
        return r.store.part(State.class, State::new);
    }

    // ---- selecting records (DOMAIN of FETCH, UPDATE and DELETE)

    /** Records selected by a DOMAIN, in order, with the domain's totals and the terms to mark as hits. */
    static final class Domain {
        List<Data.Rec> recs = new ArrayList<>();
        final List<Integer> ordinals = new ArrayList<>();
        int total, hits;
        List<String> terms = List.of();
    }

    static Domain domain(Req r, Element domain) throws TripError {
        Data d = Data.of(r.store);
        Element q = Req.child(domain == null ? r.el : domain, "QUERY");
        Element rs = domain == null ? null : Req.child(domain, "RECORDS");
        String base = rs == null ? "" : rs.getAttribute("BASE").trim();
        Data.SearchSet set = null;
        if (q != null) {
            if (d.query == null)
                throw new TripError(Dispatcher.RC_BAD_REQUEST, "Queries are not supported");
            set = d.query.run(r, q.getAttribute("DIALECT"), Req.text(q).trim(), base, q.getAttribute("THES"));
        } else if (rs != null && !rs.getAttribute("SEARCH").isEmpty()) {
            set = Data.sets(r.conn).get(Integer.valueOf(rs.getAttribute("SEARCH")));
            if (set == null)
                throw new TripError(RC_NO_RECORD, "Search set " + rs.getAttribute("SEARCH") + " does not exist");
        } else if (base.isEmpty())
            throw new TripError(Dispatcher.RC_BAD_REQUEST, "No database or search set given");
        List<Data.Rec> all = set == null ? d.records(base) : new ArrayList<>(set.recs);
        if (set != null && q == null && !base.isEmpty()) {
            List<Data.Base> in = d.resolve(base);
            all.removeIf(x -> !x.deleted && in.stream().noneMatch(b -> b.name.equalsIgnoreCase(x.base)));
        }
        Domain dom = new Domain();
        dom.terms = set == null ? List.of() : set.terms;
        String name = rs == null ? "" : rs.getAttribute("NAME"), id = rs == null ? "" : rs.getAttribute("ID");
        if (!name.isEmpty() || !id.isEmpty()) {
            all.removeIf(x -> name.isEmpty() ? !id.equals(String.valueOf(x.id)) : x.name == null || !x.name.equalsIgnoreCase(name));
            if (all.isEmpty())
                throw new TripError(RC_NO_RECORD, "Record " + (name.isEmpty() ? id : name) + " not found in " + base);
        }
        dom.total = all.size();
        dom.hits = set == null ? all.size() : set.hits;
        List<Integer> ords = new ArrayList<>();
        for (int i = 1; i <= all.size(); i++)
            ords.add(i);
        if (rs != null && "T".equals(rs.getAttribute("REVERSED"))) {
            Collections.reverse(all);
            Collections.reverse(ords);
        }
        int from = rs == null ? 1 : Math.max(1, intAttr(rs, "FROM", 1)), to = rs == null ? all.size() : intAttr(rs, "TO", all.size());
        for (int i = from - 1; i < Math.min(to, all.size()); i++) {
            dom.recs.add(all.get(i));
            dom.ordinals.add(set == null ? 0 : ords.get(i));
        }
        return dom;
    }

    /** The one live record named by BASE and NAME or ID attributes of e. */
    private static Data.Rec single(Req r, Element e) throws TripError {
        Data.Base b = Data.of(r.store).need(e.getAttribute("BASE"));
        Data.Rec rec = e.getAttribute("NAME").isEmpty() ? b.record(intAttr(e, "ID", 0)) : b.record(e.getAttribute("NAME"));
        if (rec == null)
            throw new TripError(RC_NO_RECORD, "Record " + e.getAttribute("NAME") + e.getAttribute("ID") + " not found in " + b.name);
        return rec;
    }

    private static void lockCheck(Req r, Data.Rec rec) throws TripError {
        Conn owner = state(r).locks.get(rec);
        if (owner != null && owner != r.conn)
            throw new TripError(RC_LOCKED, "Record " + rec.id + " of " + rec.base + " is locked by another session");
    }

    // ---- FETCH

    private static void fetch(Req r) throws TripError {
        Domain dom = domain(r, r.child("DOMAIN"));
        Element model = r.child("MODEL");
        for (int i = 0; i < dom.recs.size(); i++)
            record(r, r.res, Data.of(r.store).base(dom.recs.get(i).base), dom.recs.get(i), model, dom.terms, dom.ordinals.get(i));
        r.add("SUMMARY", "RECS", String.valueOf(dom.total), "HITS", String.valueOf(dom.hits));
    }

    /** Writes one RECORD (TdbRecord.sinkNode) with the fields and parts the MODEL asks for (all without a MODEL, none without FIELDS). */
    static Element record(Req r, Element parent, Data.Base b, Data.Rec rec, Element model, List<String> terms, Integer ordinal)
        throws TripError {
        Element e = r.add(parent, "RECORD", "ID", String.valueOf(rec.id), "BASE", rec.base, "TSTAMP", Data.stamp(r, rec.stamp));
        if (rec.name != null)
            e.setAttribute("NAME", rec.name);
        if (ordinal != null && ordinal > 0)
            e.setAttribute("ORDINAL", String.valueOf(ordinal));
        if (rec.deleted || b == null) {
            e.setAttribute("DELETED", "T");
            return e;
        }
        if (terms == null)
            terms = List.of();
        Element parts = model == null ? null : Req.child(model, "PARTS");
        Element fields = model == null ? null : Req.child(model, "FIELDS");
        boolean none = model != null && fields == null;
        Map<String, Element> want = new HashMap<>();
        for (Element f : Bases.children(fields))
            if (f.getAttribute("BASE").isEmpty() || f.getAttribute("BASE").equalsIgnoreCase(rec.base))
                want.put(f.getAttribute("NAME").trim().toUpperCase(Locale.ROOT), f);
        if (!none && (parts == null || !"F".equals(parts.getAttribute("HEAD"))))
            for (Data.Field f : b.fields) {
                Element spec = want.get(f.name);
                boolean merge = spec != null && (spec.hasAttribute("FOCUS_MERGE_PARTS") || spec.hasAttribute("EXTRACT_MERGE_PARTS"));
                if ((fields == null || spec != null) && (!f.part || merge))
                    field(r, e, b, rec, f, f.part ? rec.values(f.name) : rec.head.get(f.name), spec, terms);
            }
        String pid = none ? "0" : parts == null ? "" : parts.getAttribute("ID");
        Data.Field pnf = b.partNameField();
        if (!pid.equals("0"))
            for (Data.Part p : rec.parts)
                if (pid.isEmpty() || pid.equals(String.valueOf(p.id))) {
                    Element pe = r.add(e, "PART", "ID", String.valueOf(p.id));
                    for (Data.Field f : b.fields) {
                        Element spec = want.get(f.name);
                        boolean merged = spec != null && (spec.hasAttribute("FOCUS_MERGE_PARTS") || spec.hasAttribute("EXTRACT_MERGE_PARTS"));
                        if (f.part && (fields == null || spec != null && !merged || f == pnf))
                            field(r, pe, b, rec, f, p.values.get(f.name), f == pnf ? null : spec, terms);
                    }
                }
        for (Data.RecordHook h : Data.of(r.store).fetchHooks)
            h.record(r, rec, r.el, e);
        return e;
    }

    /** One FIELD: P (TEXT), BLOB or RENDITION (STRING) or SUB children, or only its SIZE when GET_VALUE="F". */
    private static void field(Req r, Element to, Data.Base b, Data.Rec rec, Data.Field f, List<String> values, Element spec,
        List<String> terms) throws TripError {
        List<String> vals = values == null ? new ArrayList<>() : new ArrayList<>(values);
        boolean partial = false;
        if (spec != null && "T".equals(spec.getAttribute("FORMATTED_VALUE")) && f.format != null)
            vals = List.of(rec.format(f.format));
        else if (spec != null && f.code() != 7) {
            boolean focus = spec.hasAttribute("FOCUS") || spec.hasAttribute("FOCUS_MERGE_PARTS");
            boolean extract = spec.hasAttribute("EXTRACT") || spec.hasAttribute("EXTRACT_MERGE_PARTS");
            List<String> sel = new ArrayList<>();
            if (focus)
                for (String v : vals)
                    if (!Find.hits(terms, v).isEmpty())
                        sel.add(v);
            if (sel.isEmpty() && extract && !vals.isEmpty())
                sel.add(cut(vals.get(0), 200));
            if (spec.hasAttribute("SUMMARY") && !vals.isEmpty())
                sel.add(cut(vals.get(0).split("(?<=[.!?])\\s")[0], 200));
            if (focus || extract || spec.hasAttribute("SUMMARY")) {
                partial = !sel.equals(vals);
                vals = sel;
            }
        }
        if (vals.isEmpty())
            return;
        Element fe = r.add(to, "FIELD", "NAME", f.name, "TYPE", String.valueOf(f.code()));
        if (partial)
            fe.setAttribute("PARTIAL", "T");
        long size = 0;
        for (String v : vals)
            size += f.code() == 7 ? Req.unbase64(v).length : v.length();
        fe.setAttribute("SIZE", String.valueOf(size));
        if (spec != null && "F".equals(spec.getAttribute("GET_VALUE")))
            return;
        if (f.code() == 7) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (String v : vals)
                data.writeBytes(Req.unbase64(v));
            String type = spec == null ? "" : spec.getAttribute("TYPE");
            String rend = type.isEmpty() ? null : Data.of(r.store).renderer.render(r, rec, f.name, data.toByteArray(), type);
            if (rend != null)
                r.add(fe, "RENDITION", "TYPE", type).appendChild(r.doc.createCDATASection(rend));
            else
                r.addText(fe, "BLOB", Base64.getEncoder().encodeToString(data.toByteArray()));
            return;
        }
        for (String v : vals)
            marked(r, r.add(fe, f.code() == 1 ? "P" : "SUB"), v, terms);
    }

    private static String cut(String s, int max) {
        if (s.length() <= max)
            return s;
        int sp = s.lastIndexOf(' ', max);
        return s.substring(0, sp > 0 ? sp : max) + " ...";
    }

    /** Appends value to e with the spans matching the search set's terms in HIT elements. */
    private static void marked(Req r, Element e, String value, List<String> terms) {
        int at = 0;
        for (int[] h : Find.hits(terms, value)) {
            e.appendChild(r.doc.createTextNode(value.substring(at, h[0])));
            r.addText(e, "HIT", value.substring(h[0], h[0] + h[1]));
            at = h[0] + h[1];
        }
        e.appendChild(r.doc.createTextNode(value.substring(at)));
    }

    // ---- INSERT, UPDATE

    private static void insert(Req r) throws TripError {
        Element target = r.child("TARGET");
        Data.Base b = Data.of(r.store).need(target == null ? "" : target.getAttribute("BASE"));
        if (b.isCluster())
            throw new TripError(RC_INVALID, "Records cannot be inserted into cluster " + b.name);
        int n = 0;
        for (Element e : Bases.children(r.el))
            if (e.getNodeName().equals("RECORD")) {
                Data.Rec rec = store(r, b, e, null);
                Element out = r.add("RECORD", "ID", String.valueOf(rec.id), "BASE", b.name);
                if (rec.name != null)
                    out.setAttribute("NAME", rec.name);
                n++;
            }
        if (target != null && "T".equals(target.getAttribute("INDEX")))
            b.indexed = System.currentTimeMillis();
        r.add("SUMMARY", "RECS", String.valueOf(n), "HITS", String.valueOf(n));
    }

    /** OP=COPY: a copy of SOURCE for TARGET, kept under a CACHE_ID until a commit inserts it (RECORD CACHE_ID). */
    private static void copy(Req r) throws TripError {
        Data.Rec src = single(r, r.child("SOURCE"));
        Data.Base to = Data.of(r.store).need(r.child("TARGET").getAttribute("BASE"));
        Data.Rec c = new Data.Rec();
        src.head.forEach((k, v) -> {
            if (to.field(k) != null && !to.field(k).part)
                c.head.put(k, new ArrayList<>(v));
        });
        for (Data.Part p : src.parts) {
            Data.Part q = c.newPart(p.name);
            p.values.forEach((k, v) -> {
                if (to.field(k) != null && to.field(k).part)
                    q.values.put(k, new ArrayList<>(v));
            });
        }
        String id = to.name + ":" + r.store.nextId();
        state(r).copies.put(id, c);
        r.add("TARGET", "BASE", to.name, "CACHE_ID", id);
    }

    /** Stores a RECORD element of INSERT (rec null: a new record) in b; returns the record. */
    static Data.Rec store(Req r, Data.Base b, Element e, Data.Rec rec) throws TripError {
        boolean insert = rec == null;
        if (insert) {
            rec = e.getAttribute("CACHE_ID").isEmpty() ? new Data.Rec() : state(r).copies.remove(e.getAttribute("CACHE_ID"));
            if (rec == null)
                throw new TripError(RC_NO_RECORD, "No copied record " + e.getAttribute("CACHE_ID"));
        }
        Data.Rec work = clone(rec);
        String name = e.getAttribute("NAME").trim();
        for (Element c : Bases.children(e))
            if (c.getNodeName().equals("FIELD"))
                setField(r, b, work.head, c, false, 0);
            else if (c.getNodeName().equals("PART"))
                putPart(r, b, work, c, insert);
        Data.Field rid = b.recordNameField();
        if (rid != null) {
            if (!name.isEmpty() && (insert || !e.getAttribute("NAME").isEmpty()) && !work.head.containsKey(rid.name))
                work.head.put(rid.name, new ArrayList<>(List.of(name)));
            List<String> v = work.head.getOrDefault(rid.name, List.of());
            if (v.isEmpty() || v.get(0).isBlank())
                throw new TripError(RC_INVALID, "The record name (field " + rid.name + ") is missing");
            name = v.get(0).trim();
            Data.Rec other = b.record(name);
            if (other != null && other != rec)
                throw new TripError(RC_INVALID, "Record " + name + " already exists in " + b.name);
        }
        rec.head.clear();
        rec.head.putAll(work.head);
        rec.parts.clear();
        rec.parts.addAll(work.parts);
        rec.name = name.isEmpty() ? rec.name : name;
        if (insert)
            b.insert(rec);
        rec.stamp = b.updated = System.currentTimeMillis();
        for (Data.RecordHook h : Data.of(r.store).storeHooks)
            h.record(r, rec, e, null);
        return rec;
    }

    private static Data.Rec clone(Data.Rec rec) {
        Data.Rec c = new Data.Rec();
        rec.head.forEach((k, v) -> c.head.put(k, new ArrayList<>(v)));
        for (Data.Part p : rec.parts) {
            Data.Part q = new Data.Part();
            q.id = p.id;
            q.name = p.name;
            p.values.forEach((k, v) -> q.values.put(k, new ArrayList<>(v)));
            c.parts.add(q);
        }
        return c;
    }

    /**
     * A PART of INSERT (always new) or of UPDATE VALUES (ID/NAME select, NEWNAME renames, DELETE clears or removes);
     * an ID the record lacks is a part the client appended, numbered as the stand-in numbers it.
     */
    private static void putPart(Req r, Data.Base b, Data.Rec rec, Element e, boolean insert) throws TripError {
        Data.Field pnf = b.partNameField();
        String name = e.getAttribute("NAME").trim();
        Data.Part p = null;
        if (!insert)
            for (Data.Part q : rec.parts)
                if (e.hasAttribute("ID") ? String.valueOf(q.id).equals(e.getAttribute("ID")) : !name.isEmpty() && name.equalsIgnoreCase(partName(q, pnf)))
                    p = q;
        boolean delete = "T".equals(e.getAttribute("DELETE"));
        if (p != null && delete && Bases.children(e).isEmpty()) {
            rec.parts.remove(p);
            return;
        }
        if (p == null)
            p = rec.newPart(name.isEmpty() ? null : name);
        else if (delete)
            p.values.clear();
        if (!e.getAttribute("NEWNAME").isEmpty())
            name = e.getAttribute("NEWNAME").trim();
        for (Element c : Bases.children(e))
            if (c.getNodeName().equals("FIELD"))
                setField(r, b, p.values, c, true, p.id);
        if (!name.isEmpty())
            p.name = name;
        if (pnf != null) {
            if (!name.isEmpty() && (e.hasAttribute("NEWNAME") || !p.values.containsKey(pnf.name)))
                p.values.put(pnf.name, new ArrayList<>(List.of(name)));
            if (p.values.getOrDefault(pnf.name, List.of()).isEmpty())
                throw new TripError(RC_INVALID, "Part " + p.id + " has no part name (field " + pnf.name + ")");
            p.name = p.values.get(pnf.name).get(0);
        }
    }

    private static String partName(Data.Part p, Data.Field pnf) {
        List<String> v = pnf == null ? null : p.values.get(pnf.name);
        return v != null && !v.isEmpty() ? v.get(0) : p.name;
    }

    /** Sets (or, with no values, clears) a field from a FIELD element; values are checked against the field type. */
    private static void setField(Req r, Data.Base b, Map<String, List<String>> to, Element e, boolean inPart, int part)
        throws TripError {
        String name = e.getAttribute("NAME").trim().toUpperCase(Locale.ROOT);
        if (name.contains("."))
            name = name.substring(name.lastIndexOf('.') + 1);
        Data.Field f = b.field(name);
        if (f == null)
            throw new TripError(RC_INVALID, "Field " + name + " is not a field of " + b.name);
        if (f.part != inPart)
            throw new TripError(RC_INVALID, "Field " + name + (f.part ? " is a part field" : " is a head field"));
        List<String> vals = new ArrayList<>();
        if (f.code() == 7) {
            byte[] data = "T".equals(e.getAttribute("CALLBACK")) ? upload(r, name, part) : Req.unbase64(Req.text(e).replaceAll("\\s", ""));
            if (data.length > 0 || "T".equals(e.getAttribute("CALLBACK")))
                vals.add(Base64.getEncoder().encodeToString(data));
        } else
            for (Element v : Bases.children(e))
                if (v.getNodeName().equals("P") || v.getNodeName().equals("SUB"))
                    vals.add(check(f, v.getTextContent()));
        if (vals.isEmpty())
            to.remove(name);
        else
            to.put(name, vals);
    }

    private static String check(Data.Field f, String v) throws TripError {
        String t = v.trim();
        boolean ok = t.isEmpty() || switch (f.type) {
            case "INTEGER" -> t.matches("[-+]?\\d+");
            case "NUMBER" -> t.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
            case "TIME" -> t.matches("\\d{1,2}:\\d{2}(:\\d{2})?");
            default -> true;
        };
        if (!ok)
            throw new TripError(RC_INVALID, "'" + v + "' is not a valid " + f.type + " value for field " + f.name);
        return f.code() == 1 || f.code() == 7 ? v : t;
    }

    /** Pulls field data sent with CALLBACK="T" through NOTIFY_REQ OP=GETDATA until EOF (TdbGetDataNotificationSink). */
    static byte[] upload(Req r, String field, int part) throws TripError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (;;) {
            Document ask = Dispatcher.newDocument("NOTIFY_REQ");
            ask.getDocumentElement().setAttribute("OP", "GETDATA");
            ask.getDocumentElement().setAttribute("FIELD", field);
            ask.getDocumentElement().setAttribute("PART", String.valueOf(part));
            ask.getDocumentElement().setAttribute("SIZE", "65536");
            Document reply = r.conn.notify(ask);
            Element root = reply == null ? null : reply.getDocumentElement();
            if (root == null || !root.getAttribute("OP").equals("DATA"))
                throw new TripError(RC_INVALID, "The data of field " + field + " could not be uploaded");
            out.writeBytes(Req.unbase64(Req.text(root).replaceAll("\\s", "")));
            if ("T".equals(root.getAttribute("EOF")))
                return out.toByteArray();
        }
    }

    /** UPDATE_REQ OP=PUT|SYNC (a record's commit) or without OP (TdbRecordSet.update): VALUES applied to the DOMAIN. */
    private static void update(Req r) throws TripError {
        Element domain = r.child("DOMAIN");
        Domain dom = domain(r, domain);
        Element values = r.child("VALUES");
        for (Data.Rec rec : dom.recs)
            lockCheck(r, rec);
        Data d = Data.of(r.store);
        for (Data.Rec rec : dom.recs) {
            Data.Base b = d.need(rec.base);
            Element vals = values == null ? r.doc.createElement("VALUES") : values;
            store(r, b, vals, rec);
            if (domain != null && "T".equals(domain.getAttribute("INDEX")))
                b.indexed = System.currentTimeMillis();
            state(r).locks.remove(rec, r.conn);
        }
        r.add("SUMMARY", "RECS", String.valueOf(dom.recs.size()), "HITS", String.valueOf(dom.hits));
    }

    private static int intAttr(Element e, String name, int def) {
        try {
            return e.getAttribute(name).isEmpty() ? def : Integer.parseInt(e.getAttribute(name).trim());
        } catch (NumberFormatException x) {
            return def;
        }
    }
}

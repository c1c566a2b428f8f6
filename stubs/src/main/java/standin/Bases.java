// Stand-in for the TRIP server's database administration: BASE_REQ (database designs), CLUSTER_REQ
// (cluster designs), DATABASE_LIST_REQ, TASK_REQ (indexing, loading) and SYSTEM_REQ CHK_REST, over standin.Data.
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class Bases implements Module {
    /** ERROR RC: invalid field design or restriction. */
    static final int RC_INVALID = 10422;
    private static final Element HOLDER = Dispatcher.newDocument("DESIGNS").getDocumentElement();

    @Override
    public void register() {
        Handlers.on("BASE_REQ", "GET", r -> design(r, get(r), r.flag("FILES"), r.flag("STATUS"), false));
        Handlers.on("BASE_REQ", "STATUS", r -> design(r, get(r), false, true, false));
        Handlers.on("BASE_REQ", "EXPORT", r -> design(r, need(r, CtlObj.name(r, "NAME")), r.flag("FILES"), true, r.flag("FULL")));
        Handlers.on("BASE_REQ", "PUT", Bases::put);
        Handlers.on("BASE_REQ", "IMPORT", Bases::put);
        Handlers.on("BASE_REQ", "UPDFIELDGRP", Bases::put);
        Handlers.on("BASE_REQ", "VALFIELD", Bases::validateField);
        Handlers.on("BASE_REQ", "DELFIELD", Bases::deleteField);
        Handlers.on("BASE_REQ", "DELFIELDGRP", r -> {
            Data.Base b = mine(r);
            Element groups = b.extra.get("FIELD_GROUPS");
            if (groups == null || !removeChild(groups, r.attr("NR"), "NR"))
                throw new TripError(Dispatcher.RC_NOT_FOUND, "No field group " + r.attr("NR") + " in " + b.name);
            changed(r, b);
        });
        Handlers.on("BASE_REQ", "DELETE", r -> delete(r, "Database"));
        Handlers.on("BASE_REQ", "RENAME", r -> rename(r, "Database"));
        Handlers.on("BASE_REQ", "COPY", r -> copy(r, false));
        Handlers.on("BASE_REQ", "CLONE", r -> copy(r, true));
        Handlers.on("BASE_REQ", "NEWMGR", Bases::newManager);
        Handlers.on("BASE_REQ", "VALFORKEY", Bases::addForeignKey);
        Handlers.on("BASE_REQ", "DELFORKEY", r -> {
            Data.Base b = mine(r);
            Element rules = b.extra.get("INTEGRITY_RULES");
            if (rules == null || !removeChild(rules, r.attr("KEY"), "KEY"))
                throw new TripError(Dispatcher.RC_NOT_FOUND, "No foreign key " + r.attr("KEY") + " in " + b.name);
            CtlObj.msg(r, "Foreign key " + r.attr("KEY") + " removed");
        });
        Handlers.on("BASE_REQ", "CLRFORKEYS", r -> {
            mine(r).extra.remove("INTEGRITY_RULES");
            CtlObj.msg(r, "Foreign keys removed");
        });
        Handlers.on("BASE_REQ", "DIAGNOSE", Bases::diagnose);
        Handlers.on("BASE_REQ", "COMPRESS", Bases::compress);
        Handlers.on("SYSTEM_REQ", "CHK_REST", Bases::checkRestriction);
        Handlers.on("TASK_REQ", "INDEX", Bases::index);
        Handlers.on("TASK_REQ", "LOAD", Bases::load);
        Handlers.on("TASK_REQ", "LOADIX", Bases::load);
        Handlers.on("CLUSTER_REQ", "GET", r -> cluster(r, cget(r), r.flag("RESOLVE")));
        Handlers.on("CLUSTER_REQ", "EXPORT", r -> cluster(r, cget(r), false));
        Handlers.on("CLUSTER_REQ", "PUT", Bases::putCluster);
        Handlers.on("CLUSTER_REQ", "IMPORT", Bases::putCluster);
        Handlers.on("CLUSTER_REQ", "DELETE", r -> delete(r, "Cluster"));
        Handlers.on("CLUSTER_REQ", "RENAME", r -> rename(r, "Cluster"));
        Handlers.on("CLUSTER_REQ", "COPY", r -> copy(r, false));
        Handlers.on("CLUSTER_REQ", "CLONE", r -> copy(r, true));
        Handlers.on("CLUSTER_REQ", "GET_DESIGNS", Bases::clusterDesigns);
        Handlers.on("DATABASE_LIST_REQ", null, r -> {
            for (Data.Base b : Data.of(r.store).bases.values())
                object(r, r.res, b, !"NO_COUNTS".equals(r.attr("TYPE")));
        });
    }

    // ---- database designs

    /** The design named NAME; reading it lets this session update it (see put). */
    private static Data.Base get(Req r) throws TripError {
        Data.Base b = need(r, CtlObj.name(r, "NAME"));
        if (b.isCluster())
            throw new TripError(Data.RC_NO_DATABASE, b.name + " is a cluster, not a database");
        opened(r).add(b.name);
        return b;
    }

    private static Data.Base need(Req r, String name) throws TripError {
        return Data.of(r.store).need(name);
    }

    /** Names of the designs this session has read or written: PUT on any other existing name is a duplicate. */
    private static Set<String> opened(Req r) {
        return r.conn.state("standin.Bases.opened", HashSet::new);
    }

    /** A design this session may change: read before, and owned by the user or changed by a file manager. */
    private static Data.Base mine(Req r) throws TripError {
        Data.Base b = need(r, CtlObj.name(r, "NAME"));
        CtlObj.require(b.owner.equalsIgnoreCase(r.conn.user) || CtlObj.fm(r), "change " + b.name);
        opened(r).add(b.name);
        return b;
    }

    /** Writes a design as BASE_RES children (TdbDatabaseDesign.sinkNode); full adds the records. */
    static void design(Req r, Data.Base b, boolean files, boolean status, boolean full) throws TripError {
        design(r, r.res, b, files, status);
        if (full)
            for (Data.Rec rec : b.recs)
                Records.record(r, r.res, b, rec, null, null, null);
    }

    static void design(Req r, Element to, Data.Base b, boolean files, boolean status) {
        Element g = r.add(to, "GENERAL");
        for (Map.Entry<String, String> e : b.general.entrySet())
            if (files || !List.of("BAF", "BIF", "VIF", "LOG").contains(e.getKey())) {
                if (b.flags.contains(e.getKey()))
                    r.add(g, e.getKey(), "VALUE", e.getValue());
                else
                    r.addText(g, e.getKey(), e.getValue());
            }
        for (Element x : b.extra.values())
            to.appendChild(r.doc.importNode(x, true));
        Element in = null;
        for (Data.Base o : Data.of(r.store).bases.values())
            for (Element rule : children(o.extra.get("INTEGRITY_RULES")))
                if (rule.getAttribute("LINKDB").equalsIgnoreCase(b.name)) {
                    if (in == null)
                        in = r.add(to, "INTEGRITY_RULES");
                    Element e = (Element) in.appendChild(r.doc.importNode(rule, true));
                    e.setAttribute("TYPE", "INCOMING");
                    e.setAttribute("LINKDB", o.name);
                }
        Element fs = r.add(to, "FIELDS");
        for (Data.Field f : b.fields) {
            Element e = r.add(fs, "FIELD");
            r.addText(e, "NAME", f.name);
            r.add(e, "NR", "VALUE", String.valueOf(f.nr));
            r.addText(e, "TYPE", f.type);
            r.add(e, "INDEXED", "VALUE", tf(f.indexed));
            r.add(e, "PART", "VALUE", tf(f.part));
            r.add(e, "RID", "VALUE", tf(f.rid));
        }
        if (status) {
            r.addText(to, "COUNT", String.valueOf(Data.of(r.store).records(b).size()));
            r.addText(to, "LAST_UPDATE", Data.stamp(r, b.updated));
            r.addText(to, "LAST_INDEX", Data.stamp(r, b.indexed));
        }
        r.addText(to, "OWNER", b.owner).setAttribute("VALUE", tf(b.owner.equalsIgnoreCase(r.conn.user)));
    }

    /** The vertex and edge fields of a graph database (read and written by TdbGraphRecord), added when missing. */
    private static final String[] GRAPH_FIELDS = {"TYPE PHRASE", "NAME PHRASE", "WEIGHT NUMBER", "S_DB PHRASE",
        "S_RID INTEGER", "S_UUID PHRASE", "T_DB PHRASE", "T_RID INTEGER", "T_UUID PHRASE", "R_DB PHRASE", "R_RID INTEGER",
        "R_LABEL PHRASE"};

    /** PUT (create or update), IMPORT (UPDATE="T|F") and UPDFIELDGRP of a design. */
    private static void put(Req r) throws TripError {
        Data d = Data.of(r.store);
        String name = CtlObj.name(r, "NAME");
        Data.Base b = d.base(name);
        boolean update = r.op.equals("IMPORT") ? r.flag("UPDATE") : b != null && opened(r).contains(b.name);
        if (b != null && !update)
            throw new TripError(CtlObj.RC_EXISTS, (b.isCluster() ? "Cluster " : "Database ") + b.name + " already exists");
        if (b == null && (r.op.equals("UPDFIELDGRP") || update))
            throw new TripError(Data.RC_NO_DATABASE, "Database " + name + " does not exist");
        if (b != null && b.isCluster())
            throw new TripError(RC_INVALID, b.name + " is a cluster");
        if (b == null) {
            CtlObj.require(CtlObj.fm(r), "create databases");
            if (!name.matches("[A-Z][A-Z0-9_]{0,31}"))
                throw new TripError(RC_INVALID, "Invalid database name " + name);
            b = new Data.Base(name, "DATABASE", r.conn.user);
        } else
            mine(r);
        Data.Base work = copyOf(b, b.name);
        for (Element c : children(r.el)) {
            String n = c.getNodeName();
            if (n.equals("GENERAL"))
                for (Element g : children(c))
                    setGeneral(work, g);
            else if (n.equals("FIELDS"))
                for (Element f : children(c))
                    putField(work, readField(f));
            else if (n.equals("FIELD_GROUPS"))
                for (Element g : children(c))
                    merge(work, "FIELD_GROUPS", g);
            else if (n.equals("INTEGRITY_RULES"))
                work.extra.put(n, keep(c, true));
            else if (n.equals("INDEXING"))
                work.extra.put(n, keep(c, false));
        }
        if (work.extype().equals("GRAPH"))
            work.addFields(GRAPH_FIELDS);
        if (work.flag("XML"))
            work.addFields(Xml.FIELDS);
        checkDesign(work);
        boolean created = !d.bases.containsKey(b.name);
        b.general.clear();
        b.general.putAll(work.general);
        b.flags.clear();
        b.flags.addAll(work.flags);
        b.fields.clear();
        b.fields.addAll(work.fields);
        b.extra.clear();
        b.extra.putAll(work.extra);
        d.bases.put(b.name, b);
        opened(r).add(b.name);
        for (Element rec : children(r.el))
            if (rec.getNodeName().equals("RECORD"))
                Records.store(r, b, rec, null);
        changed(r, b);
        CtlObj.msg(r, "Database " + b.name + (created ? " created" : " updated"));
    }

    private static void setGeneral(Data.Base b, Element g) {
        String key = g.getNodeName();
        b.flags.remove(key);
        if (g.hasAttribute("VALUE")) {
            b.flags.add(key);
            b.general.put(key, g.getAttribute("VALUE"));
        } else
            b.general.put(key, Req.text(g).trim());
    }

    private static Data.Field readField(Element e) throws TripError {
        Element type = Req.child(e, "TYPE");
        Data.Field f = new Data.Field(Req.text(Req.child(e, "NAME")).trim(), Req.text(type).trim());
        f.nr = intValue(Req.child(e, "NR"));
        f.indexed = flag(Req.child(e, "INDEXED"));
        f.part = flag(Req.child(e, "PART"));
        f.rid = flag(Req.child(e, "RID"));
        if (!f.name.matches("[A-Z][A-Z0-9_]{0,31}"))
            throw new TripError(RC_INVALID, "Invalid field name '" + f.name + "'");
        if (!Store.FIELD_TYPES.containsKey(f.type))
            throw new TripError(RC_INVALID, "Invalid type '" + f.type + "' of field " + f.name);
        return f;
    }

    /** Adds a field or changes the one with its number (or, when numbered 0, its name). */
    private static void putField(Data.Base b, Data.Field f) throws TripError {
        for (int i = 0; i < b.fields.size(); i++) {
            Data.Field old = b.fields.get(i);
            if (f.nr > 0 ? old.nr == f.nr : old.name.equals(f.name)) {
                if (!old.name.equals(f.name) && b.field(f.name) != null)
                    throw new TripError(RC_INVALID, "Field " + f.name + " already exists in " + b.name);
                f.nr = old.nr;
                f.format = old.format;
                b.fields.set(i, f);
                return;
            }
        }
        if (b.field(f.name) != null)
            throw new TripError(RC_INVALID, "Field " + f.name + " already exists in " + b.name);
        b.add(f);
    }

    /** The record-name field is flagged RID and named in GENERAL RID; the named fields must exist. */
    private static void checkDesign(Data.Base b) throws TripError {
        String rid = b.general.getOrDefault("RID", "");
        for (Data.Field f : b.fields)
            if (f.rid || f.name.equalsIgnoreCase(rid))
                rid = f.name;
        for (Data.Field f : b.fields)
            f.rid = f.name.equals(rid);
        b.general.put("RID", rid);
        for (String key : List.of("RID", "PID", "RECNR")) {
            String n = b.general.getOrDefault(key, "");
            Data.Field f = b.field(n);
            if (!n.isEmpty() && f == null)
                throw new TripError(RC_INVALID, key + " field " + n + " is not a field of " + b.name);
            if (f != null && f.part != key.equals("PID"))
                throw new TripError(RC_INVALID, key + " field " + n + (f.part ? " is a part field" : " is not a part field"));
        }
    }

    private static void validateField(Req r) throws TripError {
        Data.Base b = need(r, CtlObj.name(r, "NAME"));
        Element fields = r.child("FIELDS");
        Element e = fields == null ? null : Req.child(fields, "FIELD");
        if (e == null)
            throw new TripError(Dispatcher.RC_BAD_REQUEST, "VALFIELD needs FIELDS/FIELD");
        putField(copyOf(b, b.name), readField(e));
        CtlObj.msg(r, "Field design is valid");
    }

    private static void deleteField(Req r) throws TripError {
        Data.Base b = mine(r);
        int nr = r.intAttr("NR", 0);
        Data.Field f = null;
        for (Data.Field g : b.fields)
            if (g.nr == nr)
                f = g;
        if (f == null)
            throw new TripError(Dispatcher.RC_NOT_FOUND, "No field " + nr + " in " + b.name);
        for (String key : List.of("RID", "PID", "RECNR"))
            if (f.name.equals(b.general.get(key)))
                throw new TripError(RC_INVALID, "Field " + f.name + " is the " + key + " field of " + b.name);
        b.fields.remove(f);
        for (Data.Rec rec : b.recs) {
            rec.head.remove(f.name);
            for (Data.Part p : rec.parts)
                p.values.remove(f.name);
        }
        changed(r, b);
    }

    private static void addForeignKey(Req r) throws TripError {
        Data.Base b = mine(r);
        Data.Base link = need(r, r.attr("LINKDB"));
        if (b.field(r.attr("KEY")) == null || link.field(r.attr("LINKFLD")) == null)
            throw new TripError(RC_INVALID, "Foreign key " + r.attr("KEY") + " -> " + link.name + "." + r.attr("LINKFLD")
                + " names no field");
        Element rule = HOLDER.getOwnerDocument().createElement("RULE");
        for (String a : List.of("KEY", "LINKDB", "LINKFLD", "UPDATE", "DELETE"))
            rule.setAttribute(a, a.startsWith("LINK") || a.equals("KEY") ? r.attr(a).toUpperCase(Locale.ROOT) : r.attr(a));
        rule.setAttribute("TYPE", "OUTGOING");
        Element rules = b.extra.computeIfAbsent("INTEGRITY_RULES", k -> HOLDER.getOwnerDocument().createElement(k));
        removeChild(rules, rule.getAttribute("KEY"), "KEY");
        rules.appendChild(rule);
        CtlObj.msg(r, "Foreign key " + rule.getAttribute("KEY") + " added");
    }

    /** Phases: 0 design, 1 records, 2 index; PHASE ID with ERROR texts, SUMMARY ERRORS. */
    private static void diagnose(Req r) throws TripError {
        Data.Base b = get(r);
        int phase = r.intAttr("PHASE", 0);
        List<String> errs = new ArrayList<>();
        if (phase == 0)
            try {
                checkDesign(copyOf(b, b.name));
            } catch (TripError e) {
                errs.add(e.getMessage());
            }
        for (Data.Rec rec : b.recs) {
            if (phase == 1 && b.recordNameField() != null && rec.name == null)
                errs.add("Record " + rec.id + " has no record name");
            if (phase == 1)
                for (String f : rec.head.keySet())
                    if (b.field(f) == null)
                        errs.add("Record " + rec.id + " holds field " + f + " that is not in the design");
            if (phase == 2 && rec.stamp > b.indexed)
                errs.add("Record " + rec.id + " is not indexed");
        }
        Element p = r.add("PHASE", "ID", String.valueOf(phase));
        for (String e : errs)
            r.addText(p, "ERROR", e);
        r.add("SUMMARY", "ERRORS", String.valueOf(errs.size()));
    }

    /** Compression drops deleted space; KEEP="F" renumbers the records 1..n. Done in one step. */
    private static void compress(Req r) throws TripError {
        Data.Base b = mine(r);
        String type = r.attr("TYPE");
        if (type.equals("END"))
            return;
        if (!r.flag("KEEP")) {
            int id = 0;
            for (Data.Rec rec : b.recs)
                rec.id = ++id;
            b.nextId = id + 1;
        }
        String n = String.valueOf(b.recs.size());
        boolean unindexed = b.recs.stream().anyMatch(x -> x.stamp > b.indexed);
        if (!type.equals("CONT"))
            r.add("HANDLE", "ID", b.name + ":" + r.store.nextId(), "MAX", n, "VALUE", tf(unindexed));
        r.add("CONT", "VALUE", "F", "MAX", n, "ID", n);
    }

    private static void checkRestriction(Req r) throws TripError {
        String rest = r.attr("RESTRICTION").trim();
        int type = r.intAttr("TYPE", 0);
        boolean ok = !rest.isEmpty();
        if (ok && !r.flag("PATTERN") && !r.flag("FILEREF"))
            for (String item : rest.split(",")) {
                String[] range = item.trim().split("\\s*-\\s*", 2);
                if (type == 3 || type == 4)
                    ok &= range[0].matches("[-+]?[0-9.]+") && (range.length == 1 || range[1].matches("[-+]?[0-9.]+")
                        && Double.parseDouble(range[0]) <= Double.parseDouble(range[1]));
                else if (type == 6)
                    ok &= item.trim().matches("\\d{1,2}:\\d{2}(:\\d{2})?(\\s*-\\s*\\d{1,2}:\\d{2}(:\\d{2})?)?");
                else
                    ok &= !item.trim().isEmpty();
            }
        if (ok && r.flag("FILEREF"))
            ok = rest.matches("[A-Za-z0-9_$]+:[^\\s]+|[^\\s:]+");
        if (!ok)
            throw new TripError(RC_INVALID, "Invalid restriction '" + rest + "'");
        CtlObj.msg(r, "Restriction is valid");
    }

    private static void index(Req r) throws TripError {
        Data.Base b = get(r);
        // Indexing here only records the time, which diagnose phase 2 and compress compare record
        // stamps against. No index structure is built, whereas a real server's indexing task
        // builds the indexes.
        b.indexed = System.currentTimeMillis();
        done(r, b, "Indexing of " + b.name + " completed");
    }

    /**
     * LOAD and LOADIX (which also indexes): adds the records of the load file TFORM, a file on this machine with the
     * RECORD, PART and "FIELD: value | value" lines of standin/data.txt (see Data.load), to the database NAME.
     */
    private static void load(Req r) throws TripError {
        Data.Base b = get(r);
        CtlObj.require(b.owner.equalsIgnoreCase(r.conn.user) || CtlObj.fm(r), "load " + b.name);
        Data.Base loaded = new Data.Base(b.name, b.type, b.owner);
        try (java.io.BufferedReader in = java.nio.file.Files.newBufferedReader(java.nio.file.Path.of(r.attr("TFORM")))) {
            new Data().read(in, loaded, b.owner);
        } catch (java.io.IOException | RuntimeException e) {
            throw new TripError(RC_INVALID, "Load file " + r.attr("TFORM") + " cannot be read: " + e.getMessage());
        }
        for (Data.Rec rec : loaded.recs) {
            List<String> fields = new ArrayList<>(rec.head.keySet());
            rec.parts.forEach(p -> fields.addAll(p.values.keySet()));
            for (String f : fields)
                if (b.field(f) == null)
                    throw new TripError(RC_INVALID, "Database " + b.name + " has no field " + f);
        }
        for (Data.Rec rec : loaded.recs)
            b.insert(rec);
        if (r.op.equals("LOADIX"))
            b.indexed = System.currentTimeMillis();
        done(r, b, loaded.recs.size() + " record(s) loaded into " + b.name + (r.op.equals("LOADIX") ? " and indexed" : ""));
    }

    /** Answers a task: as a batch job (BATCH or JOB_ID) with its done notification, else at once. */
    private static void done(Req r, Data.Base b, String text) {
        if (r.flag("BATCH") || r.flag("JOB_ID")) {
            int job = r.store.nextId();
            r.conn.jobDone(r.flag("JOB_ID") ? job : 0, 0, true, text, "");
            if (r.flag("JOB_ID"))
                r.add("JOB_ID", "VALUE", String.valueOf(job));
            CtlObj.msg(r, "Job " + job + " submitted for " + b.name);
        } else
            CtlObj.msg(r, text);
    }

    // ---- clusters and all control objects

    private static Data.Base cget(Req r) throws TripError {
        Data.Base b = need(r, CtlObj.name(r, "NAME"));
        if (!b.isCluster())
            throw new TripError(Data.RC_NO_DATABASE, "Cluster " + b.name + " does not exist");
        opened(r).add(b.name);
        return b;
    }

    /** OBJECT, MEMBERS (OBJECT each; resolved: the databases of nested clusters), COMMENT, OWNER. */
    private static void cluster(Req r, Data.Base c, boolean resolve) throws TripError {
        Data d = Data.of(r.store);
        object(r, r.res, c, true);
        Element m = r.add("MEMBERS");
        for (Data.Base b : resolve ? d.resolve(c.name) : members(d, c))
            object(r, m, b, true);
        r.addText(r.res, "COMMENT", c.comment);
        r.add("OWNER", "VALUE", tf(c.owner.equalsIgnoreCase(r.conn.user)));
    }

    private static List<Data.Base> members(Data d, Data.Base c) throws TripError {
        List<Data.Base> out = new ArrayList<>();
        for (String n : c.members)
            out.add(d.need(n));
        return out;
    }

    private static void putCluster(Req r) throws TripError {
        Data d = Data.of(r.store);
        String name = CtlObj.name(r, "NAME");
        Data.Base c = d.base(name);
        boolean update = r.op.equals("IMPORT") ? r.flag("UPDATE") : c != null && opened(r).contains(c.name);
        if (c != null && (!update || !c.isCluster()))
            throw new TripError(CtlObj.RC_EXISTS, (c.isCluster() ? "Cluster " : "Database ") + c.name + " already exists");
        if (c == null && update)
            throw new TripError(Data.RC_NO_DATABASE, "Cluster " + name + " does not exist");
        if (c == null) {
            CtlObj.require(CtlObj.fm(r), "create clusters");
            if (!name.matches("[A-Z][A-Z0-9_]{0,31}"))
                throw new TripError(RC_INVALID, "Invalid cluster name " + name);
            c = new Data.Base(name, "CLUSTER", r.conn.user);
        } else
            CtlObj.require(c.owner.equalsIgnoreCase(r.conn.user) || CtlObj.fm(r), "change " + c.name);
        List<String> members = new ArrayList<>();
        Element from = r.op.equals("IMPORT") && r.child("MEMBERS") != null ? r.child("MEMBERS") : r.el;
        for (Element e : children(from))
            if (e.getNodeName().equals("BASE") || e.getNodeName().equals("OBJECT")) {
                Data.Base m = d.need(e.getAttribute("NAME"));
                if (m == c || contains(d, m, c.name))
                    throw new TripError(RC_INVALID, "Cluster " + c.name + " cannot contain itself");
                if (!members.contains(m.name))
                    members.add(m.name);
            }
        boolean created = !d.bases.containsKey(c.name);
        c.members.clear();
        c.members.addAll(members);
        c.comment = r.op.equals("IMPORT") ? Req.text(r.child("COMMENT")).trim() : r.text().trim();
        c.updated = System.currentTimeMillis();
        d.bases.put(c.name, c);
        opened(r).add(c.name);
        cluster(r, c, false);
        CtlObj.msg(r, "Cluster " + c.name + (created ? " created" : " updated"));
    }

    /** True when cluster m (or one nested in it) has name among its members. */
    private static boolean contains(Data d, Data.Base m, String name) {
        if (!m.isCluster())
            return false;
        for (String n : m.members)
            if (n.equalsIgnoreCase(name) || d.base(n) != null && contains(d, d.base(n), name))
                return true;
        return false;
    }

    /** MERGE="F": MEMBERS with OBJECT + BASE (design) per database; MERGE="T": the fields all members share. */
    private static void clusterDesigns(Req r) throws TripError {
        Data.Base c = cget(r);
        List<Data.Base> dbs = Data.of(r.store).resolve(c.name);
        if (!r.flag("MERGE")) {
            Element m = r.add("MEMBERS");
            for (Data.Base b : dbs) {
                object(r, m, b, true);
                design(r, r.add(m, "BASE", "NAME", b.name), b, true, true);
            }
            return;
        }
        Data.Base common = new Data.Base(c.name, "CLUSTER", c.owner);
        if (!dbs.isEmpty())
            for (Data.Field f : dbs.get(0).fields)
                if (dbs.stream().allMatch(b -> b.field(f.name) != null && b.field(f.name).type.equals(f.type)
                    && b.field(f.name).part == f.part))
                    common.fields.add(f);
        Element tmp = r.add("TMP");
        design(r, tmp, common, false, false);
        for (Element f : children(Req.child(tmp, "FIELDS")))
            r.res.appendChild(f);
        r.res.removeChild(tmp);
    }

    /** <OBJECT TYPE NAME OWNER CDATE CTIME MDATE MTIME EXTYPE XMLTYPE [COUNT]>comment</OBJECT> */
    static Element object(Req r, Element parent, Data.Base b, boolean count) {
        String[] c = Data.stamp(r, b.created).split(" "), m = Data.stamp(r, b.updated).split(" ");
        Element e = r.add(parent, "OBJECT", "TYPE", b.type, "NAME", b.name, "OWNER", b.owner, "CDATE", c[0], "CTIME", c[1],
            "MDATE", m[0], "MTIME", m[1], "EXTYPE", b.extype(), "XMLTYPE", tf(b.flag("XML")));
        if (count)
            e.setAttribute("COUNT", String.valueOf(Data.of(r.store).records(b).size()));
        String comment = b.isCluster() ? b.comment : b.general.getOrDefault("COMMENT", "");
        if (!comment.isEmpty())
            e.appendChild(r.doc.createTextNode(comment));
        return e;
    }

    private static void changed(Req r, Data.Base b) {
        b.updated = System.currentTimeMillis();
        object(r, r.res, b, false);
    }

    private static void delete(Req r, String what) throws TripError {
        Data d = Data.of(r.store);
        Data.Base b = what.equals("Cluster") ? cget(r) : get(r);
        CtlObj.require(b.owner.equalsIgnoreCase(r.conn.user) || CtlObj.fm(r), "delete " + b.name);
        d.bases.remove(b.name);
        for (Data.Rec rec : b.recs)
            rec.deleted = true;
        for (Data.Base c : d.bases.values())
            c.members.removeIf(n -> n.equalsIgnoreCase(b.name));
        CtlObj.msg(r, what + " " + b.name + " deleted");
    }

    private static void rename(Req r, String what) throws TripError {
        Data d = Data.of(r.store);
        Data.Base b = what.equals("Cluster") ? cget(r) : get(r);
        String to = CtlObj.name(r, "NEWNAME");
        CtlObj.require(b.owner.equalsIgnoreCase(r.conn.user) || CtlObj.fm(r), "rename " + b.name);
        if (d.base(to) != null)
            throw new TripError(CtlObj.RC_EXISTS, to + " already exists");
        if (!to.matches("[A-Z][A-Z0-9_]{0,31}"))
            throw new TripError(RC_INVALID, "Invalid name " + to);
        d.bases.remove(b.name);
        for (Data.Base c : d.bases.values())
            c.members.replaceAll(n -> n.equalsIgnoreCase(b.name) ? to : n);
        b.name = to;
        for (Data.Rec rec : b.recs)
            rec.base = to;
        d.bases.put(to, b);
        opened(r).add(to);
        changed(r, b);
    }

    /** COPY: the design (or cluster) under a new name; CLONE also copies the records. */
    private static void copy(Req r, boolean records) throws TripError {
        Data d = Data.of(r.store);
        Data.Base b = need(r, CtlObj.name(r, "NAME"));
        String to = CtlObj.name(r, "NEWNAME");
        CtlObj.require(CtlObj.fm(r), "create " + to);
        if (d.base(to) != null)
            throw new TripError(CtlObj.RC_EXISTS, to + " already exists");
        Data.Base n = copyOf(b, to);
        n.owner = r.conn.user;
        n.members.addAll(b.members);
        n.comment = b.comment;
        if (records)
            for (Data.Rec rec : b.recs) {
                Data.Rec c = new Data.Rec();
                c.name = rec.name;
                rec.head.forEach((k, v) -> c.head.put(k, new ArrayList<>(v)));
                for (Data.Part p : rec.parts) {
                    Data.Part q = c.newPart(p.name);
                    q.id = p.id;
                    p.values.forEach((k, v) -> q.values.put(k, new ArrayList<>(v)));
                }
                n.insert(c);
            }
        d.bases.put(to, n);
        opened(r).add(to);
        changed(r, n);
    }

    private static void newManager(Req r) throws TripError {
        Data d = Data.of(r.store);
        String to = r.attr("TO"), from = r.attr("FROM"), name = r.attr("NAME").trim();
        if (r.store.users.get(to) == null)
            throw new TripError(Dispatcher.RC_NOT_FOUND, "User " + to + " does not exist");
        CtlObj.require(CtlObj.fm(r), "change managers");
        int n = 0;
        for (Data.Base b : new ArrayList<>(d.bases.values()))
            if ((name.equals("*") || b.name.equalsIgnoreCase(name)) && (from.isEmpty() || b.owner.equalsIgnoreCase(from))) {
                b.owner = r.store.users.get(to).name;
                n++;
            }
        if (n == 0)
            throw new TripError(Data.RC_NO_DATABASE, "No database " + name + (from.isEmpty() ? "" : " of " + from));
        CtlObj.msg(r, n + " object(s) now managed by " + to);
    }

    // ---- helpers

    /** A copy of a design (GENERAL, fields, kept parts) under a name. */
    private static Data.Base copyOf(Data.Base b, String name) {
        Data.Base n = new Data.Base(name, b.type, b.owner);
        n.general.putAll(b.general);
        n.flags.addAll(b.flags);
        for (Data.Field f : b.fields) {
            Data.Field g = new Data.Field(f.name, f.type);
            g.nr = f.nr;
            g.indexed = f.indexed;
            g.part = f.part;
            g.rid = f.rid;
            g.format = f.format;
            n.fields.add(g);
        }
        b.extra.forEach((k, v) -> n.extra.put(k, (Element) v.cloneNode(true)));
        return n;
    }

    /** A stored copy of a request element; rules are marked OUTGOING. */
    private static Element keep(Element e, boolean rules) {
        Element k = (Element) HOLDER.getOwnerDocument().importNode(e, true);
        if (rules)
            for (Element rule : children(k))
                rule.setAttribute("TYPE", "OUTGOING");
        return k;
    }

    /** Adds a FIELD_GROUP, numbering it when NR is 0 and replacing one with its name or number. */
    private static void merge(Data.Base b, String list, Element g) {
        Element groups = b.extra.computeIfAbsent(list, k -> HOLDER.getOwnerDocument().createElement(k));
        int nr = intValue(Req.child(g, "NR")), max = 0;
        String name = Req.text(Req.child(g, "NAME")).trim();
        for (Element old : children(groups)) {
            max = Math.max(max, intValue(Req.child(old, "NR")));
            if (Req.text(Req.child(old, "NAME")).trim().equalsIgnoreCase(name) || nr > 0 && intValue(Req.child(old, "NR")) == nr) {
                nr = nr > 0 ? nr : intValue(Req.child(old, "NR"));
                groups.removeChild(old);
            }
        }
        Element k = keep(g, false);
        if (nr <= 0)
            nr = max + 1;
        if (Req.child(k, "NR") == null)
            k.appendChild(k.getOwnerDocument().createElement("NR"));
        Req.child(k, "NR").setAttribute("VALUE", String.valueOf(nr));
        groups.appendChild(k);
    }

    /** Removes the child whose attribute (or child element's VALUE) named key equals value. */
    private static boolean removeChild(Element parent, String value, String key) {
        for (Element c : children(parent))
            if (value.equalsIgnoreCase(c.hasAttribute(key) ? c.getAttribute(key)
                : Req.child(c, key) == null ? "" : Req.child(c, key).getAttribute("VALUE"))) {
                parent.removeChild(c);
                return true;
            }
        return false;
    }

    static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        if (e != null)
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element)
                    out.add((Element) n);
        return out;
    }

    private static int intValue(Element e) {
        try {
            return e == null ? 0 : Integer.parseInt(e.getAttribute("VALUE").trim());
        } catch (NumberFormatException x) {
            return 0;
        }
    }

    private static boolean flag(Element e) {
        return e != null && "T".equals(e.getAttribute("VALUE"));
    }

    static String tf(boolean b) {
        return b ? "T" : "F";
    }
}

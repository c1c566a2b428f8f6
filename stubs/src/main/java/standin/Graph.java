// Stand-in for the TRIP server's graph engine (GRAPH_REQ: FIND, TRANSITIVE, RESOLVE, QUERY, GET_PATHS) as
// graph/TdbGraphSet sends and reads it. A graph database holds edge records (TYPE E, NAME, WEIGHT, S_DB,
// S_RID, T_DB, T_RID) and vertex records (TYPE V, R_DB, R_RID, R_LABEL), as data/TdbGraphRecord writes them;
// a vertex is a record DB.ID. Graph sets are search sets of edge records; paths are searched over their edges.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import standin.Data.Rec;
import standin.Data.SearchSet;

public final class Graph implements Module {
    private static final Pattern NAME = Pattern.compile("NAME\\s*=\\s*(?:'([^']*)'|([^\\s()']+))", Pattern.CASE_INSENSITIVE);

    /** An edge record seen from the walking direction: near end, far end. */
    private record Edge(Rec rec, String name, double weight, String from, String to) {
        Edge flip(boolean reverse) {
            return reverse ? new Edge(rec, name, weight, to, from) : this;
        }
    }

    @Override
    public void register() {
        Handlers.on("GRAPH_REQ", "FIND", r -> {
            Set<String> names = new HashSet<>();
            for (String n : r.attr("EDGE").split("[,\\s]+"))
                if (!n.isEmpty())
                    names.add(n.toUpperCase(Locale.ROOT));
            Set<String> src = ends(r, "SOURCE"), tgt = ends(r, "TARGET");
            List<Rec> out = new ArrayList<>();
            for (Edge e : edges(r, names))
                if ((src == null || src.contains(e.from)) && (tgt == null || tgt.contains(e.to)))
                    out.add(e.rec);
            result(r, out, "GRAPH", "FIND", graphBase(r).name);
        });
        Handlers.on("GRAPH_REQ", "TRANSITIVE", r -> {
            boolean reverse = r.flag("REVERSE");
            List<Edge> all = new ArrayList<>();
            for (Edge e : edges(r, condition(r)))
                all.add(e.flip(reverse));
            Set<String> seen = vertices(r, r.intAttr("SOURCE_SET", 0), all), frontier = new HashSet<>(seen);
            List<Edge> taken = new ArrayList<>();
            int max = r.intAttr("MAX_DEPTH", 0);
            for (int depth = 1; !frontier.isEmpty() && (max <= 0 || depth <= max); depth++) {
                Set<String> next = new HashSet<>();
                for (Edge e : all)
                    if (frontier.contains(e.from) && !taken.contains(e)) {
                        taken.add(e);
                        if (seen.add(e.to))
                            next.add(e.to);
                    }
                frontier = next;
            }
            if (r.intAttr("TARGET_SET", 0) > 0 && !r.flag("ALL_EDGES")) { // only the edges on a way to a target
                Set<String> good = vertices(r, r.intAttr("TARGET_SET", 0), all);
                for (boolean grown = true; grown;) {
                    grown = false;
                    for (Edge e : taken)
                        grown |= good.contains(e.to) && good.add(e.from);
                }
                taken.removeIf(e -> !good.contains(e.to));
            }
            List<Rec> out = new ArrayList<>();
            for (Edge e : taken)
                out.add(e.rec);
            result(r, out, "GRAPH", "TRANSITIVE", graphBase(r).name);
        });
        Handlers.on("GRAPH_REQ", "RESOLVE", r -> {
            Data d = Data.of(r.store);
            Set<Rec> out = new LinkedHashSet<>();
            for (Edge e : edges(r, Set.of())) {
                String[] v = (r.flag("GET_TARGET") ? e.to : e.from).split("\\.");
                Data.Base b = d.base(v[0]);
                Rec rec = b == null ? null : b.record(Integer.parseInt(v[1]));
                if (rec != null && !rec.deleted)
                    out.add(rec);
            }
            Set<String> bases = new HashSet<>();
            for (Rec rec : out)
                bases.add(rec.base);
            result(r, new ArrayList<>(out), "NORMAL", "RESOLVE", bases.size() == 1 ? bases.iterator().next() : "");
        });
        Handlers.on("GRAPH_REQ", "QUERY", r -> {
            SearchSet s = Find.search(r, graphBase(r).name, r.attr("QUERY").replaceFirst("(?i)^\\s*(FIND|F)\\s+", ""), "");
            boolean edges = true;
            for (Rec rec : s.recs)
                edges &= edge(rec) != null;
            result(r, s.recs, edges ? "GRAPH" : "NORMAL", r.attr("QUERY"), s.base);
        });
        Handlers.on("GRAPH_REQ", "GET_PATHS", Graph::paths);
    }

    /** GET_PATHS: ALGORITHM ALL (every simple path up to MAX_DEPTH) or SHORTEST (least total weight, then fewest edges). */
    private static void paths(Req r) throws TripError {
        boolean reverse = r.flag("REVERSE");
        Map<String, List<Edge>> out = new HashMap<>();
        List<Edge> all = new ArrayList<>();
        for (Edge e : edges(r, condition(r))) {
            all.add(e = e.flip(reverse));
            out.computeIfAbsent(e.from, k -> new ArrayList<>()).add(e);
        }
        Set<String> from = vertices(r, r.intAttr("SOURCE_SET", 0), all);
        Set<String> to = r.intAttr("TARGET_SET", 0) > 0 ? vertices(r, r.intAttr("TARGET_SET", 0), all) : null;
        int maxDepth = r.intAttr("MAX_DEPTH", 0), maxPaths = r.intAttr("MAX_PATHS", 0);
        List<List<Edge>> found = new ArrayList<>();
        if (r.attr("ALGORITHM").equals("SHORTEST")) {
            // Dijkstra from every start vertex at once; a queue entry is {weight, edges, path}
            PriorityQueue<Object[]> queue = new PriorityQueue<>((a, b) -> a[0].equals(b[0])
                ? Integer.compare((int) a[1], (int) b[1]) : Double.compare((double) a[0], (double) b[0]));
            Set<String> done = new HashSet<>();
            for (String v : from)
                queue.add(new Object[] {0.0, 0, new ArrayList<Edge>(), v});
            while (!queue.isEmpty() && found.isEmpty()) {
                Object[] q = queue.poll();
                @SuppressWarnings("unchecked")
                List<Edge> path = (List<Edge>) q[2];
                String v = (String) q[3];
                if (!done.add(v))
                    continue;
                if (!path.isEmpty() && (to == null || to.contains(v)))
                    found.add(path);
                for (Edge e : out.getOrDefault(v, List.of()))
                    if (!done.contains(e.to)) {
                        List<Edge> p = new ArrayList<>(path);
                        p.add(e);
                        queue.add(new Object[] {(double) q[0] + e.weight, (int) q[1] + 1, p, e.to});
                    }
            }
        } else
            for (String v : from)
                walk(out, new ArrayList<>(), new HashSet<>(Set.of(v)), v, to, maxDepth, maxPaths, found);
        r.add("SUMMARY", "COUNT", String.valueOf(found.size()));
        for (List<Edge> p : found) {
            double w = 0;
            for (Edge e : p)
                w += e.weight;
            Element pe = r.add("PATH", "WEIGHT", String.valueOf(w));
            vertex(r, pe, p.get(0).from);
            for (Edge e : p) {
                r.add(pe, "EDGE", "NAME", e.name, "WEIGHT", String.valueOf(e.weight));
                vertex(r, pe, e.to);
            }
        }
    }

    /** Depth-first search for the simple paths from v; a path is kept whenever it reaches a target. */
    private static void walk(Map<String, List<Edge>> out, List<Edge> path, Set<String> on, String v, Set<String> to,
        int maxDepth, int maxPaths, List<List<Edge>> found) {
        if (maxDepth > 0 && path.size() >= maxDepth)
            return;
        for (Edge e : out.getOrDefault(v, List.of()))
            if (!on.contains(e.to) && (maxPaths <= 0 || found.size() < maxPaths)) {
                path.add(e);
                on.add(e.to);
                if (to == null || to.contains(e.to))
                    found.add(new ArrayList<>(path));
                walk(out, path, on, e.to, to, maxDepth, maxPaths, found);
                on.remove(e.to);
                path.remove(path.size() - 1);
            }
    }

    private static void vertex(Req r, Element path, String v) {
        String[] p = v.split("\\.");
        r.add(path, "VERTEX", "BASE", p[0], "ID", p[1]);
    }

    /** The graph database named by BASE. */
    private static Data.Base graphBase(Req r) throws TripError {
        Data.Base g = Data.of(r.store).need(r.attr("BASE"));
        if (!g.extype().equals("GRAPH"))
            throw new TripError(Dispatcher.RC_BAD_REQUEST, g.name + " is not a graph database");
        return g;
    }

    /** The edges of GRAPH_SET (or of the whole graph database), restricted to the given names (none = all). */
    private static List<Edge> edges(Req r, Set<String> names) throws TripError {
        Data.Base g = graphBase(r);
        List<Rec> recs = r.intAttr("GRAPH_SET", 0) > 0 ? set(r, r.intAttr("GRAPH_SET", 0)).recs : g.recs;
        List<Edge> out = new ArrayList<>();
        for (Rec rec : recs) {
            Edge e = rec.deleted ? null : edge(rec);
            if (e != null && (names.isEmpty() || names.contains(e.name.toUpperCase(Locale.ROOT))))
                out.add(e);
        }
        return out;
    }

    /** The record as an edge (TYPE E, or no TYPE and source or target fields, as TdbGraphRecord tells them), or null. */
    private static Edge edge(Rec rec) {
        String type = value(rec, "TYPE");
        if (type.equals("V") || type.isEmpty() && value(rec, "S_DB").isEmpty() && value(rec, "T_DB").isEmpty())
            return null;
        String w = value(rec, "WEIGHT");
        return new Edge(rec, value(rec, "NAME"), w.isEmpty() ? 0 : Double.parseDouble(w),
            key(value(rec, "S_DB"), value(rec, "S_RID")), key(value(rec, "T_DB"), value(rec, "T_RID")));
    }

    private static String value(Rec rec, String field) {
        List<String> v = rec.head.get(field);
        return v == null || v.isEmpty() ? "" : v.get(0).trim();
    }

    private static String key(String base, String id) {
        return base.toUpperCase(Locale.ROOT) + "." + (id.isEmpty() ? "0" : id);
    }

    /** The edge names of CONDITION: NAME='a' {_ORX} NAME='b' ... */
    private static Set<String> condition(Req r) {
        Set<String> names = new HashSet<>();
        Matcher m = NAME.matcher(r.attr("CONDITION"));
        while (m.find())
            names.add((m.group(1) != null ? m.group(1) : m.group(2)).toUpperCase(Locale.ROOT));
        return names;
    }

    /** The vertices a FIND restricts SOURCE or TARGET to (null = any): a NORMAL set's records, or the ends of a GRAPH set. */
    private static Set<String> ends(Req r, String which) throws TripError {
        String type = r.attr(which + "_SET_TYPE");
        int no = r.intAttr(which + "_SET", 0);
        if (no <= 0 || type.equals("UNIVERSE"))
            return null;
        if (type.equals("NORMAL"))
            return vertices(r, no, List.of());
        Set<String> v = new HashSet<>();
        for (Rec rec : set(r, no).recs) { // a following step starts where the set's edges end, and vice versa
            Edge e = edge(rec);
            if (e != null)
                v.add(which.equals("SOURCE") ? e.to : e.from);
        }
        return v;
    }

    /** The records of search set no as vertices; no set = every start vertex of the edges. */
    private static Set<String> vertices(Req r, int no, List<Edge> edges) throws TripError {
        Set<String> v = new LinkedHashSet<>();
        if (no <= 0)
            for (Edge e : edges)
                v.add(e.from);
        else
            for (Rec rec : set(r, no).recs)
                v.add(key(rec.base, String.valueOf(rec.id)));
        return v;
    }

    private static SearchSet set(Req r, int no) throws TripError {
        SearchSet s = Data.sets(r.conn).get(no);
        if (s == null)
            throw new TripError(Dispatcher.RC_NOT_FOUND, "Search set " + no + " does not exist");
        return s;
    }

    /** Stores the records as a new search set of the session and answers RESULT GRAPH_SET SET_TYPE COUNT. */
    private static void result(Req r, List<Rec> recs, String type, String command, String base) {
        SearchSet s = new SearchSet();
        s.base = base;
        s.command = command;
        s.recs.addAll(recs);
        s.hits = recs.size();
        s.no = Ccl.state(r.conn).next++; // numbered like the CCL searches of the session
        Data.sets(r.conn).put(s.no, s);
        r.add("RESULT", "GRAPH_SET", String.valueOf(s.no), "SET_TYPE", type, "COUNT", String.valueOf(recs.size()));
    }
}

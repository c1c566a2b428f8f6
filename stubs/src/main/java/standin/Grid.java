// Stand-in for the TRIPgrid router's administration requests (grid sessions): back-end hosts
// (PROXY_HOST_REQ), proxy clusters (PROXY_CLUSTER_REQ), replica sets (PROXY_REPSET_REQ) and the
// grid system properties (PROXY_SYSPROPS_REQ), as grid/TdbGridHost, TdbGridCluster, TdbGridReplicaSet
// and TdbGridSysProps send and read them.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class Grid implements Module {
    static final class Host {
        String address, inifile;
        int port, timeout;
    }

    /** A proxy cluster or a replica set; a member is {host, base} or {null, replica set name}. */
    static final class Group {
        String name, owner, comment;
        long created = System.currentTimeMillis(), modified = created;
        final List<String[]> members = new ArrayList<>();
    }

    static final class State {
        final Map<String, Host> hosts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, Group> clusters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, Group> repsets = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, String> props = new LinkedHashMap<>(Map.of("CONSOLE", "F", "DEBUG", "F"));
    }

    @Override
    public void register() {
        Handlers.on("PROXY_HOST_REQ", "GET", r -> host(r, find(state(r).hosts, r.attr("NAME"), "Host")));
        Handlers.on("PROXY_HOST_REQ", "PUT", r -> {
            String address = r.attr("ADDRESS").trim();
            if (address.isEmpty())
                throw new TripError(Dispatcher.RC_BAD_REQUEST, "No host address");
            Map<String[], Group> pubs = new LinkedHashMap<>(); // a PUB the cluster lacks becomes its physical member
            for (Node n = r.el.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element e && e.getNodeName().equals("PUB"))
                    pubs.put(new String[] {address, e.getAttribute("BASE").trim().toUpperCase()},
                        find(state(r).clusters, e.getAttribute("CLUSTER"), "PROXY_CLUSTER"));
            pubs.forEach((m, c) -> {
                if (c.members.stream().noneMatch(o -> o[0] != null && o[0].equalsIgnoreCase(m[0]) && o[1].equals(m[1])))
                    c.members.add(m);
            });
            Host h = state(r).hosts.computeIfAbsent(address, k -> new Host());
            h.address = address;
            h.inifile = r.attr("INIFILE");
            h.port = r.intAttr("PORT", 0);
            h.timeout = r.intAttr("TIMEOUT", 0);
            host(r, h);
        });
        Handlers.on("PROXY_HOST_REQ", "DELETE", r -> host(r, state(r).hosts.remove(find(state(r).hosts, r.attr("NAME"), "Host").address)));
        group("PROXY_CLUSTER_REQ", "PROXY_CLUSTER", s -> s.clusters);
        group("PROXY_REPSET_REQ", "PROXY_REPSET", s -> s.repsets);
        Handlers.on("PROXY_SYSPROPS_REQ", "GET", r -> state(r).props.forEach((k, v) -> r.add("PROPERTY", "NAME", k, "VALUE", v)));
        Handlers.on("PROXY_SYSPROPS_REQ", "PUT", r -> {
            for (Node n = r.el.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element e && e.getNodeName().equals("PROPERTY")) {
                    if ("T".equals(e.getAttribute("DELETE")))
                        state(r).props.remove(e.getAttribute("NAME"));
                    else
                        state(r).props.put(e.getAttribute("NAME"), e.getAttribute("VALUE"));
                }
        });
    }

    private interface Groups {
        Map<String, Group> of(State s);
    }

    /** CREATE, DELETE, RENAME, GET and PUT of proxy clusters or replica sets. */
    private static void group(String req, String type, Groups groups) {
        boolean cluster = type.equals("PROXY_CLUSTER");
        Handlers.on(req, "CREATE", r -> {
            String name = r.attr("NAME").trim();
            if (name.isEmpty() || groups.of(state(r)).containsKey(name))
                throw new TripError(Dispatcher.RC_BAD_REQUEST, "Invalid or existing name " + name);
            Group g = new Group();
            g.name = name;
            g.owner = r.conn.user;
            g.comment = r.text().trim();
            groups.of(state(r)).put(name, g);
            object(r, type, g);
        });
        Handlers.on(req, "DELETE", r -> groups.of(state(r)).remove(find(groups.of(state(r)), r.attr("NAME"), type).name));
        Handlers.on(req, "RENAME", r -> {
            Map<String, Group> all = groups.of(state(r));
            Group g = find(all, r.attr("NAME"), type);
            String to = r.attr("NEWNAME").trim();
            if (to.isEmpty() || all.containsKey(to) && !to.equalsIgnoreCase(g.name))
                throw new TripError(Dispatcher.RC_BAD_REQUEST, "Invalid or existing name " + to);
            all.remove(g.name);
            if (!cluster) // clusters refer to replica sets by name
                for (Group c : state(r).clusters.values())
                    for (String[] m : c.members)
                        if (m[0] == null && m[1].equalsIgnoreCase(g.name))
                            m[1] = to;
            g.name = to;
            g.modified = System.currentTimeMillis();
            all.put(to, g);
            object(r, type, g);
        });
        Handlers.on(req, "GET", r -> {
            Group g = find(groups.of(state(r)), r.attr("NAME"), type);
            for (String[] m : g.members)
                if (m[0] == null)
                    r.add("MEMBER", "TYPE", "REPLICA", "NAME", m[1]);
                else if (cluster)
                    r.add("MEMBER", "TYPE", "PHYSICAL", "HOST", m[0], "BASE", m[1]);
                else
                    r.add("MEMBER", "HOST", m[0], "BASE", m[1]);
            object(r, type, g);
        });
        Handlers.on(req, "PUT", r -> {
            Group g = find(groups.of(state(r)), r.attr("NAME"), type);
            List<String[]> members = new ArrayList<>();
            for (Node n = r.el.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element e && e.getNodeName().equals("MEMBER")) {
                    if (cluster && e.getAttribute("TYPE").equals("REPLICA"))
                        members.add(new String[] {null, find(state(r).repsets, e.getAttribute("NAME"), "PROXY_REPSET").name});
                    else
                        members.add(new String[] {find(state(r).hosts, e.getAttribute("HOST"), "Host").address,
                            e.getAttribute("BASE").trim().toUpperCase()});
                }
            g.members.clear();
            g.members.addAll(members);
            g.modified = System.currentTimeMillis();
            object(r, type, g);
        });
    }

    /** HOST with the host's settings, after a PUB for every database a cluster publishes from it. */
    private static void host(Req r, Host h) {
        State s = state(r);
        for (Group c : s.clusters.values())
            for (String[] m : c.members) {
                List<String[]> physical = m[0] != null ? List.<String[]>of(m)
                    : s.repsets.containsKey(m[1]) ? s.repsets.get(m[1]).members : List.of();
                for (String[] p : physical)
                    if (p[0].equalsIgnoreCase(h.address))
                        r.add("PUB", "BASE", p[1], "CLUSTER", c.name);
            }
        r.add("HOST", "ADDRESS", h.address, "INIFILE", h.inifile, "PORT", String.valueOf(h.port),
            "TIMEOUT", String.valueOf(h.timeout));
    }

    private static void object(Req r, String type, Group g) {
        object(r, r.res, type, g.name, g.owner, g.comment, g.created, g.modified);
    }

    /** Appends a control object (TdbControlObject.sinkNode): OBJECT NAME TYPE OWNER CDATE CTIME MDATE MTIME, comment text. */
    static Element object(Req r, Element parent, String type, String name, String owner, String comment, long created, long modified) {
        String[] c = Data.stamp(r, created).split(" "), m = Data.stamp(r, modified).split(" ");
        Element o = r.add(parent, "OBJECT", "NAME", name, "TYPE", type, "OWNER", owner == null ? "" : owner,
            "CDATE", c[0], "CTIME", c[1], "MDATE", m[0], "MTIME", m[1]);
        if (comment != null && !comment.isEmpty())
            o.appendChild(r.doc.createTextNode(comment));
        return o;
    }

    private static <T> T find(Map<String, T> map, String name, String what) throws TripError {
        T t = map.get(name.trim());
        if (t == null)
            throw new TripError(Dispatcher.RC_NOT_FOUND, what + " " + name + " does not exist");
        return t;
    }

    private static State state(Req r) {
        return r.store.part(State.class, State::new);
    }
}

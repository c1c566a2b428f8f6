// Stand-in for the TRIP server's user administration: USER_REQ (users/TdbUser), GROUP_REQ (users/TdbGroup)
// and ACCESS_REQ (database/TdbDatabaseAccess). Users are Store.users; groups, user stamps and access rights
// are kept in the State part. Creating, deleting, renaming, copying, exporting and importing users and groups,
// resetting passwords and changing a user's manager (the OWNER of his OBJECT) need a user manager; a user may
// change his own password; setting access rights needs a file manager or the database owner.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class UserAdmin implements Module {
    static final class Group {
        final CtlObj.Stamp stamp;
        final Set<String> members = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

        Group(String owner) {
            stamp = new CtlObj.Stamp(owner);
        }
    }

    /** READ or WRITE rights: ALL, NONE or SEL with field numbers, and a scope. */
    static final class Right {
        String level = "NONE", scope = "";
        final List<Integer> fields = new ArrayList<>();
    }

    static final class State {
        final Map<String, CtlObj.Stamp> users = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, Group> groups = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        /** "DB USER" (upper case) -> {read, write}. */
        final Map<String, Right[]> access = new LinkedHashMap<>();
    }

    private static final String[] TEXT_TRAITS = {"REAL", "COMPANY", "ADDRESS_1", "ADDRESS_2", "PHONE", "DFORM_SEPS", "START_PROC"};

    static State state(Store s) {
        return s.part(State.class, State::new);
    }

    /** The groups a user belongs to. */
    public static List<String> groupsOf(Store s, String user) {
        List<String> g = new ArrayList<>();
        state(s).groups.forEach((name, grp) -> {
            if (grp.members.contains(user))
                g.add(name);
        });
        return g;
    }

    /** True when name is a user group. */
    public static boolean isGroup(Store s, String name) {
        return state(s).groups.containsKey(name);
    }

    @Override
    public void register() {
        Handlers.on("USER_REQ", "GET", r -> {
            Store.User u = user(r, CtlObj.name(r, "NAME"));
            CtlObj.require(u.name.equalsIgnoreCase(r.conn.user) || CtlObj.um(r), "read the profile of " + u.name);
            traits(r, u);
        });
        Handlers.on("USER_REQ", "CREATE", r -> {
            CtlObj.require(CtlObj.um(r), "create users");
            Store.User u = create(r, CtlObj.name(r, "NAME"));
            CtlObj.msg(r, "User " + u.name + " created");
        });
        Handlers.on("USER_REQ", "PUT", r -> {
            Store.User u = user(r, CtlObj.name(r, "NAME"));
            CtlObj.require(u.name.equalsIgnoreCase(r.conn.user) || CtlObj.um(r), "change the profile of " + u.name);
            apply(r, u, r.el);
            object(r, u);
            CtlObj.msg(r, "Profile of user " + u.name + " saved");
        });
        Handlers.on("USER_REQ", "DELETE", r -> {
            CtlObj.require(CtlObj.um(r), "delete users");
            Store.User u = user(r, CtlObj.name(r, "NAME"));
            if (u.name.equalsIgnoreCase(r.conn.user))
                throw new TripError(CtlObj.RC_DENIED, "A user cannot delete himself");
            r.store.users.remove(u.name);
            state(r.store).users.remove(u.name);
            state(r.store).groups.values().forEach(g -> g.members.remove(u.name));
            state(r.store).access.keySet().removeIf(k -> k.endsWith(" " + u.name));
            Procedures.state(r.store).procs.values().removeIf(p -> p.owner.equalsIgnoreCase(u.name));
            CtlObj.msg(r, "User " + u.name + " deleted");
        });
        Handlers.on("USER_REQ", "EXPORT", r -> {
            CtlObj.require(CtlObj.um(r), "export users");
            Store.User u = user(r, CtlObj.name(r, "NAME"));
            traits(r, u);
            if (r.flag("GROUPS"))
                for (String g : groupsOf(r.store, u.name))
                    r.add("GROUP", "NAME", g);
        });
        Handlers.on("USER_REQ", "IMPORT", r -> {
            CtlObj.require(CtlObj.um(r), "import users");
            String name = CtlObj.name(r, "NAME");
            Store.User u = r.flag("UPDATE") ? user(r, name) : create(r, name);
            if (r.flag("UPDATE")) {
                apply(r, u, r.el);
                object(r, u);
            }
            for (Node n = r.el.getFirstChild(); n != null; n = n.getNextSibling())
                if (n.getNodeName().equals("GROUP") && isGroup(r.store, ((Element) n).getAttribute("NAME")))
                    state(r.store).groups.get(((Element) n).getAttribute("NAME")).members.add(u.name);
            CtlObj.msg(r, "User " + u.name + " imported");
        });
        Handlers.on("USER_REQ", "CHANGEPW", r -> {
            Store.User u = user(r, CtlObj.name(r, "NAME"));
            CtlObj.require(u.name.equalsIgnoreCase(r.conn.user) || CtlObj.um(r), "change the password of " + u.name);
            if (!u.password.equals(password(r, Req.text(r.child("OLDPASS")))))
                throw new TripError(CtlObj.RC_DENIED, "Invalid old password for user " + u.name);
            u.password = password(r, Req.text(r.child("NEWPASS")));
            CtlObj.msg(r, "Password of user " + u.name + " changed");
        });
        Handlers.on("USER_REQ", "RESET", r -> {
            CtlObj.require(CtlObj.um(r), "reset passwords");
            Store.User u = user(r, CtlObj.name(r, "NAME"));
            u.password = password(r, r.text());
            CtlObj.msg(r, "Password of user " + u.name + " reset");
        });
        Handlers.on("USER_REQ", "RENAME", r -> {
            CtlObj.require(CtlObj.um(r), "rename users");
            Store.User u = user(r, CtlObj.name(r, "NAME"));
            String to = free(r, CtlObj.name(r, "NEWNAME"));
            State st = state(r.store);
            r.store.users.remove(u.name);
            CtlObj.Stamp stamp = st.users.remove(u.name);
            for (Group g : st.groups.values())
                if (g.members.remove(u.name))
                    g.members.add(to);
            u.name = to;
            r.store.users.put(to, u);
            if (stamp != null)
                st.users.put(to, stamp);
            object(r, u);
            CtlObj.msg(r, "User renamed to " + to);
        });
        Handlers.on("USER_REQ", "COPY", r -> {
            CtlObj.require(CtlObj.um(r), "copy users");
            Store.User u = user(r, CtlObj.name(r, "NAME"));
            Store.User c = u.copy(free(r, CtlObj.name(r, "TO")), password(r, r.attr("PASSWORD")));
            r.store.users.put(c.name, c);
            state(r.store).users.put(c.name, new CtlObj.Stamp(r.conn.user));
            if (r.flag("GROUPS"))
                for (String g : groupsOf(r.store, u.name))
                    state(r.store).groups.get(g).members.add(c.name);
            object(r, c);
            CtlObj.msg(r, "User " + u.name + " copied to " + c.name);
        });
        Handlers.on("USER_REQ", "NEWMGR", r -> {
            CtlObj.require(CtlObj.um(r), "change managers");
            String to = user(r, CtlObj.name(r, "TO")).name, from = r.attr("FROM").trim();
            java.util.regex.Pattern names = Find.mask(CtlObj.name(r, "NAME"));
            int n = 0;
            for (Store.User u : r.store.users.values()) {
                CtlObj.Stamp s = state(r.store).users.computeIfAbsent(u.name, CtlObj.Stamp::new);
                if (names.matcher(u.name.toUpperCase(Locale.ROOT)).matches() && (from.isEmpty() || s.owner.equalsIgnoreCase(from))) {
                    s.owner = to;
                    n++;
                }
            }
            if (n == 0)
                throw new TripError(Dispatcher.RC_NOT_FOUND, "No user " + r.attr("NAME") + (from.isEmpty() ? "" : " managed by " + from));
            CtlObj.msg(r, n + " user(s) now managed by " + to);
        });

        Handlers.on("GROUP_REQ", null, r -> {
            CtlObj.require(CtlObj.um(r), "manage user groups");
            String name = CtlObj.name(r, "NAME");
            State st = state(r.store);
            Group g = st.groups.get(name);
            if (r.op.equals("CREATE")) {
                if (g != null || r.store.users.containsKey(name))
                    throw new TripError(CtlObj.RC_EXISTS, "A user or group " + name + " exists already");
                st.groups.put(name, g = new Group(r.conn.user));
                CtlObj.object(r, r.res, "GROUP", name, g.stamp, null);
                CtlObj.msg(r, "Group " + name + " created");
                return;
            }
            if (g == null)
                throw new TripError(Dispatcher.RC_NOT_FOUND, "Group " + name + " does not exist");
            if (r.op.equals("DELETE")) {
                st.groups.remove(name);
                st.access.keySet().removeIf(k -> k.endsWith(" " + name));
                Procedures.state(r.store).procs.values().removeIf(p -> p.owner.equalsIgnoreCase(name));
                CtlObj.msg(r, "Group " + name + " deleted");
            } else if (r.op.equals("ADD") || r.op.equals("REMOVE")) {
                Store.User u = user(r, CtlObj.name(r, "USER"));
                boolean add = r.op.equals("ADD");
                if (add ? !g.members.add(u.name) : !g.members.remove(u.name))
                    throw new TripError(add ? CtlObj.RC_EXISTS : Dispatcher.RC_NOT_FOUND,
                        "User " + u.name + (add ? " is already" : " is not") + " a member of group " + name);
                g.stamp.touch();
                CtlObj.msg(r, "User " + u.name + (add ? " added to" : " removed from") + " group " + name);
            } else
                throw new TripError(Dispatcher.RC_BAD_REQUEST, "Unknown GROUP_REQ OP=" + r.op);
        });

        Handlers.on("ACCESS_REQ", "GET", r -> {
            Data.Base b = Data.of(r.store).need(r.attr("NAME"));
            String ug = userOrGroup(r);
            CtlObj.require(CtlObj.fm(r) || b.owner.equalsIgnoreCase(r.conn.user) || ug.equalsIgnoreCase(r.conn.user)
                || groupsOf(r.store, r.conn.user).contains(ug), "read the access rights of " + ug);
            Right[] rw = state(r.store).access.getOrDefault(b.name + " " + ug, new Right[] {new Right(), new Right()});
            write(r, r.add("READ"), rw[0]);
            write(r, r.add("WRITE"), rw[1]);
        });
        Handlers.on("ACCESS_REQ", "PUT", r -> {
            Data.Base b = Data.of(r.store).need(r.attr("NAME"));
            String ug = userOrGroup(r);
            CtlObj.require(CtlObj.fm(r) || b.owner.equalsIgnoreCase(r.conn.user), "set access rights on " + b.name);
            Right[] rw = {read(b, r.child("READ")), read(b, r.child("WRITE"))};
            state(r.store).access.put(b.name + " " + ug, rw);
            CtlObj.msg(r, "Access rights of " + ug + " to " + b.name + " saved");
        });
    }

    private static Store.User user(Req r, String name) throws TripError {
        Store.User u = r.store.users.get(name);
        if (u == null)
            throw new TripError(Dispatcher.RC_NOT_FOUND, "User " + name + " does not exist");
        return u;
    }

    /** A new user from the request's PASSWORD and profile traits; answers its OBJECT. */
    private static Store.User create(Req r, String name) throws TripError {
        Store.User u = new Store.User(free(r, name), password(r, Req.text(r.child("PASSWORD"))));
        apply(r, u, r.el);
        r.store.users.put(name, u);
        state(r.store).users.put(name, new CtlObj.Stamp(r.conn.user));
        object(r, u);
        return u;
    }

    /** A name no user or group has. */
    private static String free(Req r, String name) throws TripError {
        if (r.store.users.containsKey(name) || isGroup(r.store, name))
            throw new TripError(CtlObj.RC_EXISTS, "A user or group " + name + " exists already");
        return name;
    }

    /** A password from the request, decoded when ENCRYPTION="T". */
    private static String password(Req r, String pw) throws TripError {
        if (r.flag("ENCRYPTION"))
            pw = Req.password(pw);
        if (pw == null)
            throw new TripError(Dispatcher.RC_BAD_REQUEST, "Undecodable password");
        return pw;
    }

    /** Takes the profile traits present under e (trimmed from an exported file); the manager flags only from a user manager. */
    private static void apply(Req r, Store.User u, Element e) throws TripError {
        boolean um = CtlObj.um(r);
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element))
                continue;
            Element c = (Element) n;
            String v = r.sent(c), val = c.getAttribute("VALUE");
            switch (c.getNodeName()) {
                case "REAL" -> u.real = v;
                case "COMPANY" -> u.company = v;
                case "ADDRESS_1" -> u.address1 = v;
                case "ADDRESS_2" -> u.address2 = v;
                case "PHONE" -> u.phone = v;
                case "DFORM_SEPS" -> u.dformSeps = v;
                case "START_PROC" -> u.startProc = v;
                case "DFORM" -> u.dform = val.isEmpty() ? u.dform : Integer.parseInt(val.trim());
                case "START_TYPE" -> u.startType = val.isEmpty() ? u.startType : Integer.parseInt(val.trim());
                case "UM" -> u.um = um ? "T".equals(val) : u.um;
                case "FM" -> u.fm = um ? "T".equals(val) : u.fm;
                case "BYPASS" -> u.bypass = um ? "T".equals(val) : u.bypass;
                default -> { }
            }
        }
        CtlObj.Stamp s = state(r.store).users.get(u.name);
        if (s != null)
            s.touch();
    }

    private static void traits(Req r, Store.User u) {
        String[] v = {u.real, u.company, u.address1, u.address2, u.phone, u.dformSeps, u.startProc};
        for (int i = 0; i < v.length; i++)
            r.addText(r.res, TEXT_TRAITS[i], v[i]);
        r.add("DFORM", "VALUE", String.valueOf(u.dform));
        r.add("START_TYPE", "VALUE", String.valueOf(u.startType));
        r.add("UM", "VALUE", u.um ? "T" : "F");
        r.add("FM", "VALUE", u.fm ? "T" : "F");
        r.add("BYPASS", "VALUE", u.bypass ? "T" : "F");
    }

    private static void object(Req r, Store.User u) {
        int mgr = (u.um ? 1 : 0) | (u.fm ? 2 : 0) | (u.sm ? 4 : 0);
        CtlObj.object(r, r.res, "USER", u.name, state(r.store).users.computeIfAbsent(u.name, CtlObj.Stamp::new), null, "MGR", String.valueOf(mgr), "REAL", u.real);
    }

    private static String userOrGroup(Req r) throws TripError {
        String ug = CtlObj.name(r, "USER");
        if (!r.store.users.containsKey(ug) && !isGroup(r.store, ug))
            throw new TripError(Dispatcher.RC_NOT_FOUND, "No user or group " + ug);
        return ug;
    }

    /** Reads READ/WRITE: the last of ALL, NONE, SEL wins; SEL fields must be fields of the database. */
    private static Right read(Data.Base b, Element e) throws TripError {
        Right right = new Right();
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            String name = n.getNodeName();
            if (name.equals("ALL") || name.equals("NONE") || name.equals("SEL")) {
                right.level = name;
                right.fields.clear();
            }
            if (name.equals("SCOPE"))
                right.scope = Req.text((Element) n);
            for (Node f = name.equals("SEL") ? n.getFirstChild() : null; f != null; f = f.getNextSibling()) {
                if (!f.getNodeName().equals("FIELD"))
                    continue;
                int nr = Integer.parseInt(((Element) f).getAttribute("NR").trim());
                if (b.fields.stream().noneMatch(x -> x.nr == nr))
                    throw new TripError(Dispatcher.RC_BAD_REQUEST, "Database " + b.name + " has no field number " + nr);
                right.fields.add(nr);
            }
        }
        return right;
    }

    private static void write(Req r, Element e, Right right) {
        Element level = r.add(e, right.level);
        for (int nr : right.fields)
            r.add(level, "FIELD", "NR", String.valueOf(nr));
        if (!right.scope.isEmpty())
            r.addText(e, "SCOPE", right.scope);
    }
}

// Stand-in for the TRIP server's classification schemes (containers) and their categories
// (CONTAINER_REQ), as classification/TdbClassificationScheme, TdbCategory and TdbTrainingInfo send and
// read them. A category learns the words of its training data; CLASSIFY picks the category sharing
// the most words with the text; INFER stores the names of the categories a record's field text scores for in its
// INT___CLASS_NAMES (read by class facets). The scheme algorithm is the subsystem BAYES.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Element;

public final class Classification implements Module {
    static final String ALGORITHM = "BAYES";

    static final class Training {
        String file, date;
        final Set<String> words = new LinkedHashSet<>();
    }

    static final class Category {
        int id;
        String name, comment, owner;
        long created = System.currentTimeMillis(), modified = created;
        final List<Training> trained = new ArrayList<>();
    }

    static final class Scheme {
        String name, owner, comment = "", location = "", algorithm;
        int max, nextId = 1;
        long created = System.currentTimeMillis(), modified = created, inferred;
        /** Trainings were added or removed since the scheme was last finalized. */
        boolean unfinalized;
        final List<Category> categories = new ArrayList<>();

        Category category(int id) throws TripError {
            for (Category c : categories)
                if (c.id == id)
                    return c;
            throw new TripError(Dispatcher.RC_NOT_FOUND, "Category " + id + " does not exist in " + name);
        }
    }

    static final class State {
        final Map<String, Scheme> schemes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    @Override
    public void init(Store store) {
        store.subsystems.putIfAbsent(ALGORITHM, store.subsystems.size() + 1);
    }

    @Override
    public void register() {
        Handlers.on("CONTAINER_REQ", "CREATE", r -> {
            String name = r.attr("NAME").trim();
            if (name.isEmpty() || state(r).schemes.containsKey(name))
                throw new TripError(Dispatcher.RC_BAD_REQUEST, "Invalid or existing classification scheme name " + name);
            Scheme s = new Scheme();
            for (Map.Entry<String, Integer> e : r.store.subsystems.entrySet())
                if (e.getValue() == r.intAttr("ID", 0))
                    s.algorithm = e.getKey();
            if (s.algorithm == null)
                throw new TripError(Dispatcher.RC_BAD_REQUEST, "Unknown subsystem " + r.attr("ID"));
            s.name = name;
            s.owner = r.conn.user;
            s.max = r.intAttr("MAX", 0);
            state(r).schemes.put(name, s);
            object(r, s);
        });
        Handlers.on("CONTAINER_REQ", "GET", r -> {
            Scheme s = scheme(r);
            for (Category c : s.categories)
                object(r, s, c);
            String[] update = Data.stamp(r, s.modified).split(" ");
            r.add("INFO", "HIERARCHY", "F", "FINALIZE", s.unfinalized ? "T" : "F", "OWNER", s.owner.equalsIgnoreCase(r.conn.user) ? "T" : "F",
                "UPDATE", update[0], "INDEX", s.inferred == 0 ? "" : Data.stamp(r, s.inferred).split(" ")[0], "LOCATION", s.location,
                "ALGORITHM", s.algorithm);
        });
        Handlers.on("CONTAINER_REQ", "PUT", r -> {
            Scheme s = scheme(r);
            s.location = r.attr("LOCATION");
            s.comment = r.text().trim();
            s.modified = System.currentTimeMillis();
            object(r, s);
        });
        Handlers.on("CONTAINER_REQ", "DELETE", r -> msg(r, "Classification scheme " + state(r).schemes.remove(scheme(r).name).name + " deleted"));
        Handlers.on("CONTAINER_REQ", "RENAME", r -> {
            Scheme s = scheme(r);
            String to = r.attr("NEWNAME").trim();
            if (r.el.hasAttribute("ID")) { // a category
                Category c = s.category(r.intAttr("ID", 0));
                if (!to.equalsIgnoreCase(c.name))
                    checkNewCategory(s, to);
                c.name = to;
                c.comment = r.text().trim();
                c.modified = s.modified = System.currentTimeMillis();
                object(r, s, c);
                return;
            }
            if (to.isEmpty() || state(r).schemes.containsKey(to) && !to.equalsIgnoreCase(s.name))
                throw new TripError(Dispatcher.RC_BAD_REQUEST, "Invalid or existing classification scheme name " + to);
            state(r).schemes.remove(s.name);
            s.name = to;
            s.modified = System.currentTimeMillis();
            state(r).schemes.put(to, s);
            object(r, s);
        });
        Handlers.on("CONTAINER_REQ", "ADD", r -> {
            Scheme s = scheme(r);
            String name = r.attr("CLASS").trim();
            checkNewCategory(s, name);
            if (s.max > 0 && s.categories.size() >= s.max)
                throw new TripError(Dispatcher.RC_BAD_REQUEST, "Classification scheme " + s.name + " is full (" + s.max + " categories)");
            Category c = new Category();
            c.id = s.nextId++;
            c.name = name;
            c.comment = r.text().trim();
            c.owner = r.conn.user;
            s.categories.add(c);
            s.modified = c.created;
            object(r, s, c);
        });
        Handlers.on("CONTAINER_REQ", "REMOVE", r -> {
            Scheme s = scheme(r);
            Category c = s.category(r.intAttr("ID", 0));
            s.categories.remove(c);
            s.unfinalized |= !c.trained.isEmpty();
            msg(r, "Category " + c.name + " removed");
        });
        Handlers.on("CONTAINER_REQ", "TRAIN", r -> {
            Scheme s = scheme(r);
            Category c = s.category(r.intAttr("ID", 0));
            Training t = new Training();
            t.file = r.attr("FILENAME");
            t.date = Data.stamp(r, System.currentTimeMillis());
            t.words.addAll(words(r.text()));
            c.trained.add(t);
            c.modified = s.modified = System.currentTimeMillis();
            s.unfinalized = true;
            info(r, t);
        });
        Handlers.on("CONTAINER_REQ", "UNTRAIN", r -> {
            Scheme s = scheme(r);
            Category c = s.category(r.intAttr("ID", 0));
            s.unfinalized |= !c.trained.isEmpty();
            c.trained.clear();
            msg(r, "Category " + c.name + " untrained");
        });
        Handlers.on("CONTAINER_REQ", "GETINFO", r -> {
            for (Training t : scheme(r).category(r.intAttr("ID", 0)).trained)
                info(r, t);
        });
        Handlers.on("CONTAINER_REQ", "CLASSIFY", r -> {
            Scheme s = scheme(r);
            List<String> text = words(r.text());
            Category best = null;
            int bestScore = 0;
            for (Category c : s.categories) {
                int score = score(c, text);
                if (score > bestScore) {
                    best = c;
                    bestScore = score;
                }
            }
            if (best != null)
                object(r, s, best).setAttribute("SCORE", String.valueOf(bestScore));
        });
        Handlers.on("CONTAINER_REQ", "INFER", r -> {
            Scheme s = scheme(r);
            Data d = Data.of(r.store);
            Data.Base b = d.need(r.attr("BASE"));
            String field = r.attr("FIELD").trim().toUpperCase(Locale.ROOT);
            if (b.field(field) == null)
                throw new TripError(Dispatcher.RC_BAD_REQUEST, "Database " + b.name + " has no field " + field);
            int threshold = r.intAttr("THRESHOLD", -1), n = 0;
            for (Data.Rec rec : d.records(b)) {
                List<String> text = words(String.join(" ", rec.values(field)));
                List<String> names = new ArrayList<>();
                int best = 0;
                for (Category c : s.categories) {
                    int score = score(c, text);
                    if (score > 0 && score >= threshold && (threshold >= 0 || score > best)) {
                        if (threshold < 0)
                            names.clear();
                        names.add(c.name);
                        best = score;
                    }
                }
                if (names.isEmpty())
                    rec.head.remove("INT___CLASS_NAMES");
                else
                    rec.head.put("INT___CLASS_NAMES", names);
                n += names.isEmpty() ? 0 : 1;
            }
            s.inferred = System.currentTimeMillis();
            object(r, s);
            msg(r, n + " record(s) of " + b.name + " classified by " + s.name);
        });
        Handlers.on("CONTAINER_REQ", "FINALIZE", r -> {
            Scheme s = scheme(r);
            if (!s.owner.equalsIgnoreCase(r.conn.user))
                throw new TripError(CtlObj.RC_DENIED, "Not authorized to finalize " + s.name);
            s.unfinalized = false;
            msg(r, "Classification scheme " + s.name + " finalized");
        });
    }

    private static void checkNewCategory(Scheme s, String name) throws TripError {
        boolean taken = false;
        for (Category c : s.categories)
            taken |= c.name.equalsIgnoreCase(name);
        if (name.isEmpty() || taken)
            throw new TripError(Dispatcher.RC_BAD_REQUEST, "Invalid or existing category name " + name + " in " + s.name);
    }

    /** The number of words of text that the category learnt from its trainings. */
    private static int score(Category c, List<String> text) {
        Set<String> learnt = new LinkedHashSet<>();
        for (Training t : c.trained)
            learnt.addAll(t.words);
        int score = 0;
        for (String w : text)
            score += learnt.contains(w) ? 1 : 0;
        return score;
    }

    private static List<String> words(String text) {
        List<String> w = new ArrayList<>();
        for (String s : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
            if (!s.isEmpty())
                w.add(s);
        return w;
    }

    private static void info(Req r, Training t) {
        r.add("TRAINING_INFO", "FILENAME", t.file, "TERMS", String.valueOf(t.words.size()), "DATE", t.date);
    }

    private static void msg(Req r, String text) {
        r.addText(r.res, "MSG", text).setAttribute("RC", "0");
    }

    private static void object(Req r, Scheme s) {
        Grid.object(r, r.res, "CONTAINER", s.name, s.owner, s.comment, s.created, s.modified)
            .setAttribute("ID", String.valueOf(r.store.subsystems.getOrDefault(s.algorithm, 0)));
    }

    private static Element object(Req r, Scheme s, Category c) {
        Element o = Grid.object(r, r.res, "CATEGORY", c.name, c.owner, c.comment, c.created, c.modified);
        o.setAttribute("ID", String.valueOf(c.id));
        return o;
    }

    private static Scheme scheme(Req r) throws TripError {
        Scheme s = state(r).schemes.get(r.attr("NAME").trim());
        if (s == null)
            throw new TripError(Dispatcher.RC_NOT_FOUND, "Classification scheme " + r.attr("NAME") + " does not exist");
        return s;
    }

    private static State state(Req r) {
        return r.store.part(State.class, State::new);
    }
}

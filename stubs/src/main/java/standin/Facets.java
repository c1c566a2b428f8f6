// Stand-in for the TRIP server's facets: FACET_REQ OP=GET (facet/TdbFacetSet: FIELDTERM, KVP, CLASS and SEARCH
// facets counted over a search set or a database, sorted, limited, with named baselines kept per session) and
// OP=REMOVE_BASELINES.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import standin.Data.Rec;
import standin.Data.SearchSet;

public final class Facets implements Module {
    /** A named baseline: the facet definition (the FACET element that registered it) and its value counts. */
    static final class Baseline {
        final Element def;
        Map<String, Long> counts;

        Baseline(Element def, Map<String, Long> counts) {
            this.def = def;
            this.counts = counts;
        }
    }

    private static Map<String, Baseline> baselines(Conn c) {
        return c.state("standin.Facets", HashMap::new);
    }

    @Override
    public void register() {
        Handlers.on("FACET_REQ", "GET", r -> {
            for (Node n = r.el.getFirstChild(); n != null; n = n.getNextSibling())
                if (n.getNodeName().equals("FACET"))
                    facet(r, (Element) n);
        });
        Handlers.on("FACET_REQ", "REMOVE_BASELINES", r -> {
            for (Node n = r.el.getFirstChild(); n != null; n = n.getNextSibling())
                if (n.getNodeName().equals("FACET"))
                    baselines(r.conn).remove(((Element) n).getAttribute("BASELINE_KEY"));
        });
    }

    private static boolean flag(Element e, String name) {
        return "T".equals(e.getAttribute(name));
    }

    private static int num(Element e, String name) {
        String v = e.getAttribute(name).trim();
        return v.matches("\\d+") ? Integer.parseInt(v) : 0;
    }

    private static void facet(Req r, Element f) throws TripError {
        String key = f.getAttribute("BASELINE_KEY");
        boolean existing = flag(f, "OPEN_EXISTING") || flag(f, "RESET_BASELINE");
        Baseline bl = key.isEmpty() ? null : baselines(r.conn).get(key);
        if (bl == null && (existing || flag(f, "USE_BASELINE") && !flag(f, "REGISTER_BASELINE")))
            throw new TripError(Dispatcher.RC_NOT_FOUND, "There is no facet baseline " + key);
        Element def = existing ? bl.def : f;
        Map<Integer, SearchSet> sets = Data.sets(r.conn);
        int no = num(f, "SEARCH");
        if (no == 0 && (existing || def.getAttribute("BASE").isEmpty()) && !sets.isEmpty())
            no = Collections.max(sets.keySet());
        SearchSet set = no > 0 ? sets.get(no) : null;
        if (no > 0 && set == null)
            throw new TripError(Dispatcher.RC_NOT_FOUND, "Search set " + no + " does not exist");
        if (set == null && def.getAttribute("BASE").isEmpty())
            throw new TripError(Dispatcher.RC_BAD_REQUEST, "Facet " + def.getAttribute("NAME") + " names no database and no search set");
        String base = set != null ? set.base : def.getAttribute("BASE");
        Map<String, Long> counts = count(r, def, base, set != null ? set.recs : Data.of(r.store).records(base));
        int low = num(f, "LOW"), high = num(f, "HIGH");
        counts.values().removeIf(c -> c < low || high > 0 && c > high);
        if (flag(f, "REGISTER_BASELINE") && !key.isEmpty())
            baselines(r.conn).put(key, bl = new Baseline((Element) f.cloneNode(true), new LinkedHashMap<>(counts)));
        if (flag(f, "RESET_BASELINE"))
            bl.counts = new LinkedHashMap<>(counts);
        boolean withBaseline = bl != null && (flag(f, "USE_BASELINE") || flag(f, "RESET_BASELINE"));
        if (withBaseline)
            for (String v : bl.counts.keySet())
                counts.putIfAbsent(v, 0L);
        List<String> values = new ArrayList<>(counts.keySet());
        String sort = f.getAttribute("SORT");
        Comparator<String> byValue = Comparator.naturalOrder(), byCount = Comparator.comparing(counts::get);
        Comparator<String> c = sort.equals("VALUE_DESC") ? byValue.reversed() : sort.equals("VALUE_ASC") ? byValue
            : sort.equals("FREQ_ASC") ? byCount.thenComparing(byValue) : byCount.reversed().thenComparing(byValue);
        if (flag(f, "BASELINE_AT_END"))
            c = Comparator.comparing((String v) -> counts.get(v) == 0).thenComparing(c);
        values.sort(c);
        int from = Math.max(1, num(f, "FROM")), to = num(f, "TO") > 0 ? Math.min(num(f, "TO"), values.size()) : values.size();
        Element out = r.add("FACET", "NAME", def.getAttribute("NAME"),
            "UPDATE_COUNT", String.valueOf(values.stream().filter(v -> counts.get(v) > 0).count()));
        for (int i = from; i <= to; i++) {
            String v = values.get(i - 1);
            Element e = r.addText(out, "VALUE", v);
            e.setAttribute("COUNT", String.valueOf(counts.get(v)));
            e.setAttribute("BASELINE", withBaseline ? String.valueOf(bl.counts.getOrDefault(v, 0L)) : "");
        }
    }

    /** Value -> number of records having it, for one facet definition over records of base. */
    private static Map<String, Long> count(Req r, Element def, String base, List<Rec> recs) throws TripError {
        Data d = Data.of(r.store);
        String type = def.getAttribute("TYPE"), name = def.getAttribute("NAME");
        Pattern mask = Find.mask(def.getAttribute("MASK").isEmpty() ? "#" : def.getAttribute("MASK"));
        Map<String, Long> counts = new LinkedHashMap<>();
        if (type.equals("SEARCH")) {
            Set<Rec> in = new HashSet<>(recs);
            for (Node n = def.getFirstChild(); n != null; n = n.getNextSibling())
                if (n.getNodeName().equals("QUERY")) {
                    SearchSet q = d.query.run(r, "CCL", Req.text((Element) n), base, "");
                    counts.put(((Element) n).getAttribute("ID"), q.recs.stream().filter(in::contains).count());
                }
            return counts;
        }
        if (type.equals("FIELDTERM")) {
            Find.index(d, recs, def.getAttribute("FIELD"), false).forEach((t, n) -> {
                if (mask.matcher(t).matches())
                    counts.put(t, (long) n);
            });
            return counts;
        }
        for (Rec rec : recs) {
            Set<String> vals = new HashSet<>();
            if (type.equals("KVP")) {
                List<String> names = rec.values(def.getAttribute("NAME_FIELD")), kv = rec.values(def.getAttribute("VALUE_FIELD"));
                for (int i = 0; i < Math.min(names.size(), kv.size()); i++)
                    if (names.get(i).trim().equalsIgnoreCase(name))
                        vals.add(kv.get(i).trim().toUpperCase(Locale.ROOT));
            } else if (type.equals("CLASS")) {
                Data.Base b = d.base(rec.base);
                String scheme = b == null ? null : b.general.get("CONTAINER");
                if (scheme == null || scheme.isEmpty() || scheme.equalsIgnoreCase(name))
                    for (String v : rec.values("INT___CLASS_NAMES"))
                        vals.add(v.trim().toUpperCase(Locale.ROOT));
            } else
                throw new TripError(Dispatcher.RC_BAD_REQUEST, "Unknown facet type " + type);
            for (String v : vals)
                if (!v.isEmpty() && mask.matcher(v).matches())
                    counts.merge(v, 1L, Long::sum);
        }
        return counts;
    }
}

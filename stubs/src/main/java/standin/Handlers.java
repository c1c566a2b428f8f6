// Stand-in for the TRIP server: the registry of request handlers (see Dispatcher for the API).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public final class Handlers {
    /** Answers one request: reads r.el, fills r.res, or throws TripError. */
    @FunctionalInterface
    public interface Handler {
        void handle(Req r) throws TripError;
    }

    private static final Map<String, Handler> MAP = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> OPEN = new ConcurrentHashMap<>();
    private static final List<Module> MODULES = new ArrayList<>();

    static {
        Session.register();
        for (Module m : ServiceLoader.load(Module.class)) {
            m.register();
            MODULES.add(m);
        }
    }

    private Handlers() {
    }

    /** Registers h for request root element root and OP op; op null = any OP without its own handler. */
    public static void on(String root, String op, Handler h) {
        MAP.put(key(root, op), h);
        OPEN.remove(key(root, op));
    }

    /** Like on(), for a request also answered before login (login requests); the handler checks r.conn.loggedIn itself. */
    public static void open(String root, String op, Handler h) {
        MAP.put(key(root, op), h);
        OPEN.put(key(root, op), true);
    }

    private static String key(String root, String op) {
        return op == null ? root : root + " " + op;
    }

    private static String find(String root, String op) {
        return !op.isEmpty() && MAP.containsKey(root + " " + op) ? root + " " + op : MAP.containsKey(root) ? root : null;
    }

    static Handler handler(String root, String op) {
        String k = find(root, op);
        return k == null ? null : MAP.get(k);
    }

    static boolean isOpen(String root, String op) {
        String k = find(root, op);
        return k != null && OPEN.containsKey(k);
    }

    static void init(Store s) {
        for (Module m : MODULES)
            m.init(s);
    }
}

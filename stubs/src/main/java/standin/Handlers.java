// Stand-in for the TRIP server: the registry of request handlers (see Dispatcher for the API).
package standin;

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
    private static final java.util.List<Module> MODULES = new java.util.ArrayList<>();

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
        MAP.put(op == null ? root : root + " " + op, h);
    }

    static Handler find(String root, String op) {
        Handler h = op.isEmpty() ? null : MAP.get(root + " " + op);
        return h != null ? h : MAP.get(root);
    }

    static void init(Store s) {
        for (Module m : MODULES)
            m.init(s);
    }
}

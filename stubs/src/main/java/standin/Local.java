// Stand-in for the TRIP server's local (JNI) interface: stubs/jxplocal.c forwards the natives of
// com.talsatro.trip.jxp.internal.local.TRIPlocal to these methods, which answer in this JVM.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class Local {
    private static final Map<Object, Conn> SESSIONS = Collections.synchronizedMap(new WeakHashMap<>());

    private Local() {
    }

    /** TRIPlocal.xpiInit: a new session for this TRIPlocal instance. */
    public static void init(Object owner) {
        SESSIONS.put(owner, new Conn(Conn.LOCAL, Store.local()));
    }

    /** TRIPlocal.xpiCall: one XML request of the instance's session. */
    public static String call(Object owner, String xml) {
        Conn c = SESSIONS.computeIfAbsent(owner, k -> new Conn(Conn.LOCAL, Store.local()));
        return new String(Dispatcher.handle(c, xml.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    /** TRIPlocal.kernelVersion. */
    public static String version() {
        return Store.local().kernelVersion;
    }
}

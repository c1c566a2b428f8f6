// Stand-in for the TRIP server: the state of one client session (one TRIPnet socket,
// one HTTP cookie or one TRIPlocal instance).
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.w3c.dom.Document;

public class Conn {
    public static final String NET = "NET", WEB = "WEB", GRID = "GRID", LOCAL = "LOCAL";

    /** Sends a notification payload to the client and returns its reply document's bytes. */
    interface Notifier {
        byte[] send(byte[] payload) throws IOException;
    }

    public final String transport;
    public final Store store;
    /** The logged-in user's name (null before login); loggedIn is also set by PROXY_AUTH. */
    public String user;
    public boolean loggedIn;
    public String sessionId;
    public int lang;
    public String iniFile = "";
    /** Flags of COMFORTER_REQ OP=START/STOP: which server notifications the client wants. */
    public boolean notifySearch, notifySort, notifyGraph;
    public int notifyInterval;

    boolean apiLogOn, xpiLogOn;
    final StringBuilder apiLog = new StringBuilder(), xpiLog = new StringBuilder();
    int apiMark, xpiMark;
    final List<String[]> doneJobs = new ArrayList<>();
    Notifier notifier;
    private final Map<String, Object> state = new HashMap<>();

    public Conn(String transport, Store store) {
        this.transport = transport;
        this.store = store;
    }

    /** Per-session data of a handler module, created by make on first use; dropped at login/logout. */
    @SuppressWarnings("unchecked")
    public <T> T state(String key, Supplier<T> make) {
        return (T) state.computeIfAbsent(key, k -> make.get());
    }

    void reset() {
        state.clear();
        user = null;
        loggedIn = false;
        sessionId = null;
    }

    /** True when the transport can carry notifications ('N' packets: TRIPnet only). */
    public boolean canNotify() {
        return notifier != null;
    }

    /**
     * Sends a notification to the client in the middle of a request and returns the client's
     * reply (NOTIFY_RES ...), or null when the transport has no notifications.
     */
    public Document notify(byte[] payload) throws TripError {
        if (notifier == null)
            return null;
        int held = store.lock.getHoldCount();
        for (int i = 0; i < held; i++)
            store.lock.unlock();
        try {
            return Dispatcher.parse(notifier.send(payload));
        } catch (IOException e) {
            throw new TripError(Dispatcher.RC_INTERNAL, "Notification failed: " + e.getMessage());
        } finally {
            for (int i = 0; i < held; i++)
                store.lock.lock();
        }
    }

    public Document notify(Document payload) throws TripError {
        return notify(Dispatcher.serialize(payload));
    }

    /** Queues a completed job; it is reported as QMSG in the next NULL_RES. */
    public void jobDone(int jobId, int status, boolean success, String desc, String file) {
        doneJobs.add(new String[] {String.valueOf(jobId), String.valueOf(status), success ? "T" : "F", desc, file});
    }

    void log(byte[] request, Document response, String name, String op) {
        if (apiLogOn) {
            String rq = new String(request, StandardCharsets.UTF_8).replace("\0", "");
            apiLog.append(rq).append('\n')
                .append(new String(Dispatcher.serialize(response), StandardCharsets.UTF_8)).append('\n');
        }
        if (xpiLogOn)
            xpiLog.append(new java.util.Date()).append(' ').append(name).append(op.isEmpty() ? "" : " OP=" + op)
                .append(" -> ").append(response.getDocumentElement().getNodeName()).append('\n');
    }
}

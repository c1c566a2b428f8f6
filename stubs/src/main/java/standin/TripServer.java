// Stand-in for the TRIP server: main class. Listens on loopback only: TRIPnet (default port 23457)
// and HTTP (default 8080: /tripxpi/ws, /tripgrid/router). Local (JNI) sessions use the Store of the
// server last started in the same JVM (see Local, stubs/jxplocal.c).
package standin;

import java.io.Closeable;
import java.io.IOException;

public final class TripServer implements Closeable {
    public final Store store;
    private final Net net;
    private final Http http;

    /** Starts both listeners on loopback; port 0 = any free port. */
    public TripServer(Store store, int netPort, int httpPort) throws IOException {
        this.store = store;
        net = new Net(store, netPort);
        try {
            http = new Http(store, httpPort);
        } catch (IOException e) {
            net.close();
            throw e;
        }
    }

    public int netPort() {
        return net.port();
    }

    public int httpPort() {
        return http.port();
    }

    @Override
    public void close() throws IOException {
        net.close();
        http.close();
    }

    public static void main(String[] args) throws Exception {
        int netPort = 23457, httpPort = 8080;
        String user = "SYSTEM", password = null, version = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--net-port": netPort = Integer.parseInt(args[i + 1]); break;
                case "--http-port": httpPort = Integer.parseInt(args[i + 1]); break;
                case "--user": user = args[i + 1]; break;
                case "--password": password = args[i + 1]; break;
                case "--kernel-version": version = args[i + 1]; break;
                default: password = null; i = args.length;
            }
        }
        if (password == null || args.length % 2 != 0) {
            System.err.println("usage: standin.TripServer --password PW [--user NAME (SYSTEM)] [--net-port N (23457)]"
                + " [--http-port N (8080)] [--kernel-version V (8.4-0:1; below 8.2 the client encrypts with DES)]");
            System.exit(2);
        }
        Store store = new Store(user, password);
        if (version != null)
            store.kernelVersion = version;
        TripServer s = new TripServer(store, netPort, httpPort);
        System.out.println("TRIP stand-in server: TRIPnet on 127.0.0.1:" + s.netPort() + ", HTTP on 127.0.0.1:"
            + s.httpPort() + " (/tripxpi/ws, /tripgrid/router); system manager " + user);
        Thread.currentThread().join();
    }
}

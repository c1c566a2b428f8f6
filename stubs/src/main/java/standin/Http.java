// Stand-in for the TRIP server: its HTTP side, /tripxpi/ws (web sessions) and /tripgrid/router (grid
// sessions), one POSTed XML request per connection. A plain socket server, because the client only
// accepts the session cookie under the header name "Set-Cookie" exactly, which
// com.sun.net.httpserver rewrites to "Set-cookie".
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Http implements Closeable {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final ServerSocket server;
    private final Store store;
    private final Map<String, Conn> sessions = new ConcurrentHashMap<>(); // JSESSIONID -> session

    Http(Store store, int port) throws IOException {
        this.store = store;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Net.daemon("standin-http", this::accept);
    }

    int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Net.daemon("standin-http-" + s.getPort(), () -> serve(s));
            } catch (IOException e) {
                if (!server.isClosed())
                    e.printStackTrace();
            }
        }
    }

    private void serve(Socket sock) {
        try (Socket s = sock) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] request = line(in).split(" ");
            int length = 0;
            String cookie = null;
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                int colon = h.indexOf(':');
                String name = colon < 0 ? h : h.substring(0, colon).trim(), value = colon < 0 ? "" : h.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Content-Length"))
                    length = Integer.parseInt(value);
                else if (name.equalsIgnoreCase("Cookie"))
                    for (String c : value.split(";"))
                        if (c.trim().toUpperCase().startsWith("JSESSIONID="))
                            cookie = c.trim().substring(11);
            }
            byte[] body = in.readNBytes(length);
            String path = request.length > 1 ? request[1] : "";
            String kind = path.equals("/tripxpi/ws") ? Conn.WEB : path.equals("/tripgrid/router") ? Conn.GRID : null;
            OutputStream out = s.getOutputStream();
            if (kind == null || !request[0].equals("POST")) {
                respond(out, kind == null ? "404 Not Found" : "405 Method Not Allowed", null, new byte[0]);
                return;
            }
            boolean fresh = cookie == null;
            if (fresh)
                cookie = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36).toUpperCase();
            Conn c = sessions.computeIfAbsent(cookie, k -> new Conn(kind, store));
            respond(out, "200 OK", fresh ? cookie : null, Dispatcher.handle(c, body));
        } catch (IOException | RuntimeException e) {
            System.err.println("HTTP stand-in: " + e);
        }
    }

    private static void respond(OutputStream out, String status, String cookie, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: " + body.length
            + "\r\n" + (cookie == null ? "" : "Set-Cookie: JSESSIONID=" + cookie + "; Path=/\r\n") + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
            if (c != '\r')
                b.write(c);
        return b.toString(StandardCharsets.ISO_8859_1);
    }
}

// Stand-in for TRIPcof's bin/tvextract and bin/tvconvert (run by stubs/tripcof/bin/*): speaks the socket protocol
// of the library's TdbCofLauncher. It connects to -port on the loopback: first the data socket (with -name; the
// client writes int32-LE hit pair count, the pairs, int32 word count, the words as int32 length + UTF-8, then the
// file bytes), then the packet socket, where it sends int32-LE length + packet ('I' type, 'S'/'B' fields):
// 1 text, 2 property (tvextract), 4 info ARCHIVE (tvconvert -archive), -1 error, and a final handshake (5),
// which the client answers. Usage: CofTool extract|convert <the tool's arguments>.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CofTool {
    private CofTool() {
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> opt = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String a = args[i];
            boolean hasValue = i + 1 < args.length && !a.equals("-unicode") && !a.equals("-archive") && !a.equals("-no-properties");
            opt.put(a, hasValue ? args[++i] : "");
        }
        int port = Integer.parseInt(opt.get("-port"));
        boolean convert = args[0].equals("convert");
        Socket data = opt.containsKey("-name") ? new Socket(InetAddress.getLoopbackAddress(), port) : null;
        try (Socket pk = new Socket(InetAddress.getLoopbackAddress(), port)) {
            OutputStream out = pk.getOutputStream();
            try {
                List<String> words = new ArrayList<>();
                int[] hits = new int[0];
                byte[] bytes;
                String name;
                if (data != null) {
                    DataInputStream in = new DataInputStream(data.getInputStream());
                    hits = new int[2 * readInt(in)];
                    for (int i = 0; i < hits.length; i++)
                        hits[i] = readInt(in);
                    for (int n = readInt(in); n > 0; n--)
                        words.add(new String(in.readNBytes(readInt(in)), StandardCharsets.UTF_8));
                    bytes = in.readAllBytes();
                    name = opt.get("-name");
                } else {
                    name = opt.get("-in");
                    bytes = Files.readAllBytes(new File(name).toPath());
                }
                Cof.Doc d = Cof.extract(bytes, name);
                if (!convert) {
                    send(out, 1, d.text());
                    if (!opt.containsKey("-no-properties"))
                        for (Map.Entry<String, String> p : d.props.entrySet())
                            send(out, 2, p.getKey(), p.getValue());
                } else {
                    if (words.isEmpty())
                        words = Cof.words(d.text(), hits);
                    boolean mht = opt.containsKey("-archive");
                    String base = new File(name).getName().replaceFirst("\\.[^.]*$", "");
                    // the archive is written where the client asks for it (its path as the client joins it, so no copy
                    // is left behind)
                    String path = opt.get("-dir") + File.separator + opt.getOrDefault("-out", base + (mht ? ".mht" : ".htm"));
                    Files.writeString(new File(path).toPath(), mht ? Cof.mht(d, words) : Cof.html(d, words));
                    if (mht)
                        send(out, 4, "ARCHIVE", path);
                }
            } catch (TripError | RuntimeException | IOException e) {
                send(out, -1, String.valueOf(e.getMessage()));
                System.exit(1);
            }
            send(out, 5);
            pk.getInputStream().readNBytes(9);
        } finally {
            if (data != null)
                data.close();
        }
    }

    private static int readInt(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    /** Sends one packet: the type, then each string as an 'S' field. */
    private static void send(OutputStream out, int type, String... fields) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write('I');
        b.write(le(type));
        for (String f : fields) {
            byte[] s = f.getBytes(StandardCharsets.UTF_8);
            b.write('S');
            b.write(le(s.length));
            b.write(s);
        }
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(le(b.size()));
        b.writeTo(p);
        out.write(p.toByteArray());
        out.flush();
    }

    private static byte[] le(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }
}

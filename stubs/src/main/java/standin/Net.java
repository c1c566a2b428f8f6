// Stand-in for the TRIP server: the TRIPnet socket protocol (framing of the client's
// internal/tripnet IncomingMessage/OutgoingMessage, AES/DES session encryption, 'N' notifications).
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Net implements Closeable {
    static final int XML_API = 4001, XML_INIT = 4002, START_ENCRYPT = 3016, VERSION = 803;
    private static final int AES_CHUNK = 8192, DES_CHUNK = 512;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ServerSocket server;
    private final Store store;

    Net(Store store, int port) throws IOException {
        this.store = store;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon("standin-tripnet", this::accept);
    }

    int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                daemon("standin-tripnet-" + s.getPort(), () -> new Link(s).run());
            } catch (IOException e) {
                if (!server.isClosed())
                    e.printStackTrace();
            }
        }
    }

    /** One client socket = one session. */
    private final class Link {
        private final Socket sock;
        private final Conn conn = new Conn(Conn.NET, store);
        private DataInputStream in;
        private OutputStream out;
        private SecretKeySpec aes;
        private SecretKey des;
        private IvParameterSpec desIv;

        Link(Socket sock) {
            this.sock = sock;
        }

        void run() {
            try (Socket s = sock) {
                s.setTcpNoDelay(true);
                in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                out = s.getOutputStream();
                conn.notifier = payload -> {
                    write(packet('N', XML_API, arr(payload)));
                    byte[] p = read();
                    if (p == null)
                        throw new EOFException("Client closed the connection during a notification");
                    if (p[0] != 'N')
                        throw new IOException("Expected a notification reply");
                    return new Args(p).bytes();
                };
                for (byte[] p = read(); p != null; p = read())
                    answer(p);
            } catch (IOException | GeneralSecurityException e) {
                if (!(e instanceof EOFException) && !sock.isClosed())
                    System.err.println("TRIPnet stand-in: " + e);
            }
        }

        private void answer(byte[] p) throws IOException, GeneralSecurityException {
            Args a = new Args(p);
            switch (a.cmd) {
                case VERSION:
                    write(packet('T', a.cmd, str(store.kernelVersion)));
                    break;
                case XML_INIT:
                    conn.iniFile = a.string();
                    write(packet('T', a.cmd));
                    break;
                case XML_API:
                    write(packet('T', a.cmd, arr(Dispatcher.handle(conn, a.bytes()))));
                    break;
                case START_ENCRYPT:
                    int mode = a.int32();
                    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                        new RSAPublicKeySpec(new BigInteger(1, a.bytes()), new BigInteger(1, a.bytes()))));
                    if (mode == 3) {
                        byte[] key = random(16);
                        write(packet('T', a.cmd, arr(rsa.doFinal(key))));
                        aes = new SecretKeySpec(key, "AES");
                    } else {
                        byte[] iv = random(8), key = random(24);
                        write(packet('T', a.cmd, arr(rsa.doFinal(iv)), arr(rsa.doFinal(key))));
                        des = SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key));
                        desIv = new IvParameterSpec(iv);
                    }
                    break;
                default:
                    write(header('T', a.cmd, 0, "Unknown TRIPnet command " + a.cmd).toByteArray());
            }
        }

        /** Reads one packet; returns it without its length prefix and decrypted, null at end of stream. */
        private byte[] read() throws IOException {
            try {
                return readPacket();
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }

        private byte[] readPacket() throws IOException, GeneralSecurityException {
            int b0 = in.read();
            if (b0 < 0)
                return null;
            int total = b0 | in.read() << 8 | le16(in) << 16;
            if (aes != null) {
                byte[] iv = new byte[16];
                in.readFully(iv);
                ByteArrayOutputStream plain = new ByteArrayOutputStream();
                for (int n = le32(in); n > 0; n--) {
                    int encLen = le16(in), plainLen = le16(in);
                    byte[] enc = new byte[encLen];
                    in.readFully(enc);
                    plain.write(cipher("AES/CBC/NoPadding", Cipher.DECRYPT_MODE, aes, iv).doFinal(enc), 0, plainLen);
                }
                if (plain.size() != total - 4)
                    throw new IOException("AES packet size mismatch");
                return plain.toByteArray();
            }
            if (des != null) {
                byte[] enc = new byte[le32(in)];
                in.readFully(enc);
                return Arrays.copyOf(des(Cipher.DECRYPT_MODE, enc), total - 4);
            }
            byte[] p = new byte[total - 4];
            in.readFully(p);
            return p;
        }

        /** Writes one packet (type, cmd, rc, msg, payload) in one write, encrypted when the session is. */
        private void write(byte[] p) throws IOException {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(le(p.length + 4, 4));
            try {
                if (aes != null) {
                    byte[] iv = random(16);
                    o.write(iv);
                    o.write(le((p.length + AES_CHUNK - 1) / AES_CHUNK, 4));
                    for (int i = 0; i < p.length; i += AES_CHUNK) {
                        int len = Math.min(AES_CHUNK, p.length - i);
                        byte[] chunk = Arrays.copyOfRange(p, i, i + (len / 16 + 1) * 16);
                        byte[] pad = random(chunk.length - len);
                        System.arraycopy(pad, 0, chunk, len, pad.length);
                        byte[] enc = cipher("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, aes, iv).doFinal(chunk);
                        o.write(le(enc.length, 2));
                        o.write(le(len, 2));
                        o.write(enc);
                    }
                } else if (des != null) {
                    byte[] enc = des(Cipher.ENCRYPT_MODE, p);
                    o.write(le(enc.length, 4));
                    o.write(enc);
                } else
                    o.write(p);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            out.write(o.toByteArray());
            out.flush();
        }

        /** 3DES in 512-byte chunks, each with a fresh cipher and the session IV; zero padding. */
        private byte[] des(int mode, byte[] data) throws GeneralSecurityException {
            byte[] res = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
            for (int i = 0; i < res.length; i += DES_CHUNK) {
                int len = Math.min(DES_CHUNK, res.length - i);
                cipher("DESede/CBC/NoPadding", mode, des, desIv.getIV()).doFinal(res, i, len, res, i);
            }
            return res;
        }
    }

    private static Cipher cipher(String alg, int mode, java.security.Key key, byte[] iv) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance(alg);
        c.init(mode, key, new IvParameterSpec(iv));
        return c;
    }

    /** Arguments of a client packet: type byte, int16 command, then int32 / string / byte array. */
    private static final class Args {
        final byte[] p;
        final int cmd;
        int pos = 3;

        Args(byte[] p) {
            this.p = p;
            cmd = (p[1] & 0xff) | (p[2] & 0xff) << 8;
        }

        int int32() {
            int v = (p[pos] & 0xff) | (p[pos + 1] & 0xff) << 8 | (p[pos + 2] & 0xff) << 16 | (p[pos + 3] & 0xff) << 24;
            pos += 4;
            return v;
        }

        String string() {
            int n = (p[pos] & 0xff) | (p[pos + 1] & 0xff) << 8;
            pos += 2;
            pos += n;
            return new String(p, pos - n, n, StandardCharsets.ISO_8859_1);
        }

        byte[] bytes() {
            int n = int32();
            pos += n;
            return Arrays.copyOfRange(p, pos - n, pos);
        }
    }

    private static ByteArrayOutputStream header(char type, int cmd, int rc, String msg) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(type);
        o.writeBytes(le(cmd, 2));
        o.writeBytes(le(rc, 4));
        o.writeBytes(str(msg));
        return o;
    }

    /** A successful answer packet: header (rc 1, no message) and the encoded arguments. */
    private static byte[] packet(char type, int cmd, byte[]... args) {
        ByteArrayOutputStream o = header(type, cmd, 1, "");
        for (byte[] a : args)
            o.writeBytes(a);
        return o.toByteArray();
    }

    private static byte[] str(String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        byte[] r = Arrays.copyOf(le(b.length, 2), 2 + b.length);
        System.arraycopy(b, 0, r, 2, b.length);
        return r;
    }

    private static byte[] arr(byte[] b) {
        byte[] r = Arrays.copyOf(le(b.length, 4), 4 + b.length);
        System.arraycopy(b, 0, r, 4, b.length);
        return r;
    }

    private static byte[] le(int v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (v >> (8 * i));
        return b;
    }

    private static int le32(InputStream in) throws IOException {
        return le16(in) | le16(in) << 16;
    }

    private static int le16(InputStream in) throws IOException {
        int a = in.read(), b = in.read();
        if (b < 0)
            throw new EOFException();
        return a | b << 8;
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }
}

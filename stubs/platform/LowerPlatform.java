// Stand-in lower platform (not the real one): a JT/T 808-2013 listener on 127.0.0.1:PORT, written
// from the protocol alone. Run: java stubs/platform/LowerPlatform.java PORT
// It prints every frame and answers 0x0100 with 0x8100 (result 0, auth code "AC" + phone), 0x0102
// with 0x8001 (0 when the code is the one issued for that phone, else 1) and any other id with
// 0x8001 (0 when the phone has authenticated on this connection, else 1).
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the socket byte by byte and, after a 0x7e flag, collects bytes until the next 0x7e; it
 * then unescapes the frame, checks its XOR, parses the header and writes back one reply frame.
 * Frames shorter than 13 bytes or with a nonzero XOR get no reply. Issued codes sit in a map
 * shared by all connections, while authenticated phones are kept per connection. Each reply echoes
 * the request's phone bytes and serial and takes the next value of one static counter.
 */
public class LowerPlatform {
    static final Charset GBK = Charset.forName("GBK");
    static final Map<String, String> ISSUED = new ConcurrentHashMap<>();
    static int serial;

    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("lower platform listening on 127.0.0.1:" + args[0]);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        System.out.println("link from " + socket.getRemoteSocketAddress());
        Set<String> authenticated = new HashSet<>();
        try (InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            ByteArrayOutputStream frame = null;
            int b;
            while ((b = in.read()) >= 0) {
                if (b != 0x7e) {
                    if (frame != null) frame.write(b);
                } else if (frame == null || frame.size() == 0) {
                    frame = new ByteArrayOutputStream();
                } else {
                    byte[] answer = handle(unescape(frame.toByteArray()), authenticated);
                    if (answer != null) out.write(answer);
                    frame = null;
                }
            }
        } catch (Exception e) {
            System.out.println("link error: " + e);
        }
        System.out.println("link closed " + socket.getRemoteSocketAddress());
    }

    static byte[] unescape(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 0x7d && i + 1 < data.length) out.write(data[++i] == 0x02 ? 0x7e : 0x7d);
            else out.write(data[i]);
        }
        return out.toByteArray();
    }

    static byte[] handle(byte[] m, Set<String> authenticated) {
        byte check = 0;
        for (byte b : m) check ^= b;
        if (m.length < 13 || check != 0) {
            System.out.println("bad check code, not answered: " + hex(m, 0, m.length));
            return null;
        }
        int id = word(m, 0), attr = word(m, 2), sn = word(m, 10);
        String phone = hex(m, 4, 10);
        int bodyStart = (attr & 0x2000) != 0 ? 16 : 12;
        byte[] body = java.util.Arrays.copyOfRange(m, bodyStart, m.length - 1);
        System.out.printf("recv 0x%04x phone %s serial %d body %s%n", id, phone, sn, hex(body, 0, body.length));
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(sn >> 8);
        reply.write(sn);
        if (id == 0x0100) {
            String code = "AC" + phone;
            ISSUED.put(phone, code);
            reply.write(0);
            reply.writeBytes(code.getBytes(GBK));
            return frame(0x8100, m, reply.toByteArray());
        }
        int result;
        if (id == 0x0102) {
            result = new String(body, GBK).equals(ISSUED.get(phone)) ? 0 : 1;
            if (result == 0) authenticated.add(phone);
        } else {
            result = authenticated.contains(phone) ? 0 : 1;
        }
        reply.write(id >> 8);
        reply.write(id);
        reply.write(result);
        return frame(0x8001, m, reply.toByteArray());
    }

    static byte[] frame(int id, byte[] request, byte[] body) {
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        int sn = ++serial;
        m.write(id >> 8);
        m.write(id);
        m.write(body.length >> 8 & 0x03);
        m.write(body.length);
        m.write(request, 4, 6);
        m.write(sn >> 8);
        m.write(sn);
        m.writeBytes(body);
        byte check = 0;
        for (byte b : m.toByteArray()) check ^= b;
        m.write(check);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x7e);
        for (byte b : m.toByteArray()) {
            if (b == 0x7e || b == 0x7d) {
                out.write(0x7d);
                out.write(b == 0x7e ? 0x02 : 0x01);
            } else {
                out.write(b);
            }
        }
        out.write(0x7e);
        System.out.printf("send 0x%04x phone %s serial %d body %s%n", id, hex(request, 4, 10), sn, hex(body, 0, body.length));
        return out.toByteArray();
    }

    static int word(byte[] m, int i) {
        return (m[i] & 0xff) << 8 | (m[i + 1] & 0xff);
    }

    static String hex(byte[] m, int from, int to) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < to; i++) s.append(String.format("%02x", m[i]));
        return s.toString();
    }
}

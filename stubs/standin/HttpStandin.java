// Shared plumbing of the server stand-ins: a small HTTP/1.1 server on 127.0.0.1, plain or TLS,
// one request per connection. The request line is split at its first and last space, as clients send paths raw.
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class HttpStandin implements Closeable {

    public interface Handler {
        Reply handle(Request request) throws IOException;
    }

    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public static class Request {
        public String method, target, path, host;
        public final Map<String, String> headers = new HashMap<>();
        public final Map<String, String> params = new HashMap<>();
        public byte[] body;

        public String param(String name) {
            return params.get(name);
        }
    }

    public static class Reply {
        public int status;
        public final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body;
        File file;
        long offset, length;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.body = body;
            this.length = body.length;
            headers.put("Content-Type", type);
        }

        public static Reply text(int status, String type, String text) {
            return new Reply(status, type, text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply json(Object value) {
            return text(200, "application/json; charset=utf-8", GSON.toJson(value));
        }

        public static Reply file(File file, String type, long offset, long length) {
            Reply reply = new Reply(200, type, new byte[0]);
            reply.file = file;
            reply.offset = offset;
            reply.length = length;
            return reply;
        }
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    // Percent-decoding that keeps '+' (paths); query values decode '+' as a space.
    public static String decode(String s, boolean plusIsSpace) {
        try {
            return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private final ServerSocket socket;
    private final Handler handler;

    public HttpStandin(int port, SSLContext tls, Handler handler) throws IOException {
        this(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port, tls, handler);
    }

    public HttpStandin(InetAddress address, int port, SSLContext tls, Handler handler) throws IOException {
        this.handler = handler;
        socket = tls == null ? new ServerSocket() : tls.getServerSocketFactory().createServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, port));
        Thread accepter = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    Thread worker = new Thread(() -> serve(client));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        accepter.setDaemon(true);
        accepter.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = readLine(in);
            // A request line with no space is dropped without any reply, whereas an HTTP server
            // would answer it with 400 Bad Request.
            if (line == null || line.indexOf(' ') < 0) return;
            Request r = new Request();
            r.method = line.substring(0, line.indexOf(' '));
            r.target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) r.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            r.host = r.headers.getOrDefault("host", "").replaceFirst(":\\d+$", "");
            int q = r.target.indexOf('?');
            r.path = decode(q < 0 ? r.target : r.target.substring(0, q), false);
            if (q >= 0) {
                for (String pair : r.target.substring(q + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) r.params.put(decode(pair.substring(0, eq), true), decode(pair.substring(eq + 1), true));
                }
            }
            // The body is read only by Content-Length, so a chunked request body, which HTTP/1.1
            // allows, is left unread and taken as empty.
            r.body = in.readNBytes(Integer.parseInt(r.headers.getOrDefault("content-length", "0")));
            Reply reply = handler.handle(r);
            write(s.getOutputStream(), reply, r.method.equals("HEAD"));
        } catch (IOException | RuntimeException e) {
            // the client went away or sent something unreadable
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') line.write(b);
        if (b == -1 && line.size() == 0) return null;
        return line.toString(StandardCharsets.UTF_8).replaceFirst("\r$", "");
    }

    private static void write(OutputStream out, Reply reply, boolean head) throws IOException {
        // Every status of 300 or more other than 404 gets the phrase Error, so 416 does not carry
        // its standard phrase, Range Not Satisfiable.
        StringBuilder sb = new StringBuilder("HTTP/1.1 " + reply.status + " "
                + (reply.status < 300 ? "OK" : reply.status == 404 ? "Not Found" : "Error") + "\r\n");
        reply.headers.put("Content-Length", String.valueOf(reply.length));
        // Each connection carries one reply and is then closed, whereas HTTP/1.1 keeps connections
        // open for further requests by default.
        reply.headers.put("Connection", "close");
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        if (!head) {
            if (reply.file == null) {
                out.write(reply.body);
            } else {
                try (RandomAccessFile f = new RandomAccessFile(reply.file, "r")) {
                    f.seek(reply.offset);
                    byte[] buf = new byte[65536];
                    for (long left = reply.length; left > 0; ) {
                        int n = f.read(buf, 0, (int) Math.min(buf.length, left));
                        if (n < 0) break;
                        out.write(buf, 0, n);
                        left -= n;
                    }
                }
            }
        }
        out.flush();
    }
}

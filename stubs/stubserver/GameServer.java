// Stand-in for the app's own game server (the backend that api/ApiManager.java talks to, every
// path that it calls): a small HTTP server on 127.0.0.1 that keeps its state in memory.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Every API path answers HTTP 200 with {"status":int,"data":...}. Besides the API it serves
 * uploads (uploads/NAME), solid placeholder images (img/NAME.png: flags, banners) and the cq9
 * play pages (cq9/play/CODE). API calls must carry the header "Client: App" (else status 400).
 */
public class GameServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService executor;
    private final Api api;

    private GameServer(HttpServer server) {
        this.server = server;
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            }
        });
        api = new Api(this);
    }

    /** Binds 127.0.0.1:port (0 = any free port) and starts serving. */
    public static GameServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            final GameServer gs = new GameServer(http);
            http.setExecutor(gs.executor);
            http.createContext("/", exchange -> gs.handle(exchange));
            http.start();
            return gs;
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value the app's host setting takes, e.g. "http://127.0.0.1:18080/". */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The last mail sent to this address, which is only its code: the email-verify code, or the
     * new password of a forgot-password mail. null when none was sent.
     */
    public String mailbox(String email) {
        synchronized (api) {
            return api.state.mailbox.get(email == null ? "" : email.trim().toLowerCase());
        }
    }

    /** While on, user/launch answers 503 (maintenance). */
    public void maintenance(boolean on) {
        synchronized (api) {
            api.maintenance = on;
        }
    }

    /** Frees a Twitter id from the user who linked it, as if that user had unlinked it. */
    public void unlinkTwitter(String twId) {
        synchronized (api) {
            for (State.User u : api.state.users.values())
                if (twId.equals(u.twId)) u.twId = "";
        }
    }

    /**
     * Moves the user's finished rounds the given number of days back, as if they had been played
     * then: requests only make rounds now, and the trade history lists them by day.
     */
    public void backdateRounds(int userId, int days) {
        synchronized (api) {
            for (State.Play p : api.state.plays.values())
                if (p.userId == userId && p.status != 0) {
                    p.beginAt -= days * 86400000L;
                    p.endAt -= days * 86400000L;
                }
        }
    }

    /**
     * What only the operators do (no request does it): sets an event's pool (at or below 0 is
     * bankrupt) and its special flag (1 = exempt from bankruptcy, shown as an unlimited pool).
     */
    public void setEventPool(int eventId, double pool, int special) {
        synchronized (api) {
            State.Event e = api.state.events.get(eventId);
            e.pool = pool;
            e.special = special;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        GameServer gs = start(port);
        System.out.println("stub game server at " + gs.url());
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    /** A parsed request: form fields (url-encoded body, multipart fields or query), headers, file. */
    static final class Req {
        final String path;
        final Map<String, String> form = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();
        byte[] file;
        String fileName = "", fileType = "";

        Req(String path) {
            this.path = path;
        }

        String s(String key) {
            String v = form.get(key);
            return v == null ? "" : v;
        }

        Integer i(String key) {
            try {
                return Integer.valueOf(s(key).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        Double d(String key) {
            try {
                double v = Double.parseDouble(s(key).trim());
                return Double.isNaN(v) || Double.isInfinite(v) ? null : v;
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            while (path.startsWith("/")) path = path.substring(1);
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);

            if (path.startsWith("uploads/")) {
                State.Upload up;
                synchronized (api) {
                    up = api.state.uploads.get(path.substring("uploads/".length()));
                }
                if (up == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, up.type, up.bytes);
                return;
            }
            if (path.startsWith("img/") && path.endsWith(".png")) {
                String name = path.substring(4, path.length() - 4);
                boolean flag = name.startsWith("flag_");
                send(ex, 200, "image/png", png(flag ? 48 : 320, flag ? 32 : 80, Feed.colour(name)));
                return;
            }
            if (path.startsWith("cq9/play/")) {
                String code = path.substring("cq9/play/".length());
                String name = Feed.cq9Name(code);
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(name == null ? code : name)
                        + "</title></head><body style=\"background:#1d2b53;color:#fff;font-family:sans-serif;text-align:center\">"
                        + "<h1>" + esc(name == null ? "Unknown game" : name) + "</h1><p>Game " + esc(code)
                        + " (stand-in page)</p></body></html>";
                send(ex, name == null ? 404 : 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.isEmpty()) {
                send(ex, 200, "text/html; charset=utf-8",
                        "<!DOCTYPE html><html><body><p>Stand-in game server</p></body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }

            Req req = new Req(path);
            for (Map.Entry<String, java.util.List<String>> h : ex.getRequestHeaders().entrySet())
                if (!h.getValue().isEmpty()) req.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            byte[] body = readAll(ex.getRequestBody());
            String type = req.headers.containsKey("content-type") ? req.headers.get("content-type") : "";
            if (ex.getRequestURI().getRawQuery() != null) parseForm(ex.getRequestURI().getRawQuery(), req.form);
            if (type.toLowerCase().startsWith("multipart/form-data")) parseMultipart(body, type, req);
            else if (body.length > 0 && !type.toLowerCase().startsWith("application/json"))
                parseForm(new String(body, StandardCharsets.UTF_8), req.form);

            Api.Reply reply;
            if (!"App".equals(req.headers.get("client"))) {
                reply = new Api.Reply(400, "missing header Client: App");
            } else {
                synchronized (api) {
                    reply = api.call(req);
                }
            }
            Map<String, Object> env = new LinkedHashMap<>();
            env.put("status", reply.status);
            env.put("data", reply.data == null ? "" : reply.data);
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(env).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            Map<String, Object> env = new LinkedHashMap<>();
            env.put("status", 500);
            env.put("data", "internal error: " + e);
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(env).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> form) throws UnsupportedEncodingException {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    /** Plain fields go into the form; the part named "image" becomes the request's file. */
    private static void parseMultipart(byte[] body, String type, Req req) {
        int b = type.indexOf("boundary=");
        if (b < 0) return;
        String boundary = type.substring(b + 9).split(";")[0].trim();
        if (boundary.startsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) break;
            int next = indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // the CRLF before the delimiter
            byte[] data = new byte[Math.max(0, dataEnd - (headEnd + 4))];
            System.arraycopy(body, headEnd + 4, data, 0, data.length);
            String name = param(head, "name"), fileName = param(head, "filename"), partType = "";
            for (String line : head.split("\r\n"))
                if (line.toLowerCase().startsWith("content-type:")) partType = line.substring(13).trim();
            if (fileName != null) {
                if ("image".equals(name)) {
                    req.file = data;
                    req.fileName = fileName;
                    req.fileType = partType;
                }
            } else if (name != null) {
                req.form.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String param(String head, String key) {
        for (String part : head.split(";")) {
            part = part.trim();
            if (part.startsWith(key + "=")) {
                String v = part.substring(key.length() + 1);
                return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++)
                if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int w, int h, int rgb) {
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, p = 0; y < h; y++) {
            raw[p++] = 0;
            for (int x = 0; x < w; x++) {
                raw[p++] = (byte) (rgb >> 16);
                raw[p++] = (byte) (rgb >> 8);
                raw[p++] = (byte) rgb;
            }
        }
        Deflater def = new Deflater();
        def.setInput(raw);
        def.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!def.finished()) z.write(buf, 0, def.deflate(buf));
        def.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] ihdr = {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        int n = data.length;
        out.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n}, 0, 4);
        out.write(t, 0, 4);
        out.write(data, 0, n);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c}, 0, 4);
    }
}

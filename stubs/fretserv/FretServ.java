/*
 * Stand-in for the app's FretServ server and its auth part, which cannot be had: a small working
 * replacement on loopback (JDK com.sun.net.httpserver + Gson, all state in memory), written from
 * the client's FretservAPI and response classes. FretServ answers under /fretserv/<version>/, auth
 * under /auth/, and a few plain pages and uploaded media at the root. Transcription itself is a
 * plain stand-in: a short while after an upload it fills in a small alphaTex score and a MIDI file
 * built from the upload's own parameters (instrument, tempo, time signature, recording length), and
 * a premium score that also follows the upload's quantization level and key signature; an upload
 * with no MPEG audio frame in it ends with an error code instead.
 * FretServ.start() starts it once per JVM; FretServ.main starts it alone and blocks.
 */
package fretserv;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class FretServ {
    public static final int PORT = 8642;
    public static final String ROOT = "http://127.0.0.1:" + PORT + "/";
    static final String API_VERSION = "v1";
    static final long FINISH_DELAY_MS = 2000;
    static final int DEFAULT_PAGE_SIZE = 20, MAX_PAGE_SIZE = 1000;
    static final String ADMIN = "Admin", MEMBER = "Member", PENDING = "Pending";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC);
    // Play SKUs (billing/BillingConstants): sku -> {display type, months}
    static final Map<String, Object[]> PLAY_SKUS = new LinkedHashMap<>();
    static {
        PLAY_SKUS.put("subm1_0", new Object[]{"Premium Mobile (monthly)", 1});
        PLAY_SKUS.put("suby1_0", new Object[]{"Premium Mobile (yearly)", 12});
        PLAY_SKUS.put("androidsubdeskm1_0", new Object[]{"Premium Desktop (monthly)", 1});
        PLAY_SKUS.put("androidsubdesky1_0", new Object[]{"Premium Desktop (yearly)", 12});
    }
    static final Map<String, Integer> PROGRAMS = new HashMap<>();
    static {
        String[] p = {"piano", "0", "vocals", "52", "acoustic", "25", "electric", "27", "bass", "33", "trumpet", "56",
                "trombone", "57", "tuba", "58", "french_horn", "60", "saxophone", "65", "oboe", "68",
                "english_horn", "69", "bassoon", "70", "clarinet", "71", "flute", "73"};
        for (int i = 0; i < p.length; i += 2) PROGRAMS.put(p[i], Integer.parseInt(p[i + 1]));
    }

    static class User {
        String username, email, password, token, sku;
        Instant expires, checked = Instant.now();
        boolean usedTrial;
        String[] avatar;
    }

    static class Transcription {
        int id;
        User owner;
        String title, artist, instrument, setting, genre, keysig, tuning, audioUrl, hid, collaborators, source, premium, midiUrl;
        Integer tempo, beats, beatValue, capo, quantization, parent, error;
        boolean isPublic, hidden;
        double duration;
        Instant uploaded, finished;
        int views;
        Map<String, Integer> votes = new HashMap<>();
    }

    static class Comment {
        int id;
        Transcription it;
        User user;
        String text;
        Instant date = Instant.now();
    }

    static class Band {
        int id;
        String name, genre, shortDesc, longDesc, pages, contact, location;
        String[] avatar;
        Map<String, String> members = new LinkedHashMap<>();
        List<Song> songs = new ArrayList<>();
    }

    static class Song {
        Transcription it;
        User addedBy;
    }

    static class Notification {
        int id, type;
        User to;
        Instant date = Instant.now();
        Comment comment;
        Transcription it;
        Band band;
        String adder;
    }

    static class Media {
        final byte[] data;
        final String type;
        Media(byte[] data, String type) { this.data = data; this.type = type; }
    }

    static class Part {
        String filename, type;
        byte[] data;
    }

    static class Req {
        String method;
        List<String> path = new ArrayList<>();
        Map<String, String> query = new LinkedHashMap<>(), form = new HashMap<>(), headers = new HashMap<>();
        Map<String, Part> files = new HashMap<>();
        String rawPath;
    }

    static class Reply {
        int code;
        String type;
        byte[] data;
        boolean media;
        Reply(int code, String type, byte[] data) { this.code = code; this.type = type; this.data = data; }
    }

    static class Fail extends RuntimeException {
        final int code;
        final Object body;
        Fail(int code, Object body) { super(null, null, false, false); this.code = code; this.body = body; }
    }

    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static boolean started;
    static final Map<String, User> users = new LinkedHashMap<>(); // by lower-case username
    static final Map<String, User> tokens = new HashMap<>();
    static final Map<Integer, Transcription> transcriptions = new LinkedHashMap<>();
    static final Map<Integer, Comment> comments = new LinkedHashMap<>();
    static final Map<Integer, Band> bands = new LinkedHashMap<>();
    static final List<Notification> notifications = new ArrayList<>();
    static final List<Map<String, Object>> reports = new ArrayList<>();
    static final Map<String, Boolean> mailingList = new LinkedHashMap<>();
    static final Map<String, Media> media = new HashMap<>(); // by path under ROOT
    static int itSeq, commentSeq, bandSeq, notificationSeq, avatarSeq;

    public static synchronized void start() {
        // a copy of this class in another class loader of the same JVM may already serve
        if (started || System.getProperty("fretserv.running") != null) return;
        try {
            HttpServer s = bind();
            s.createContext("/", FretServ::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "fretserv");
                t.setDaemon(true);
                return t;
            }));
            // started from a daemon thread so that the server's dispatcher thread is a daemon too
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.setProperty("fretserv.running", "true");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        started = true;
    }

    // another process (a second test run, the server started alone) holds the port: wait until it is free
    static HttpServer bind() throws IOException, InterruptedException {
        for (int tries = 0; ; tries++) {
            try {
                return HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
            } catch (BindException e) {
                if (tries == 1200) throw e;
                Thread.sleep(500);
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("FretServ stand-in listening on " + ROOT);
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    static void handle(HttpExchange ex) {
        try {
            Reply r;
            try {
                Req q = parse(ex);
                synchronized (LOCK) {
                    finishDue();
                    r = route(q);
                }
            } catch (Fail f) {
                r = json(f.code, f.body);
            }
            write(ex, r);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                write(ex, json(500, obj("detail", "Server error: " + t)));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    static Req parse(HttpExchange ex) throws IOException {
        Req q = new Req();
        q.method = ex.getRequestMethod().toUpperCase();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
            q.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        URI uri = ex.getRequestURI();
        String raw = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (uri.getScheme() == null && uri.getRawAuthority() != null) raw = "/" + uri.getRawAuthority() + raw; // "//accounts/profile"
        q.rawPath = raw;
        for (String s : raw.split("/")) if (!s.isEmpty()) q.path.add(decode(s));
        parseUrlEncoded(uri.getRawQuery(), q.query);
        byte[] body = readAll(ex.getRequestBody());
        String ct = q.headers.getOrDefault("content-type", "").toLowerCase();
        if (ct.startsWith("application/x-www-form-urlencoded")) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), q.form);
        } else if (ct.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(q.headers.get("content-type"));
            if (m.find()) parseMultipart(body, m.group(1), q);
        }
        return q;
    }

    static void parseUrlEncoded(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            into.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static void parseMultipart(byte[] body, String boundary, Req q) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delim, start);
            int hdrEnd = indexOf(body, crlf2, start);
            if (next < 0 || hdrEnd < 0 || hdrEnd > next) break;
            String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, hdrEnd + 4, Math.max(hdrEnd + 4, next - 2));
            String name = null, filename = null, type = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    Matcher n = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(line);
                    Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(line);
                    if (n.find()) name = decode(n.group(1).replace("+", "%2B"));
                    if (f.find()) filename = f.group(1);
                } else if (lower.startsWith("content-type:")) {
                    type = line.substring(13).trim();
                }
            }
            if (name != null) {
                if (filename == null) {
                    q.form.put(name, new String(data, StandardCharsets.UTF_8));
                } else {
                    Part p = new Part();
                    p.filename = filename;
                    p.type = type;
                    p.data = data;
                    q.files.put(name, p);
                }
            }
            pos = next;
        }
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void write(HttpExchange ex, Reply r) throws IOException {
        byte[] data = r.data;
        int code = r.code;
        if (r.media) {
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            String range = ex.getRequestHeaders().getFirst("Range");
            Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range.trim());
            if (m.matches() && !(m.group(1) + m.group(2)).isEmpty() && data.length > 0) {
                int from = m.group(1).isEmpty() ? Math.max(0, data.length - Integer.parseInt(m.group(2))) : Integer.parseInt(m.group(1));
                int to = m.group(1).isEmpty() || m.group(2).isEmpty() ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(m.group(2)));
                if (from > to) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                data = Arrays.copyOfRange(data, from, to + 1);
                code = 206;
            }
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    static Reply json(int code, Object body) {
        return new Reply(code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static Reply ok(Object body) {
        return json(200, body);
    }

    static Reply html(int code, String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
        return new Reply(code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static Fail fail(int code, Object body) {
        return new Fail(code, body);
    }

    static Fail msg(int code, String msg) {
        return new Fail(code, obj("msg", msg));
    }

    static Fail detail(int code, String detail) {
        return new Fail(code, obj("detail", detail));
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String date(Instant i) {
        return i == null ? null : DATE.format(i);
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String token() {
        byte[] b = new byte[20];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---------------------------------------------------------------- routing

    static Reply route(Req q) {
        List<String> s = q.path;
        if (s.size() >= 2 && s.get(0).equals("fretserv")) return api(q, String.join("/", s.subList(2, s.size())));
        String p = String.join("/", s);
        boolean get = q.method.equals("GET") || q.method.equals("HEAD");
        if (get && media.containsKey(p)) {
            Media m = media.get(p);
            Reply r = new Reply(200, m.type, m.data);
            r.media = true;
            return r;
        }
        switch (q.method + " " + p) {
            case "POST auth/login": return login(q);
            case "POST auth/logout": return logout(q);
            case "POST auth/registration": return register(q);
            case "GET auth/user": return ok(userDetails(auth(q)));
            case "POST auth/password/change": return changePassword(q);
            case "POST auth/password/reset": return resetPassword(q);
        }
        if (get) {
            if (p.equals("privacy")) return html(200, "Privacy", "<p>This server keeps accounts, uploads, votes, comments, "
                    + "bands and notifications in memory only, for as long as it runs. Nothing is shared with anyone, and no "
                    + "e-mail is sent.</p>");
            if (p.equals("terms")) return html(200, "Terms of Service", "<p>Uploads stay yours. Public transcriptions can be seen, "
                    + "voted on and commented on by every user. Reported content is kept for review.</p>");
            if (p.equals("accounts/profile")) return html(200, "Account", "<p>Subscriptions bought through Google Play are "
                    + "managed in the Play Store. This server grants a subscription only for a Play purchase it has validated.</p>");
            if (s.size() == 2 && s.get(0).equals("transcribedmidi")) return midiPage(q, s.get(1));
            if (s.size() == 2 && s.get(0).equals("instrumenttranscription")) return sharePage(s.get(1));
        }
        throw detail(404, "Not found.");
    }

    static Reply api(Req q, String p) {
        switch (q.method + " " + p) {
            case "POST version":
                if (!API_VERSION.equals(q.form.get("version"))) throw detail(400, "This version of the app is no longer supported.");
                return ok(obj("msg", "ok"));
            case "POST subscribemailinglist": return subscribeMailingList(q);
            case "GET products": return ok(products());
            case "POST vote": return vote(q);
            case "POST comment": return comment(q);
            case "GET comment": return comments(q);
            case "POST report": return report(q);
            case "GET instrumenttranscriptions": return transcriptionList(q);
            case "POST instrumenttranscription": return upload(q);
            case "PUT avatar": return userAvatar(q);
            case "POST bands": return addBand(q);
            case "GET bands": return bandList(q);
            case "PUT bandavatar": return bandAvatar(q);
            case "POST seennotifications": {
                User me = auth(q);
                me.checked = Instant.now();
                return ok(obj("msg", "ok"));
            }
            case "GET usernotifications": return notificationList(q);
            case "POST viewinstrumenttranscription": {
                Transcription t = transcription(q.form.get("instrument_transcription"));
                t.views++;
                return ok(obj("views", t.views));
            }
            case "POST validatereceipt/android": return validateReceipt(q);
        }
        String[] a = p.split("/");
        if (a.length == 2 && a[0].equals("user") && q.method.equals("GET")) {
            User u = findUser(a[1]);
            if (u == null) throw detail(404, "Not found.");
            return ok(publicUser(u));
        }
        if (a.length == 2 && a[0].equals("instrumenttranscription")) {
            User me = auth(q);
            Transcription t = transcription(a[1]);
            switch (q.method) {
                case "GET":
                    if (!canRead(t, me)) throw detail(403, "You do not have permission to perform this action.");
                    return ok(itJson(t, me));
                case "PATCH": return editTranscription(q, me, t);
                case "DELETE":
                    if (t.owner != me) throw detail(403, "You do not have permission to perform this action.");
                    t.hidden = true;
                    return ok(obj("msg", "Deleted"));
            }
        }
        if (a.length >= 2 && a[0].equals("bands")) {
            User me = auth(q);
            Band b = bands.get(toInt(a[1]));
            if (b == null) throw msg(404, "Band not found.");
            if (a.length == 2 && q.method.equals("PATCH")) return editBand(q, me, b);
            if (a.length == 3 && a[2].equals("songs")) return bandSongs(q, me, b);
            if (a.length == 3 && a[2].equals("members")) return bandMembers(q, me, b);
            if (a.length == 4 && a[2].equals("members")) return bandMember(q, me, b, a[3]);
        }
        throw detail(404, "Not found.");
    }

    // ---------------------------------------------------------------- users and auth

    static User findUser(String name) {
        return name == null ? null : users.get(name.toLowerCase());
    }

    static User optAuth(Req q) {
        String h = q.headers.get("authorization");
        if (h == null || !h.startsWith("Token ")) return null;
        return tokens.get(h.substring(6).trim());
    }

    static User auth(Req q) {
        User u = optAuth(q);
        if (u == null) throw detail(401, "Invalid token.");
        return u;
    }

    static boolean subscriber(User u) {
        return u.sku != null && u.expires != null && u.expires.isAfter(Instant.now());
    }

    static Map<String, Object> avatar(String[] a) {
        return obj("avatar_small", a == null ? null : a[0], "avatar_medium", a == null ? null : a[1], "avatar_large", a == null ? null : a[2]);
    }

    static Map<String, Object> publicUser(User u) {
        return obj("username", u.username, "avatar", avatar(u.avatar));
    }

    static Map<String, Object> userDetails(User u) {
        Object sub = null;
        if (u.sku != null) sub = obj("type", PLAY_SKUS.get(u.sku)[0], "sku", u.sku, "renewal_date", date(u.expires),
                "expiration_date", date(u.expires), "is_trial_period", false);
        long unread = notifications.stream().filter(n -> n.to == u && n.date.isAfter(u.checked)).count();
        return obj("username", u.username, "email", u.email, "subscriber", subscriber(u), "subscription", sub,
                "num_notifications", (int) unread, "notifications_checked_date", date(u.checked),
                "used_trial", u.usedTrial, "avatar", avatar(u.avatar));
    }

    static boolean validEmail(String e) {
        return e != null && e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    static String issueToken(User u) {
        if (u.token == null) {
            u.token = token();
            tokens.put(u.token, u);
        }
        return u.token;
    }

    static Reply login(Req q) {
        String name = q.form.getOrDefault("username", "");
        User u = findUser(name);
        if (u == null) u = users.values().stream().filter(x -> x.email.equalsIgnoreCase(name)).findFirst().orElse(null);
        if (u == null || !u.password.equals(q.form.get("password")))
            throw fail(400, obj("non_field_errors", Collections.singletonList("Unable to log in with provided credentials.")));
        return ok(obj("key", issueToken(u)));
    }

    static Reply logout(Req q) {
        User u = optAuth(q);
        if (u == null) u = tokens.get(q.form.get("token"));
        if (u != null) {
            tokens.remove(u.token);
            u.token = null;
        }
        return ok(obj("msg", "Successfully logged out."));
    }

    static Reply register(Req q) {
        String name = q.form.get("username"), email = q.form.get("email"), p1 = q.form.get("password1"), p2 = q.form.get("password2");
        Map<String, Object> errors = new LinkedHashMap<>();
        if (name == null || !name.matches("[A-Za-z0-9]{3,30}"))
            errors.put("username", Collections.singletonList("Enter a valid username of 3 to 30 letters and digits."));
        else if (findUser(name) != null)
            errors.put("username", Collections.singletonList("A user with that username already exists."));
        if (!validEmail(email))
            errors.put("email", Collections.singletonList("Enter a valid email address."));
        else if (users.values().stream().anyMatch(u -> u.email.equalsIgnoreCase(email)))
            errors.put("email", Collections.singletonList("A user is already registered with this e-mail address."));
        if (p1 == null || p1.length() < 5 || p1.length() > 128)
            errors.put("password1", Collections.singletonList("The password must be 5 to 128 characters long."));
        else if (!p1.equals(p2))
            errors.put("non_field_errors", Collections.singletonList("The two password fields didn't match."));
        if (!errors.isEmpty()) throw fail(400, errors);
        User u = new User();
        u.username = name;
        u.email = email;
        u.password = p1;
        users.put(name.toLowerCase(), u);
        return json(201, obj("key", issueToken(u)));
    }

    static Reply changePassword(Req q) {
        User u = auth(q);
        String p1 = q.form.get("new_password1");
        if (!u.password.equals(q.form.get("old_password")))
            throw fail(400, obj("old_password", Collections.singletonList("Your old password was entered incorrectly.")));
        if (p1 == null || p1.length() < 5 || p1.length() > 128)
            throw fail(400, obj("new_password1", Collections.singletonList("The password must be 5 to 128 characters long.")));
        if (!p1.equals(q.form.get("new_password2")))
            throw fail(400, obj("new_password2", Collections.singletonList("The two password fields didn't match.")));
        u.password = p1;
        return ok(obj("msg", "New password has been saved."));
    }

    static Reply resetPassword(Req q) {
        String email = q.form.get("email");
        if (!validEmail(email)) throw fail(400, obj("email", Collections.singletonList("Enter a valid email address.")));
        if (users.values().stream().noneMatch(u -> u.email.equalsIgnoreCase(email)))
            throw fail(400, obj("email", Collections.singletonList("There is no account with this e-mail address.")));
        return ok(obj("msg", "Password reset e-mail has been sent."));
    }

    static Reply subscribeMailingList(Req q) {
        String email = q.form.get("email");
        if (!validEmail(email)) throw fail(400, obj("email", Collections.singletonList("Enter a valid email address.")));
        mailingList.put(email.toLowerCase(), Boolean.parseBoolean(q.form.get("active")));
        return ok(obj("email", email, "active", mailingList.get(email.toLowerCase())));
    }

    static List<Object> products() {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Object[]> e : PLAY_SKUS.entrySet()) {
            int months = (Integer) e.getValue()[1];
            list.add(obj("sku", e.getKey(), "type", "SS", "quantity", 1, "name", e.getValue()[0],
                    "description", "Premium subscription, renewed every " + (months == 1 ? "month" : "year") + ".",
                    "price", months == 1 ? 4.99 : 49.99));
        }
        return list;
    }

    static Reply validateReceipt(Req q) {
        User u = auth(q);
        String sku;
        try {
            JsonElement e = new JsonParser().parse(q.form.getOrDefault("signed_data", "")); // Gson 2.8.5 API
            JsonObject o = e.getAsJsonObject();
            sku = o.has("productId") ? o.get("productId").getAsString() : null;
        } catch (RuntimeException e) {
            throw detail(400, "signed_data is not a purchase.");
        }
        if (sku == null || !PLAY_SKUS.containsKey(sku)) throw detail(400, "Unknown product.");
        u.sku = sku;
        u.expires = ZonedDateTime.now(ZoneOffset.UTC).plusMonths((Integer) PLAY_SKUS.get(sku)[1]).toInstant();
        u.usedTrial = true;
        return ok(userDetails(u));
    }

    static String[] storeAvatar(String kind, Object id, Part p) {
        if (p == null || p.data.length == 0) throw fail(400, obj("avatar_file", Collections.singletonList("No file was submitted.")));
        String name = p.filename == null ? "" : p.filename.toLowerCase();
        String ext = name.endsWith(".png") ? "png" : name.endsWith(".gif") ? "gif" : name.endsWith(".webp") ? "webp" : "jpg";
        String type = p.type != null && p.type.startsWith("image/") ? p.type : "image/" + (ext.equals("jpg") ? "jpeg" : ext);
        Media m = new Media(p.data, type);
        String[] urls = new String[3];
        String[] sizes = {"small", "medium", "large"};
        int version = ++avatarSeq;
        for (int i = 0; i < 3; i++) {
            String path = "media/avatars/" + kind + "/" + id + "/" + version + "/" + sizes[i] + "." + ext;
            media.put(path, m);
            urls[i] = ROOT + path;
        }
        return urls;
    }

    static Reply userAvatar(Req q) {
        User me = auth(q);
        me.avatar = storeAvatar("users", me.username, q.files.get("avatar_file"));
        return ok(avatar(me.avatar));
    }

    // ---------------------------------------------------------------- transcriptions

    static Integer toInt(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim().replace("\"", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Transcription transcription(String id) {
        Transcription t = transcriptions.get(toInt(id));
        if (t == null) throw detail(404, "Not found.");
        return t;
    }

    static boolean activeMember(Band b, String username) {
        String s = b.members.get(username);
        return ADMIN.equals(s) || MEMBER.equals(s);
    }

    static boolean canRead(Transcription t, User u) {
        if (t.isPublic || t.owner == u) return true;
        if (u != null && t.parent != null && transcriptions.get(t.parent).owner == u) return true; // a collaboration on my song
        return u != null && bands.values().stream().anyMatch(b -> activeMember(b, u.username)
                && b.songs.stream().anyMatch(s -> s.it == t));
    }

    static int voteScore(Transcription t) {
        return t.votes.values().stream().mapToInt(Integer::intValue).sum();
    }

    static int numVotes(Transcription t) {
        return (int) t.votes.values().stream().filter(v -> v != 0).count();
    }

    static int numComments(Transcription t) {
        return (int) comments.values().stream().filter(c -> c.it == t).count();
    }

    static Map<String, Object> itJson(Transcription t, User viewer) {
        Map<String, Object> sheet = obj("title", t.title, "artist", t.artist, "instrument", t.instrument,
                "instrument_setting", t.setting, "genre", t.genre, "keysig", t.keysig, "tempo", t.tempo,
                "timesig_beats", t.beats, "timesig_beat_value", t.beatValue, "midi_file", t.midiUrl,
                "sheet_music_file", null, "hid", t.hid, "sheet_music_source", t.source,
                "sheet_music_source_premium", t.premium, "views", t.views, "vote_score", voteScore(t),
                "num_votes", numVotes(t), "num_comments", numComments(t),
                "user_vote", viewer == null ? null : t.votes.getOrDefault(viewer.username, 0),
                "instrument_tuning", t.tuning, "capo", t.capo);
        return obj("id", t.id, "transcribed_sheet_music", sheet, "user", t.owner.username, "avatar", avatar(t.owner.avatar),
                "input_audio", t.audioUrl, "processing_finish_date", date(t.finished), "error", t.error,
                "is_public", t.isPublic, "is_hidden", t.hidden, "recording_duration_s", t.duration,
                "collaborators", t.collaborators, "parent", t.parent);
    }

    static Reply upload(Req q) {
        User me = auth(q);
        if (!subscriber(me)) throw fail(402, obj("errors", obj("general", "An active subscription is needed to transcribe recordings.")));
        Map<String, String> f = q.form;
        Map<String, Object> errors = new LinkedHashMap<>();
        for (String k : new String[]{"instrument", "instrument_setting", "genre", "title", "artist", "is_public"})
            if (f.get(k) == null || f.get(k).trim().isEmpty()) errors.put(k, "This field is required.");
        String pub = f.getOrDefault("is_public", "");
        if (!errors.containsKey("is_public") && !pub.equalsIgnoreCase("true") && !pub.equalsIgnoreCase("false"))
            errors.put("is_public", "Must be true or false.");
        Map<String, Integer> ints = new HashMap<>();
        for (String k : new String[]{"parent", "capo", "tempo", "timesig_beats", "timesig_beat_value", "quantization_level"}) {
            String v = f.get(k);
            if (v == null || v.isEmpty() || v.equals("null")) continue;
            Integer n = toInt(v);
            if (n == null) errors.put(k, "A whole number is required.");
            else ints.put(k, n);
        }
        Integer tempo = ints.get("tempo"), beats = ints.get("timesig_beats"), value = ints.get("timesig_beat_value");
        if (tempo != null && (tempo < 20 || tempo > 350)) errors.put("tempo", "Tempo must be 20 to 350 bpm.");
        if (beats != null && (beats < 1 || beats > 32)) errors.put("timesig_beats", "Beats must be 1 to 32.");
        if (!noteValue(value)) errors.put("timesig_beat_value", "Beat value must be 1, 2, 4, 8, 16 or 32.");
        Integer quantization = ints.get("quantization_level");
        if (!noteValue(quantization)) errors.put("quantization_level", "Quantization must be 1, 2, 4, 8, 16 or 32.");
        Integer parent = ints.get("parent");
        if (parent != null && (!transcriptions.containsKey(parent) || transcriptions.get(parent).hidden || !canRead(transcriptions.get(parent), me)))
            errors.put("parent", "Unknown transcription.");
        Part audio = q.files.get("audio_file");
        if (audio == null || audio.data.length == 0) errors.put("audio_file", "No audio file was submitted.");
        if (!errors.isEmpty()) throw fail(400, obj("errors", errors));
        Transcription t = new Transcription();
        t.id = ++itSeq;
        t.owner = me;
        t.instrument = f.get("instrument").trim().toLowerCase().replace(' ', '_');
        t.setting = f.get("instrument_setting").trim().toLowerCase().replace(' ', '_');
        t.genre = f.get("genre").trim();
        t.title = f.get("title").trim();
        t.artist = f.get("artist").trim();
        t.isPublic = pub.equalsIgnoreCase("true");
        t.parent = parent;
        t.tuning = f.get("tuning");
        t.capo = ints.get("capo");
        t.tempo = tempo;
        t.beats = beats;
        t.beatValue = value;
        t.quantization = quantization;
        t.keysig = f.get("keysig");
        t.uploaded = Instant.now();
        t.duration = audio.data.length / (320000 / 8.0);
        String path = "media/audio/" + t.id + ".mp3";
        media.put(path, new Media(audio.data, "audio/mpeg"));
        t.audioUrl = ROOT + path;
        transcriptions.put(t.id, t);
        return json(201, itJson(t, me));
    }

    // absent, or a note value of 1 to 32 (a power of two)
    static boolean noteValue(Integer v) {
        return v == null || (v >= 1 && v <= 32 && Integer.bitCount(v) == 1);
    }

    static Reply editTranscription(Req q, User me, Transcription t) {
        if (t.owner != me) throw detail(403, "You do not have permission to perform this action.");
        Map<String, String> f = q.form;
        for (String k : new String[]{"title", "artist", "genre"})
            if (f.containsKey(k) && f.get(k).trim().isEmpty()) throw fail(400, obj(k, Collections.singletonList("This field may not be blank.")));
        if (f.containsKey("title")) t.title = f.get("title").trim();
        if (f.containsKey("artist")) t.artist = f.get("artist").trim();
        if (f.containsKey("genre")) t.genre = f.get("genre").trim();
        String pub = f.get("is_public");
        if (pub != null) t.isPublic = Boolean.parseBoolean(pub);
        return ok(itJson(t, me));
    }

    static Reply transcriptionList(Req q) {
        User me = auth(q);
        List<Transcription> list;
        if (!"true".equalsIgnoreCase(q.query.get("community_list"))) {
            list = transcriptions.values().stream().filter(t -> t.owner == me && !t.hidden)
                    .sorted(Comparator.comparingInt((Transcription t) -> t.id).reversed()).collect(Collectors.toList());
            return ok(page(q, list, t -> itJson(t, me)));
        }
        String term = q.query.getOrDefault("search_term", "").trim().toLowerCase();
        String instrument = q.query.get("instrument"), genre = q.query.get("genre"), user = q.query.get("user");
        Integer days = toInt(q.query.get("days_back"));
        Instant since = days == null ? null : Instant.now().minusSeconds(days * 86400L);
        list = transcriptions.values().stream().filter(t -> t.isPublic && !t.hidden && t.finished != null)
                .filter(t -> term.isEmpty() || (t.title + "\n" + t.artist + "\n" + t.owner.username).toLowerCase().contains(term))
                .filter(t -> instrument == null || instrument.isEmpty() || t.instrument.replace('_', ' ').equalsIgnoreCase(instrument.replace('_', ' ')))
                .filter(t -> genre == null || genre.isEmpty() || t.genre.equalsIgnoreCase(genre))
                .filter(t -> user == null || user.isEmpty() || t.owner.username.equalsIgnoreCase(user))
                .filter(t -> since == null || t.finished.isAfter(since))
                .collect(Collectors.toList());
        String field = q.query.getOrDefault("sort_field", "date");
        Comparator<Transcription> c;
        if (field.equals("popularity")) {
            c = Comparator.comparingInt(FretServ::voteScore).thenComparingInt(FretServ::numVotes).thenComparingInt(t -> t.views);
        } else if (field.equals("heat")) {
            long now = Instant.now().toEpochMilli();
            c = Comparator.comparingDouble(t -> (voteScore(t) + t.views / 10.0)
                    / Math.pow((now - t.finished.toEpochMilli()) / 3600000.0 + 2, 1.5));
        } else {
            c = Comparator.comparing(t -> t.finished);
        }
        c = c.thenComparingInt(t -> t.id);
        list.sort("asc".equalsIgnoreCase(q.query.get("sort_direction")) ? c : c.reversed());
        return ok(page(q, list, t -> itJson(t, me)));
    }

    static <T> Map<String, Object> page(Req q, List<T> items, Function<T, Object> f) {
        Integer size = toInt(q.query.get("page_size")), page = toInt(q.query.get("page"));
        int n = size == null || size < 1 ? DEFAULT_PAGE_SIZE : Math.min(size, MAX_PAGE_SIZE);
        int p = page == null ? 1 : page;
        int pages = Math.max(1, (items.size() + n - 1) / n);
        if (p < 1 || p > pages) throw detail(404, "Invalid page.");
        List<Object> results = items.subList((p - 1) * n, Math.min(items.size(), p * n)).stream().map(f).collect(Collectors.toList());
        return obj("count", items.size(), "next", p < pages ? pageUrl(q, p + 1) : null,
                "previous", p > 1 ? pageUrl(q, p - 1) : null, "results", results);
    }

    static String pageUrl(Req q, int page) {
        Map<String, String> params = new LinkedHashMap<>(q.query);
        params.put("page", String.valueOf(page));
        return ROOT + q.rawPath.replaceFirst("^/+", "") + "?" + params.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    static Reply vote(Req q) {
        User me = auth(q);
        Transcription t = transcription(q.form.get("instrument_transcription"));
        Integer v = toInt(q.form.get("vote"));
        if (v == null || v < -1 || v > 1) throw fail(400, obj("vote", Collections.singletonList("Vote must be -1, 0 or 1.")));
        if (t.hidden || !canRead(t, me)) throw detail(404, "Not found.");
        t.votes.put(me.username, v);
        return ok(obj("instrument_transcription", t.id, "vote", v, "vote_score", voteScore(t), "num_votes", numVotes(t)));
    }

    static Map<String, Object> commentJson(Comment c) {
        return obj("id", c.id, "instrument_transcription", c.it.id, "user", publicUser(c.user), "comment", c.text, "date", date(c.date));
    }

    static Reply comment(Req q) {
        User me = auth(q);
        Transcription t = transcription(q.form.get("instrument_transcription"));
        String text = q.form.get("comment");
        if (text == null || text.trim().isEmpty()) throw fail(400, obj("comment", Collections.singletonList("This field may not be blank.")));
        if (t.hidden || !canRead(t, me)) throw detail(404, "Not found.");
        Comment c = new Comment();
        c.id = ++commentSeq;
        c.it = t;
        c.user = me;
        c.text = text.trim();
        comments.put(c.id, c);
        if (t.owner != me) {
            Notification n = notify(t.owner, 1, t);
            n.comment = c;
        }
        return json(201, commentJson(c));
    }

    static Reply comments(Req q) {
        Transcription t = transcription(q.query.get("instrument_transcription"));
        List<Comment> list = comments.values().stream().filter(c -> c.it == t)
                .sorted(Comparator.comparingInt((Comment c) -> c.id).reversed()).collect(Collectors.toList());
        return ok(page(q, list, FretServ::commentJson));
    }

    static Reply report(Req q) {
        User me = auth(q);
        String type = q.form.get("target_type"), reason = q.form.get("comment");
        Integer id = toInt(q.form.get("target_id"));
        boolean exists = "InstrumentTranscription".equals(type) ? transcriptions.containsKey(id)
                : "UserComment".equals(type) && comments.containsKey(id);
        if (!exists) throw fail(400, obj("target_id", Collections.singletonList("Unknown report target.")));
        if (reason == null || reason.trim().isEmpty()) throw fail(400, obj("comment", Collections.singletonList("This field may not be blank.")));
        Map<String, Object> r = obj("id", reports.size() + 1, "user", me.username, "target_id", id, "target_type", type,
                "comment", reason.trim(), "date", date(Instant.now()));
        reports.add(r);
        return json(201, r);
    }

    static Notification notify(User to, int type, Transcription it) {
        Notification n = new Notification();
        n.id = ++notificationSeq;
        n.to = to;
        n.type = type;
        n.it = it;
        notifications.add(n);
        return n;
    }

    static Reply notificationList(Req q) {
        User me = auth(q);
        List<Notification> list = notifications.stream().filter(n -> n.to == me)
                .sorted(Comparator.comparing((Notification n) -> n.date).thenComparingInt(n -> n.id).reversed())
                .collect(Collectors.toList());
        return ok(page(q, list, n -> obj("notification_type", n.type, "date", date(n.date),
                "comment", n.comment == null ? null : commentJson(n.comment), "it", itJson(n.it, me),
                "band", n.band == null ? null : bandJson(n.band, me.username), "user_added_username", n.adder)));
    }

    // ---------------------------------------------------------------- the transcription stand-in

    static void finishDue() {
        Instant now = Instant.now();
        for (Transcription t : transcriptions.values()) {
            Instant due = t.uploaded.plusMillis(FINISH_DELAY_MS);
            if (t.finished == null && t.error == null && !now.isBefore(due)) finish(t, due);
        }
    }

    static void finish(Transcription t, Instant when) {
        if (!mpegFrame(media.get("media/audio/" + t.id + ".mp3").data)) {
            t.error = 1; // the audio could not be read
            return;
        }
        List<String> chain = new ArrayList<>();
        for (Transcription c = t; c != null; c = c.parent == null ? null : transcriptions.get(c.parent))
            chain.add(0, c.owner.username);
        t.collaborators = String.join(", ", new LinkedHashSet<>(chain));
        String hid;
        do hid = token().substring(0, 16); while (hidUsed(hid));
        t.hid = hid;
        int tempo = t.tempo != null ? t.tempo : 120, beats = t.beats != null ? t.beats : 4, value = t.beatValue != null ? t.beatValue : 4;
        boolean guitar = t.instrument.equals("guitar");
        int[] strings = guitar ? guitarTuning(t.tuning) : new int[]{60}; // MIDI pitches, highest string first
        int program = PROGRAMS.getOrDefault(guitar || t.instrument.equals("brass") || t.instrument.equals("woodwind") ? t.setting : t.instrument,
                PROGRAMS.getOrDefault(t.instrument, guitar ? 25 : 0));
        int low = guitar ? 48 : strings[0];
        int[] pitches = melody(t, low, tempo, beats, value, value);
        t.source = tex(pitches, strings, program, tempo, beats, value, value, null);
        // premium: notes as short as the quantization level, in the scale of the key signature
        int note = t.quantization != null ? Math.max(value, t.quantization) : value;
        String key = t.keysig == null || pitchClass(t.keysig.trim()) < 0 ? null : t.keysig.trim();
        int tonic = key == null ? 0 : pitchClass(key);
        t.premium = tex(melody(t, low + tonic, tempo, beats, value, note), strings, program, tempo, beats, value, note, key);
        String path = "media/midi/" + hid + ".mid";
        media.put(path, new Media(midi(pitches, tempo, beats, value, program), "audio/midi"));
        t.midiUrl = ROOT + path;
        t.finished = when;
        if (t.parent != null) {
            Transcription parent = transcriptions.get(t.parent);
            if (parent != null && parent.owner != t.owner) notify(parent.owner, 2, t).date = when;
        }
    }

    static boolean hidUsed(String hid) {
        return transcriptions.values().stream().anyMatch(t -> hid.equals(t.hid));
    }

    // an MPEG audio frame header: 11 sync bits, then a version and a layer that are not reserved
    static boolean mpegFrame(byte[] audio) {
        for (int i = 0; i + 1 < audio.length; i++)
            if ((audio[i] & 0xFF) == 0xFF && (audio[i + 1] & 0xE0) == 0xE0 && (audio[i + 1] & 0x18) != 0x08 && (audio[i + 1] & 0x06) != 0)
                return true;
        return false;
    }

    // one major-scale melody note (MIDI pitch, from low) per note of the given value the recording lasts, in whole bars; -1 rests
    static int[] melody(Transcription t, int low, int tempo, int beats, int value, int note) {
        int perBar = beats * note / value;
        int count = (int) Math.max(1, Math.round(t.duration * tempo / 60.0 * note / 4.0));
        int bars = Math.min(32, (count + perBar - 1) / perBar);
        count = Math.min(count, bars * perBar);
        int[] scale = {0, 2, 4, 5, 7, 9, 11, 12};
        int[] pitches = new int[bars * perBar];
        int degree = Math.floorMod(t.hid.hashCode(), 5), step = 0;
        for (int i = 0; i < pitches.length; i++) {
            if (i >= count) {
                pitches[i] = -1;
                continue;
            }
            pitches[i] = low + scale[degree];
            int[] moves = {1, 1, -1, 2, -2, 1, -1, -1};
            degree = Math.max(0, Math.min(7, degree + moves[(step++ + t.id) % moves.length]));
        }
        return pitches;
    }

    // alphaTex of the melody as fret.string on the strings, notes of the given value, with the key signature when there is one
    static String tex(int[] pitches, int[] strings, int program, int tempo, int beats, int value, int note, String key) {
        StringBuilder tex = new StringBuilder("\\tempo " + tempo + " \\instrument " + program + " \\tuning");
        for (int s : strings) tex.append(' ').append(noteName(s));
        tex.append(" .\n\\ts ").append(beats).append(' ').append(value);
        if (key != null) tex.append(" \\ks ").append(key);
        tex.append(" :").append(note);
        int perBar = beats * note / value;
        for (int i = 0; i < pitches.length; i++) {
            if (i > 0 && i % perBar == 0) tex.append(" |\n");
            tex.append(' ');
            if (pitches[i] < 0) {
                tex.append('r');
                continue;
            }
            int best = 0;
            for (int s = 0; s < strings.length; s++) {
                int fret = pitches[i] - strings[s];
                int bestFret = pitches[i] - strings[best];
                if (fret >= 0 && (bestFret < 0 || fret < bestFret)) best = s;
            }
            tex.append(Math.max(0, pitches[i] - strings[best])).append('.').append(best + 1);
        }
        return tex.append(" |").toString();
    }

    static final String[] NOTES = {"c", "c#", "d", "d#", "e", "f", "f#", "g", "g#", "a", "a#", "b"};

    // scientific pitch names as alphaTex reads them, e.g. MIDI 64 = e4
    static String noteName(int midi) {
        return NOTES[midi % 12] + (midi / 12 - 1);
    }

    // "E A D G B E" style tunings (lowest string first, no octaves) to MIDI pitches, highest first
    static int[] guitarTuning(String tuning) {
        int[] standard = {64, 59, 55, 50, 45, 40};
        if (tuning == null) return standard;
        String[] tokens = tuning.trim().split("[\\s,\\-]+");
        if (tokens.length < 4 || tokens.length > 8) return standard;
        int[] pitches = new int[tokens.length];
        int previous = 34;
        for (int i = 0; i < tokens.length; i++) {
            int pc = pitchClass(tokens[i]);
            if (pc < 0) return standard;
            int p = previous + 1;
            while (p % 12 != pc) p++;
            pitches[tokens.length - 1 - i] = previous = p;
        }
        return pitches;
    }

    // the pitch class of a note name such as "F#" or "Bb" (C = 0); -1 for anything else
    static int pitchClass(String name) {
        Matcher m = Pattern.compile("([A-Ga-g])([#b]?)").matcher(name);
        if (!m.matches()) return -1;
        return Math.floorMod("C D EF G A B".indexOf(m.group(1).toUpperCase()) + (m.group(2).equals("#") ? 1 : m.group(2).equals("b") ? -1 : 0), 12);
    }

    static byte[] midi(int[] pitches, int tempo, int beats, int value, int program) {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        int us = 60000000 / tempo, len = 1920 / value, wait = 0;
        event(track, 0, 0xFF, 0x51, 3, us >> 16, us >> 8, us);
        event(track, 0, 0xFF, 0x58, 4, beats, Integer.numberOfTrailingZeros(value), 24, 8);
        event(track, 0, 0xC0, program);
        for (int p : pitches) {
            if (p < 0) {
                wait += len;
                continue;
            }
            event(track, wait, 0x90, p, 80);
            event(track, len, 0x80, p, 0);
            wait = 0;
        }
        event(track, wait, 0xFF, 0x2F, 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] t = track.toByteArray();
        for (int b : new int[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 480 >> 8, 480 & 0xFF, 'M', 'T', 'r', 'k',
                t.length >> 24, t.length >> 16, t.length >> 8, t.length}) out.write(b);
        out.write(t, 0, t.length);
        return out.toByteArray();
    }

    static void event(ByteArrayOutputStream o, int delta, int... bytes) {
        int buffer = delta & 0x7F;
        while ((delta >>= 7) > 0) buffer = (buffer << 8) | 0x80 | (delta & 0x7F);
        while (true) {
            o.write(buffer & 0xFF);
            if ((buffer & 0x80) == 0) break;
            buffer >>= 8;
        }
        for (int b : bytes) o.write(b & 0xFF);
    }

    static Reply midiPage(Req q, String hid) {
        Transcription t = transcriptions.values().stream().filter(x -> hid.equals(x.hid)).findFirst().orElse(null);
        if (t == null || t.hidden) return html(404, "Not found", "<p>No such transcription.</p>");
        if (!canRead(t, optAuth(q))) return html(403, "Private transcription", "<p>Only its owner can open it.</p>");
        return html(200, t.title, "<p>" + esc(t.artist) + " &middot; " + esc(t.collaborators) + "</p><p>"
                + esc(t.instrument) + " (" + esc(t.setting) + ")</p><p><a href=\"" + esc(t.midiUrl) + "\" download=\"" + esc(hid)
                + ".mid\">Download MIDI</a></p><p><a href=\"" + esc(t.audioUrl) + "\">Recording</a></p><pre>"
                + esc(t.source) + "</pre>");
    }

    static Reply sharePage(String id) {
        Transcription t = transcriptions.get(toInt(id));
        if (t == null || t.hidden || !t.isPublic) return html(404, "Not found", "<p>No such transcription.</p>");
        return html(200, t.title, "<p>" + esc(t.artist) + " &middot; shared by " + esc(t.owner.username)
                + "</p><audio controls src=\"" + esc(t.audioUrl) + "\"></audio>");
    }

    // ---------------------------------------------------------------- bands

    static Map<String, Object> bandJson(Band b, String username) {
        return obj("id", b.id, "name", b.name, "genre", b.genre, "pages", b.pages, "short_desc", b.shortDesc,
                "long_desc", b.longDesc, "location", b.location, "contact", b.contact, "status", b.members.get(username),
                "avatar", avatar(b.avatar));
    }

    static Map<String, Object> memberJson(Band b, String username) {
        return obj("user", publicUser(findUser(username)), "status", b.members.get(username));
    }

    static void setBandFields(Band b, Map<String, String> f, boolean create) {
        String name = f.get("name"), genre = f.get("genre"), shortDesc = f.get("short_desc");
        if ((create || name != null) && (name == null || name.trim().isEmpty() || name.trim().length() > 128))
            throw msg(400, "A band name of 1 to 128 characters is required.");
        if ((create || genre != null) && (genre == null || genre.trim().isEmpty())) throw msg(400, "A genre is required.");
        if ((create || shortDesc != null) && (shortDesc == null || shortDesc.trim().isEmpty()))
            throw msg(400, "A short description is required.");
        if (name != null) b.name = name.trim();
        if (genre != null) b.genre = genre.trim();
        if (shortDesc != null) b.shortDesc = shortDesc.trim();
        if (f.containsKey("long_desc")) b.longDesc = f.get("long_desc");
        if (f.containsKey("pages")) b.pages = f.get("pages");
        if (f.containsKey("contact")) b.contact = f.get("contact");
        if (f.containsKey("location")) b.location = f.get("location");
    }

    static Reply addBand(Req q) {
        User me = auth(q);
        Band b = new Band();
        setBandFields(b, q.form, true);
        b.id = ++bandSeq;
        b.members.put(me.username, ADMIN);
        bands.put(b.id, b);
        return json(201, bandJson(b, me.username));
    }

    static Reply editBand(Req q, User me, Band b) {
        if (!ADMIN.equals(b.members.get(me.username))) throw msg(403, "Only an admin of the band can edit it.");
        setBandFields(b, q.form, false);
        return ok(bandJson(b, me.username));
    }

    static Reply bandAvatar(Req q) {
        User me = auth(q);
        Band b = bands.get(toInt(q.form.get("band_id")));
        if (b == null) throw msg(404, "Band not found.");
        if (!ADMIN.equals(b.members.get(me.username))) throw msg(403, "Only an admin of the band can change its picture.");
        b.avatar = storeAvatar("bands", b.id, q.files.get("avatar_file"));
        return ok(avatar(b.avatar));
    }

    static Reply bandList(Req q) {
        User me = auth(q);
        User target = q.query.containsKey("username") ? findUser(q.query.get("username")) : me;
        User other = q.query.containsKey("username2") && !q.query.get("username2").isEmpty() ? findUser(q.query.get("username2")) : null;
        boolean otherGiven = q.query.containsKey("username2") && !q.query.get("username2").isEmpty();
        Set<String> statuses = new LinkedHashSet<>();
        for (String s : q.query.getOrDefault("status", "").split(",")) if (!s.trim().isEmpty()) statuses.add(s.trim());
        List<Band> list = new ArrayList<>();
        if (target != null && (!otherGiven || other != null))
            for (Band b : bands.values()) {
                String s = b.members.get(target.username);
                if (s != null && (statuses.isEmpty() || statuses.contains(s)) && (other == null || activeMember(b, other.username)))
                    list.add(b);
            }
        String name = target == null ? null : target.username;
        return ok(page(q, list, b -> bandJson(b, name)));
    }

    static Reply bandSongs(Req q, User me, Band b) {
        boolean member = activeMember(b, me.username);
        switch (q.method) {
            case "GET": {
                List<Transcription> list = new ArrayList<>();
                for (int i = b.songs.size() - 1; i >= 0; i--) {
                    Transcription t = b.songs.get(i).it;
                    if (!t.hidden && (member || canRead(t, me))) list.add(t);
                }
                return ok(page(q, list, t -> itJson(t, me)));
            }
            case "POST": {
                if (!member) throw msg(403, "Only members of " + b.name + " can add songs to it.");
                Transcription t = transcriptions.get(toInt(q.form.get("it_pk")));
                if (t == null || t.hidden || !canRead(t, me)) throw msg(404, "Transcription not found.");
                if (b.songs.stream().anyMatch(s -> s.it == t)) throw msg(400, "\"" + t.title + "\" is already in " + b.name + ".");
                Song s = new Song();
                s.it = t;
                s.addedBy = me;
                b.songs.add(s);
                for (Map.Entry<String, String> m : b.members.entrySet())
                    if (!m.getKey().equals(me.username) && activeMember(b, m.getKey())) {
                        Notification n = notify(findUser(m.getKey()), 3, t);
                        n.band = b;
                        n.adder = me.username;
                    }
                return ok(obj("msg", "Added \"" + t.title + "\" to " + b.name));
            }
            case "DELETE": {
                Integer id = toInt(q.query.get("it_pk"));
                Song s = b.songs.stream().filter(x -> id != null && x.it.id == id).findFirst().orElse(null);
                if (s == null) throw msg(404, "That song is not in " + b.name + ".");
                if (!ADMIN.equals(b.members.get(me.username)) && s.addedBy != me)
                    throw msg(403, "Only an admin or the member who added it can remove this song.");
                b.songs.remove(s);
                return ok(obj("msg", "Removed \"" + s.it.title + "\" from " + b.name));
            }
        }
        throw detail(405, "Method not allowed.");
    }

    static Reply bandMembers(Req q, User me, Band b) {
        if (q.method.equals("GET")) return ok(page(q, new ArrayList<>(b.members.keySet()), u -> memberJson(b, u)));
        if (!q.method.equals("POST")) throw detail(405, "Method not allowed.");
        if (!ADMIN.equals(b.members.get(me.username))) throw msg(403, "Only an admin of the band can invite members.");
        User u = findUser(q.form.get("username"));
        if (u == null) throw msg(400, "There is no user named " + q.form.get("username") + ".");
        if (b.members.containsKey(u.username)) throw msg(400, u.username + " is already in " + b.name + ".");
        b.members.put(u.username, PENDING);
        return json(201, memberJson(b, u.username));
    }

    static Reply bandMember(Req q, User me, Band b, String name) {
        User u = findUser(name);
        if (u == null || !b.members.containsKey(u.username)) throw msg(404, name + " is not in " + b.name + ".");
        String mine = b.members.get(me.username), theirs = b.members.get(u.username);
        switch (q.method) {
            case "GET":
                return ok(memberJson(b, u.username));
            case "PATCH": {
                String status = q.form.get("status");
                if (!ADMIN.equals(status) && !MEMBER.equals(status)) throw msg(400, "Status must be Admin or Member.");
                if (u == me) {
                    if (!PENDING.equals(theirs) || !MEMBER.equals(status)) throw msg(403, "You cannot change your own role.");
                } else {
                    if (!ADMIN.equals(mine)) throw msg(403, "Only an admin of the band can change roles.");
                    if (PENDING.equals(theirs)) throw msg(400, u.username + " has not accepted the invitation yet.");
                }
                b.members.put(u.username, status);
                return ok(memberJson(b, u.username));
            }
            case "DELETE": {
                if (u != me && !ADMIN.equals(mine)) throw msg(403, "Only an admin of the band can remove members.");
                boolean otherAdmin = b.members.entrySet().stream().anyMatch(e -> !e.getKey().equals(u.username) && ADMIN.equals(e.getValue()));
                boolean otherActive = b.members.keySet().stream().anyMatch(k -> !k.equals(u.username) && activeMember(b, k));
                if (ADMIN.equals(theirs) && !otherAdmin && otherActive)
                    throw msg(400, "Make another member an admin before leaving " + b.name + ".");
                b.members.remove(u.username);
                if (b.members.values().stream().noneMatch(s -> ADMIN.equals(s) || MEMBER.equals(s))) bands.remove(b.id);
                return ok(obj("msg", u.username + (u == me ? " left " : " was removed from ") + b.name));
            }
        }
        throw detail(405, "Method not allowed.");
    }
}

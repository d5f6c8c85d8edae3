/*
 * RoomXStubServer: a small in-memory stand-in for the RoomX server, written from the panel's own
 * clients (RoomXApiRepository, ProvisioningClient, SseClient, CommandClient, HeartbeatClient,
 * ScreenshotClient, UpdateClient, ApkInstaller): the paths, headers, bodies and status codes they
 * send and read, and nothing else. All state lives in memory; every answer is computed from that
 * state and the clock in Asia/Jakarta. Plain JDK 17, listens on 127.0.0.1 only.
 *
 * Start:  java stubs/RoomXStubServer.java [port]        (prints the panel's base URL .../api-v1)
 * In-process:  RoomXStubServer s = RoomXStubServer.start(port); s.baseUrl(); s.adminUrl(); s.stop();
 *
 * Seeded rooms: R-101 "Ruang 101" and R-102 "Ruang 102" (empty timetables).
 * Admin calls (the server's console; JSON bodies; <root> = http://127.0.0.1:PORT):
 *   GET    <root>/admin/devices                       devices: code, room, paired, online, revoked
 *   GET    <root>/admin/rooms                         rooms with their computed schedule
 *   POST   <root>/admin/claim {code, roomId}          assign a pairing code's device to a room
 *   PUT    <root>/admin/rooms/{id} {name,building,zone,capacity,type}      create/update -> config.changed
 *   PUT    <root>/admin/rooms/{id}/schedule {entries:[{start:"07:00",end:"08:30",title,teacher,
 *            kind:"class|exam|club",days:[1,2,3,4,5]}]}  (days 0=Sun..6=Sat; absent = every day)
 *                                                    -> timetable.changed
 *   POST   <root>/admin/rooms/{id}/bookings {start:"HH:MM"|ISO,end,label,status:"approved|pending"}
 *                                                    -> booking.created
 *   PUT    <root>/admin/bookings/{id} {status?,start?,end?,label?}  -> booking.decided (status) / booking.updated
 *   DELETE <root>/admin/bookings/{id}                -> booking.deleted
 *   PUT|DELETE <root>/admin/rooms/{id}/holiday {name,until}                 -> timetable.changed
 *   PUT|DELETE <root>/admin/rooms/{id}/event {name,endsAt,scope,opensHours} -> timetable.changed
 *   PUT|DELETE <root>/admin/rooms/{id}/alert {tier,title,message,expiresAt|minutes} -> alert.raised/cleared
 *              (title/message: "text" or {en,id}; default expiry 60 min)
 *   PUT|DELETE <root>/admin/rooms/{id}/moved {title,toRoomId,toRoomName,until}  -> timetable.changed
 *   PUT|DELETE <root>/admin/holiday | /admin/event | /admin/alert  (same bodies, every room, scope org)
 *   PUT    <root>/admin/faults/{id} {status:"open|ack|resolved"}   -> fault.updated
 *   POST   <root>/admin/devices/{id}/commands {type:"identify|message|refresh|reboot|screenshot",text}
 *                                                    -> command.issued
 *   POST   <root>/admin/devices/{id}/revoke          -> device.status {status:"revoked"}
 *   PUT    <root>/admin/devices/{id}/config {roomId?,branding,schoolHours,faultPhoto,bookingUrl,
 *            pollIntervalMs,locale,kioskPolicy:{locked,idleTimeoutMin,screenSchedule:{on,off,days}}}
 *                                                    -> config.changed (nested objects merge)
 *   PUT    <root>/admin/config {same settings}       defaults for every device -> config.changed
 *   PUT    <root>/admin/signage {roomId?, slides:[{tag,live,title,sub}]}   -> signage.updated
 *   POST   <root>/admin/update?versionCode=N  (body: the APK bytes, e.g. curl --data-binary @app.apk);
 *            the panel's update check then answers {versionCode, url: .../api-v1/updates/N.apk}
 *   GET    <root>/admin/heartbeats | faults | screenshots | acks     what the panel sent
 *   GET    <root>/admin/screenshots/{n} | /admin/photos/{n}          the stored JPEG
 */

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;

/**
 * Every request goes through handle, which parses it into a Req and passes the SSE route to events
 * and all other routes to admin or api; those two are synchronized on the server, so changes to
 * the shared state happen one request at a time. Each change calls emit, which gives an Ev the
 * next seq for each device with a token that the predicate picks, keeps the newest 2000 in log,
 * and offers it to that device's open stream queues. events drains its queue outside the lock,
 * first replaying logged events newer than Last-Event-ID. Schedules and notice expiry are worked
 * out from clock on each read.
 */
public class RoomXStubServer {
    static final ZoneId JKT = ZoneId.of("Asia/Jakarta");
    /** A device may send one category again only after this long (429 before). */
    public static volatile long faultCooldownMs = 10 * 60_000L;
    /** The server's clock: the system's, unless a test holds its own time of day (the panel follows serverTime). */
    public static volatile Clock clock = Clock.systemUTC();
    static final long CODE_TTL_MS = 15 * 60_000L;
    static final int SOON_MIN = 15, KEEPALIVE_S = 15;
    static final Set<String> COMMANDS = Set.of("identify", "message", "refresh", "reboot", "screenshot");
    static final Ev CLOSE = new Ev(-1, "", "", "");
    static final SecureRandom RND = new SecureRandom();

    static final class Room { String id; Map<String, Object> meta = new LinkedHashMap<>(); List<Map<String, Object>> entries = new ArrayList<>(); Map<String, Map<String, Object>> notices = new HashMap<>(); }
    static final class Device { String id, code, androidId, serial, roomId, token; long codeExpires, claimedAt; boolean revoked; Map<String, Object> config = new LinkedHashMap<>(); }
    static final class Booking { String id, roomId, label, status; long s, e; }
    record Ev(long id, String deviceId, String type, String data) {}
    record Slot(long s, long e, String title, String teacher, String kind, String bookingId, String bookingStatus, boolean occupies) {}

    final HttpServer http;
    final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "roomx-stub"); t.setDaemon(true); return t; });
    final String root;
    volatile boolean stopped;
    // ── state ──
    final Map<String, Room> rooms = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final List<Booking> bookings = new ArrayList<>();
    final List<Map<String, Object>> faults = new ArrayList<>(), commands = new ArrayList<>(), heartbeats = new ArrayList<>(), screenshots = new ArrayList<>();
    final Map<String, Map<String, Object>> orgNotices = new HashMap<>();
    final Map<String, Object> orgConfig = new LinkedHashMap<>();
    final Map<String, Object> orgSignage = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> roomSignage = new HashMap<>();
    final Map<Integer, byte[]> blobs = new HashMap<>();
    final List<Ev> log = new ArrayList<>();
    final Map<String, List<BlockingQueue<Ev>>> streams = new HashMap<>();
    byte[] apk; long apkVersion; long seq; int ids;

    /** Starts a stub on 127.0.0.1:port (0 = any free port). */
    public static RoomXStubServer start(int port) throws IOException { return new RoomXStubServer(port); }

    public static void main(String[] args) throws IOException {
        RoomXStubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("RoomX stub: base URL " + s.baseUrl() + "  admin " + s.adminUrl());
    }

    RoomXStubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        root = "http://127.0.0.1:" + http.getAddress().getPort();
        orgConfig.putAll(map("branding", map("theme", "navy", "primaryColor", "#1E3A8A"),
            "schoolHours", map("open", "07:00", "close", "17:00"), "faultPhoto", true, "bookingUrl", null,
            "pollIntervalMs", 30000, "locale", "id", "kioskPolicy", map("locked", false, "idleTimeoutMin", 30)));
        orgSignage.putAll(map("id", "sg-0", "slides", new ArrayList<>()));
        for (int n : new int[]{101, 102}) {
            Room r = new Room(); r.id = "R-" + n;
            r.meta.putAll(map("name", "Ruang " + n, "building", "Gedung A", "zone", "Lantai 1", "capacity", 32, "type", "kelas"));
            rooms.put(r.id, r);
        }
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** The panel's base URL (Config.API_BASE_URL), e.g. http://127.0.0.1:8787/api-v1. */
    public String baseUrl() { return root + "/api-v1"; }
    /** Root of the admin calls, e.g. http://127.0.0.1:8787/admin. */
    public String adminUrl() { return root + "/admin"; }
    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        stopped = true;
        synchronized (this) { streams.values().forEach(l -> l.forEach(q -> q.offer(CLOSE))); }
        http.stop(0);
        pool.shutdownNow();
    }

    // ───────────────────────── request plumbing ─────────────────────────

    static final class Resp {
        final int code; final String type; final byte[] body; String etag;
        Resp(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }
    static Resp json(int code, Object o) { return new Resp(code, "application/json; charset=utf-8", toJson(o).getBytes(StandardCharsets.UTF_8)); }
    static Resp empty(int code) { return new Resp(code, null, null); }
    static Resp err(int code, String msg) { return json(code, map("error", msg)); }

    final class Req {
        final HttpExchange x; final String method; final String[] seg; final Map<String, String> query = new HashMap<>();
        final byte[] body; final List<String> p = new ArrayList<>();
        Req(HttpExchange x) throws IOException {
            this.x = x; method = x.getRequestMethod();
            String raw = x.getRequestURI().getRawPath();
            seg = Arrays.stream(raw.split("/")).filter(s -> !s.isEmpty()).map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8)).toArray(String[]::new);
            String q = x.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) { int i = kv.indexOf('='); if (i > 0) query.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1))); }
            body = x.getRequestBody().readAllBytes();
        }
        /** Matches method and a pattern like "/api-v1/devices/x/config"; each * is captured into p. */
        boolean is(String m, String pattern) {
            if (!m.equals(method)) return false;
            String[] ps = pattern.substring(1).split("/");
            if (ps.length != seg.length) return false;
            p.clear();
            for (int i = 0; i < ps.length; i++) { if (ps[i].equals("*")) p.add(seg[i]); else if (!ps[i].equals(seg[i])) return false; }
            return true;
        }
        String p(int i) { return p.get(i); }
        @SuppressWarnings("unchecked") Map<String, Object> obj() {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            Object o = s.isEmpty() ? new LinkedHashMap<>() : parse(s);
            if (!(o instanceof Map)) throw new IllegalArgumentException("JSON object expected");
            return (Map<String, Object>) o;
        }
        String header(String h) { return x.getRequestHeaders().getFirst(h); }
    }
    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    void handle(HttpExchange x) {
        Resp r;
        try {
            Req q = new Req(x);
            if (q.is("GET", "/api-v1/devices/*/events")) { events(q); return; }
            r = q.seg.length > 0 && q.seg[0].equals("admin") ? admin(q) : api(q);
            if (r == null) r = err(404, "no route " + q.method + " " + x.getRequestURI().getPath());
        } catch (NoSuchElementException e) {
            r = err(404, String.valueOf(e.getMessage()));
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            r = err(400, String.valueOf(e.getMessage()));
        } catch (Exception e) {
            r = err(500, String.valueOf(e));
        }
        try {
            if (r.etag != null) x.getResponseHeaders().set("ETag", r.etag);
            if (r.type != null) x.getResponseHeaders().set("Content-Type", r.type);
            if (r.body == null || r.code == 204 || r.code == 304) x.sendResponseHeaders(r.code, -1);
            else { x.sendResponseHeaders(r.code, r.body.length); x.getResponseBody().write(r.body); }
        } catch (IOException ignored) {
        } finally { x.close(); }
    }

    /** The device whose id is in the path, when x-device-token is its current token; else null. */
    synchronized Device auth(Req q, String id) {
        Device d = devices.get(id);
        String tok = q.header("x-device-token");
        return d != null && !d.revoked && d.token != null && d.token.equals(tok) ? d : null;
    }

    // ───────────────────────── device API (/api-v1) ─────────────────────────

    synchronized Resp api(Req q) throws IOException {
        long nowMs = clock.millis();
        if (q.is("POST", "/api-v1/devices/initiate")) {
            Device d = new Device();
            d.id = "dev-" + hex(6); d.code = code(); d.codeExpires = nowMs + CODE_TTL_MS;
            d.androidId = str(q.obj(), "androidId");
            devices.put(d.id, d);
            return json(201, map("deviceId", d.id, "code", d.code));
        }
        if (q.is("POST", "/api-v1/devices/confirm")) {
            Map<String, Object> b = q.obj();
            Device d = devices.get(str(b, "deviceId"));
            if (d == null || d.revoked || d.code == null || !d.code.equalsIgnoreCase(String.valueOf(str(b, "code")))) return err(404, "unknown code");
            if (d.roomId != null) { d.code = null; d.token = hex(16); return json(200, map("deviceToken", d.token, "roomId", d.roomId)); }
            if (nowMs > d.codeExpires) { d.code = null; return err(404, "code expired"); }
            return json(202, map("status", "pending"));
        }
        if (q.is("POST", "/api-v1/devices/rejoin")) {
            Map<String, Object> b = q.obj();
            String a = str(b, "androidId"), s = str(b, "serial");
            Device d = devices.values().stream().filter(v -> !v.revoked && v.roomId != null && v.claimedAt > 0 && holds(v, a, s))
                .max(Comparator.comparingLong(v -> v.claimedAt)).orElse(null);
            if (d == null) return err(404, "unknown identifiers");
            if (!streams.getOrDefault(d.id, List.of()).isEmpty()) return json(409, map("status", "online"));
            d.token = hex(16); d.code = null;
            return json(200, map("deviceId", d.id, "deviceToken", d.token, "roomId", d.roomId));
        }
        if (q.is("GET", "/api-v1/schedule")) {
            Room r = rooms.get(q.query.get("roomId"));
            return r == null ? err(404, "unknown room") : scheduleResp(q, r);
        }
        if (q.is("GET", "/api-v1/signage")) {
            Map<String, Object> s = roomSignage.get(q.query.get("roomId"));
            return json(200, s != null ? s : orgSignage);
        }
        if (q.is("GET", "/api-v1/updates/*")) {
            // ApkInstaller fetches the url as given, without a device token.
            if (apk == null || !q.p(0).equals(apkVersion + ".apk")) return err(404, "no such build");
            return new Resp(200, "application/vnd.android.package-archive", apk);
        }
        if (q.seg.length < 3 || !q.seg[0].equals("api-v1") || !q.seg[1].equals("devices")) return null;
        String id = q.seg[2];
        boolean faultRoute = q.seg.length >= 4 && q.seg[3].equals("faults");
        Device d = auth(q, id);
        if (d == null) return err(faultRoute ? 403 : 401, "bad device token");
        Room room = d.roomId == null ? null : rooms.get(d.roomId);

        if (q.is("GET", "/api-v1/devices/*/config")) return json(200, config(d));
        if (q.is("PUT", "/api-v1/devices/*/identifiers")) {
            Map<String, Object> b = q.obj();
            String a = str(b, "androidId"), s = str(b, "serial");
            if (devices.values().stream().anyMatch(v -> v != d && !v.revoked && v.token != null && holds(v, a, s))) return err(409, "identifiers held by another device");
            d.androidId = a; d.serial = s;
            return empty(204);
        }
        if (q.is("GET", "/api-v1/devices/*/schedule")) return room == null ? err(404, "device has no room") : scheduleResp(q, room);
        if (q.is("GET", "/api-v1/devices/*/rooms/availability")) {
            List<Object> out = new ArrayList<>();
            for (Room r : rooms.values()) {
                Map<String, Object> sc = schedule(r), st = cast(sc.get("status"));
                out.add(map("roomId", r.id, "name", r.meta.get("name"), "buildingId", r.meta.get("building"), "floor", r.meta.get("zone"),
                    "capacity", r.meta.get("capacity"), "type", r.meta.get("type"), "state", st.get("state"), "minutesUntil", sc.get("minutesUntil")));
            }
            return json(200, map("rooms", out));
        }
        if (q.is("POST", "/api-v1/devices/*/faults/photo")) {
            int n = blob(filePart(q));
            return json(201, map("url", root + "/admin/photos/" + n));
        }
        if (q.is("POST", "/api-v1/devices/*/faults")) {
            if (room == null) return err(409, "device has no room");
            Map<String, Object> b = q.obj();
            String cat = str(b, "category"), key = str(b, "idempotencyKey");
            if (cat == null) throw new IllegalArgumentException("category required");
            for (Map<String, Object> f : faults)
                if (key != null && key.equals(f.get("idempotencyKey")) && d.id.equals(f.get("deviceId"))) return json(200, map("id", f.get("id")));
            for (Map<String, Object> f : faults)
                if (d.id.equals(f.get("deviceId")) && cat.equals(f.get("category")) && nowMs - (Long) f.get("createdAtMs") < faultCooldownMs)
                    return err(429, "category reported too recently");
            Map<String, Object> f = map("id", "f-" + (++ids), "deviceId", d.id, "roomId", room.id, "category", cat, "note", str(b, "note"),
                "photoUrl", str(b, "photoUrl"), "idempotencyKey", key, "status", "open", "createdAt", iso(nowMs), "createdAtMs", nowMs);
            faults.add(f);
            emit(v -> room.id.equals(v.roomId), "fault.created", map("id", f.get("id"), "roomId", room.id));
            return json(201, map("id", f.get("id")));
        }
        if (q.is("GET", "/api-v1/devices/*/commands")) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> c : commands)
                if (d.id.equals(c.get("deviceId")) && c.get("ackedAt") == null) out.add(map("id", c.get("id"), "type", c.get("type"), "payload", map("text", c.get("text"))));
            return json(200, map("commands", out));
        }
        if (q.is("POST", "/api-v1/devices/*/commands/*/ack")) {
            for (Map<String, Object> c : commands)
                if (d.id.equals(c.get("deviceId")) && q.p(1).equals(c.get("id")) && c.get("ackedAt") == null) {
                    c.put("ackedAt", iso(nowMs));
                    return json(200, map("id", c.get("id"), "ackedAt", c.get("ackedAt")));
                }
            return err(404, "unknown command");
        }
        if (q.is("POST", "/api-v1/devices/*/heartbeat")) {
            Map<String, Object> h = new LinkedHashMap<>(map("deviceId", d.id, "receivedAt", iso(nowMs)));
            h.putAll(q.obj());
            heartbeats.add(h);
            if (heartbeats.size() > 1000) heartbeats.remove(0);
            return json(200, map("ok", true, "serverTime", iso(nowMs)));
        }
        if (q.is("POST", "/api-v1/devices/*/screenshot")) {
            byte[] jpeg = filePart(q);
            int n = blob(jpeg);
            screenshots.add(map("n", n, "deviceId", d.id, "receivedAt", iso(nowMs), "bytes", jpeg.length, "url", root + "/admin/screenshots/" + n));
            return json(201, map("url", root + "/admin/screenshots/" + n));
        }
        if (q.is("GET", "/api-v1/devices/*/update")) {
            long cur = Long.parseLong(q.query.getOrDefault("versionCode", "0"));
            if (apk == null || apkVersion <= cur) return empty(204);
            return json(200, map("versionCode", apkVersion, "url", baseUrl() + "/updates/" + apkVersion + ".apk"));
        }
        return null;
    }

    static boolean holds(Device v, String a, String s) { return (a != null && a.equals(v.androidId)) || (s != null && s.equals(v.serial)); }

    Resp scheduleResp(Req q, Room r) {
        Map<String, Object> body = schedule(r);
        String etag = "\"" + Integer.toHexString(toJson(body).hashCode()) + "\"";
        Resp out;
        if (etag.equals(q.header("If-None-Match"))) out = empty(304);
        else { body.put("serverTime", iso(clock.millis())); out = json(200, body); }
        out.etag = etag;
        return out;
    }

    Map<String, Object> config(Device d) {
        Room r = d.roomId == null ? null : rooms.get(d.roomId);
        Map<String, Object> c = new LinkedHashMap<>(map("deviceId", d.id, "room", r == null ? null
            : map("id", r.id, "name", r.meta.get("name"), "building", r.meta.get("building"), "zone", r.meta.get("zone"), "capacity", r.meta.get("capacity"))));
        c.putAll(deepCopy(orgConfig));
        merge(c, d.config);
        return c;
    }

    // ───────────────────────── schedule, worked out from the clock ─────────────────────────

    /** The room's schedule now (without serverTime): status, minutesUntil, today[], busy[], notices, openFaults. */
    synchronized Map<String, Object> schedule(Room r) {
        ZonedDateTime now = ZonedDateTime.now(clock.withZone(JKT));
        long day0 = now.toLocalDate().atStartOfDay(JKT).toEpochSecond() / 60, nowM = now.toEpochSecond() / 60;
        int dow = now.getDayOfWeek().getValue() % 7;
        Map<String, Object> holiday = notice(r, "holiday");
        List<Slot> slots = new ArrayList<>();
        if (holiday == null) for (Map<String, Object> e : r.entries) {
            List<?> days = (List<?>) e.get("days");
            if (days != null && days.stream().noneMatch(x -> ((Number) x).intValue() == dow)) continue;
            slots.add(new Slot(day0 + hm(str(e, "start")), day0 + hm(str(e, "end")), str(e, "title"), str(e, "teacher"), str(e, "kind"), null, null, true));
        }
        slots.sort(Comparator.comparingLong(Slot::s));
        int timetable = slots.size();
        for (Booking b : bookings)
            if (b.roomId.equals(r.id) && !"rejected".equals(b.status) && !"cancelled".equals(b.status) && b.s < day0 + 1440 && b.e > day0)
                slots.add(new Slot(b.s, b.e, b.label, null, "booking", b.id, b.status, "approved".equals(b.status)));
        Slot cur = null; Long next = null;
        for (Slot s : slots) if (s.occupies()) {
            if (s.s() <= nowM && nowM < s.e()) { if (cur == null) cur = s; }
            else if (s.s() > nowM && (next == null || s.s() < next)) next = s.s();
        }
        Map<String, Object> status; Object until;
        if (cur != null) {
            status = map("state", "inuse", "current", map("kind", cur.kind(), "title", cur.title(), "teacher", cur.teacher(), "start", hhmm(cur.s()), "end", hhmm(cur.e())));
            until = cur.e() - nowM;
        } else {
            status = map("state", next != null && next - nowM <= SOON_MIN ? "soon" : "available");
            until = next == null ? null : next - nowM;
        }
        List<Object> today = new ArrayList<>(), busy = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            Slot s = slots.get(i);
            if (i < timetable) today.add(map("start", hhmm(s.s()), "end", hhmm(s.e()), "kind", s.kind(), "title", s.title(), "teacher", s.teacher(),
                "status", nowM >= s.e() ? "done" : nowM >= s.s() ? "current" : "upcoming"));
            busy.add(map("start", isoMin(s.s()), "end", isoMin(s.e()), "label", s.title(), "bookingId", s.bookingId(), "bookingStatus", s.bookingStatus()));
        }
        int open = 0; Object latest = null;
        for (Map<String, Object> f : faults) if (r.id.equals(f.get("roomId")) && !"resolved".equals(f.get("status"))) { open++; latest = f.get("status"); }
        return map("roomId", r.id, "status", status, "minutesUntil", until, "today", today, "busy", busy,
            "holiday", holiday, "event", notice(r, "event"), "alert", notice(r, "alert"), "moved", notice(r, "moved"),
            "openFaults", map("count", open, "latestStatus", latest));
    }

    static final Map<String, String> EXPIRY = Map.of("holiday", "until", "event", "endsAt", "alert", "expiresAt", "moved", "until");

    Map<String, Object> notice(Room r, String kind) {
        Map<String, Object> n = r.notices.containsKey(kind) ? r.notices.get(kind) : orgNotices.get(kind);
        if (n == null) return null;
        Instant end = instant(str(n, EXPIRY.get(kind)));
        return end != null && !end.isAfter(clock.instant()) ? null : n;
    }

    // ───────────────────────── events (SSE) ─────────────────────────

    synchronized void emit(Predicate<Device> to, String type, Map<String, Object> data) {
        for (Device d : devices.values()) {
            if (d.token == null || !to.test(d)) continue;
            Ev e = new Ev(++seq, d.id, type, toJson(data));
            log.add(e);
            if (log.size() > 2000) log.remove(0);
            streams.getOrDefault(d.id, List.of()).forEach(q -> q.offer(e));
        }
    }

    void events(Req q) throws IOException {
        HttpExchange x = q.x;
        String id = q.p(0);
        if (auth(q, id) == null) { x.sendResponseHeaders(401, -1); x.close(); return; }
        BlockingQueue<Ev> queue = new LinkedBlockingQueue<>();
        long last = -1;
        try { last = Long.parseLong(String.valueOf(q.header("Last-Event-ID")).trim()); } catch (NumberFormatException ignored) {}
        synchronized (this) {
            // Events missed since Last-Event-ID are sent again; a first connect gets only new ones.
            if (last >= 0) for (Ev e : log) if (e.deviceId().equals(id) && e.id() > last) queue.add(e);
            streams.computeIfAbsent(id, k -> new ArrayList<>()).add(queue);
        }
        x.getResponseHeaders().set("Content-Type", "text/event-stream");
        x.getResponseHeaders().set("Cache-Control", "no-cache");
        x.sendResponseHeaders(200, 0);
        OutputStream os = x.getResponseBody();
        try {
            os.write(": connected\n\n".getBytes(StandardCharsets.UTF_8)); os.flush();
            while (!stopped) {
                Ev e = queue.poll(KEEPALIVE_S, TimeUnit.SECONDS);
                if (e == CLOSE) break;
                String frame = e == null ? ": keep-alive\n\n" : "id: " + e.id() + "\nevent: " + e.type() + "\ndata: " + e.data() + "\n\n";
                os.write(frame.getBytes(StandardCharsets.UTF_8)); os.flush();
                if (e != null && e.type().equals("device.status") && e.data().contains("\"revoked\"")) break;
            }
        } catch (IOException | InterruptedException ignored) {
        } finally {
            synchronized (this) { streams.getOrDefault(id, new ArrayList<>()).remove(queue); if (streams.getOrDefault(id, List.of()).isEmpty()) streams.remove(id); }
            try { os.close(); } catch (IOException ignored) {}
            x.close();
        }
    }

    // ───────────────────────── admin console (/admin) ─────────────────────────

    synchronized Resp admin(Req q) throws IOException {
        long nowMs = clock.millis();
        if (q.is("GET", "/admin/devices")) {
            List<Object> out = new ArrayList<>();
            for (Device d : devices.values())
                out.add(map("deviceId", d.id, "code", d.code, "codeExpiresAt", d.code == null ? null : iso(d.codeExpires), "roomId", d.roomId,
                    "androidId", d.androidId, "serial", d.serial, "paired", d.token != null, "revoked", d.revoked, "online", streams.containsKey(d.id)));
            return json(200, map("devices", out));
        }
        if (q.is("GET", "/admin/rooms")) {
            List<Object> out = new ArrayList<>();
            for (Room r : rooms.values()) { Map<String, Object> m = map("id", r.id); m.putAll(r.meta); m.put("entries", r.entries); m.put("schedule", schedule(r)); out.add(m); }
            return json(200, map("rooms", out));
        }
        if (q.is("GET", "/admin/heartbeats")) return json(200, map("heartbeats", heartbeats));
        if (q.is("GET", "/admin/faults")) return json(200, map("faults", faults));
        if (q.is("GET", "/admin/screenshots")) return json(200, map("screenshots", screenshots));
        if (q.is("GET", "/admin/acks")) return json(200, map("acks", commands.stream().filter(c -> c.get("ackedAt") != null).toList()));
        if (q.is("GET", "/admin/screenshots/*") || q.is("GET", "/admin/photos/*")) {
            byte[] b = blobs.get(Integer.valueOf(q.p(0)));
            return b == null ? err(404, "no such image") : new Resp(200, "image/jpeg", b);
        }
        if (q.is("POST", "/admin/claim")) {
            Map<String, Object> b = q.obj();
            String code = str(b, "code"), roomId = str(b, "roomId");
            if (!rooms.containsKey(roomId)) return err(404, "unknown room " + roomId);
            for (Device d : devices.values())
                if (code != null && code.equalsIgnoreCase(d.code) && d.token == null && nowMs <= d.codeExpires) {
                    d.roomId = roomId; d.claimedAt = nowMs;
                    return json(200, map("deviceId", d.id, "roomId", roomId));
                }
            return err(404, "unknown or expired code");
        }
        if (q.is("PUT", "/admin/rooms/*")) {
            Room r = rooms.computeIfAbsent(q.p(0), k -> { Room n = new Room(); n.id = k; n.meta.put("name", k); return n; });
            Map<String, Object> b = q.obj();
            for (String k : List.of("name", "building", "zone", "capacity", "type")) if (b.containsKey(k)) r.meta.put(k, b.get(k));
            for (Device d : devices.values()) if (r.id.equals(d.roomId)) emit(v -> v == d, "config.changed", map("deviceId", d.id));
            return json(200, map("id", r.id, "meta", r.meta));
        }
        if (q.is("PUT", "/admin/rooms/*/schedule")) {
            Room r = room(q.p(0));
            List<Map<String, Object>> entries = new ArrayList<>();
            for (Object o : (List<?>) q.obj().getOrDefault("entries", List.of())) {
                Map<String, Object> e = cast(o);
                if (hm(str(e, "end")) <= hm(str(e, "start"))) throw new IllegalArgumentException("end must be after start");
                entries.add(map("start", str(e, "start"), "end", str(e, "end"), "title", e.getOrDefault("title", "Kelas"), "teacher", e.get("teacher"),
                    "kind", e.getOrDefault("kind", "class"), "days", e.get("days")));
            }
            r.entries = entries;
            emit(v -> r.id.equals(v.roomId), "timetable.changed", map("roomId", r.id));
            return json(200, map("roomId", r.id, "entries", entries));
        }
        if (q.is("POST", "/admin/rooms/*/bookings")) {
            Room r = room(q.p(0));
            Booking b = new Booking(); b.id = "bk-" + (++ids); b.roomId = r.id; b.status = "approved"; b.label = "Booking";
            booking(b, q.obj());
            bookings.add(b);
            emit(v -> r.id.equals(v.roomId), "booking.created", map("id", b.id, "roomId", r.id, "status", b.status));
            return json(201, map("id", b.id, "roomId", r.id, "status", b.status, "start", isoMin(b.s), "end", isoMin(b.e)));
        }
        if (q.is("PUT", "/admin/bookings/*") || q.is("DELETE", "/admin/bookings/*")) {
            Booking b = bookings.stream().filter(x -> x.id.equals(q.p(0))).findFirst().orElse(null);
            if (b == null) return err(404, "unknown booking");
            if (q.method.equals("DELETE")) {
                bookings.remove(b);
                emit(v -> b.roomId.equals(v.roomId), "booking.deleted", map("id", b.id, "roomId", b.roomId));
            } else {
                Map<String, Object> body = q.obj();
                booking(b, body);
                if (body.containsKey("status")) emit(v -> b.roomId.equals(v.roomId), "booking.decided", map("id", b.id, "status", b.status));
                else emit(v -> b.roomId.equals(v.roomId), "booking.updated", map("id", b.id, "roomId", b.roomId, "status", b.status));
            }
            return json(200, map("id", b.id, "status", b.status));
        }
        if ((q.is("PUT", "/admin/rooms/*/*") || q.is("DELETE", "/admin/rooms/*/*")) && EXPIRY.containsKey(q.p(1))) {
            Room r = room(q.p(0));
            return notice(q, q.p(1), r.notices, "room", r.id, v -> r.id.equals(v.roomId));
        }
        if ((q.is("PUT", "/admin/*") || q.is("DELETE", "/admin/*")) && EXPIRY.containsKey(q.p(0)) && !q.p(0).equals("moved"))
            return notice(q, q.p(0), orgNotices, "org", null, v -> true);
        if (q.is("PUT", "/admin/faults/*")) {
            Map<String, Object> f = faults.stream().filter(x -> q.p(0).equals(x.get("id"))).findFirst().orElse(null);
            if (f == null) return err(404, "unknown fault");
            f.put("status", Objects.requireNonNullElse(str(q.obj(), "status"), "ack"));
            emit(v -> f.get("roomId").equals(v.roomId), "fault.updated", map("id", f.get("id"), "roomId", f.get("roomId"), "status", f.get("status")));
            return json(200, f);
        }
        if (q.is("POST", "/admin/devices/*/commands")) {
            Device d = device(q.p(0));
            Map<String, Object> b = q.obj();
            String type = str(b, "type");
            if (!COMMANDS.contains(type)) throw new IllegalArgumentException("type must be one of " + COMMANDS);
            Map<String, Object> c = map("id", "cmd-" + (++ids), "deviceId", d.id, "type", type, "text", str(b, "text"), "createdAt", iso(nowMs), "ackedAt", null);
            commands.add(c);
            emit(v -> v == d, "command.issued", map("commandId", c.get("id"), "type", type, "payload", map("text", c.get("text"))));
            return json(201, c);
        }
        if (q.is("POST", "/admin/devices/*/revoke")) {
            Device d = device(q.p(0));
            emit(v -> v == d, "device.status", map("deviceId", d.id, "status", "revoked"));
            d.revoked = true;
            return json(200, map("deviceId", d.id, "revoked", true));
        }
        if (q.is("PUT", "/admin/devices/*/config")) {
            Device d = device(q.p(0));
            Map<String, Object> b = q.obj();
            if (b.containsKey("roomId")) { Object r = b.remove("roomId"); if (r != null) room((String) r); d.roomId = (String) r; }
            merge(d.config, b);
            emit(v -> v == d, "config.changed", map("deviceId", d.id));
            return json(200, config(d));
        }
        if (q.is("PUT", "/admin/config")) {
            merge(orgConfig, q.obj());
            for (Device d : devices.values()) emit(v -> v == d, "config.changed", map("deviceId", d.id));
            return json(200, orgConfig);
        }
        if (q.is("PUT", "/admin/signage")) {
            Map<String, Object> b = q.obj();
            String roomId = str(b, "roomId");
            Map<String, Object> feed = map("id", "sg-" + (++ids), "slides", b.getOrDefault("slides", List.of()));
            if (roomId == null) orgSignage.putAll(feed); else roomSignage.put(room(roomId).id, feed);
            emit(v -> roomId == null || roomId.equals(v.roomId), "signage.updated", map("id", feed.get("id")));
            return json(200, feed);
        }
        if (q.is("POST", "/admin/update")) {
            if (!q.query.containsKey("versionCode")) throw new IllegalArgumentException("?versionCode=N required");
            long vc = Long.parseLong(q.query.get("versionCode"));
            if (q.body.length == 0) throw new IllegalArgumentException("body must hold the APK bytes");
            apk = q.body; apkVersion = vc;
            return json(200, map("versionCode", vc, "bytes", apk.length));
        }
        return null;
    }

    /** PUT stores a holiday/event/alert/moved notice; DELETE clears it. */
    Resp notice(Req q, String kind, Map<String, Map<String, Object>> into, String scope, String roomId, Predicate<Device> to) {
        boolean alert = kind.equals("alert");
        if (q.method.equals("DELETE")) {
            into.remove(kind);
            if (alert) emit(to, "alert.cleared", map("scope", scope));
            else emit(to, "timetable.changed", map("roomId", roomId));
            return empty(204);
        }
        Map<String, Object> b = q.obj(), n;
        long nowMs = clock.millis();
        switch (kind) {
            case "holiday" -> n = map("name", b.getOrDefault("name", "Hari Libur"), "until", b.get("until"));
            case "event" -> n = map("name", b.getOrDefault("name", "Acara Sekolah"), "endsAt", b.get("endsAt"),
                "scope", b.getOrDefault("scope", scope), "opensHours", b.getOrDefault("opensHours", false));
            case "alert" -> {
                Object minutes = b.getOrDefault("minutes", 60);
                n = map("tier", b.getOrDefault("tier", "alert"), "title", lang(b.get("title"), "title"), "message", lang(b.get("message"), "message"),
                    "expiresAt", b.containsKey("expiresAt") ? b.get("expiresAt") : iso(nowMs + ((Number) minutes).longValue() * 60_000L), "scope", scope);
            }
            default -> {
                String toRoom = str(b, "toRoomId");
                if (toRoom == null) throw new IllegalArgumentException("toRoomId required");
                Room dest = rooms.get(toRoom);
                Object name = b.getOrDefault("toRoomName", dest == null ? toRoom : dest.meta.get("name"));
                n = map("title", b.getOrDefault("title", "Kelas pindah ke " + name), "toRoomId", toRoom, "toRoomName", name,
                    "until", b.getOrDefault("until", LocalDate.now(clock.withZone(JKT)).plusDays(1).atStartOfDay(JKT).toOffsetDateTime().toString()));
            }
        }
        into.put(kind, n);
        if (alert) emit(to, "alert.raised", map("scope", scope));
        else emit(to, "timetable.changed", map("roomId", roomId));
        return json(200, n);
    }

    static Map<String, Object> lang(Object v, String what) {
        if (v instanceof Map) return cast(v);
        if (v == null) throw new IllegalArgumentException(what + " required");
        return map("en", v.toString(), "id", v.toString());
    }

    void booking(Booking b, Map<String, Object> body) {
        if (body.containsKey("start")) b.s = when(str(body, "start"));
        if (body.containsKey("end")) b.e = when(str(body, "end"));
        if (body.containsKey("label")) b.label = str(body, "label");
        if (body.containsKey("status")) b.status = str(body, "status");
        if (b.e <= b.s) throw new IllegalArgumentException("start and end required, end after start");
    }

    Room room(String id) { Room r = rooms.get(id); if (r == null) throw new NoSuchElementException("unknown room " + id); return r; }
    Device device(String id) { Device d = devices.get(id); if (d == null) throw new NoSuchElementException("unknown device " + id); return d; }
    int blob(byte[] b) { int n = ++ids; blobs.put(n, b); return n; }

    /** The single file part of a multipart/form-data body. */
    static byte[] filePart(Req q) {
        String ct = String.valueOf(q.header("Content-Type"));
        int i = ct.indexOf("boundary=");
        if (i < 0) throw new IllegalArgumentException("multipart/form-data expected");
        byte[] end = ("\r\n--" + ct.substring(i + 9).replace("\"", "").trim()).getBytes(StandardCharsets.UTF_8);
        int start = indexOf(q.body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), 0);
        int stop = start < 0 ? -1 : indexOf(q.body, end, start + 4);
        if (stop < 0) throw new IllegalArgumentException("malformed multipart body");
        return Arrays.copyOfRange(q.body, start + 4, stop);
    }
    static int indexOf(byte[] a, byte[] pat, int from) {
        outer:
        for (int i = from; i <= a.length - pat.length; i++) { for (int j = 0; j < pat.length; j++) if (a[i + j] != pat[j]) continue outer; return i; }
        return -1;
    }

    // ───────────────────────── time helpers ─────────────────────────

    static String iso(long ms) { return Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.MILLIS).toString(); }
    static String isoMin(long epochMin) { return Instant.ofEpochSecond(epochMin * 60).atZone(JKT).toOffsetDateTime().toString(); }
    static String hhmm(long epochMin) { ZonedDateTime z = Instant.ofEpochSecond(epochMin * 60).atZone(JKT); return String.format("%02d:%02d", z.getHour(), z.getMinute()); }
    static int hm(String s) {
        if (s == null || !s.matches("\\d{1,2}:\\d{2}")) throw new IllegalArgumentException("time HH:MM expected, got " + s);
        String[] p = s.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }
    /** "HH:MM" today in Jakarta, or an ISO instant, as epoch minutes. */
    static long when(String s) {
        if (s != null && s.matches("\\d{1,2}:\\d{2}")) return LocalDate.now(clock.withZone(JKT)).atStartOfDay(JKT).toEpochSecond() / 60 + hm(s);
        Instant i = instant(s);
        if (i == null) throw new IllegalArgumentException("time HH:MM or ISO expected, got " + s);
        return i.getEpochSecond() / 60;
    }
    static Instant instant(String s) {
        if (s == null) return null;
        try { return OffsetDateTime.parse(s).toInstant(); } catch (Exception ignored) {}
        try { return Instant.parse(s); } catch (Exception ignored) {}
        try { return LocalDate.parse(s).plusDays(1).atStartOfDay(JKT).toInstant(); } catch (Exception ignored) {}
        return null;
    }
    static String hex(int bytes) { byte[] b = new byte[bytes]; RND.nextBytes(b); StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x)); return s.toString(); }
    String code() {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < 6; i++) s.append(abc.charAt(RND.nextInt(abc.length())));
            if (devices.values().stream().noneMatch(d -> s.toString().equals(d.code))) return s.toString();
        }
    }

    // ───────────────────────── tiny JSON ─────────────────────────

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
    @SuppressWarnings("unchecked") static Map<String, Object> cast(Object o) {
        if (!(o instanceof Map)) throw new IllegalArgumentException("JSON object expected");
        return (Map<String, Object>) o;
    }
    static String str(Map<String, Object> m, String k) { Object v = m.get(k); return v == null ? null : v.toString().trim().isEmpty() ? null : v.toString(); }
    static void merge(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> e : from.entrySet())
            if (e.getValue() instanceof Map && into.get(e.getKey()) instanceof Map) merge(cast(into.get(e.getKey())), cast(e.getValue()));
            else into.put(e.getKey(), deepCopy(e.getValue()));
    }
    @SuppressWarnings("unchecked") static <T> T deepCopy(T o) { return o == null ? null : (T) parse(toJson(o)); }

    static String toJson(Object o) { StringBuilder b = new StringBuilder(); write(b, o); return b.toString(); }
    static void write(StringBuilder b, Object o) {
        if (o == null) b.append("null");
        else if (o instanceof Number || o instanceof Boolean) b.append(o);
        else if (o instanceof Map<?, ?> m) {
            b.append('{'); boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) { if (!first) b.append(','); first = false; write(b, String.valueOf(e.getKey())); b.append(':'); write(b, e.getValue()); }
            b.append('}');
        } else if (o instanceof Collection<?> c) {
            b.append('['); boolean first = true;
            for (Object v : c) { if (!first) b.append(','); first = false; write(b, v); }
            b.append(']');
        } else {
            b.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c == '\r') b.append("\\r");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }

    static Object parse(String s) {
        int[] i = {0};
        Object v = value(s, i);
        ws(s, i);
        if (i[0] != s.length()) throw new IllegalArgumentException("trailing characters in JSON");
        return v;
    }
    static void ws(String s, int[] i) { while (i[0] < s.length() && Character.isWhitespace(s.charAt(i[0]))) i[0]++; }
    static Object value(String s, int[] i) {
        ws(s, i);
        if (i[0] >= s.length()) throw new IllegalArgumentException("unexpected end of JSON");
        char c = s.charAt(i[0]);
        if (c == '{') {
            i[0]++; Map<String, Object> m = new LinkedHashMap<>(); ws(s, i);
            if (s.charAt(i[0]) == '}') { i[0]++; return m; }
            while (true) {
                ws(s, i); String k = string(s, i); ws(s, i);
                if (s.charAt(i[0]++) != ':') throw new IllegalArgumentException("':' expected in JSON");
                m.put(k, value(s, i)); ws(s, i);
                char d = s.charAt(i[0]++);
                if (d == '}') return m;
                if (d != ',') throw new IllegalArgumentException("',' expected in JSON");
            }
        }
        if (c == '[') {
            i[0]++; List<Object> l = new ArrayList<>(); ws(s, i);
            if (s.charAt(i[0]) == ']') { i[0]++; return l; }
            while (true) {
                l.add(value(s, i)); ws(s, i);
                char d = s.charAt(i[0]++);
                if (d == ']') return l;
                if (d != ',') throw new IllegalArgumentException("',' expected in JSON");
            }
        }
        if (c == '"') return string(s, i);
        for (String w : new String[]{"true", "false", "null"})
            if (s.startsWith(w, i[0])) { i[0] += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
        int st = i[0];
        while (i[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(i[0])) >= 0) i[0]++;
        String num = s.substring(st, i[0]);
        if (num.isEmpty()) throw new IllegalArgumentException("bad JSON at " + st);
        return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
    }
    static String string(String s, int[] i) {
        if (s.charAt(i[0]++) != '"') throw new IllegalArgumentException("string expected in JSON");
        StringBuilder b = new StringBuilder();
        while (true) {
            char c = s.charAt(i[0]++);
            if (c == '"') return b.toString();
            if (c != '\\') { b.append(c); continue; }
            char e = s.charAt(i[0]++);
            switch (e) {
                case 'n' -> b.append('\n'); case 't' -> b.append('\t'); case 'r' -> b.append('\r');
                case 'b' -> b.append('\b'); case 'f' -> b.append('\f');
                case 'u' -> { b.append((char) Integer.parseInt(s.substring(i[0], i[0] + 4), 16)); i[0] += 4; }
                default -> b.append(e);
            }
        }
    }
}

/*
 * Stand-in for the servers the app talks to, as one small HTTP server on 127.0.0.1 at a free port
 * (the JDK's com.sun.net.httpserver), written from the callers in Prevision.java, Api.java and
 * Updater.java:
 * - the store backend under /api: a stand-in Feishu sign-in page, login and store pick, token
 *   refresh by the refresh_token cookie, and the list of active receptions that a run or a test
 *   changes (the tablet starting and ending a reception);
 * - the reception API: badge status reports, transcription and review, each answer computed from
 *   the request (the audio or the transcript it got), never a fixed reply;
 * - the update server: the newest release a run offers, and its APK.
 * start() points the app at it through the system properties that Api.BASE and Prevision.API read.
 * Tokens it did not issue get 401; fail() makes an endpoint answer 429 or 503 with Retry-After.
 */
package cn.ellevik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {
    /** A staff account of the stand-in Feishu: its id, name and the stores it works in ({id, name}). */
    public static final class Staff {
        final String staffId, name;
        final String[][] stores;
        Staff(String staffId, String name, String[]... stores) {
            this.staffId = staffId;
            this.name = name;
            this.stores = stores;
        }
    }

    /** One account with two stores (so login asks for one) and one with a single store. */
    public static final Staff WANG = new Staff("S1001", "王小禾",
            new String[]{"M01", "国贸店"}, new String[]{"M02", "三里屯店"});
    public static final Staff LI = new Staff("S1002", "李青", new String[]{"M01", "国贸店"});
    static final long TOKEN_MS = 7L * 24 * 3600 * 1000;

    private static Backend instance;

    public final String base;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String[]> states = new HashMap<>();     // state → {redirectUri}
    private final Map<String, Object[]> codes = new HashMap<>();      // code → {state, Staff}
    private final Map<String, Staff> tickets = new HashMap<>();
    private final Map<String, Object[]> tokens = new HashMap<>();     // access → {Staff, store, expiresAt}
    private final Map<String, Object[]> refreshes = new HashMap<>();  // refresh → {Staff, store}
    private final Map<String, int[]> faults = new HashMap<>();        // path → {status, retryAfter, times}
    private final Map<String, JSONObject> receptions = new LinkedHashMap<>();
    /** What the app reported and asked, newest last, for a run to look at. */
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    public final List<String> transcribed = new CopyOnWriteArrayList<>();
    public final List<String> reviewed = new CopyOnWriteArrayList<>();
    public volatile int refreshed;
    /** A slow link: the update server pauses this many ms after each 64 KB of the APK. */
    public volatile int apkPauseMs;
    private volatile JSONObject release;
    private volatile byte[] apk = new byte[0];

    /** The one server of this run; the first call starts it and points the app at it. */
    public static synchronized Backend start() {
        if (instance == null) {
            try {
                instance = new Backend();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("reception.base", instance.base);
            System.setProperty("prevision.api", instance.base + "/api");
        }
        return instance;
    }

    private Backend() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", x -> {
            try {
                if (!apk(x)) handle(x);
            } catch (Exception e) {
                send(x, 500, "{\"code\":500,\"msg\":\"" + e + "\"}");
            } finally {
                x.close();
            }
        });
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Forgets every session, reception, fault, report and release, as a fresh server would. */
    public synchronized void reset() {
        states.clear();
        codes.clear();
        tickets.clear();
        tokens.clear();
        refreshes.clear();
        faults.clear();
        receptions.clear();
        reports.clear();
        transcribed.clear();
        reviewed.clear();
        refreshed = 0;
        apkPauseMs = 0;
        release = null;
    }

    // —— what a run or a test does on the other side ——

    /** The tablet starts a reception for a staff member; returns its receptionId. */
    public synchronized String begin(Staff staff, String customer) {
        String id = "R" + (1000 + receptions.size() + random.nextInt(9000));
        try {
            receptions.put(id, new JSONObject().put("receptionId", id).put("memberId", "C" + id)
                    .put("appointmentId", JSONObject.NULL).put("name", customer)
                    .put("staffId", staff.staffId).put("startedAt", now()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return id;
    }

    /** The tablet ends a reception. */
    public synchronized void end(String receptionId) {
        receptions.remove(receptionId);
    }

    /** The backend stops accepting every access token it issued. */
    public synchronized void revokeTokens() {
        tokens.clear();
    }

    /** The next {@code times} requests to path get {@code status} with Retry-After seconds. */
    public synchronized void fail(String path, int status, int retryAfter, int times) {
        faults.put(path, new int[]{status, retryAfter, times});
    }

    /** Offers a release on the update server. */
    public synchronized void offer(long versionCode, String versionName, String notes, byte[] file) {
        apk = file;
        try {
            release = new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                    .put("notes", notes).put("size", file.length)
                    .put("url", base + "/reception/app/" + versionCode + ".apk");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The stand-in Feishu page: the staff member approves, and the page sends the browser back to
     * the app's callback with a code for the state it was opened with.
     */
    public synchronized String approve(String authorizeUrl, Staff staff) {
        String state = query(authorizeUrl.substring(authorizeUrl.indexOf('?') + 1)).get("state");
        String[] s = states.get(state);
        if (s == null) throw new IllegalArgumentException("unknown state " + state);
        String code = token(12);
        codes.put(code, new Object[]{state, staff});
        return s[0] + "?code=" + code + "&state=" + state;
    }

    // —— HTTP ——

    private synchronized void handle(HttpExchange x) throws IOException, JSONException {
        String path = x.getRequestURI().getPath();
        int[] fault = faults.get(path);
        if (fault != null && fault[2]-- > 0) {
            x.getResponseHeaders().add("Retry-After", String.valueOf(fault[1]));
            send(x, fault[0], "{\"code\":" + fault[0] + ",\"msg\":\"busy\"}");
            return;
        }
        JSONObject body = "POST".equals(x.getRequestMethod()) ? new JSONObject(text(x.getRequestBody())) : null;
        switch (path) {
            case "/api/auth/feishu/authorize-url": {
                String redirect = query(x.getRequestURI().getRawQuery()).get("redirectUri");
                String state = token(8);
                states.put(state, new String[]{redirect});
                ok(x, new JSONObject().put("url", base + "/feishu/authorize?state=" + state
                        + "&redirect_uri=" + URLEncoder.encode(redirect, "UTF-8")));
                return;
            }
            case "/api/auth/feishu/login": {
                Object[] c = codes.remove(body.optString("code"));
                String[] s = c == null ? null : states.get((String) c[0]);
                if (s == null || !c[0].equals(body.optString("state"))
                        || !s[0].equals(body.optString("redirectUri"))) {
                    send(x, 400, "{\"code\":400,\"msg\":\"飞书授权已失效，请重新登录\"}");
                    return;
                }
                Staff staff = (Staff) c[1];
                if (staff.stores.length > 1) {
                    String ticket = token(10);
                    tickets.put(ticket, staff);
                    JSONArray stores = new JSONArray();
                    for (String[] st : staff.stores) stores.put(new JSONObject().put("id", st[0]).put("name", st[1]));
                    ok(x, new JSONObject().put("needStore", true).put("ticket", ticket).put("stores", stores));
                } else {
                    session(x, staff, staff.stores[0]);
                }
                return;
            }
            case "/api/auth/feishu/pick-store": {
                Staff staff = tickets.remove(body.optString("ticket"));
                String[] store = null;
                if (staff != null) for (String[] st : staff.stores) if (st[0].equals(body.optString("storeId"))) store = st;
                if (store == null) {
                    send(x, 400, "{\"code\":400,\"msg\":\"门店选择已失效\"}");
                    return;
                }
                session(x, staff, store);
                return;
            }
            case "/api/auth/refresh-token": {
                String cookie = x.getRequestHeaders().getFirst("Cookie");
                Object[] r = cookie == null ? null
                        : refreshes.remove(URLDecoder.decode(cookie.replaceFirst("^refresh_token=", ""), "UTF-8"));
                if (r == null) {
                    send(x, 401, "{\"code\":401,\"msg\":\"请重新登录\"}");
                    return;
                }
                refreshed++;
                session(x, (Staff) r[0], (String[]) r[1]);
                return;
            }
            case "/api/appointment/manage/reception/active": {
                Object[] t = caller(x);
                if (t == null) return;
                JSONArray list = new JSONArray();
                for (JSONObject r : receptions.values()) {
                    list.put(new JSONObject(r.toString()).put("mine", r.optString("staffId").equals(((Staff) t[0]).staffId)));
                }
                send(x, 200, new JSONObject().put("code", 200).put("data", list).toString());
                return;
            }
            case "/reception/badge/status":
                if (caller(x) == null) return;
                reports.add(body.put("at", System.currentTimeMillis()));
                send(x, 200, "{}");
                return;
            case "/reception/transcribe": {
                if (caller(x) == null) return;
                String text = transcribe(Base64.getDecoder().decode(body.optString("content")));
                transcribed.add(text);
                send(x, 200, new JSONObject().put("text", text).toString());
                return;
            }
            case "/reception/review":
                if (caller(x) == null) return;
                reviewed.add(body.optString("content"));
                send(x, 200, new JSONObject().put("review", review(body.optString("content"))).toString());
                return;
            case "/reception/app/latest":
                send(x, 200, release == null ? "{\"versionCode\":0}" : release.toString());
                return;
            default:
                send(x, 404, "{\"code\":404,\"msg\":\"not found\"}");
        }
    }

    /** Serves the offered APK, outside the lock, so a slow download holds up no other request. */
    private boolean apk(HttpExchange x) throws IOException {
        JSONObject r = release;
        byte[] file = apk;
        if (r == null || !x.getRequestURI().getPath().equals("/reception/app/" + r.optLong("versionCode") + ".apk")) {
            return false;
        }
        x.sendResponseHeaders(200, file.length);
        try (OutputStream out = x.getResponseBody()) {
            for (int at = 0; at < file.length; at += 65536) {
                out.write(file, at, Math.min(65536, file.length - at));
                out.flush();
                if (apkPauseMs > 0) Thread.sleep(apkPauseMs);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    /** The token's holder, or null after answering 401 for a token this server did not issue. */
    private Object[] caller(HttpExchange x) throws IOException {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        Object[] t = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
        if (t != null && (long) t[2] > System.currentTimeMillis()) return t;
        send(x, 401, "{\"code\":401,\"msg\":\"登录已失效\"}");
        return null;
    }

    private void session(HttpExchange x, Staff staff, String[] store) throws IOException, JSONException {
        long expires = System.currentTimeMillis() + TOKEN_MS;
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(new JSONObject()
                .put("sub", staff.staffId).put("store", store[0]).put("exp", expires / 1000)
                .put("jti", token(6)).toString().getBytes(StandardCharsets.UTF_8));
        String access = "eyJhbGciOiJIUzI1NiJ9." + payload + "." + token(16);
        String refresh = token(16);
        tokens.put(access, new Object[]{staff, store, expires});
        refreshes.put(refresh, new Object[]{staff, store});
        x.getResponseHeaders().add("Set-Cookie", "refresh_token=" + refresh + "; Path=/; HttpOnly");
        ok(x, new JSONObject().put("accessToken", access).put("expiresIn", TOKEN_MS)
                .put("userInfo", new JSONObject().put("staffId", staff.staffId).put("username", staff.name)
                        .put("userId", "U" + staff.staffId.substring(1)).put("storeId", store[0]).put("storeName", store[1])));
    }

    // —— transcription and review stand-ins ——

    /**
     * One line per voiced span of the WAV it got (100 ms frames over RMS 400), speakers taking
     * turns, each line telling the span's length and loudness; 【无语音】 when nothing is voiced.
     */
    static String transcribe(byte[] wav) {
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int frames = (wav.length - 44) / 3200;
        StringBuilder out = new StringBuilder();
        int start = -1, turn = 0;
        double peak = 0;
        for (int f = 0; f <= frames; f++) {
            double rms = 0;
            if (f < frames) {
                double sum = 0;
                for (int i = 0; i < 1600; i++) {
                    double v = b.getShort(44 + (f * 1600 + i) * 2);
                    sum += v * v;
                }
                rms = Math.sqrt(sum / 1600);
            }
            if (rms > 400) {
                if (start < 0) start = f;
                peak = Math.max(peak, rms);
            } else if (start >= 0) {
                out.append(turn++ % 2 == 0 ? "【店员】" : "【顾客】")
                        .append(String.format("说了 %.1f 秒，音量 %.0f dB", (f - start) / 10.0,
                                20 * Math.log10(peak / 32768)))
                        .append('\n');
                start = -1;
                peak = 0;
            }
        }
        return out.length() == 0 ? "【无语音】" : out.toString();
    }

    /** A review built from the transcript's lines, stamps and length, in the shape DetailActivity reads. */
    static JSONObject review(String transcript) throws JSONException {
        List<String[]> lines = new ArrayList<>();   // {stamp, speaker line}
        int staff = 0, customer = 0;
        for (String line : transcript.split("\n")) {
            if (line.trim().isEmpty()) continue;
            String stamp = line.length() >= 5 ? line.substring(0, 5) : "00:00";
            String rest = line.length() > 5 ? line.substring(5).trim() : line;
            lines.add(new String[]{stamp, rest});
            if (rest.startsWith("【顾客")) customer++; else staff++;
        }
        int n = lines.size();
        String last = n == 0 ? "00:00" : lines.get(n - 1)[0];
        int score = Math.min(96, 55 + n * 4 + Math.min(staff, customer) * 3);
        String outcome = n >= 8 ? "已成交" : n >= 3 ? "待跟进" : "未成交";
        String[] names = {"开场接待", "需求挖掘", "产品介绍", "异议处理", "促成交易", "服务礼仪", "后续跟进"};
        JSONArray dims = new JSONArray();
        for (int i = 0; i < names.length; i++) {
            dims.put(new JSONObject().put("name", names[i]).put("score", Math.min(5, (n + i) % 6))
                    .put("comment", names[i] + "：本场共 " + n + " 句，顾客 " + customer + " 句"));
        }
        JSONObject review = new JSONObject()
                .put("title", "接待 " + n + " 句对话 · 至 " + last)
                .put("outcome", outcome).put("score", score)
                .put("overview", "这场接待到 " + last + " 结束，店员说了 " + staff + " 句，顾客说了 "
                        + customer + " 句。")
                .put("customer", new JSONObject()
                        .put("needs", new JSONArray().put("顾客发言 " + customer + " 次"))
                        .put("concerns", new JSONArray()).put("budget", customer > 2 ? "待确认" : "")
                        .put("products", new JSONArray()))
                .put("dimensions", dims)
                .put("highlights", new JSONArray())
                .put("improvements", new JSONArray())
                .put("followups", new JSONArray());
        if (n > 0) {
            String[] first = lines.get(0), end = lines.get(n - 1);
            review.getJSONArray("highlights").put(new JSONObject().put("point", "开口及时")
                    .put("quote", first[1]).put("time", first[0]));
            review.getJSONArray("improvements").put(new JSONObject().put("issue", "收尾可以更主动")
                    .put("quote", end[1]).put("time", end[0]).put("suggestion", "您看今天先帮您把这款留下来？"));
            review.getJSONArray("followups").put(new JSONObject()
                    .put("task", "已成交".equals(outcome) ? "回访使用体验" : "再约顾客到店")
                    .put("due", "三天内").put("quote", end[1]));
        }
        return review;
    }

    // —— helpers ——

    private static void ok(HttpExchange x, JSONObject data) throws IOException, JSONException {
        send(x, 200, new JSONObject().put("code", 200).put("data", data).toString());
    }

    private static void send(HttpExchange x, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, b.length);
        try (OutputStream out = x.getResponseBody()) { out.write(b); }
    }

    private static String text(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        if (q != null) for (String kv : q.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA)
                .format(new java.util.Date(System.currentTimeMillis()));
    }
}

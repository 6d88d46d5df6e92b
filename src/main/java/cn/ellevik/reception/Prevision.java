/*
 * Wraps the store backend's JSON API for Feishu sign-in, store selection, token refresh and
 * listing the caller's active receptions. Every public method sends its request through call,
 * which returns the raw status, headers and body. parse turns the HTTP status and the body's code
 * into either the JSON object or one of Api's exceptions, and data also requires a "data" object.
 * session builds a Session from a login-style payload plus the refresh_token Set-Cookie. login may
 * throw NeedStore instead; its ticket is later passed to pickStore.
 */
package cn.ellevik.reception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prevision 门店后端接入层。
 *
 * 负责飞书登录、选择门店、刷新令牌以及查询当前账号进行中的接待。
 */
final class Prevision {
    static final String ENV_NAME = "测试服";
    /** The system property prevision.api points the app at another backend. */
    static final String API = System.getProperty("prevision.api",
            "https://backend-test.store.example/prevision-glasses-service/api");
    static final String CALLBACK = "https://shop-test.store.example/login/feishu/callback";

    private Prevision() {}

    /** 向门店后端取得飞书授权地址。 */
    static String authorizeUrl() throws IOException {
        // The callback goes in a query parameter, so it is URL-encoded. An empty url in a
        // successful response is still treated as fatal.
        Res r = call("GET", "/auth/feishu/authorize-url?redirectUri=" +
                URLEncoder.encode(CALLBACK, "UTF-8"), null, null, null);
        String url = data(r).optString("url");
        if (url.isEmpty()) throw new Api.Fatal("门店系统没有返回飞书登录地址");
        return url;
    }

    static Session login(String code, String state) throws IOException {
        JSONObject b = new JSONObject();
        // JSONException is rewrapped so callers only ever handle IOException subtypes.
        try { b.put("code", code).put("state", state).put("redirectUri", CALLBACK); }
        catch (JSONException e) { throw new Api.Fatal("json"); }
        Res r = call("POST", "/auth/feishu/login", b, null, null);
        JSONObject d = data(r);
        // A payload asking for a store carries no token. NeedStore lists the stores as id and name
        // pairs, skipping null entries, with an empty list when the array is missing. The caller
        // must catch it and call pickStore with its ticket.
        if (d.optBoolean("needStore")) {
            ArrayList<String[]> stores = new ArrayList<>();
            JSONArray arr = d.optJSONArray("stores");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject x = arr.optJSONObject(i);
                if (x != null) stores.add(new String[]{x.optString("id"), x.optString("name")});
            }
            throw new NeedStore(d.optString("ticket"), stores);
        }
        return session(d, r);
    }

    static Session pickStore(String ticket, String storeId) throws IOException {
        JSONObject b = new JSONObject();
        try { b.put("ticket", ticket).put("storeId", storeId); }
        catch (JSONException e) { throw new Api.Fatal("json"); }
        Res r = call("POST", "/auth/feishu/pick-store", b, null, null);
        return session(data(r), r);
    }

    /** 用 refresh_token cookie 换取新的 access token；未下发新 cookie 时沿用旧值。 */
    static Session refresh(String token) throws IOException {
        // The refresh token travels only as a cookie, with no Bearer header. An empty object is
        // sent so the POST still has a JSON body.
        Res r = call("POST", "/auth/refresh-token", new JSONObject(), null,
                "refresh_token=" + URLEncoder.encode(token, "UTF-8"));
        Session s = session(data(r), r);
        // Keeps the caller's token when the response set no refresh_token cookie, because session
        // leaves refresh empty in that case.
        if (s.refresh.isEmpty()) s.refresh = token;
        return s;
    }

    static List<Active> mine(String access) throws IOException {
        // Here "data" is an array, so parse is used directly; data() would find no object and
        // throw Fatal.
        JSONObject body = parse(call("GET", "/appointment/manage/reception/active",
                null, access, null));
        JSONArray arr = body.optJSONArray("data");
        ArrayList<Active> out = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject x = arr.optJSONObject(i);
            // Entries not flagged mine are skipped, and entries without a receptionId are dropped
            // below.
            if (x == null || !x.optBoolean("mine")) continue;
            Active a = new Active();
            a.receptionId = x.optString("receptionId");
            a.memberId = x.optString("memberId");
            // An explicit JSON null is mapped to an empty string.
            a.appointmentId = x.isNull("appointmentId") ? "" : x.optString("appointmentId");
            a.name = x.optString("name");
            a.staffId = x.optString("staffId");
            a.startedAt = x.optString("startedAt");
            if (!a.receptionId.isEmpty()) out.add(a);
        }
        return out;
    }

    /**
     * All string fields start empty so callers can test isEmpty without null checks.
     */
    static final class Session {
        String access = "";
        String refresh = "";
        String staffId = "";
        String name = "";
        String storeId = "";
        String storeName = "";
        /** 绝对过期时间（毫秒）。 */
        long expiresAt;
    }

    static final class Active {
        String receptionId, memberId, appointmentId, name, staffId, startedAt;
    }

    /**
     * Extends IOException so it passes through the throws clauses unchanged.
     */
    static final class NeedStore extends IOException {
        final String ticket;
        final List<String[]> stores;
        NeedStore(String ticket, List<String[]> stores) {
            super("need store");
            this.ticket = ticket;
            this.stores = stores;
        }
    }

    private static Session session(JSONObject d, Res r) throws IOException {
        Session s = new Session();
        s.access = d.optString("accessToken");
        if (s.access.isEmpty()) throw new Api.Fatal("门店系统没有返回令牌");
        // expiresIn is added straight to currentTimeMillis, so it is read as milliseconds. The
        // default is 7 days, which is 604,800,000 ms.
        long ttl = d.optLong("expiresIn", 7L * 24 * 60 * 60 * 1000L);
        s.expiresAt = System.currentTimeMillis() + ttl;
        JSONObject u = d.optJSONObject("userInfo");
        if (u != null) {
            s.staffId = u.isNull("staffId") ? "" : u.optString("staffId");
            s.name = u.optString("username");
            s.storeId = u.optString("storeId");
            s.storeName = u.optString("storeName");
        }
        s.refresh = r.cookie("refresh_token");
        return s;
    }

    /** 把 HTTP 状态码和响应体中的 code 统一映射为结果或异常。 */
    private static JSONObject parse(Res r) throws IOException {
        final JSONObject json;
        // An empty body becomes {}, so the code below falls back to the HTTP status. Unparseable
        // text is treated as retryable after 15 s.
        try { json = new JSONObject(r.body.isEmpty() ? "{}" : r.body); }
        catch (JSONException e) { throw new Api.Retry("门店系统响应格式错误", 15_000L); }
        // The body code defaults to the HTTP status. HTTP 200 with {"code":500} gives Retry. HTTP
        // 404 with an empty body gives code 404, which gives Fatal. HTTP 200 with no code returns
        // the object.
        int code = json.optInt("code", r.code);
        if (r.code == 401 || code == 401) throw new Api.Unauthorized();
        if (r.code >= 500 || code >= 500) throw new Api.Retry("门店系统繁忙", 15_000L);
        // 401 is checked first, then 5xx. Anything else except 200, including 201 or a 3xx, is
        // fatal.
        if (r.code >= 400 || code != 200) throw new Api.Fatal(json.optString("msg", "门店系统返回 " + code));
        return json;
    }

    private static JSONObject data(Res r) throws IOException {
        JSONObject data = parse(r).optJSONObject("data");
        if (data == null) throw new Api.Fatal("门店系统响应不完整");
        return data;
    }

    private static Res call(String method, String path, JSONObject body,
            String access, String cookie) throws IOException {
        HttpURLConnection c;
        try {
            c = (HttpURLConnection) new URL(API + path).openConnection();
        } catch (IOException e) {
            throw new Api.Retry("网络不可用", 10_000L);
        }
        try {
            c.setConnectTimeout(10_000);
            c.setReadTimeout(20_000);
            c.setRequestMethod(method);
            // Redirects are not followed, so a 3xx reaches parse as its own status.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Accept", "application/json");
            if (access != null) c.setRequestProperty("Authorization", "Bearer " + access);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                // The length is known up front, so the body streams with a Content-Length header.
                c.setFixedLengthStreamingMode(data.length);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) { out.write(data); }
            }
            Res r = new Res();
            r.code = c.getResponseCode();
            r.headers = c.getHeaderFields();
            // For 4xx and 5xx the body comes from the error stream, which may be null; read turns
            // null into "".
            r.body = read(r.code >= 400 ? c.getErrorStream() : c.getInputStream());
            return r;
        } catch (IOException e) {
            throw new Api.Retry("网络中断", 10_000L);
        } finally {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream src = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            // The loop ends when read returns -1.
            for (int n; (n = src.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static final class Res {
        int code;
        String body;
        Map<String, List<String>> headers;

        /**
         * Scans every Set-Cookie header, matching the name case-insensitively; HttpURLConnection's
         * status line has a null key and is skipped. The first cookie with the given name wins,
         * cut at the first ';' and URL-decoded, or returned raw if decoding fails. For example,
         * "refresh_token=a%2Bb; Path=/" gives "a+b". Returns "" when there are no headers or no
         * match.
         */
        String cookie(String name) {
            if (headers == null) return "";
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() == null || !e.getKey().equalsIgnoreCase("Set-Cookie")) continue;
                for (String h : e.getValue()) {
                    if (!h.startsWith(name + "=")) continue;
                    String v = h.substring(name.length() + 1);
                    int semi = v.indexOf(';');
                    if (semi >= 0) v = v.substring(0, semi);
                    try { return URLDecoder.decode(v, "UTF-8"); }
                    catch (Exception e2) { return v; }
                }
            }
            return "";
        }
    }
}

/*
 * Wraps the store system's HTTP API and keeps the login session in the "account"
 * SharedPreferences. Each public call gets the token through auth() and then goes through post().
 * post sends JSON, picks a read timeout by path and turns every failure into one of three
 * IOException subclasses: Retry with a wait time, Fatal, or Unauthorized. save and refreshIfOld
 * are synchronized, so a token refresh and a session write never interleave.
 */
package cn.ellevik.reception;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 门店系统接口：工卡状态心跳、录音转写和复盘。登录态存在本地。
 */
final class Api {
    /** The system property reception.base points the app at another server. */
    static final String BASE = System.getProperty("reception.base", "https://reception.example");

    private final SharedPreferences prefs;

    Api(Context c) {
        prefs = c.getApplicationContext().getSharedPreferences("account", Context.MODE_PRIVATE);
        // 不是 JWT 形式的 token 视为无效，清除登录态。
        if (!token().isEmpty() && !token().startsWith("eyJ")) {
            prefs.edit().clear().apply();
        }
    }

    String token() { return prefs.getString("token", ""); }
    boolean signedIn() { return !token().isEmpty(); }
    String name() { return prefs.getString("name", ""); }
    String staffId() { return prefs.getString("staffId", ""); }
    String storeId() { return prefs.getString("storeId", ""); }
    String storeName() { return prefs.getString("storeName", ""); }
    long expiresAt() { return prefs.getLong("expiresAt", 0); }
    String refreshToken() { return prefs.getString("refresh", ""); }

    /**
     * Also stamps issuedAt with the local clock, and refreshIfOld measures token age from this
     * value rather than from the server.
     */
    synchronized void save(Prevision.Session s) {
        prefs.edit().putString("token", s.access).putString("refresh", s.refresh)
            .putLong("expiresAt", s.expiresAt).putLong("issuedAt", System.currentTimeMillis())
            .putString("staffId", s.staffId).putString("name", s.name)
            .putString("storeId", s.storeId).putString("storeName", s.storeName)
            .apply();
    }

    void signOut() { prefs.edit().clear().apply(); }

    /** 定期换新 token：距上次签发满 24 小时，或剩余有效期不足一小时。 */
    synchronized void refreshIfOld() throws IOException {
        // A refresh needs both a stored access token and a stored refresh token.
        if (!signedIn() || refreshToken().isEmpty()) return;
        long haveFor = System.currentTimeMillis() - prefs.getLong("issuedAt", 0);
        long left = expiresAt() - System.currentTimeMillis();
        // Example: a token issued 25 hours ago gives haveFor of 90,000,000, which is over the
        // limit, so it refreshes. One issued 2 hours ago with 30 minutes left gives left of
        // 1,800,000, which is under the limit, so it also refreshes. A missing issuedAt reads as
        // 0, which always counts as old.
        if (haveFor < 86_400_000L && left > 3_600_000L) return;
        try {
            // Retry errors are not caught and reach the caller, and the old token stays in place.
            save(Prevision.refresh(refreshToken()));
        } catch (Unauthorized e) {
            // 换不到新 token 且旧的已过期：登出。
            if (System.currentTimeMillis() > expiresAt()) signOut();
        } catch (Fatal e) {
            // A Fatal refresh error is handled like Unauthorized: the session survives as long as
            // the current token has not expired.
            if (System.currentTimeMillis() > expiresAt()) signOut();
        }
    }

    /** 心跳：上报工卡状态。 */
    void postStatus(JSONObject body) throws IOException {
        post("/reception/badge/status", body, auth());
    }

    /** 一段录音 → 全文。 */
    String transcribe(byte[] wav) throws IOException {
        JSONObject body = new JSONObject();
        try { body.put("content", Base64.encodeToString(wav, Base64.NO_WRAP)); }
        catch (JSONException e) { throw new Fatal("json"); }
        JSONObject out = post("/reception/transcribe", body, auth());
        // A missing text field yields an empty string rather than an exception.
        return out.optString("text").trim();
    }

    /** 逐字稿 → 复盘结果。 */
    JSONObject review(String transcript) throws IOException {
        JSONObject body = new JSONObject();
        try { body.put("content", transcript); }
        catch (JSONException e) { throw new Fatal("json"); }
        JSONObject out = post("/reception/review", body, auth());
        JSONObject review = out.optJSONObject("review");
        // A successful reply without a review object is treated as transient, and the caller is
        // asked to wait 30 s.
        if (review == null) throw new Retry("复盘结果不完整", 30_000);
        return review;
    }

    private String auth() throws IOException {
        String t = token();
        // Fails before any network traffic when signed out, with the same exception a 401
        // produces.
        if (t.isEmpty()) throw new Unauthorized();
        return t;
    }

    private JSONObject post(String path, JSONObject body, String auth) throws IOException {
        // Replaces escaped \/ sequences in the toString() output with plain slashes before
        // encoding as UTF-8.
        byte[] data = body.toString().replace("\\/", "/").getBytes(StandardCharsets.UTF_8);
        HttpURLConnection c;
        try {
            c = (HttpURLConnection) new URL(BASE + path).openConnection();
        } catch (IOException e) {
            throw new Retry("网络不可用", 20_000);
        }
        try {
            c.setConnectTimeout(15_000);
            // 工卡心跳用短超时，其余要等 AI 的接口用长超时。
            c.setReadTimeout(path.startsWith("/reception/badge/") ? 15_000 : 120_000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            // 固定长度上传，避免整段请求体先缓存在内存里。
            c.setFixedLengthStreamingMode(data.length);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (auth != null) c.setRequestProperty("Authorization", "Bearer " + auth);
            try (OutputStream os = c.getOutputStream()) { os.write(data); }

            int code = c.getResponseCode();
            // For status 400 and above the body comes from the error stream; read returns an empty
            // string if that stream is null.
            String raw = read(code >= 400 ? c.getErrorStream() : c.getInputStream());

            if (code == 401) {
                // 只在本地保存的正是这把 token 时才清除。
                if (auth != null && auth.equals(token())) prefs.edit().remove("token").apply();
                throw new Unauthorized();
            }
            // Covers 429 and any 5xx. Retry-After is read as whole seconds, and a missing or
            // non-numeric header keeps 30 s. The wait is clamped to 5–300 s: a header of 2 gives
            // 5000, and 600 gives 300000.
            if (code == 429 || code == 503 || code == 502 || code >= 500) {
                long after = 30_000;
                try { after = Long.parseLong(c.getHeaderField("Retry-After")) * 1000L; }
                catch (RuntimeException ignored) {}
                throw new Retry(code == 429 ? "请求太频繁" : "AI 服务繁忙",
                    Math.max(5000, Math.min(after, 300_000)));
            }
            if (code >= 400) {
                throw new Fatal("服务返回 " + code);
            }
            // An empty success body becomes an empty object; unparsable JSON is treated as
            // retryable.
            try { return new JSONObject(raw.isEmpty() ? "{}" : raw); }
            catch (JSONException e) { throw new Retry("响应格式错误", 30_000); }
        } catch (Retry | Unauthorized | Fatal e) {
            // Rethrows the typed errors unchanged so the IOException branch below does not rewrap
            // them as network errors.
            throw e;
        } catch (IOException e) {
            throw new Retry("网络中断", 20_000);
        } finally {
            c.disconnect();
        }
    }

    static String read(InputStream is) throws IOException {
        if (is == null) return "";
        try (is) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = is.read(b)) > 0) bo.write(b, 0, n);
            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static class Retry extends IOException {
        final long afterMs;
        Retry(String m, long afterMs) { super(m); this.afterMs = afterMs; }
    }
    static final class Fatal extends IOException { Fatal(String m) { super(m); } }
    static final class Unauthorized extends IOException {
        Unauthorized() { super("unauthorized"); }
    }
}

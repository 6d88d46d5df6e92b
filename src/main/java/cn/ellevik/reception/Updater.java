/*
 * In-app update. check asks the reception server (Api.BASE) for the newest release with one plain
 * GET, downloadAndInstall fetches its APK into the app's own files, and install hands the file to
 * the platform's package installer through a session. Network and file work runs on one worker
 * thread; listeners always hear about changes on the main thread, where both screens redraw.
 */
package cn.ellevik.reception;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用内更新：检查新版本、下载安装包、交给系统安装。
 */
final class Updater {

    enum State { IDLE, CHECKING, LATEST, AVAILABLE, DOWNLOADING, READY, INSTALLING, ERROR }

    interface Listener {
        void onUpdateChanged();
    }

    private static final String ACTION = "cn.ellevik.reception.INSTALL_STATUS";
    private static Updater instance;

    private final Context ctx;
    private final File apk;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    volatile State state = State.IDLE;
    /** The newest release the server offered; url is where its APK lies. */
    volatile long versionCode;
    volatile String versionName = "";
    volatile String notes = "";
    private volatile String url = "";
    /** Bytes of the APK, and how many of them are already downloaded. */
    volatile long size, got;
    volatile String error = "";

    static synchronized Updater get(Context c) {
        if (instance == null) instance = new Updater(c.getApplicationContext());
        return instance;
    }

    private Updater(Context c) {
        ctx = c;
        apk = new File(c.getFilesDir(), "update.apk");
        // 系统安装器把结果发回这里。
        c.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent i) { installed(i); }
        }, new IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED);
    }

    void listen(Listener l) { listeners.add(l); }

    void unlisten(Listener l) { listeners.remove(l); }

    /**
     * manual is false for the automatic check on every resume, which runs only once per process;
     * a tap (true) checks again. Neither interrupts a check, download or install under way.
     */
    void check(boolean manual) {
        if (state == State.CHECKING || state == State.DOWNLOADING || state == State.INSTALLING) return;
        if (!manual && state != State.IDLE) return;
        set(State.CHECKING);
        worker.execute(() -> {
            try {
                HttpURLConnection c = open(Api.BASE + "/reception/app/latest");
                JSONObject j;
                try {
                    j = new JSONObject(Api.read(c.getInputStream()));
                } finally {
                    c.disconnect();
                }
                versionCode = j.getLong("versionCode");
                versionName = j.optString("versionName");
                notes = j.optString("notes");
                size = j.optLong("size");
                url = j.optString("url");
                set(versionCode > currentCode(ctx) ? State.AVAILABLE : State.LATEST);
            } catch (IOException | JSONException e) {
                fail("检查更新失败（" + e.getMessage() + "）");
            }
        });
    }

    /** 下载安装包；已经下载好就直接安装。 */
    void downloadAndInstall() {
        if (state == State.READY) {
            if (canInstall()) install();
            return;
        }
        if (state == State.DOWNLOADING) return;
        got = 0;
        set(State.DOWNLOADING);
        worker.execute(() -> {
            File part = new File(apk.getPath() + ".part");
            try {
                HttpURLConnection c = open(url);
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    if (c.getContentLengthLong() > 0) size = c.getContentLengthLong();
                    copy(in, out);
                } finally {
                    c.disconnect();
                }
                if (size > 0 && got != size) throw new IOException("安装包不完整");
                if (!part.renameTo(apk)) throw new IOException("保存安装包失败");
                set(State.READY);
                main.post(() -> { if (canInstall()) install(); });
            } catch (IOException e) {
                fail("下载更新失败（" + e.getMessage() + "）");
            }
        });
    }

    /** Android 8 起，安装其他应用要用户给这个应用单独授权。 */
    boolean canInstall() {
        return ctx.getPackageManager().canRequestPackageInstalls();
    }

    /** 把安装包交给系统安装器；系统会请用户确认。 */
    void install() {
        set(State.INSTALLING);
        worker.execute(() -> {
            PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
            try {
                int id = pi.createSession(new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL));
                try (PackageInstaller.Session s = pi.openSession(id)) {
                    try (InputStream in = new FileInputStream(apk);
                         OutputStream out = s.openWrite("update.apk", 0, apk.length())) {
                        copy(in, out);
                        s.fsync(out);
                    }
                    // The installer fills in the status, so the broadcast must stay mutable.
                    s.commit(PendingIntent.getBroadcast(ctx, id,
                            new Intent(ACTION).setPackage(ctx.getPackageName()),
                            PendingIntent.FLAG_MUTABLE).getIntentSender());
                }
            } catch (IOException | RuntimeException e) {
                fail("安装失败（" + e.getMessage() + "）");
            }
        });
    }

    /**
     * The installer first asks for the user's confirmation; a refusal or failure leaves the APK in
     * place and returns to READY so 安装 can be tapped again. Success replaces the app.
     */
    @SuppressWarnings("deprecation")
    private void installed(Intent i) {
        int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            set(State.READY);
        }
    }

    static long currentCode(Context c) {
        PackageInfo p = info(c);
        return p == null ? 0 : p.getLongVersionCode();
    }

    static String currentName(Context c) {
        PackageInfo p = info(c);
        return p == null || p.versionName == null ? "" : p.versionName;
    }

    private static PackageInfo info(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    private HttpURLConnection open(String address) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        c.setConnectTimeout(15_000);
        c.setReadTimeout(30_000);
        int code = c.getResponseCode();
        if (code >= 400) {
            c.disconnect();
            throw new IOException("服务返回 " + code);
        }
        return c;
    }

    /** Copies everything; while downloading it also counts got and reports each whole percent. */
    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[65536];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
            if (state != State.DOWNLOADING) continue;
            long before = size > 0 ? got * 100 / size : 0;
            got += n;
            if (size > 0 && got * 100 / size != before) main.post(this::changed);
        }
    }

    private void fail(String message) {
        error = message;
        set(State.ERROR);
    }

    private void set(State s) {
        state = s;
        main.post(this::changed);
    }

    private void changed() {
        for (Listener l : listeners) l.onUpdateChanged();
    }
}

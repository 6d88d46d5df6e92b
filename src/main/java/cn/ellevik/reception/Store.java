/*
 * Keeps the list of recordings in memory, each backed by a directory under files/receptions whose
 * meta.json holds its serialized Reception. The single instance loads every directory once,
 * demotes stages that were cut off mid-way, and sorts newest first. Later changes go through
 * obtain, save, delete and purgeOldAudio, which write files and then call changed(). changed()
 * notifies listeners on the main thread no more than once per 200 ms window. Deleted ids are kept
 * in dismissed.txt so callers can ask whether to skip them.
 */
package cn.ellevik.reception;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地录音库。每段录音一个目录，元数据和流程状态在一个文件里。
 */
final class Store {

    enum Stage { RECORDING, ON_BADGE, DOWNLOADING, QUEUED, TRANSCRIBING, REVIEWING, DONE, EMPTY, FAILED }

    /** 手机上的录音保留多少天。 */
    static final int KEEP_DAYS = 30;

    interface Listener {
        void onStoreChanged();
    }

    /** 一段录音从采集到复盘的完整状态。序列化到每个目录的 meta.json。 */
    static final class Reception {
        /**
         * The id is fixed-width digits, so string order equals time order; it is also the
         * directory name.
         */
        final String id;                        // "yyyyMMddHHmmss"
        Stage stage = Stage.ON_BADGE;
        long size, got;                         // 工卡本地音频大小；已传回多少
        int chunksDone, chunksTotal;
        String receptionId = "";
        String customer = "";
        String title = "";
        /**
         * -1 is the default both here and when meta.json lacks the key.
         */
        int score = -1;
        String outcome = "";
        String note = "";
        boolean audioGone;                      // 超过保留期删了音频，逐字稿和复盘还在

        Reception(String id) { this.id = id; }

        /**
         * An id that does not parse gives 0, which purgeOldAudio treats as never expiring.
         */
        long startMillis() {
            try {
                return new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA)
                        .parse(id).getTime();
            } catch (ParseException e) {
                return 0;
            }
        }

        /**
         * True for the stages between leaving the badge and finishing the review.
         */
        boolean busy() {
            return stage == Stage.DOWNLOADING || stage == Stage.QUEUED
                    || stage == Stage.TRANSCRIBING || stage == Stage.REVIEWING;
        }

        /**
         * Integer division by 4000, e.g. size 1200000 gives 300 seconds.
         */
        long seconds() { return size / 4000; }

        JSONObject json() throws JSONException {
            return new JSONObject()
                    .put("id", id).put("stage", stage.name())
                    .put("size", size).put("got", got)
                    .put("chunksDone", chunksDone).put("chunksTotal", chunksTotal)
                    .put("note", note).put("title", title).put("outcome", outcome)
                    .put("score", score).put("receptionId", receptionId)
                    .put("customer", customer).put("audioGone", audioGone);
        }

        /**
         * Missing keys fall back to 0, "" or false; a missing or unknown stage name becomes
         * ON_BADGE.
         */
        static Reception from(JSONObject o) {
            Reception r = new Reception(o.optString("id"));
            try {
                r.stage = Stage.valueOf(o.optString("stage", Stage.ON_BADGE.name()));
            } catch (IllegalArgumentException e) {
                r.stage = Stage.ON_BADGE;
            }
            r.size = o.optLong("size");
            r.got = o.optLong("got");
            r.chunksDone = o.optInt("chunksDone");
            r.chunksTotal = o.optInt("chunksTotal");
            r.note = o.optString("note");
            r.title = o.optString("title");
            r.outcome = o.optString("outcome");
            r.score = o.optInt("score", -1);
            r.receptionId = o.optString("receptionId");
            r.customer = o.optString("customer");
            r.audioGone = o.optBoolean("audioGone");
            return r;
        }
    }

    private static Store instance;

    private final File root;
    private final File dismissedFile;
    private final List<Reception> items = new ArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<String> dismissed = new HashSet<>();
    private long lastNotify;
    private boolean pending;

    private Store(Context context) {
        root = new File(context.getFilesDir(), "receptions");
        //noinspection ResultOfMethodCallIgnored
        root.mkdirs();
        dismissedFile = new File(context.getFilesDir(), "dismissed.txt");
        try {
            // A missing file throws and leaves the set empty; blank lines are dropped and ids are
            // trimmed.
            for (String id : readText(dismissedFile).split("\n"))
                if (!id.trim().isEmpty()) dismissed.add(id.trim());
        } catch (IOException ignored) {
        }
        File[] dirs = root.listFiles();
        if (dirs != null) for (File dir : dirs) {
            try {
                // A directory with a missing or malformed meta.json is skipped and not loaded, but
                // its files stay on disk.
                Reception r = Reception.from(new JSONObject(readText(new File(dir, "meta.json"))));
                // 传输中途被打断：降回等待下次传输
                if (r.stage == Stage.DOWNLOADING) r.stage = Stage.ON_BADGE;
                // 转写和复盘中途被打断：降回排队从头跑
                if (r.stage == Stage.TRANSCRIBING || r.stage == Stage.REVIEWING)
                    r.stage = Stage.QUEUED;
                items.add(r);
            } catch (IOException | JSONException ignored) {
            }
        }
        sort();
    }

    static synchronized Store get(Context context) {
        // Built from the application context, so the instance does not hold the caller.
        if (instance == null) instance = new Store(context.getApplicationContext());
        return instance;
    }

    private void sort() {
        // Sorts by id descending, newest first.
        Collections.sort(items, (a, b) -> b.id.compareTo(a.id));
    }

    /**
     * Creates the directory as a side effect, so file() does too, even for reads.
     */
    File dir(String id) {
        File dir = new File(root, id);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }

    File file(String id, String name) {
        return new File(dir(id), name);
    }

    /**
     * Returns a copy so callers can iterate without holding the lock.
     */
    synchronized List<Reception> all() {
        return new ArrayList<>(items);
    }

    synchronized Reception find(String id) {
        for (Reception r : items) if (r.id.equals(id)) return r;
        return null;
    }

    /**
     * Creates, inserts, re-sorts and writes meta.json at once; it does not consult the dismissed
     * set.
     */
    synchronized Reception obtain(String id) {
        Reception r = find(id);
        if (r == null) {
            r = new Reception(id);
            items.add(r);
            sort();
            save(r);
        }
        return r;
    }

    /**
     * Write errors are swallowed; listeners are still notified.
     */
    synchronized void save(Reception r) {
        try {
            writeText(file(r.id, "meta.json"), r.json().toString());
        } catch (IOException | JSONException ignored) {
        }
        changed();
    }

    /**
     * Notifies listeners without writing meta.json.
     */
    void touch() {
        changed();
    }

    synchronized void delete(String id) {
        Reception r = find(id);
        if (r != null) items.remove(r);
        deleteTree(new File(root, id));
        // 记下删过的录音，下次扫到不再建回来
        dismissed.add(id);
        try {
            // The whole set is rewritten each time, one id per line.
            writeText(dismissedFile, String.join("\n", dismissed));
        } catch (IOException ignored) {
        }
        changed();
    }

    synchronized boolean dismissed(String id) {
        return dismissed.contains(id);
    }

    /**
     * 把超过保留期的音频删掉，逐字稿和复盘不动。
     */
    synchronized int purgeOldAudio(long now) {
        // Thirty days is 2592000000 ms; a recording that started exactly at the cutoff is purged.
        long cutoff = now - KEEP_DAYS * 86_400_000L;
        int freed = 0;
        for (Reception r : items) {
            if (r.audioGone) continue;
            // 只删已复盘完的
            if (r.stage != Stage.DONE && r.stage != Stage.EMPTY) continue;
            if (r.startMillis() <= 0 || r.startMillis() > cutoff) continue;
            File dir = new File(root, r.id);
            // Delete results are ignored; the flag is set even if a file remains.
            for (String name : AUDIO) new File(dir, name).delete();
            deleteTree(new File(dir, "chunks"));
            r.audioGone = true;
            try {
                // Writes meta.json directly instead of calling save, so one notification covers
                // the whole batch.
                writeText(new File(dir, "meta.json"), r.json().toString());
            } catch (IOException | JSONException ignored) {
            }
            freed++;
        }
        if (freed > 0) changed();
        return freed;
    }

    /**
     * audioBytes counts only these names; the chunks folder is not counted, and missing files add
     * zero.
     */
    private static final String[] AUDIO = {"audio.ops", "audio.ops.part", "audio.ogg", "audio.pcm"};

    synchronized long audioBytes() {
        long total = 0;
        for (Reception r : items) {
            File dir = new File(root, r.id);
            for (String name : AUDIO) total += new File(dir, name).length();
        }
        return total;
    }

    void listen(Listener l) {
        listeners.add(l);
    }

    void unlisten(Listener l) {
        listeners.remove(l);
    }

    /** 合并短时间内的大量进度回调，界面不用每个数据包都重画。 */
    private void changed() {
        // The first call sets pending and posts one dispatch; calls during the wait return early.
        // Wait is 200 ms minus time since the last dispatch: 50 ms ago gives 150 ms, over 200 ms
        // gives 0.
        synchronized (this) {
            if (pending) return;
            pending = true;
        }
        long wait = Math.max(0, 200 - (System.currentTimeMillis() - lastNotify));
        main.postDelayed(() -> {
            synchronized (this) {
                pending = false;
            }
            lastNotify = System.currentTimeMillis();
            // The copy-on-write list lets listeners register or leave during dispatch.
            for (Listener l : listeners) l.onStoreChanged();
        }, wait);
    }

    // —— 文件工具 ——

    static String readText(File file) throws IOException {
        // Reads the whole file into memory and decodes it as UTF-8.
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static void writeText(File file, String text) throws IOException {
        // Writes to a .tmp sibling, syncs it to disk and renames it over the target, so readers
        // see the old or the new text and never half of it.
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        // A failed rename throws and leaves the .tmp file behind.
        if (!tmp.renameTo(file)) throw new IOException("rename " + file);
    }

    static void deleteTree(File dir) {
        // listFiles returns null for a plain or missing file, so the same call deletes single
        // files too.
        File[] children = dir.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        //noinspection ResultOfMethodCallIgnored
        dir.delete();
    }
}

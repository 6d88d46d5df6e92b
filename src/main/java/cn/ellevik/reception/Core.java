/*
 * Process-wide singleton that builds and connects the badge, transcription pipeline, duty engine
 * and API. It listens to the badge's file listings, creates store records for finished recordings,
 * requests their download and kicks the pipeline after each successful download. Reception tags
 * from Duty are kept in the "tags" preferences. Each is keyed by raw recording name, with the
 * value receptionId, a tab, then the customer. Tags are copied onto records when the badge lists
 * the file, or later through tag().
 */
package cn.ellevik.reception;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/**
 * 进程内唯一的接待系统实例：工卡、转写管线、值守和接口。
 */
final class Core implements Badge.Listener {
    final Badge badge;
    final Pipeline pipeline;
    final Duty duty;
    final Api api;
    private final Store store;
    private final SharedPreferences tags;

    private static Core instance;

    static synchronized Core get(Context c) {
        // Holds the application context, so the singleton never keeps an Activity or Service
        // alive.
        if (instance == null) instance = new Core(c.getApplicationContext());
        return instance;
    }

    private Core(Context c) {
        store = Store.get(c);
        api = new Api(c);
        badge = new Badge(c);
        pipeline = new Pipeline(c);
        // 监听工卡的文件列表和下载结果。
        badge.listen(this);
        tags = c.getSharedPreferences("tags", Context.MODE_PRIVATE);
        // Duty's constructor reads core.badge, so badge must be assigned before this line.
        duty = new Duty(c, this);
        pipeline.kick();
        duty.sync();
        // 清理过期的手机录音。
        purge();
    }

    /** 后台删除满 30 天的手机录音，逐字稿和复盘保留。 */
    void purge() {
        new Thread(() -> {
            int n = store.purgeOldAudio(System.currentTimeMillis());
            if (n > 0) badge.log("已删除 " + n + " 条满 30 天的手机录音（逐字稿和复盘保留）");
        }, "purge").start();
    }

    /** 状态有变时触发刷新。The store's listeners redraw the login card and the list too. */
    void changed() {
        badge.poke();
        store.touch();
    }

    /** 记下录音文件名对应的接待单和客人；已有这条录音就立即补上。 */
    void tag(String rawName, String receptionId, String customer) {
        String value = receptionId + "\t" + customer;
        if (value.equals(tags.getString(rawName, null))) return;
        tags.edit().putString(rawName, value).apply();
        Store.Reception r = store.find(rawName);
        if (r != null) apply(r);
    }

    /** 把记下的接待单 ID 和客人写到录音记录上。 */
    private void apply(Store.Reception r) {
        // Looks the tag up by r.id, so it only matches when the record id is the same string as
        // the raw name used as the key in tag.
        String encoded = tags.getString(r.id, null);
        if (encoded == null) return;
        // The limit of 2 keeps any tab inside the customer name; with no tab, customer becomes
        // empty.
        String[] parts = encoded.split("\t", 2);
        if (parts[0].equals(r.receptionId) && (parts.length > 1 ? parts[1] : "").equals(r.customer)) return;
        r.receptionId = parts[0];
        r.customer = parts.length > 1 ? parts[1] : "";
        store.save(r);
    }

    @Override public void onBadgeChanged() {}

    @Override public void onFiles(List<String[]> files) {
        for (String[] f : files) {
            String name = f[0];
            long size = Long.parseLong(f[1]);
            // 正在录的文件还没写完，跳过。
            if (badge.recording && name.equals(badge.recordingName)) continue;
            // 太小或已被忽略的文件不下载。
            if (size < 4000 || store.dismissed(name)) continue;
            Store.Reception r = store.find(name);
            // Only records that are new or still at ON_BADGE or RECORDING are queued for download.
            if (r != null && r.stage != Store.Stage.ON_BADGE && r.stage != Store.Stage.RECORDING) continue;
            r = store.obtain(name);
            r.size = size;
            String book = tags.getString(name, null);
            if (book != null) {
                String[] parts = book.split("\t", 2);
                r.receptionId = parts[0];
                r.customer = parts.length > 1 ? parts[1] : "";
            }
            if (r.stage == Store.Stage.RECORDING) r.stage = Store.Stage.ON_BADGE;
            store.save(r);
            badge.download(name, size);
        }
    }

    @Override public void onRecordingStopped(String name) {}

    @Override public void onDownloaded(String name, boolean ok) {
        if (ok) pipeline.kick();
    }
}

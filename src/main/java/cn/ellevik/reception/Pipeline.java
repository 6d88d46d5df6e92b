/*
 * Moves each stored reception through decoding, chunked transcription and AI review on one worker
 * thread. kick schedules at most one pending drain, drain walks the QUEUED records, and process
 * skips every step whose output file already exists, so an interrupted pass resumes where it
 * stopped. Unauthorized pauses the whole pass until the next kick, Retry records a delay in
 * retryAt and schedules another pass, and any other error marks only that record FAILED. retry and
 * reReview put a record back into the queue.
 */
package cn.ellevik.reception;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录音的处理流程：解码、分段转录、AI 审核，逐段推进每条接待记录的状态。
 */
final class Pipeline {

    private static final String TAG = "Pipeline";

    private final Context ctx;
    private final Store store;
    private final Api api;

    /**
     * A single thread means only one drain runs at a time, and the scheduled flag lets at most one
     * more wait behind it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** 并发转录片段用的线程池。 */
    private final ExecutorService net = Executors.newFixedThreadPool(2);

    private boolean scheduled;
    /**
     * Written and read only on the worker thread; the next drain sleeps until this time.
     */
    private long retryAt;

    Pipeline(Context context) {
        this.ctx = context.getApplicationContext();
        this.store = Store.get(this.ctx);
        this.api = new Api(this.ctx);
    }

    /** 排一次处理；已经排上了就不重复排。 */
    synchronized void kick() {
        // Extra kicks before the queued drain starts collapse into it; a kick during a running
        // drain queues one more pass, which picks up records queued meanwhile.
        if (scheduled) return;
        scheduled = true;
        worker.execute(this::drain);
    }

    private void drain() {
        // Cleared before scanning so a kick that arrives during this pass is not lost.
        synchronized (this) { scheduled = false; }

        // For example, a Retry with afterMs 30000 makes the next drain sleep about 30 seconds;
        // sleep caps any wait at five minutes.
        long wait = retryAt - System.currentTimeMillis();
        if (wait > 0) sleep(wait);

        for (Store.Reception r : store.all()) {
            if (r.stage != Store.Stage.QUEUED) continue;
            try {
                process(r);
            } catch (Api.Unauthorized ua) {
                // 没登录 —— 先记着，等用户登录后再 kick() 一次就能接着跑
                r.stage = Store.Stage.QUEUED;
                r.note = "登录后开始分析";
                store.save(r);
                return;
            } catch (Api.Retry retry) {
                // 暂时性的错误，不是录音的错，过一会再来
                r.stage = Store.Stage.QUEUED;
                r.note = retry.getMessage() + "，稍后自动重试";
                store.save(r);
                retryAt = System.currentTimeMillis() + retry.afterMs;
                // scheduled is already false here, so this queues a fresh drain that first waits
                // out retryAt.
                kick();
                return;
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "process " + r.id, e);
                // Only this record is failed; the loop continues with the next one.
                r.stage = Store.Stage.FAILED;
                r.note = "处理失败：" + e.getMessage();
                store.save(r);
            }
        }
    }

    /** 用户点重试。录音和逐字稿都不在，就没法重来。 */
    void retry(String id) {
        Store.Reception r = store.find(id);
        if (r == null) return;
        // A record with neither recording nor transcript has nothing to rebuild from, so it keeps
        // its stage.
        if (!store.file(id, "audio.ops").exists()
                && !store.file(id, "transcript.txt").exists()) return;
        r.stage = Store.Stage.QUEUED;
        r.note = "";
        store.save(r);
        kick();
    }

    /**
     * 让整段 AI 审核重新来一遍 —— 只换评分，不碰逐字稿。
     */
    void reReview(String id) {
        if (store.find(id) == null) return;
        // 审核只在 review.json 缺失时才做：这里必须把上次的结果删掉，
        // 否则评分永远是第一次跑出来那一版。
        store.file(id, "review.json").delete();
        retry(id);
    }

    private void process(Store.Reception r) throws IOException {
        File ops = store.file(r.id, "audio.ops");
        File ogg = store.file(r.id, "audio.ogg");
        File pcm = store.file(r.id, "audio.pcm");
        File transcript = store.file(r.id, "transcript.txt");
        File review = store.file(r.id, "review.json");

        // 录音和逐字稿都还没有：录音还在徽章上
        if (!ops.exists() && !transcript.exists()) {
            r.stage = Store.Stage.ON_BADGE;
            store.save(r);
            return;
        }

        // 另存一份 ogg
        if (ops.exists() && !ogg.exists()) {
            Audio.toOgg(ops, ogg);
        }

        if (!transcript.exists()) {
            r.stage = Store.Stage.TRANSCRIBING;
            r.note = "正在解码录音";
            store.save(r);

            // A PCM file left from an interrupted pass is reused, not decoded again.
            if (!pcm.exists()) Audio.toPcm(ops, pcm);

            List<Audio.Chunk> chunks = Audio.chunks(pcm);
            File dir = store.file(r.id, "chunks");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();

            r.chunksTotal = chunks.size();
            r.note = "";

            // 没有一个片段有人声：不必转录，直接记为空
            int voiced = 0;
            for (Audio.Chunk c : chunks) if (c.voiced) voiced++;
            if (voiced == 0) {
                Store.writeText(transcript, "");
                finishEmpty(r, pcm);
                return;
            }

            // 片段彼此独立，有限并发转录
            List<Future<?>> futures = new ArrayList<>();
            // One-element holder so the tasks can record the first IOException; tasks that start
            // after it return without calling the API.
            final IOException[] failed = new IOException[1];
            for (int i = 0; i < chunks.size(); i++) {
                final Audio.Chunk c = chunks.get(i);
                final File out = new File(dir, i + ".txt");
                // Chunk files kept from an earlier pass are skipped, and silent chunks get an
                // empty file so they count as done and are never sent.
                if (out.exists()) continue;
                if (!c.voiced) {
                    // 静音片段不送转录，记为空
                    Store.writeText(out, "");
                    continue;
                }
                futures.add(net.submit(() -> {
                    synchronized (failed) { if (failed[0] != null) return; }
                    try {
                        byte[] audio = Audio.wav(pcm, c);
                        String text = api.transcribe(audio);
                        Store.writeText(out, text);
                        // Progress is recounted from the files on disk, so it stays correct when
                        // chunks finish out of order.
                        countDone(r, dir, chunks.size());
                    } catch (IOException e) {
                        synchronized (failed) { if (failed[0] == null) failed[0] = e; }
                    }
                }));
            }
            // Also counted once on this thread, covering a pass where every chunk was already
            // present or silent.
            countDone(r, dir, chunks.size());
            for (Future<?> f : futures) {
                try {
                    f.get();
                } catch (Exception e) {
                    // A task's unexpected RuntimeException or an interrupt becomes an IOException,
                    // which drain turns into FAILED.
                    throw new IOException(e.getMessage());
                }
            }
            // Checked only after every future has finished, so no task is still writing when the
            // error is thrown.
            if (failed[0] != null) throw failed[0];

            Store.writeText(transcript, assemble(chunks, dir));
            // 逐字稿已经有了，PCM 不再需要
            pcm.delete();
        }

        // 逐字稿为空：不送审核，记为空
        String text = Store.readText(transcript);
        // A transcript that is only whitespace is treated as empty and never sent for review.
        if (text.trim().isEmpty()) {
            finishEmpty(r, pcm);
            return;
        }

        // An existing review.json skips the API call; reReview deletes it to force a new review.
        if (!review.exists()) {
            r.stage = Store.Stage.REVIEWING;
            r.note = "";
            store.save(r);
            Store.writeText(review, api.review(text).toString());
        }

        applyReview(r);
        r.stage = Store.Stage.DONE;
        r.note = "";
        store.save(r);
    }

    /** Synchronized, so a count taken earlier by another thread is never saved after a later one. */
    private synchronized void countDone(Store.Reception r, File dir, int total) {
        String[] names = dir.list();
        int done = 0;
        if (names != null) for (String n : names) if (n.endsWith(".txt")) done++;
        // Clamped to total, so three of five chunk files gives chunksDone 3 and stray files cannot
        // push it past the total.
        r.chunksDone = Math.min(done, total);
        r.chunksTotal = total;
        store.save(r);
    }

    /** 没有可识别的对话：删掉 PCM，记为空。 */
    private void finishEmpty(Store.Reception r, File pcm) {
        pcm.delete();
        r.stage = Store.Stage.EMPTY;
        r.note = "录音里没有可识别的对话";
        r.title = "";
        r.score = -1;
        store.save(r);
    }

    /** 把每段的逐字稿按时间拼回去。 */
    static String assemble(List<Audio.Chunk> chunks, File dir) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chunks.size(); i++) {
            File f = new File(dir, i + ".txt");
            if (!f.exists()) continue;
            long sec = chunks.get(i).start / Audio.RATE;
            String stamp = String.format("%02d:%02d", sec / 60, sec % 60);
            for (String line : Store.readText(f).split("\n")) {
                line = line.trim();
                if (line.isEmpty()) continue;
                // 跳过带【无语音】标记的行
                if (line.contains("【无语音】")) continue;
                sb.append(stamp).append("  ").append(line).append('\n');
            }
        }
        return sb.toString();
    }

    private void applyReview(Store.Reception r) throws IOException {
        try {
            JSONObject j = new JSONObject(Store.readText(store.file(r.id, "review.json")));
            r.title = j.optString("title");
            r.outcome = j.optString("outcome");
            // A null, missing or non-numeric score becomes -1, while "score": 87 gives 87.
            r.score = j.isNull("score") ? -1 : j.optInt("score", -1);
        } catch (JSONException e) {
            // A malformed review fails the record instead of marking it DONE without a score.
            throw new IOException(e.getMessage());
        }
    }

    static JSONArray arr(JSONObject j, String key) {
        // A missing key or a non-array value yields an empty array, never null.
        JSONArray a = j.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    private static void sleep(long ms) {
        try {
            // An interrupt ends the wait early and the drain goes on scanning.
            Thread.sleep(Math.min(ms, 5 * 60_000));
        } catch (InterruptedException ignored) {
        }
    }
}

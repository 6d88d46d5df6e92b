/*
 * Tests how recordings taken by the stub badge become analysed receptions in the store and on the
 * home list. Each test takes a fresh backend from Run.fresh(), creates a new stub badge and uses
 * the shared Store, so analysis state starts over every time. The first two tests drive the whole
 * flow with simulated time through Run.until and Run.run. The last two call Audio.chunks,
 * Audio.wav and Pipeline.assemble directly on files they build themselves.
 */
package cn.ellevik.reception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.ellevik.stubs.Backend;
import cn.ellevik.stubs.BadgeDevice;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: analysis of downloaded recordings, and the home list that shows it. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {
    Backend server;
    BadgeDevice badge;
    Store store;

    @Before public void fresh() {
        server = Run.fresh();
        badge = new BadgeDevice();
        store = Store.get(Run.app());
    }

    /**
     * Treats a record as settled once it has left the badge and is either idle or held back only
     * by the sign-in note. Because && binds tighter than ||, a busy record with any other note
     * still counts as unsettled, and a name not yet in the store returns false.
     */
    boolean settled(String... names) {
        for (String n : names) {
            Store.Reception r = store.find(n);
            if (r == null || r.stage == Store.Stage.ON_BADGE || r.busy() && !r.note.equals("登录后开始分析")) return false;
        }
        return true;
    }

    @Test public void analysesAfterSignInWithEmptyAndFailedRecords() throws Exception {
        // At 16000 samples a second this is a fifty-second take, and it is the one later asserted
        // to split into two chunks.
        String speech = badge.record(BadgeDevice.speech(16000 * 50, 7));
        Run.run(2000);
        String silent = badge.record(new short[16000 * 8]);
        Run.run(2000);
        String failing = badge.record(BadgeDevice.speech(16000 * 20, 9));
        MainActivity home = Run.home();
        // a silent recording needs no server; the others wait for a sign-in
        Run.until("waiting for a sign-in", () -> settled(silent) && List.of(speech, failing).stream()
                .allMatch(n -> settled(n) && store.find(n).note.equals("登录后开始分析")));
        assertEquals(Store.Stage.EMPTY, store.find(silent).stage);
        assertTrue(Run.screen(home).contains("登录后开始分析"));
        // the newest record is analysed first: its review is refused once
        server.fail("/reception/review", 400, 0, 1);

        // Signing in releases the two recordings that were waiting. The silent one was already
        // EMPTY without any server call.
        Run.signIn(home, server, Backend.LI, null);
        Run.until("all analysed", () -> List.of(speech, failing).stream().noneMatch(n -> store.find(n).busy()));

        Store.Reception done = store.find(speech);
        assertEquals(Store.Stage.DONE, done.stage);
        // An Ogg page header is 27 bytes plus one lacing byte for a single segment, so the
        // OpusHead packet starts at offset 28.
        byte[] ogg = Files.readAllBytes(store.file(speech, "audio.ogg").toPath());
        assertEquals("OggS", new String(ogg, 0, 4, "US-ASCII"));
        assertEquals("OpusHead", new String(ogg, 28, 8, "US-ASCII"));
        assertEquals(2, done.chunksTotal);
        String transcript = Store.readText(store.file(speech, "transcript.txt"));
        // The first line must be the clerk at 00:00. Every later line needs a mm:ss stamp, a
        // speaker, a length in seconds and a negative dB level.
        assertTrue(transcript, transcript.matches("(00:00  【店员】说了 .*\\n)(\\d\\d:\\d\\d  【(店员|顾客)】说了 [\\d.]+ 秒，音量 -\\d+ dB\\n)+"));
        assertTrue(transcript, transcript.contains("【顾客】"));
        assertTrue(transcript, transcript.matches("(?s).*\\n00:[23]\\d  【店员】.*"));
        JSONObject review = new JSONObject(Store.readText(store.file(speech, "review.json")));
        assertEquals(review.getString("title"), done.title);
        assertEquals(review.getInt("score"), done.score);
        assertEquals(review.getString("outcome"), done.outcome);
        // The transcript sent for review must be exactly the one stored on the phone.
        assertTrue(server.reviewed.contains(transcript));

        Store.Reception empty = store.find(silent);
        assertEquals(Store.Stage.EMPTY, empty.stage);
        assertEquals("录音里没有可识别的对话", empty.note);
        Store.Reception failed = store.find(failing);
        assertEquals(Store.Stage.FAILED, failed.stage);
        // The refused review's 400 shows up in the record's note as the failure reason.
        assertEquals("处理失败：服务返回 400", failed.note);

        Run.run(1000);
        String screen = Run.screen(home);
        assertTrue(screen, screen.contains(done.title));
        assertTrue(screen, screen.contains(done.outcome));
        assertTrue(screen, screen.contains("没有识别到对话"));
        assertTrue(screen, screen.contains("处理失败：服务返回 400"));
        // Three receptions count for today, but the average equals the single DONE record's score,
        // so the empty and failed records do not pull the average down.
        assertTrue(screen, screen.contains("3\n今日接待\n" + done.score + "\n今日均分"));
    }

    @Test public void busyServerLeavesItQueuedThenRetries() {
        MainActivity home = Run.home();
        Run.until("READY", () -> Core.get(home).badge.link == Badge.Link.READY);
        Run.signIn(home, server, Backend.LI, null);
        server.fail("/reception/transcribe", 429, 2, 1);
        String name = badge.record(BadgeDevice.speech(16000 * 12, 5));
        Core.get(home).badge.refresh();
        Run.until("the note", () -> store.find(name) != null && store.find(name).note.equals("请求太频繁，稍后自动重试"));
        assertEquals(Store.Stage.QUEUED, store.find(name).stage);
        Run.until("retried", () -> store.find(name).stage == Store.Stage.DONE);
    }

    /**
     * Each 100 ms frame is 1600 samples of 16-bit audio, which is 3200 bytes. The level alternates
     * sign from sample to sample, so every frame is a square wave whose loudness is set by level
     * alone.
     */
    @Test public void chunksCutAtTheQuietestFrameAndKnowVoicing() throws Exception {
        // 100 ms frames: 50 loud, 300 quiet with the quietest at 250, then 200 loud
        File pcm = File.createTempFile("chunks", ".pcm");
        byte[] b = new byte[550 * 3200];
        for (int f = 0; f < 550; f++) {
            int level = f < 50 || f >= 350 ? 3000 : f == 250 ? 0 : 100;
            for (int i = 0; i < 1600; i++) {
                int v = i % 2 == 0 ? level : -level;
                // Each sample is written low byte first, which is the little-endian PCM order read
                // back by Audio.
                b[(f * 1600 + i) * 2] = (byte) v;
                b[(f * 1600 + i) * 2 + 1] = (byte) (v >> 8);
            }
        }
        Files.write(pcm.toPath(), b);
        // The quiet frame at 250 is the cut point: chunk 0 covers samples 0 to 250*1600 = 400000,
        // and chunk 1 runs to 550*1600 = 880000.
        List<Audio.Chunk> chunks = Audio.chunks(pcm);
        assertEquals(2, chunks.size());
        assertEquals(0, chunks.get(0).start);
        assertEquals(250 * 1600, chunks.get(0).end);
        assertTrue(chunks.get(0).voiced);
        assertEquals(550 * 1600, chunks.get(1).end);
        assertTrue(chunks.get(1).voiced);
        byte[] wav = Audio.wav(pcm, chunks.get(1));
        // A 44-byte WAV header plus the 300 frames of chunk 1 at 3200 bytes each gives 960044
        // bytes.
        assertEquals(44 + 300 * 3200, wav.length);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));

        // four loud frames are not yet speech
        Files.write(pcm.toPath(), java.util.Arrays.copyOf(b, 4 * 3200));
        // The same file is cut to its first 400 ms. No chunk from it may be marked voiced.
        assertEquals(List.of(), Audio.chunks(pcm).stream().filter(c -> c.voiced).toList());
    }

    @Test public void transcriptIsStampedByChunkStartAndSkipsNoSpeechLines() throws Exception {
        File dir = Files.createTempDirectory("chunks").toFile();
        Store.writeText(new File(dir, "0.txt"), "【店员】您好\n\n【无语音】\n");
        Store.writeText(new File(dir, "2.txt"), "  【顾客】多少钱  \n【店员】三千");
        // The chunks start at 0 s, 30 s and 65 s. Text exists only for chunk 0 and chunk 2, so
        // chunk 1 adds nothing.
        List<Audio.Chunk> chunks = List.of(new Audio.Chunk(0, 16000 * 30, true),
                new Audio.Chunk(16000 * 30, 16000 * 65, true), new Audio.Chunk(16000 * 65, 16000 * 90, true));
        // Blank lines and 【无语音】 lines are dropped and surrounding spaces are trimmed. Both lines
        // of chunk 2 take that chunk's start, 16000*65 samples, which is 01:05.
        assertEquals("00:00  【店员】您好\n01:05  【顾客】多少钱\n01:05  【店员】三千\n",
                Pipeline.assemble(chunks, dir));
    }
}

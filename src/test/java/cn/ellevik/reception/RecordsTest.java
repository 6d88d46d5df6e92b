/*
 * Manages records on a signed-in home screen built by SignedIn. It covers regenerating a review
 * without transcribing again, retrying a failed record, and deleting by long press, swipe or the
 * detail menu with undo. It also checks that a deleted badge recording is not downloaded, and the
 * 30-day audio purge and its cutoff rule. swipe sends a synthetic touch sequence to a SwipeRow.
 */
package cn.ellevik.reception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cn.ellevik.stubs.BadgeDevice;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 7 and 12: managing records, and the 30-day audio retention. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest extends SignedIn {
    /**
     * After a full analysis, the backend's review endpoint is set to answer 400 so the regenerated
     * review fails. Neither that review nor the retry from the failed row sends audio to
     * transcription again. The retry sends the stored transcript unchanged to review.
     */
    @Test public void reReviewKeepsTheTranscriptAndRetryRedoesAFailure() throws Exception {
        String id = analysed("20261203150000", 20);
        String title = store.find(id).title;
        String transcript = Store.readText(store.file(id, "transcript.txt"));
        int transcribed = server.transcribed.size();
        Run.run(500);
        Run.press(home, title);
        server.fail("/reception/review", 400, 0, 1);
        Run.tap(home, "重新生成复盘");
        Run.until("the new review failed", () -> store.find(id).stage == Store.Stage.FAILED);
        assertEquals(transcribed, server.transcribed.size());
        assertEquals(transcript, Store.readText(store.file(id, "transcript.txt")));
        Run.run(500);
        // The failed row is found by its text, which includes the status code the backend
        // returned.
        Run.press(home, "处理失败：服务返回 400");
        Run.tap(home, "重新分析");
        Run.until("reviewed again", () -> store.find(id).stage == Store.Stage.DONE);
        assertEquals(transcribed, server.transcribed.size());
        assertEquals(transcript, server.reviewed.get(server.reviewed.size() - 1));
    }

    /**
     * Two records with customers are saved directly through the store, then given 500 ms to appear
     * as rows. Each deletion path then acts on one of them.
     */
    @Test public void deleteBySwipeOrMenuWithUndoAndFromDetail() throws Exception {
        Store.Reception a = store.obtain("20261204100000");
        a.customer = "周女士";
        store.save(a);
        Store.Reception b = store.obtain("20261204110000");
        b.customer = "吴先生";
        store.save(b);
        Run.run(500);

        // a long press offers delete; undo brings the row back
        Run.press(home, "接待 周女士");
        Run.tap(home, "删除这条记录");
        assertFalse(Run.screen(home).contains("接待 周女士"));
        Run.tap(home, "撤销");
        assertTrue(Run.screen(home).contains("接待 周女士"));

        // a long swipe deletes; once the 4.5 s have passed the files go too
        View row = Run.find(home.getWindow().getDecorView(), "接待 周女士");
        while (!(row instanceof Ui.SwipeRow)) row = (View) row.getParent();
        swipe(row);
        // After 1 s the row is hidden and undo is offered, but meta.json still exists: files are
        // removed only once the undo window has passed.
        Run.run(1000);
        assertFalse(Run.screen(home).contains("接待 周女士"));
        assertTrue(Run.screen(home).contains("撤销"));
        assertTrue(store.file(a.id, "meta.json").exists());
        // Another 4 s makes 5 s in total, past the 4.5 s window. The record is gone, its directory
        // is empty, and the id is marked dismissed.
        Run.run(4000);
        assertNull(store.find(a.id));
        assertFalse(store.dir(a.id).list().length > 0);
        assertTrue(store.dismissed(a.id));

        // the detail screen's menu asks first, then deletes and closes
        Run.tap(home, "接待 吴先生");
        DetailActivity detail = Run.next(DetailActivity.class);
        Run.tapIcon(detail, R.drawable.ic_more);
        Run.tap(detail, "删除这条记录");
        assertTrue(Run.screen(detail).contains("删除这条接待记录？"));
        Run.tap(detail, "删除");
        assertTrue(detail.isFinishing());
        assertNull(store.find(b.id));
    }

    /**
     * The badge holds ten seconds of speech at 16000 samples per second. Its row is created and
     * deleted before the app lists the badge files. The file stays on the badge, no record is
     * created again, and no partial download is left.
     */
    @Test public void deletedRecordingIsNotDownloadedAgain() {
        BadgeDevice badge = new BadgeDevice();
        String name = badge.record(BadgeDevice.speech(16000 * 10, 2));
        // the row of a recording still on the badge is deleted before it comes down
        store.obtain(name);
        store.delete(name);
        // The test waits until this frame has been sent to the badge, then gives the app 3 s more
        // to act on the listing.
        Run.until("listed", () -> badge.frames.contains("55aa0105"));
        Run.run(3000);
        assertEquals(java.util.List.of(name), badge.files());
        assertNull(store.find(name));
        assertFalse(store.file(name, "audio.ops.part").exists());
    }

    /**
     * Starts 10 px inside the right edge and makes five moves 16 ms apart, each a sixth of the
     * width further left, then lifts at w/6 - 10. For w = 600 that runs 590, 490, 390, 290, 190,
     * 90: 500 px, or five sixths of the row, enough for a deleting swipe.
     */
    static void swipe(View row) {
        long t = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f, w = row.getWidth();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 10, y, 0));
        for (int i = 1; i <= 5; i++) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, w - 10 - i * w / 6, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w / 6 - 10, y, 0));
    }

    @Test public void audioOlderThan30DaysIsPurgedOnResume() throws Exception {
        // Uses Run.now, the app's clock as set by Run.fresh, so the id sits 31 days before the
        // time the purge compares against.
        String old = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA)
                .format(new Date(Run.now() - 31L * 86_400_000L));
        String id = analysed(old, 12);
        assertTrue(store.file(id, "audio.ogg").exists());
        // Finishing home and launching a new one makes the purge run on resume. Both audio files
        // go, while the transcript and review stay, and the detail screen shows the notice with no
        // play icon.
        home.finish();
        MainActivity again = Run.home();
        Run.until("purged", () -> store.find(id).audioGone);
        assertFalse(store.file(id, "audio.ops").exists());
        assertFalse(store.file(id, "audio.ogg").exists());
        assertTrue(store.file(id, "transcript.txt").exists());
        assertTrue(store.file(id, "review.json").exists());
        Run.run(500);
        Run.tap(again, store.find(id).title);
        DetailActivity detail = Run.next(DetailActivity.class);
        String screen = Run.screen(detail);
        assertTrue(screen, screen.contains("录音已在 30 天后自动从手机删除，逐字稿和复盘仍保留。"));
        assertNull(Run.icon(detail.getWindow().getDecorView(), R.drawable.ic_play));
    }

    /**
     * From a fixed now: a finished record exactly 30 days old is purged, one a second younger is
     * kept, an old EMPTY record is purged, and an old FAILED one is kept. Each case gets a 10-byte
     * audio.ogg so its removal can be checked.
     */
    @Test public void purgeCutoffIsThirtyDaysForFinishedRecordsOnly() throws Exception {
        long now = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).parse("20261218120000").getTime();
        String[][] cases = {
                {"20261118120000", "DONE", "true"},      // exactly 30 days
                {"20261118120001", "DONE", "false"},     // a second younger
                {"20261001000000", "EMPTY", "true"},
                {"20261002000000", "FAILED", "false"},
        };
        for (String[] c : cases) {
            Store.Reception r = store.obtain(c[0]);
            r.stage = Store.Stage.valueOf(c[1]);
            store.save(r);
            Files.write(store.file(c[0], "audio.ogg").toPath(), new byte[10]);
        }
        // The return value counts purged records: the exact-30-day DONE case and the EMPTY one
        // make 2.
        assertEquals(2, store.purgeOldAudio(now));
        for (String[] c : cases) {
            assertEquals(c[0], Boolean.parseBoolean(c[2]), store.find(c[0]).audioGone);
            assertEquals(c[0], !Boolean.parseBoolean(c[2]), store.file(c[0], "audio.ogg").exists());
        }
    }
}

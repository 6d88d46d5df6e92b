/*
 * Tests the reception detail screen through a home screen, store and backend from the SignedIn
 * base. It covers a finished record's review, the transcript that expands, and the player that
 * seeks from the slider or a transcript line. It also covers a failed record that can be analysed
 * again. analysed(name, seconds) returns the id of a record whose files the tests then read from
 * the store.
 */
package cn.ellevik.reception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.SeekBar;

import cn.ellevik.stubs.PhoneAudio;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: the reception detail screen. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest extends SignedIn {
    /**
     * Reads the private player field by reflection so the test can check the MediaPlayer's state
     * and position.
     */
    static MediaPlayer player(DetailActivity d) throws Exception {
        Field f = DetailActivity.class.getDeclaredField("player");
        f.setAccessible(true);
        return (MediaPlayer) f.get(d);
    }

    @Test public void showsTheReviewTranscriptAndPlayer() throws Exception {
        String id = analysed("20261201103000", 60);
        JSONObject review = new JSONObject(Store.readText(store.file(id, "review.json")));
        Run.run(500);
        Run.tap(home, review.getString("title"));
        DetailActivity detail = Run.next(DetailActivity.class);
        String screen = Run.screen(detail);
        for (String part : new String[]{review.getString("outcome"), review.getString("title"), "综合评分",
                review.getString("overview"), "顾客画像", "七项能力", "做得好的地方", "可以做得更好", "试试这样说",
                "待跟进", "三天内", "逐字稿", "展开全文", "时长 1 分 0 秒"}) {
            assertTrue(part + " in\n" + screen, screen.contains(part));
        }
        assertNotNull(Run.first(detail.getWindow().getDecorView(), Ui.Ring.class));
        // a line of the second chunk, stamped with where that chunk starts
        String firstLine = java.util.Arrays.stream(Store.readText(store.file(id, "transcript.txt")).split("\n"))
                .filter(l -> !l.startsWith("00:00")).findFirst().get();
        // The collapsed transcript shows only its opening lines, so the first line stamped after
        // 00:00 must not be on screen yet.
        assertEquals(null, Run.find(detail.getWindow().getDecorView(), firstLine));

        Run.tap(detail, "展开全文");
        screen = Run.screen(detail);
        assertTrue(screen.contains("收起"));
        assertNotNull(screen, Run.find(detail.getWindow().getDecorView(), firstLine));

        // the platform knows the file's length; play, drag, and a tap on a stamped line seek
        int ms = PhoneAudio.know(store.file(id, "audio.ogg"));
        // Tells the platform the length of the encoded audio. It must come within 40 ms of the
        // 60-second recording.
        assertEquals(60_000, ms, 40);
        Run.tapIcon(detail, R.drawable.ic_play);
        MediaPlayer player = player(detail);
        assertTrue(player.isPlaying());
        assertNotNull(Run.icon(detail.getWindow().getDecorView(), R.drawable.ic_pause));
        SeekBar seek = Run.first(detail.getWindow().getDecorView(), SeekBar.class);
        assertEquals(ms, seek.getMax());
        // The listener is called with fromUser true, as a drag would be, and the player must then
        // sit within 500 ms of 30 s.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30_000, true);
        Run.run(200);
        assertEquals(30_000, player.getCurrentPosition(), 500);
        Run.tap(detail, firstLine);
        // The stamp is mm:ss, so a line stamped 01:05 gives 1 × 60 000 + 5 × 1000 = 65 000 ms.
        int stamp = Integer.parseInt(firstLine.substring(0, 2)) * 60_000 + Integer.parseInt(firstLine.substring(3, 5)) * 1000;
        assertEquals(stamp, player.getCurrentPosition(), 500);
        Run.tapIcon(detail, R.drawable.ic_pause);
        assertFalse(player.isPlaying());
    }

    @Test public void unfinishedRecordShowsItsStatusAndRetries() throws Exception {
        // The review is refused once, so the record ends up FAILED, while its transcript is still
        // shown on the detail screen.
        server.fail("/reception/review", 400, 0, 1);
        String id = analysed("20261202090000", 12);
        assertEquals(Store.Stage.FAILED, store.find(id).stage);
        Run.run(500);
        Run.tap(home, "处理失败：服务返回 400");
        DetailActivity detail = Run.next(DetailActivity.class);
        String screen = Run.screen(detail);
        assertTrue(screen, screen.contains("分析没有完成"));
        assertTrue(screen, screen.contains("逐字稿"));
        // 重新分析 sends the record through review again. Since the refusal is used up, it reaches
        // DONE and the open screen redraws with the score.
        Run.tap(detail, "重新分析");
        Run.until("reviewed", () -> store.find(id).stage == Store.Stage.DONE);
        Run.run(500);
        assertTrue(Run.screen(detail).contains("综合评分"));
    }
}

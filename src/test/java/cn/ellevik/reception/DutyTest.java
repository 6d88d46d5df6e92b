/*
 * Runs the signed-in app end to end under Robolectric, with a badge device and the test backend.
 * Receptions begun and ended on the backend should start and stop badge recording and tag the
 * download. The tests also cover the settings toggle, token refresh, and sign-out after tokens are
 * revoked. Each step waits on an observable condition through Run.until.
 */
package cn.ellevik.reception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import cn.ellevik.stubs.Backend;
import cn.ellevik.stubs.BadgeDevice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: the tablet link. */
@RunWith(RobolectricTestRunner.class)
public class DutyTest {
    Backend server;
    BadgeDevice badge;
    MainActivity home;
    Core core;

    /**
     * Order matters here: the server is reset before the home screen starts, and the badge link
     * must be READY before sign-in. The test picks a store for WANG, then waits until the duty
     * state shows it is waiting for the tablet.
     */
    @Before public void signedInAndConnected() {
        server = Run.fresh();
        badge = new BadgeDevice();
        home = Run.home();
        core = Core.get(home);
        Run.until("READY", () -> core.badge.link == Badge.Link.READY);
        Run.signIn(home, server, Backend.WANG, "国贸店");
        Run.until("on duty", () -> core.duty.state().equals("等待平板开始接待"));
    }

    /**
     * Only WANG's reception drives this phone; LI's reception appears neither on screen nor in the
     * store. The status report carries link, customer, serial, app version and battery. When the
     * reception ends, the download is tagged with its receptionId and customer.
     */
    @Test public void receptionStartsAndStopsTheRecordingAndTagsIt() throws Exception {
        String reception = server.begin(Backend.WANG, "张女士");
        server.begin(Backend.LI, "别人的客人");
        Run.until("recording", badge::recording);
        Run.run(4000);
        assertTrue(Run.screen(home), Run.screen(home).contains("平板联动 · 正在接待 张女士"));
        assertTrue(Run.screen(home), Run.screen(home).contains("正在接待 张女士 · 平板上点「结束接待」会自动停止"));
        Run.until("a status report while recording", () -> server.reports.stream().anyMatch(r ->
                r.optBoolean("recording") && reception.equals(r.optString("receptionId"))));
        // This is read only after until has seen a report with recording true for this reception,
        // so the last report describes the live recording.
        JSONObject report = server.reports.get(server.reports.size() - 1);
        assertEquals("ready", report.getString("link"));
        assertEquals("张女士", report.getString("customer"));
        assertEquals("AIREC-0A17", report.getString("serial"));
        assertEquals("1.0.0", report.getString("app"));
        assertEquals(86, report.getInt("battery"));

        Run.run(30_000);
        server.end(reception);
        Run.until("stopped", () -> !badge.recording());
        Run.until("downloaded and tagged", () -> core.badge.logText().contains("传输完成"));
        // Exactly one record exists, so the reception begun for LI produced no recording on this
        // phone.
        List<Store.Reception> all = new ArrayList<>(Store.get(home).all());
        assertEquals(1, all.size());
        assertEquals(reception, all.get(0).receptionId);
        assertEquals("张女士", all.get(0).customer);
    }

    /**
     * While the setting is off, a reception begun on the backend causes no recording for 10 s.
     * Turning it back on picks up that still-active reception, and both the settings screen and
     * home show it.
     */
    @Test public void toggleOffAndOnFromSettings() {
        Run.tapIcon(home, R.drawable.ic_settings);
        SettingsActivity settings = Run.next(SettingsActivity.class);
        Run.toggle(settings, "平板联动");
        Run.until("off", () -> core.duty.state().equals("接待联动已关闭"));
        Run.run(500);
        assertTrue(Run.screen(settings).contains("已关闭，只能在手机或工卡上手动开始录音"));
        server.begin(Backend.WANG, "张女士");
        Run.run(10_000);
        assertTrue(!badge.recording());

        Run.toggle(settings, "平板联动");
        Run.until("recording again", badge::recording);
        Run.run(500);
        assertTrue(Run.screen(settings).contains("现在：正在接待 张女士"));
        settings.finish();
        Run.run(500);
        assertTrue(Run.screen(home).contains("平板联动 · 正在接待 张女士"));
    }

    /**
     * Moving the clock 25 h ahead makes the token old enough that the app refreshes it exactly
     * once. Duty stays in its waiting state afterwards. After tokens are revoked, the app signs
     * out: the home screen shows the expired notice and the login card, and no recording or status
     * report follows a new reception.
     */
    @Test public void oldTokenIsRefreshedAndARefusedOneSignsOut() {
        String token = core.api.token();
        // Only the wall clock jumps, to uptime plus 25 hours; the uptime clock the loopers use is
        // left unchanged.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 25 * 3_600_000L);
        Run.until("refreshed", () -> server.refreshed == 1 && !core.api.token().equals(token));
        assertTrue(core.api.token().startsWith("eyJ"));
        Run.run(4000);
        assertEquals("等待平板开始接待", core.duty.state());

        server.revokeTokens();
        Run.until("signed out", () -> !core.api.signedIn());
        Run.run(4000);
        String screen = Run.screen(home);
        assertTrue(screen, screen.contains("平板联动 · 门店系统登录已过期，请重新用飞书登录"));
        assertTrue(screen, screen.contains("用飞书登录门店系统"));
        // The report count is taken before the reception begins, so the later equality proves no
        // report was sent while signed out.
        int reports = server.reports.size();
        server.begin(Backend.WANG, "张女士");
        Run.run(10_000);
        assertTrue(!badge.recording());
        assertEquals(reports, server.reports.size());
        assertNotEquals("", core.duty.state());
    }
}

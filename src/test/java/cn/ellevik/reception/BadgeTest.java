/*
 * Tests keeping the badge connected, recording by hand, and downloading then erasing recordings,
 * all through the home and settings screens. Every test starts from Run.fresh() with a new stub
 * badge, and connected() waits until the shared Badge is READY. Time passes only through Run.run
 * and Run.until, so waits such as the 45-second silence or a 65-second recording happen in
 * simulated time.
 */
package cn.ellevik.reception;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;

import cn.ellevik.stubs.BadgeDevice;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 2, 3 and 4: keeping the badge connected, recording by hand, and downloading recordings. */
@RunWith(RobolectricTestRunner.class)
public class BadgeTest {
    BadgeDevice badge;

    @Before public void fresh() {
        Run.fresh();
        badge = new BadgeDevice();
    }

    /**
     * The extra 500 ms after READY gives the status reply time to reach the screen before the
     * tests read it.
     */
    MainActivity connected() {
        MainActivity home = Run.home();
        Run.until("READY", () -> Core.get(home).badge.link == Badge.Link.READY);
        Run.run(500);
        return home;
    }

    @Test public void connectsShowsChipsNotificationAndSettings() {
        List<Badge.Link> seen = new ArrayList<>();
        // The listener is added before the home screen opens, so it sees every link change from
        // the first scan on.
        Core.get(Run.app()).badge.listen(new Listener() {
            @Override public void onBadgeChanged() { seen.add(Core.get(Run.app()).badge.link); }
        });
        MainActivity home = connected();
        assertTrue(seen.toString(), seen.indexOf(Badge.Link.SEARCHING) < seen.indexOf(Badge.Link.READY));
        String screen = Run.screen(home);
        assertTrue(screen, screen.contains("已连接"));
        assertTrue(screen, screen.contains("86%"));
        // 7592 MB divided by 1024 rounds to 7.4 GB, and 8192 MB gives the 8.0 GB shown in
        // settings.
        assertTrue(screen, screen.contains("7.4 GB"));
        // The notification with id 1 carries the link state and battery level.
        Notification n = shadowOf(home.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("工卡已连接 · 电量 86%", n.extras.getString(Notification.EXTRA_TEXT));

        Run.tapIcon(home, R.drawable.ic_settings);
        SettingsActivity settings = Run.next(SettingsActivity.class);
        String rows = Run.screen(settings);
        for (String row : new String[]{"已连接", "86%", "剩余 7.4 GB / 共 8.0 GB", "AIREC-0A17", "AIREC 2.3.1"}) {
            assertTrue(rows, rows.contains(row));
        }
        Run.tap(settings, "重新搜索工卡");
        Badge b = Core.get(home).badge;
        // Two 开始扫描 entries split the log into three pieces while more text follows the second. So
        // this waits for the manual rescan to be logged and for the link to be READY again.
        Run.until("a second scan", () -> b.logText().split("开始扫描").length == 3 && b.link == Badge.Link.READY);
        assertTrue(b.logText().contains("手动重新搜索"));
    }

    @Test public void asksForPermissionsBeforeStartingTheService() {
        String[] asked = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS};
        // The shadow application refuses all three permissions, so the activity must ask for them
        // and not start the service yet.
        shadowOf(Run.app()).denyPermissions(asked);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create().start();
        MainActivity home = c.get();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(List.of(asked), List.of(request.requestedPermissions));
        assertEquals(null, shadowOf(Run.app()).peekNextStartedService());
        // the notification permission may be refused; the Bluetooth ones may not, and the answer
        // comes just before onResume
        home.onRequestPermissionsResult(1, asked, new int[]{0, -1, 0});
        c.postCreate(null).resume().visible();
        Run.run(500);
        assertTrue(Run.screen(home).contains("需要蓝牙权限"));
        assertEquals(null, shadowOf(Run.app()).peekNextStartedService());
        // This time only the notification permission is refused, which is enough for the service
        // to start and the badge to connect.
        home.onRequestPermissionsResult(1, asked, new int[]{0, 0, -1});
        Run.services();
        Run.until("READY", () -> Core.get(home).badge.link == Badge.Link.READY);
    }

    @Test public void bluetoothOffThenOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity home = Run.home();
        Run.run(1000);
        assertTrue(Run.screen(home), Run.screen(home).contains("蓝牙已关闭"));
        // 重新连接 asks the system to switch Bluetooth on, then searches again
        shadowOf(Run.app()).clearNextStartedActivities();
        Run.tap(home, "重新连接");
        // The tap must start the system's request to enable Bluetooth and log a manual rescan,
        // even while Bluetooth is still off.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(Run.app()).getNextStartedActivity().getAction());
        assertTrue(Core.get(home).badge.logText().contains("手动重新搜索"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Run.until("READY", () -> Core.get(home).badge.link == Badge.Link.READY);
        Run.run(500);
        assertTrue(Run.screen(home).contains("已连接"));
    }

    @Test public void silentBadgeIsReconnected() {
        MainActivity home = connected();
        badge.silent = true;
        Run.until("the dead link to be noticed", () -> Core.get(home).badge.link != Badge.Link.READY);
        // A badge that stops answering is dropped after 45 seconds of silence, as recorded in the
        // log.
        assertTrue(Core.get(home).badge.logText().contains("45 秒无回应"));
        badge.silent = false;
        Run.until("READY again", () -> Core.get(home).badge.link == Badge.Link.READY);
    }

    @Test public void recordByHandThenConfirmStop() {
        MainActivity home = connected();
        Run.tapIcon(home, R.drawable.ic_mic);
        Run.until("recording", () -> Core.get(home).badge.recording);
        Run.run(65_000);
        String screen = Run.screen(home);
        assertTrue(screen, screen.contains("结束接待"));
        // After 65 seconds the timer line directly above 结束接待 reads 01 minutes.
        assertTrue(screen, screen.matches("(?s).*\n01:\\d\\d\n结束接待\n.*"));
        assertTrue(badge.recording());

        Run.tapIcon(home, R.drawable.ic_stop);
        // Tapping stop asks 结束这次接待？ and does not end the recording. Only the confirming tap stops
        // both the badge and the app.
        assertTrue(Run.screen(home).contains("结束这次接待？"));
        Run.tap(home, "结束接待");
        Run.until("stopped", () -> !badge.recording() && !Core.get(home).badge.recording);
        Run.run(1000);
        assertTrue(Run.screen(home).contains("开始接待"));
    }

    @Test public void downloadResumesAfterACutThenErases() throws Exception {
        String name = badge.record(BadgeDevice.speech(16000 * 30, 3));
        byte[] file = badge.file(name);
        // The stub breaks the first transfer halfway through the file.
        badge.cutAt = file.length / 2;
        MainActivity home = connected();
        Store store = Store.get(home);
        Run.until("downloaded", () -> store.file(name, "audio.ops").exists());
        assertArrayEquals(file, Files.readAllBytes(store.file(name, "audio.ops").toPath()));
        List<String> requests = new ArrayList<>();
        // Each read request frame starts with 55aa1307, and its text from index 36 on holds the
        // start offset in eight hex digits. The two requests must be 0 and then the offset of the
        // cut.
        for (String f : badge.frames) if (f.startsWith("55aa1307")) requests.add(f.substring(36));
        assertEquals(List.of("00000000", String.format("%08x", file.length / 2)), requests);
        // After a complete download the recording is erased from the badge, and the record is
        // queued in the store.
        Run.until("erased from the badge", () -> badge.files().isEmpty());
        // queued for analysis, which waits for a sign-in
        Run.until("queued", () -> store.find(name).stage == Store.Stage.QUEUED
                && store.find(name).note.equals("登录后开始分析"));
    }

    @Test public void transferErrorIsRetriedLater() {
        String name = badge.record(BadgeDevice.speech(16000 * 10, 5));
        badge.failTransfers = 1;
        MainActivity home = connected();
        Store store = Store.get(home);
        Run.until("the error frame", () -> Core.get(home).badge.logText().contains("工卡报错 fe"));
        // The record's note explains the interruption while the download waits to be retried.
        assertEquals("传输中断，稍后重试", store.find(name).note);
        Run.until("downloaded on the retry", () -> store.file(name, "audio.ops").exists());
    }

    @Test public void refusedEraseIsRetriedOnTheNextConnection() {
        String name = badge.record(BadgeDevice.speech(16000 * 10, 4));
        badge.refuseErase = true;
        MainActivity home = connected();
        Run.until("refused", () -> Core.get(home).badge.logText().contains("工卡拒绝删除录音 " + name));
        // After 20 seconds on the same connection a refused erase is not retried, so the file is
        // still on the badge.
        Run.run(20_000);
        assertEquals(List.of(name), badge.files());
        badge.refuseErase = false;
        badge.drop();
        Run.until("erased after reconnecting", () -> badge.files().isEmpty());
        // The file is erased after reconnecting, but the store still holds one record, so the
        // recording is not added a second time.
        assertEquals(1, Store.get(home).all().size());
    }

    /**
     * Empty defaults let a test override only onBadgeChanged.
     */
    abstract static class Listener implements Badge.Listener {
        @Override public void onRecordingStopped(String name) {}
        @Override public void onDownloaded(String name, boolean ok) {}
        @Override public void onFiles(List<String[]> files) {}
    }
}

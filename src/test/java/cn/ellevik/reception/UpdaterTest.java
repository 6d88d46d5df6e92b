/*
 * Tests the in-app update flow. Updater moves from LATEST to AVAILABLE when the backend offers a
 * newer build, to READY once downloaded, and to INSTALLING when a PackageInstaller session is
 * opened. Failures move it to ERROR. The tests drive it from the settings screen and the home
 * banner. They play the installer's answers as INSTALL_STATUS broadcasts and read started intents
 * for the permission path.
 */
package cn.ellevik.reception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import cn.ellevik.stubs.Backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11: in-app update. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * 600 KiB filled with 7 before each test; only its length is checked against what was
     * downloaded.
     */
    static final byte[] APK = new byte[600 * 1024];
    Backend server;
    MainActivity home;
    Updater updater;

    @Before public void fresh() {
        server = Run.fresh();
        Arrays.fill(APK, (byte) 7);
        home = Run.home();
        updater = Updater.get(home);
        // Each test starts once the launch check has settled on LATEST, before any newer build is
        // offered.
        Run.until("the first check", () -> updater.state == Updater.State.LATEST);
    }

    SettingsActivity settings() {
        Run.tapIcon(home, R.drawable.ic_settings);
        return Run.next(SettingsActivity.class);
    }

    @Test public void checkDownloadAndInstall() {
        SettingsActivity settings = settings();
        assertTrue(Run.screen(settings).contains("已是最新版本"));
        server.offer(2, "1.1.0", "复盘页可以直接听原声\n修复已知问题", APK);
        Run.tap(settings, "检查更新");
        Run.until("an offer", () -> Run.screen(settings).contains("有新版本 1.1.0\n复盘页可以直接听原声\n修复已知问题"));

        shadowOf(home.getPackageManager()).setCanRequestPackageInstalls(true);
        // The per-chunk pause slows the download enough that the listener catches screens showing
        // progress partway through.
        server.apkPauseMs = 40;
        List<String> seen = new ArrayList<>();
        updater.listen(() -> seen.add(Run.screen(settings)));
        Run.tap(settings, "更新");
        Run.until("installing", () -> updater.state == Updater.State.INSTALLING
                && home.getPackageManager().getPackageInstaller().getAllSessions().size() == 1);
        Run.run(500);
        // At least one captured screen shows a percentage from 1 to 99 after two spaces, that is,
        // progress partway through.
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.matches("(?s).*正在下载 1\\.1\\.0  [1-9]\\d?%.*")));
        // got equals the full APK length, so every byte arrived.
        assertEquals(APK.length, updater.got);
        assertTrue(Run.screen(settings).contains("正在安装，请在系统弹窗中确认"));

        // the installer asks the user, who declines: 安装 can be tapped again
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-user-action status carrying a confirm intent makes the app start that intent.
        // An aborted status afterwards returns Updater to READY, where 安装 opens a second installer
        // session.
        home.sendBroadcast(new Intent("cn.ellevik.reception.INSTALL_STATUS").setPackage(home.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        Run.run(200);
        assertEquals(confirm.getAction(), shadowOf(Run.app()).getNextStartedActivity().getAction());
        home.sendBroadcast(new Intent("cn.ellevik.reception.INSTALL_STATUS").setPackage(home.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        Run.run(500);
        assertEquals(Updater.State.READY, updater.state);
        assertTrue(Run.screen(settings).contains("新版本 1.1.0 已下载，点安装即可"));
        Run.tap(settings, "安装");
        Run.until("installing again", () -> updater.state == Updater.State.INSTALLING
                && home.getPackageManager().getPackageInstaller().getAllSessions().size() == 2);
    }

    /**
     * Install permission is never granted here, so 安装 leads to a sheet whose 去设置 opens the
     * unknown-sources setting for this package. Tapping 安装 in settings does the same, and the
     * state stays READY throughout.
     */
    @Test public void withoutInstallPermissionTheBannerLeadsToTheSetting() {
        server.offer(3, "1.2.0", "更稳定的连接", APK);
        updater.check(true);
        Run.until("the banner", () -> Run.screen(home).contains("新版本 1.2.0\n更稳定的连接"));
        Run.tap(home, "更新");
        Run.until("downloaded", () -> updater.state == Updater.State.READY);
        Run.run(300);
        assertTrue(Run.screen(home).contains("安装"));
        Run.tap(home, "安装");
        Run.tap(home, "去设置");
        Intent i = shadowOf(Run.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
        assertEquals("package:cn.ellevik.reception", i.getDataString());
        SettingsActivity settings = settings();
        Run.tap(settings, "安装");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(Run.app()).getNextStartedActivity().getAction());
        assertEquals(Updater.State.READY, updater.state);
    }

    /**
     * A 503 on the latest-version check shows the error and a retry button that checks again. A
     * download whose file has been removed from the server fails with 404 on the home banner, and
     * retry downloads again once the build is offered.
     */
    @Test public void failuresShowTheErrorAndRetry() {
        SettingsActivity settings = settings();
        server.fail("/reception/app/latest", 503, 1, 1);
        Run.tap(settings, "检查更新");
        Run.until("the error", () -> Run.screen(settings).contains("检查更新失败（服务返回 503）"));
        assertTrue(Run.screen(settings).contains("重试"));
        server.offer(1, "1.0.0", "", APK);
        Run.tap(settings, "重试");
        Run.until("latest", () -> updater.state == Updater.State.LATEST);

        // a download that fails shows the error on the home banner, and 重试 downloads again
        server.offer(2, "1.1.0", "新功能", APK);
        updater.check(true);
        Run.until("available", () -> updater.state == Updater.State.AVAILABLE);
        settings.finish();
        Run.run(500);
        // reset drops the offered build, so the download that follows is answered 404.
        server.reset();   // the file is gone from the update server
        Run.tap(home, "更新");
        Run.until("the download error", () -> updater.state == Updater.State.ERROR);
        Run.run(300);
        assertTrue(Run.screen(home), Run.screen(home).contains("下载更新失败（服务返回 404）\n重试"));
        server.offer(2, "1.1.0", "新功能", APK);
        Run.tap(home, "重试");
        Run.until("downloaded", () -> updater.state == Updater.State.READY);
    }
}

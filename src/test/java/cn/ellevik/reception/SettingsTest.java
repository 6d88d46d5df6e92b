/*
 * Walks one signed-in session through the settings screen. It checks storage use, account, version
 * and update texts, then the connection log and copying it. It also toggles the badge LED and
 * confirms the badge's reply, then signs out through the confirmation sheet.
 */
package cn.ellevik.reception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;

import cn.ellevik.stubs.Backend;
import cn.ellevik.stubs.BadgeDevice;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10: the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test public void logLedRetentionAccountAndSignOut() throws Exception {
        Backend server = Run.fresh();
        BadgeDevice badge = new BadgeDevice();
        MainActivity home = Run.home();
        Core core = Core.get(home);
        Run.until("READY", () -> core.badge.link == Badge.Link.READY);
        Run.signIn(home, server, Backend.LI, null);
        Store store = Store.get(home);
        store.obtain("20261210100000");
        // 40 × 1024 bytes is shown as 40 KB, so the size is reported in units of 1024 bytes.
        Files.write(store.file("20261210100000", "audio.ogg").toPath(), new byte[40 * 1024]);

        Run.tapIcon(home, R.drawable.ic_settings);
        SettingsActivity settings = Run.next(SettingsActivity.class);
        String screen = Run.screen(settings);
        for (String part : new String[]{"现在录音占用 40 KB。", "李青 · 国贸店", "飞书登录 · 门店系统测试服",
                "平板联动", "先看工卡 1.0.0", "已是最新版本", "检查更新"}) {
            assertTrue(part + " in\n" + screen, screen.contains(part));
        }

        Run.tap(settings, "连接记录");
        assertTrue(Run.screen(settings).contains("握手成功，工卡 AIREC-0A17"));
        // The clipboard must hold exactly the full log text, not just the lines visible on screen.
        Run.tap(settings, "复制全部");
        ClipboardManager clip = settings.getSystemService(ClipboardManager.class);
        assertEquals(core.badge.logText(), clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(Run.screen(settings).contains("已复制，可以粘贴发给技术人员"));

        // The LED starts off on the badge. The toggle counts as done only when the badge shows it
        // on and the log records the badge's reply.
        assertFalse(badge.led);
        Run.toggle(settings, "工卡指示灯");
        Run.until("the LED on", () -> badge.led && core.badge.logText().contains("工卡回复指示灯设置：00"));
        assertTrue(core.badge.ledOn());

        // The first tap opens the confirmation sheet. The second finds the same text in the sheet,
        // which tap searches first, and confirms.
        Run.tap(settings, "退出登录");
        assertTrue(Run.screen(settings).contains("退出登录？"));
        Run.tap(settings, "退出登录");
        assertFalse(core.api.signedIn());
        screen = Run.screen(settings);
        assertTrue(screen, screen.contains("飞书登录"));
        assertFalse(screen, screen.contains("李青"));
        settings.finish();
        Run.run(500);
        assertTrue(Run.screen(home).contains("用飞书登录门店系统"));
    }
}

/*
 * Checks what a fresh, signed-out app shows on launch: the header with a time-of-day greeting and
 * date, the login card and the empty-list notice. It also checks the theme and launcher icon the
 * manifest assigns.
 */
package cn.ellevik.reception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the home screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Before public void fresh() { Run.fresh(); }

    @Test public void showsHeaderLoginCardAndEmptyList() throws Exception {
        MainActivity home = Run.home();
        String screen = Run.screen(home);
        assertTrue(screen, screen.contains("先看工卡"));
        // The pattern allows one of five greetings, then month, day and weekday. (?s) lets the
        // trailing .* run over the rest of the screen text, which spans many lines.
        assertTrue(screen, screen.matches("(?s)(夜深了|早上好|中午好|下午好|晚上好) · \\d+月\\d+日 星期.*"));
        assertTrue(screen, screen.contains("用飞书登录门店系统"));
        assertTrue(screen, screen.contains("还没有接待记录"));
        // the theme and the launcher icon come from the packaged resources
        ActivityInfo info = home.getPackageManager().getActivityInfo(home.getComponentName(), 0);
        assertEquals(R.style.AppTheme, info.getThemeResource());
        assertEquals(R.mipmap.ic_launcher, home.getApplicationInfo().icon);
    }
}

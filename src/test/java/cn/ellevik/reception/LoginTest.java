/*
 * Drives sign-in through LoginActivity's WebView. The test reads the authorize URL the WebView
 * loaded and has the backend approve it, which returns a callback URL. That URL is handed to the
 * WebViewClient as if the page had navigated there. From that point the app shows the store
 * picker, the failure sheet or finishes, and the session is read back through Api.
 */
package cn.ellevik.reception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import cn.ellevik.stubs.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 8: Feishu login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    Backend server;
    MainActivity home;

    @Before public void fresh() {
        server = Run.fresh();
        home = Run.home();
    }

    @Test public void signsInWithAStorePickAndKeepsTheSession() {
        Run.tap(home, "登录");
        LoginActivity login = Run.next(LoginActivity.class);
        WebView web = Run.first(login.getWindow().getDecorView(), WebView.class);
        Run.until("the authorize page", () -> shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.base + "/feishu/authorize?state="));
        String callback = server.approve(shadowOf(web).getLastLoadedUrl(), Backend.WANG);
        // true means the app takes over the callback itself instead of letting the WebView load
        // it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
        Run.until("the store picker", () -> Run.screen(login).contains("你在哪家门店上班？"));
        String sheet = Run.screen(login);
        // WANG is offered both stores, on adjacent lines in this order.
        assertTrue(sheet, sheet.contains("国贸店\n三里屯店"));
        Run.tap(login, "三里屯店");
        Run.until("signed in", login::isFinishing);
        assertEquals("已登录：王小禾 · 三里屯店", ShadowToast.getTextOfLatestToast());

        Api api = Core.get(home).api;
        assertTrue(api.token().startsWith("eyJ"));
        // The store id comes from the backend's answer for the picked store, not from the label
        // that was tapped.
        assertEquals("M02", api.storeId());
        assertFalse(api.refreshToken().isEmpty());
        Run.run(500);
        assertFalse(Run.screen(home).contains("用飞书登录门店系统"));
        Run.tapIcon(home, R.drawable.ic_settings);
        String settings = Run.screen(Run.next(SettingsActivity.class));
        assertTrue(settings, settings.contains("王小禾 · 三里屯店"));
    }

    @Test public void refusedCodeShowsTheFailureAndRetryStartsOver() {
        Run.tap(home, "登录");
        LoginActivity login = Run.next(LoginActivity.class);
        WebView web = Run.first(login.getWindow().getDecorView(), WebView.class);
        Run.until("the authorize page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String first = shadowOf(web).getLastLoadedUrl();
        String callback = server.approve(first, Backend.LI);
        // Only the code parameter is swapped, so the callback shape stays valid but the backend
        // refuses the exchange, and the app shows its failure sheet with the expired-authorization
        // text.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback.replaceFirst("code=[^&]+", "code=forged"));
        Run.until("the failure sheet", () -> Run.screen(login).contains("登录没有成功"));
        assertTrue(Run.screen(login).contains("飞书授权已失效，请重新登录"));

        Run.tap(login, "重试");
        // Retry must load a fresh authorize URL; the first one is already used, so the test waits
        // until the loaded URL differs from it.
        Run.until("a new authorize page", () -> !first.equals(shadowOf(web).getLastLoadedUrl()));
        String again = server.approve(shadowOf(web).getLastLoadedUrl(), Backend.LI);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, again);
        Run.until("signed in", login::isFinishing);
        assertNotEquals("", Core.get(home).api.token());
        // LI has a single store, so no picker appears and sign-in finishes right after the
        // callback.
        assertEquals("李青", Core.get(home).api.name());
    }
}

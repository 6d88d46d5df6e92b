/*
 * Checks how Api and Prevision report each kind of failure against the stub backend. The failures
 * covered are a required store pick, a code used twice, revoked tokens, refused refreshes, and
 * busy or erroring services. Each test starts from Run.fresh(), and the two tests that need a
 * session sign in through approve and Prevision.login first.
 */
package cn.ellevik.reception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import cn.ellevik.stubs.Backend;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The error branches that Api and Prevision hand to their callers. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    Backend server;
    Api api;

    @Before public void fresh() {
        server = Run.fresh();
        api = new Api(Run.app());
    }

    /**
     * The backend approves the authorize URL as the given staff member and returns the callback.
     * The tests read its code and state query parameters from it.
     */
    Uri approve(Backend.Staff staff) throws IOException {
        return Uri.parse(server.approve(Prevision.authorizeUrl(), staff));
    }

    @Test public void severalStoresNeedAPickAndABadCodeIsFatal() throws Exception {
        Uri callback = approve(Backend.WANG);
        try {
            Prevision.login(callback.getQueryParameter("code"), callback.getQueryParameter("state"));
            fail("a store must be picked");
        } catch (Prevision.NeedStore ns) {
            // Each store is a String pair of id and name. Index 1 is the one picked here, and its
            // id is passed to pickStore together with the ticket.
            assertEquals(2, ns.stores.size());
            assertEquals("三里屯店", ns.stores.get(1)[1]);
            Prevision.Session s = Prevision.pickStore(ns.ticket, ns.stores.get(1)[0]);
            assertEquals("三里屯店", s.storeName);
            assertEquals("S1001", s.staffId);
            assertFalse(s.refresh.isEmpty());
            // The picked session must expire more than six days from now, that is, more than 6 ×
            // 86 400 000 ms.
            assertTrue(s.expiresAt > Run.now() + 6 * 86_400_000L);
        }
        try {
            // Logging in again with the same callback code must fail as Fatal, because a code can
            // be used only once.
            Prevision.login(callback.getQueryParameter("code"), callback.getQueryParameter("state"));
            fail("a code is good once");
        } catch (Api.Fatal e) {
            assertEquals("飞书授权已失效，请重新登录", e.getMessage());
        }
    }

    @Test public void unauthorizedClearsTheTokenAndARefusedRefreshSignsOutOnlyWhenExpired() throws Exception {
        Uri callback = approve(Backend.LI);
        api.save(Prevision.login(callback.getQueryParameter("code"), callback.getQueryParameter("state")));
        api.postStatus(new JSONObject().put("link", "ready"));
        assertEquals(1, server.reports.size());
        // Once the backend revokes its tokens, the next call raises Unauthorized, and that call
        // also clears the saved sign-in.
        server.revokeTokens();
        try {
            api.postStatus(new JSONObject());
            fail();
        } catch (Api.Unauthorized e) {
            assertFalse(api.signedIn());
        }
        try {
            Prevision.refresh("unknown");
            fail();
        } catch (Api.Unauthorized expected) {
        }
        // a refresh the backend refuses keeps a session that has not expired yet
        callback = approve(Backend.LI);
        Prevision.Session s = Prevision.login(callback.getQueryParameter("code"), callback.getQueryParameter("state"));
        // A refresh token the backend does not know, with 30 minutes (1 800 000 ms) left, must
        // keep the session. The same refusal one millisecond past expiry must sign it out.
        s.refresh = "unknown";
        s.expiresAt = Run.now() + 1_800_000L;
        api.save(s);
        api.refreshIfOld();
        assertTrue(api.signedIn());
        s.expiresAt = Run.now() - 1;
        api.save(s);
        api.refreshIfOld();
        assertFalse(api.signedIn());
    }

    @Test public void busyServerAsksToRetryWithAClampedWaitAndOtherErrorsAreFatal() throws Exception {
        Uri callback = approve(Backend.LI);
        api.save(Prevision.login(callback.getQueryParameter("code"), callback.getQueryParameter("state")));
        // A 429 and a 503 both become Retry with a readable message. Per the test name the wait is
        // clamped, and the asserted afterMs values are 5 000 ms here and 300 000 ms for the 503
        // below.
        server.fail("/reception/transcribe", 429, 2, 1);
        try {
            api.transcribe(new byte[44]);
            fail();
        } catch (Api.Retry e) {
            assertEquals("请求太频繁", e.getMessage());
            assertEquals(5000, e.afterMs);
        }
        server.fail("/reception/review", 503, 600, 1);
        try {
            api.review("00:00  【店员】您好");
            fail();
        } catch (Api.Retry e) {
            assertEquals("AI 服务繁忙", e.getMessage());
            assertEquals(300_000, e.afterMs);
        }
        server.fail("/reception/review", 400, 0, 1);
        try {
            api.review("00:00  【店员】您好");
            fail();
        } catch (Api.Fatal e) {
            assertEquals("服务返回 400", e.getMessage());
        }
        // Neither Retry nor Fatal touches the sign-in. Only Unauthorized clears it.
        assertTrue(api.signedIn());
        server.fail("/api/appointment/manage/reception/active", 502, 1, 1);
        try {
            Prevision.mine(api.token());
            fail();
        } catch (Api.Retry e) {
            // Prevision.mine turns a 502 into Retry as well, with a 15 000 ms wait.
            assertEquals(15_000, e.afterMs);
        }
    }
}

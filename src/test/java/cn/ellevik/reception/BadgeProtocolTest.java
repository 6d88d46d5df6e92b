/*
 * Checks the badge link's protocol rules against the stub badge: frames split across
 * notifications, the handshake retry limit, and cancelling a scan that is under way. Each test
 * starts from Run.fresh() and drives the shared Badge from Core.
 */
package cn.ellevik.reception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import cn.ellevik.stubs.BadgeDevice;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The protocol rules the badge jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class BadgeProtocolTest {
    BadgeDevice badge;
    Badge app;

    @Before public void fresh() {
        Run.fresh();
        badge = new BadgeDevice();
        app = Core.get(Run.app()).badge;
    }

    @Test public void framesSplitAcrossNotificationsAreJoined() {
        app.start();
        Run.until("READY", () -> app.link == Badge.Link.READY);
        // A notifySize of 3 makes the stub deliver each frame in several small notifications. The
        // status below can only arrive whole if Badge joins them.
        badge.notifySize = 3;
        badge.battery = 42;
        badge.charging = true;
        app.refresh();
        Run.until("the new battery", () -> app.battery == 42);
        Run.run(500);
        assertTrue(app.charging);
        // 7592 of 8192 MB free is what the home screen later shows as 7.4 of 8.0 GB.
        assertEquals(7592, app.freeMb);
        assertEquals(8192, app.totalMb);
    }

    @Test public void sixUnansweredHandshakesGiveUpAndReconnect() {
        badge.silent = true;
        app.start();
        Run.until("giving up", () -> app.logText().contains("握手无回应，重连"));
        // The handshake frame is sent exactly six times before the link gives up and reconnects.
        assertEquals(6, badge.frames.stream().filter("55aa0101"::equals).count());
        badge.silent = false;
        Run.until("READY", () -> app.link == Badge.Link.READY);
    }

    @Test public void stopAndRetryEndTheScanUnderWay() {
        // The badge thread holds its posts, so the scan's result waits behind the stop or retry.
        for (Looper l : ShadowLooper.getAllLoopers()) if (l.getThread().getName().equals("badge")) shadowOf(l).pause();
        app.start();
        app.stop();
        Run.run(2000);
        assertEquals(Badge.Link.OFF, app.link);
        app.start();
        app.retry();
        Run.until("READY", () -> app.link == Badge.Link.READY);
        // No scan callback may remain registered once the retry has reached READY.
        assertEquals(Set.of(), shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
    }
}

package cn.ellevik.reception;

import cn.ellevik.stubs.Backend;
import cn.ellevik.stubs.BadgeDevice;

import java.nio.file.Files;

import org.junit.Before;

/** A fresh app on its home screen, signed in with a single-store account: where records are managed. */
abstract class SignedIn {
    Backend server;
    MainActivity home;
    Store store;

    @Before public void signedIn() {
        server = Run.fresh();
        home = Run.home();
        store = Store.get(home);
        Run.signIn(home, server, Backend.LI, null);
    }

    /** A recording placed as audio.ops, as the badge download leaves it, then analysed. */
    String analysed(String id, int seconds) throws Exception {
        Files.write(store.file(id, "audio.ops").toPath(), BadgeDevice.encode(BadgeDevice.speech(16000 * seconds, seconds)));
        Store.Reception r = store.obtain(id);
        r.size = seconds * 4000L;
        r.stage = Store.Stage.QUEUED;
        store.save(r);
        Core.get(Run.app()).pipeline.kick();
        Run.until("analysed", () -> !store.find(id).busy());
        return id;
    }
}

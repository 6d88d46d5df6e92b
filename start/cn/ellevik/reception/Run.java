/*
 * Runs the app under Robolectric as Android and its user would: a fresh process with the stand-ins
 * of stubs/ in place, the permissions granted, the BadgeService that MainActivity starts created,
 * the clock let run, and the screens read and tapped by their texts. Shared by Start and the tests.
 */
package cn.ellevik.reception;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import cn.ellevik.stubs.Backend;
import cn.ellevik.stubs.PhoneAudio;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public final class Run {
    private Run() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** The app's time: Robolectric's clock (a test class itself reads the machine's). */
    static long now() { return System.currentTimeMillis(); }

    /**
     * A new process: the server stand-in started and emptied (before any class reads its
     * address), the app's singletons dropped, the Opus decoder in place and the permissions that
     * MainActivity asks for granted, as the user would.
     */
    static Backend fresh() {
        // Robolectric's clock starts near 0; the app keeps dates, so it starts today.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        Backend server = Backend.start();
        server.reset();
        try {
            for (Class<?> c : new Class<?>[]{Core.class, Store.class, Updater.class}) {
                java.lang.reflect.Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        PhoneAudio.install();
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        return server;
    }

    /** The activities on screen, the top one in front; those below are stopped. */
    private static final ArrayDeque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    /** Launches MainActivity, then creates the BadgeService it started, as the system would. */
    static MainActivity home() {
        screens.clear();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        screens.push(c);
        services();
        return c.get();
    }

    /** Creates each service that was started and not yet running. */
    static void services() {
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(BadgeService.class.getName())) {
                Robolectric.buildService(BadgeService.class, i).create().startCommand(0, 1);
            }
        }
    }

    /** Starts the activity that the app asked for last, in front of the one on screen. */
    static <T extends Activity> T next(Class<T> type) {
        Intent i = shadowOf(app()).getNextStartedActivity();
        if (i == null || !i.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", got " + i);
        }
        if (!screens.isEmpty()) screens.peek().pause().stop();
        ActivityController<T> c = Robolectric.buildActivity(type, i).setup();
        screens.push(c);
        return c.get();
    }

    /** A finished activity leaves the screen, and the one below comes back to the front. */
    private static void back() {
        while (screens.size() > 1 && screens.peek().get().isFinishing()) {
            screens.pop().pause().stop().destroy();
            screens.peek().restart().resume();
        }
    }

    /** Lets the clock run for ms; every Handler, on the main and the background loopers, does its due work. */
    static void run(long ms) {
        for (long t = 0; t < ms; t += 50) step(Math.min(50, ms - t));
    }

    private static void step(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l != Looper.getMainLooper() && l.getThread().isAlive()) shadowOf(l).idle();
        }
        ShadowLooper.idleMainLooper();
        back();
    }

    /**
     * Lets the clock run until cond holds, 50 ms at a time, with a moment of real time between
     * steps for the threads that do not run on a Handler; fails after 4000 steps.
     */
    static void until(String what, BooleanSupplier cond) {
        for (int steps = 0; !cond.getAsBoolean(); steps++) {
            if (steps > 4000) throw new AssertionError("timed out waiting for " + what);
            step(50);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The visible texts of the screen and of any sheet over it, one per line. */
    static String screen(Activity a) {
        StringBuilder sb = new StringBuilder();
        texts(a.getWindow().getDecorView(), sb);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) texts(d.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** Taps the visible view showing this text (or its nearest clickable parent), in a sheet first. */
    static void tap(Activity a, String text) {
        View v = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) {
                View found = find(d.getWindow().getDecorView(), text);
                if (found != null) v = found;
            }
        }
        if (v == null) v = find(a.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no \"" + text + "\" on screen:\n" + screen(a));
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        run(400);   // the press, and a sheet's slide-out before its action runs
    }

    /** Long-presses the row showing this text. */
    static void press(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no \"" + text + "\" on screen:\n" + screen(a));
        while (!v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performLongClick();
        run(400);
    }

    /** Taps the icon-only button that shows this drawable. */
    static void tapIcon(Activity a, int drawable) {
        View v = icon(a.getWindow().getDecorView(), drawable);
        if (v == null) throw new AssertionError("no icon " + drawable);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        run(400);
    }

    /** Flips the switch on the row that shows this text. */
    static void toggle(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        Switch s = null;
        while (s == null && v != null && v.getParent() instanceof View) {
            v = (View) v.getParent();
            s = first(v, Switch.class);
        }
        if (s == null) throw new AssertionError("no switch beside \"" + text + "\"");
        s.performClick();
        run(400);
    }

    /** The first visible view, depth first, that matches. */
    static View first(View v, Predicate<View> match) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = first(((ViewGroup) v).getChildAt(i), match);
                if (f != null) return f;
            }
        }
        return null;
    }

    static View find(View v, String text) {
        return first(v, x -> x instanceof TextView && text.contentEquals(((TextView) x).getText()));
    }

    static View icon(View v, int drawable) {
        return first(v, x -> x instanceof ImageView && ((ImageView) x).getDrawable() != null
                && shadowOf(((ImageView) x).getDrawable()).getCreatedFromResId() == drawable);
    }

    static <T extends View> T first(View v, Class<T> type) {
        return type.cast(first(v, type::isInstance));
    }

    /**
     * Signs in as the user does: the login card opens LoginActivity, the stand-in Feishu page
     * approves and sends the WebView to the callback, and a store is picked when asked.
     */
    static void signIn(Activity from, Backend server, Backend.Staff staff, String store) {
        tap(from, "登录");
        LoginActivity login = next(LoginActivity.class);
        WebView web = first(login.getWindow().getDecorView(), WebView.class);
        until("the authorize page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String callback = server.approve(shadowOf(web).getLastLoadedUrl(), staff);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
        if (store != null) {
            until("the store picker", () -> screen(login).contains(store));
            tap(login, store);
        }
        until("signed in", login::isFinishing);
    }
}

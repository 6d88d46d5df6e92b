/*
 * Checks DutyLogic.step, which takes the list of active receptions, a badge Card and a time in ms,
 * and decides when to send start or stop. The Card double records each command in sent, so the
 * assertions check both order and count. list builds the reception entries.
 */
package cn.ellevik.reception;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules that turn the list of active receptions into badge commands. */
public class DutyLogicTest {
    /**
     * Card double: the test sets ready and recording directly, start and stop only append to sent,
     * and the recording name is non-empty only while recording is true.
     */
    static final class Card implements DutyLogic.Card {
        boolean ready = true, recording;
        List<String> sent = new ArrayList<>();
        @Override public boolean ready() { return ready; }
        @Override public boolean recording() { return recording; }
        @Override public String recordingName() { return recording ? "20261218100000" : ""; }
        @Override public void start() { sent.add("start"); }
        @Override public void stop() { sent.add("stop"); }
    }

    /**
     * Each entry gets the given id and a customer name built from it, so the tag assertions can
     * tell receptions apart.
     */
    static List<Prevision.Active> list(String... ids) {
        List<Prevision.Active> l = new ArrayList<>();
        for (String id : ids) {
            Prevision.Active a = new Prevision.Active();
            a.receptionId = id;
            a.name = "客人" + id;
            l.add(a);
        }
        return l;
    }

    /**
     * Nothing is sent while the card is not ready. Once ready, twenty steps with R1 still active
     * produce only three starts, because the card never reports recording.
     */
    @Test public void startIsTriedThreeTimesAtMostThenTaggedWhileRecording() {
        DutyLogic logic = new DutyLogic();
        Card card = new Card();
        card.ready = false;
        logic.step(list("R1"), card, 1000);
        assertEquals(List.of(), card.sent);
        card.ready = true;
        // t takes the values 2000, 5000 and so on up to 59000: twenty calls, 3 s apart.
        for (long t = 2000; t <= 60_000; t += 3000) logic.step(list("R1"), card, t);
        assertEquals(List.of("start", "start", "start"), card.sent);
        card.recording = true;
        // The step is passed null instead of a list, and the tag still comes from R1, the
        // reception seen while starting.
        logic.step(null, card, 61_000);
        assertEquals("20261218100000", logic.tagName);
        assertEquals("R1", logic.tagReception);
        assertEquals("客人R1", logic.tagCustomer);
    }

    /**
     * The card already records when R1 appears, so no start is sent. Stops go out at 1000 and
     * again at 7001, but not at 5000. A later reception starts once the card has stopped.
     */
    @Test public void endedReceptionStopsAndResendsEverySixSeconds() {
        DutyLogic logic = new DutyLogic();
        Card card = new Card();
        card.recording = true;   // already recording: taken as started, no start is sent
        logic.step(list("R1"), card, 0);
        logic.step(list(), card, 1000);
        logic.step(list(), card, 5000);
        // 7001 is 6001 ms after the first stop at 1000, just past six seconds, so a second stop is
        // sent. At 5000 only 4000 ms had passed.
        logic.step(list(), card, 7001);
        assertEquals(List.of("stop", "stop"), card.sent);
        card.recording = false;
        logic.step(list("R2"), card, 8000);
        assertEquals("R2", logic.current);
        assertEquals(List.of("stop", "stop", "start"), card.sent);
    }
}

/*
 * State machine that maps the active-reception list to badge start and stop commands through Card.
 * step first finishes any pending stop, then drops a reception that has left the list. It then
 * adopts the first listed reception when idle and sends start with limited retries. While
 * recording, it sets a tag for Duty to collect. Only current, currentName, started and stopping
 * are persisted, so retry timers start from zero after load.
 */
package cn.ellevik.reception;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class DutyLogic {
    interface Card {
        boolean ready();
        boolean recording();
        String recordingName();
        void start();
        void stop();
    }

    // 录音启停的进度。
    boolean started;
    boolean stopping;
    long startSentAt;
    int startTries;
    long stopSentAt;

    String current = "";
    String currentName = "";
    /** 待记下的对应关系：录音名 → 接待单 ID 和客人。 */
    String tagName = "";
    String tagReception = "";
    String tagCustomer = "";

    /** 按本人正在接待的单推进一步：有单就开录，单结束就停录。 */
    void step(List<Prevision.Active> mine, Card card, long now) {
        if (stopping) {
            if (card.recording()) {
                // Stop is resent every 6 s while the badge keeps recording, and commands are only
                // sent when the badge is ready.
                if (card.ready() && now - stopSentAt > 6000) {
                    card.stop();
                    stopSentAt = now;
                }
                return;
            }
            stopping = false;
            current = "";
            currentName = "";
            started = false;
        }

        if (mine == null) {
            // 取不到接待单时不改变录音，只记下录音名。
            tag(card);
            return;
        }

        // 当前接待单已不在名单里：正在录就停录，否则清空。
        Prevision.Active seat = null;
        for (Prevision.Active m : mine) if (m.receptionId.equals(current)) seat = m;

        if (!current.isEmpty() && seat == null) {
            if (card.recording()) {
                stopping = true;
                // If the badge is not ready, the stopping branch sends the stop once it is,
                // because stopSentAt is still old.
                if (card.ready()) { card.stop(); stopSentAt = now; }
                return;
            }
            current = "";
            currentName = "";
            started = false;
        }

        // 没有当前单时接名单上的第一单。
        if (current.isEmpty() && !mine.isEmpty()) {
            Prevision.Active first = mine.get(0);
            current = first.receptionId;
            currentName = first.name;
            // A badge that is already recording is taken as started, so no start is sent.
            started = card.recording();
            startTries = 0;
            startSentAt = 0;
        }

        if (current.isEmpty()) return;

        if (card.recording()) {
            started = true;
            tag(card);
            return;
        }
        // Once started is true, start is not sent again for this reception.
        if (started || !card.ready()) return;

        // At most three starts per reception: for example at 0, 9000 and 18000 (each more than 8 s
        // apart), and none after that.
        if (startSentAt == 0 || (now - startSentAt > 8000 && startTries < 3)) {
            card.start();
            startSentAt = now;
            startTries++;
        }
    }

    private void tag(Card card) {
        if (current.isEmpty() || !card.recording()) return;
        String name = card.recordingName();
        if (name == null || name.isEmpty()) return;
        tagName = name;
        tagReception = current;
        tagCustomer = currentName;
    }

    JSONObject save() throws JSONException {
        return new JSONObject()
            .put("current", current)
            .put("currentName", currentName)
            .put("started", started)
            .put("stopping", stopping);
    }

    void load(JSONObject o) {
        // Missing keys give empty strings and false, so {} restores the idle state.
        current = o.optString("current");
        currentName = o.optString("currentName");
        started = o.optBoolean("started");
        stopping = o.optBoolean("stopping");
    }
}

/*
 * Shows one reception record, picked by the "id" intent extra, and rebuilds the whole screen from
 * the Store whenever that record's stage changes. render() reads review.json. For a finished
 * record it stacks a score header, the audio player, the customer profile, the ability dimensions,
 * highlights, improvements, follow-ups and the transcript. Otherwise it shows a status card with
 * an optional retry button, followed by whatever audio and transcript files already exist. The
 * MediaPlayer is created only on the first play, drag or timestamp tap, and updatePlay() re-posts
 * itself on the main handler every 300 ms while audio plays. The store listener is attached only
 * between onResume and onPause, and onDestroy clears pending ticks before releasing the player.
 */
package cn.ellevik.reception;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/** 接待详情：复盘卡片、逐字稿和录音播放器。 */
public final class DetailActivity extends Activity implements Store.Listener {

    /**
     * Record key from the intent; every store lookup and file path on this screen uses it, and
     * when store.find returns null for it the activity finishes.
     */
    private String id;
    private Store store;
    /**
     * Bound to the main looper so the progress ticks posted by updatePlay run on the UI thread;
     * only those ticks are posted here, so removeCallbacksAndMessages(null) clears exactly them.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private LinearLayout body;
    private TextView statusView;
    /**
     * Stage drawn by the last render; onStoreChanged compares against it to choose between a full
     * rebuild and a status-text refresh, and statusView is non-null only while the
     * not-yet-reviewed card is shown.
     */
    private Store.Stage shownStage;

    // 播放
    private MediaPlayer player;
    /**
     * Set by player() each time a player card is drawn, so they always point at the most recent
     * card's views.
     */
    private ImageView play;
    private SeekBar seek;
    private TextView position;

    /**
     * Reset to 0 on every render and pre-incremented in section(), so the first section passes 1
     * to Ui.enter while the header passes 0.
     */
    private int sectionIndex;
    /**
     * Kept across re-renders, so an expanded transcript stays expanded after a stage change
     * rebuilds the screen.
     */
    private boolean transcriptOpen;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        id = getIntent().getStringExtra("id");
        store = Store.get(this);
        Ui.backdrop(this);

        ScrollView scroll = new ScrollView(this);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        // These paddings apply only until the insets listener runs and replaces top and bottom
        // with inset-based values; the sides stay at pad.
        int pad = Ui.dp(this, 18);
        int topPad = Ui.dp(this, 24);
        int bottomPad = Ui.dp(this, 48);
        body.setPadding(pad, topPad, pad, bottomPad);
        scroll.addView(body);
        // 刘海和底部手势条都不能压住内容
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            // Top becomes the system top inset plus Ui.dp(this, 12) and bottom the system bottom
            // inset plus Ui.dp(this, 40); the insets are returned unchanged.
            body.setPadding(pad,
                    insets.getSystemWindowInsetTop() + Ui.dp(this, 12),
                    pad,
                    insets.getSystemWindowInsetBottom() + Ui.dp(this, 40));
            return insets;
        });
        scroll.setVerticalScrollBarEnabled(false);
        Ui.immersive(this);

        setContentView(scroll);
        // body must already exist because render() clears it and fills it.
        render();
    }

    @Override protected void onResume() {
        super.onResume();
        store.listen(this);
    }

    @Override protected void onPause() {
        store.unlisten(this);
        // Leaving the screen pauses audio and calls updatePlay, which swaps the icon back to play
        // and drops the pending tick without posting a new one because the player is no longer
        // playing.
        if (player != null && player.isPlaying()) {
            player.pause();
            updatePlay();
        }
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Pending ticks are removed before release so a queued updatePlay cannot touch a released
        // player.
        main.removeCallbacksAndMessages(null);
        if (player != null) player.release();
        super.onDestroy();
    }

    /**
     * A missing record closes the screen. The same stage while still busy only rewrites the status
     * line, which keeps the scroll position and the player. A different stage rebuilds everything.
     * The same stage when not busy changes nothing.
     */
    @Override public void onStoreChanged() {
        Store.Reception row = store.find(id);
        if (row == null) {
            finish();
            return;
        }
        if (row.stage == shownStage && row.busy() && statusView != null) {
            statusView.setText(MainActivity.status(row));
        } else if (row.stage != shownStage) {
            render();
        }
    }

    private void render() {
        Store.Reception row = store.find(id);
        if (row == null) {
            finish();
            return;
        }
        // Per-render state is reset before the views are cleared; statusView is nulled so later
        // store callbacks never write into a detached view when the new layout has no status line.
        shownStage = row.stage;
        statusView = null;
        sectionIndex = 0;
        body.removeAllViews();

        LinearLayout bar = Ui.row(this);
        bar.addView(Ui.iconButton(this, R.drawable.ic_back, view -> finish()));
        bar.addView(Ui.gap(this, 12));
        LinearLayout center = Ui.column(this);
        center.setGravity(Gravity.CENTER_HORIZONTAL);
        center.addView(Ui.bold(this, MainActivity.when(row.startMillis()), 15, Ui.INK));
        // Example: size > 0 and customer "王" gives "时长 <duration> · 顾客 王"; size 0 with a customer
        // drops both the duration and the separator; size 0 with no customer gives "" and the line
        // is skipped.
        String meta = (row.size > 0 ? "时长 " + MainActivity.duration(row.seconds()) : "")
                + (row.customer.isEmpty() ? "" : (row.size > 0 ? " · " : "") + "顾客 " + row.customer);
        if (!meta.isEmpty()) {
            center.addView(Ui.text(this, meta, 12, Ui.MUTED));
        }
        // Zero width with weight 1 makes the centre column take all the space between the two icon
        // buttons.
        bar.addView(center, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        bar.addView(Ui.gap(this, 12));
        bar.addView(Ui.iconButton(this, R.drawable.ic_more, view -> menu(row)));
        body.addView(bar);

        // readJson returns null for a missing or unparsable file, so a DONE record without a valid
        // review still gets the status card.
        JSONObject review = readJson("review.json");
        // The call order here is the top-to-bottom order of the cards.
        if (row.stage == Store.Stage.DONE && review != null) {
            header(review);
            player(row);
            audioGone(row);
            customer(review.optJSONObject("customer"));
            dimensions(review.optJSONArray("dimensions"));
            highlights(review.optJSONArray("highlights"));
            improvements(review.optJSONArray("improvements"));
            followups(review.optJSONArray("followups"));
            transcript();
        } else {
            // 还没有复盘：给状态和动作，不摆一堆空区块
            LinearLayout card = Ui.card(this);
            // FAILED gets the alert icon and red tones, EMPTY the chat icon, and every other stage
            // the sparkle icon with the brown tones.
            boolean bad = row.stage == Store.Stage.FAILED;
            card.addView(Ui.badgeIcon(this, bad ? R.drawable.ic_alert
                            : row.stage == Store.Stage.EMPTY ? R.drawable.ic_chat
                            : R.drawable.ic_sparkle,
                    bad ? Ui.RED : Ui.ACCENT, bad ? Ui.RED_SOFT : Ui.ACCENT_SOFT, 48));
            card.addView(Ui.title(this, row.stage == Store.Stage.EMPTY ? "没有识别到对话"
                    : bad ? "分析没有完成" : "正在生成复盘", 22), Ui.wide(this, 14));
            statusView = Ui.bold(this, MainActivity.status(row), 14,
                    bad ? Ui.RED : Ui.ACCENT);
            card.addView(statusView, Ui.wide(this, 6));
            if (row.busy()) {
                Ui.Bar progress = new Ui.Bar(this);
                progress.set(-1f);
                card.addView(progress, Ui.wide(this, 10));
            }
            card.addView(Ui.text(this, explain(row), 13, Ui.MUTED), Ui.wide(this, 6));
            // && binds tighter than ||, so the note check applies only to QUEUED; FAILED and EMPTY
            // always get the retry button.
            boolean retry = bad || row.stage == Store.Stage.EMPTY
                    || row.stage == Store.Stage.QUEUED && !row.note.isEmpty();
            if (retry) {
                TextView again = Ui.pill(this, "重新分析", Ui.ACCENT, Ui.ACCENT_SOFT);
                again.setOnClickListener(view -> Core.get(this).pipeline.retry(id));
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                params.topMargin = Ui.dp(this, 12);
                card.addView(again, params);
            }
            body.addView(card, Ui.wide(this, 18));
            // Before any review exists, audio and transcript are still shown when their files are
            // already on disk.
            if (store.file(id, "audio.ogg").exists()) player(row);
            audioGone(row);
            if (store.file(id, "transcript.txt").exists()) transcript();
        }
    }

    // 录音过了保留期就从手机删了，文字稿和复盘这里明说，别让人去找声音。
    private void audioGone(Store.Reception row) {
        // Runs in both branches right after the player, so the notice sits where the player would
        // be.
        if (!row.audioGone) return;
        LinearLayout note = Ui.row(this);
        note.setBackground(Ui.round(0xFFF3EEE7, Ui.dp(this, 16)));
        note.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        note.addView(Ui.icon(this, R.drawable.ic_clock, Ui.MUTED, 16));
        note.addView(Ui.gap(this, 10));
        note.addView(Ui.text(this,
                "录音已在 30 天后自动从手机删除，逐字稿和复盘仍保留。", 12.5f, Ui.MUTED),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        body.addView(note, Ui.wide(this, 14));
    }

    private String explain(Store.Reception row) {
        // ON_BADGE falls through to DOWNLOADING and QUEUED to TRANSCRIBING; any other stage gets
        // "", which is still added as an empty text view.
        switch (row.stage) {
            case ON_BADGE:
            case DOWNLOADING:  return "录音还在工卡上，连接工卡后会自动传到手机。";
            case QUEUED:
            case TRANSCRIBING: return "正在把录音分段转成文字，并区分店员和顾客。";
            case REVIEWING:    return "豆包正在根据整场对话生成复盘，通常不到一分钟。";
            case EMPTY:        return "这段录音里没有清楚的说话声。如果确实有对话，可以点重新分析。";
            case FAILED:       return "可以点重新分析再试一次。";
            default:           return "";
        }
    }

    // 分数 + 成交情况
    private void header(JSONObject review) {
        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 20));
        LinearLayout top = Ui.row(this);

        LinearLayout left = Ui.column(this);
        // optString yields "" for a missing key, so the outcome chip is simply left out.
        String outcome = review.optString("outcome");
        if (!outcome.isEmpty()) {
            int tint = Ui.outcomeColor(outcome);
            left.addView(Ui.chip(this, outcome, tint, Ui.soft(tint)), Ui.wrap(this, 0));
        }
        left.addView(Ui.title(this, review.optString("title"), 22), Ui.wide(this, 10));
        top.addView(left, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

        top.addView(Ui.gap(this, 14));
        LinearLayout score = Ui.column(this);
        score.setGravity(Gravity.CENTER_HORIZONTAL);
        Ui.Ring ring = new Ui.Ring(this, 7f);
        // A missing or JSON-null score becomes -1, and a value optInt cannot read also falls back
        // to -1; "score": 82 gives 82.
        int value = review.isNull("score") ? -1 : review.optInt("score", -1);
        ring.set(value, true);
        score.addView(ring, new LinearLayout.LayoutParams(Ui.dp(this, 84), Ui.dp(this, 84)));
        score.addView(Ui.text(this, "综合评分", 11, Ui.MUTED), Ui.wrap(this, 4));
        top.addView(score);
        card.addView(top);

        card.addView(Ui.divider(this));
        card.addView(Ui.text(this, review.optString("overview"), 15, Ui.INK), Ui.wide(this, 10));
        body.addView(card, Ui.wide(this, 18));
        Ui.enter(card, 0);
    }

    // 播放器：大圆播放钮 + 拖动条 + 时间
    private void player(Store.Reception row) {
        // Without an audio file no card is drawn, and play, seek and position keep whatever they
        // held before.
        if (!store.file(id, "audio.ogg").exists()) return;
        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 10));
        LinearLayout line = Ui.row(this);

        FrameLayout btn = Ui.badgeIcon(this, R.drawable.ic_play, 0xFFFFFFFF, Ui.ACCENT, 44);
        Ui.shadow(btn, 3f);
        // The cast requires the badge frame's first child to be an ImageView; updatePlay swaps its
        // image between play and pause.
        play = (ImageView) btn.getChildAt(0);
        Ui.pressable(btn, 21f);
        btn.setOnClickListener(view -> toggle());
        line.addView(btn);

        seek = new SeekBar(this);
        seek.setMax((int) (row.seconds() * 1000));
        seek.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT));
        seek.setThumbTintList(ColorStateList.valueOf(Ui.ACCENT));
        seek.setProgressBackgroundTintList(ColorStateList.valueOf(0x336A543E));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                // Only user drags seek the player. The setProgress calls in updatePlay arrive with
                // user false, so they do not loop back here. A drag before the first play creates
                // the player through ensure. Progress is in milliseconds: the max starts as the
                // recording's length and ensure sets it to the player's duration.
                if (user && ensure()) {
                    player.seekTo(p);
                    updatePlay();
                }
            }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { }
        });
        line.addView(seek, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

        // Until the player exists, the total comes from row.seconds(); after the first update it
        // comes from the player's own duration.
        position = Ui.text(this, "00:00 / " + Ui.clock(row.seconds()), 12, Ui.MUTED);
        position.setFontFeatureSettings("tnum");
        line.addView(position);

        card.addView(line);
        body.addView(card, Ui.wide(this, 16));
        // Each new player card drops any earlier player, which stops playback on a rebuild; the
        // next tap recreates the player from the file with listeners bound to this card's views.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** 懒加载播放器——进详情页不碰 codec，点了才解码。 */
    private boolean ensure() {
        // prepare() is synchronous. On any IO or runtime failure the half-built player is released
        // and false is returned, so toggle, seekTo and drags do nothing.
        if (player != null) return true;
        try {
            player = new MediaPlayer();
            player.setDataSource(store.file(id, "audio.ogg").getPath());
            player.prepare();
            player.setOnCompletionListener(mp -> updatePlay());
            seek.setMax(player.getDuration());
            return true;
        } catch (IOException | RuntimeException e) {
            if (player != null) player.release();
            player = null;
            return false;
        }
    }

    private void toggle() {
        if (!ensure()) return;
        // Flips between pause and start, then refreshes the icon and restarts the 300 ms ticks if
        // playback began.
        if (player.isPlaying()) player.pause(); else player.start();
        updatePlay();
    }

    /** 点时间戳跳到录音对应位置播放。 */
    private void seekTo(String stamp) {
        // Accepts "mm:ss" with two or more minute digits. Example "01:05" gives (1*60+5)*1000 =
        // 65000 ms, and playback always starts there. Transcript lines pass only their first five
        // characters, so stamps of 100 minutes or more fail the pattern.
        if (stamp == null || !stamp.matches("\\d{2,}:\\d{2}")) return;
        if (!ensure()) return;
        String[] parts = stamp.split(":");
        int millis = (Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1])) * 1000;
        player.seekTo(millis);
        player.start();
        updatePlay();
    }

    private void updatePlay() {
        // Clearing first keeps at most one tick pending however often this is called from clicks,
        // drags and completion.
        main.removeCallbacksAndMessages(null);
        if (player == null || play == null) return;
        play.setImageResource(player.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
        seek.setProgress(player.getCurrentPosition());
        // Positions are in milliseconds; 65400 becomes 65 seconds before Ui.clock formats it.
        position.setText(Ui.clock(player.getCurrentPosition() / 1000) + " / "
                + Ui.clock(player.getDuration() / 1000));
        // The completion listener also calls this, so when playback ends the icon returns to play
        // and the loop stops.
        if (player.isPlaying()) main.postDelayed(this::updatePlay, 300);
    }

    private LinearLayout section(int icon, int tint, String name, String sub) {
        LinearLayout card = Ui.card(this);
        card.addView(Ui.heading(this, icon, tint, name, sub));
        body.addView(card, Ui.wide(this, 16));
        // Pre-increment, so sections get 1, 2, 3… after the header's 0.
        Ui.enter(card, ++sectionIndex);
        return card;
    }

    // 顾客画像
    private void customer(JSONObject data) {
        if (data == null) return;
        LinearLayout card = section(R.drawable.ic_customer, Ui.ACCENT, "顾客画像", null);
        labelList(card, "需求", data.optJSONArray("needs"));
        labelList(card, "顾虑", data.optJSONArray("concerns"));
        String budget = data.optString("budget");
        if (!budget.isEmpty()) labelLine(card, "预算", budget);
        labelList(card, "谈到的产品", data.optJSONArray("products"));
        // A child count of 1 means only the heading was added, so no needs, concerns, budget or
        // products were present and a placeholder is shown instead.
        if (card.getChildCount() == 1) {
            card.addView(Ui.text(this, "这次对话里顾客信息不多。", 14, Ui.MUTED), Ui.wide(this, 8));
        }
    }

    private void labelList(LinearLayout card, String name, JSONArray list) {
        // Null or empty arrays add nothing. ["a","b"] becomes "· a\n· b" under one label.
        if (list == null || list.length() == 0) return;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            if (i > 0) text.append('\n');
            text.append("· ").append(list.optString(i));
        }
        labelLine(card, name, text.toString());
    }

    private void labelLine(LinearLayout card, String name, String value) {
        card.addView(Ui.bold(this, name, 12, Ui.MUTED), Ui.wide(this, 12));
        card.addView(Ui.text(this, value, 15, Ui.INK), Ui.wide(this, 3));
    }

    // 七项能力：分数用点阵展示，没有分数的维度记为 0。
    private void dimensions(JSONArray list) {
        if (list == null || list.length() == 0) return;
        LinearLayout card = section(R.drawable.ic_chart, Ui.ACCENT, "七项能力", "满分 5 分，灰色表示这次没有涉及");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) continue;
            // A missing or null score counts as 0; entries that are not objects are skipped.
            int value = item.isNull("score") ? 0 : item.optInt("score", 0);
            LinearLayout line = Ui.row(this);
            line.addView(Ui.bold(this, item.optString("name"), 15, Ui.INK));
            line.addView(Ui.flex(this));
            line.addView(new Ui.Dots(this, value));
            card.addView(line, Ui.wide(this, 16));
            String comment = item.optString("comment");
            if (!comment.isEmpty()) {
                card.addView(Ui.text(this, comment, 13, Ui.MUTED), Ui.wide(this, 4));
            }
        }
    }

    private void highlights(JSONArray list) {
        if (list == null || list.length() == 0) return;
        LinearLayout card = section(R.drawable.ic_thumb, Ui.GREEN, "做得好的地方", null);
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) continue;
            // Each point is followed by its optional quote, which is tappable when it has a time.
            card.addView(bullet(item.optString("point"), Ui.GREEN), Ui.wide(this, 14));
            quote(card, item.optString("quote"), item.optString("time"));
        }
    }

    // 可提升：每条附一句可以直接用的说法。
    private void improvements(JSONArray list) {
        if (list == null || list.length() == 0) return;
        LinearLayout card = section(R.drawable.ic_target, Ui.AMBER, "可以做得更好", "附上下次可以直接用的说法");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) continue;
            // Order per item: issue bullet, optional quote, then the "试试这样说" box only when the
            // suggestion is non-empty.
            card.addView(bullet(item.optString("issue"), Ui.AMBER), Ui.wide(this, 16));
            quote(card, item.optString("quote"), item.optString("time"));
            String suggestion = item.optString("suggestion");
            if (!suggestion.isEmpty()) {
                LinearLayout tip = new LinearLayout(this);
                tip.setOrientation(LinearLayout.VERTICAL);
                tip.setBackground(Ui.outline(this, Ui.GOLD_SOFT, 0x26C8A170, 14));
                int p = Ui.dp(this, 12);
                tip.setPadding(p, Ui.dp(this, 10), p, Ui.dp(this, 10));
                tip.addView(Ui.bold(this, "试试这样说", 12, 0xFF9A7340));
                tip.addView(Ui.text(this, suggestion, 14, Ui.INK), Ui.wide(this, 3));
                card.addView(tip, Ui.wide(this, 8));
            }
        }
    }

    private void followups(JSONArray list) {
        if (list == null || list.length() == 0) return;
        LinearLayout card = section(R.drawable.ic_flag, Ui.ACCENT, "待跟进", null);
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) continue;
            String due = item.optString("due");
            // Task "回电" with due "周五" becomes "回电（周五）"; an empty due adds nothing.
            card.addView(bullet(item.optString("task")
                    + (due.isEmpty() ? "" : "（" + due + "）"), Ui.ACCENT), Ui.wide(this, 12));
            // Passing "" as the stamp makes follow-up quotes plain, untappable text.
            quote(card, item.optString("quote"), "");
        }
    }

    private TextView bullet(String text, int dot) {
        SpannableStringBuilder line = new SpannableStringBuilder("●  " + text);
        // The span covers only index 0, the dot, so the text keeps the default colour.
        line.setSpan(new ForegroundColorSpan(dot), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return Ui.text(this, line, 15, Ui.INK);
    }

    // 原声佐证——带时间戳，点它跳到录音对应位置。
    private void quote(LinearLayout card, String words, String stamp) {
        // An empty quote adds nothing, even when it has a time.
        if (words == null || words.isEmpty()) return;
        TextView v = Ui.text(this, "“" + words + "”"
                + (stamp == null || stamp.isEmpty() ? "" : "   ▸ " + stamp), 13, Ui.MUTED);
        v.setBackground(Ui.round(0xFFF6F2EC, Ui.dp(this, 12)));
        v.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        // Only quotes with a stamp react to taps; seekTo still ignores stamps that are not mm:ss.
        if (stamp != null && !stamp.isEmpty()) Ui.pressable(v, 10f);
        if (stamp != null && !stamp.isEmpty()) v.setOnClickListener(view -> seekTo(stamp));
        card.addView(v, Ui.wide(this, 6));
    }

    /** 逐字稿：点开查看，时间戳点了跳录音。 */
    private void transcript() {
        String text;
        try {
            // An unreadable or blank transcript produces no section at all.
            text = Store.readText(store.file(id, "transcript.txt"));
        } catch (IOException e) {
            return;
        }
        if (text.trim().isEmpty()) return;

        LinearLayout card = section(R.drawable.ic_chat, Ui.ACCENT, "逐字稿",
                "角色由 AI 推断，可能有误。点任意一句可以听原声");
        LinearLayout lines = new LinearLayout(this);
        lines.setOrientation(LinearLayout.VERTICAL);
        // Visibility follows transcriptOpen so a rebuilt screen keeps the previous open or closed
        // state.
        lines.setVisibility(transcriptOpen ? View.VISIBLE : View.GONE);
        TextView toggle = Ui.text(this, transcriptOpen ? "收起" : "展开全文", 14, Ui.ACCENT);
        toggle.setPadding(0, Ui.dp(this, 10), 0, 0);
        card.addView(toggle);
        card.addView(lines);
        toggle.setOnClickListener(view -> {
            transcriptOpen = !transcriptOpen;
            lines.setVisibility(transcriptOpen ? View.VISIBLE : View.GONE);
            toggle.setText(transcriptOpen ? "收起" : "展开全文");
        });

        for (String raw : text.split("\n")) {
            if (raw.trim().isEmpty()) continue;
            // Example "01:05【顾客】多少钱": stamp "01:05", rest "【顾客】多少钱". Lines shorter than five
            // characters get an empty stamp and keep the whole line as text.
            String stamp = raw.length() >= 5 ? raw.substring(0, 5) : "";
            String rest = raw.length() >= 5 ? raw.substring(5).trim() : raw;
            SpannableStringBuilder line = new SpannableStringBuilder();
            line.append(stamp).append("  ");
            line.setSpan(new ForegroundColorSpan(Ui.FAINT), 0, stamp.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            int start = line.length();
            line.append(rest);
            if (rest.startsWith("【")) {
                // end is relative to rest, so the span runs from start to start+end+1 and includes
                // the closing bracket; staff labels get brown, customer labels amber, any other
                // label grey, all bold.
                int end = rest.indexOf('】');
                if (end > 0) {
                    int color = rest.startsWith("【店员") ? Ui.ACCENT
                            : rest.startsWith("【顾客") ? Ui.AMBER : Ui.MUTED;
                    line.setSpan(new ForegroundColorSpan(color), start, start + end + 1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    line.setSpan(new StyleSpan(Typeface.BOLD), start, start + end + 1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            TextView view = Ui.text(this, line, 14, Ui.INK);
            // Every line is clickable; seekTo silently ignores lines whose first five characters
            // are not a stamp.
            view.setOnClickListener(v -> seekTo(stamp));
            lines.addView(view, Ui.wide(this, 8));
        }
    }

    private void menu(Store.Reception row) {
        Ui.Sheet sheet = Ui.sheet(this).title("这条接待记录");
        // Finished records offer reReview, whose label promises to keep the transcript; every
        // other stage offers a full retry.
        if (row.stage == Store.Stage.DONE) {
            sheet.option(R.drawable.ic_refresh, Ui.ACCENT, "重新生成复盘", "保留逐字稿，只重新点评",
                    () -> Core.get(this).pipeline.reReview(id));
        } else {
            sheet.option(R.drawable.ic_refresh, Ui.ACCENT, "重新分析", "从转写开始重新处理",
                    () -> Core.get(this).pipeline.retry(id));
        }
        // Deletion goes through a second confirmation sheet, and "取消" has a null action.
        sheet.option(R.drawable.ic_trash, Ui.RED, "删除这条记录",
                "录音、逐字稿和复盘一起删除", () -> Ui.sheet(this)
                        .title("删除这条接待记录？")
                        .message("手机上的录音、逐字稿和复盘都会删除，删除后不能恢复。")
                        .action("删除", Ui.Kind.DANGER, () -> {
                            store.delete(id);
                            // Closing right after the delete keeps this screen from rendering a
                            // record that no longer exists.
                            finish();
                        })
                        .action("取消", Ui.Kind.PLAIN, null)
                        .show());
        sheet.show();
    }

    private JSONObject readJson(String name) {
        try {
            // Any failure, whether a missing file, a read error or bad JSON, returns null, and
            // callers treat that as "no review".
            return new JSONObject(Store.readText(store.file(id, name)));
        } catch (Exception e) {
            return null;
        }
    }
}

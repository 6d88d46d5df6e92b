/*
 * Builds the settings screen as one scrolling column that render() clears and rebuilds from
 * current state each time it runs. While the screen is resumed it listens to the shared badge
 * object and the updater, and every callback leads back to render(). The sections show badge
 * status and actions, the retention rules with current audio usage from Store, the account and
 * tablet-link toggle, and an update row. That row's text, button label and click behaviour all
 * switch on updater.state.
 */
package cn.ellevik.reception;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * 设置页：工卡状态、录音保存、门店账号和应用更新。
 */
public final class SettingsActivity extends Activity implements Badge.Listener, Updater.Listener {

    /**
     * Main-looper handler used to move badge callbacks onto the UI thread and to delay a redraw
     * after the tablet-link toggle.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private Core core;
    private Updater updater;
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.backdrop(this);
        core = Core.get(this);
        updater = Updater.get(this);

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        body = Ui.column(this);
        scroll.addView(body);
        int pad = Ui.dp(this, 18);
        // Pads the column by the system bar heights plus fixed margins, so content clears the
        // status and navigation bars while the sides stay at 18dp.
        scroll.setOnApplyWindowInsetsListener((v, insets) -> {
            body.setPadding(pad, insets.getSystemWindowInsetTop() + Ui.dp(this, 12), pad,
                    insets.getSystemWindowInsetBottom() + Ui.dp(this, 32));
            return insets;
        });

        Ui.immersive(this);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listening is bounded by onResume/onPause, so redraws happen only while visible;
        // rendering after registering shows anything that changed while paused.
        core.badge.listen(this);
        updater.listen(this);
        render();
    }

    @Override
    protected void onPause() {
        core.badge.unlisten(this);
        updater.unlisten(this);
        super.onPause();
    }

    private void render() {
        // Everything below is appended in order to an emptied column, so each call rebuilds every
        // row, toggle and button as new views.
        body.removeAllViews();

        LinearLayout top = Ui.row(this);
        top.addView(Ui.iconButton(this, R.drawable.ic_back, v -> finish()));
        top.addView(Ui.gap(this, 14));
        top.addView(Ui.title(this, "设置", 26));
        body.addView(top);

        Badge badge = core.badge;

        group("工卡");
        Ui.Group card = add(new Ui.Group(this));
        String status;
        // READY splits on whether the badge is recording; SEARCHING and CONNECTING share one text;
        // any other link value reads as not connected.
        if (badge.link == Badge.Link.READY) status = badge.recording ? "正在录音" : "已连接";
        else if (badge.link == Badge.Link.WAITING) status = "等待唤醒";
        else if (badge.link == Badge.Link.SEARCHING || badge.link == Badge.Link.CONNECTING) status = "正在连接";
        else status = "未连接";
        card.kv("状态", status);
        // A negative battery or freeMb is treated as unknown and its row is left out; storage also
        // needs totalMb above zero, e.g. freeMb 2048, totalMb 8192 gives "剩余 2.0 GB / 共 8.0 GB".
        if (badge.battery >= 0) card.kv("电量", badge.battery + "%" + (badge.charging ? "（充电中）" : ""));
        if (badge.freeMb >= 0 && badge.totalMb > 0)
            card.kv("存储", String.format(Locale.CHINA, "剩余 %.1f GB / 共 %.1f GB",
                    badge.freeMb / 1024f, badge.totalMb / 1024f));
        if (!badge.serial.isEmpty()) card.kv("序列号", badge.serial);
        if (!badge.version.isEmpty()) card.kv("固件", badge.version);

        // The action card uses a 10dp gap instead of the default 8dp.
        Ui.Group actions = add(new Ui.Group(this), 10);
        actions.link(R.drawable.ic_refresh, Ui.ACCENT, "重新搜索工卡",
                "换了工卡，或工卡一直连不上时使用", () -> {
            badge.retry();
            Ui.toast(this, "正在重新搜索工卡");
        });
        actions.link(R.drawable.ic_list, Ui.ACCENT, "连接记录",
                "工卡连接、传输、删除的记录，排查问题时用", this::showLog);
        actions.row(R.drawable.ic_light, Ui.ACCENT, "工卡指示灯",
                "这款工卡的灯可能是硬件电源灯，关闭后仍可能常亮")
                .addView(Ui.toggle(this, badge.ledOn(), (b, on) -> badge.setLed(on)));

        group("录音保存");
        Ui.Group retain = add(new Ui.Group(this));
        retain.row(R.drawable.ic_clock, Ui.GOLD, "手机录音保留 30 天",
                "生成复盘后满 30 天自动删除录音，逐字稿和复盘一直保留。现在录音占用 "
                        + size(Store.get(this).audioBytes()) + "。");
        retain.row(R.drawable.ic_trash, Ui.GOLD, "工卡录音传到手机后自动删除",
                "工卡上不留副本，存储不会满，工卡丢了也不会泄露录音。");

        group("门店账号");
        Ui.Group account = add(new Ui.Group(this));
        Api api = core.api;
        // Signed in shows the account, the tablet-link toggle and sign-out; otherwise only a login
        // link is shown.
        if (api.signedIn()) {
            account.row(R.drawable.ic_user, Ui.ACCENT,
                            api.name() + (api.storeName().isEmpty() ? "" : " · " + api.storeName()),
                            "飞书登录 · 门店系统测试服");
            account.row(R.drawable.ic_customer, Ui.ACCENT, "平板联动",
                            core.duty.enabled()
                                    ? "平板上「开始接待」工卡自动录音，「结束接待」自动停止"
                                    + (core.duty.state().isEmpty() ? "" : "\n现在：" + core.duty.state())
                                    : "已关闭，只能在手机或工卡上手动开始录音")
                    .addView(Ui.toggle(this, core.duty.enabled(), (b, on) -> {
                        core.duty.setEnabled(on);
                        // The screen is redrawn 300 ms after the toggle so the description and the
                        // current-state line are rebuilt after setEnabled.
                        main.postDelayed(this::render, 300);
                    }));
            account.link(R.drawable.ic_logout, Ui.RED, "退出登录", null, () ->
                    Ui.sheet(this).title("退出登录？")
                            .message("已生成的复盘不受影响。退出后平板联动停止，新录音会等重新登录后再分析。")
                            .action("退出登录", Ui.Kind.DANGER, () -> {
                                // Signing out comes first so that duty.sync and core.changed run
                                // against the signed-out account; render then swaps this section
                                // to the login link.
                                api.signOut();
                                core.duty.sync();
                                core.changed();
                                render();
                            })
                            .action("取消", Ui.Kind.PLAIN, null)
                            .show());
        } else {
            account.link(R.drawable.ic_user, Ui.ACCENT, "飞书登录",
                    "用门店系统的飞书账号登录（测试服），开启平板联动和 AI 复盘",
                    () -> startActivity(new Intent(this, LoginActivity.class)));
        }

        group("关于");
        LinearLayout aboutBody = add(new Ui.Group(this)).row(R.drawable.ic_download, Ui.ACCENT,
                "先看工卡 " + Updater.currentName(this), updateText());
        TextView action = Ui.smallPill(this, updateAction(), Ui.ACCENT, Ui.ACCENT_SOFT);
        action.setOnClickListener(v -> onUpdate());
        // The pill is hidden while checking, downloading or installing, so onUpdate never runs in
        // those states.
        action.setVisibility(updater.state == Updater.State.CHECKING
                || updater.state == Updater.State.DOWNLOADING
                || updater.state == Updater.State.INSTALLING ? View.GONE : View.VISIBLE);
        aboutBody.addView(action);

        TextView foot = Ui.text(this, "录音、逐字稿和复盘只保存在这台手机上", 12, Ui.FAINT);
        foot.setGravity(Gravity.CENTER);
        body.addView(foot, Ui.wide(this, 22));
    }

    // —— 组装 ——

    private void group(String label) {
        // Section labels sit 26dp below the previous block.
        body.addView(Ui.label(this, label), Ui.wide(this, 26));
    }

    /**
     * Cards default to an 8dp gap above them.
     */
    private Ui.Group add(Ui.Group group) { return add(group, 8); }

    private Ui.Group add(Ui.Group group, int gap) {
        body.addView(group.card, Ui.wide(this, gap));
        return group;
    }

    /**
     * Below 1 MiB shows truncated KB (500000 bytes gives 488 KB), below 1 GiB rounded MB (5000000
     * gives 5 MB), otherwise GB with one decimal; max keeps a negative total at 0 KB.
     */
    private static String size(long bytes) {
        if (bytes < 1L << 20) return Math.max(0, bytes / 1024) + " KB";
        else if (bytes < 1L << 30) return String.format(Locale.CHINA, "%.0f MB", bytes / 1048576f);
        else return String.format(Locale.CHINA, "%.1f GB", bytes / (float) (1L << 30));
    }

    // —— 更新 ——

    private String updateText() {
        // The download percentage is got*100/size capped at 100 and omitted when size is not
        // positive, e.g. got 3000000 of 12000000 shows 25%.
        switch (updater.state) {
            case CHECKING:
                return "正在检查更新…";
            case AVAILABLE:
                return "有新版本 " + updater.versionName + "\n" + updater.notes;
            case DOWNLOADING:
                return "正在下载 " + updater.versionName
                        + (updater.size > 0
                                ? "  " + Math.min(100, updater.got * 100 / updater.size) + "%" : "");
            case READY:
                return "新版本 " + updater.versionName + " 已下载，点安装即可";
            case INSTALLING:
                return "正在安装，请在系统弹窗中确认";
            case LATEST:
                return "已是最新版本";
            case ERROR:
                return updater.error;
            default:
                return "新版本会自动检查并提示";
        }
    }

    private String updateAction() {
        switch (updater.state) {
            case AVAILABLE:
                return "更新";
            case READY:
                return "安装";
            case ERROR:
                return "重试";
            default:
                return "检查更新";
        }
    }

    private void onUpdate() {
        switch (updater.state) {
            case AVAILABLE:
            case ERROR:
                // A download starts only when the offered versionCode is newer than the installed
                // one; otherwise, including an ERROR from a check, it checks again.
                if (updater.versionCode > Updater.currentCode(this)) updater.downloadAndInstall();
                else updater.check(true);
                break;
            case READY:
                // Android 8 以后安装未知来源应用要逐个应用单独授权
                if (!updater.canInstall()) {
                    // Opens this package's "install unknown apps" setting; the user must come back
                    // and tap install again, and onResume redraws on return.
                    startActivity(new Intent(
                            android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName())));
                    Ui.toast(this, "请打开「允许安装应用」，返回后点安装");
                } else updater.install();
                break;
            default:
                // Covers LATEST and every state not handled above.
                updater.check(true);
                break;
        }
    }

    // —— 连接记录 ——

    private void showLog() {
        // The placeholder becomes the text, so copying an empty log copies the placeholder.
        String text = core.badge.logText().isEmpty() ? "还没有记录" : core.badge.logText();
        TextView log = Ui.text(this, text, 11.5f, Ui.INK);
        // Tabular figures keep digits the same width so columns of numbers line up.
        log.setFontFeatureSettings("tnum");
        log.setLineSpacing(0, 1.4f);
        log.setTextIsSelectable(true);
        int pad = Ui.dp(this, 14);
        log.setPadding(pad, pad, pad, pad);
        ScrollView scroll = Ui.scrollBox(this, log, 420);
        // Posted so the scroll runs after layout, leaving the newest entries, which are at the
        // end, in view.
        scroll.post(() -> scroll.fullScroll(ScrollView.FOCUS_DOWN));

        Ui.sheet(this).title("连接记录").message("最近 300 条，最新的在最下面")
                .view(scroll, Ui.wide(this, 14))
                .action("复制全部", Ui.Kind.PRIMARY, () -> {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // A missing clipboard service skips the copy, but the toast still shows.
                    if (clipboard != null)
                        clipboard.setPrimaryClip(ClipData.newPlainText("连接记录", text));
                    Ui.toast(this, "已复制，可以粘贴发给技术人员");
                })
                .action("关闭", Ui.Kind.PLAIN, null)
                .show();
    }

    // —— 回调 ——

    @Override
    public void onBadgeChanged() {
        // Posted rather than drawn directly so render always runs on the main thread.
        main.post(this::render);
    }

    /**
     * File and recording callbacks are ignored because this screen shows only status.
     */
    @Override
    public void onFiles(List<String[]> files) {
    }

    @Override
    public void onRecordingStopped(String name) {
    }

    @Override
    public void onDownloaded(String name, boolean ok) {
    }

    @Override
    public void onUpdateChanged() {
        // Unlike the badge callback, this redraws directly without posting to the handler.
        render();
    }
}

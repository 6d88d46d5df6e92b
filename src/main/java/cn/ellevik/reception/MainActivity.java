/*
 * Home screen that builds its whole view tree in code. It shows the badge's connection state with
 * a record button, a list of stored reception records with daily stats, and an in-app update
 * banner. onCreate fetches the Core, Store and Updater singletons. onResume registers this
 * activity as listener on the badge, store and updater, then re-renders; onPause unregisters and
 * drops every pending Handler post. Listener callbacks call renderBadge, renderList or
 * renderUpdate. The main-thread Handler drives a once-a-second timer refresh and a 4-second
 * timeout for the pending-start state. Deleted records are hidden first and only removed from
 * Store once their undo snackbar expires or is flushed.
 */
package cn.ellevik.reception;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 首页：接待记录列表 + 工卡连接 + 录音入口。
 */
public final class MainActivity extends Activity implements Badge.Listener, Store.Listener, Updater.Listener {

    /**
     * Set once in onCreate. Every render method reads these without null checks, so nothing may
     * render before onCreate has run.
     */
    private Core core;
    private Store store;
    private Updater updater;
    private LinearLayout updateCard;
    private TextView updateText, updateButton;
    /**
     * Bound to the main looper, so posted work runs on the UI thread. onPause clears all of its
     * callbacks, which stops the tick loop and the pendingStart timeout until the next onResume.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    // 顶部卡片
    private View dot;
    /**
     * Besides showing badge state, linkText and linkDetail are reused by
     * onRequestPermissionsResult to explain a missing Bluetooth permission.
     */
    private TextView linkText, linkDetail;
    private LinearLayout chips;
    private View retry;
    private LinearLayout dutyRow;
    private ImageView dutyIcon;
    private TextView dutyText;
    private LinearLayout loginCard;

    // 录音
    private Ui.Halo halo;
    private FrameLayout recordButton;
    private ImageView recordIcon;
    private TextView actionLabel, hint, timer;

    // 统计 + 列表
    private LinearLayout stats;
    private TextView listCount;
    private LinearLayout list;
    /**
     * Cleared only after a render that actually lists records, because an empty list returns
     * early. The entrance animation therefore plays on the first non-empty render, even if earlier
     * renders were empty.
     */
    private boolean firstRender = true;
    /** 刚删除、给用户的撤销窗口期内先藏起来的 id。窗口过后才真正删库，见 remove()。 */
    private final Set<String> hidden = new HashSet<>();
    /**
     * Non-null only while a deletion is inside its undo window. Both snackbar callbacks reset it
     * to null, and remove and onPause flush it first, so at most one deletion is pending at a
     * time.
     */
    private Ui.Snack undo;

    private LinearLayout page;
    /**
     * True from a start tap until renderAction sees the badge recording, or until the 4000 ms
     * timeout clears it. While true, the label reads as starting and the halo animates.
     */
    private boolean pendingStart;
    /** begin() 已经执行过。 */
    private boolean started;
    /** The last permission result refused Bluetooth; renderBadge keeps its explanation. */
    private boolean denied;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // 在任何布局之前先铺好背景
        Ui.backdrop(this);
        core = Core.get(this);
        store = Store.get(this);
        updater = Updater.get(this);
        // The view tree must exist before askPermissions, because the permission result writes
        // into linkText and linkDetail.
        setContentView(build());
        askPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are only attached while in the foreground. The three render calls that follow
        // catch up on any change made while paused.
        core.badge.listen(this);
        store.listen(this);
        updater.listen(this);
        renderBadge();
        renderList();
        renderUpdate();
        // The processing pipeline is only kicked when signed in.
        if (core.api.signedIn()) core.pipeline.kick();
        core.purge();
        core.badge.refresh();
        updater.check(false);
        // 已经下载好且允许安装时，直接继续安装
        if (updater.state == Updater.State.READY && updater.canInstall()) updater.install();
        // Starts one self-reposting loop. onPause removed the previous loop's callback, so resumes
        // do not stack loops.
        tick();
    }

    @Override
    protected void onPause() {
        // 离开前台时，让还在撤销期内的删除生效
        if (undo != null) undo.flush();
        core.badge.unlisten(this);
        store.unlisten(this);
        updater.unlisten(this);
        // Removes the tick loop, the pendingStart reset and any renderBadge posted by
        // onBadgeChanged, so no view updates run while paused.
        main.removeCallbacksAndMessages(null);
        super.onPause();
    }

    // ------------------------------------------------------------- 权限

    private void askPermissions() {
        List<String> need = new ArrayList<>();
        // From API 31 the Bluetooth runtime permissions are SCAN and CONNECT. Older releases need
        // fine location to scan for the badge.
        if (Build.VERSION.SDK_INT >= 31) {
            need.add(Manifest.permission.BLUETOOTH_SCAN);
            need.add(Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            need.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // The notification permission exists only from API 33. It is requested, but the result
        // check ignores it.
        if (Build.VERSION.SDK_INT >= 33) need.add(Manifest.permission.POST_NOTIFICATIONS);

        List<String> missing = new ArrayList<>();
        for (String p : need) if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);

        // With nothing missing, begin runs at once. Otherwise the request goes out with code 1 and
        // begin waits for onRequestPermissionsResult.
        if (missing.isEmpty()) begin();
        else requestPermissions(missing.toArray(new String[0]), 1);
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        // ok stays true unless a non-notification permission was denied. An empty result array,
        // which Android delivers when the request is interrupted, also leaves ok true.
        boolean ok = true;
        for (int i = 0; i < perms.length; i++) {
            if (perms[i].equals(Manifest.permission.POST_NOTIFICATIONS)) continue; // 通知权限不影响连接
            if (results[i] != PackageManager.PERMISSION_GRANTED) ok = false;
        }
        denied = !ok;
        if (ok) begin();
        else {
            // On denial, begin is not called, so started stays false and the badge service is not
            // started from this screen.
            linkText.setText("需要蓝牙权限");
            linkDetail.setText("请在系统设置里允许「附近的设备」权限，才能连接工卡。");
            linkDetail.setVisibility(View.VISIBLE);
        }
    }

    private void begin() {
        // 只执行一次
        if (started) return;
        // Set before any work, so a second call from a later permission result or re-check returns
        // immediately.
        started = true;
        // 蓝牙没开时请求用户打开
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth. The enable prompt is skipped, but the
        // service still starts.
        if (a != null && !a.isEnabled()) {
            // The enable-request activity can throw, for example without the connect permission.
            // The exception is swallowed so BadgeService.start is still reached.
            try { startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)); }
            catch (RuntimeException ignored) {}
        }
        BadgeService.start(this);
    }

    // ------------------------------------------------------------- 布局

    private View build() {
        ScrollView scroll = new ScrollView(this);
        // fillViewport lets the page stretch to the screen height when the record list is short.
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);

        page = Ui.column(this);
        final int s = Ui.dp(this, 18);
        page.setPadding(s, Ui.dp(this, 20), s, Ui.dp(this, 40));
        page.setClipChildren(false); // 列表项要飞出屏幕，不能被祖先裁掉
        scroll.addView(page);

        // 上下内边距按系统栏的避让区调整
        scroll.setOnApplyWindowInsetsListener((v, insets) -> {
            // Replaces the static 20/40 dp vertical padding with 16/36 dp plus the system bar
            // insets, keeping content clear of the status and navigation bars.
            page.setPadding(s, insets.getSystemWindowInsetTop() + Ui.dp(this, 16), s,
                    insets.getSystemWindowInsetBottom() + Ui.dp(this, 36));
            return insets;
        });
        Ui.immersive(this);

        // 页头
        LinearLayout head = Ui.row(this);
        LinearLayout brand = Ui.column(this);
        // The Chinese locale gives month, day and a Chinese weekday name, computed once at build
        // time.
        String date = new SimpleDateFormat("M月d日 EEEE", Locale.CHINA).format(new Date());
        brand.addView(Ui.text(this, greeting() + " · " + date, 13, Ui.MUTED));
        // 品牌标
        LinearLayout logoRow = Ui.row(this);
        ImageView mark = Ui.icon(this, R.drawable.ic_mark, Ui.ACCENT, 30);
        mark.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 33), Ui.dp(this, 24)));
        logoRow.addView(mark);
        logoRow.addView(Ui.gap(this, 10));
        logoRow.addView(Ui.title(this, "先看工卡", 30));
        brand.addView(logoRow, Ui.wrap(this, 6));
        // Width 0 with weight 1 gives the brand column all leftover width, pinning the settings
        // button to the right edge.
        head.addView(brand, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        head.addView(Ui.iconButton(this, R.drawable.ic_settings,
                v -> startActivity(new Intent(this, SettingsActivity.class))));
        page.addView(head);

        // 更新横幅（默认收起，有新版才露出来）
        updateCard = buildUpdateCard();
        // Starts hidden. renderUpdate reveals it and plays the entrance animation only on a
        // hidden-to-visible change.
        page.addView(updateCard, Ui.wide(this, 18));

        page.addView(buildBadgeCard(), Ui.wide(this, 18));

        // 飞书登录
        loginCard = Ui.card(this);
        // Visibility is set by renderList: shown only while signed out.
        loginCard.setBackground(Ui.outline(this, 0xFAFFFBF4, 0x33C8A170, 22));
        LinearLayout lr = Ui.row(this);
        lr.addView(Ui.badgeIcon(this, R.drawable.ic_user, Ui.GOLD, Ui.GOLD_SOFT, 42));
        lr.addView(Ui.gap(this, 14));
        LinearLayout lt = Ui.column(this);
        lt.addView(Ui.bold(this, "用飞书登录门店系统", 15, Ui.INK));
        lt.addView(Ui.text(this, "登录后平板「开始接待」时工卡自动录音，并生成 AI 复盘", 12.5f, Ui.MUTED),
                Ui.wide(this, 2));
        lr.addView(lt, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        lr.addView(Ui.gap(this, 10));
        TextView login = Ui.smallPill(this, "登录", 0xFFFFFFFF, Ui.ACCENT);
        login.setOnClickListener(v -> startActivity(new Intent(this, LoginActivity.class)));
        lr.addView(login);
        loginCard.addView(lr);
        page.addView(loginCard, Ui.wide(this, 14));

        // 统计条
        stats = Ui.row(this);
        page.addView(stats, Ui.wide(this, 14));

        // 列表标题
        LinearLayout listHead = Ui.row(this);
        listHead.setGravity(Gravity.BOTTOM);
        listHead.addView(Ui.title(this, "接待记录", 21));
        // Flexible spacer that pushes listCount to the right end of the header row.
        listHead.addView(Ui.flex(this));
        listCount = Ui.text(this, "", 12.5f, Ui.MUTED);
        listHead.addView(listCount);
        listHead.setPadding(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
        page.addView(listHead, Ui.wide(this, 28));

        list = Ui.column(this);
        list.setClipChildren(false); // 同上，给滑出去的列表项留出屏幕
        page.addView(list, Ui.wide(this, 4));
        return scroll;
    }

    private static String greeting() {
        // Hour buckets: 0–5 late night, 6–10 morning, 11–12 noon, 13–17 afternoon, 18–23 evening.
        // For example, hour 12 fails h<11 and passes h<13, giving noon.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h < 6) return "夜深了";
        if (h < 11) return "早上好";
        if (h < 13) return "中午好";
        if (h < 18) return "下午好";
        return "晚上好";
    }

    private LinearLayout buildUpdateCard() {
        LinearLayout c = Ui.card(this);
        c.setBackground(Ui.outline(this, 0xFAFFF8EC, 0x33C8A170, 22));
        c.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14));
        LinearLayout r = Ui.row(this);
        r.addView(Ui.badgeIcon(this, R.drawable.ic_download, Ui.GOLD, Ui.GOLD_SOFT, 40));
        r.addView(Ui.gap(this, 12));
        updateText = Ui.text(this, "", 13, Ui.INK);
        r.addView(updateText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        r.addView(Ui.gap(this, 10));
        updateButton = Ui.smallPill(this, "更新", 0xFFFFFFFF, Ui.ACCENT);
        updateButton.setOnClickListener(v -> onUpdateTap());
        r.addView(updateButton);
        c.addView(r);
        // Hidden here so the first renderUpdate that finds an update sees a change to visible and
        // animates it in.
        c.setVisibility(View.GONE);
        return c;
    }

    private View buildBadgeCard() {
        LinearLayout c = Ui.card(this);
        c.setPadding(Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18), Ui.dp(this, 18));

        // 标题行：连接状态
        LinearLayout top = Ui.row(this);
        top.addView(Ui.tile(this, R.drawable.ic_badge, Ui.ACCENT, Ui.ACCENT_SOFT));
        top.addView(Ui.gap(this, 12));

        LinearLayout info = Ui.column(this);
        info.addView(Ui.bold(this, "我的工卡", 15, Ui.INK));
        LinearLayout link = Ui.row(this);
        dot = new View(this);
        // renderBadge casts dot's background back to GradientDrawable to recolor it, so this
        // background must stay a GradientDrawable.
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        dot.setBackground(d);
        link.addView(dot, new LinearLayout.LayoutParams(Ui.dp(this, 7), Ui.dp(this, 7)));
        link.addView(Ui.gap(this, 6));
        linkText = Ui.text(this, "", 12.5f, Ui.MUTED);
        link.addView(linkText);
        info.addView(link, Ui.wide(this, 1));
        top.addView(info, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        chips = Ui.row(this);
        top.addView(chips);

        // renderBadge shows this only for WAITING, BLUETOOTH_OFF, NOT_FOUND and unrecognized link
        // states.
        retry = Ui.smallPill(this, "重新连接", Ui.ACCENT, Ui.ACCENT_SOFT);
        retry.setOnClickListener(v -> {
            // 蓝牙没开时先请求打开，再重连
            BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
            if (a != null && !a.isEnabled())
                try { startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)); }
                catch (RuntimeException ignored) {}
            // Called right away, without waiting for the enable prompt's answer, since that prompt
            // runs as a separate activity.
            core.badge.retry();
        });
        top.addView(retry);
        c.addView(top);

        // 连接提示——有说明文字时才露出来
        linkDetail = Ui.text(this, "", 12.5f, Ui.MUTED);
        linkDetail.setBackground(Ui.round(0xFFF7F3EE, Ui.dp(this, 12)));
        linkDetail.setPadding(Ui.dp(this, 12), Ui.dp(this, 9), Ui.dp(this, 12), Ui.dp(this, 9));
        // Hidden by renderBadge whenever its text is empty.
        c.addView(linkDetail, Ui.wide(this, 12));

        // 录音按钮
        FrameLayout stage = new FrameLayout(this);
        halo = new Ui.Halo(this);
        // The 200 dp halo sits centered behind the 112 dp button in a 196 dp tall stage, so the
        // glow extends past the button on all sides.
        stage.addView(halo, new FrameLayout.LayoutParams(Ui.dp(this, 200), Ui.dp(this, 200), Gravity.CENTER));

        recordButton = new FrameLayout(this);
        recordButton.setElevation(Ui.dp(this, 10));
        // Colored shadow outlines need API 28. Older releases keep the default shadow.
        if (Build.VERSION.SDK_INT >= 28) {
            recordButton.setOutlineSpotShadowColor(0x804A3A2C);
            recordButton.setOutlineAmbientShadowColor(0x404A3A2C);
        }
        recordIcon = Ui.icon(this, R.drawable.ic_mic, 0xFFFFFFFF, 38);
        recordButton.addView(recordIcon,
                new FrameLayout.LayoutParams(Ui.dp(this, 38), Ui.dp(this, 38), Gravity.CENTER));
        recordButton.setOnClickListener(v -> onAction());
        stage.addView(recordButton,
                new FrameLayout.LayoutParams(Ui.dp(this, 112), Ui.dp(this, 112), Gravity.CENTER));
        c.addView(stage, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 196)));

        // 计时
        timer = Ui.title(this, "", 34);
        timer.setGravity(Gravity.CENTER);
        // Tabular figures keep every digit the same width, so the per-second timer does not
        // jitter.
        timer.setFontFeatureSettings("tnum");
        // A negative top margin pulls the timer up toward the record button.
        c.addView(timer, Ui.wide(this, -6));

        actionLabel = Ui.bold(this, "开始接待", 17, Ui.INK);
        actionLabel.setGravity(Gravity.CENTER);
        c.addView(actionLabel, Ui.wide(this, 2));
        hint = Ui.text(this, "", 12.5f, Ui.MUTED);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        c.addView(hint, Ui.wide(this, 4));

        // 平板联动状态
        dutyRow = Ui.row(this);
        dutyRow.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        dutyIcon = Ui.icon(this, R.drawable.ic_clock, Ui.ACCENT, 16);
        dutyRow.addView(dutyIcon);
        dutyRow.addView(Ui.gap(this, 9));
        dutyText = Ui.text(this, "", 13, Ui.ACCENT_DEEP);
        dutyRow.addView(dutyText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        c.addView(dutyRow, Ui.wide(this, 18));

        return c;
    }

    // ------------------------------------------------------------- 操作

    private void onAction() {
        Badge b = core.badge;
        // When not connected, a tap only triggers a reconnect in WAITING or NOT_FOUND. Other
        // states, such as SEARCHING, ignore the tap.
        if (b.link != Badge.Link.READY) {
            if (b.link == Badge.Link.WAITING || b.link == Badge.Link.NOT_FOUND) core.badge.retry();
            return;
        }
        if (b.recording) {
            // An empty customer drops the "currently serving" clause from the confirmation
            // message.
            String customer = core.duty.currentCustomer();
            Ui.sheet(this)
                    .title("结束这次接待？")
                    .message((customer.isEmpty() ? "" : "正在接待 " + customer + "。") +
                            "停止后录音会自动传到手机，并生成 AI 复盘。")
                    .action("结束接待", Ui.Kind.PRIMARY, b::stopRecording)
                    .action("继续录音", Ui.Kind.PLAIN, null)
                    .show();
        } else {
            // Set before startRecording so the following renderAction already shows the starting
            // state. The 4000 ms timeout only flips the flag, and the next tick, within a second,
            // redraws the label.
            pendingStart = true;
            b.startRecording();
            // 迟迟等不到回执就别一直转
            main.postDelayed(() -> pendingStart = false, 4000);
            renderAction();
        }
    }

    private void tick() {
        // Refreshes the elapsed time and also picks up pendingStart changes, such as the timeout
        // clearing it.
        renderAction(); // 每秒刷新一次计时
        main.postDelayed(this::tick, 1000);
    }

    // ------------------------------------------------------------- 渲染

    private void renderBadge() {
        Badge b = core.badge;

        int dotColor; String text, detail;
        boolean showRetry = true;
        // Each link state chooses dot color, status text, detail text and whether to show retry.
        // showRetry starts true, and only READY, SEARCHING and CONNECTING turn it off.
        switch (b.link) {
            case READY -> {
                dotColor = b.recording ? Ui.RED : Ui.GREEN;
                text = b.recording ? "正在录音" : "已连接";
                detail = "";
                showRetry = false;
            }
            case SEARCHING -> {
                dotColor = Ui.AMBER; text = "正在寻找工卡";
                detail = "请确认工卡已开机，放在手机附近";
                showRetry = false;
            }
            case CONNECTING -> { dotColor = Ui.AMBER; text = "正在连接"; detail = ""; showRetry = false; }
            case WAITING -> {
                dotColor = Ui.AMBER; text = "等待工卡唤醒";
                detail = "工卡可能休眠了，按一下工卡按键就会自动连上";
            }
            case BLUETOOTH_OFF -> {
                dotColor = Ui.RED; text = "蓝牙已关闭";
                detail = "打开手机蓝牙后会自动连接";
            }
            case NOT_FOUND -> {
                dotColor = Ui.FAINT; text = "没有找到工卡";
                detail = "按一下工卡按键唤醒，或确认它没有连着其他手机";
            }
            default -> { dotColor = Ui.FAINT; text = "未连接"; detail = ""; }
        }
        // After a denial the explanation that onRequestPermissionsResult wrote stays in place, as
        // the result may arrive just before onResume renders.
        if (denied) { text = linkText.getText().toString(); detail = linkDetail.getText().toString(); }
        ((GradientDrawable) dot.getBackground()).setColor(dotColor);
        linkText.setText(text);
        // The status text takes a colored tone only when READY, with separate tones for recording
        // and idle; every other state uses the muted grey.
        linkText.setTextColor(b.link == Badge.Link.READY ? (b.recording ? Ui.RED : Ui.GREEN) : Ui.MUTED);
        linkDetail.setText(detail);
        linkDetail.setVisibility(detail.isEmpty() ? View.GONE : View.VISIBLE);
        retry.setVisibility(showRetry ? View.VISIBLE : View.GONE);

        // Chips are rebuilt on every render, so stale values never linger.
        chips.removeAllViews();
        if (b.link == Badge.Link.READY) {
            // A negative freeMb means no reading. For example, 3584 MB renders as 3584/1024 = "3.5
            // GB".
            if (b.freeMb >= 0) {
                addChip(R.drawable.ic_storage, String.format(Locale.CHINA, "%.1f GB", b.freeMb / 1024f), Ui.ACCENT);
            }
            if (b.battery >= 0) {
                // Battery at 15 or below switches to the warning tone: 15 warns, 16 does not. The
                // charging prefix comes before the percent.
                addChip(R.drawable.ic_battery, (b.charging ? "充电 " : "") + b.battery + "%",
                        b.battery > 15 ? Ui.ACCENT : Ui.RED);
            }
        }
        // Hides the chip row when nothing was added, which covers every non-READY state.
        chips.setVisibility(chips.getChildCount() > 0 ? View.VISIBLE : View.GONE);

        // Both also depend on badge and duty state, and onBadgeChanged only calls renderBadge, so
        // they are chained here.
        renderDuty();
        renderAction();
    }

    private void renderDuty() {
        String state = core.duty.state();
        // The row only appears when the duty state text is non-empty, and while signed in unless
        // it tells that the login expired, which signs the user out.
        boolean show = !state.isEmpty() && (core.api.signedIn() || state.contains("过期"));
        dutyRow.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) return;

        // Tone is chosen from the state text. Starting with "暂时" or containing "过期" means warn;
        // starting with "正在接待" means active reception. Warn wins if both match.
        boolean warn = state.startsWith("暂时") || state.contains("过期");
        boolean reviewing = state.startsWith("正在接待");
        int color = warn ? Ui.AMBER : (reviewing ? Ui.RED : Ui.ACCENT);
        dutyRow.setBackground(Ui.round(Ui.soft(color), Ui.dp(this, 14)));
        dutyIcon.setImageResource(warn ? R.drawable.ic_alert
                : (reviewing ? R.drawable.ic_customer : R.drawable.ic_clock));
        dutyIcon.setImageTintList(ColorStateList.valueOf(color));
        dutyText.setTextColor(warn ? Ui.AMBER : (reviewing ? Ui.RED : Ui.ACCENT_DEEP));
        dutyText.setText("平板联动 · " + state);
    }

    private void addChip(int icon, String label, int tone) {
        LinearLayout c = Ui.iconChip(this, icon, label, tone, Ui.soft(tone));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.leftMargin = Ui.dp(this, 6);
        chips.addView(c, lp);
    }

    private void renderAction() {
        Badge b = core.badge;
        boolean ready = b.link == Badge.Link.READY;

        // A new drawable is built on every call, once a second from tick. The idle gradient
        // remains when ready and not recording, because only the not-ready case overrides it.
        GradientDrawable btn = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF8E7259, Ui.ACCENT_DEEP});
        btn.setShape(GradientDrawable.OVAL);

        if (ready && b.recording) {
            pendingStart = false; // 回执到了，不再需要自己的等待态
            // Whole seconds since recording began, clamped to 0 if the start time is ahead of the
            // clock. For example, 125 400 ms elapsed gives 125 s for Ui.clock.
            long sec = Math.max(0, (System.currentTimeMillis() - b.recordingSince) / 1000);
            btn.setColors(new int[]{0xFFD8684C, 0xFFA63A25});
            recordIcon.setImageResource(R.drawable.ic_stop);
            timer.setText(Ui.clock(sec));
            timer.setVisibility(View.VISIBLE);
            actionLabel.setText("结束接待");
            // 有当前客户时把客户名写进提示
            String who = core.duty.currentCustomer();
            hint.setText(who.isEmpty()
                    ? "接待完成后点这里，录音会自动传到手机并生成复盘"
                    : "正在接待 " + who + " · 平板上点「结束接待」会自动停止");
            // The halo pulses in the recording tone for the whole recording.
            halo.run(true, Ui.RED);
        } else {
            if (!ready) btn.setColors(new int[]{0xFFD9D1C7, 0xFFBCB1A5});
            recordIcon.setImageResource(R.drawable.ic_mic);
            timer.setVisibility(View.GONE);
            // 刚按下、工卡还没回执时显示「正在开始…」
            actionLabel.setText(pendingStart ? "正在开始…" : (ready ? "开始接待" : "等待连接"));
            actionLabel.setTextColor(ready ? Ui.INK : Ui.MUTED);
            // 已登录且开启平板联动时，提示可以在平板上开始
            hint.setText(!ready ? "连上工卡后就能开始接待"
                    : (core.api.signedIn() && core.duty.enabled()
                        ? "平板上点「开始接待」会自动录音，也可以点这里手动开始"
                        : "顾客进店时点一下，工卡会全程录下这次接待"));
            // When not recording, the halo only animates while ready and awaiting the start
            // confirmation.
            halo.run(ready && pendingStart, Ui.ACCENT);
        }
        // The recording branch never sets the label color, so this resets it after an earlier
        // not-ready render greyed it.
        if (ready && b.recording) actionLabel.setTextColor(Ui.INK);
        recordButton.setBackground(btn);
        // Reapplied after every setBackground, since the button's background is replaced each
        // render.
        Ui.pressable(recordButton, 56);
    }

    private void renderStats(List<Store.Reception> all) {
        stats.removeAllViews();
        // today counts visible records started today. scored and total cover only today's records
        // with a non-negative score. followUp counts DONE records marked for follow-up on any day.
        int today = 0, scored = 0, total = 0, followUp = 0;
        for (Store.Reception r : all) {
            if (DateUtils.isToday(r.startMillis())) {
                today++;
                if (r.score >= 0) { scored++; total += r.score; }
            }
            if (r.stage == Store.Stage.DONE && "待跟进".equals(r.outcome)) followUp++;
        }
        stats.setVisibility(all.isEmpty() ? View.GONE : View.VISIBLE);
        // With no records the stats card is hidden and not built.
        if (all.isEmpty()) return;

        LinearLayout card = Ui.card(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 14));

        stat(card, String.valueOf(today), "今日接待", Ui.INK);
        // Average of scores 80, 85 and 88: total 253 over 3 is 84.33, shown as 84. The color uses
        // integer division, 253/3 = 84. With no scored records it shows a dash in muted grey.
        stat(card, scored > 0 ? String.valueOf(Math.round(total / (float) scored)) : "—",
                "今日均分", scored > 0 ? Ui.scoreColor(total / scored) : Ui.FAINT);
        stat(card, String.valueOf(followUp), "待跟进", followUp > 0 ? Ui.AMBER : Ui.INK);

        stats.addView(card, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    private void stat(LinearLayout parent, String value, String label, int color) {
        // A divider goes before every column except the first, so three stats get two dividers.
        // Its width is at least 1 px on low-density screens.
        if (parent.getChildCount() > 0) {
            View div = new View(this);
            div.setBackgroundColor(Ui.LINE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Math.max(1, Ui.dp(this, 0.6f)), Ui.dp(this, 34));
            lp.gravity = Gravity.CENTER_VERTICAL;
            parent.addView(div, lp);
        }
        LinearLayout col = Ui.column(this);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView v = Ui.title(this, value, 26);
        v.setGravity(Gravity.CENTER);
        v.setTextColor(color);
        v.setFontFeatureSettings("tnum");
        col.addView(v);
        TextView l = Ui.text(this, label, 12, Ui.MUTED);
        l.setGravity(Gravity.CENTER);
        col.addView(l, Ui.wide(this, 1));
        // Equal weights split the card evenly among the stat columns.
        parent.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    }

    private void renderList() {
        loginCard.setVisibility(core.api.signedIn() ? View.GONE : View.VISIBLE);
        list.removeAllViews();
        List<Store.Reception> all = new ArrayList<>();
        // Records pending deletion are filtered out here, so they vanish immediately even though
        // Store still holds them.
        for (Store.Reception r : store.all()) if (!hidden.contains(r.id)) all.add(r);
        renderStats(all);

        listCount.setText(all.isEmpty() ? "" : all.size() + " 场 · 左滑或长按可删除");

        if (all.isEmpty()) {
            LinearLayout empty = Ui.card(this);
            empty.setGravity(Gravity.CENTER_HORIZONTAL);
            empty.setPadding(Ui.dp(this,24), Ui.dp(this,30), Ui.dp(this,24), Ui.dp(this,30));
            empty.addView(Ui.badgeIcon(this, R.drawable.ic_chat, Ui.ACCENT, Ui.ACCENT_SOFT, 56));
            TextView t = Ui.bold(this, "还没有接待记录", 15, Ui.INK);
            t.setGravity(Gravity.CENTER);
            empty.addView(t, Ui.wrap(this, 14));
            TextView h = Ui.text(this, "在平板上点「开始接待」，或按一下工卡上的录音键", 13, Ui.MUTED);
            h.setGravity(Gravity.CENTER);
            empty.addView(h, Ui.wrap(this, 4));
            list.addView(empty, Ui.wide(this, 10));
            return;
        }
        int i = 0;
        for (Store.Reception r : all) {
            View row = item(r);
            list.addView(row, Ui.wide(this, 10));
            // 只在首次渲染时给前 8 条跑入场动画
            if (firstRender && i < 8) Ui.enter(row, i);
            i++;
        }
        firstRender = false;
    }

    private View item(Store.Reception r) {
        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 15), Ui.dp(this, 12), Ui.dp(this, 15));

        LinearLayout row = Ui.row(this);

        // 左侧徽记
        if (r.stage == Store.Stage.DONE && r.score >= 0) {
            Ui.Ring ring = new Ui.Ring(this, 4);
            ring.set(r.score);
            row.addView(ring, new LinearLayout.LayoutParams(Ui.dp(this, 50), Ui.dp(this, 50)));
        } else {
            boolean bad = r.stage == Store.Stage.FAILED;
            row.addView(Ui.badgeIcon(this,
                    bad ? R.drawable.ic_alert
                        : r.stage == Store.Stage.EMPTY ? R.drawable.ic_chat
                        : r.stage == Store.Stage.DONE ? R.drawable.ic_check
                        : r.stage == Store.Stage.RECORDING ? R.drawable.ic_mic : R.drawable.ic_sparkle,
                    bad ? Ui.RED : Ui.ACCENT,
                    bad ? Ui.RED_SOFT : Ui.ACCENT_SOFT, 50));
        }
        row.addView(Ui.gap(this, 14));

        // 正文
        LinearLayout col = Ui.column(this);
        // A finished record with a title uses that title. Otherwise the title is built from the
        // customer name. menu repeats this rule, so keep the two in step.
        String t = r.stage == Store.Stage.DONE && !r.title.isEmpty() ? r.title
                : r.customer.isEmpty() ? "接待录音" : "接待 " + r.customer;
        TextView title = Ui.title(this, t, 16.5f);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(title);

        // Start time, then duration when the recording has a size, then the customer when the
        // title does not already contain the name.
        TextView meta = Ui.text(this,
                when(r.startMillis())
                        + (r.size > 0 ? " · " + duration(r.seconds()) : "")
                        + (!r.customer.isEmpty() && !t.contains(r.customer) ? " · " + r.customer : ""),
                12, Ui.MUTED);
        meta.setFontFeatureSettings("tnum");
        col.addView(meta, Ui.wide(this, 3));

        if (r.stage == Store.Stage.DONE) {
            if (!r.outcome.isEmpty()) {
                int tone = Ui.outcomeColor(r.outcome);
                col.addView(Ui.chip(this, r.outcome, tone, Ui.soft(tone)), Ui.wrap(this, 8));
            }
        } else {
            // EMPTY and FAILED both count as wrong, but only FAILED gets the warning tone; EMPTY
            // stays grey.
            boolean wrong = r.stage == Store.Stage.FAILED || r.stage == Store.Stage.EMPTY;
            TextView st = Ui.text(this, status(r), 12,
                    wrong ? (r.stage == Store.Stage.FAILED ? Ui.RED : Ui.MUTED) : Ui.ACCENT);
            col.addView(st, Ui.wide(this, 6));
            // progress returns -1 when the total is unknown, and Bar receives that value as is.
            if (r.busy()) {
                Ui.Bar bar = new Ui.Bar(this);
                bar.set(progress(r));
                col.addView(bar, Ui.wide(this, 7));
            }
        }
        row.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.addView(Ui.gap(this, 6));
        row.addView(Ui.icon(this, R.drawable.ic_chevron, Ui.FAINT, 18));

        card.addView(row);
        Ui.pressable(card, 22);

        // 卡片包进滑动容器：横向左滑露出删除，点击/长按都走这里
        Ui.SwipeRow sw = new Ui.SwipeRow(this, card);
        sw.setClipChildren(false);
        card.setOnClickListener(v -> {
            // 已经滑开了，点一下先收回去，别误进详情
            if (sw.isOpen()) { sw.close(); return; }
            startActivity(new Intent(this, DetailActivity.class).putExtra("id", r.id));
        });
        // Returning true consumes the long press, so the click listener does not also open the
        // detail screen.
        card.setOnLongClickListener(v -> { menu(r, sw); return true; });
        // A swipe delete goes through the same undoable remove as the menu.
        sw.onDelete(() -> remove(r));
        return sw;
    }

    /** 长按菜单：查看复盘、重新生成或重新分析、删除。 */
    private void menu(Store.Reception r, Ui.SwipeRow row) {
        String title = r.stage == Store.Stage.DONE && !r.title.isEmpty() ? r.title
                : r.customer.isEmpty() ? "接待录音" : "接待 " + r.customer;
        Ui.Sheet s = Ui.sheet(this).title(title)
                .message(when(r.startMillis()) + (r.size > 0 ? " · " + duration(r.seconds()) : ""));
        s.option(R.drawable.ic_sparkle, Ui.ACCENT, "查看复盘", null,
                () -> startActivity(new Intent(this, DetailActivity.class).putExtra("id", r.id)));
        // Finished records offer re-review, which keeps the transcript. FAILED and EMPTY offer a
        // full retry. In-progress stages get no reprocessing option.
        if (r.stage == Store.Stage.DONE) {
            s.option(R.drawable.ic_refresh, Ui.ACCENT, "重新生成复盘", "保留逐字稿，只重新点评",
                    () -> core.pipeline.reReview(r.id));
        } else if (r.stage == Store.Stage.FAILED || r.stage == Store.Stage.EMPTY) {
            s.option(R.drawable.ic_refresh, Ui.ACCENT, "重新分析", null,
                    () -> core.pipeline.retry(r.id));
        }
        s.option(R.drawable.ic_trash, Ui.RED, "删除这条记录", "录音、逐字稿和复盘一起删除",
                () -> Ui.collapse(row, () -> remove(r)));
        s.show();
    }

    /**
     * 先从列表里撤掉、再给一个撤销的机会，过后才真删。
     */
    private void remove(Store.Reception r) {
        // 先让上一次还在撤销期内的删除生效
        if (undo != null) undo.flush();
        // The id is hidden before re-rendering, so the row disappears while the Store entry
        // survives until the timeout callback.
        hidden.add(r.id);
        renderList();
        // First callback is undo: unhide and re-render. Second runs when the window ends or flush
        // is called: unhide and delete from Store for good.
        undo = Ui.snack(this, "已删除这条接待记录", "撤销", () -> {
            hidden.remove(r.id);
            undo = null;
            renderList();
        }, () -> {
            hidden.remove(r.id);
            undo = null;
            store.delete(r.id);
        });
    }

    // ---- 状态文案 ----

    static float progress(Store.Reception r) {
        return switch (r.stage) {
            // Fraction done, or -1 when the total is unknown. For example, got 300 of size 1200
            // gives 0.25, and chunk 2 of 8 also gives 0.25.
            case DOWNLOADING -> r.size > 0 ? (float) r.got / r.size : -1;
            case TRANSCRIBING -> r.chunksTotal > 0 ? (float) r.chunksDone / r.chunksTotal : -1;
            default -> -1;
        };
    }

    static String status(Store.Reception r) {
        return switch (r.stage) {
            // The percent uses integer math capped at 99, so a download never shows 100% while
            // still in this stage. For example, 599 of 600 gives 99.
            case DOWNLOADING -> r.size > 0
                    ? "正在从工卡传输 " + Math.min(99, r.got * 100 / r.size) + "%"
                    : "正在从工卡传输";
            case ON_BADGE -> r.note.isEmpty() ? "等待从工卡传输" : r.note;
            // The chunk count shows only when there is no note. A non-empty note always replaces
            // the default text.
            case TRANSCRIBING -> r.chunksTotal > 0 && r.note.isEmpty()
                    ? "正在转写 " + r.chunksDone + "/" + r.chunksTotal
                    : (r.note.isEmpty() ? "正在转写" : r.note);
            case QUEUED -> r.note.isEmpty() ? "排队分析" : r.note;
            case REVIEWING -> "正在生成复盘";
            case RECORDING -> "录音中";
            case EMPTY -> "没有识别到对话";
            case FAILED -> r.note.isEmpty() ? "处理失败" : r.note;
            default -> "";
        };
    }

    static String when(long ms) {
        // Non-positive timestamps render as empty.
        if (ms <= 0) return "";
        String time = new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(ms));
        if (DateUtils.isToday(ms)) return "今天 " + time;
        // Adding one day's milliseconds and asking isToday detects yesterday.
        if (DateUtils.isToday(ms + 86_400_000L)) return "昨天 " + time;
        Calendar now = Calendar.getInstance(), that = Calendar.getInstance();
        that.setTimeInMillis(ms);
        // The year is omitted for timestamps in the current year.
        String pat = that.get(Calendar.YEAR) == now.get(Calendar.YEAR) ? "M月d日 HH:mm" : "yyyy年M月d日 HH:mm";
        return new SimpleDateFormat(pat, Locale.CHINA).format(new Date(ms));
    }

    static String duration(long s) {
        // 45 gives "45 秒"; 125 gives "2 分 5 秒"; 3725 gives "1 小时 2 分". Seconds are dropped from an
        // hour upward.
        if (s < 60) return s + " 秒";
        if (s < 3600) return s / 60 + " 分 " + s % 60 + " 秒";
        return s / 3600 + " 小时 " + (s / 60) % 60 + " 分";
    }

    // ------------------------------------------------------------- 应用内更新

    private void onUpdateTap() {
        // 已下载但还没有安装权限：先引导去系统设置
        if (updater.state == Updater.State.READY && !updater.canInstall()) {
            // Opens the unknown-sources setting scoped to this package. The user returns and taps
            // again, which re-enters this method.
            Ui.sheet(this)
                    .title("允许安装更新")
                    .message("第一次在线更新时，需要在系统设置里允许「先看工卡」安装应用。" +
                            "打开开关后返回，再点安装即可。")
                    .action("去设置", Ui.Kind.PRIMARY, () -> startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName()))))
                    .action("稍后", Ui.Kind.PLAIN, null)
                    .show();
            return;
        }
        // Every other state, including AVAILABLE, READY with permission, and ERROR as a retry,
        // goes straight to download and install.
        updater.downloadAndInstall();
    }

    private void renderUpdate() {
        // The banner shows for the active update states. ERROR shows only when the known remote
        // versionCode is higher than the installed one.
        boolean visible = updater.state == Updater.State.AVAILABLE
                || updater.state == Updater.State.DOWNLOADING
                || updater.state == Updater.State.READY
                || updater.state == Updater.State.INSTALLING
                // 出错但确有更新的版本时也显示
                || (updater.state == Updater.State.ERROR
                    && updater.versionCode > Updater.currentCode(this));
        // 只在从隐藏变为显示时播放入场动画
        if (visible && updateCard.getVisibility() != View.VISIBLE) {
            updateCard.setVisibility(View.VISIBLE);
            Ui.enter(updateCard, 0);
        } else if (!visible) {
            updateCard.setVisibility(View.GONE);
        }
        // 横幅只显示更新说明的第一行
        String firstLine = updater.notes.split("\n")[0];
        switch (updater.state) {
            case DOWNLOADING -> {
                // Percent capped at 100. An unknown size omits the percent instead of dividing by
                // zero.
                long pct = updater.size > 0 ? Math.min(100, updater.got * 100 / updater.size) : 0;
                updateText.setText("正在下载新版本 " + updater.versionName
                        + (updater.size > 0 ? "  " + pct + "%" : ""));
                updateButton.setVisibility(View.GONE);
            }
            case INSTALLING -> {
                updateText.setText("正在安装 " + updater.versionName + "，请在系统弹窗中确认");
                updateButton.setVisibility(View.GONE);
            }
            case ERROR -> {
                updateText.setText(updater.error);
                updateButton.setText("重试");
                updateButton.setVisibility(View.VISIBLE);
            }
            // Covers AVAILABLE and READY. The button label is "安装" once the download is ready,
            // otherwise "更新".
            default -> {
                updateText.setText("新版本 " + updater.versionName
                        + (firstLine.isEmpty() ? "" : "\n" + firstLine));
                updateButton.setText(updater.state == Updater.State.READY ? "安装" : "更新");
                updateButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override public void onUpdateChanged() { renderUpdate(); }

    /**
     * Posted to the main looper, so the render runs on the UI thread whichever thread reports the
     * change. A post pending at onPause is dropped.
     */
    @Override public void onBadgeChanged() { main.post(this::renderBadge); }

    @Override public void onStoreChanged() { renderList(); }

    @Override public void onDownloaded(String id, boolean ok) {}

    @Override public void onFiles(List<String[]> files) {}

    @Override public void onRecordingStopped(String name) {}
}

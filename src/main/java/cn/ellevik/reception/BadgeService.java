/*
 * Foreground service that keeps the badge connection running and mirrors its state in one ongoing
 * notification. onCreate creates the channel and goes foreground immediately. It then registers
 * for Badge and Store changes and starts the badge. Each change rebuilds the notification text on
 * the main thread and reposts it only when the text differs. START_STICKY asks the system to
 * recreate the service after it is killed.
 */
package cn.ellevik.reception;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;

/**
 * 工卡连接的前台常驻服务。通知显示当前工卡连接状态和正在分析的接待数。
 */
public final class BadgeService extends Service implements Badge.Listener, Store.Listener {

    private static final int ID = 1;
    private static final String CHANNEL = "badge";

    private Core core;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String lastText = "";

    static void start(Context c) {
        // startForegroundService obliges the service to call startForeground shortly after
        // starting, which onCreate does before any other work.
        c.startForegroundService(new Intent(c, BadgeService.class));
    }

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel ch = new NotificationChannel(CHANNEL, "工卡连接",
            NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);

        Notification n = build("正在连接工卡");
        // The startForeground overload that takes a service type exists only from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(ID, n);
        }

        core = Core.get(this);
        core.badge.listen(this);
        Store.get(this).listen(this);
        core.badge.start();
    }

    @Override public int onStartCommand(Intent i, int f, int id) { return START_STICKY; }

    @Override public void onDestroy() {
        core.badge.unlisten(this);
        Store.get(this).unlisten(this);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }

    private Notification build(String text) {
        // Tapping the notification opens MainActivity; recent Android releases require the
        // immutable (or mutable) flag to be set explicitly.
        PendingIntent open = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("青禾工卡")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }

    private void update() {
        // Runs on the main looper so lastText is read and written on one thread, whichever thread
        // the listener call arrives on.
        main.post(() -> {
            Badge b = core.badge;
            // 统计仍在处理中的接待。
            int busy = 0;
            for (Store.Reception r : Store.get(this).all()) {
                if (r.busy()) busy++;
            }
            String t;
            // Recording takes priority over link state. Example: READY, battery 80 and two busy
            // receptions give 工卡已连接 · 电量 80% · 2 场接待在分析. A negative battery leaves out the battery
            // part.
            if (b.recording) t = "接待录音中";
            else if (b.link == Badge.Link.READY) {
                t = "工卡已连接" + (b.battery >= 0 ? " · 电量 " + b.battery + "%" : "");
            } else if (b.link == Badge.Link.BLUETOOTH_OFF) {
                t = "蓝牙已关闭";
            } else {
                t = "正在寻找工卡";
            }
            if (busy > 0) t += " · " + busy + " 场接待在分析";
            if (t.equals(lastText)) return;
            lastText = t;
            getSystemService(NotificationManager.class).notify(ID, build(t));
        });
    }

    @Override public void onBadgeChanged() { update(); }
    @Override public void onStoreChanged() { update(); }
    @Override public void onFiles(List<String[]> files) {}
    @Override public void onRecordingStopped(String name) {}
    @Override public void onDownloaded(String name, boolean ok) {}
}

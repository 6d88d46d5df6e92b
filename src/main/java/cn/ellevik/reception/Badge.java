/*
 * Keeps a BLE link to the badge, exchanges framed commands with it, downloads recordings into
 * partial files that resume by byte offset, and asks the badge to delete each recording once it is
 * stored. Public methods post their work to one handler thread, and GATT and scan callbacks
 * re-post there too, so the protocol state is changed from that thread only. A connection moves
 * through connect, then scan or connectTo, then an MTU request, service discovery, setup and the
 * handshake. A 0x01 reply marks the link READY and starts the heartbeat and the status queries.
 * Outgoing writes pass through a queue that keeps one GATT operation in flight. RSP notifications
 * are reassembled into frames for onFrame, and DATA notifications are appended to the open
 * download.
 */
package cn.ellevik.reception;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Owns the BLE link to the badge module ("AIREC(BLE)").
 * <p>
 * Keeps itself connected, downloads finished recordings and deletes them from
 * the badge once they are stored on the phone.
 * <p>
 * All protocol work happens on a private handler thread. Activities learn about
 * changes through {@link Listener}.
 */
final class Badge {

    private static final String TAG = "Badge";

    /** Advertised device name of the badge. */
    private static final String NAME = "AIREC(BLE)";

    private static final String BASE = "-2233-4455-6677-8899dfdedddc";
    /**
     * SERVICE holds CMD, which carries outgoing frames, plus RSP and DATA, whose notifications
     * incoming routes to the frame parser and to the download writer.
     */
    private static final UUID SERVICE = UUID.fromString("0011200a" + BASE);
    private static final UUID CMD = UUID.fromString("0011202a" + BASE);
    private static final UUID RSP = UUID.fromString("0011203a" + BASE);
    private static final UUID DATA = UUID.fromString("0011204a" + BASE);
    /**
     * Standard Client Characteristic Configuration descriptor; enableNotify writes it to turn on
     * notifications for RSP and DATA.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * SEARCHING while scanning; CONNECTING during a direct connect and channel setup until the
     * handshake reply; WAITING during a background connect or a reconnect delay; READY after the
     * handshake; NOT_FOUND after a failed or empty scan; BLUETOOTH_OFF when there is no adapter or
     * scanner, or the adapter is disabled.
     */
    enum Link { OFF, SEARCHING, CONNECTING, WAITING, READY, NOT_FOUND, BLUETOOTH_OFF }

    /** File-list entry = {name, sizeInBytes}. */
    interface Listener {
        /**
         * Called after any public field changes, mostly on the badge thread, but setLed calls it
         * on its caller's thread, so a listener cannot assume which thread it runs on.
         */
        void onBadgeChanged();

        /** A recording just ended on the badge; {@code name} is its file name. */
        void onRecordingStopped(String name);

        /** A download finished. {@code ok} is false if the file was not saved. */
        void onDownloaded(String name, boolean ok);

        /** The file list reported by the badge, without recordings waiting to be erased. */
        void onFiles(List<String[]> files);
    }

    /**
     * The application context is used, so holding it here does not pin an activity.
     */
    private final Context appContext;
    private final SharedPreferences prefs;
    private final Store store;
    private final Handler handler;
    /**
     * Copy-on-write, so activities can add or remove themselves from any thread while the badge
     * thread iterates.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The current connection, or null. Callbacks compare their gatt against it to drop late events
     * from a connection that has already been closed.
     */
    private BluetoothGatt gatt;
    /**
     * Set in setup; while it is null, sendRaw drops frames.
     */
    private BluetoothGattCharacteristic cmdChar;
    /**
     * True between start or retry and stop; connect and every scheduled reconnect check it before
     * doing anything.
     */
    private boolean wanted;
    /**
     * Steers connect: 0 gives a direct connect to the saved address, more than 0 a background
     * autoConnect, and 99 or more forces a fresh scan.
     */
    private int attempts;

    /**
     * Pending GATT operations. pump runs them one at a time, and opBusy stays true until the
     * running one calls opDone.
     */
    private final ArrayDeque<Runnable> ops = new ArrayDeque<>();
    private boolean opBusy;

    /**
     * Holds the tail of a response frame that was split across notifications, until the rest
     * arrives.
     */
    private final ByteArrayOutputStream rxBuffer = new ByteArrayOutputStream();
    private int handshakeTries;
    /**
     * Updated by every RSP or DATA notification; heartbeat treats 45 seconds without one as a dead
     * link. Volatile because it is written and read on the badge thread but public state is read
     * elsewhere.
     */
    private volatile long lastRx;
    /**
     * Counts heartbeat ticks so that every fourth one also sends 0x0f.
     */
    private int beat;

    /**
     * Set from 0x0f status frames, from 0x03, 0x1c and 0x1a frames, and cleared by 0x04. Volatile
     * because activities read it directly.
     */
    volatile boolean recording;
    /**
     * Milliseconds since the epoch when a recording was first seen running; it is not reset while
     * the recording goes on.
     */
    volatile long recordingSince;
    /** Name of the recording in progress, as reported by the badge. */
    volatile String recordingName = "";

    /** Current connection state. */
    volatile Link link = Link.OFF;

    /**
     * Serial from the handshake reply, version from frame 0x12, battery as the raw first byte of
     * 0x0e (0 to 255, or -1 until known), charging from 0x36.
     */
    volatile String serial = "";
    volatile String version = "";
    volatile int battery = -1;
    volatile boolean charging;
    /** Free space and total capacity of the badge, in megabytes; -1 means not yet known. */
    volatile long freeMb = -1;
    volatile long totalMb = -1;

    /**
     * Pending downloads as {name, size as decimal text}. An interrupted transfer is put back at
     * the front.
     */
    private final ArrayDeque<String[]> downloads = new ArrayDeque<>();
    /**
     * Non-null only while a transfer is active. This is the main gate for heartbeat polling,
     * erases and the start of the next download.
     */
    private String dlName;
    private long dlSize;
    /**
     * Bytes already in the .part file, counting earlier sessions; it is also the offset sent in
     * each 0x07 request.
     */
    private long dlGot;
    private RandomAccessFile dlOut;
    /** The badge reported the end of the transfer (0x09). */
    private boolean dlEnded;
    /** 0x08 has already been sent for the current stall. */
    private boolean dlStopSent;
    /** Time when the download last received data; falling silent past the threshold means it needs resuming. */
    private long dlLastData;

    /**
     * File entries collected from 0x05 frames until a 0x06 frame ends the list.
     */
    private final ArrayList<String[]> listing = new ArrayList<>();

    /** File currently being erased from the badge, to avoid repeating or misjudging it. */
    private String erasing;
    /**
     * Names waiting to be erased; eraseNext sends one at a time.
     */
    private final ArrayDeque<String> eraseQueue = new ArrayDeque<>();
    /** Files refused or unanswered in this connection; they are retried only after reconnecting. */
    private final Set<String> eraseSkip = new HashSet<>();

    /**
     * Non-null while a scan runs. start and scheduleReconnect use it as a flag to avoid starting a
     * second connection.
     */
    private ScanCallback scanCb;

    /**
     * The last 300 log lines. Guarded by synchronizing on itself because log and logText may be
     * called from any thread.
     */
    private final ArrayDeque<String> logLines = new ArrayDeque<>();
    private boolean logPending;

    /**
     * Each Badge starts its own looper thread, and all posted work runs on it in order.
     */
    Badge(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("badge", Context.MODE_PRIVATE);
        store = Store.get(appContext);
        // A HandlerThread named badge provides that looper.
        HandlerThread thread = new HandlerThread("badge");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    void listen(Listener listener) {
        listeners.add(listener);
    }

    void unlisten(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Runs the listeners synchronously on the current thread.
     */
    private void changed() {
        for (Listener l : listeners) l.onBadgeChanged();
    }

    /** Signal an external change to the activities. */
    void poke() {
        // Moves the notification onto the badge thread so listeners are called in order with the
        // protocol's own changes.
        handler.post(this::changed);
    }

    /** Begin staying connected. */
    void start() {
        // The check that no gatt and no scan already exist makes repeated start calls harmless.
        handler.post(() -> {
            wanted = true;
            if (gatt == null && scanCb == null) {
                connect();
            }
        });
    }

    void stop() {
        // closeGatt puts any active download back in the queue. Delayed reconnects that fire later
        // see wanted false and do nothing.
        handler.post(() -> {
            wanted = false;
            closeGatt();
            setLink(Link.OFF);
        });
    }

    /** Re-scan from scratch instead of connecting to the saved address. */
    void retry() {
        handler.post(() -> {
            wanted = true;
            log("手动重新搜索");
            closeGatt();
            // 99 makes connect take the scan branch even when an address is saved.
            attempts = 99;
            connect();
        });
    }

    /**
     * Listeners are notified only on a real change, so repeated calls with the same state cost
     * nothing.
     */
    private void setLink(Link value) {
        if (link != value) {
            link = value;
            changed();
        }
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    private void connect() {
        // Also the guard for delayed callers that fire after a connection already exists or after
        // stop.
        if (!wanted || gatt != null) {
            return;
        }
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !adapter.isEnabled()) {
            // Bluetooth being off is polled every 5 seconds rather than watched.
            setLink(Link.BLUETOOTH_OFF);
            scheduleReconnect(5000);
            return;
        }

        String savedMac = prefs.getString("mac", "");
        // No saved address, or a manual retry (attempts = 99): scan instead.
        if (savedMac.isEmpty() || attempts >= 99) {
            // A scan restarts the attempt count, so the device it finds gets a direct connect
            // first.
            attempts = 0;
            scan(adapter);
            return;
        }
        // After the first attempt, autoConnect lets the system connect
        // whenever the badge shows up.
        connectTo(adapter.getRemoteDevice(savedMac), attempts > 0);
    }

    /**
     * Scans up to 15 seconds for a device advertising {@link #NAME} and
     * remembers its address.
     */
    private void scan(BluetoothAdapter adapter) {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // The scanner is null when Bluetooth is off.
        if (scanner == null) {
            setLink(Link.BLUETOOTH_OFF);
            scheduleReconnect(5000);
            return;
        }
        setLink(Link.SEARCHING);
        log("开始扫描");
        // Scan callbacks arrive on another thread and are posted to the badge thread. The null
        // check there drops results that come in after the scan was stopped or timed out, and any
        // beyond the first.
        scanCb = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                handler.post(() -> {
                    if (scanCb == null) {
                        return;
                    }
                    stopScan(scanner);
                    // The address is saved before connecting, so setup can forget it if the device
                    // turns out not to expose SERVICE.
                    prefs.edit().putString("mac", result.getDevice().getAddress()).apply();
                    log("扫描到工卡 " + result.getDevice().getAddress() + " 信号 " + result.getRssi());
                    attempts = 0;
                    connectTo(result.getDevice(), false);
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                handler.post(() -> {
                    scanCb = null;
                    log("扫描失败 " + errorCode);
                    setLink(Link.NOT_FOUND);
                    scheduleReconnect(10_000);
                });
            }
        };
        // Filtering by advertised name means any matching device is taken; the service check in
        // setup is what confirms it.
        scanner.startScan(
                Collections.singletonList(new ScanFilter.Builder().setDeviceName(NAME).build()),
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                scanCb);

        // Fires only if the scan is still running 15 seconds later; a scan result or failure
        // clears scanCb first.
        handler.postDelayed(() -> {
            if (scanCb == null) {
                return;
            }
            stopScan(scanner);
            log("15 秒没扫到工卡");
            if (!prefs.getString("mac", "").isEmpty()) {
                // Fall back to a background connection to the saved address.
                attempts = 1;
                connect();
            } else {
                setLink(Link.NOT_FOUND);
                scheduleReconnect(15_000);
            }
        }, 15_000);
    }

    private void stopScan(BluetoothLeScanner scanner) {
        // A RuntimeException from stopScan is ignored, and scanCb is cleared in any case so the
        // scan counts as stopped.
        if (scanCb != null) {
            try {
                scanner.stopScan(scanCb);
            } catch (RuntimeException ignored) {
            }
            scanCb = null;
        }
    }

    private void scheduleReconnect(long delayMs) {
        // Conditions are checked again when the delay expires, because a connection or scan may
        // have started in between.
        handler.postDelayed(() -> {
            if (wanted && gatt == null && scanCb == null) {
                connect();
            }
        }, delayMs);
    }

    private void connectTo(BluetoothDevice device, boolean auto) {
        // Incremented before the connect, so the next connect falls back to autoConnect unless the
        // count is reset.
        attempts++;
        setLink(auto ? Link.WAITING : Link.CONNECTING);
        log(auto ? "等待工卡唤醒（后台自动连接）" : "连接工卡");
        // connectGatt returns at once; progress arrives through gattCallback.
        gatt = device.connectGatt(appContext, auto, gattCallback, BluetoothDevice.TRANSPORT_LE);

        // Direct connections get a 15-second timeout; background ones wait
        // for the badge to appear.
        BluetoothGatt current = gatt;
        if (!auto) {
            handler.postDelayed(() -> {
                if (gatt == current && link == Link.CONNECTING) {
                    log("直连超时");
                    closeGatt();
                    connect();
                }
            }, 15_000);
        }
    }

    /**
     * Resets every per-connection field and stops a running scan. Queued GATT operations are
     * dropped, and abortDownload puts an active transfer back in the queue. The download queue and
     * the erase queue survive.
     */
    private void closeGatt() {
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (RuntimeException ignored) {
            }
        }
        gatt = null;
        // A scan still under way ends too, so its result cannot connect after a stop or retry.
        BluetoothAdapter adapter = adapter();
        if (scanCb != null && adapter != null) stopScan(adapter.getBluetoothLeScanner());
        cmdChar = null;
        ops.clear();
        opBusy = false;
        rxBuffer.reset();
        handshakeTries = 0;
        abortDownload();
    }

    /**
     * Runs on a Bluetooth binder thread. Each event is posted to the badge thread before any state
     * is touched.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                // Events from a connection that closeGatt already replaced are ignored.
                if (g != gatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    log("已连接，准备通道");
                    setLink(Link.CONNECTING);
                    // Ask for a larger MTU first; discovery follows in onMtuChanged.
                    if (!g.requestMtu(247)) {
                        g.discoverServices();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    boolean wasReady = link == Link.READY;
                    log("断开：" + reason(status) + (wasReady ? "" : "（尚未就绪）"));
                    closeGatt();
                    if (wanted) {
                        attempts = 0;
                        setLink(Link.WAITING);
                        // attempts 0 makes the reconnect try a direct connect to the saved address
                        // 1.5 seconds later.
                        scheduleReconnect(1500);
                    } else {
                        setLink(Link.OFF);
                    }
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            handler.post(() -> {
                if (g == gatt) {
                    g.discoverServices();
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (g == gatt) {
                    setup(g);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // Completes the operation in flight whatever the status, so the queue never waits on a
            // failed write.
            handler.post(Badge.this::opDone);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            handler.post(Badge.this::opDone);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            incoming(c.getUuid(), c.getValue().clone());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] data) {
            incoming(c.getUuid(), data.clone());
        }
    };

    /**
     * Turns known GATT disconnect status codes into log text; any other code is logged as a
     * number.
     */
    private static String reason(int status) {
        switch (status) {
            case 0:
                return "正常断开";
            case 8:
                return "信号超时（距离太远或工卡休眠/关机）";
            case 22:
                return "手机断开";
            case 19:
                return "工卡主动断开";
            case 133:
                return "连接失败（133）";
            case 62:
                return "连接建立失败";
            default:
                return "状态 " + status;
        }
    }

    /**
     * FIFO order matters: the two CCCD writes finish before the queued step that schedules the
     * handshake, so the badge's reply can be received.
     */
    private void setup(BluetoothGatt g) {
        BluetoothGattService service = g.getService(SERVICE);
        if (service == null) {
            // The saved address does not belong to a badge; forget it.
            log("不是这张工卡，重新扫描");
            closeGatt();
            // Removing the address makes the next connect scan instead of dialing the same device.
            prefs.edit().remove("mac").apply();
            scheduleReconnect(3000);
            return;
        }
        cmdChar = service.getCharacteristic(CMD);
        enableNotify(g, service.getCharacteristic(RSP));
        enableNotify(g, service.getCharacteristic(DATA));

        // Handshake every two seconds; after six tries without a reply,
        // give up on this connection.
        handshakeTries = 0;
        // Runs as a queued op so it only starts after both notification writes complete; it calls
        // opDone itself so the queue keeps moving.
        queue(() -> {
            handler.postDelayed(this::handshake, 1200);
            opDone();
        });
    }

    /**
     * Stops once the link is READY or gone. Tries run at about 1.2, 3.2 … 11.2 seconds; the
     * seventh call, at about 13.2 seconds, pushes the count to 7 and gives up.
     */
    private void handshake() {
        if (gatt == null || link == Link.READY) {
            return;
        }
        if (++handshakeTries > 6) {
            log("握手无回应，重连");
            closeGatt();
            attempts = 0;
            scheduleReconnect(2000);
            return;
        }
        send(0x01);
        handler.postDelayed(this::handshake, 2000);
    }

    /** Polls every 15 seconds; 45 seconds without any reply means the link is dead and it reconnects. */
    private void heartbeat() {
        handler.postDelayed(() -> {
            if (link != Link.READY || gatt == null) {
                return;
            }
            // No liveness check or polling while downloading.
            if (System.currentTimeMillis() - lastRx > 45_000 && dlName == null) {
                log("45 秒无回应，链路失效，重连");
                closeGatt();
                attempts = 0;
                setLink(Link.WAITING);
                scheduleReconnect(1000);
                return;
            }
            if (dlName == null) {
                send(0x0e);
                // With 15-second ticks, 0x0f is sent about once a minute.
                if (++beat % 4 == 0) {
                    send(0x0f);
                }
            }
            heartbeat();
        }, 15_000);
    }

    // ------------------------------------------------------------------
    // Indicator LED
    // ------------------------------------------------------------------

    boolean ledOn() {
        // Defaults to off when nothing is saved.
        return prefs.getBoolean("led", false);
    }

    /**
     * The choice is saved right away. It reaches the badge now only if the link is READY;
     * otherwise the handshake applies it on the next connection.
     */
    void setLed(boolean on) {
        prefs.edit().putBoolean("led", on).apply();
        handler.post(() -> {
            if (link == Link.READY) {
                applyLed();
            }
        });
        changed();
    }

    /** The wire value is inverted: 0 for on, 1 for off. */
    private void applyLed() {
        boolean on = ledOn();
        send(0x18, (byte) (on ? 0 : 1));
        log("发送指示灯设置：" + (on ? "开" : "关"));
    }

    // ------------------------------------------------------------------
    // On-badge erase queue: delete it only after the recording is safely in the app
    // ------------------------------------------------------------------

    /** File names confirmed downloaded but not yet deleted from the badge; persisted across restarts. */
    private Set<String> eraseSet() {
        // Returns a copy, because the set returned by getStringSet must not be modified.
        return new HashSet<>(prefs.getStringSet("erase", new HashSet<>()));
    }

    /**
     * The name is persisted before it is queued, so if the app dies first, the next 0x06 file list
     * queues the erase again.
     */
    private void markErase(String name) {
        Set<String> set = eraseSet();
        set.add(name);
        prefs.edit().putStringSet("erase", set).apply();
        queueErase(name);
    }

    private void queueErase(String name) {
        // Duplicates are dropped, and names refused in this connection wait for the next handshake
        // to clear eraseSkip.
        if (name.equals(erasing) || eraseQueue.contains(name) || eraseSkip.contains(name)) {
            return;
        }
        eraseQueue.add(name);
        eraseNext();
    }

    /** Erasing waits for a moment when the link is idle; downloads get priority. */
    private void eraseNext() {
        if (erasing != null || eraseQueue.isEmpty()) {
            return;
        }
        // Waits for READY, no recording, no active download and an empty download queue. Callers
        // later in those flows call eraseNext again.
        if (link != Link.READY || recording || dlName != null || !downloads.isEmpty()) {
            return;
        }
        erasing = eraseQueue.poll();
        // The name is sent as 14 ASCII bytes, cut off or padded with zeros.
        send(0x0a, Arrays.copyOf(erasing.getBytes(StandardCharsets.US_ASCII), 14));
        String current = erasing;
        // If no 0x0a or 0xfc reply clears erasing within 6 seconds, the name is skipped for this
        // connection and the queues move on.
        handler.postDelayed(() -> {
            if (current.equals(erasing)) {
                log("删除工卡录音没有回应 " + current + "，下次再试");
                eraseSkip.add(current);
                erasing = null;
                eraseNext();
                nextDownload();
            }
        }, 6000);
    }

    /** {@code ok=false}: the badge refused; the file is skipped until the next connection. */
    private void erased(boolean ok) {
        // Ignores replies when no erase is outstanding, for example after the timeout already gave
        // up.
        if (erasing == null) {
            return;
        }
        String name = erasing;
        erasing = null;
        if (ok) {
            Set<String> set = eraseSet();
            set.remove(name);
            prefs.edit().putStringSet("erase", set).apply();
            log("已删除工卡上的录音 " + name + "（已传到手机）");
            send(0x0b);
        } else {
            eraseSkip.add(name);
            log("工卡拒绝删除录音 " + name + "，下次连上再试");
        }
        // The erase is finished either way, so the next erase runs, and nextDownload, which waits
        // while erasing is set, may start.
        eraseNext();
        nextDownload();
    }

    /** Adds a timestamped line to the log, which is kept in memory and saved to ble_log.txt. */
    void log(String message) {
        // A new formatter each call, since SimpleDateFormat is not thread-safe and log runs on any
        // thread.
        String line = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA)
                .format(new Date()) + "  " + message;
        Log.i(TAG, message);
        synchronized (logLines) {
            logLines.addLast(line);
            // Bounded to 300 lines; the oldest are dropped first.
            while (logLines.size() > 300) {
                logLines.removeFirst();
            }
        }
        saveLogSoon();
    }

    /** Writing the file for every message would be too costly; group multiple log lines together and write once. */
    private void saveLogSoon() {
        if (logPending) {
            return;
        }
        logPending = true;
        handler.postDelayed(() -> {
            logPending = false;
            try {
                Store.writeText(new File(appContext.getFilesDir(), "ble_log.txt"), logText());
            } catch (IOException ignored) {
            }
        }, 3000);
    }

    String logText() {
        synchronized (logLines) {
            // After a restart the memory is empty, so the saved file is loaded once; blank lines
            // are skipped.
            if (logLines.isEmpty()) {
                try {
                    File file = new File(appContext.getFilesDir(), "ble_log.txt");
                    for (String line : Store.readText(file).split("\n")) {
                        if (!line.isEmpty()) {
                            logLines.add(line);
                        }
                    }
                } catch (IOException ignored) {
                }
            }
            return String.join("\n", logLines);
        }
    }

    // ------------------------------------------------------------------
    // Write serialization: the GATT allows only one operation in flight at a time
    // ------------------------------------------------------------------

    private void enableNotify(BluetoothGatt g, BluetoothGattCharacteristic c) {
        // A missing characteristic enqueues nothing, so setup goes on with what exists.
        if (c == null) {
            return;
        }
        queue(() -> {
            g.setCharacteristicNotification(c, true);
            BluetoothGattDescriptor cccd = c.getDescriptor(CCCD);
            // With no descriptor, or a write that cannot start, the op completes at once;
            // otherwise onDescriptorWrite completes it.
            if (cccd == null) {
                opDone();
                return;
            }
            boolean ok;
            // API 33 added a writeDescriptor that takes the value and returns a status code; older
            // versions set the value on the descriptor and return a boolean.
            if (Build.VERSION.SDK_INT >= 33) {
                ok = g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        == BluetoothGatt.GATT_SUCCESS;
            } else {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                ok = g.writeDescriptor(cccd);
            }
            if (!ok) {
                opDone();
            }
        });
    }

    private void queue(Runnable op) {
        ops.add(op);
        pump();
    }

    /**
     * Runs the next op on the current thread, which is always the badge thread. Every op must end
     * in opDone, directly or through a write callback, or the queue stalls.
     */
    private void pump() {
        if (opBusy || ops.isEmpty()) {
            return;
        }
        opBusy = true;
        ops.poll().run();
    }

    private void opDone() {
        opBusy = false;
        pump();
    }

    /**
     * Frame layout is 55 AA, length, command, content, where length counts the command byte plus
     * the content. send(0x18, 0) gives 55 AA 02 18 00. The length byte limits content to 254
     * bytes; the largest here is 18.
     */
    private void send(int cmd, byte... content) {
        byte[] frame = new byte[4 + content.length];
        frame[0] = (byte) 0x55;
        frame[1] = (byte) 0xaa;
        frame[2] = (byte) (1 + content.length);
        frame[3] = (byte) cmd;
        System.arraycopy(content, 0, frame, 4, content.length);
        sendRaw(frame);
    }

    private void sendRaw(byte[] frame) {
        queue(() -> {
            // The characteristic and connection are read when the op runs, not when it was queued.
            // If the link closed in between, the frame is dropped.
            BluetoothGattCharacteristic c = cmdChar;
            BluetoothGatt g = gatt;
            if (c == null || g == null) {
                opDone();
                return;
            }
            boolean ok;
            if (Build.VERSION.SDK_INT >= 33) {
                ok = g.writeCharacteristic(c, frame, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                        == BluetoothGatt.GATT_SUCCESS;
            } else {
                c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                c.setValue(frame);
                ok = g.writeCharacteristic(c);
            }
            // If the write cannot start, the frame is not resent; the queue moves on after 50 ms.
            if (!ok) {
                handler.postDelayed(this::opDone, 50);
            }
        });
    }

    // ------------------------------------------------------------------
    // High-level actions
    // ------------------------------------------------------------------

    /** Re-query status, battery and the file list. */
    void refresh() {
        handler.post(() -> {
            // Requests are only sent on a READY link; otherwise refresh does nothing.
            if (link != Link.READY) {
                return;
            }
            send(0x0f);
            send(0x0e);
            send(0x0b);
            send(0x05);
        });
    }

    void startRecording() {
        handler.post(() -> {
            if (link != Link.READY) {
                return;
            }
            // The clock is synced before the start command, so the badge time is set before the
            // recording begins.
            syncTime();
            send(0x03);
            // Follow-up raw frame 55 AA 02 21 52 after the start command.
            handler.postDelayed(() -> sendRaw(new byte[]{0x55, (byte) 0xaa, 2, 0x21, 0x52}), 100);
            // A status poll 1.5 seconds later confirms the new state and picks up the recording
            // name.
            handler.postDelayed(() -> send(0x0f), 1500);
        });
    }

    void stopRecording() {
        handler.post(() -> {
            if (link != Link.READY) {
                return;
            }
            // The 0x0f poll after 1.5 seconds lets onStatus see the end, even if no 0x04 frame
            // arrives.
            send(0x04);
            handler.postDelayed(() -> send(0x0f), 1500);
        });
    }

    /** Queue a file for download; names already queued or in progress are ignored. */
    void download(String name, long size) {
        // Duplicates are checked against the queue and the active transfer. The given size is only
        // a first value; a 0x07 reply may replace it.
        handler.post(() -> {
            for (String[] task : downloads) {
                if (task[0].equals(name)) {
                    return;
                }
            }
            if (name.equals(dlName)) {
                return;
            }
            downloads.add(new String[]{name, String.valueOf(size)});
            nextDownload();
        });
    }

    boolean downloading(String name) {
        // True only for the active transfer, not for queued ones.
        return name.equals(dlName);
    }

    private void syncTime() {
        // The payload is the phone's local time as 14 ASCII digits, year down to second.
        send(0x02, new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA)
                .format(new Date()).getBytes(StandardCharsets.US_ASCII));
    }

    // ------------------------------------------------------------------
    // Receive parsing
    // ------------------------------------------------------------------

    /** Called on the binder thread: move the data out immediately and touch the rest of the state only on the handler thread. */
    private void incoming(UUID id, byte[] data) {
        // Notifications from other characteristics are ignored.
        if (DATA.equals(id)) {
            handler.post(() -> onData(data));
        } else if (RSP.equals(id)) {
            handler.post(() -> onResponseBytes(data));
        }
    }

    private void onResponseBytes(byte[] data) {
        // Any response counts as a sign of life for the heartbeat.
        lastRx = System.currentTimeMillis();
        rxBuffer.write(data, 0, data.length);
        // Incoming frames start with AA 55, the reverse of outgoing ones. Bytes before a header
        // are skipped one at a time.
        byte[] buf = rxBuffer.toByteArray();
        int pos = 0;
        // At least 3 bytes are needed to read the header and length.
        while (buf.length - pos >= 3) {
            if ((buf[pos] & 0xff) != 0xaa || (buf[pos + 1] & 0xff) != 0x55) {
                pos++;
                continue;
            }
            int len = buf[pos + 2] & 0xff;
            if (buf.length - pos < 3 + len || len == 0) {
                break; // Incomplete frame; wait for the rest.
            }
            // For AA 55 03 0E 5A 00, len is 3, the command is 0x0E and the value is bytes 4 to 5,
            // that is 5A 00.
            onFrame(buf[pos + 3] & 0xff, Arrays.copyOfRange(buf, pos + 4, pos + 3 + len));
            pos += 3 + len;
        }
        // Only the unparsed tail from pos on is kept for the next notification.
        rxBuffer.reset();
        rxBuffer.write(buf, pos, buf.length - pos);
    }

    private void onFrame(int cmd, byte[] value) {
        switch (cmd) {
            // Repeated handshake tries can produce several replies; only the first one while not
            // READY counts.
            case 0x01:
                if (link == Link.READY) {
                    break;
                }
                serial = ascii(value);
                attempts = 0;
                log("握手成功，工卡 " + serial);
                // Every new connection gives refused or unanswered erases another chance.
                eraseSkip.clear();
                erasing = null;
                setLink(Link.READY);
                // Reapply the LED setting after each connection.
                applyLed();
                beat = 0;
                heartbeat();
                syncTime();
                send(0x12);
                send(0x0f);
                send(0x0e);
                send(0x0b);
                send(0x05);
                // Keep downloading where it left off: closeGatt put the interrupted transfer back
                // at the front of the queue, and nothing else starts it again.
                if (!downloads.isEmpty()) {
                    nextDownload();
                }
                break;
            case 0x12:
                version = ascii(value);
                changed();
                break;
            case 0x0e:
                if (value.length > 0) {
                    battery = value[0] & 0xff;
                    changed();
                }
                break;
            // Free and total space are read as big-endian 32-bit values; a short value gives -1.
            case 0x0c:
                freeMb = u32(value, 0);
                changed();
                break;
            case 0x0d:
                totalMb = u32(value, 0);
                changed();
                break;
            case 0x0f:
                onStatus(value);
                break;
            // Charging only when the first byte is exactly 0x01.
            case 0x36:
                if (value.length > 0) {
                    charging = value[0] == 0x01;
                    changed();
                }
                break;
            case 0x18:
                // The badge echoes the LED setting; log it for diagnosis.
                log("工卡回复指示灯设置：" + hex(value));
                break;
            case 0x03:
            case 0x1c:
            case 0x1a: {
                // Recording started or in progress; the frame may carry no file name.
                if (!recording) {
                    recording = true;
                    recordingSince = System.currentTimeMillis();
                }
                String name = name(value);
                if (!name.isEmpty()) {
                    recordingName = name;
                }
                changed();
                break;
            }
            case 0x04:
                onRecordingEnd(value);
                break;
            case 0x05:
                // Each entry is a 14-byte name followed by a 4-byte big-endian size; shorter
                // frames are ignored.
                if (value.length >= 18) {
                    listing.add(new String[]{
                            ascii(Arrays.copyOf(value, 14)),
                            String.valueOf(u32(value, 14))});
                }
                break;
            // 0x06 ends the list. The collected entries are handed out, and listing is cleared for
            // the next query.
            case 0x06: {
                // Pull off recordings already downloaded to the phone but not yet deleted from the badge and queue them.
                List<String[]> files = new ArrayList<>(listing);
                listing.clear();
                Set<String> pending = eraseSet();
                for (Iterator<String[]> it = files.iterator(); it.hasNext(); ) {
                    String[] file = it.next();
                    if (pending.contains(file[0])) {
                        it.remove();
                        queueErase(file[0]);
                    }
                }
                for (Listener l : listeners) {
                    l.onFiles(files);
                }
                break;
            }
            case 0x07:
                // The size is taken from the last four bytes of the reply. Zero or -1 keeps the
                // size given to download.
                if (dlName != null && value.length >= 4) {
                    long badgeSize = u32(value, value.length - 4);
                    if (badgeSize > 0) {
                        dlSize = badgeSize; // Trust the badge's file size.
                    }
                }
                break;
            case 0x09:
                // The badge stopped sending; check whether it is actually complete or fill the gap.
                dlEnded = true;
                checkDownloadDone();
                break;
            case 0x0a:
                erased(true);
                break;
            // failDownload puts the file back at the front of the queue as ON_BADGE.
            case 0xfd:
            case 0xfe:
                // Error from the badge: abandon the current download so it is retried.
                log("工卡报错 " + Integer.toHexString(cmd) + " " + hex(value));
                if (dlName != null) {
                    failDownload();
                }
                break;
            case 0xfc:
                // The badge refused the erase.
                erased(false);
                break;
            default:
                break;
        }
    }

    /**
     * Lowercase hex with two digits per byte; an empty value gives a marker string.
     */
    private static String hex(byte[] value) {
        StringBuilder sb = new StringBuilder();
        for (byte b : value) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.length() == 0 ? "(空)" : sb.toString();
    }

    /**
     * A first byte of 0x00 means recording, any other value means idle; the rest of the value may
     * contain the name.
     */
    private void onStatus(byte[] value) {
        if (value.length == 0) {
            return;
        }
        boolean now = (value[0] & 0xff) == 0x00;
        if (now && !recording) {
            // The start time is set only on the change from idle to recording.
            recordingSince = System.currentTimeMillis();
        }
        if (now && value.length > 1) {
            recordingName = name(Arrays.copyOfRange(value, 1, value.length));
        }
        // On the change from recording to idle, the file list is requested so the new file can be
        // seen.
        if (!now && recording) {
            // Recording just ended; pick up the file.
            recording = false;
            send(0x05);
        }
        if (!now) {
            // Not recording: pending erases may run.
            eraseNext();
        }
        recording = now;
        changed();
    }

    /**
     * Listeners hear about the stop only when the frame carries a 14-digit name. The list is
     * requested if a recording was known or a name came with the frame.
     */
    private void onRecordingEnd(byte[] value) {
        String name = name(value);
        boolean now = recording;
        recording = false;
        changed();
        if (!name.isEmpty()) {
            for (Listener l : listeners) {
                l.onRecordingStopped(name);
            }
        }
        if (now || !name.isEmpty()) {
            send(0x05);
        }
    }

    // ------------------------------------------------------------------
    // Download (resume by exact byte offset)
    // ------------------------------------------------------------------

    private void nextDownload() {
        // An empty queue leaves the link idle, so pending erases may run.
        if (downloads.isEmpty()) {
            // The queue has emptied, which is the best moment to process deletions.
            eraseNext();
            return;
        }
        // One transfer at a time, and not while an erase is pending.
        if (dlName != null || erasing != null || link != Link.READY) {
            return;
        }
        String[] task = downloads.poll();
        dlName = task[0];
        dlSize = Long.parseLong(task[1]);
        // The .part file is opened for read and write and its length becomes the resume point. A
        // part already holding 40960 bytes makes the request start at offset 40960.
        File part = store.file(dlName, "audio.ops.part");
        try {
            dlOut = new RandomAccessFile(part, "rw");
            dlGot = dlOut.length();
            dlOut.seek(dlGot);
        } catch (IOException e) {
            // failDownload puts the task back in the queue and tries it again later.
            failDownload();
            return;
        }
        // High connection priority while transferring.
        if (gatt != null) {
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
        log("开始传输 " + dlName + "（从 " + dlGot + " 字节）");
        // The store record shows DOWNLOADING with the current size and progress before the first
        // request goes out.
        Store.Reception r = store.obtain(dlName);
        r.stage = Store.Stage.DOWNLOADING;
        r.size = dlSize;
        r.got = dlGot;
        r.note = "";
        store.save(r);
        requestChunk();
        // Each started transfer gets its own one-second stall check.
        watchdog();
    }

    /**
     * Clears the stall flags and restarts the idle clock. The payload is 14 name bytes then the
     * offset in big-endian: 70000 (0x00011170) is sent as 00 01 11 70.
     */
    private void requestChunk() {
        dlEnded = false;
        dlStopSent = false;
        dlLastData = System.currentTimeMillis();
        byte[] payload = new byte[18];
        byte[] nb = dlName.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(nb, 0, payload, 0, Math.min(14, nb.length));
        payload[14] = (byte) (dlGot >>> 24);
        payload[15] = (byte) (dlGot >>> 16);
        payload[16] = (byte) (dlGot >>> 8);
        payload[17] = (byte) dlGot;
        send(0x07, payload);
    }

    private void onData(byte[] value) {
        // Data arriving with no open file, for example after an abort, is dropped.
        if (dlOut == null) {
            return;
        }
        lastRx = System.currentTimeMillis();
        try {
            // Bytes are written at the file's current position, which nextDownload set to dlGot.
            dlOut.write(value);
        } catch (IOException e) {
            failDownload();
            return;
        }
        dlGot += value.length;
        dlLastData = System.currentTimeMillis();
        Store.Reception r = store.find(dlName);
        if (r != null) {
            r.got = dlGot;
            // Only progress changes here, so touch is used instead of a full save on every chunk.
            store.touch();
        }
        checkDownloadDone();
    }

    private void checkDownloadDone() {
        // Done only when the size is known and reached. A transfer with size 0 or -1 waits for a
        // 0x07 reply to set one.
        if (dlName == null || dlGot < dlSize || dlSize <= 0) {
            return;
        }
        String name = dlName;
        try {
            // Extra bytes are cut off. With a size of 1000 and 1024 bytes received, the file is
            // truncated to 1000. The data is flushed to disk before the rename.
            dlOut.setLength(dlSize);
            dlOut.getFD().sync();
            dlOut.close();
        } catch (IOException e) {
            failDownload();
            return;
        }
        dlOut = null;
        File part = store.file(name, "audio.ops.part");
        File ops = store.file(name, "audio.ops");
        // The rename to audio.ops is what marks the file complete; if it fails, the record becomes
        // FAILED and no erase is requested.
        boolean ok = part.renameTo(ops);
        dlName = null;
        Store.Reception r = store.obtain(name);
        r.got = dlSize;
        r.stage = ok ? Store.Stage.QUEUED : Store.Stage.FAILED;
        r.note = ok ? "" : "保存录音失败";
        store.save(r);
        log("传输完成 " + name);
        // The badge copy is only erased after the file exists on the phone.
        if (ok) {
            // Deletion happens only after it is safely here.
            markErase(name);
        }
        if (downloads.isEmpty() && gatt != null) {
            // Nothing on hand to download; return to power saving.
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        }
        for (Listener l : listeners) {
            l.onDownloaded(name, ok);
        }
        // Starts the next queued transfer, or lets pending erases run if there is none.
        nextDownload();
    }

    /**
     * Checks every second while downloading: after a stall, sends 0x08 once,
     * then re-requests from the current offset.
     */
    private void watchdog() {
        handler.postDelayed(() -> {
            if (dlName == null) {
                return;
            }
            if (link == Link.READY) {
                long idle = System.currentTimeMillis() - dlLastData;
                if (dlGot < dlSize && ((idle > 4000) || (dlEnded && idle > 2500))) {
                    if (!dlStopSent) {
                        send(0x08);
                        dlStopSent = true;
                        dlLastData = System.currentTimeMillis();
                    } else {
                        requestChunk();
                    }
                }
            }
            watchdog();
        }, 1000);
    }

    /**
     * abortDownload requeues the file first; the record is then set back to ON_BADGE with a retry
     * note, listeners get ok=false, and the queue is tried again 15 seconds later.
     */
    private void failDownload() {
        String name = dlName;
        abortDownload();
        if (name != null) {
            Store.Reception r = store.obtain(name);
            r.stage = Store.Stage.ON_BADGE;
            r.note = "传输中断，稍后重试";
            store.save(r);
            for (Listener l : listeners) {
                l.onDownloaded(name, false);
            }
            // Nothing else restarts the queue on a READY link, so the retry is scheduled here.
            handler.postDelayed(this::nextDownload, 15_000);
        }
    }

    /**
     * The .part file is kept, so the next attempt resumes from its length. The file goes back to
     * the front of the queue, and closeGatt relies on this to keep transfers across reconnects.
     */
    private void abortDownload() {
        if (dlOut != null) {
            try {
                dlOut.close();
            } catch (IOException ignored) {
            }
            dlOut = null;
        }
        if (dlName != null) {
            // Keep it in the queue for the next attempt.
            Store.Reception r = store.find(dlName);
            if (r != null && r.stage == Store.Stage.DOWNLOADING) {
                r.stage = Store.Stage.ON_BADGE;
                store.save(r);
            }
            downloads.addFirst(new String[]{dlName, String.valueOf(dlSize)});
        }
        dlName = null;
    }

    // ------------------------------------------------------------------
    // Parsing helpers
    // ------------------------------------------------------------------

    private static String ascii(byte[] value) {
        int end = 0;
        while (end < value.length && value[end] != 0) {
            end++;
        }
        return new String(value, 0, end, StandardCharsets.US_ASCII).trim();
    }

    /** First run of 14 digits in the frame, or an empty string. */
    private static String name(byte[] value) {
        // ISO-8859-1 maps each byte to one character, so any byte sequence decodes without errors
        // and only runs of ASCII digits match.
        String text = new String(value, StandardCharsets.ISO_8859_1);
        Matcher m = Pattern.compile("\\d{14}").matcher(text);
        return m.find() ? m.group() : "";
    }

    /**
     * Big-endian unsigned 32-bit read; it returns -1 when fewer than four bytes remain after
     * offset.
     */
    private static long u32(byte[] value, int offset) {
        if (value.length < offset + 4) {
            return -1;
        }
        return ((value[offset] & 0xffL) << 24)
                | ((value[offset + 1] & 0xffL) << 16)
                | ((value[offset + 2] & 0xffL) << 8)
                | (value[offset + 3] & 0xffL);
    }

    /**
     * Replaces the file's contents with data; try-with-resources closes the stream even if the
     * write throws.
     */
    private static void writeAll(File file, byte[] data) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(data);
        }
    }

}

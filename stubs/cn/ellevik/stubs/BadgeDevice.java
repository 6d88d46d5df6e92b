/*
 * Stand-in for the reception badge, a BLE device these machines lack, carried by Robolectric's
 * Bluetooth shadows. It advertises as "AIREC(BLE)" to every scan, serves the service with CMD, RSP
 * and DATA, and answers each frame written to CMD (55 AA len cmd payload) with notifications on
 * RSP (AA 55 len cmd payload), and on DATA for downloads, as Badge.java expects. It keeps its own
 * clock (set by 0x02), battery, charging, storage, LED and files, and records while told to: a
 * recording is real Opus, 80-byte packets of 20 ms (mono, 16 kHz input, CBR 32 kbit/s) encoded
 * with concentus from a signal with speech-like loud and quiet spans. A run can also hand it a
 * recording made from 16 kHz PCM of its own, cut a transfer, fail transfer requests, make it refuse
 * erases or fall silent.
 */
package cn.ellevik.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class BadgeDevice {
    public static final String ADDRESS = "C0:4E:30:12:A7:5B";
    static final String NAME = "AIREC(BLE)";
    static final UUID SERVICE = UUID.fromString("0011200a-2233-4455-6677-8899dfdedddc");
    static final UUID CMD = UUID.fromString("0011202a-2233-4455-6677-8899dfdedddc");
    static final UUID RSP = UUID.fromString("0011203a-2233-4455-6677-8899dfdedddc");
    static final UUID DATA = UUID.fromString("0011204a-2233-4455-6677-8899dfdedddc");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public final String serial = "AIREC-0A17";
    public final String firmware = "AIREC 2.3.1";
    public volatile int battery = 86;
    public volatile boolean charging;
    public final long totalMb = 8192;
    public volatile boolean led;
    /** A badge that refuses to erase, or that stops answering altogether. */
    public volatile boolean refuseErase, silent;
    /** How many coming transfer requests the badge answers with an error frame (0xfe). */
    public volatile int failTransfers;
    /** When 0 or more, the link drops once a transfer has sent the file up to this byte. */
    public volatile long cutAt = -1;
    /** Bytes one notification carries: the negotiated MTU less 3; a run may lower it. */
    public volatile int notifySize = 20;
    /** Every command frame the phone wrote, as lowercase hex, oldest first. */
    public final List<String> frames = new CopyOnWriteArrayList<>();

    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private long clockOffset;
    private String recording;
    private long recordingStart;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic rsp, data;

    /** Switches the phone's Bluetooth on and puts the badge in range of every scan. */
    public BadgeDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The adapter keeps one device per address, so the app's getRemoteDevice finds this one.
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] adv = new byte[5 + name.length];
        adv[0] = 2;
        adv[1] = 0x01;            // flags
        adv[2] = 0x06;
        adv[3] = (byte) (name.length + 1);
        adv[4] = 0x09;            // complete local name
        System.arraycopy(name, 0, adv, 5, name.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(adv), -52, System.nanoTime()));
    }

    public synchronized boolean recording() { return recording != null; }

    public synchronized List<String> files() { return new ArrayList<>(files.keySet()); }

    public synchronized byte[] file(String name) { return files.get(name); }

    /** Puts a finished recording on the badge, encoded from 16 kHz mono PCM. */
    public synchronized String record(short[] pcm) {
        String name = name(System.currentTimeMillis() - pcm.length / 16L);
        files.put(name, encode(pcm));
        return name;
    }

    /** The badge goes out of range: the link drops. */
    public void drop() {
        BluetoothGatt g;
        synchronized (this) { g = gatt; gatt = null; }
        if (g != null) gattShadow(g).notifyDisconnection(ADDRESS);
    }

    private static ShadowBluetoothGatt gattShadow(BluetoothGatt g) { return Shadow.extract(g); }

    /** Runs inside connectGatt, with the app's callback already set. */
    private void connected(BluetoothGatt g) {
        ShadowBluetoothGatt s = gattShadow(g);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(CMD,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic r = notifying(RSP), d = notifying(DATA);
        service.addCharacteristic(r);
        service.addCharacteristic(d);
        s.addDiscoverableService(service);
        s.allowCharacteristicNotification(r);
        s.allowCharacteristicNotification(d);
        BluetoothGattCallback phone = s.getGattCallback();
        synchronized (this) {
            gatt = g;
            app = phone;
            rsp = r;
            data = d;
            notifySize = 20;
        }
        s.setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                phone.onConnectionStateChange(g, status, state);
            }
            @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                notifySize = mtu - 3;
                phone.onMtuChanged(g, mtu, status);
            }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor c, int status) {
                phone.onDescriptorWrite(g, c, status);
            }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                phone.onCharacteristicWrite(g, c, status);
                if (CMD.equals(c.getUuid())) command(g, c.getValue().clone());
            }
        });
        // The connection comes up a moment later, not inside connectGatt.
        new Thread(() -> s.notifyConnection(ADDRESS)).start();
    }

    private static BluetoothGattCharacteristic notifying(UUID id) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    private synchronized void command(BluetoothGatt g, byte[] f) {
        if (g != gatt || f.length < 4 || (f[0] & 0xff) != 0x55 || (f[1] & 0xff) != 0xaa) return;
        frames.add(hex(f));
        if (silent) return;
        int cmd = f[3] & 0xff;
        byte[] p = Arrays.copyOfRange(f, 4, Math.min(f.length, 3 + (f[2] & 0xff)));
        long now = System.currentTimeMillis();
        switch (cmd) {
            case 0x01: reply(0x01, serial.getBytes(StandardCharsets.US_ASCII)); break;
            case 0x02:
                try {
                    clockOffset = format().parse(new String(p, StandardCharsets.US_ASCII)).getTime() - now;
                } catch (ParseException ignored) {
                }
                break;
            case 0x03:
                if (recording == null) {
                    recording = name(now);
                    recordingStart = now;
                }
                reply(0x03, ascii(recording));
                break;
            case 0x04:
                if (recording == null) {
                    reply(0x04);
                    break;
                }
                String done = recording;
                recording = null;
                files.put(done, encode(speech((int) ((now - recordingStart) / 20) * 320, done.hashCode())));
                reply(0x04, ascii(done));
                break;
            case 0x05:
                for (Map.Entry<String, byte[]> e : files.entrySet()) reply(0x05, concat(ascii(e.getKey()), u32(e.getValue().length)));
                reply(0x06);
                break;
            case 0x07: {
                String name = text(p, 14);
                byte[] file = files.get(name);
                if (file == null || p.length < 18 || failTransfers > 0) {
                    if (failTransfers > 0) failTransfers--;
                    reply(0xfe);
                    break;
                }
                int offset = (int) ((p[14] & 0xffL) << 24 | (p[15] & 0xff) << 16 | (p[16] & 0xff) << 8 | (p[17] & 0xff));
                reply(0x07, concat(ascii(name), u32(file.length)));
                int end = file.length;
                if (cutAt >= 0 && cutAt > offset && cutAt < end) end = (int) cutAt;
                for (int at = offset; at < end; at += notifySize) {
                    app.onCharacteristicChanged(g, data, Arrays.copyOfRange(file, at, Math.min(end, at + notifySize)));
                }
                if (end < file.length) {
                    cutAt = -1;
                    new Thread(this::drop).start();
                } else {
                    reply(0x09);
                }
                break;
            }
            case 0x0a: {
                String name = text(p, 14);
                if (refuseErase || !files.containsKey(name)) {
                    reply(0xfc);
                } else {
                    files.remove(name);
                    reply(0x0a, ascii(name));
                }
                break;
            }
            case 0x0b: reply(0x0c, u32(freeMb())); reply(0x0d, u32(totalMb)); break;
            case 0x0e: reply(0x0e, (byte) battery); reply(0x36, (byte) (charging ? 1 : 0)); break;
            case 0x0f:
                if (recording != null) reply(0x0f, concat(new byte[]{0}, ascii(recording)));
                else reply(0x0f, (byte) 1);
                break;
            case 0x12: reply(0x12, firmware.getBytes(StandardCharsets.US_ASCII)); break;
            case 0x18:
                led = p.length > 0 && p[0] == 0;
                reply(0x18, p);
                break;
            default:
                break;
        }
    }

    /** Free space: the firmware's own share and every file take room. */
    private synchronized long freeMb() {
        long used = 600;
        for (byte[] f : files.values()) used += f.length / (1 << 20);
        return totalMb - used;
    }

    /** Sends AA 55 len cmd payload on RSP, split into notifications of notifySize bytes. */
    private void reply(int cmd, byte... payload) {
        byte[] frame = concat(new byte[]{(byte) 0xaa, 0x55, (byte) (1 + payload.length), (byte) cmd}, payload);
        for (int at = 0; at < frame.length; at += notifySize) {
            app.onCharacteristicChanged(gatt, rsp, Arrays.copyOfRange(frame, at, Math.min(frame.length, at + notifySize)));
        }
    }

    // —— recordings ——

    /**
     * 16 kHz PCM with speech-like spans: turns of 2 to 4 s of voiced sound (a 110–230 Hz
     * fundamental with harmonics, syllables about 4 per second) between pauses of near silence.
     */
    public static short[] speech(int samples, long seed) {
        Random r = new Random(seed);
        short[] pcm = new short[samples];
        int i = 0;
        while (i < samples) {
            int talk = 16000 * (2 + r.nextInt(3)), pause = 16000 * (1 + r.nextInt(2));
            double f0 = 110 + r.nextInt(120), phase = 0;
            for (int k = 0; k < talk && i < samples; k++, i++) {
                phase += 2 * Math.PI * (f0 * (1 + 0.05 * Math.sin(k / 4000.0))) / 16000;
                double env = 0.55 + 0.45 * Math.sin(2 * Math.PI * 4 * k / 16000.0);
                double v = Math.sin(phase) + 0.5 * Math.sin(2 * phase) + 0.25 * Math.sin(3 * phase);
                pcm[i] = (short) (5000 * env * v + r.nextGaussian() * 60);
            }
            for (int k = 0; k < pause && i < samples; k++, i++) pcm[i] = (short) (r.nextGaussian() * 30);
        }
        return pcm;
    }

    /** Raw Opus packets, 80 bytes for each 20 ms of 16 kHz mono PCM; a partial last frame is dropped. */
    public static byte[] encode(short[] pcm) {
        try {
            OpusEncoder enc = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            enc.setBitrate(32000);
            enc.setUseVBR(false);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] packet = new byte[80];
            for (int at = 0; at + 320 <= pcm.length; at += 320) {
                int n = enc.encode(pcm, at, 320, packet, 0, packet.length);
                if (n != 80) throw new IllegalStateException("Opus packet of " + n + " bytes");
                out.write(packet, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // —— helpers ——

    private String name(long phoneTime) {
        return format().format(new Date(phoneTime + clockOffset));
    }

    private static SimpleDateFormat format() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
    }

    private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    private static String text(byte[] p, int len) {
        return new String(p, 0, Math.min(len, p.length), StandardCharsets.US_ASCII).trim();
    }

    private static byte[] u32(long v) {
        return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}

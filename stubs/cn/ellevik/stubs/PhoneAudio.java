/*
 * Stand-in for the phone's audio parts that Robolectric lacks. install() registers the Opus
 * decoder that Audio.toPcm asks MediaCodec for ("audio/opus"): each 80-byte packet is decoded for
 * real with concentus at 48 kHz mono, the rate the app configures, and handed on as 16-bit
 * little-endian PCM. know(file) tells MediaPlayer what Android would know of an Ogg Opus file: its
 * duration, read from the file's last granule position.
 */
package cn.ellevik.stubs;

import io.github.jaredmdobson.concentus.OpusDecoder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class PhoneAudio {
    private PhoneAudio() {}

    public static void install() {
        final OpusDecoder[] decoder = new OpusDecoder[1];
        ShadowMediaCodec.addDecoder("audio/opus", new ShadowMediaCodec.CodecConfig(80, 1920,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override public void process(ByteBuffer in, ByteBuffer out) {
                        if (!in.hasRemaining()) return;   // the empty end-of-stream buffer
                        byte[] packet = new byte[in.remaining()];
                        in.get(packet);
                        short[] pcm = new short[960];
                        try {
                            if (decoder[0] == null) decoder[0] = new OpusDecoder(48000, 1);
                            int n = decoder[0].decode(packet, 0, packet.length, pcm, 0, pcm.length, false);
                            out.order(ByteOrder.LITTLE_ENDIAN);
                            for (int i = 0; i < n; i++) out.putShort(pcm[i]);
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }

                    @Override public void onConfigured(android.media.MediaFormat format, android.view.Surface surface,
                            android.media.MediaCrypto crypto, int flags) {
                        decoder[0] = null;   // a fresh decoder for each stream
                    }
                }));
    }

    /** Registers the file's duration with MediaPlayer, as the platform would read it. */
    public static int know(File ogg) throws IOException {
        byte[] b = Files.readAllBytes(ogg.toPath());
        long granule = 0;
        for (int at = 0; at + 27 <= b.length; ) {
            granule = ByteBuffer.wrap(b, at + 6, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
            int segments = b[at + 26] & 0xff, length = 27 + segments;
            for (int i = 0; i < segments; i++) length += b[at + 27 + i] & 0xff;
            at += length;
        }
        int ms = (int) (granule / 48);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ogg.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
        return ms;
    }
}

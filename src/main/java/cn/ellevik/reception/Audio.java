/*
 * Turns a file of fixed-size Opus packets into an Ogg Opus file or into 16 kHz mono 16-bit PCM,
 * then cuts the PCM into spans and wraps each span as WAV. toOgg and toPcm both read packets
 * through readPacket and count each packet as 20 ms. Both write to a .tmp file that is renamed
 * onto the target only after success. toPcm feeds MediaCodec and passes decoded output through
 * Resampler. chunks scans that PCM in 100 ms frames to pick cut points and a voiced flag, and wav
 * reads one span back by byte offset.
 */
package cn.ellevik.reception;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** Pure Android audio plumbing: Ogg/Opus packets, Opus decoder, DSP and WAV splitting. */
final class Audio {
  /**
   * Output rate for PCM and WAV, and the input rate recorded in OpusHead.
   */
  static final int RATE = 16000;
  /**
   * Every packet in the encoded input is exactly this many bytes; there is no length framing.
   */
  static final int PACKET = 80;
  private static final int[] CRC = new int[256];

  static {
    // Lookup table for the Ogg page checksum: CRC-32 over polynomial 0x04C11DB7, most significant
    // bit first, no reflection.
    for (int i = 0; i < 256; i++) {
      int r = i << 24;
      for (int j = 0; j < 8; j++) r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04C11DB7 : r << 1;
      CRC[i] = r;
    }
  }

  private Audio() {}

  /**
   * Writes one Ogg page holding whole packets. type is the header flag byte: 2 begins the stream
   * and 4 ends it. granule is the end position of the last packet.
   */
  private static void page(
      OutputStream out, List<byte[]> packets, long granule, int seq, int type) throws IOException {
    List<Integer> segments = new ArrayList<>();
    int total = 0;
    for (byte[] packet : packets) {
      int left = packet.length;
      // Lacing splits a packet into 255-byte segments plus a shorter final one, so a multiple of
      // 255 ends with a 0 segment marking the packet end. An 80-byte packet is one segment.
      while (left >= 255) {
        segments.add(255);
        left -= 255;
      }
      segments.add(left);
      total += packet.length;
    }
    // 27 header bytes, one lacing byte per segment, then packet data; 50 packets of 80 bytes give
    // 27 + 50 + 4000 bytes.
    ByteBuffer page =
        ByteBuffer.allocate(27 + segments.size() + total).order(ByteOrder.LITTLE_ENDIAN);
    // Fixed stream serial number.
    page.put("OggS".getBytes()).put((byte) 0).put((byte) type).putLong(granule).putInt(1380270928)
        .putInt(seq).putInt(0).put((byte) segments.size());
    for (int segment : segments) page.put((byte) segment);
    for (byte[] packet : packets) page.put(packet);
    byte[] data = page.array();
    int crc = 0;
    // Covers the whole page, header included, from a zero start; the checksum field is still zero
    // here.
    for (byte b : data) crc = (crc << 8) ^ CRC[((crc >>> 24) ^ (b & 0xff)) & 0xff];
    // The checksum is patched in at offset 22, little-endian.
    data[22] = (byte) crc;
    data[23] = (byte) (crc >>> 8);
    data[24] = (byte) (crc >>> 16);
    data[25] = (byte) (crc >>> 24);
    out.write(data);
  }

  /**
   * OpusHead fields: version 1, one channel, pre-skip 0, input rate, gain 0, mapping family 0.
   */
  static byte[] opusHead() {
    return ByteBuffer.allocate(19)
        .order(ByteOrder.LITTLE_ENDIAN)
        .put("OpusHead".getBytes())
        .put((byte) 1)
        .put((byte) 1)
        .putShort((short) 0)
        .putInt(RATE)
        .putShort((short) 0)
        .put((byte) 0)
        .array();
  }

  /**
   * OpusHead sits alone on page 0, then page 1 holds an OpusTags packet with an empty vendor
   * string and no comments. Audio pages start at sequence 2 with 50 packets each. The final page
   * carries whatever is left with the end flag, even if that is nothing.
   */
  static void toOgg(File encoded, File target) throws IOException {
    File tmp = new File(target.getPath() + ".tmp");
    try (InputStream in = new BufferedInputStream(new FileInputStream(encoded));
        OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp))) {
      List<byte[]> batch = new ArrayList<>();
      batch.add(opusHead());
      page(out, batch, 0, 0, 2);
      batch.clear();
      batch.add(
          ByteBuffer.allocate(16)
              .order(ByteOrder.LITTLE_ENDIAN)
              .put("OpusTags".getBytes())
              .putInt(0)
              .putInt(0)
              .array());
      page(out, batch, 0, 1, 0);
      batch.clear();
      int seq = 2;
      long granule = 0;
      byte[] packet;
      while ((packet = readPacket(in)) != null) {
        batch.add(packet);
        // Granule counts 48 kHz samples; 960 per packet is 20 ms, so 50 packets reach 48000, one
        // second.
        granule += 960;
        if (batch.size() == 50) {
          page(out, batch, granule, seq++, 0);
          batch.clear();
        }
      }
      page(out, batch, granule, seq, 4);
    }
    if (!tmp.renameTo(target)) throw new IOException("rename ogg");
  }

  /**
   * Loops over short reads until the packet is full; end of input returns null and drops a partial
   * trailing packet.
   */
  private static byte[] readPacket(InputStream in) throws IOException {
    byte[] packet = new byte[PACKET];
    for (int done = 0; done < packet.length; ) {
      int n = in.read(packet, done, packet.length - done);
      if (n < 0) return null;
      done += n;
    }
    return packet;
  }

  /** Decode raw fixed-size Opus packets to 16 kHz 16-bit little-endian mono PCM. */
  static void toPcm(File encoded, File target) throws IOException {
    File tmp = new File(target.getPath() + ".tmp");
    MediaCodec codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS);
    try (InputStream in = new BufferedInputStream(new FileInputStream(encoded));
        OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp), 1 << 16)) {
      MediaFormat format =
          MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 48000, 1);
      // csd-0 is the OpusHead, csd-1 the codec delay in nanoseconds (0, matching pre-skip), and
      // csd-2 the seek pre-roll in nanoseconds, 80 ms.
      format.setByteBuffer("csd-0", ByteBuffer.wrap(opusHead()));
      format.setByteBuffer(
          "csd-1", ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(0, 0));
      format.setByteBuffer(
          "csd-2",
          ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(0, 80_000_000L));
      codec.configure(format, null, null, 0);
      codec.start();
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      Resampler resampler = null;
      boolean inputDone = false, outputDone = false;
      long index = 0;
      // Each pass offers at most one packet and drains at most one output buffer, each waiting up
      // to 10 ms, until the decoder flags end of stream.
      while (!outputDone) {
        if (!inputDone) {
          int input = codec.dequeueInputBuffer(10_000);
          if (input >= 0) {
            byte[] packet = readPacket(in);
            if (packet == null) {
              // End of input is signalled with an empty buffer stamped just after the last packet.
              codec.queueInputBuffer(input, 0, 0, index * 20_000L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
              inputDone = true;
            } else {
              ByteBuffer buffer = codec.getInputBuffer(input);
              buffer.clear();
              buffer.put(packet);
              // Presentation times are microseconds, 20 ms apart per packet.
              codec.queueInputBuffer(input, 0, packet.length, index++ * 20_000L, 0);
            }
          }
        }
        int output = codec.dequeueOutputBuffer(info, 10_000);
        if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          MediaFormat newFormat = codec.getOutputFormat();
          // The resampler follows the decoder's actual output rate and channel count, not the
          // configured format.
          resampler = new Resampler(newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
              newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
          continue;
        }
        if (output >= 0) {
          if (info.size > 0) {
            // Covers output that arrives before any format-change notice.
            if (resampler == null) {
              MediaFormat outputFormat = codec.getOutputFormat();
              resampler = new Resampler(outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                  outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
            }
            ByteBuffer pcm = codec.getOutputBuffer(output);
            pcm.position(info.offset);
            pcm.limit(info.offset + info.size);
            // Decoded samples are 16-bit; the buffer's offset and size bound this read.
            short[] values = new short[info.size / 2];
            pcm.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(values);
            resampler.write(values, out);
          }
          codec.releaseOutputBuffer(output, false);
          if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputDone = true;
        }
      }
    } finally {
      try {
        // stop may throw if the codec never started; release still runs.
        codec.stop();
      } catch (RuntimeException ignored) {
      }
      codec.release();
    }
    if (!tmp.renameTo(target)) throw new IOException("rename pcm");
  }

  /** Downmixes to mono and resamples to 16 kHz through a Hamming-windowed sinc low-pass filter. */
  static final class Resampler {
    private final int rate, channels;
    /**
     * 31 filter taps and a circular history of the last 31 mono inputs; hpos is the next slot to
     * overwrite.
     */
    private final float[] taps, hist = new float[31];
    private int hpos;
    private double phase;

    Resampler(int inputRate, int inputChannels) {
      rate = inputRate;
      channels = Math.max(1, inputChannels);
      taps = new float[31];
      // Cutoff is a fraction of the input rate at 90% of the output Nyquist: RATE / 2 is the
      // integer 8000, so at 48000 Hz input it is 7200 / 48000 = 0.15.
      double cutoff = RATE / 2 * 0.9 / rate, sum = 0;
      for (int i = 0; i < taps.length; i++) {
        double x = i - (taps.length - 1) / 2.0;
        double sinc = x == 0 ? 2 * cutoff : Math.sin(2 * Math.PI * cutoff * x) / (Math.PI * x);
        double window = 0.54 - 0.46 * Math.cos(2 * Math.PI * i / (taps.length - 1));
        taps[i] = (float) (sinc * window);
        sum += taps[i];
      }
      // Normalising makes the taps sum to one, so a constant input keeps its level.
      for (int i = 0; i < taps.length; i++) taps[i] /= sum;
    }

    void write(short[] interleaved, OutputStream out) throws IOException {
      int frames = interleaved.length / channels;
      // Sized for this call's expected output plus slack: 960 frames at 48 kHz give 320 samples,
      // so 644 bytes. put drops anything beyond the array.
      byte[] bytes = new byte[2 + frames * RATE / Math.max(rate, 1) * 2 + 2];
      double step = rate / (double) RATE;
      int offset = 0;
      for (int i = 0; i < frames; i++) {
        float mono = 0;
        // Downmixes by averaging the channels.
        for (int c = 0; c < channels; c++) mono += interleaved[i * channels + c];
        mono /= channels;
        // At 16 kHz input, samples pass through unfiltered.
        if (rate == RATE) {
          offset = put(bytes, offset, mono);
          continue;
        }
        hist[hpos] = mono;
        hpos = (hpos + 1) % hist.length;
        // phase survives between calls, keeping decimation aligned across buffers; at 48 kHz step
        // is 3, so every third frame emits one sample.
        phase += 1;
        if (phase >= step) {
          phase -= step;
          float value = 0;
          // Starting at hpos walks the history oldest to newest; the taps are symmetric, so
          // direction does not change the sum.
          for (int j = 0; j < taps.length; j++) value += taps[j] * hist[(hpos + j) % hist.length];
          offset = put(bytes, offset, value);
        }
      }
      out.write(bytes, 0, offset);
    }

    private static int put(byte[] bytes, int offset, float value) {
      if (offset + 2 > bytes.length) return offset;
      // Rounds and clamps to the 16-bit range, then writes little-endian.
      int sample = Math.max(-32768, Math.min(32767, Math.round(value)));
      bytes[offset++] = (byte) sample;
      bytes[offset++] = (byte) (sample >> 8);
      return offset;
    }
  }

  /** A span of samples in the PCM file; voiced when enough of its frames are loud. */
  static final class Chunk {
    final long start, end;
    final boolean voiced;

    Chunk(long start, long end, boolean voiced) {
      this.start = start;
      this.end = end;
      this.voiced = voiced;
    }
  }

  /**
   * RMS is measured over 1600-sample frames, 100 ms at 16 kHz, and only whole frames are measured.
   * A file shorter than one frame gives an empty list.
   */
  static List<Chunk> chunks(File pcm) throws IOException {
    long samples = pcm.length() / 2;
    int step = 1600, size = (int) (samples / step);
    float[] rms = new float[size];
    try (InputStream in = new BufferedInputStream(new FileInputStream(pcm), 1 << 16)) {
      byte[] bytes = new byte[step * 2];
      for (int i = 0; i < rms.length; i++) {
        int read = 0;
        while (read < bytes.length) {
          int n = in.read(bytes, read, bytes.length - read);
          if (n < 0) break;
          read += n;
        }
        double sum = 0;
        for (int j = 0; j + 1 < read; j += 2) {
          int value = (short) (bytes[j] & 255 | bytes[j + 1] << 8);
          sum += (double) value * value;
        }
        // Divides by the full frame length even when fewer bytes were read.
        rms[i] = (float) Math.sqrt(sum / step);
      }
    }
    List<Chunk> list = new ArrayList<>();
    // Spans last 20 to 40 s. With more than 400 frames left, the cut is the quietest frame 200 to
    // 399 frames after start, the earliest if tied. For example, with 1000 frames the first cut
    // lands in 200..399, say 350; 650 remain, so the next falls in 550..749.
    for (int start = 0; start < size; ) {
      int cut;
      if (size - start <= 400) cut = size;
      else {
        cut = start + 200;
        for (int i = start + 200; i < start + 400; i++) if (rms[i] < rms[cut]) cut = i;
      }
      int active = 0;
      for (int i = start; i < cut; i++) if (rms[i] > 400) active++;
      // The last span ends at the true sample count, keeping a trailing partial frame. A span is
      // voiced when at least 5 frames (0.5 s) exceed RMS 400.
      list.add(new Chunk((long) start * step, cut == size ? samples : (long) cut * step, active >= 5));
      start = cut;
    }
    return list;
  }

  /**
   * Writes a 44-byte WAV header for 16 kHz mono 16-bit PCM (byte rate 32000, block align 2), then
   * the span's samples read from byte offset start * 2.
   */
  static byte[] wav(File pcm, Chunk chunk) throws IOException {
    long chunkSamples = chunk.end - chunk.start;
    byte[] data = new byte[44 + (int) (chunkSamples * 2)];
    ByteBuffer.wrap(data)
        .order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".getBytes())
        .putInt(36 + (int) (chunkSamples * 2))
        .put("WAVEfmt ".getBytes())
        .putInt(16)
        .putShort((short) 1)
        .putShort((short) 1)
        .putInt(RATE)
        .putInt(RATE * 2)
        .putShort((short) 2)
        .putShort((short) 16)
        .put("data".getBytes())
        .putInt((int) (chunkSamples * 2));
    try (RandomAccessFile file = new RandomAccessFile(pcm, "r")) {
      file.seek(chunk.start * 2);
      file.readFully(data, 44, data.length - 44);
    }
    return data;
  }
}

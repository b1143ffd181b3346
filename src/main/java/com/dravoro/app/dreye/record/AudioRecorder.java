/*
 * One shared recorder, reached through getInstance, moves through Status. createDefaultAudio opens
 * the microphone and sets READY. startRecord requires READY, sets START and starts a thread that
 * copies chunks into a .pcm file and to the stream listener until stopRecord sets STOP. That
 * thread then releases the AudioRecord, writes the PCM behind a 44-byte WAV header into a .wav
 * file of the same base name, sets NO_READY and calls the finish listener. Because the AudioRecord
 * is released after each take, createDefaultAudio must run again before the next one.
 */
package com.dravoro.app.dreye.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records 16 kHz mono 16-bit PCM, hands every chunk to a stream listener while it records, and on
 * stop turns the take into a WAV file and reports that it is done.
 */
public class AudioRecorder {

    public enum Status {
        STATUS_NO_READY,
        STATUS_READY,
        STATUS_START,
        STATUS_STOP
    }

    public interface PcmToWavListener {
        void onFinish();
    }

    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static AudioRecorder sInstance;

    private AudioRecord audioRecord;
    private int bufferSize;
    private String fileName;
    /**
     * volatile because the caller's thread sets STOP while the recording thread polls it in its
     * read loop.
     */
    private volatile Status status = Status.STATUS_NO_READY;

    private AudioRecorder() {
    }

    public static synchronized AudioRecorder getInstance() {
        if (sInstance == null) {
            sInstance = new AudioRecorder();
        }
        return sInstance;
    }

    public void createDefaultAudio(String fileName) {
        // At 16 000 samples/s and 2 bytes per mono sample, 3200 bytes is 100 ms of audio. If
        // getMinBufferSize returns a negative error code, max still yields 3200.
        bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING), 3200);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize);
        this.fileName = fileName;
        status = Status.STATUS_READY;
    }

    public void startRecord(final RecordStreamListener listener, final PcmToWavListener wavListener) {
        // Also throws while a take is running, or after one has ended without a new
        // createDefaultAudio.
        if (status != Status.STATUS_READY) {
            throw new IllegalStateException("createDefaultAudio first");
        }
        audioRecord.startRecording();
        status = Status.STATUS_START;
        final String pcmPath = FileUtil.getPcmFileAbsolutePath(fileName + ".pcm");
        final String wavPath = FileUtil.getWavFileAbsolutePath(fileName + ".wav");
        // record and pcmToWav run in order on this thread; an IOException in either skips the rest
        // and is only logged. Status goes back to NO_READY before onFinish, so the finish listener
        // can prepare the next take.
        Thread recordThread = new Thread(() -> {
            try {
                record(pcmPath, listener);
                pcmToWav(pcmPath, wavPath);
            } catch (IOException e) {
                Log.e("AudioRecorder", "recording failed", e);
            } finally {
                status = Status.STATUS_NO_READY;
            }
            if (wavListener != null) {
                wavListener.onFinish();
            }
        });
        recordThread.start();
    }

    private void record(String pcmPath, RecordStreamListener listener) throws IOException {
        byte[] buffer = new byte[bufferSize];
        try (FileOutputStream pcm = new FileOutputStream(pcmPath)) {
            // Status is checked once per chunk, so a stop takes effect when the current read
            // returns.
            while (status == Status.STATUS_START) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read > 0) {
                    pcm.write(buffer, 0, read);
                    if (listener != null) {
                        // Each chunk is copied because buffer is overwritten by the next read.
                        // Since start is 0, the value passed as end equals the byte count.
                        byte[] chunk = new byte[read];
                        System.arraycopy(buffer, 0, chunk, 0, read);
                        listener.recordOfByte(chunk, 0, read);
                    }
                }
            }
        } finally {
            // Runs even if a write fails, so the microphone is always stopped and released. The
            // field is nulled, which is why createDefaultAudio must run before the next take.
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    public void stopRecord() {
        // Only START changes to STOP; in any other state the call does nothing.
        if (status == Status.STATUS_START) {
            status = Status.STATUS_STOP;
        }
    }

    public Status getStatus() {
        return status;
    }

    private static void pcmToWav(String pcmPath, String wavPath) throws IOException {
        try (FileInputStream in = new FileInputStream(pcmPath);
             FileOutputStream out = new FileOutputStream(wavPath)) {
            // The size is taken up front because the header, written first, must already hold the
            // data length.
            long dataLen = in.getChannel().size();
            writeWavHeader(out, dataLen);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
    }

    private static void writeWavHeader(FileOutputStream out, long dataLen) throws IOException {
        int channels = 1;
        int bitsPerSample = 16;
        // 16 000 × 1 × 16 / 8 = 32 000 bytes per second.
        long byteRate = (long) SAMPLE_RATE * channels * bitsPerSample / 8;
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        // One second of audio, 32 000 bytes, gives 32 036.
        long riffLen = dataLen + 36;
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        putInt(h, 4, riffLen);
        put(h, 8, "WAVE");
        put(h, 12, "fmt ");
        putInt(h, 16, 16);
        // Fields at offsets 20, 22, 32 and 34 are 2-byte little-endian values small enough for one
        // byte; their high bytes stay zero from the new array.
        h[20] = 1; // PCM
        h[22] = (byte) channels;
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, byteRate);
        h[32] = (byte) (channels * bitsPerSample / 8);
        h[34] = (byte) bitsPerSample;
        put(h, 36, "data");
        putInt(h, 40, dataLen);
        out.write(h);
    }

    private static void put(byte[] h, int at, String s) {
        for (int i = 0; i < 4; i++) {
            // Copies exactly four chars, one byte each, which is the size of every tag written
            // here.
            h[at + i] = (byte) s.charAt(i);
        }
    }

    private static void putInt(byte[] h, int at, long v) {
        for (int i = 0; i < 4; i++) {
            // Little-endian, lowest byte first: 32 000 (0x7D00) becomes 00 7D 00 00.
            h[at + i] = (byte) (v >> (8 * i));
        }
    }
}

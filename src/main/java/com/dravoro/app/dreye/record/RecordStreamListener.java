package com.dravoro.app.dreye.record;

/**
 * Receives each chunk of recorded PCM audio while a take is running.
 */
public interface RecordStreamListener {
    void recordOfByte(byte[] data, int start, int end);
}

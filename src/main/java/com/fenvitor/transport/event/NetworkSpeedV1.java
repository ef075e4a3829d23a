package com.fenvitor.transport.event;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Measures a transfer rate: the bytes sampled during the last second.
 */
public class NetworkSpeedV1 {

    /**
     * One second, so the sum of the samples in the window is bytes per second.
     */
    private static final long WINDOW_NANOS = 1000000000L;

    /**
     * Pairs of System.nanoTime() and byte count, oldest first.
     */
    private final Deque<long[]> samples = new ArrayDeque<>();

    public synchronized void sample(long bytes) {
        samples.addLast(new long[]{System.nanoTime(), bytes});
        expire();
    }

    /**
     * Bytes per second.
     */
    public synchronized long speed() {
        expire();
        long bytes = 0;
        for (long[] sample : samples) {
            bytes += sample[1];
        }
        // For example, 4096 and then 8192 bytes sampled within the last second give 12288; with no
        // samples the result is 0.
        return bytes;
    }

    private void expire() {
        long now = System.nanoTime();
        // Drops samples older than one second, starting from the oldest.
        while (!samples.isEmpty() && now - samples.peekFirst()[0] > WINDOW_NANOS) {
            samples.removeFirst();
        }
    }
}

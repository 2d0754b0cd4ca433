/*
 * Counts the bytes received since the last reset() and turns them into a capped percentage for
 * buffering updates.
 */
package com.sollavo.core.player.streamer;

/**
 * Counts the bytes received in the current launch.
 */
public class StreamerBytesManager {
    private long received;

    void reset() {
        received = 0;
    }

    void add(int count) {
        received += count;
    }

    /**
     * @return the bytes received as a percentage of size, at most 100
     */
    int getPercentOf(int size) {
        // size must not be 0, or the division throws ArithmeticException; the long product keeps
        // large counts from overflowing.
        return (int) Math.min(100, received * 100 / size);
    }
}

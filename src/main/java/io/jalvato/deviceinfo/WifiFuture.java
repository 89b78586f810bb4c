package io.jalvato.deviceinfo;

import io.jalvato.internal.Param;

import java.util.List;

/**
 * The result of the Wi-Fi scan that the last event started. addCount marks a scan as running, so
 * await waits for it; with no scan running await returns at once.
 */
public class WifiFuture {
    private int count = 0;
    private List<Param> result;

    public synchronized void clear() {
        count = 0;
        result = null;
    }

    public synchronized void addCount() {
        count++;
    }

    public synchronized void complete(List<Param> result) {
        this.result = result;
        // Never drops below zero, so a completion with no scan running leaves count at 0.
        if (count > 0) count--;
        notifyAll();
    }

    /**
     * Returns the scan result, or null when none arrives within the given time.
     */
    public synchronized List<Param> await(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Returns as soon as a result is set, even if other scans are still counted.
        while (count > 0 && result == null) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            try {
                wait(left);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and gives up with null.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return result;
    }
}

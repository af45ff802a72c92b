/*
 * Pauses the calling thread for the given number of seconds; an interrupt ends the pause early,
 * no exception reaches the caller and the thread's interrupt status is set again.
 */
package dev.ixbelia.utils;

import java.util.concurrent.TimeUnit;

public abstract class Timer {
    public static void sleep(int seconds) {
        try {
            TimeUnit.SECONDS.sleep(seconds);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}

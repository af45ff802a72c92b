/*
 * Pauses the calling thread for the given number of seconds; an interrupt ends the pause early and
 * no exception reaches the caller.
 */
package dev.ixbelia.utils;

import java.util.concurrent.TimeUnit;

public abstract class Timer {
    public static void sleep(int seconds) {
        try {
            TimeUnit.SECONDS.sleep(seconds);
        } catch (InterruptedException ex) {
        }
    }
}

/*
 * Checks that Timer.sleep, called on an already interrupted thread, comes back within five seconds
 * and leaves the interrupt flag set.
 */
package dev.ixbelia.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class TimerTest {

    @Test
    void anInterruptEndsThePauseAndStaysVisibleToTheCaller() {
        long before = System.nanoTime();
        Thread.currentThread().interrupt();
        Timer.sleep(10);
        assertTrue(Thread.interrupted());
        assertTrue(System.nanoTime() - before < 5_000_000_000L);
    }
}

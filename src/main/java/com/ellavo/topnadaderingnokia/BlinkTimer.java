/*
 * Stores one Runnable, the tick, for a caller to fetch and run.
 */
package com.ellavo.topnadaderingnokia;

/** Holds the tick that blinks a screen's time text; nothing in the app starts it. */
public class BlinkTimer {

    final Runnable tick;

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }
}

/*
 * All subclasses and all instances share one static semaphore with a single fair permit, so only
 * one thread holds it at a time.
 */
package com.calvezo.player.core;

import android.os.HandlerThread;

import java.util.concurrent.Semaphore;

/**
 * Worker thread whose instances share one permit, so that one player's open waits until the
 * previous player's release has finished.
 */
public abstract class AbstractHandlerThreadSync extends HandlerThread {

    private static final SyncSemaphore SEMAPHORE = new SyncSemaphore();

    public AbstractHandlerThreadSync(String name, int priority) {
        super(name, priority);
    }

    protected SyncSemaphore getSemaphore() {
        return SEMAPHORE;
    }

    /**
     * A fair single permit whose waiting threads can be interrupted, so a newer open goes first.
     */
    public static final class SyncSemaphore extends Semaphore {

        SyncSemaphore() {
            super(1, true);
        }

        /**
         * getQueuedThreads is protected in Semaphore, which is why this is a subclass. A thread
         * interrupted while blocked in acquire leaves it with an InterruptedException.
         */
        public void interruptWaitingThreads() {
            for (Thread thread : getQueuedThreads()) {
                thread.interrupt();
            }
        }
    }
}

package com.calvezo.player.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.exception.PlayerException;
import com.calvezo.player.source.DataSource;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Runs commands on one background thread in submission order. Getters and can* checks call the
 * wrapped player directly on the caller's thread, so they may not yet reflect queued commands.
 */
public class ThreadPlayer extends AbstractHandlerThreadSync implements Handler.Callback, Player {
    private static final String TAG = "PlayerWorkerThread";
    /**
     * In milliseconds, as used by postDelayed.
     */
    private static final int DEADLOCK_WAIT_TIMEOUT = 10000;

    private final Player mPlayer;
    private final EventBus mEventBus;
    /**
     * Holds tasks submitted before the looper exists. onLooperPrepared sends them in their
     * original order; both it and submit hold this object's lock, so no task is left behind.
     */
    private final Queue<Runnable> mRunnableQueue = new LinkedList<Runnable>();

    private Handler mHandler;
    private boolean mEnabled = true;
    private boolean mStopped;

    public ThreadPlayer(final Player player, final EventBus eventBus) {
        super(TAG, android.os.Process.THREAD_PRIORITY_BACKGROUND);

        mPlayer = player;
        mEventBus = eventBus;
        start();
    }

    protected synchronized void submit(final Runnable task) {
        // After release, tasks are dropped with a warning.
        if (!mEnabled) {
            Log.w(TAG, "You cannot submit task when release command occurred!");
        } else if (mHandler != null) {
            sendMessage(task);
        } else {
            mRunnableQueue.add(task);
        }
    }

    private void sendMessage(final Runnable runnable) {
        if (mHandler != null) {
            mHandler.sendMessage(Message.obtain(mHandler, 0, runnable));
        }
    }

    @Override
    protected synchronized void onLooperPrepared() {
        super.onLooperPrepared();

        mHandler = new Handler(Looper.myLooper(), this);
        while (!mRunnableQueue.isEmpty()) {
            sendMessage(mRunnableQueue.poll());
        }
    }

    // catch exception here, process callback method
    @Override
    public boolean handleMessage(final Message msg) {
        // A failing task becomes a PlayerEvent.Error, so the thread keeps handling later messages.
        // Throwables that are not PlayerException are wrapped.
        if (msg.obj != null && msg.obj instanceof Runnable) {
            final Runnable task = (Runnable) msg.obj;
            try {
                task.run();
            } catch (final Exception ex) {
                sendErrorEvent(ex);
            }
        }
        return true;
    }

    private void sendErrorEvent(final Throwable throwable) {
        Log.e(TAG, "Internal player exception", throwable);
        if (throwable instanceof PlayerException) {
            mEventBus.post(new PlayerEvent.Error((PlayerException) throwable));
        } else {
            mEventBus.post(new PlayerEvent.Error(new PlayerException(throwable)));
        }
    }

    /**
     * This method is non blocking, will run at top priority, but can interrupt hang in semaphore acquire function.
     */
    @Override
    public void open(final DataSource dataSource) {
        // If the permit is taken here, the worker does not acquire it again. In both cases it is
        // released in the finally block below.
        final boolean acquired = getSemaphore().tryAcquire();
        getSemaphore().interruptWaitingThreads(); // provide semaphore top priority
        submit(new Runnable() {
            @Override
            public void run() {
                try {
                    getSemaphore().interruptWaitingThreads(); // provide semaphore top priority, just in case
                    if (!acquired) {
                        getSemaphore().acquire();
                    }
                } catch (final InterruptedException e) {
                    // Interrupted while waiting by a newer open: only this open is dropped, and
                    // the thread goes on with the commands queued after it.
                    return;
                }

                try {
                    mPlayer.open(dataSource);
                } finally {
                    getSemaphore().release();
                }
            }
        });
    }

    @Override
    public void play() {
        submit(new Runnable() {
            @Override
            public void run() {
                mPlayer.play();
            }
        });
    }

    @Override
    public boolean canPlay() {
        return mPlayer.canPlay();
    }

    @Override
    public void pause() {
        submit(new Runnable() {
            @Override
            public void run() {
                mPlayer.pause();
            }
        });
    }

    @Override
    public boolean canPause() {
        return mPlayer.canPause();
    }

    // releases the wrapped player on the worker thread, then stops the thread
    @Override
    public void release() {
        // Unlike open, the worker waits for the permit uninterruptibly, so the release cannot be
        // abandoned.
        final boolean acquired = getSemaphore().tryAcquire();
        submit(new Runnable() {
            @Override
            public void run() {
                if (!acquired) {
                    getSemaphore().acquireUninterruptibly();
                }
                try {
                    releaseInternal();
                } finally {
                    stopThread();
                }
            }
        });
        // Must come after submit(), otherwise the release task itself would be rejected.
        mEnabled = false; // cannot submit to worker thread
    }

    /*
     * stops the thread if releasing the wrapped player takes too long; the watchdog runs on the
     * main looper, as this thread's looper is blocked by the release
     */
    private void releaseInternal() {
        final Handler releaseWatchdogHandler = new Handler(Looper.getMainLooper());
        releaseWatchdogHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopThread();
            }
        }, DEADLOCK_WAIT_TIMEOUT);
        mPlayer.release();
        // Cancels the watchdog once release returns. The finally block in release() then stops the
        // thread.
        releaseWatchdogHandler.removeCallbacksAndMessages(null);
    }

    private synchronized void stopThread() {
        // Both the watchdog and a release that returns after it get here; only the first one runs.
        if (mStopped) {
            return;
        }
        mStopped = true;
        // Frees the permit taken for release before the looper quits.
        getSemaphore().release();
        quit();
        interrupt();
    }

    @Override
    public boolean quit() {
        mEnabled = false;
        // Drops every pending message, so commands queued behind release never run.
        mHandler.removeCallbacksAndMessages(null);
        return super.quit();
    }

    @Override
    public void seekTo(final int position) {
        submit(new Runnable() {
            @Override
            public void run() {
                mPlayer.seekTo(position);
            }
        });
    }

    @Override
    public int getPosition() {
        return mPlayer.getPosition();
    }

    @Override
    public int getDuration() {
        return mPlayer.getDuration();
    }

    @Override
    public int getBufferedPercent() {
        return mPlayer.getBufferedPercent();
    }

    @Override
    public PlaybackState getPlaybackState() {
        return mPlayer.getPlaybackState();
    }

    @Override
    public void setPlaybackTimeline(final PlaybackTimeline timeline) {
        mPlayer.setPlaybackTimeline(timeline);
    }

    @Override
    public PlaybackTimeline getPlaybackTimeline() {
        return mPlayer.getPlaybackTimeline();
    }

    @Override
    public View getView() {
        return mPlayer.getView();
    }
}

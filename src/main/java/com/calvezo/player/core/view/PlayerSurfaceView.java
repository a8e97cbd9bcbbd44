/*
 * Provides the SurfaceView that video is drawn on. It chooses a buffer format for the running API
 * level and relays the holder's lifecycle onto an optional EventBus. From the bus it takes
 * VideoSizeChanged, which fixes the buffer size and drives onMeasure to fit the view to a 4:3 or
 * 16:9 box, and StateChanged, which keeps a solid background until playback is prepared. A
 * one-shot Runnable can be set to run when the surface is next created. destroy undoes the bus
 * registration and the holder callback.
 */
package com.calvezo.player.core.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.calvezo.player.Config;
import com.calvezo.player.core.PlaybackState;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.util.PlayerUtils;
import com.calvezo.util.Log;

import de.greenrobot.event.EventBus;

public class PlayerSurfaceView extends SurfaceView
        implements SurfaceHolder.Callback,
                   PlayerEventListener.StateChanged,
                   PlayerEventListener.VideoSizeChanged {
    private static final String TAG = Log.makeLogTag(PlayerSurfaceView.class);

    private final EventBus mEventBus;
    /**
     * Runs once in surfaceCreated and is then cleared; destroy also clears it.
     */
    private Runnable mOnSurfaceCreated;

    /**
     * Set true by surfaceCreated and surfaceChanged, false by surfaceDestroyed.
     */
    private boolean mSurfaceCreated;
    /**
     * Last size given to setVideoSize; zero until one arrives, and onMeasure changes nothing until
     * both values are above zero.
     */
    private int mVideoWidth;
    private int mVideoHeight;

    /**
     * Width-to-height ratios onMeasure fits to, about 4:3 and 16:9.
     */
    static final float ASPECT_RATIO_NORMAL = 1.333F;
    static final float ASPECT_RATIO_WIDE = 1.777F;

    public PlayerSurfaceView(Context context) {
        // The cast picks the EventBus overload over the AttributeSet one; with no bus the view
        // posts nothing and gets no size or state updates.
        this(context, (EventBus) null);
    }

    public PlayerSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        // The layout's attributes (id, visibility, padding...) go to the view.
        this(context, attrs, defStyle, null);
    }

    public PlayerSurfaceView(Context context, EventBus eventBus) {
        this(context, null, 0, eventBus);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private PlayerSurfaceView(Context context, AttributeSet attrs, int defStyle, EventBus eventBus) {
        super(context, attrs, defStyle);

        mEventBus = eventBus;
        if (mEventBus != null) {
            mEventBus.register(this);
        }

        // Starts with the configured background color; StateChanged makes it transparent once
        // playback is prepared.
        setIdleColorMode(true);

        SurfaceHolder holder = getHolder();
        if (holder != null) {
            holder.addCallback(this);

            // setType is deprecated and ignored on newer releases, so it is only called below API
            // 15.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }

            // The format is requested once here; surfaceChanged later logs the format the system
            // actually reports.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
                Log.i(TAG, "Set render format: YV12");
                holder.setFormat(ImageFormat.YV12);
            } else if (PlayerUtils.isLowScreen(context)) {
                Log.i(TAG, "Set render format: RGB_565 (RGB 16-bit)");
                holder.setFormat(PixelFormat.RGB_565);
            } else {
                Log.i(TAG, "Set render format: RGBX_8888 (RGB 32-bit)");
                holder.setFormat(PixelFormat.RGBX_8888);
            }
        }
    }

    /**
     * Removes what the constructor added and drops any pending Runnable, so no later surface
     * callback or bus event reaches this view.
     */
    public void destroy() {
        if (mEventBus != null) {
            mEventBus.unregister(this);
        }

        setOnSurfaceCreated(null);

        SurfaceHolder holder = getHolder();
        if (holder != null) {
            holder.removeCallback(this);
        }
    }

    public boolean isSurfaceCreated() {
        return mSurfaceCreated;
    }

    /**
     * Replaces any pending Runnable; if the surface already exists, it waits for the next
     * surfaceCreated.
     */
    public void setOnSurfaceCreated(Runnable onSurfaceCreated) {
        mOnSurfaceCreated = onSurfaceCreated;
    }

    /**
     * Hiding and then showing a SurfaceView releases its surface and creates it again, firing
     * surfaceDestroyed and surfaceCreated. Off the main thread it only logs.
     */
    public void resetSurfaceView() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.w(TAG, "Cannot reset surface from another thread: " + Thread.currentThread().getName());
        } else {
            setVisibility(View.GONE);
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * The fields are stored on any thread, so onMeasure uses them, but setFixedSize runs only on
     * the main thread, for a changed size with both sides above zero. A later main-thread call
     * with that same size finds no change and skips setFixedSize. Example: a repeated 1280x720 is
     * ignored, and 0x0 is stored without touching the buffer.
     */
    void setVideoSize(int width, int height) {
        Log.v(TAG, "Video size: " + width + "x" + height);

        final boolean isSizeChanged = !((mVideoWidth == width) && (mVideoHeight == height));
        mVideoWidth = width;
        mVideoHeight = height;

        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.w(TAG, "Cannot change video size from another thread: " + Thread.currentThread().getName());
        } else {
            if (isSizeChanged && width > 0 && height > 0) {
                Log.i(TAG, "Video size changed to: " + width + "x" + height);

                SurfaceHolder holder = getHolder();
                if (holder != null) {
                    holder.setFixedSize(width, height);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (mVideoWidth > 0 && mVideoHeight > 0) {
            int maxWidth = width;
            int maxHeight = height;
            if (isVideoAspectRatioNormal(mVideoWidth, mVideoHeight)) {
                if (width > height) {
                    width = (int) (height * ASPECT_RATIO_NORMAL);
                    // Clamps when the derived width exceeds the spec: in 700x600, width 799
                    // becomes 700 and height 700 / 1.333 = 525.
                    if ((maxWidth > 0) && (width > maxWidth)) {
                        width = maxWidth;
                        height = (int) (width / ASPECT_RATIO_NORMAL);
                    }
                } else {
                    // In portrait or square bounds the width is kept and the height derived from
                    // it, with no check against the spec height.
                    height = (int) (width / ASPECT_RATIO_NORMAL);
                }
            } else {
                // Every ratio outside the 4:3 band, 16:9 or not, is fitted to 16:9.
                height = (int) (width / ASPECT_RATIO_WIDE);
                if (height > maxHeight) {
                    height = maxHeight;
                    width = (int) (height * ASPECT_RATIO_WIDE);
                }
            }

            setMeasuredDimension(width, height);
        } else {
            setMeasuredDimension(width, height);
        }
    }

    /**
     * True only for ratios strictly within 0.1 of 1.333: 5:4 (1.25) passes, 3:2 (1.5) does not. A
     * zero side gives false.
     */
    private boolean isVideoAspectRatioNormal(int width, int height) {
        if (width != 0 && height != 0) {
            final float ratio = (float) width / (float) height;
            final float delta = 0.1f;
            return (ASPECT_RATIO_NORMAL - delta < ratio) && (ratio < ASPECT_RATIO_NORMAL + delta);
        }
        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The event is posted before the pending Runnable runs, and the Runnable is cleared after
        // it runs, so it fires once per setOnSurfaceCreated.
        mSurfaceCreated = true;

        Log.v(TAG, "Surface Created!");
        if (mEventBus != null) {
            mEventBus.post(new PlayerEvent.SurfaceCreated(holder));
        }

        if (mOnSurfaceCreated != null) {
            mOnSurfaceCreated.run();
            mOnSurfaceCreated = null;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceCreated = false;

        Log.v(TAG, "Surface Destroyed!");
        if (mEventBus != null) {
            mEventBus.post(new PlayerEvent.SurfaceDestroyed(holder));
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Also marks the surface as created, so isSurfaceCreated is true after any size or format
        // change.
        mSurfaceCreated = true;

        Log.v(TAG, "Surface Changed: " + width + "x" + height);
        if (mEventBus != null) {
            mEventBus.post(new PlayerEvent.SurfaceChanged(holder, format, width, height));
        }

        // Only logs the reported format; it changes nothing.
        if (format == PixelFormat.RGBX_8888) {
            Log.v(TAG, "Pixel format is RGBX_8888 (RGB 32-bit)");
        } else if (format == PixelFormat.RGBA_8888) {
            Log.v(TAG, "Pixel format is RGBA_8888 (RGB 32-bit)");
        } else if (format == PixelFormat.RGB_888) {
            Log.v(TAG, "Pixel format is RGB_888 (RGB 24-bit)");
        } else if (format == PixelFormat.RGB_565) {
            Log.v(TAG, "Pixel format is RGB_565 (RGB 16-bit)");
        } else if (format == ImageFormat.YV12) {
            Log.v(TAG, "Pixel format is YV12");
        } else if (format == PixelFormat.OPAQUE) {
            Log.v(TAG, "Pixel format is OPAQUE (system default)");
        } else {
            Log.v(TAG, "Pixel format is other/unknown");
        }
    }

    @Override
    public void onEventMainThread(PlayerEvent.VideoSizeChanged event) {
        setVideoSize(event.getWidth(), event.getHeight());
    }

    @Override
    public void onEventMainThread(PlayerEvent.StateChanged event) {
        final PlaybackState state = event.getPlaybackState();
        setIdleColorMode(!state.isPrepared());
    }

    private void setIdleColorMode(boolean enabled) {
        setBackgroundColor(enabled ? Config.View.BACKGROUND_COLOR : Color.TRANSPARENT);
    }
}

package com.us.imp;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * It is the view used to show the animated GIF file on the View.
 */
public class GifImageView extends ImageView implements View.OnTouchListener {
    /* The handler to update GUI. */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by setSource and cleared by cleanupRunnable on the main thread.
     */
    private GifDecoder decoder;
    private Bitmap currentFrame;
    /**
     * Written on the main thread and read by the decode thread, so volatile.
     */
    private volatile boolean running;
    /**
     * Lets the loop draw one frame even when running is false.
     */
    private volatile boolean decodePending;
    private volatile boolean cleanupPending;
    private boolean clearOnTouch;
    private BaseAdController.AdListener2 frameProcessor = null;
    /* Overrides the frame delay when positive. */
    private long frameDelay = -1L;
    private BaseAdController.AdListener2 secondaryProcessor = null;
    private BaseAdController.AdListener2 tertiaryProcessor = null;
    /**
     * Guards decodeThread, which both the decode thread and the main thread write.
     */
    private Object lock = new Object();

    private AnimationThread decodeThread;

    /**
     * The code to update the GUI.
     */
    private final Runnable updateFrameRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentFrame != null && !currentFrame.isRecycled()) {
                setImageBitmap(currentFrame);
            }
        }
    };

    /**
     * The code to clean up some variables once the {@link GifImageView} is stopped.
     */
    private final Runnable cleanupRunnable = new Runnable() {
        @Override
        public void run() {
            currentFrame = null;
            decoder = null;
            synchronized (lock) {
                decodeThread = null;
            }
            cleanupPending = false;
        }
    };

    /**
     * @see ImageView#ImageView(Context)
     */
    public GifImageView(final Context context) {
        super(context);
    }

    /**
     * @see ImageView#ImageView(Context, AttributeSet)
     */
    public GifImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 只支持Bitmap和GIF两种广告
     */
    public final void setSource(final Object source) {
        // A Bitmap is shown stretched with FIT_XY. An InputStream is read as a GIF. Any other type
        // is ignored. If reading fails, the decoder is dropped and no thread starts, because
        // startDecodeThread needs a decoder.
        if (source == null) return;
        if (source instanceof Bitmap) {
            final Bitmap bitmap = (Bitmap) source;
            setImageBitmap(bitmap);
            setScaleType(ScaleType.FIT_XY);
        } else if (source instanceof InputStream) {
            final InputStream inputStream = (InputStream) source;
            decoder = new GifDecoder();
            try {
                decoder.read(inputStream);
            } catch (final Exception e) {
                decoder = null;
                e.getMessage();
            }

            if (decoder != null) {
                if (running) {
                    startDecodeThread();
                } else if (decoder.getFrameCount() != 0 && decoder.isValid() && !running) {
                    decodePending = true;
                    startDecodeThread();
                }
            }
            // startDecodeThread skips when a thread already exists, so the calls above and here
            // start one thread.
            if (!running) {
                running = true;
                startDecodeThread();
            }
        }
    }

    /**
     * Interrupting wakes the thread from its frame sleep. The frame and decoder are dropped later
     * on the main thread.
     */
    private void clear() {
        running = false;
        decodePending = false;
        cleanupPending = true;
        running = false;
        synchronized (lock) {
            if (decodeThread != null) {
                decodeThread.interrupt();
                decodeThread.clear();
                decodeThread = null;
            }
        }
        handler.post(cleanupRunnable);
    }

    /**
     * Runs on AnimationThread. Loops until stopped or until the decoder cannot advance, then
     * clears the thread so a new one can start. It keeps the decoder it started with, as
     * cleanupRunnable may null the field meanwhile.
     */
    public final void decodeFrames() {
        final GifDecoder decoder = this.decoder;
        while ((running || decodePending) && decoder != null) {
            final boolean advanced = decoder.advance();            // Advance to the next frame.
            long delay = 0;                                        // This is the delay cost.
            try {
                final long start = System.nanoTime();
                currentFrame = decoder.getNextBitmap();            // Draw the next frame in an image.
                if (frameProcessor != null) {
                    // When set, the processor's cover bitmap is shown instead of the decoded
                    // frame.
                    currentFrame = frameProcessor.getBitmap();
                }
                // Decode time is taken off the frame delay. For example, a 100 ms delay with 30 ms
                // of decoding sleeps 70 ms. A positive frameDelay replaces the whole sleep.
                delay = (System.nanoTime() - start) / 1000000L;    // ns to ms.
                try {
                    handler.post(updateFrameRunnable);
                } catch (final ArrayIndexOutOfBoundsException | IllegalArgumentException ignored) {
                }
            } catch (final ArrayIndexOutOfBoundsException | IllegalArgumentException ignored) {
                // catch it and nothing up there will be updated.
            }
            decodePending = false;
            // A frame that does not advance ends the animation.
            if (running && advanced) {
                try {
                    final int ms = (int) (decoder.getDelay() - delay);
                    if (ms > 0) {
                        Thread.sleep(frameDelay > 0 ? frameDelay : ms);
                    }
                } catch (final InterruptedException ignored) {
                }
                if (running) {
                } else {
                    // if we get here, it's stopped.
                    break;
                }
            } else {
                running = false;
                break;
            }
        }
        // Clean up once stopped; posted to the handler so it runs on the UI thread.
        if (cleanupPending) {
            handler.post(cleanupRunnable);
        }
        synchronized (lock) {
            decodeThread = null;
        }
    }

    public final void enableClearOnTouch() {
        clearOnTouch = true;
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        // Returning false lets the touch still reach other handlers.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (clearOnTouch) {
                clear();
            }
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching stops the thread so it does not run on.
        clear();
    }

    private void startDecodeThread() {
        if ((running || decodePending) && decoder != null && decodeThread == null) {
            synchronized (lock) {
                decodeThread = new AnimationThread(this);
                decodeThread.start();
            }
        }
    }

    /**
     * Runs the frame loop of a {@link GifImageView} held by a weak reference.
     */
    static final class AnimationThread extends Thread {
        /**
         * Weak, so the thread does not keep a detached view alive.
         */
        private WeakReference<GifImageView> viewRef;

        public AnimationThread(final GifImageView view) {
            if (view != null) {
                viewRef = new WeakReference<>(view);
            }
        }

        @Override
        public final void run() {
            super.run();
            final WeakReference<GifImageView> ref = viewRef;
            if (ref != null) {
                final GifImageView imageView = ref.get();
                if (imageView != null) {
                    imageView.decodeFrames();
                }
            }
        }

        public final void clear() {
            final WeakReference<GifImageView> ref = viewRef;
            if (ref != null) {
                ref.clear();
                viewRef = null;
            }
        }
    }
}

/*
 * Stand-in for ExoPlayer 1.x's playback engine: one thread prepares the renderers, feeds them and
 * advances the playback position in real time while they are ready and playback is wanted.
 * States and errors reach the listeners on the main thread.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Each prepare bumps a generation and starts its own thread, and the work and events of an older
 * generation are dropped, whereas ExoPlayer 1.x keeps one playback thread for the player's whole
 * life.
 */
final class ExoPlayerImpl implements ExoPlayer {

    private static final long WORK_INTERVAL_MS = 10;

    private final Handler eventHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private volatile boolean playWhenReady;
    private volatile int state = STATE_IDLE;
    private volatile long positionUs;
    /** Bumped by prepare and release, so a superseded playback thread stops and stays silent. */
    private volatile int generation;

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized void prepare(final TrackRenderer... renderers) {
        final int thisGeneration = ++generation;
        positionUs = 0;
        setState(thisGeneration, STATE_PREPARING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                play(thisGeneration, renderers);
            }
        }, "ExoPlayerImpl").start();
    }

    private void play(int thisGeneration, TrackRenderer[] renderers) {
        try {
            for (TrackRenderer renderer : renderers) {
                renderer.prepare();
            }
            long lastNanos = System.nanoTime();
            while (thisGeneration == generation) {
                boolean ready = true;
                boolean ended = true;
                for (TrackRenderer renderer : renderers) {
                    renderer.doSomeWork(positionUs);
                    ready &= renderer.isReady(positionUs);
                    ended &= renderer.isEnded(positionUs);
                }
                if (ended) {
                    setState(thisGeneration, STATE_ENDED);
                    break;
                }
                setState(thisGeneration, ready ? STATE_READY : STATE_BUFFERING);
                long nowNanos = System.nanoTime();
                if (ready && playWhenReady) {
                    positionUs += (nowNanos - lastNanos) / 1000;
                }
                lastNanos = nowNanos;
                Thread.sleep(WORK_INTERVAL_MS);
            }
        } catch (final ExoPlaybackException e) {
            post(thisGeneration, new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onPlayerError(e);
                    }
                }
            });
            setState(thisGeneration, STATE_IDLE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            for (TrackRenderer renderer : renderers) {
                renderer.release();
            }
        }
    }

    private void setState(int thisGeneration, final int newState) {
        if (state == newState || thisGeneration != generation) {
            return;
        }
        state = newState;
        final boolean reportedPlayWhenReady = playWhenReady;
        post(thisGeneration, new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onPlayerStateChanged(reportedPlayWhenReady, newState);
                }
            }
        });
    }

    private void post(final int thisGeneration, final Runnable event) {
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (thisGeneration == generation) {
                    event.run();
                }
            }
        });
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public long getCurrentPosition() {
        return positionUs / 1000;
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        // The message is handled at once on the caller's thread, whereas ExoPlayer 1.x passes it
        // to the playback thread and handles it there.
        target.handleMessage(messageType, message);
    }

    @Override
    public synchronized void release() {
        // Returns without waiting: the old thread releases its renderers only after its current
        // pass ends, whereas ExoPlayer 1.x's release blocks until they are released.
        generation++;
        state = STATE_IDLE;
        listeners.clear();
    }
}

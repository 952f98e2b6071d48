/*
 * Base of the pipeline threads: run() logs entry, calls pass() for as long as running holds, and
 * logs exit.
 */
package com.netease.LSMediaCapture;

/**
 * A thread of the streaming pipeline: runs one pass after another until running is cleared. Each
 * pass waits briefly inside the engine when it has nothing to do.
 */
abstract class PipelineThread extends Thread {
    /**
     * False by default, so running must be set true before start() or run() exits at once.
     * Clearing it ends the loop after the current pass.
     */
    volatile boolean running = false;
    final LiveStreamCapture owner;

    PipelineThread(String name, LiveStreamCapture owner) {
        super(name);
        this.owner = owner;
    }

    @Override
    public final void run() {
        lsLogUtil.instance().i("lsMediaCaptureImpl", getName() + " IN");
        while (running) {
            pass();
        }
        lsLogUtil.instance().i("lsMediaCaptureImpl", getName() + " OUT");
    }

    abstract void pass();
}

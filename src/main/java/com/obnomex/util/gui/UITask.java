package com.obnomex.util.gui;

/**
 * Work to run on the UI thread.
 */
public abstract class UITask implements Runnable {

    protected abstract void doTask();

    @Override
    public final void run() {
        doTask();
    }
}

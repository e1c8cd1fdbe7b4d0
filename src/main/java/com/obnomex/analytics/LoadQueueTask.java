package com.obnomex.analytics;

//queue must be initialized on background thread !

class LoadQueueTask implements Runnable {

    final EventQueue queue;

    LoadQueueTask(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        // This replaces events with the stored list, or with an empty list when the file can't be
        // read.
        queue.events = queue.loadQueue();
    }
}

package com.obnomex.analytics;

//offload the serialization to the background

class ClearQueueTask implements Runnable {

    final EventQueue queue;

    ClearQueueTask(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        // This empties the in-memory queue, then writes the empty list to the queue file.
        queue.events.clear();
        queue.save();
    }
}

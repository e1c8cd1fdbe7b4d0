package com.obnomex.analytics;

//offload the serialization to the background

class SaveQueueTask implements Runnable {

    final EventQueue queue;

    SaveQueueTask(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        // This writes the current events list to the queue file off the caller's thread.
        queue.save();
    }
}

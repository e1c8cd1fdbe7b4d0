package com.obnomex.events;

/**
 * Creates the process's event queue; an app may set its own factory on EvQueue.
 */
public class EvQueueFactory {
    public EvQueue createEvQueueInstance() {
        return new EvQueue();
    }
}

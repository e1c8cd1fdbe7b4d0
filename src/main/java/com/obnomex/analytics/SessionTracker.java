package com.obnomex.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;

/**
 * Tracks app sessions by counting started components. Activity start and stop are not counted here
 * directly; they are sent as componentStart and componentStop actions through mMultiProcessComm,
 * and processAction turns the delivered actions into onComponentStart and onComponentStop. The
 * first start with no session running calls startSession. A drop to zero schedules endSessionTask
 * 10 seconds later, and the session ends only if the count is still zero and no later end task is
 * pending. All counter changes hold this instance's lock.
 */
class SessionTracker implements Application.ActivityLifecycleCallbacks, MultiProcessComm.Callback {

    protected P4PLifeTracker tracker;

    protected int activeComponents = 0;

    protected boolean sessionStarted = false;

    /**
     * Scheduled end tasks not yet run. Stop at 0 s, start at 3 s, stop at 5 s queues two tasks:
     * the one at 10 s takes the count to 1 and returns, the one at 15 s ends the session.
     */
    private int pendingEndTasks = 0;


    protected Runnable endSessionTask = new Runnable() {
        @Override
        public void run() {
            // Locks the outer instance so the task shares the lock used by the synchronized
            // methods.
            synchronized (SessionTracker.this) {
                pendingEndTasks--;
                if(activeComponents == 0 && pendingEndTasks == 0)
                    endSession();
            }
        }
    };


    SessionTracker(P4PLifeTracker tracker) {

        this.tracker = tracker;

        tracker.mInitParams.mApp.registerActivityLifecycleCallbacks(this);
        tracker.mMultiProcessComm.callbacks.add(this);
    }

    public synchronized void onComponentStart(String componentName) {

        // The sessionStarted check stops a second session_start when a component starts again
        // before the pending end task has run.
        if(activeComponents == 0 && !sessionStarted)
            startSession();

        activeComponents++;
        tracker.log("SessionTracker.componentStart(" + componentName + ") -> ActiveComponentsCount=" + activeComponents);
    }

    public synchronized void onComponentStop(String componentName) {

        activeComponents--;

        //end the session if no component is started again within 10 seconds
        if(activeComponents == 0) {
            pendingEndTasks++;
            tracker.mExecutor.schedule(endSessionTask, 10L, TimeUnit.SECONDS);
        }

        tracker.log("SessionTracker.componentStop(" + componentName + ") -> ActiveComponentsCount=" + activeComponents);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityStarted(Activity activity) {

        // Only announces the start; counting happens when the action comes back through
        // processAction.
        tracker.mMultiProcessComm.sendAction("componentStart", activity.getClass().getName());

    }

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {

        tracker.mMultiProcessComm.sendAction("componentStop", activity.getClass().getName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}


    @Override
    public boolean processAction(String what, String data) {

        // Returns false for any other action name.
        if(what.equals("componentStart")) {

            onComponentStart(data);
            return true;
        } else if(what.equals("componentStop")) {

            onComponentStop(data);
            return true;
        }

        return false;
    }



    protected synchronized void endSession() {
        sessionStarted = false;

        tracker.trackEvent("session_end");
        // The config is refreshed at both session start and end, and queued events are flushed as
        // the session closes.
        tracker.mConfig.refreshFromServer();
        tracker.flushEvents(true);
    }

    protected synchronized void startSession() {
        sessionStarted = true;

        tracker.trackEvent("session_start");
        tracker.mConfig.refreshFromServer();
    }
}

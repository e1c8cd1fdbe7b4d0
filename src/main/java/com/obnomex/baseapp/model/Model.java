package com.obnomex.baseapp.model;

import com.obnomex.events.EV;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Encapsulates some utilities used by models.
 */
public abstract class Model implements Runnable {
    /**Load state of a model. The states are:
     * <li>{@link #CREATED}</li>
     * <li>{@link #SCHEDULED}</li>
     * <li>{@link #LOADING}</li>
     * <li>{@link #LOADED}</li>
     * <li>{@link #POSTPONED}</li>
     * <li>{@link #ERROR}</li>
     */
    public enum State {
        /** set when the model was just created */
        CREATED,
        /** set when a load has been requested */
        SCHEDULED,
        /** set while {@link #loadModel()} is running */
        LOADING,
        /** set when the model has been loaded to memory */
        LOADED,
        /** only use on returning from {@link #loadModel()} */
        POSTPONED,
        /** set when loading the model resulted in error */
        ERROR;
    };

    public static final boolean DBG = false;
    public static final String
        TAG = "Model",
        EV_MODEL_LOADING_STARTED = "evModelLoadingStarted",
        EV_MODEL_LOADING_FINISHED = "evModelLoadingFinished";

    /**
     * One single-thread executor per name, so loads that share a name run one after another.
     */
    private static HashMap<String,ScheduledExecutorService> serialExecutors = new HashMap<>();
    /**
     * Keyed by class name. It holds the most recent instance of each class whose load ended in
     * LOADED.
     */
    private static HashMap<String,Model> loadedModels = new HashMap<>();

    private State state = State.CREATED;

    /*Return the last loaded model of type T. Will return null if no such model
     * has been loaded in this session. */
    public static <T extends Model> T getLastLoaded(Class<T> type){
        synchronized (loadedModels){
            T model = (T) loadedModels.get(type.getName());
            return model;
        }
    }

    /**
     * The executor is created on first use of a name and reused for all later calls. It is never
     * shut down here.
     */
    public static ScheduledExecutorService getSerialExecutor(String name){
        ScheduledExecutorService serialExecutor = serialExecutors.get(name); // might be null

        if (serialExecutor == null) {
            serialExecutor = Executors.newSingleThreadScheduledExecutor();
            serialExecutors.put(name,serialExecutor);
        }

        return serialExecutor;
    }

    public Model() {}

    /**
     * Defaults to the class name, so each subclass gets its own serial queue. Overriding lets
     * models share one queue.
     */
    public String getExecutorName(){
        return getClass().getName();
    }

    public State getState() {
        return state;
    }

    public boolean isLoaded() {
        return state == State.LOADED;
    }

    /**Schedules a load, if the model is in state CREATED. Returns true if the load has been issued.
     *
     * If you need to run some function post load and on the UI thread, consider using
     * {@link #getLastLoaded(Class)} when EV_MODEL_LOADING_FINISHED is posted.*/
    public synchronized boolean requestLoad(){
        return requestLoad(false);
    }

    @Override
    /**You shouldn't need to touch this.
     * Calls {@link #loadModel()}*/
    public final void run(){
        try {
            state = State.LOADING;
            EV.post(EV_MODEL_LOADING_STARTED, this);
            state = loadModel();
            if ((state != State.LOADED)
                && (state != State.POSTPONED)
                && (state != State.ERROR)){
                    throw new IllegalStateException("loadModel() implementation can only return one" +
                        " of: State.LOADED or State.POSTPONED or State.ERROR");
            }
            // Only a LOADED result is registered, and it replaces the previous instance of the
            // same class.
            if (state == State.LOADED){
                synchronized (loadedModels){
                    loadedModels.put(getClass().getName(), this);
                }
            }
        } catch (Throwable e){
            state = State.ERROR;
        }

        EV.post(EV_MODEL_LOADING_FINISHED, this);
    }

    /**
     * This will create a schedule to call {@link #loadModel()} on a separate non-UI thread.
     * If state is not CREATED and force != true, nothing will be done. This method is synchronized*/
    public synchronized boolean requestLoad(boolean force){
        // With force set, a model that is already SCHEDULED or LOADING is queued again, and
        // loadModel runs once more after the current run.
        if (force || state == State.CREATED) {
            state = State.SCHEDULED;
            getSerialExecutor(getExecutorName()).execute(this);
            return true;
        }
        return false;
    }

    /**Do CPU-expensive pre-calculation here. Maybe load files, calculate some stats etc.
     * If the model fails to load, return {@link State#ERROR}*/
    public abstract State loadModel() throws Throwable;
}

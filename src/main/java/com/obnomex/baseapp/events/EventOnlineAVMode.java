/*
 * Carries two flags, avMode and nativeBarAVMode, under the class's simple name.
 */
package com.obnomex.baseapp.events;

public class EventOnlineAVMode {

    public static final String EV_NAME = EventOnlineAVMode.class.getSimpleName();

    private boolean avMode;
    private boolean nativeBarAVMode;

    /**
     * Leaves nativeBarAVMode false, so this matches the two-argument form with false as the second
     * flag.
     */
    public EventOnlineAVMode(boolean avMode) {
        this.avMode = avMode;
    }

    public EventOnlineAVMode(boolean avMode, boolean nativeBarAVMode) {
        this.avMode = avMode;
        this.nativeBarAVMode = nativeBarAVMode;
    }

    public boolean isAVMode() {
        return avMode;
    }

    /**
     * Returns false for any event built with the one-argument constructor.
     */
    public boolean isNativeBarAVMode() {
        return nativeBarAVMode;
    }

    @Override
    public String toString() {
        return "EventOnlineAVMode{" +
                "isAVMode=" + avMode +
                ", isNativeBarAVMode=" + nativeBarAVMode +
                '}';
    }
}

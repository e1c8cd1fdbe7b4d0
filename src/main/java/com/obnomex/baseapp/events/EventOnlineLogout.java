/*
 * A logout event carrying a closeView flag, posted under the class's simple name.
 */
package com.obnomex.baseapp.events;

public class EventOnlineLogout {

    public static final String EV_NAME = EventOnlineLogout.class.getSimpleName();

    boolean closeView;

    public EventOnlineLogout(boolean closeView) {
        this.closeView = closeView;
    }

    /**
     * Leaves closeView false, the same as passing false to the other constructor.
     */
    public EventOnlineLogout() {
    }


    public boolean isCloseView() {
        return closeView;
    }

    @Override
    public String toString() {
        return "EventOnlineLogout{" +
                "closeView=" + closeView +
                '}';
    }
}

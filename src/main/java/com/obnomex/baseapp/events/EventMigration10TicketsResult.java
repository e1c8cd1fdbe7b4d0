/*
 * Carries the boolean outcome given to its constructor, with the class's simple name as the event
 * name.
 */
package com.obnomex.baseapp.events;

public class EventMigration10TicketsResult {

    public static final String EV_NAME = EventMigration10TicketsResult.class.getSimpleName();

    private boolean success;

    public EventMigration10TicketsResult(boolean result) {
        this.success = result;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        // Prints the field under the label "result", not "success".
        return "EventMigration10TicketsResult{" +
                "result=" + success +
                '}';
    }
}

// Stand-in for Batch: com.batch.android.UserAction.
package com.batch.android;

/** A named action and the code that runs it. */
public class UserAction {
    final String identifier;
    final UserActionRunnable runnable;

    public UserAction(String identifier, UserActionRunnable runnable) {
        this.identifier = identifier;
        this.runnable = runnable;
    }
}

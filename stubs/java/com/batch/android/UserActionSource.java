// Stand-in for Batch: com.batch.android.UserActionSource.
package com.batch.android;

/** Where a user action came from (a push, an in-app message); null when triggered by name. */
public interface UserActionSource {
}

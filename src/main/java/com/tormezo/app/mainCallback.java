package com.tormezo.app;

/**
 * Lets a fragment call back into main without knowing the activity. main shows its menu for 1.
 */
public interface mainCallback {
    void callbackCall(int what);
}

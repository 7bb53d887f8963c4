package com.zenrelix.vault;

/**
 * Lets the launcher be told to give up or to close itself.
 */
public interface LauncherListener {
    void onCanceled();

    void onFinishRequested();
}

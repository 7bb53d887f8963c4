package com.zenrelix.vault;

/**
 * Paired notifications: onRetry when the action is tried again, onQuit when it is given up.
 */
public interface ActionListener {
    public void onRetry();
    public void onQuit();
}

package com.zenrelix.vault;

/**
 * Paired notifications: onStart when an action begins, onStop when it ends.
 */
public interface ActionListener {
    public void onStart();
    public void onStop();
}

/*
 * Receives PIN entry events; changed and verified PINs arrive as char arrays.
 */
package com.zenrelix.vault;

public interface PinEntryCallback {
    void onPinChanged(char[] pin);

    void onCancel();

    void onReset();

    void onPinVerified(char[] pin);
}

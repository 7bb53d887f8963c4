package com.zenrelix.vault;

/**
 * Reports the result of an operation identified by Id; decodeOk tells whether decoding succeeded.
 */
public interface ResultListener {
    void onResult(int Id, String message, boolean decodeOk);
}

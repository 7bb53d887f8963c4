package com.zenrelix.vault;

import android.content.Context;

import codec.StringCodec;

/**
 * context is ignored by both methods; the key is AppPreferences' cloud account value.
 */
public class VaultKeys {
    public static String getStoredKey(Context context) {
        return AppPreferences.getInstance().getCloudAccount();
    }

    public static String getDecodedKey(Context context) {
        return StringCodec.decode(getStoredKey(context));
    }
}

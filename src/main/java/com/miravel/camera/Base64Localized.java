package com.miravel.camera;

import android.util.Base64;

/**
 * Base64 with android.util.Base64's flags, e.g. 2 (NO_WRAP) for an Authorization header.
 */
public class Base64Localized {

    public static String encodeToString(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }
}

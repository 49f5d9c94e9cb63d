/*
 * Stand-in for the Fabric crash-report SDK (a reporting service, not rebuilt): it starts nothing
 * and sends nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}

/*
 * Stand-in for the Crashlytics kit of the crash-report service (not rebuilt): it reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}

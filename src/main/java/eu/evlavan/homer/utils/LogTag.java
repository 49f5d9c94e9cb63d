/*
 * Enumerates log tags; one constant is declared.
 */
package eu.evlavan.homer.utils;

public enum LogTag {
    ANDROID_7_TEST,
    ;
}

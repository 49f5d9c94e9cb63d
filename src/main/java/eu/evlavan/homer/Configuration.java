/*
 * Shared constants: a default password, a refresh counter and a floating-point tolerance.
 */
package eu.evlavan.homer;

public class Configuration {
    public static final String DEFAULT_PASSWORD = "homer123";
    public static final int FAST_REFRESH_COUNTER = 30;
    public static final double EPSILON = 0.0001d;
}

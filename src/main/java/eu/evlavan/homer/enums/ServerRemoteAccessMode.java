/*
 * Remote access modes, each tied to an integer code; forValue maps a code back, and any unknown
 * code, for example 5, falls back to DISABLED.
 */
package eu.evlavan.homer.enums;

public enum ServerRemoteAccessMode {
    DISABLED(0),
    CLOUD(1),
    WAN(2);

    private int value;

    ServerRemoteAccessMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ServerRemoteAccessMode forValue(int value) {
        for (ServerRemoteAccessMode mode : ServerRemoteAccessMode.values()) {
            if (mode.getValue() == value)
                return mode;
        }
        return ServerRemoteAccessMode.DISABLED;
    }
}

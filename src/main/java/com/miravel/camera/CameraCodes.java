/*
 * Integer codes shared by the camera classes: positive error codes, some of which MjpegView passes
 * to its error listener, and negative direction codes.
 */
package com.miravel.camera;

public interface CameraCodes {

    final public static int CAMERA_ERROR_CONNECTION = 1;
    final public static int CAMERA_ERROR_AUTHORIZATION = 2;
    final public static int CAMERA_ERROR_SOCKS_FAILURE = 3;
    final public static int CAMERA_ERROR_NOT_A_SNAPSHOT = 4;
    final public static int CAMERA_ERROR_RESPONSE_FAILURE = 5;
    final public static int CAMERA_ERROR_NOT_CONFIGURED = 6;
    final public static int CAMERA_ERROR_OUT_OF_MEMORY = 7;
    final public static int CAMERA_ERROR_CONNECTION_TIMEOUT = 8;

    /**
     * Direction codes are negative, so they never equal an error code; -6 is not assigned.
     */
    final public static int DIRECTION_LEFT = -1;
    final public static int DIRECTION_RIGHT = -2;
    final public static int DIRECTION_UP = -3;
    final public static int DIRECTION_DOWN = -4;
    final public static int DIRECTION_STOP = -5;
    final public static int DIRECTION_PAN = -7;
    final public static int DIRECTION_PATROL = -8;
    final public static int DIRECTION_STOPREQ = -9;
}

/*
 * Gathers the camera's HTTP endpoints as static strings, along with the status codes expected in
 * its replies. The command strings ending in t=%s are String.format templates: the %s slot takes
 * the t value, and each doubled %% comes out as a single %, so formatting STREAM_ON with "abc"
 * gives ...camera/PV?t=abc&p=%02.
 */
package com.ericsson.saf.minilink.alignment.camera;

/**
 * contains all camera commands
 */

public class CameraCommands {
    /**
     * Base for control commands; the port 8080 base below serves the stream playlist and stored
     * photos.
     */
    public static final String PREFIX = "http://10.5.5.9/";
    public static final String PREFIX_PORT = "http://10.5.5.9:8080/";

    public static final String STREAM_URI = PREFIX_PORT + "live/amba.m3u8";
    /**
     * Not final, so it can be reassigned at runtime, unlike the URLs around it.
     */
    public static String PHOTO_URI = PREFIX_PORT + "videos/DCIM/100GOPRO/";
    public static final String CV_BIN = PREFIX + "camera/cv";

    //CAMERA STREAM COMMANDS
    public static final String STREAM_ON = PREFIX + "camera/PV?t=%s&p=%%02";//turns the stream on
    public static final String STREAM_OFF = PREFIX + "camera/PV?t=%s&p=%%01";//turns the stream off

    //CAMERA POWER COMMANDS
    public static final String CAMERA_ON = PREFIX + "bacpac/PW?t=%s&p=%%01";
    public static final String CAMERA_OFF = PREFIX + "camera/PW?t=%s&p=%%00";

    //POWER ON/OFF
    public static final String POWER_ON = PREFIX + "bacpac/PW?t=%s&p=%%01";
    public static final String POWER_OFF = PREFIX + "bacpac/PW?t=%s&p=%%00";

    //TO SET CAMERA SNAPSHOT MODE
    public static final String CAMERA_MODE_SNAPSHOT = PREFIX + "camera/CM?t=%s&p=%%01";

    //TO TRIGGER THE SHUTTER
    public static final String SHUTTER = PREFIX + "bacpac/SH?t=%s&p=%%01";

    //CAMERA UP MODE
    public static final String CAMERA_UP = PREFIX + "camera/UP?t=%s&p=%%00";
    public static final String CAMERA_DOWN = PREFIX + "camera/UP?t=%s&p=%%01";

    /**
     * These two templates take only the t value and carry no p parameter.
     */
    public static final String CAMERA_INFO = PREFIX + "camera/cn?t=%s";
    public static final String CAMERA_STATUS = PREFIX + "camera/sx?t=%s";

    private static String TAG = CameraCommands.class.getSimpleName();

    /* CONSTANTS */
    public static int SUCCESSFUL = 200;
    /**
     * These match the HTTP status codes 200, 403 and 410, and they are not final.
     */
    public static int PASSWORD_INCORRECT = 403;
    public static int COMMAND_FAILED = 410;



    public CameraCommands() {

    }

}

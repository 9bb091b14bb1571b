package com.ericsson.saf.minilink.alignment.camera;

/**
 * This class has been created to handle responses
 * from the camera that are not of type JSON. With this class
 * you can get both the error code along a char[] of the response.
 */

public class CameraResponse {
    /**
     * code holds the reply status. content holds the raw body as characters, not parsed.
     */
    public int code;
    public char[] content;

    /**
     * Constructor
     */
    public CameraResponse() {
    }
}

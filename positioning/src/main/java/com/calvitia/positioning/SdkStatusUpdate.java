/*
 * Immutable pair of a status code and a message, both set once in the constructor.
 */
package com.calvitia.positioning;

public class SdkStatusUpdate {
    private final int code;
    private final String message;

    public SdkStatusUpdate(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}

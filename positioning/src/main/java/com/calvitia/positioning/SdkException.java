/*
 * A checked exception built from a message string.
 */
package com.calvitia.positioning;

public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }
}

/*
 * Wraps an integer error code; from copies the code of an engine SdkErrorType, and toString prints
 * that code.
 */
package com.calvitia.positioning;

import com.calvitia.core.engine.SdkErrorType;

public class SdkError {
    private final int code;

    public SdkError(int code) {
        this.code = code;
    }

    public static SdkError from(SdkErrorType type) {
        return new SdkError(type.code);
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "SdkError{code=" + code + "}";
    }
}

package com.calvitia.positioning.core.utils.helpers;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorHelper {

    /** The exception and its stack trace as text, for logs. */
    public static String getError(Exception e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}

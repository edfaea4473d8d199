/*
 * Holds the library version string that each property list request copies.
 */
package com.calvitia.positioning;

public class LibraryInfo {
    public static final String VERSION_NAME = "1.0.0";
}

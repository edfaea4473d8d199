/*
 * A category's id and name, held as public fields.
 */
package com.calvitia.positioning.core.network.property_metadata.model;

public class Category {
    public String id;
    public String name;
}

/*
 * Plain search item whose ISearchable getters return the stored name and metadata list, which
 * SearchFilterHelpers reads.
 */
package com.calvitia.positioning.coreObjects;

import androidx.annotation.NonNull;

import java.util.List;

/** A property's entity as the search sees it; sorted by name. */
public class SearchEntity implements ISearchable, Comparable<SearchEntity> {

    private final String name;
    private final List<String> metadata;

    public SearchEntity(String name, List<String> metadata) {
        this.name = name;
        this.metadata = metadata;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<String> getMetadata() {
        return metadata;
    }

    @Override
    public int compareTo(@NonNull SearchEntity other) {
        // Ignores case, so "bar" sorts before "Barber"; a null name on either side throws
        // NullPointerException.
        return name.compareToIgnoreCase(other.name);
    }
}

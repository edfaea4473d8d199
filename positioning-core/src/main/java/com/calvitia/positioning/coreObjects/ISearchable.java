package com.calvitia.positioning.coreObjects;

import java.util.List;

/** Something found by name or metadata words in a search. */
public interface ISearchable {
    String getName();

    List<String> getMetadata();
}

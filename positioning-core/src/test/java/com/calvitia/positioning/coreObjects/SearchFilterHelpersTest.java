/*
 * Unit tests of SearchFilterHelpers over five mixed-case entities, checking case-insensitive
 * filters, ordering, the fuzzy threshold and size limit, and the word-by-word second pass.
 */
package com.calvitia.positioning.coreObjects;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

public class SearchFilterHelpersTest {

    private final SearchFilterHelpers helpers = SearchFilterHelpers.INSTANCE;
    private final List<SearchEntity> list = List.of(
            new SearchEntity("Snack Bar", List.of("Food")),
            new SearchEntity("Barber", List.of("Hair")),
            new SearchEntity("Coffee Bar", List.of("Coffee", "Drinks")),
            new SearchEntity("bar", List.of("DRINKS")),
            new SearchEntity("Toilets", List.of()));

    private static List<String> names(List<ISearchable> found) {
        return found.stream().map(ISearchable::getName).collect(Collectors.toList());
    }

    @Test
    public void filtersByNameAndMetadataIgnoringCase() {
        // "bar" and "Barber" start with the query, so they come first, each group ordered by
        // lowercase name; "Toilets" is dropped.
        assertEquals(List.of("bar", "Barber", "Coffee Bar", "Snack Bar"),
                names(helpers.filterAndSortSearchables("BAR", list)));
        assertEquals(List.of("bar"), names(helpers.filterSearchableByMatchType("Bar", list, true)));
        // Non-exact matches keep list order and leave out the exact "bar".
        assertEquals(List.of("Snack Bar", "Barber", "Coffee Bar"),
                names(helpers.filterSearchableByMatchType("Bar", list, false)));
        // "drink" is found inside "Drinks" and "DRINKS".
        assertEquals(List.of("Coffee Bar", "bar"), names(helpers.filterSearchableByMatchTypeOnMetadata("drink", list)));
    }

    @Test
    public void fuzzyKeepsThresholdAndSizeBestFirstAndSecondPassScoresWords() {
        // "barbr": Barber scores 1 - 1/6, bar 1 - 2/5, the rest below 0.6.
        assertEquals(List.of("Barber", "bar"), helpers.getFuzzyMatchesForSearchable("barbr", list, 5, 0.6, false));
        // A size of 1 keeps only the best score.
        assertEquals(List.of("Barber"), helpers.getFuzzyMatchesForSearchable("barbr", list, 1, 0.6, false));
        // At 0.7, "bar" with its 0.6 falls below the threshold.
        assertEquals(List.of("Barber"), helpers.getFuzzyMatchesForSearchable("BARBR", list, 5, 0.7, false));
        // "cofee" matches only the word "Coffee" of "Coffee Bar".
        assertEquals(List.of(), helpers.getFuzzyMatchesForSearchable("cofee", list, 5, 0.8, false));
        // The whole name scored 1 - 5/10 = 0.5; the second pass scores the word "coffee" at 1 -
        // 1/6 ≈ 0.83, above 0.8.
        assertEquals(List.of("Coffee Bar"), helpers.getFuzzyMatchesForSearchable("cofee", list, 5, 0.8, true));
    }
}

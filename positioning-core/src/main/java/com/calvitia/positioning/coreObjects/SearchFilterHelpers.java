package com.calvitia.positioning.coreObjects;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

/** The search filters over names and metadata words; all ignore case. */
public class SearchFilterHelpers {

    public static final SearchFilterHelpers INSTANCE = new SearchFilterHelpers();

    private SearchFilterHelpers() {
    }

    /** Names containing the input: those starting with it first, then alphabetically. */
    public List<ISearchable> filterAndSortSearchables(String input, @NonNull List<? extends ISearchable> fullList) {
        String query = lower(input);
        return fullList.stream()
                .filter(s -> lower(s.getName()).contains(query))
                .sorted(Comparator.<ISearchable, Boolean>comparing(s -> !lower(s.getName()).startsWith(query))
                        .thenComparing(s -> lower(s.getName())))
                .collect(Collectors.toList());
    }

    /** With includeExactMatch, names equal to the input; otherwise names containing it but not equal to it. */
    public List<ISearchable> filterSearchableByMatchType(String input, @NonNull List<? extends ISearchable> fullList,
                                                         Boolean includeExactMatch) {
        String query = lower(input);
        return fullList.stream().filter(s -> {
            String name = lower(s.getName());
            return includeExactMatch ? name.equals(query) : name.contains(query) && !name.equals(query);
        }).collect(Collectors.toList());
    }

    /** Those with a metadata word containing the input. */
    public List<ISearchable> filterSearchableByMatchTypeOnMetadata(String input, @NonNull List<? extends ISearchable> fullList) {
        String query = lower(input);
        return fullList.stream()
                .filter(s -> s.getMetadata() != null
                        && s.getMetadata().stream().anyMatch(word -> lower(word).contains(query)))
                .collect(Collectors.toList());
    }

    /**
     * Names whose similarity to the input (1 - edit distance / longer length) is at least the
     * threshold, best first, at most resultSize. When allowed and short of results, a second pass
     * scores each word of the other names and adds the best of those.
     */
    public List<String> getFuzzyMatchesForSearchable(String input, @NonNull List<? extends ISearchable> fullList,
                                                     int resultSize, double threshold, boolean allowSecondPass) {
        String query = lower(input);
        List<String> matches = addBestNames(fullList, name -> similarity(query, lower(name)), threshold,
                resultSize, new ArrayList<>());
        if (allowSecondPass && matches.size() < resultSize) {
            addBestNames(fullList, name -> Arrays.stream(lower(name).trim().split("\\s+"))
                    .mapToDouble(word -> similarity(query, word)).max().orElse(0), threshold, resultSize, matches);
        }
        return matches;
    }

    /** Adds the names not yet matched that score at least the threshold, best first, up to resultSize in all. */
    private static List<String> addBestNames(List<? extends ISearchable> fullList, ToDoubleFunction<String> score,
                                             double threshold, int resultSize, List<String> matches) {
        Map<String, Double> scores = new LinkedHashMap<>();
        for (ISearchable searchable : fullList) {
            String name = searchable.getName();
            if (name != null && !matches.contains(name)) {
                double value = score.applyAsDouble(name);
                if (value >= threshold) {
                    scores.merge(name, value, Math::max);
                }
            }
        }
        scores.entrySet().stream()
                .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                .limit(Math.max(0, resultSize - matches.size()))
                .forEach(entry -> matches.add(entry.getKey()));
        return matches;
    }

    private static double similarity(String a, String b) {
        int maxLength = Math.max(a.length(), b.length());
        return maxLength == 0 ? 1 : 1 - (double) levenshtein(a, b) / maxLength;
    }

    private static int levenshtein(String a, String b) {
        int[] previous = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            int[] current = new int[b.length() + 1];
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            previous = current;
        }
        return previous[b.length()];
    }

    private static String lower(@Nullable String text) {
        return text == null ? "" : text.toLowerCase(Locale.ROOT);
    }
}

package com.norvator.countriesbeen;

/**
 * Percentages for the stats screen and the share text.
 */
class StatsHelper {

    /**
     * The stats screen's own rule, MainActivity.PlaceholderFragment.calculatePercentage: 3 of 8 gives 37.
     */
    static int getPercentage(int part, int total) {
        return MainActivity.PlaceholderFragment.calculatePercentage(part, total);
    }
}

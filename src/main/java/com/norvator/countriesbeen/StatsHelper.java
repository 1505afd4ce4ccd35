package com.norvator.countriesbeen;

/**
 * Percentages for the stats screen and the share text.
 */
class StatsHelper {

    /**
     * Truncated, as in MainActivity.PlaceholderFragment.calculatePercentage: 3 of 8 gives 37.
     */
    static int getPercentage(int part, int total) {
        return (int) ((part * 100.0f) / total);
    }
}

package com.norvator.countriesbeen;

/**
 * Percentages for the stats screen and the share text.
 */
class StatsHelper {

    static int getPercentage(int part, int total) {
        return MainActivity.PlaceholderFragment.calculatePercentage(part, total);
    }
}

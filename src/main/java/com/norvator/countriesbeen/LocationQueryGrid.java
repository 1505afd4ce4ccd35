package com.norvator.countriesbeen;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Searched cells of the places API's grid (getPlacesFromLocationV2): level L = 0..6 has (8*2^L) x (4*2^L) cells of
 * 45/2^L degrees, key L*131072 + cell index. A cell answers at most 100 places; a full one is searched one level finer.
 */
public class LocationQueryGrid implements Serializable {
    private static final int LEVELS = 7, WIDTH = 8, HEIGHT = 4;
    private static final int CELLS = (WIDTH << (LEVELS - 1)) * (HEIGHT << (LEVELS - 1));
    private static final short MAX_PER_QUERY = 100;
    private static final int MAX_QUERY_AGE_DAYS = 30;
    private static final PlaceQueryGrid GEOMETRY = new PlaceQueryGrid(LEVELS, WIDTH, HEIGHT);

    // per level the places count of each searched cell, and per cell key the time of its query
    private PlaceQueryGrid grid;
    private HashMap<Long, Long> queryTimes;

    LocationQueryGrid() {
        clear();
    }

    LocationQueryGrid(LocationQueryGrid other) {
        synchronized (other) {
            grid = new PlaceQueryGrid(other.grid);
            queryTimes = new HashMap<>(other.queryTimes);
        }
    }

    private static float wrapLon(float lon) {
        return lon - 360 * (float) Math.floor((lon + 180) / 360);
    }

    private static float clampLat(float lat) {
        return Math.max(-90f, Math.min(lat, 89.999f));
    }

    // Key of the cell holding (lon, lat) at this level, -1 for an invalid level.
    static long getCellIdx(int level, float lon, float lat) {
        if (level < 0 || level >= LEVELS)
            return -1;
        int idx = GEOMETRY.gridLevels[level].getCellIndex(clampLat(lat), wrapLon(lon));
        return idx < 0 ? -1 : (long) level * CELLS + idx;
    }

    /**
     * Returns -1 when no query is needed, otherwise the level to request: the finest level whose
     * cells are still at least as large as the view, unless that cell or a coarser one that was
     * not full has already been searched.
     */
    synchronized int needsQuery(float lon, float lat, float viewW, float viewH) {
        lon = wrapLon(lon);
        lat = clampLat(lat);
        float viewSize = Math.max(viewW, viewH);
        for (int level = 0; level < LEVELS; level++) {
            Short count = grid.gridLevels[level].getCellValue(lat, lon);
            if (count != null && count < MAX_PER_QUERY)
                return -1;
            if (level == LEVELS - 1 || grid.gridLevels[level + 1].getRadius() < viewSize)
                return count == null ? level : -1;
        }
        return -1;
    }

    synchronized void setQuery(int level, float lon, float lat, int count) {
        long key = getCellIdx(level, lon, lat);
        if (key == -1)
            return;
        grid.gridLevels[level].setCellValue(clampLat(lat), wrapLon(lon), (short) Math.min(count, MAX_PER_QUERY));
        queryTimes.put(key, System.currentTimeMillis());
    }

    synchronized int countQueries() {
        return grid.countQueries();
    }

    synchronized void clear() {
        grid = new PlaceQueryGrid(LEVELS, WIDTH, HEIGHT);
        queryTimes = new HashMap<>();
    }

    // Cells searched MAX_QUERY_AGE_DAYS or more days ago, to be fetched again.
    synchronized List<Long> queriesToReplace() {
        List<Long> keys = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Map.Entry<Long, Long> entry : queryTimes.entrySet()) {
            if (Utils.daysDiff(entry.getValue(), now) >= MAX_QUERY_AGE_DAYS)
                keys.add(entry.getKey());
        }
        return keys;
    }

    // The count cells searched longest ago.
    synchronized List<Long> prunableQueries(int count) {
        List<Long> keys = new ArrayList<>(queryTimes.keySet());
        Collections.sort(keys, new Comparator<Long>() {
            @Override
            public int compare(Long a, Long b) {
                return Long.compare(queryTimes.get(a), queryTimes.get(b));
            }
        });
        return new ArrayList<>(keys.subList(0, Math.min(count, keys.size())));
    }

    synchronized void removeQueries(List<Long> keys) {
        for (Long key : keys) {
            grid.gridLevels[(int) (key / CELLS)].removeCell((int) (key % CELLS));
            queryTimes.remove(key);
        }
    }
}

package com.norvator.countriesbeen;

import android.graphics.PointF;
import android.location.Location;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// holds locations that were searched for places nearby

public class PlaceQueryGrid  implements Serializable {
    static final String TAG = "PB-PlaceQueryGrid";

    private final int MIN_ADDED_PERSEARCH = 10;         // must add at least 10 places per search before doing another search within that level
    private final int MAX_PER_SEARCH = 100;             // maximum places that can be found by a places search

    protected PlaceQueryGridLevel[] gridLevels;

    public int countQueries() {
        int sum = 0;
        for (int i = 0; i < gridLevels.length; i++) {
            sum += gridLevels[i].countQueries();
        }
        return sum;
    }

    public List<PlaceQuery> getPlaceQueries() {
        List<PlaceQuery> returnList = new ArrayList<>();
        for (int i = 0; i < gridLevels.length; i++) {
            returnList.addAll(gridLevels[i].getQueries());
        }
        for (PlaceQuery pq : returnList) {
            RLLogger.d(TAG, "query: " + pq.latitude + " " + pq.longitude + " " + pq.llRadius + " " + pq.meterRadius);
        }
        return returnList;
    }

    // needs query returns the parameter neccesary for the query or null is no query needs to be done
    public PlaceQuery needsQuery(float latitude, float longitude, float minimumRadius) {
        // Levels are walked from coarsest to finest. A stored count at a coarser level that
        // triggers neither stop rule lets the walk continue to the next finer level.
        for (int i = 0; i < gridLevels.length; i++) {
            RLLogger.d(TAG,"RQTEST level: " + i);
            Short cellCount = gridLevels[i].getCellValue(latitude, longitude);
            // With 5 levels, gridLevels.length / 2 is 2, so the small-count stop below applies
            // only at levels 3 and 4.
            if (cellCount != null && cellCount == 0) {
                // completed searches return no results -> no query required
                RLLogger.d(TAG, "RQTEST end level 1: " + i + " " + gridLevels[i].getCellValue(latitude, longitude));
                return null;
            } else if (cellCount != null && i > gridLevels.length / 2 && cellCount < MIN_ADDED_PERSEARCH) {
                // in the deeper half of the levels a search that added few places makes another query unlikely to add much
                RLLogger.d(TAG, "RQTEST end level 2: " + i + " " + gridLevels[i].getCellValue(latitude, longitude));
                return null;
            }
            // check if fitting level
            boolean fittingLevel;
            // The fitting level is the finest one whose next level would be smaller than
            // minimumRadius, and the last level always fits. With radii 45, 22.5 and 11.25 and a
            // minimumRadius of 20, level 1 fits.
            if (i == gridLevels.length-1 || gridLevels[i+1].getRadius() < minimumRadius) {
                fittingLevel = true;
            } else {
                fittingLevel = false;
            }
            if (fittingLevel) {
                // At the fitting level any stored value means the cell was already searched. Only
                // a cell holding no result yields a query.
                if (cellCount == null) {
                    // get query cell center and radius for returning the query parameters
                    PointF queryCenter = gridLevels[i].getCellCenter(latitude, longitude);
                    float queryGridRadius = gridLevels[i].getRadius();
                    float[] distances = new float[1];
                    // Converts the degree radius to meters by measuring that many degrees of
                    // latitude north along the center's meridian, or south where north would pass
                    // the pole. One degree is roughly 111 km, so 11.25 degrees gives about 1250 km.
                    Location.distanceBetween(queryCenter.y, queryCenter.x, queryCenter.y + (queryCenter.y + queryGridRadius > 90 ? -queryGridRadius : queryGridRadius), queryCenter.x, distances);
                    Long queryRadiusMeters = new Long((long)distances[0]);

                    // PointF x holds longitude and y holds latitude, hence y before x.
                    return new PlaceQuery(queryCenter.y, queryCenter.x, queryRadiusMeters, queryGridRadius);
                } else {
                    return null;
                }
            }
        }
        // Reached only when gridLevels is empty, because the last level always fits and returns.
        return null;
    }

    // set query for a specific level, it is one cell in the multiple grids (one grid for each level)
    public void setQuery(PlaceQuery query, int addedPlaces) {
        if (gridLevels.length == 0)
            return;
        int level = 0;
        for (int i = 0; i < gridLevels.length; i++) {
            level = i;
            // This is the same level choice as needsQuery, keyed on the query's own degree radius.
            // Each next level has half the radius, so the loop stops at the level whose radius
            // equals llRadius, and a query from needsQuery is stored in the cell it was built for.
            if (i == gridLevels.length - 1 || gridLevels[i + 1].getRadius() < query.llRadius)
                break;
        }

        // store the number of places added by the query in the cell of the fitting level
        RLLogger.d(TAG, "RQTEST setQuery reached level: " + level + " " + (int)query.latitude + " " + (int)query.longitude + " " + (short)addedPlaces);
        // addedPlaces is narrowed to short. A value of 100 makes removeQueries descend to the next
        // level, and needsQuery's stop rules read this count.
        gridLevels[level].setCellValue((float)query.latitude, (float)query.longitude, (short)addedPlaces);
    }

    // removes, for each given place, the deepest searched cell containing it from the queries
    public int removeQueries(List<PlaceSearchData> psdList) {

        // gather cells that match the place search data - the boolean is not used
        HashMap<Integer, Boolean> removeMap = new HashMap<>();

        // totalCells is used to calculate the key in the hashmap that combines the level and cellIdx into one absolute cell number
        int totalCells = gridLevels[gridLevels.length-1].height * gridLevels[gridLevels.length-1].width;

        // get cells and entirely remove them for the PlaceQueryGrid as the matched a search
        for (PlaceSearchData psd : psdList) {
            // Starts at 100 so the loop runs at least once.
            Short cellValue = 100;
            int level = 0;


            int lastLevelFound = -1;
            // Descends only while the cell reports 100, meaning the search hit its maximum. It
            // stops at an unknown, empty or not-full cell, or past the last level.
            while (cellValue == 100 && level < gridLevels.length) {
                // if cell earch result indicates less items (values != 100) this are the search results - so only go to next level if cell value == 100
                cellValue = gridLevels[level].getCellValue((float)psd.latitude, (float)psd.longitude);
                // A cell that is absent or outside the grid counts as -1 and ends the descent.
                if (cellValue == null)
                    cellValue = -1;
                // lastLevelFound ends as the deepest level on the path with a positive count. A
                // place in no searched cell adds nothing.
                if (cellValue > 0) {
                    lastLevelFound = level;
                }
                RLLogger.d(TAG, "TESTIO:" + cellValue + " " + level + " / " + gridLevels.length);
                if (cellValue == 100)           // only if cell has more items (i.e. cell has to be searched again) check the next level
                    level++;
            }
            if (lastLevelFound != -1) {
                // The key packs the level and cell index as level * totalCells + cellIdx.
                // totalCells is the finest level's cell count, which bounds every level's index:
                // with a finest grid of 32x16, totalCells is 512 and level 1 cell 10 gives key
                // 522. getCellIndex cannot return -1 here, since a positive value was just read
                // through the same bounds. Places sharing a cell collapse into one key.
                removeMap.put(lastLevelFound * totalCells + gridLevels[lastLevelFound].getCellIndex((float) psd.latitude, (float) psd.longitude), Boolean.TRUE);            // store which cells have to be removed
            }
        }
        RLLogger.d(TAG, "TESTIO: after loop: ");

        // remove the gathered cells
        List removeKeys = new ArrayList<>(removeMap.keySet());

        RLLogger.d(TAG, "TESTIO: removeKeyList size: " + removeKeys.size());

        for (Object key : removeKeys) {
            // Reverses the packing: 522 / 512 gives level 1 and 522 % 512 gives cell 10.
            int level = (int)key / totalCells;
            int cellIdx = (int)key % totalCells;
            RLLogger.d(TAG, "TESTIO: removing key: " + (int)key + " / " + level + " / " + cellIdx);
            gridLevels[level].removeCell(cellIdx);
        }

        // This counts distinct cells. Each key was read as present, so every removeCell finds its
        // cell.
        return removeKeys.size();
    }

    /**
     * Level i has width*2^i by height*2^i cells. The radius passed equals the cell size that init
     * computes: with a width of 8, level 0 is 45 degrees and level 1 is 22.5 degrees.
     */
    PlaceQueryGrid(int levelCount, int width, int height) {
        gridLevels = new PlaceQueryGridLevel[levelCount];
        for (int i = 0; i < levelCount; i++) {
            int innerWidth = width * (int)Math.pow(2,i);
            int innerHeight = height * (int)Math.pow(2,i);
            float radius = 360 / (float)innerWidth;
            gridLevels[i] = new PlaceQueryGridLevel();
            RLLogger.d(TAG, "RQTEST: init in Grid: " + innerWidth + " " + innerHeight + " " + radius);
            gridLevels[i].init(innerWidth,innerHeight, radius);
        }
    }

    /**
     * Each level gets its own cell map, so changes to the copy don't reach the source grid.
     */
    PlaceQueryGrid(PlaceQueryGrid grid) {
        gridLevels = new PlaceQueryGridLevel[grid.gridLevels.length];
        for (int i = 0; i < gridLevels.length; i++) {
            gridLevels[i] = new PlaceQueryGridLevel(grid.gridLevels[i]);
        }
    }

    protected class PlaceQueryGridLevel implements Serializable {
        static final String TAG = "PB-PlaceQueryGridLevel";

        private int width, height;
        private float size, radius;

        // note: cells exist in several levels depending on search depth, the key is the cell index (cellY * width + cellX) in this level - the Short (2 bytes) is the cell result from the search
        // possible results:
        //      -1              : not known (key does not exist)
        //      0               : no results for this cell
        //      1 <= x <= 99    : search within this cell found x items
        //      100             : maximum reached, indicates search needs repetition
        private HashMap<Integer,Short> cells;

        /**
         * Leaves cells unset, so init must run before any other method.
         */
        PlaceQueryGridLevel() {

        }

        PlaceQueryGridLevel(PlaceQueryGridLevel pql) {
            width = pql.width;
            height = pql.height;
            radius = pql.radius;
            size = pql.size;
            // A new map, so copies don't share cells. Short values are immutable.
            cells = new HashMap<>(pql.cells);
        }

        public int countQueries() {
            return cells.size();
        }

        public PointF getCellCenter(float lat, float lon) {
            // Snaps to the cell's lower-left corner and adds half a cell. With a size of 45, lat
            // 10 and lon 20 fall in cell (4, 2), centered at lon 22.5 and lat 22.5.
            return new PointF(((int) ((lon + 180) / size) + 0.5F) * size - 180, ((int) ((lat + 90) / size) + 0.5F) * size - 90);
        }

        public int getCellIndex(float lat, float lon) {
            int cellX = (int) ((lon + 180) / size);
            int cellY = (int) ((lat + 90) / size);

            // An index at or past width or height returns -1. For example, lon 180 gives cellX ==
            // width.
            if (cellX >= width || cellY >= height)
                return -1;
            return cellY * width + cellX;
        }

        public Short getCellValue(float lat, float lon) {
            int cellX = (int) ((lon + 180) / size);
            int cellY = (int) ((lat + 90) / size);

            // Uses the same bounds as getCellIndex. Outside the grid gives null, the same as a
            // cell never stored.
            if (cellX >= width || cellY >= height) {
                RLLogger.d(TAG, "RQTEST getValue: " + cellY + " / " + height + " " + cellX + " / " + width + "size: " + size);
                return null;
            }

            int cellIdx = cellY * width + cellX;
            RLLogger.d(TAG, "RQTEST getValue: " + cellY + " " + cellX + " " + cells.get(cellIdx));
            return cells.get(cellIdx);
        }

        // returns one query per searched cell of this level
        public  List<PlaceQuery> getQueries() {
            List<PlaceQuery> returnList = new ArrayList<>();
            for (Map.Entry<Integer,Short> entry : cells.entrySet()) {
                int key = entry.getKey();
                short value = entry.getValue();
                int cellx = key % width;
                int celly = key / width;
                float[] distances = new float[1];
                // Rebuilds the cell center from the key the same way getCellCenter does. The radius
                // is measured south where north would pass the pole, as in needsQuery.
                double lat = (celly + 0.5f) * size - 90.0;
                double lon = (cellx + 0.5f) * size - 180.0;
                Location.distanceBetween(lat, lon, lat + (lat + radius > 90 ? -radius : radius), lon, distances);
                Long meterRadius = new Long((long)distances[0]);
                returnList.add(new PlaceQuery(lat, lon, meterRadius, radius));
            }
            RLLogger.d(TAG, "level queries: " + returnList.size());
            return returnList;
        }

        public float getRadius() {
            return radius;
        }

        public void init(int hCells, int vCells, float lngDegSize) {
            width = hCells;
            height = vCells;
            radius = lngDegSize;
            // size depends on width alone, so cells are square in degrees.
            size = (float) 360 / width;
            RLLogger.d(TAG, "RQTEST: init in Level: " + width + " " + height + " " + radius + " " + size);
            cells = new HashMap<>();
        }

        public boolean removeCell(int cellIdx) {
            Short aShort = cells.remove(cellIdx);
            return aShort != null;              // return boolean whether the key was there beforehand
        }

        public void setCellValue(float lat, float lon, short value) {
            int cellX = (int) ((lon + 180) / size);
            int cellY = (int) ((lat + 90) / size);


            // Coordinates past the grid's upper bounds are dropped without storing.
            if (cellX < width && cellY < height) {
                cells.put(cellY * width + cellX, value);
                RLLogger.d(TAG, "RQTEST setValue: " + cellY + " " + cellX + " " + value);
            }

        }
    }
}

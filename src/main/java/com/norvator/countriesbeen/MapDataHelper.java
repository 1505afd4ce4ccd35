package com.norvator.countriesbeen;

import android.util.Pair;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Finds the country and sub unit at a point in map coordinates (x = longitude, y = -latitude) by testing the same
 * triangles the map fills.
 */
public class MapDataHelper {

    /**
     * Returns (country, sub unit), (country, 0) when no sub unit is hit or searched, and (-1, -1) for the ocean.
     * subUnits searches sub units 1..n; allSubUnits does so even while the renderer shows only the whole country.
     */
    static Pair<Integer, Integer> getSubUnitLatLon(float y, float x, boolean subUnits, boolean allSubUnits) {
        Country[] countries = PlacesBeenApp.getInstance().getCountries();
        for (int c = 0; c < countries.length; c++) {
            if (countries[c] == null || !isInside(countries[c].getSubUnit(0), x, y)) {
                continue;
            }
            if (subUnits && (allSubUnits || countries[c].getSubUnitsActive())) {
                for (int s = 1; s < countries[c].getNrSubUnits(); s++) {
                    if (isInside(countries[c].getSubUnit(s), x, y)) {
                        return new Pair<>(c, s);
                    }
                }
            }
            return new Pair<>(c, 0);
        }
        return new Pair<>(-1, -1);
    }

    private static boolean isInside(SubUnit subUnit, float x, float y) {
        if (subUnit == null) {
            return false;
        }
        ShortBuffer indices = subUnit.getTriangleIdxBuffer();
        for (SubUnit.SubArea area : subUnit.getSubAreas()) {
            if (!area.inside || x < area.boundingBox.left || x > area.boundingBox.right
                    || y < area.boundingBox.top || y > area.boundingBox.bottom) {
                continue;
            }
            FloatBuffer points = subUnit.getPointBuffer(area.getPointDataVec());
            int end = area.getTriangleDataPosition() + area.getNrTrianglePoints();
            // Absolute reads only: the GL thread moves the index buffer's position.
            for (int i = area.getTriangleDataPosition(); i + 2 < end; i += 3) {
                if (inTriangle(points, indices.get(i) & 0xFFFF, indices.get(i + 1) & 0xFFFF, indices.get(i + 2) & 0xFFFF, x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when (x, y) is on the triangle or inside it, whichever way it winds.
     */
    private static boolean inTriangle(FloatBuffer p, int a, int b, int c, float x, float y) {
        if (2 * Math.max(a, Math.max(b, c)) + 1 >= p.limit()) {
            return false;
        }
        float d1 = cross(p.get(2 * a), p.get(2 * a + 1), p.get(2 * b), p.get(2 * b + 1), x, y);
        float d2 = cross(p.get(2 * b), p.get(2 * b + 1), p.get(2 * c), p.get(2 * c + 1), x, y);
        float d3 = cross(p.get(2 * c), p.get(2 * c + 1), p.get(2 * a), p.get(2 * a + 1), x, y);
        boolean negative = d1 < 0 || d2 < 0 || d3 < 0;
        boolean positive = d1 > 0 || d2 > 0 || d3 > 0;
        return !(negative && positive);
    }

    private static float cross(float x1, float y1, float x2, float y2, float x, float y) {
        return (x2 - x1) * (y - y1) - (y2 - y1) * (x - x1);
    }
}

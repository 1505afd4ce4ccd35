package com.norvator.countriesbeen;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import java.util.Vector;

/**
 * One country of the map. Entry 0 is the whole country; entries 1..n are its sub units while its union's file is
 * loaded. Entry 0 can be null: the countries loader adds a country it failed to read as null.
 */
public class Country {

    private final int index;
    private final Vector<SubUnit> subUnits = new Vector<>();
    private volatile boolean subUnitsActive = false;
    private volatile PointF maxSubUnitArea = new PointF(0.0f, 0.0f);

    Country(int index) {
        this.index = index;
    }

    void addSubUnit(SubUnit subUnit) {
        subUnits.add(subUnit);
    }

    /**
     * Null for an empty slot or an index out of range; the renderer reads while sub units are added or removed.
     */
    SubUnit getSubUnit(int i) {
        synchronized (subUnits) {
            return (i >= 0 && i < subUnits.size()) ? subUnits.elementAt(i) : null;
        }
    }

    int getNrSubUnits() {
        return subUnits.size();
    }

    /**
     * Reads sub units 1..n from the app-private file, then re-indexes this country's places onto them. A country
     * that has them already is left alone; a failed read drops what was added.
     */
    synchronized void addSubUnits(String fileName) {
        if (subUnits.size() > 1) {
            return;
        }
        if (PlacesBeenApp.getInstance().replaceCountryWithSubUnits(index, fileName)) {
            // Called from background tasks; the places list tells its observers (views) on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    PlacesActivityList.getInstance().distributeToSubUnits(index);
                }
            });
        } else {
            removeSubUnits();
        }
    }

    /**
     * Keeps only entry 0. Places stored under a sub unit keep that index, so they are right again once the sub
     * units are back.
     */
    synchronized void removeSubUnits() {
        if (subUnits.size() > 1) {
            subUnits.setSize(1);
        }
        maxSubUnitArea = new PointF(0.0f, 0.0f);
        subUnitsActive = false;
    }

    /**
     * Runs once after all sub units of a file are added: stores the size of the largest one.
     */
    void cleanData() {
        PointF max = new PointF(0.0f, 0.0f);
        for (int i = 1; i < subUnits.size(); i++) {
            SubUnit subUnit = getSubUnit(i);
            if (subUnit == null) continue;
            PointF dimension = subUnit.getMaxAreaDimension();
            if (dimension.x > 0.0f && dimension.y > 0.0f && dimension.x * dimension.y > max.x * max.y) {
                max = new PointF(dimension.x, dimension.y);
            }
        }
        subUnits.trimToSize();
        maxSubUnitArea = max;
    }

    /**
     * Width and height in degrees of the largest sub unit; (0, 0) without sub units.
     */
    PointF getMaxSubUnitArea() {
        return maxSubUnitArea;
    }

    /**
     * Width and height in degrees of the whole country (entry 0).
     */
    PointF getCountryArea() {
        SubUnit country = getSubUnit(0);
        PointF dimension = country == null ? null : country.getMaxAreaDimension();
        return (dimension == null || dimension.x < 0.0f) ? new PointF(0.0f, 0.0f) : dimension;
    }

    /**
     * Set by the renderer each frame: true while the sub units are drawn instead of the whole country.
     */
    void setSubUnitsActive(boolean active) {
        subUnitsActive = active;
    }

    boolean getSubUnitsActive() {
        return subUnitsActive;
    }
}

package com.norvator.countriesbeen;

import android.graphics.PointF;
import android.graphics.RectF;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Vector;

/**
 * One unit of the map in map coordinates (x = longitude, y = -latitude): a whole country (index 0) or one of its
 * sub units. Each area has its own point buffer, the outline ring drawn as a line loop; its triangle indices count
 * from that buffer's first vertex and follow the previous area's in one index buffer.
 */
public class SubUnit {

    // RGBA 0..1
    static float[] countryColor = {0.96f, 0.95f, 0.90f, 1.0f};
    static float[] visitedColor = {0.30f, 0.69f, 0.31f, 1.0f};
    static float[] livedColor = {0.13f, 0.45f, 0.85f, 1.0f};
    static float[] wantColor = {1.0f, 0.60f, 0.0f, 1.0f};
    static float[] oceanColor = {0.67f, 0.84f, 0.95f, 1.0f};

    private final int countryIndex;
    private final int subUnitIndex;
    private final String name;
    private final float[] color;

    // One box per area, in the order of getSubAreas
    Vector<RectF> boundingBoxes = new Vector<>();
    private final Vector<SubArea> subAreas = new Vector<>();
    private int nrIndices = 0;
    private PointF maxAreaDimension = null;
    private RenderData renderData = null;

    SubUnit(int countryIndex, int subUnitIndex, String name, float[] color) {
        this.countryIndex = countryIndex;
        this.subUnitIndex = subUnitIndex;
        this.name = name;
        this.color = color;
    }

    /**
     * Areas are added in the order of the point buffers later passed to createRenderData.
     */
    void addArea(boolean inside, RectF bounds, int nrVertices, int nrIndices) {
        subAreas.add(new SubArea(inside, bounds, (short) subAreas.size(), nrVertices, this.nrIndices, nrIndices));
        boundingBoxes.add(bounds);
        this.nrIndices += nrIndices;
        maxAreaDimension = null;
    }

    void createRenderData(Vector<FloatBuffer> vertices, Vector<Integer> vertexSizes, Vector<short[]> indices, int totalIndices) {
        renderData = new RenderData(vertices, vertexSizes, indices, totalIndices);
    }

    /**
     * The largest area width and the largest area height in degrees, computed once. (-1, -1) when there is no area.
     */
    PointF getMaxAreaDimension() {
        PointF dimension = maxAreaDimension;
        if (dimension == null) {
            dimension = new PointF(-1.0f, -1.0f);
            for (SubArea area : subAreas) {
                dimension.x = Math.max(dimension.x, area.boundingBox.width());
                dimension.y = Math.max(dimension.y, area.boundingBox.height());
            }
            maxAreaDimension = dimension;
        }
        return dimension;
    }

    /**
     * Centre of the largest bounding box.
     */
    PointF getTextCenter() {
        RectF largest = null;
        for (RectF box : boundingBoxes) {
            if (largest == null || box.width() * box.height() > largest.width() * largest.height()) {
                largest = box;
            }
        }
        return largest == null ? new PointF() : new PointF(largest.centerX(), largest.centerY());
    }

    String getName() {
        return name;
    }

    int getCountryIndex() {
        return countryIndex;
    }

    int getSubUnitIndex() {
        return subUnitIndex;
    }

    SubUnitSearchData getSearchData(int id) {
        return new SubUnitSearchData(name, countryIndex, subUnitIndex, id);
    }

    Vector<SubArea> getSubAreas() {
        return subAreas;
    }

    FloatBuffer getPointBuffer(int pointDataVec) {
        return renderData.pointBuffers.elementAt(pointDataVec);
    }

    /**
     * The GL thread moves this buffer's position; other readers must use absolute get(i).
     */
    ShortBuffer getTriangleIdxBuffer() {
        return renderData.triangleIdxBuffer;
    }

    /**
     * One area: only areas flagged inside are filled and outlined.
     */
    static class SubArea {
        final boolean inside;
        final RectF boundingBox;
        private final short pointDataVec;
        private final int nrPoints;
        private final int triangleDataPosition;
        private final int nrTrianglePoints;

        SubArea(boolean inside, RectF boundingBox, short pointDataVec, int nrPoints, int triangleDataPosition, int nrTrianglePoints) {
            this.inside = inside;
            this.boundingBox = boundingBox;
            this.pointDataVec = pointDataVec;
            this.nrPoints = nrPoints;
            this.triangleDataPosition = triangleDataPosition;
            this.nrTrianglePoints = nrTrianglePoints;
        }

        short getPointDataVec() {
            return pointDataVec;
        }

        // In floats. Every area starts its own point buffer.
        int getPointDataPosition() {
            return 0;
        }

        int getNrPoints() {
            return nrPoints;
        }

        int getTriangleDataPosition() {
            return triangleDataPosition;
        }

        int getNrTrianglePoints() {
            return nrTrianglePoints;
        }
    }
}

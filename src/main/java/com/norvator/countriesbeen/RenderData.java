package com.norvator.countriesbeen;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Vector;

/**
 * The GL data of one SubUnit: one point buffer per area and one index buffer for all areas' triangles. GL only
 * takes direct buffers in native order, so the loader's buffers and arrays are copied.
 */
class RenderData {

    final Vector<FloatBuffer> pointBuffers = new Vector<>();
    final ShortBuffer triangleIdxBuffer;

    /**
     * vertexSizes counts floats, two per vertex. The caller clears its vectors afterwards, so nothing of them is
     * kept.
     */
    RenderData(Vector<FloatBuffer> vertices, Vector<Integer> vertexSizes, Vector<short[]> indices, int totalIndices) {
        for (int i = 0; i < vertices.size(); i++) {
            int size = vertexSizes.elementAt(i);
            FloatBuffer source = vertices.elementAt(i).duplicate();
            source.clear();
            source.limit(size);
            FloatBuffer points = ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            points.put(source);
            points.position(0);
            pointBuffers.add(points);
        }
        triangleIdxBuffer = ByteBuffer.allocateDirect(totalIndices * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        for (short[] areaIndices : indices) {
            triangleIdxBuffer.put(areaIndices);
        }
        triangleIdxBuffer.position(0);
    }
}

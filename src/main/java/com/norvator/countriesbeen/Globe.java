/*
 * Draws a textured sphere, or a latitude and longitude slice of one, with OpenGL ES 2.0 and maps
 * screen points back to latitude and longitude on it. The constructor builds a fixed grid of ring
 * and sector indices plus a triangle index buffer. The vertex shader turns each index pair into a
 * point on the sphere using the region angles that buildSphere stores and draw uploads.
 * initRendering must run on the GL thread before draw, and setTexture, setProjectionMatrix and
 * setCameraPosition supply what draw and the picking code use. Region rectangles hold longitude in
 * left and right and the minimum and maximum latitude, in degrees, in top and bottom.
 */
package com.norvator.countriesbeen;

import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class Globe {

    //// Constants
    static final String TAG = "PlacesBeen - Globe";
    /**
     * Each vertex is (r, s, 1); the shader reads only x and y as the ring and sector index.
     */
    protected static final int COORDS_PER_VERTEX = 3;
    protected static final int FLOAT_SIZE = 4;
    protected static final int SHORT_SIZE = 2;

    /**
     * Guards the one-time fill of mVertices; the grid depends only on mRings and mSectors, so a
     * region change skips it.
     */
    protected boolean verticesCreated = false;

    //// Current region of interest
    protected RectF mCurrentROI;

    protected float mRadius;
    protected int mRings;
    protected int mSectors;
    /**
     * Sized as two per vertex, more than the (rings-1)*(sectors-1)*2 triangles the grid forms;
     * with 10 rings and 20 sectors that is 400 slots for 342 triangles.
     */
    protected int mNumTriangles;
    protected int mNumVertices;

    // Variables for sending into shaders
    protected double minLatRad;
    /**
     * Set by buildSphere: latitude runs from minLatRad over latRngRad, longitude from minLonRad
     * over lonRngRad; draw sends all four as uniforms.
     */
    protected double latRngRad;
    protected double minLonRad;
    protected double lonRngRad;
    protected float[] mViewMatrix;
    protected float[] mProjectionMatrix;
    /**
     * Ray origin for intersectNorm; it must be the eye of mViewMatrix, which setCameraPosition
     * keeps in step. Until then it is the origin, while the default view's eye sits at (0, 0,
     * -radius).
     */
    protected float[] mCameraPos;

    //// Buffers
    protected FloatBuffer mVertices = null;
    /**
     * Indices are cast to short and read as GL_UNSIGNED_SHORT, so rings*sectors may be at most
     * 65536.
     */
    protected ShortBuffer mIndices;

    //// Program Handle
    protected int mProgram;

    //// Texture Handle
    protected int mTextureID;

    //// Shader code
    protected String vertexShaderCode =
            "uniform mat4 uMVPMatrix;" +
            "uniform float minLatRad;" +
            "uniform float latRngRad;" +
            "uniform float minLonRad;" +
            "uniform float lonRngRad;" +
            "uniform float R;" +
            "uniform float S;" +
            "uniform float radius;" +

            "attribute vec4 a_vPosition;" +

            "varying   vec4 v_vNormal;" +
            "varying   vec2 v_vTexCoord;" +

            "void main() {" +
            " const float PI_2 = 1.57079632679489661923;" +
            " vec3 calc;" +
            " float r = a_vPosition.x;" +
            " float s = a_vPosition.y;" +
            " calc.y = sin(minLatRad + latRngRad * r*R);" +
            " calc.x = cos(minLonRad + lonRngRad * s*S) * sin( latRngRad*r*R + (minLatRad + PI_2));" +
            " calc.z = sin(minLonRad + lonRngRad * s*S) * sin( latRngRad*r*R + (minLatRad + PI_2));" +
            " vec4 pos;" +
            " pos.x = calc.x * radius;" +
            " pos.y = calc.y * radius;" +
            " pos.z = calc.z * radius;" +
            " pos.a = 1.0;" +
            " " +
            " v_vNormal.x = calc.x;" +
            " v_vNormal.y = calc.y;" +
            " v_vNormal.z = calc.z;" +
            " v_vNormal.a = 1.0;" +
            " gl_Position = uMVPMatrix * pos;" +
            " v_vTexCoord.x = a_vPosition.y*S;" +
            " v_vTexCoord.y = (1.0 - a_vPosition.x*R);" +
            "}";

    /**
     * Blends texture and normal by the two weights: draw uses texture 1, colour 0 for the filled
     * pass and the reverse for the outline, where the normal's xyz becomes RGB.
     */
    protected String fragmentShaderCode =
            "precision mediump float;" +

            "varying vec2 v_vTexCoord;" +
            "varying vec4 v_vNormal;" +

            "uniform sampler2D tex;" +
            "uniform float u_colorWeight;" +
            "uniform float u_texWeight;" +
            "uniform vec4 u_vColor;" +
            "void main() {" +
            "  gl_FragColor = vec4(u_texWeight)*texture2D(tex, v_vTexCoord) + vec4(u_colorWeight)*v_vNormal;" +
            "}";

    /**
     * Direct native-order buffers are needed because GL reads vertex and index data from native
     * memory. With 3 rings and 4 sectors: 12 vertices, 72 index slots, of which the loop fills
     * 2*3*2 = 12 triangles.
     */
    public Globe(float radius, int rings, int sectors) {
        mNumVertices = rings*sectors;
        mNumTriangles = mNumVertices*2;
        mRadius = radius;
        mRings = rings;
        mSectors = sectors;

        // make a floating point buffer to hold all the vertices
        ByteBuffer bb = ByteBuffer.allocateDirect(mNumVertices * COORDS_PER_VERTEX * FLOAT_SIZE);
        bb.order(ByteOrder.nativeOrder());
        mVertices = bb.asFloatBuffer();

        ///// Make indices buffer for later
        ByteBuffer indicesb = ByteBuffer.allocateDirect(mNumTriangles * 3 * SHORT_SIZE); //each triangle needs 3 indices
        indicesb.order(ByteOrder.nativeOrder());
        mIndices = indicesb.asShortBuffer();

        // RectF(left, top, right, bottom), so the minimum latitude is -90 with a 180-degree range.
        buildSphere(new RectF(-180.0f, -90.0f, 180.0f, 90.0f));

        // fill indices buffer, two triangles per grid cell
        mIndices.position(0);
        short indicesArray[] = new short[mIndices.capacity()];
        int index = 0;
        // Cell (r, s) joins vertex r*mSectors+s with its neighbours in the next ring and sector;
        // stopping one short keeps r+1 and s+1 in range. With 4 sectors, cell (0, 0) gives (0, 4,
        // 1) and (1, 4, 5).
        for (int r = 0; r < mRings - 1; r++) {
            for(int  s = 0; s < mSectors-1; s++) {
                indicesArray[index++] = (short) ( 1*r*mSectors      + 1*s);
                indicesArray[index++] = (short) ( 1*(r+1)*mSectors  + 1*s);
                indicesArray[index++] = (short) ( 1*r*mSectors      + 1*(s+1));

                indicesArray[index++] = (short) ( 1*r*mSectors      + 1*(s+1));
                indicesArray[index++] = (short) ( 1*(r+1)*mSectors  + 1*s);
                indicesArray[index++] = (short) ( 1*(r+1)*mSectors  + (s+1));
            }
        }

        // Slots past the last cell stay zero, so those triangles are (0, 0, 0) and cover no
        // pixels.
        mIndices.position(0);
        mIndices.put(indicesArray);
        mIndices.position(0);

        //// Default view and projection matrices
        mViewMatrix = new float[16];
        Matrix.setLookAtM(mViewMatrix, 0, 0f, 0f, -1f* mRadius, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
        mProjectionMatrix = new float[16]; //// not actually perspective
        Matrix.setIdentityM(mProjectionMatrix, 0);
        mCameraPos = new float[3];
    }

    //// Build sphere's vertices
    private void buildSphere(RectF roi) {
        RLLogger.d(TAG, "buildSphere");

        // top is read as the minimum latitude and height() as bottom minus top, so (-180, -90,
        // 180, 90) gives minLatRad -PI/2 and latRngRad PI. Only these angles change per region.
        minLatRad = Math.toRadians(roi.top);
        latRngRad = Math.toRadians(roi.height());
        minLonRad = Math.toRadians(roi.left);
        lonRngRad = Math.toRadians(roi.width());


        mVertices.position(0);

        if (!verticesCreated) {  // only needs to be done once
            // Vertex (r, s) sits at float offset (r*mSectors+s)*3, matching index r*mSectors+s in
            // mIndices.
            float vertices[] = new float[mVertices.capacity()];

            int index = 0;
            for (int r = 0; r < mRings; r++)
                for (int s = 0; s < mSectors; s++) {
                    vertices[index++] = (float) (1 * (r));
                    vertices[index++] = (float) (1 * (s));
                    vertices[index++] = 1.0f;
                }
            mVertices.position(0);
            mVertices.put(vertices);
            mVertices.position(0);
            verticesCreated = true;
        }

        RLLogger.d(TAG, "buildSphere done");
    }


    /**
     * Casts a ray from mCameraPos through a point in normalized device coordinates, +1 at the top,
     * and writes the first hit's longitude and latitude in degrees to worldPt. intersect converts
     * pixels, so (540, 480) in a 1080 by 1920 view becomes (0, 0.5). On a miss it returns false
     * and leaves worldPt untouched.
     */
    private boolean intersectNorm(float[] displayPt, float[] worldPt) {
        boolean rslt = true;

        // C = camera position (from setLookAtM)
        // e = eye vector  from inverse Projection matrix unproject and just normalize
        // R = Radius of mGlobe
        // P = intersection point
        // P = C + me   -> intersection points on spherical line
        // ((X-Cx)^2 + (Y-Cy)^2 + (Z-Cz)^2) = R^2
        // C(C - R^2) + m(2eC) + m^2(e^2) = 0     <-- note e^2 = 1.0
        //        a      + m(b) + m^2(c) = 0

        //// Real World Coordinates
        float[] unprojectedWorldPt = new float[4];
        float[] unprojectedEye = new float[4];
        float[] invertProjectionMatrix = new float[16];
        float[] invertedViewMatrix = new float[16];

        //// Get point in home coordinates
        float[] homeCoords = {displayPt[0], displayPt[1], -1.0f, 1.0f};

        //// Unproject eye point
        Matrix.invertM(invertProjectionMatrix, 0, mProjectionMatrix, 0);
        Matrix.multiplyMV(unprojectedEye, 0, invertProjectionMatrix, 0, homeCoords, 0);
        // z -1 and w 0 make a direction along the view axis, so the inverse view rotates it
        // without adding the camera translation.
        unprojectedEye[2] = -1.0f;
        unprojectedEye[3] = 0.0f;

        //// Unproject point
        Matrix.invertM(invertedViewMatrix, 0, mViewMatrix, 0);
        Matrix.multiplyMV(unprojectedWorldPt, 0, invertedViewMatrix, 0, unprojectedEye, 0);


        //// Shortest distance from C to center of globe
        float[] eyeNormalized4 = new float[3];
        float[] intersection = new float[3];
        // A zero-length direction cannot be normalized, so it counts as a miss.
        float len = Matrix.length(unprojectedWorldPt[0], unprojectedWorldPt[1], unprojectedWorldPt[2]);
        if (len > 0.0f) {

            eyeNormalized4[0] = unprojectedWorldPt[0] / len;
            eyeNormalized4[1] = unprojectedWorldPt[1] / len;
            eyeNormalized4[2] = unprojectedWorldPt[2] / len;

            //// A normal line e, from camera C, either goes through the mGlobe twice, touches it once, or misses
            float mm = (eyeNormalized4[0] * mCameraPos[0]) + (eyeNormalized4[1] * mCameraPos[1]) + (eyeNormalized4[2] * mCameraPos[2]);
            float c = (mCameraPos[0] * mCameraPos[0]) + (mCameraPos[1] * mCameraPos[1]) + (mCameraPos[2] * mCameraPos[2]) - (mRadius * mRadius);
            float determinant = mm * mm - c;

            if (determinant < 0.0f) {
                // Intersection with sphere misses
                rslt = false;
            } else if (determinant > 0.0f) {
                // Two solutions, take the nearer one
                float m1 = -mm + (float) Math.sqrt(determinant);
                float m2 = -mm - (float) Math.sqrt(determinant);
                // sqrt is never negative, so this takes m2, the first hit along the ray; m 2 in
                // the example gives (0, 0, 1).
                if (m1 < m2) {
                    intersection[0] = mCameraPos[0] + eyeNormalized4[0] * m1;
                    intersection[1] = mCameraPos[1] + eyeNormalized4[1] * m1;
                    intersection[2] = mCameraPos[2] + eyeNormalized4[2] * m1;
                } else {
                    intersection[0] = mCameraPos[0] + eyeNormalized4[0] * m2;
                    intersection[1] = mCameraPos[1] + eyeNormalized4[1] * m2;
                    intersection[2] = mCameraPos[2] + eyeNormalized4[2] * m2;
                }
            }
            else {
                // Line touches the sphere once
                intersection[0] = mCameraPos[0] - eyeNormalized4[0] * mm;
                // At a tangent both roots are -mm, so the point is C - mm*e.
                intersection[1] = mCameraPos[1] - eyeNormalized4[1] * mm;
                intersection[2] = mCameraPos[2] - eyeNormalized4[2] * mm;
            }
        } else {
            RLLogger.d(TAG, "len <= 0.f");
            rslt = false;
        }

        if (rslt) {
            // These invert the shader's x = cos(lat)cos(lon), y = sin(lat), z = cos(lat)sin(lon),
            // giving absolute angles whatever region is drawn.
            float longitude = (float) Math.atan2(intersection[2], intersection[0]); // -PI to PI
            float latitude = (float) Math.asin(intersection[1] / mRadius); // -PI/2 to PI/2
            worldPt[0] = (float) Math.toDegrees( longitude);
            worldPt[1] = (float) Math.toDegrees( latitude);
        }

        return rslt;
    }


    /** Draws the shape. */
    public void draw(RectF roi, boolean showOutline, boolean clear) {
        // The region is refreshed before uniforms go up, so the angles sent below describe roi.
        // clear wipes to transparent black first; showOutline adds a line pass coloured by
        // normals.
        showROI(roi);

        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLESUtils.checkGLError("glEnable-GL_CULL_FACE");
        GLES20.glCullFace(GLES20.GL_BACK);
        GLESUtils.checkGLError("glCullFace-GL_BACK");


        GLES20.glUseProgram(mProgram);
        GLESUtils.checkGLError("glUseProgram-Globe");

        ////get handle to shape's transformation matrix
        int mvpHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        GLESUtils.checkGLError("glGetUniformLocation-uMVPMatrix");
        int rHandle = GLES20.glGetUniformLocation(mProgram, "R");
        GLESUtils.checkGLError("glGetUniformLocation-R");
        int sHandle = GLES20.glGetUniformLocation(mProgram, "S");
        GLESUtils.checkGLError("glGetUniformLocation-R");
        int radiusHandle = GLES20.glGetUniformLocation(mProgram, "radius");
        GLESUtils.checkGLError("glGetUniformLocation-R");
        int minHeightHandle = GLES20.glGetUniformLocation(mProgram, "minLatRad");
        GLESUtils.checkGLError("glGetUniformLocation-minLatRad");
        int heightRangeHandle = GLES20.glGetUniformLocation(mProgram, "latRngRad");
        GLESUtils.checkGLError("glGetUniformLocation-latRngRad");
        int minWidthHandle = GLES20.glGetUniformLocation(mProgram, "minLonRad");
        GLESUtils.checkGLError("glGetUniformLocation-minLonRad");
        int widthRangeHandle = GLES20.glGetUniformLocation(mProgram, "lonRngRad");
        GLESUtils.checkGLError("glGetUniformLocation-lonRngRad");

        float[] mvpMatrix = new float[16];
        // Projection times view; the shader already scales to radius, so no model matrix is
        // needed.
        Matrix.multiplyMM(mvpMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);

        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
        GLESUtils.checkGLError("glUniformMatrix4fv");

        // R and S scale indices to 0..1: with 3 rings R is 0.5, so rings land at minLat, minLat
        // plus half the range, and minLat plus the range. The shader's sin(x + PI/2) is cos(x),
        // giving radius*(cos lat cos lon, sin lat, cos lat sin lon) and texture (s*S, 1 - r*R).
        // Fewer than 2 rings or sectors divides by zero.
        float R = (1.0f / (mRings - 1));
        float S = (1.0f / (mSectors - 1));




        //// set shader values
        GLES20.glUniform1f(rHandle, R);
        GLES20.glUniform1f(sHandle, S);
        GLES20.glUniform1f(radiusHandle, mRadius);
        GLESUtils.checkGLError("glUniform1f R,S, mRadius");
        GLES20.glUniform1f(minHeightHandle, (float) minLatRad);
        GLES20.glUniform1f(heightRangeHandle, (float) latRngRad);
        GLES20.glUniform1f(minWidthHandle, (float) minLonRad);
        GLES20.glUniform1f(widthRangeHandle, (float) lonRngRad);
        GLESUtils.checkGLError("glUniform1f Rad values");

        //// get handle to vertex shader's vPosition and calc pos
        int positionHandle = GLES20.glGetAttribLocation(mProgram, "a_vPosition");                ////    get handle to vertex shader's vPosition member
        GLESUtils.checkGLError("glGetAttribLocation");

        int texHandle = GLES20.glGetUniformLocation(mProgram, "tex");
        GLESUtils.checkGLError("glGetUniformLocation - texHandle");
        int colorHandle = GLES20.glGetUniformLocation(mProgram, "u_colorWeight");
        GLESUtils.checkGLError("glGetUniformLocation - u_vColor");
        int texWeightHandle = GLES20.glGetUniformLocation(mProgram, "u_texWeight");
        GLESUtils.checkGLError("glGetUniformLocation - u_colorWeight");


        //// Set vertices from mVertices vbo
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLESUtils.checkGLError("glEnableVertexAttribArray - positionHandle");

        // Stride 0 means tightly packed three-float vertices, read straight from the direct
        // buffer.
        GLES20.glVertexAttribPointer(positionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, mVertices);
        GLESUtils.checkGLError("glVertexAttribPointer - positionHandle");

        // Set the active texture to the globe texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLESUtils.checkGLError("activtexture");

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureID);
        GLESUtils.checkGLError("bindtexture");

        GLES20.glUniform1i(texHandle, 0);
        GLESUtils.checkGLError("uniformi");

        // Clearing comes before both draw calls, so with clear true only this globe's output
        // remains.
        if(clear) {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);//transparent
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        GLES20.glUniform1f(texWeightHandle, 1.0f);
        GLESUtils.checkGLError("glUniform1f - texWeightHandle");
        GLES20.glUniform1f(colorHandle, 0.0f);
        GLESUtils.checkGLError("glUniform1f - colorWeightHandle");


        RLLogger.d(TAG, "capacity: " + mIndices.capacity() + " expected: " + mNumTriangles * 3);

        //// Draw the sphere (drawelements counts individual vertices (3 per tri))
        mIndices.position(0);
        // The count covers every slot, including the zero-filled ones.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mNumTriangles * 3, GLES20.GL_UNSIGNED_SHORT, mIndices);
        GLESUtils.checkGLError("glDrawElements");

        ///// Outline colored by the normals
        if (showOutline) {
            GLES20.glLineWidth(1.0f);
            GLESUtils.checkGLError("glLineWidth");

            // A vertex at latitude 0, longitude 0 has normal (1, 0, 0) and so draws red.
            GLES20.glUniform1f(texWeightHandle, 0.0f);
            GLES20.glUniform1f(colorHandle, 1.0f);

            // The loop follows vertex order, ring by ring, jumping from each ring's last vertex to
            // the next ring's first and closing back to vertex 0.
            GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, mNumVertices);
            GLESUtils.checkGLError("glDrawArrays");
        }


        //// Unbind textures(deselect)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLESUtils.checkGLError("bindtexture 0");

        //// Disable vertex array
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLESUtils.checkGLError("glDisableVertexAttribArray positionHandle");

        GLES20.glDisable(GLES20.GL_CULL_FACE);
    }

    /**
     * Returns the smaller of the absolute longitude and latitude differences in degrees: (10, 20)
     * and (40, 25) give 30 and 5, so 5. A point that misses keeps (0, 0).
     */
    public float getMinDistanceOnGlobe(float[] displayPoint1, float[] displayPoint2) {
        float[] world1 = new float[2];
        float[] world2 = new float[2];

        intersectNorm(displayPoint1, world1);
        intersectNorm(displayPoint2, world2);

        float diff[]= {Math.abs(world1[0]-world2[0]), Math.abs(world1[1]-world2[1])};

        RLLogger.d(TAG, "minRender diff: " + diff[0] + " " + diff[1] + " point1LatLong: " + world1[0] + " " + world1[1] + " point2LatLong: " + world2[0] + " " + world2[1]);

        return Math.min(diff[0], diff[1]);
    }

    /**
     * Bounds the area the view shows, in the same layout draw's roi takes. With all four corners
     * on the globe it bounds their hits; otherwise it uses the area within 90 degrees of the
     * screen centre, or the whole globe if the centre misses too.
     */
    public RectF getVisibleArea() {
        RectF rslt = null;

        float[] topLeft = new float[2];
        float[] topRight = new float[2];
        float[] bottomLeft = new float[2];
        float[] bottomRight = new float[2];

        if (intersectNorm(new float[]{-1.0f, 1.0f}, topLeft) &&
                intersectNorm(new float[]{1.0f, 1.0f}, topRight) &&
                intersectNorm(new float[]{-1.0f, -1.0f}, bottomLeft) &&
                intersectNorm(new float[]{1.0f, -1.0f}, bottomRight)) {
            float[] top = new float[2];
            float[] bottom = new float[2];

            // With setCameraPosition's up vector (0, -1, 0) the screen's top faces south, so a top
            // midpoint that misses takes in the south pole at -90, and a missing bottom midpoint
            // the north pole at 90.
            if (!intersectNorm(new float[]{0.0f, 1.0f}, top)) {
                top[0] = 0.0f;
                top[1] = -90.0f;
            }
            if (!intersectNorm(new float[]{0.0f, -1.0f}, bottom)) {
                bottom[0] = 0.0f;
                bottom[1] = 90.0f;
            }

            boolean w1CrossedLeft = false;
            boolean w2CrossedLeft = false;

            float bottomLatitude = Math.min(Math.min(top[1], topLeft[1]), topRight[1]);
            float topLatitude = Math.max(Math.max(bottom[1], bottomLeft[1]), bottomRight[1]);
            float leftLongitude, rightLongitude;
            // An edge crossing the 180 meridian gives a right hit below its left one. 180 + |-180
            // - x| is x + 360 for x from -180 up, so -170 becomes 190 and right stays above left.
            if (Math.signum(topLeft[0]) != Math.signum(topRight[0])) {
                if (topRight[0] < 0.0) {
                    w1CrossedLeft = true;
                    topRight[0] = 180 + Math.abs(-180 - topRight[0]);
                }
            } else if (topRight[0] < topLeft[0]) {
                w1CrossedLeft = true;
                topRight[0] = 180 + Math.abs(-180 - topRight[0]);
            }
            if (Math.signum(bottomLeft[0]) != Math.signum(bottomRight[0])) {
                if (bottomRight[0] < 0.0) {
                    w2CrossedLeft = true;
                    bottomRight[0] = 180 + Math.abs(-180 - bottomRight[0]);
                }
            } else if (bottomRight[0] < bottomLeft[0]) {
                w2CrossedLeft = true;
                bottomRight[0] = 180 + Math.abs(-180 - bottomRight[0]);
            }
            // If only one edge crossed, its shifted right end bounds the right; when the left
            // corners differ in sign, the crossed edge's left end is used and the other edge's
            // right end is shifted before taking the larger.
            if (w2CrossedLeft && w1CrossedLeft || !w1CrossedLeft && !w2CrossedLeft) {
                // Left most and right most
                leftLongitude = Math.min(topLeft[0], bottomLeft[0]);
                rightLongitude = Math.max(topRight[0], bottomRight[0]);
            } else if (w2CrossedLeft) {
                if (Math.signum(bottomLeft[0]) == Math.signum(topLeft[0])) {
                    leftLongitude = Math.min(topLeft[0], bottomLeft[0]);
                    rightLongitude = bottomRight[0];
                } else {
                    leftLongitude = bottomLeft[0];
                    rightLongitude = Math.max(bottomRight[0], 180 + Math.abs(-180 - topRight[0]));
                }
            } else {
                if (Math.signum(bottomLeft[0]) == Math.signum(topLeft[0])) {
                    leftLongitude = Math.min(topLeft[0], bottomLeft[0]);
                    rightLongitude = topRight[0];
                } else {
                    leftLongitude = topLeft[0];
                    rightLongitude = Math.max(topRight[0], 180 + Math.abs(-180 - bottomRight[0]));
                }
            }

            // An edge spanning more than half the globe widens the area to the full longitude range
            if (Math.abs(topLeft[0] - topRight[0]) > 180) {
                leftLongitude = -180.0f;
                rightLongitude = 180.0f;
                // Under that orientation a top edge this wide passes over the south pole, so the
                // minimum latitude becomes -90; a wide bottom edge below raises the maximum to 90.
                bottomLatitude = -90.0f;
            }
            if (Math.abs(bottomLeft[0] - bottomRight[0]) > 180) {
                leftLongitude = -180.0f;
                rightLongitude = 180.0f;
                topLatitude = 90.0f;
            }
            rslt = new RectF(leftLongitude, bottomLatitude, rightLongitude, topLatitude);
        } else {
            float[] originLatLong = new float[2];
            // Some corner missed, so the view reaches past the rim and the hemisphere around the
            // screen centre is used.
            if (intersectNorm(new float[]{0.0f, 0.0f}, originLatLong)) {
                rslt = new RectF();
                float latitudeMinus90 = originLatLong[1] - 90.f;
                float latitudePlus90 = originLatLong[1] + 90.f;
                float longitudeMinus90 = originLatLong[0] - 90.f;
                // Left wraps back into -180..180, and right then runs past 180 as in the case above,
                // so right stays greater than left. For example, a centre at 120 gives left 30 and
                // right 210, and a centre at -120 gives left 150 and right 330.
                if (longitudeMinus90 < -180.0f) {
                    longitudeMinus90 = longitudeMinus90 + 360.0f;
                }
                float longitudePlus90 = originLatLong[0] + 90.f;
                if (longitudePlus90 < longitudeMinus90) {
                    longitudePlus90 = longitudePlus90 + 360.0f;
                }

                // Cover the area within 90 degrees of the center point
                if (latitudePlus90 > 90.f) {
                    // Since asin keeps latitude within -90..90, any positive centre latitude takes
                    // this branch and any negative one the next, so the longitude band is used
                    // only exactly on the equator. Latitude 30 gives (-180, -60, 180, 90).
                    rslt.set(-180.0f, latitudeMinus90, 180.f, 90.0f);
                } else if (latitudeMinus90 < -90.f) {
                    rslt.set(-180.0f, -90.0f, 180.f, latitudePlus90);
                } else {
                    rslt = new RectF(longitudeMinus90, -90.0f, longitudePlus90, 90.0f);
                }
            } else {
                rslt = new RectF(-180.0f, -90.0f, 180.0f, 90.0f);
            }
        }

        return rslt;
    }

    /**
     * Passes both shader strings to GLESUtils.loadShader and links the results into mProgram, so
     * setShaders must come before this. It needs a current GL context.
     */
    public void initRendering() {
        //// Load shaders
        int vertexShader = GLESUtils.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode, "GlobeVertex");
        int fragmentShader = GLESUtils.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode, "GlobeFragment");

        mProgram = GLES20.glCreateProgram();
        GLESUtils.checkGLError("glCreateProgram");
        GLES20.glAttachShader(mProgram, vertexShader);
        GLESUtils.checkGLError("glAttachShader-vertex");
        GLES20.glAttachShader(mProgram, fragmentShader);
        GLESUtils.checkGLError("glAttachShader-frag");
        GLES20.glLinkProgram(mProgram);
        GLESUtils.checkGLError("glLinkProgram");
    }

    //// displayPt: touch point in pixels, viewSize: width and height of the view
    public boolean intersect(float[] displayPt, float[] viewSize, float[] worldPt) {
        //// Convert to normalized device coordinates
        return intersectNorm(new float[] {displayPt[0]*2.0f/viewSize[0]-1.0f, 1.0f-displayPt[1]*2.0f/viewSize[1]}, worldPt);
    }

    /**
     * PI/2 - longitude swaps sin and cos, so x = cos(lat)cos(longitude) and z =
     * cos(lat)sin(longitude), the shader's mapping; the camera sits above the given point.
     * Longitude 0, latitude 0, distance 3 gives (3, 0, 0).
     */
    public void setCameraPosition(float longitude, float latitude, float distance) {
        //// location is a lat/long place on the mGlobe, in radians
        double lon = Math.PI / 2.0 - longitude;
        double lat = latitude;
        // This builds a unit vector for any latitude and longitude, because
        // cos^2(lat)*(sin^2+cos^2)(lon) + sin^2(lat) = 1. Scaling it afterwards puts the camera
        // exactly distance from the origin.
        mCameraPos[0] = (float) (Math.cos(lat) * Math.sin(lon));
        mCameraPos[1] = (float) Math.sin(lat);
        mCameraPos[2] = (float) (Math.cos(lat) * Math.cos(lon));
        float distToOrigin = Matrix.length(mCameraPos[0], mCameraPos[1], mCameraPos[2]);
        mCameraPos[0] *= distance;
        mCameraPos[1] *= distance;
        mCameraPos[2] *= distance;

        //// Up is limited to y axis for mGlobe //// note that any other value makes the view rotate around y axis and lat/long gets funny
        Matrix.setLookAtM(mViewMatrix, 0, mCameraPos[0], mCameraPos[1], mCameraPos[2], 0.0f, 0.0f, 0.0f, 0.0f, -1.0f, 0.0f);
    }

    /**
     * Keeps the caller's array, so later writes to it change draw and picking; intersectNorm
     * inverts it.
     */
    public void setProjectionMatrix(float[] mProjectionMatrix) {

        this.mProjectionMatrix = mProjectionMatrix;
    }

    /**
     * Takes effect only when initRendering builds the program; draw looks up uniforms and
     * a_vPosition by name.
     */
    protected void setShaders(String vertexShaderCode, String fragmentShaderCode) {
        this.vertexShaderCode = vertexShaderCode;
        this.fragmentShaderCode = fragmentShaderCode;
    }

    /**
     * draw binds this to unit 0 each call and unbinds it after.
     */
    public void setTexture(int texture) {
        this.mTextureID = texture;
    }

    //// Rebuilds the sphere when a new region is requested
    protected void showROI(RectF roi) {
        // mCurrentROI starts null, so the first draw always rebuilds. The caller's RectF is
        // stored, not copied, so mutating and passing that same object compares equal and skips
        // the rebuild.
        if (!roi.equals(mCurrentROI)) {
            buildSphere(roi);
            mCurrentROI = roi;
        }
    }
}

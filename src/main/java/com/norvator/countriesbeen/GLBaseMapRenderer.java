/*
 * Draws a world map with OpenGL ES 2.0: country and sub-unit polygons filled by the user's
 * recorded activity, border and highlight outlines, place markers as shaded discs on quads, query
 * circles, and place labels through a text manager. The owner constructs it, calls init with a
 * current GL context to link the two shader programs and load the font, sets the render size, then
 * calls drawMap with a drawArea in longitude by negated-latitude units. drawMap fills and outlines
 * every visible country or its sub-units, paints the highlight borders on top, picks the most
 * popular place per grid cell into renderPlaces, draws the markers and labels, and tells the
 * listener on the main looper. highlightIndex and renderPlaces are locked on their own monitors,
 * so highlightCountry and getPlace can run alongside a frame.
 */
package com.norvator.countriesbeen;

import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;

import app.text.BitmapFont;
import app.text.Font;
import app.text.TextManager;
import app.text.Text;
import app.text.TextLayout;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Keeps the GL program handles and font state from init, plus per-frame results such as
 * renderPlaces, forcedRenderPlace, clickSize and drawPlacesText that drawMap writes and getPlace
 * or later steps of the same frame read.
 */
public class GLBaseMapRenderer {

    static final String TAG = "PB-GLBaseMapRenderer";

    private static String ANALYTICS_CATEGORY = "GLBaseMapRenderer";

    /**
     * Width-to-height ratio of the surface, computed in setRenderSize; for example 1080 by 1920
     * gives 0.5625.
     */
    private float viewportScale;

    /**
     * Flat-colour program: each 2D vertex is multiplied by uMVPMatrix, and the fragment shader
     * below paints every fragment with the single uniform vColor, so one draw call yields one
     * colour.
     */
    private final String vertexShaderCode =
            "uniform mat4 uMVPMatrix;" +
                    "attribute vec4 vPosition;" +
                    "void main() {" +
                    "  gl_Position = uMVPMatrix * vPosition;" +
                    "}";


    private final String fragmentShaderCode =
            "precision mediump float;" +
                    "uniform vec4 vColor;" +
                    "void main() {" +
                    "  gl_FragColor = vColor;" +
                    "}";

    /**
     * Marker program: besides the position it passes a per-vertex RGBA colour and a quad-local
     * coordinate in the range -1..1 to the fragment stage, which interpolates both across the
     * quad.
     */
    private final String circleVertexShaderCode =
            "uniform mat4 uMVPMatrix;" +
                    "attribute vec4 vPosition;" +
                    "attribute vec4 vColor;" +
                    "attribute vec2 vCoordinate;" +
                    "varying vec4 passColor;" +
                    "varying vec2 passCoord;" +
                    "void main() {" +
                    "  gl_Position = uMVPMatrix * vPosition;" +
                    "  passColor = vColor;" +
                    "  passCoord = vCoordinate;" +
                    "}";


    /**
     * Uses the squared distance from the quad centre; inside the unit disc it blends black and
     * passColor with weight sqrt(1 - r²), so the centre shows the full colour and the rim goes
     * dark. For passCoord (0.6, 0), r² is 0.36 and the weight is 0.8, giving 0.2 black plus 0.8
     * colour. Outside the disc alpha is 0, and with the blending set in drawPlaces the quad
     * corners leave the map visible.
     */
    private final String circleFragmentShaderCode =
            "precision mediump float;" +
                    "varying vec4 passColor;" +
                    "varying vec2 passCoord;" +
                    "void main() {" +
                    "  float radius = (passCoord.x * passCoord.x) + (passCoord.y * passCoord.y);" +
                    "  if(radius <= 1.0) {" +
                    "     vec4 newColor = passColor;" +
                    "     float alpha = sqrt(1.0-radius);" +
                    "     newColor = (1.0-alpha) * vec4(0.0,0.0,0.0,1.0) + (alpha)*passColor;" +
                    "     gl_FragColor = newColor;" +
                    "  } else {" +
                    "     vec4 newColor = passColor;" +
                    "     newColor.a = 0.0;" +
                    "     gl_FragColor = newColor;" +
                    "  }" +
                    "}";

    /**
     * Country and sub-unit index pair in which -1 means none; the constructor starts both at -1.
     * The instance held in highlightIndex also serves as the lock for its own fields.
     */
    public class RenderIndex {
        int countryIdx;
        int subUnitIdx;
    }

    /**
     * Read by getBorderAlpha, getSubUnitAlpha and both highlight passes in drawMap, and written by
     * highlightCountry, always inside synchronized blocks on this object so both indices change
     * together.
     */
    private RenderIndex highlightIndex;

    /**
     * Monitor that guards the two fields below; setExclusiveHighlight writes them as a pair under
     * it.
     */
    private final Object exclusiveHighLightLock = new Object();
    private boolean exclusiveHighlightCountry = false;
    private int exclusiveHighlightCountryIndex = -1;


    /**
     * Surface size in pixels from setRenderSize; wHeight divides the label scale in createText and
     * createPlaceText, so it must be set before any label is built.
     */
    private int wWidth;
    private int wHeight;

    /**
     * Pixel dimensions used to turn a fraction of drawArea into a pixel size for the minRenderSize
     * culling tests; the constructor replaces these defaults.
     */
    private int mapTextureWidth = 2048;
    private int mapTextureHeight = 1024;

    /**
     * GL program names created in init; mProgram draws the flat polygons and borders,
     * circleProgram the place and query markers.
     */
    private int mProgram;
    private int circleProgram;

    /**
     * Both reset at the start of each drawMap that has a view.
     */
    private SubUnit centerSubUnit = null;

    private float minSubUnitDistToCenter = 10000.0f;

    /**
     * Set by drawPlaces to true only when drawArea is under 25 units tall; drawMap reads it
     * afterwards to decide on place labels, so it reflects the markers of the current frame.
     */
    private boolean drawPlacesText = false;

    /**
     * When false, drawMap draws only sub-unit 0 of each country and stops its inner loop at the
     * second entry.
     */
    private boolean doDrawSubUnits = true;

    public void drawSubUnits(boolean value) {
        doDrawSubUnits = value;
    }

    private float minSubUnitSize = 50.0f;

    /**
     * Pixel threshold: an area whose width and height both come out below 5 pixels is not drawn.
     */
    private float minRenderSize = 5.0f;

    /**
     * Created in init only when glView is present; every label measurement and fit uses it.
     */
    private Font font;

    /**
     * Base marker radius in map units, before drawPlaces caps it by the zoom level.
     */
    private final float textSize = 0.1f;

    private Text helloFlippedText;
    private Text text;

    private TextManager textManager;

    /**
     * May be null; init and drawMap then skip the font, text manager and all label work.
     */
    private GLMapSurfaceView glView;

    /**
     * Replaced on every drawMap from PlacesDataHolder and appended to renderPlaces; getPlace reads
     * it into a local before testing it.
     */
    private PlaceSearchData forcedRenderPlace = null;
    /**
     * Places drawn by the last drawMap, sorted with the popularity comparator; its monitor keeps
     * getPlace from iterating while drawMap clears and refills it.
     */
    private ArrayList<PlaceSearchData> renderPlaces = new ArrayList<PlaceSearchData>();

    /**
     * Set by drawPlaces to twice the marker radius; isPlaceClicked accepts clicks within 1.5 times
     * this, and createPlaceText offsets labels by half of it.
     */
    private float clickSize = 0.1f;

    private PlaceSearchData highlightPlace = null;

    public float getTextDrawAreaHeight() {
        return 9.0f;
    }

    /**
     * Returns 1/cos(latitude in degrees); the sign does not matter because cosine is even, so
     * callers pass the negated latitude directly. At 60 degrees cos is 0.5 and the factor is 2,
     * and it grows without bound toward the poles. drawPlaces multiplies the horizontal marker
     * radius by it.
     */
    private float getLatitudeScaleFactor(float lat) {
        return 1.0f / (float) Math.cos(lat * Math.PI / 180.0);
    }
    
    /**
     * Once any sub-unit is highlighted (subUnitIdx above -1), every other country gets 0.5 and the
     * highlighted one 1.0. drawMap mixes border colours as c*a + (1 - a), so a black border of
     * another country becomes 0.5 grey. With subUnitIdx -1, every country keeps 1.0.
     */
    private float getBorderAlpha(int countryIdx) {
        synchronized (this.highlightIndex) {
            if (this.highlightIndex.subUnitIdx > -1 && this.highlightIndex.countryIdx != countryIdx) {
                return 0.5f;
            } else {
                return 1.0f;
            }
        }
    }

    /**
     * Same rule as getBorderAlpha with 0.8 for the other countries, so their fill becomes c*0.8 +
     * 0.2, lifting each channel 20 percent toward white.
     */
    private float getSubUnitAlpha(int countryIdx) {
        synchronized (this.highlightIndex) {
            if (this.highlightIndex.subUnitIdx > -1 && this.highlightIndex.countryIdx != countryIdx) {
                return 0.8f;
            } else {
                return 1.0f;
            }
        }
    }

    /**
     * For each area flagged inside that overlaps drawArea and reaches minRenderSize pixels in at
     * least one dimension, fills its triangles with fillColor and draws its outline as a line loop
     * in borderColor. Areas of one country share vertex buffers selected by getPointDataVec, and
     * the attribute pointer is rebound only when that selector changes. The caller must already
     * have mProgram in use and the projection uniform set.
     */
    private void drawCountry(RectF drawArea, SubUnit country, float borderWidth, float[] fillColor, float[] borderColor, int mPositionHandle, int mColorHandle) {
        float usedDrawArea = 0.0f;

        // Sentinel that differs from the first area's selector, so the first drawn area binds its
        // point buffer.
        short lastPointDataVec = -1;

        final Vector<SubUnit.SubArea> exAreas = country.getSubAreas();

        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLESUtils.checkGLError("glEnableVertexAttribArray");

        for (int j = 0; j < exAreas.size(); j++) {

            if (exAreas.elementAt(j).inside) {

                if (!drawArea.contains(exAreas.elementAt(j).boundingBox) &&
                        !RectF.intersects(drawArea, exAreas.elementAt(j).boundingBox)) {
                    // skip areas outside of the draw area
                    continue;
                }

                // Size of the bounding box as a fraction of drawArea scaled to texture pixels. A
                // box 0.2 wide and 0.1 tall in a 100 by 50 area with a 2048 by 1024 texture gives
                // about 4.1 by 2.0 pixels, both under 5, so it is skipped; a 2-unit-wide box gives
                // 41 pixels and is kept.
                float heightRatio = exAreas.elementAt(j).boundingBox.height() / drawArea.height();
                float widthRatio = exAreas.elementAt(j).boundingBox.width() / drawArea.width();

                float widthPixel = widthRatio * mapTextureWidth;
                float heightPixel = heightRatio * mapTextureHeight;

                if(heightPixel < minRenderSize && widthPixel < minRenderSize) {

                    // skip areas too small to be visible
                    continue;
                }

                float renderArea = widthPixel * heightPixel;

                if(renderArea > usedDrawArea) usedDrawArea = renderArea;

                // Consecutive areas that live in the same point buffer keep the current binding;
                // only a change of selector rebinds.
                if (lastPointDataVec != exAreas.elementAt(j).getPointDataVec()) {
                    lastPointDataVec = exAreas.elementAt(j).getPointDataVec();

                    // Two floats per vertex (x, y), so the stride is 8 bytes.
                    GLES20.glVertexAttribPointer(
                            mPositionHandle, 2,
                            GLES20.GL_FLOAT, false,
                            2 * 4, country.getPointBuffer(lastPointDataVec));
                    GLESUtils.checkGLError("glVertexAttribPointer " + lastPointDataVec);

                }

                // Set again for every area because the uniform is switched to the border colour
                // after each fill.
                GLES20.glUniform4fv(mColorHandle, 1, fillColor, 0);
                GLESUtils.checkGLError("glUniform4fv");

                // Moves the country's shared index buffer to this area's start so GL reads
                // getNrTrianglePoints unsigned-short indices from there; the buffer position stays
                // changed after the call.
                GLES20.glDrawElements(
                        GLES20.GL_TRIANGLES,
                        exAreas.elementAt(j).getNrTrianglePoints(),
                        GLES20.GL_UNSIGNED_SHORT,
                        country.getTriangleIdxBuffer().position(exAreas.elementAt(j).getTriangleDataPosition()));
                GLESUtils.checkGLError("glDrawElements");

                GLES20.glUniform4fv(mColorHandle, 1, borderColor, 0);
                GLES20.glLineWidth(borderWidth);
                // The point position counts floats, so halving it gives the first vertex; position
                // 200 means vertex 100. The outline reuses the vertex data bound for the fill.
                GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, exAreas.elementAt(j).getPointDataPosition() / 2, exAreas.elementAt(j).getNrPoints());
                GLESUtils.checkGLError("glDrawArrays");
            }


        }

        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLESUtils.checkGLError("glDisableVertexAttribArray");

    }

    /**
     * Outlines only: the colour and line width are set once before the loop, and each visible,
     * large-enough area becomes a line loop. The culling matches drawCountry. drawMap uses it for
     * the bold country border and for the highlight borders.
     */
    private void drawSubUnitBorder(RectF drawArea, SubUnit country, float borderWidth, float[] borderColor, int mPositionHandle, int mColorHandle) {

        final Vector<SubUnit.SubArea> exAreas = country.getSubAreas();

        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLESUtils.checkGLError("glEnableVertexAttribArray");

        GLES20.glUniform4fv(mColorHandle, 1, borderColor, 0);
        GLES20.glLineWidth(borderWidth);

        short lastPointDataVec = -1;

        for(int j=0;j<exAreas.size();j++) {

            if(exAreas.elementAt(j).inside) {

                if(!drawArea.contains(exAreas.elementAt(j).boundingBox) &&
                        !RectF.intersects(drawArea, exAreas.elementAt(j).boundingBox)) {
                    // skip areas outside of the draw area
                    continue;
                }

                float heightRatio = exAreas.elementAt(j).boundingBox.height() / drawArea.height();
                float widthRatio = exAreas.elementAt(j).boundingBox.width() / drawArea.width();

                float widthPixel = widthRatio * mapTextureWidth;
                float heightPixel = heightRatio * mapTextureHeight;

                if(heightPixel < minRenderSize && widthPixel < minRenderSize) {

                    // skip areas too small to be visible
                    continue;
                }

                if (lastPointDataVec != exAreas.elementAt(j).getPointDataVec()) {
                    lastPointDataVec = exAreas.elementAt(j).getPointDataVec();

                    FloatBuffer buffer = country.getPointBuffer(lastPointDataVec);


                    // Absolute get calls read the first vertex without moving the buffer position
                    // that GL will read from.
                    RLLogger.d(TAG, "pointBuffer: " + buffer.get(0) + buffer.get(1));

                    GLES20.glVertexAttribPointer(
                            mPositionHandle, 2,
                            GLES20.GL_FLOAT, false,
                            2 * 4, buffer);
                    GLESUtils.checkGLError("glVertexAttribPointer");

                }

                GLES20.glDrawArrays(GLES20.GL_LINE_LOOP,
                        exAreas.elementAt(j).getPointDataPosition() / 2,
                        exAreas.elementAt(j).getNrPoints());
                GLESUtils.checkGLError("glDrawArrays");
            }
        }

        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLESUtils.checkGLError("glDisableVertexAttribArray");

    }

    /**
     * Looks up the activity code for the country and sub-unit pair in the visited list and returns
     * one of the shared colour arrays in SubUnit; any other code falls back to countryColor. The
     * returned array is read only, as drawMap copies its channels.
     */
    private float[] getSubUnitColor(SubUnit country) {
        int countryIdx = country.getCountryIndex();
        int subUnitIdx = country.getSubUnitIndex();

        switch (PlacesBeenApp.getInstance().getVisitedList().getSubUnitActivity(countryIdx, subUnitIdx)) {
            case 101: // visited
                return SubUnit.visitedColor;
            case 102: // lived
                return SubUnit.livedColor;
            case 103: // want to visit
                return SubUnit.wantColor;
            default:
                return SubUnit.countryColor;
        }

    }


    /**
     * Returns false only when both tests fail: the largest sub-unit as a fraction of the 360 by
     * 180 world, times 100, is below the threshold, and the country covers less than 1/16 of
     * drawArea. A 10 by 8 country in a 100 by 50 area covers 80/5000 = 0.016, and 0.016*16 is
     * below 1; zoomed to 20 by 10 it covers 0.4, and 6.4 passes. The parameter minRenderSize
     * shadows the field.
     */
    private boolean hasActiveSubUnits(Country C, float drawAreaWidth, float drawAreaHeight, float minRenderSize) {

        PointF maxArea = C.getMaxSubUnitArea();

        float rMaxSubUnitArea = (maxArea.x * maxArea.y) / (360 * 180);
        PointF dims = C.getCountryArea();

        float cArea = (dims.x * dims.y) / (drawAreaWidth * drawAreaHeight);

        if(rMaxSubUnitArea * 100.0f < minRenderSize && cArea * 16.0f < 1.0f) {
            return false;
        }

        return true;
    }


    /**
     * Same shape as hasActiveSubUnits with looser limits: sub-unit fraction times 50, and the
     * country must exceed a tenth of drawArea.
     */
    private boolean hasActivePlaces(Country C, float drawAreaWidth, float drawAreaHeight, float minRenderSize) {

        PointF maxArea = C.getMaxSubUnitArea();

        float rMaxSubUnitArea = (maxArea.x * maxArea.y) / (360 * 180);
        PointF dims = C.getCountryArea();

        float cArea = (dims.x * dims.y) / (drawAreaWidth * drawAreaHeight);

        if(rMaxSubUnitArea * 50.0f < minRenderSize && cArea * 10.0f < 1.0f) {
            return false;
        }

        return true;
    }


    /**
     * Compares the planar distance in map units between the place at (longitude, -latitude) and
     * the click point against 1.5 times the clickSize of the last drawn frame. With clickSize 0.2
     * the limit is 0.3, and a click 0.2 off on both axes (about 0.283) hits. Callers must pass y
     * in the same negated-latitude system.
     */
    private boolean isPlaceClicked(PlaceSearchData pl, float x, float y) {

        double a = Math.abs(pl.longitude - x);
        double b = Math.abs(-pl.latitude - y);


        double c = Math.abs(Math.sqrt(a*a + b*b));

        RLLogger.d(TAG, "places click distance: " + c);

        return c < clickSize*1.5;

    }

    /**
     * Builds one quad per place (4 vertices, 6 indices) in fresh direct buffers and draws them all
     * with one glDrawElements call on circleProgram. Blending is on so the transparent corners
     * from the fragment shader show the map beneath. Each place's activity may replace the given
     * colour, and its list index picks the size tier. As side effects it sets clickSize and
     * drawPlacesText for the rest of the frame and for getPlace.
     */
    private void drawPlaces(RectF drawArea, List<PlaceSearchData> places, float[] color, boolean flipCoordinateSystem) {

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);


        GLES20.glUseProgram(circleProgram);
        GLESUtils.checkGLError("glUseProgram squareProgram");


        int mMVPMatrixHandle = GLES20.glGetUniformLocation(circleProgram, "uMVPMatrix");

        float[] projectionMatrix = new float[16];
        // With y as negated latitude, drawArea.top holds the northern edge and maps to the top of
        // clip space. The optional scale by -1 on y mirrors the picture vertically before
        // projection.
        Matrix.orthoM(projectionMatrix, 0, drawArea.left, drawArea.right, drawArea.bottom, drawArea.top, -1, 1);

        if(flipCoordinateSystem) {
            Matrix.scaleM(projectionMatrix, 0, 1f, -1f, 1f);
        }


        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, projectionMatrix, 0);

        int mPositionHandle = GLES20.glGetAttribLocation(circleProgram, "vPosition");
        GLESUtils.checkGLError("glGetAttribLocation");
        int mColorHandle = GLES20.glGetAttribLocation(circleProgram, "vColor");
        GLESUtils.checkGLError("glGetUniformLocation vColor");

        int mCoordHandle = GLES20.glGetAttribLocation(circleProgram, "vCoordinate");
        GLESUtils.checkGLError("glGetUniformLocation vCoordinate");

        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLESUtils.checkGLError("glEnableVertexAttribArray mPositionHandle");

        GLES20.glEnableVertexAttribArray(mColorHandle);
        GLESUtils.checkGLError("glEnableVertexAttribArray mColorHandle");

        GLES20.glEnableVertexAttribArray(mCoordHandle);
        GLESUtils.checkGLError("glEnableVertexAttribArray mCoordHandle");




        // The radius is capped at a ninetieth of the area height: at height 45 the cap is 0.5, so
        // 0.1 stays, while at height 4.5 the cap 0.05 applies. Labels are allowed only below a
        // height of 25.
        float radius = textSize;
        drawPlacesText = false;

        if(textSize > drawArea.height()/90) {
            radius = drawArea.height()/90;
        }

        if(drawArea.height() < 25) drawPlacesText = true;

        // Every branch sets clickSize to twice the radius, for example 0.2 for a radius of 0.1.
        float minX = radius/drawArea.height();
        float minY = radius/drawArea.width();

        if(minX > radius) clickSize = radius*2;
        else if(minY > radius) clickSize = radius*2;
        else clickSize = radius*2;


        ByteBuffer vb = ByteBuffer.allocateDirect(
                (places.size() * 2)      // (x|y) * 4 points * 4 bytes per float
                        * 4 * 4);

        // GL reads client-side arrays as raw memory, so the buffers need native byte order.
        vb.order(ByteOrder.nativeOrder());
        FloatBuffer triangleCoordinates = vb.asFloatBuffer();

        ByteBuffer dlb = ByteBuffer.allocateDirect(places.size() * 6 * 2); //6 points per circle 2 Bytes per point
        dlb.order(ByteOrder.nativeOrder());
        ShortBuffer drawListBuffer = dlb.asShortBuffer();

        ByteBuffer vcb = ByteBuffer.allocateDirect(places.size() * 4 * 4 * 4); //4 points per circle 4 RGBA values 4 bytes per float
        vcb.order(ByteOrder.nativeOrder());
        FloatBuffer verticleColorsBuffer = vcb.asFloatBuffer();

        ByteBuffer vcob = ByteBuffer.allocateDirect(places.size() * 2 * 4 * 4); //4 points per circle 2 coordinates 4 bytes per float
        vcob.order(ByteOrder.nativeOrder());
        FloatBuffer verticleCoordinatesBuffer = vcob.asFloatBuffer();

        ActivityData act;
        int i = 0;
        Iterator<PlaceSearchData> iterator = places.iterator();
        while (iterator.hasNext()) {
            PlaceSearchData pl = iterator.next();

            float x = (float)pl.longitude;
            float y = (float)-pl.latitude;

            // Size tiers by list position: indices 0 to 4 keep the full radius, 5 to 9 get two
            // thirds, and 10 onward a third; rX also carries the latitude stretch.
            float r = radius;
            float rX = radius*getLatitudeScaleFactor(y);

            if(i >= 10) {
                rX = rX / 3.0f;
                r = r / 3.0f;
            } else if(i>=5) {
                rX = rX * 2.0f/3.0f;
                r = r * 2.0f/3.0f;
            }


            // Corners go left-bottom, left-top, right-top, right-bottom in map units, matching the
            // -1/1 corner coordinates written next, so passCoord spans the unit square and the
            // disc touches the quad edges.
            triangleCoordinates.put(x-rX);
            triangleCoordinates.put(y-r);

            triangleCoordinates.put(x-rX);
            triangleCoordinates.put(y+r);

            triangleCoordinates.put(x+rX);
            triangleCoordinates.put(y+r);

            triangleCoordinates.put(x+rX);
            triangleCoordinates.put(y-r);

            verticleCoordinatesBuffer.put(-1.0f);
            verticleCoordinatesBuffer.put(-1.0f);

            verticleCoordinatesBuffer.put(-1.0f);
            verticleCoordinatesBuffer.put(1.0f);

            verticleCoordinatesBuffer.put(1.0f);
            verticleCoordinatesBuffer.put(1.0f);

            verticleCoordinatesBuffer.put(1.0f);
            verticleCoordinatesBuffer.put(-1.0f);


            // First vertex of this quad; the triangles (0,1,2) and (0,2,3) relative to it cover
            // the whole quad.
            short idx = (short)(i*4);

            drawListBuffer.put(idx);
            drawListBuffer.put((short)(idx+1));
            drawListBuffer.put((short)(idx+2));

            drawListBuffer.put(idx);
            drawListBuffer.put((short)(idx+2));
            drawListBuffer.put((short)(idx+3));

            // Lived, visited and want-to-visit places take the shared SubUnit colours; places
            // without an activity record, or with another code, keep the colour passed in.
            float[] col = color;

            act = PlacesActivityList.getInstance().getPlaceActivity(pl.placeID);

            if(act != null) {
                int a = act.getActivity();

                // 102 lived, 101 visited, 103 want to visit
                if(a == 102) {
                    col = SubUnit.livedColor;
                } else if (a == 101) {
                    col = SubUnit.visitedColor;
                } else if (a == 103) {
                    col = SubUnit.wantColor;
                }
            }


            // The same colour on all four corners, so interpolation leaves it constant across the
            // quad.
            verticleColorsBuffer.put(col, 0, 4);
            verticleColorsBuffer.put(col, 0, 4);
            verticleColorsBuffer.put(col, 0, 4);
            verticleColorsBuffer.put(col, 0, 4);

            i++;
        }


        // The puts moved each position to the end, and GL reads from the current position, so all
        // four buffers must be rewound before binding.
        triangleCoordinates.position(0);
        drawListBuffer.position(0);
        verticleColorsBuffer.position(0);
        verticleCoordinatesBuffer.position(0);

        GLES20.glVertexAttribPointer(
                mPositionHandle, 2,
                GLES20.GL_FLOAT, false,
                2 * 4, triangleCoordinates);
        GLESUtils.checkGLError("glVertexAttribPointer mPositionHandle");

        GLES20.glVertexAttribPointer(
                mColorHandle, 4,
                GLES20.GL_FLOAT, false,
                4 * 4, verticleColorsBuffer);
        GLESUtils.checkGLError("glVertexAttribPointer mColorHandle");

        GLES20.glVertexAttribPointer(
                mCoordHandle, 2,
                GLES20.GL_FLOAT, false,
                2 * 4, verticleCoordinatesBuffer);
        GLESUtils.checkGLError("glVertexAttribPointer mCoordHandle");


        // Six indices per place draw every quad built above in one call.
        GLES20.glDrawElements(
                GLES20.GL_TRIANGLES,
                places.size() * 6,
                GLES20.GL_UNSIGNED_SHORT,
                drawListBuffer);
        GLESUtils.checkGLError("glDrawElements");


        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLESUtils.checkGLError("glDisableVertexAttribArray mPositionHandle");

        GLES20.glDisableVertexAttribArray(mColorHandle);
        GLESUtils.checkGLError("glDisableVertexAttribArray mColorHandle");

        GLES20.glDisableVertexAttribArray(mCoordHandle);
        GLESUtils.checkGLError("glDisableVertexAttribArray mCoordHandle");


        // Blending is switched off again once the markers are drawn.
        GLES20.glDisable(GLES20.GL_BLEND);


    }


    /**
     * Same pipeline as drawPlaces, but each PlaceQuery becomes a disc in a fixed half-transparent
     * blue. Both half-sizes are llRadius times 1/cos(latitude), so a radius of 1 at 60 degrees
     * becomes 2 on both axes. There are no size tiers, and clickSize is left as it is.
     */
    private void drawQueries(RectF drawArea, List<PlaceQuery> queries, boolean flipCoordinateSystem) {

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);


        GLES20.glUseProgram(circleProgram);
        GLESUtils.checkGLError("glUseProgram squareProgram");


        int mMVPMatrixHandle = GLES20.glGetUniformLocation(circleProgram, "uMVPMatrix");

        float[] projectionMatrix = new float[16];
        Matrix.orthoM(projectionMatrix, 0, drawArea.left, drawArea.right, drawArea.bottom, drawArea.top, -1, 1);

        if(flipCoordinateSystem) {
            Matrix.scaleM(projectionMatrix, 0, 1f, -1f, 1f);
        }


        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, projectionMatrix, 0);

        int mPositionHandle = GLES20.glGetAttribLocation(circleProgram, "vPosition");
        GLESUtils.checkGLError("glGetAttribLocation");
        int mColorHandle = GLES20.glGetAttribLocation(circleProgram, "vColor");
        GLESUtils.checkGLError("glGetUniformLocation vColor");

        int mCoordHandle = GLES20.glGetAttribLocation(circleProgram, "vCoordinate");
        GLESUtils.checkGLError("glGetUniformLocation vCoordinate");

        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLESUtils.checkGLError("glEnableVertexAttribArray mPositionHandle");

        GLES20.glEnableVertexAttribArray(mColorHandle);
        GLESUtils.checkGLError("glEnableVertexAttribArray mColorHandle");

        GLES20.glEnableVertexAttribArray(mCoordHandle);
        GLESUtils.checkGLError("glEnableVertexAttribArray mCoordHandle");




        ByteBuffer vb = ByteBuffer.allocateDirect(
                (queries.size() * 2)      // (x|y) * 4 points * 4 bytes per float
                        * 4 * 4);

        vb.order(ByteOrder.nativeOrder());
        FloatBuffer triangleCoordinates = vb.asFloatBuffer();

        ByteBuffer dlb = ByteBuffer.allocateDirect(queries.size() * 6 * 2); //6 points per circle 2 Bytes per point
        dlb.order(ByteOrder.nativeOrder());
        ShortBuffer drawListBuffer = dlb.asShortBuffer();

        ByteBuffer vcb = ByteBuffer.allocateDirect(queries.size() * 4 * 4 * 4); //4 points per circle 4 RGBA values 4 bytes per float
        vcb.order(ByteOrder.nativeOrder());
        FloatBuffer verticleColorsBuffer = vcb.asFloatBuffer();

        ByteBuffer vcob = ByteBuffer.allocateDirect(queries.size() * 2 * 4 * 4); //4 points per circle 2 coordinates 4 bytes per float
        vcob.order(ByteOrder.nativeOrder());
        FloatBuffer verticleCoordinatesBuffer = vcob.asFloatBuffer();

        int i = 0;
        Iterator<PlaceQuery> iterator = queries.iterator();
        while (iterator.hasNext()) {
            PlaceQuery pl = iterator.next();

            float x = (float)pl.longitude;
            float y = (float)-pl.latitude;

            float scaleFactor = 1.0f/(float)Math.cos(y * Math.PI/180.0f);


            float rX = (float)pl.llRadius * scaleFactor;
            float r = (float)pl.llRadius *scaleFactor;


            triangleCoordinates.put(x-rX);
            triangleCoordinates.put(y-r);

            triangleCoordinates.put(x-rX);
            triangleCoordinates.put(y+r);

            triangleCoordinates.put(x+rX);
            triangleCoordinates.put(y+r);

            triangleCoordinates.put(x+rX);
            triangleCoordinates.put(y-r);

            verticleCoordinatesBuffer.put(-1.0f);
            verticleCoordinatesBuffer.put(-1.0f);

            verticleCoordinatesBuffer.put(-1.0f);
            verticleCoordinatesBuffer.put(1.0f);

            verticleCoordinatesBuffer.put(1.0f);
            verticleCoordinatesBuffer.put(1.0f);

            verticleCoordinatesBuffer.put(1.0f);
            verticleCoordinatesBuffer.put(-1.0f);


            short idx = (short)(i*4);

            drawListBuffer.put(idx);
            drawListBuffer.put((short)(idx+1));
            drawListBuffer.put((short)(idx+2));

            drawListBuffer.put(idx);
            drawListBuffer.put((short)(idx+2));
            drawListBuffer.put((short)(idx+3));

            // Every query shares this colour; the fragment shader still darkens it toward the rim.
            float[] col = {0f, 0f, 1f, 0.5f};


            verticleColorsBuffer.put(col, 0, 4);
            verticleColorsBuffer.put(col, 0, 4);
            verticleColorsBuffer.put(col, 0, 4);
            verticleColorsBuffer.put(col, 0, 4);

            i++;
        }


        triangleCoordinates.position(0);
        drawListBuffer.position(0);
        verticleColorsBuffer.position(0);
        verticleCoordinatesBuffer.position(0);

        GLES20.glVertexAttribPointer(
                mPositionHandle, 2,
                GLES20.GL_FLOAT, false,
                2 * 4, triangleCoordinates);
        GLESUtils.checkGLError("glVertexAttribPointer mPositionHandle");

        GLES20.glVertexAttribPointer(
                mColorHandle, 4,
                GLES20.GL_FLOAT, false,
                4 * 4, verticleColorsBuffer);
        GLESUtils.checkGLError("glVertexAttribPointer mColorHandle");

        GLES20.glVertexAttribPointer(
                mCoordHandle, 2,
                GLES20.GL_FLOAT, false,
                2 * 4, verticleCoordinatesBuffer);
        GLESUtils.checkGLError("glVertexAttribPointer mCoordHandle");


        GLES20.glDrawElements(
                GLES20.GL_TRIANGLES,
                queries.size() * 6,
                GLES20.GL_UNSIGNED_SHORT,
                drawListBuffer);
        GLESUtils.checkGLError("glDrawElements");


        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLESUtils.checkGLError("glDisableVertexAttribArray mPositionHandle");

        GLES20.glDisableVertexAttribArray(mColorHandle);
        GLESUtils.checkGLError("glDisableVertexAttribArray mColorHandle");

        GLES20.glDisableVertexAttribArray(mCoordHandle);
        GLESUtils.checkGLError("glDisableVertexAttribArray mCoordHandle");


        GLES20.glDisable(GLES20.GL_BLEND);


    }


    /**
     * Builds a label for a place whose height in map units is drawArea height * textSize *
     * 1/cos(lat) * scaledDensity / wHeight. At 20 units tall, size 12, density 2, 1000-pixel
     * height and latitude 0, that is 0.48 units; at 50 pixels per unit this is 24 pixels. The box
     * ends at the place's longitude and extends left by the text's width-to-height ratio times
     * that height. Vertically it starts half a clickSize past the marker in +y. drawMap uses only
     * the Text of the returned pair.
     */
    private Pair<Text, RectF> createPlaceText(PlaceSearchData pl, float textSize, float alpha, RectF drawArea) {
        Text t = new Text(pl.normalizedName);




        float yPos = (float)-pl.latitude;

        float scaleFactor = getLatitudeScaleFactor(yPos);


        // scaledDensity comes from the view's display metrics, so the label follows the user's
        // font scaling; a zero wHeight would make the scale infinite.
        float scale = (textSize * scaleFactor) * glView.getContext().getResources().getDisplayMetrics().scaledDensity / wHeight;
        float textRatio = TextLayout.measureWidth(t, font) / font.getCellHeight();

        float textHeight = drawArea.height() * scale;

        PointF textCenter = new PointF((float)pl.longitude, yPos);


        float textBottom = textCenter.y + clickSize / 2.0f;
        float textTop = 1.0f * textHeight + textCenter.y + clickSize / 2.0f;

        RectF textArea = new RectF(
                textCenter.x - textRatio * textHeight,
                textTop,
                textCenter.x,
                textBottom
        );

        // Positions and sizes the text into textArea; the log line below then reads the resulting
        // x and width.
        TextLayout.fitText(t, font, textArea);



        RLLogger.d(TAG, "textCenter: " + textCenter.x + " " + textCenter.y + " textHeight: " + textHeight + " textArea: " + textArea.bottom + " " + textArea.top + " " + textArea.left + " " + textArea.right + " textObject: " + t.getX() + " " + (t.getX()+(TextLayout.measureWidth(t, font))));

        t.setColor(new float[]{0.0f, 0.0f, 0.0f, alpha});

        t.setFlipped(true);

        return new Pair(t, textArea);

    }


    /**
     * Labels a sub-unit with its own name at its stored text centre through createText.
     */
    private Text createSubUnitText(SubUnit subUnit, float scale, float alpha, RectF drawArea) {

        return createText(subUnit.getName(), subUnit.getTextCenter(), scale, alpha, drawArea);

    }

    /**
     * Same scaling as createPlaceText, but the box is centred vertically on textCenter and ends at
     * textCenter.x; the name is first passed through Utils.normalizeString. The local latitude
     * factor equals getLatitudeScaleFactor.
     */
    private Text createText(String name, PointF textCenter, float scale, float alpha, RectF drawArea) {

        Text t = new Text(Utils.normalizeString(name));


        float latitudeScaleFactor = 1.0f/(float)Math.cos(textCenter.y * Math.PI/180.0f);

        scale = latitudeScaleFactor * scale * glView.getContext().getResources().getDisplayMetrics().scaledDensity / wHeight;
        float textRatio = TextLayout.measureWidth(t, font) / font.getCellHeight();

        float textHeight = drawArea.height() * scale;


        RectF textArea = new RectF(
                textCenter.x - textRatio * textHeight,
                textCenter.y + textHeight/2.0f,
                textCenter.x,
                textCenter.y - textHeight/2.0f
        );

        TextLayout.fitText(t, font, textArea);

        t.setColor(new float[]{0.0f, 0.0f, 0.0f, alpha});

        t.setFlipped(true);

        return t;

    }

    /**
     * Must run before any label is built, since wHeight divides the text scale; a height of 0
     * makes viewportScale infinite.
     */
    public void setRenderSize(int width, int height) {
        this.wWidth = width;
        this.wHeight = height;

        this.viewportScale = (float)width/height;
    }

    /**
     * glView may be null; init and drawMap then leave out all text work. highlightIndex has to
     * exist before any drawing because the alpha helpers and drawMap lock on it.
     */
    GLBaseMapRenderer(GLMapSurfaceView glView, int mapTexWidth, int mapTexHeight) {
        this.glView = glView;
        mapTextureHeight = mapTexHeight;
        mapTextureWidth = mapTexWidth;
        doDrawSubUnits = true;


        highlightIndex = new RenderIndex();

        synchronized (highlightIndex) {
            highlightIndex.countryIdx = -1;
            highlightIndex.subUnitIdx = -1;
        }
    }

    /**
     * Must be called with a current GL context before drawMap: it compiles, attaches and links
     * both programs, and, when a view exists, creates the bitmap font and the text manager that
     * drawMap clears, fills and draws.
     */
    public void init() {

        int vertexShader = GLESUtils.loadShader(GLES20.GL_VERTEX_SHADER,
                vertexShaderCode,
                "BaseMapVertex");
        int fragmentShader = GLESUtils.loadShader(GLES20.GL_FRAGMENT_SHADER,
                fragmentShaderCode,
                "BaseMapFragment");

        // create empty OpenGL ES Program
        mProgram = GLES20.glCreateProgram();
        // add the vertex shader to program
        GLES20.glAttachShader(mProgram, vertexShader);
        // add the fragment shader to program
        GLES20.glAttachShader(mProgram, fragmentShader);
        // creates OpenGL ES program executables
        GLES20.glLinkProgram(mProgram);

        GLESUtils.checkGLError("glLinkProgram normal");


        int circleVertexShader = GLESUtils.loadShader(GLES20.GL_VERTEX_SHADER,
                circleVertexShaderCode,
                "CircleVertex");
        int circleFragmentShader = GLESUtils.loadShader(GLES20.GL_FRAGMENT_SHADER,
                circleFragmentShaderCode,
                "CircleFragment");

        // create empty OpenGL ES Program
        circleProgram = GLES20.glCreateProgram();
        // add the vertex shader to program
        GLES20.glAttachShader(circleProgram, circleVertexShader);
        // add the fragment shader to program
        GLES20.glAttachShader(circleProgram, circleFragmentShader);
        // creates OpenGL ES program executables
        GLES20.glLinkProgram(circleProgram);

        GLESUtils.checkGLError("glLinkProgram square");


        if(glView != null) {
            font = new BitmapFont(glView.getContext());

            textManager = new TextManager(font);

            text = new Text("Hello World", 0.0f, -30.0f, textSize, 0.0f);
            helloFlippedText = new Text("Hello World", 0.0f, 60.0f, textSize, 0.0f);

            helloFlippedText.setFlipped(true);

            textManager.addText(text);
            textManager.addText(helloFlippedText);

            textManager.rebuild();

        }

    }

    /**
     * Called after each drawMap on the main thread with the area centre as longitude and real
     * latitude, plus the area's width and height in map units.
     */
    public interface GLBaseMapRendererListener {
        void requestPlacesFromLocation(float longitude, float latitude, float width, float height);
    }

    /**
     * When null, drawMap posts nothing.
     */
    public GLBaseMapRendererListener listener = null;

    /**
     * Stores both indices under the highlightIndex lock, then turns on the exclusive highlight
     * only for a country with more than one sub-unit; a countryIndex of -1 clears it. A
     * non-negative countryIndex must be within the countries array, or the lookup throws.
     */
    void highlightCountry(int countryIndex, int subUnitIndex) {

        synchronized (highlightIndex) {
            highlightIndex.countryIdx = countryIndex;
            highlightIndex.subUnitIdx = subUnitIndex;
        }

        if(countryIndex > -1 && PlacesBeenApp.getInstance().getCountries()[countryIndex].getNrSubUnits() > 1) {
            setExclusiveHighlight(countryIndex, true);
        } else {
            setExclusiveHighlight(-1, false);
        }

    }

    /**
     * Writes the flag and the index together under exclusiveHighLightLock so a reader holding the
     * same lock sees a matching pair.
     */
    void setExclusiveHighlight(int countryToHighlight, boolean state) {
        synchronized (exclusiveHighLightLock) {
            exclusiveHighlightCountry = state;
            exclusiveHighlightCountryIndex = countryToHighlight;
        }

    }
    /**
     * Clears only the exclusive highlight; highlightIndex keeps its values.
     */
    void resetView() {
        setExclusiveHighlight(-1, false);
    }


    /**
     * Tests the forced place first, then renderPlaces in its sorted order, returning the first hit
     * or null. The forced place is copied to a local so the null check and the hit test use the
     * same object even if drawMap replaces the field meanwhile.
     */
    PlaceSearchData getPlace(float x, float y) {

        RLLogger.d(TAG, "places click: coord: " + x + " / " + y);


        PlaceSearchData forcedPlace = forcedRenderPlace;
        if(forcedPlace != null && isPlaceClicked(forcedPlace, x, y)) {
            return forcedPlace;
        }

        synchronized (renderPlaces) {
            Iterator<PlaceSearchData> iterator = renderPlaces.iterator();
            while (iterator.hasNext()) {
                PlaceSearchData pl = iterator.next();

                if(isPlaceClicked(pl, x, y)) {
                    return pl;
                }

            }
        }

        return null;
    }



    /**
     * Draws one frame: projection, country and sub-unit fills and borders, highlight borders, the
     * per-cell place selection, markers, labels, then a flush. doChanges mirrors the y axis for
     * everything drawn; minSubUnitArea is the threshold handed to hasActiveSubUnits; doDrawText
     * enables all text drawing. It must run on the GL thread after init and setRenderSize.
     */
    public void drawMap(final RectF drawArea, boolean doChanges,
                        boolean doResetHighlight, float minSubUnitArea, boolean doDrawText) {



        float distXD = drawArea.right-drawArea.left;
        float distYD = drawArea.bottom-drawArea.top;

        RLLogger.d(TAG, "DDMAPAREA: " + distXD + " " + distYD);


        long milSec1 = SystemClock.elapsedRealtime();

        final boolean flipCoordinateSystem = doChanges;

        final float centerX =  drawArea.centerX();
        final float centerY =  drawArea.centerY();

        final float distX = drawArea.width();
        final float distY = drawArea.height();

        GLES20.glUseProgram(mProgram);
        GLESUtils.checkGLError("glUseProgram");



        int mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");

        float[] projectionMatrix = new float[16];
        // The same projection as in drawPlaces, so polygons, markers and labels line up; the
        // matrix is reused for the text at the end.
        Matrix.orthoM(projectionMatrix, 0, drawArea.left, drawArea.right, drawArea.bottom, drawArea.top, -1, 1);

        if(flipCoordinateSystem) {
            Matrix.scaleM(projectionMatrix, 0, 1f, -1f, 1f);
        }


        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, projectionMatrix, 0);

        int mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
        GLESUtils.checkGLError("glGetAttribLocation");
        // In the flat program vColor is a uniform, unlike the attribute of the same name in
        // circleProgram.
        int mColorHandle = GLES20.glGetUniformLocation(mProgram, "vColor");
        GLESUtils.checkGLError("glGetUniformLocation");



        boolean hasSubUnits;
        boolean hasActiveSubUnits;

        float visitAlpha;
        float subUnitAlpha;

        // countryFillColor and countryBorderColor are overwritten before each draw; drawCountry
        // copies them to the uniform at call time, so reusing the arrays is enough.
        float[] blackColor = {0.0f,0.0f,0.0f, 1.0f};
        float[] grayColor = {0.6f,0.6f,0.6f, 1.0f};

        float[] countryFillColor = {0.0f, 0.0f, 0.0f, 0.0f};
        float[] countryBorderColor = {0.0f, 0.0f, 0.0f, 1.0f};

        Country[] countries = PlacesBeenApp.getInstance().getCountries();

        // The labels of the previous frame are dropped; new ones are added further down before
        // rebuild.
        if(glView != null) {
            RLLogger.d(TAG, "DDMAPAREA clear textmanager");
            textManager.clearTexts();


            centerSubUnit = null;
            minSubUnitDistToCenter = 10000.0f;

            drawPlacesText = false;
        }

        for(int i=0;i<countries.length;i++) {

            subUnitAlpha = getSubUnitAlpha(i);
            visitAlpha = getBorderAlpha(i);

            hasSubUnits = false;

            // Index 0 is the country outline itself, so a country counts as having sub-units only
            // with more than one entry.
            if(countries[i].getNrSubUnits()>1) {
                hasSubUnits = true;
            }

            int loopSize = countries[i].getNrSubUnits();

            int nrDrawSubUnits = 0;

            // When sub-units are active, nrDrawSubUnits becomes 1 so entry 0 is skipped and only
            // entries 1 to n-1 are filled; when inactive, loopSize 1 and nrDrawSubUnits 0 leave
            // just the whole country. With doDrawSubUnits off or a single unit, nrDrawSubUnits
            // stays 0 and entry 0 is drawn. The decision is stored on the Country through
            // setSubUnitsActive.
            if(hasSubUnits && doDrawSubUnits) {

                hasActiveSubUnits = hasActiveSubUnits(countries[i], distXD, distYD, minSubUnitArea);

                if(hasActiveSubUnits) {
                    countries[i].setSubUnitsActive(true);
                    loopSize = countries[i].getNrSubUnits();
                    nrDrawSubUnits = 1;
                } else {
                    countries[i].setSubUnitsActive(false);
                    loopSize = 1;
                }

            }

            for(int j=0;j<loopSize;j++) {

                long milSecInner1 = SystemClock.elapsedRealtime();

                SubUnit exCountry = countries[i].getSubUnit(j);

                if(exCountry == null) continue;

                //Stop after the first unit when subunits are switched off
                if(!doDrawSubUnits && j>0) {

                    //We Update Time
                    milSecInner1 = SystemClock.elapsedRealtime();

                    break;
                } 


                PointF exCountryDim = exCountry.getMaxAreaDimension();

                // -1 in either dimension marks a sub-unit with no valid size; it is logged and not
                // drawn.
                if((exCountryDim.x != -1.0f && exCountryDim.y != -1.0f)) {

                    // Same pixel test as in drawCountry but on the sub-unit's largest area: 1 by
                    // 0.5 units in a 100 by 50 area gives 20.5 by 10.2 pixels and is kept.
                    float subUnitHeightYD = exCountryDim.y/drawArea.height();
                    float subUnitWidthYD = exCountryDim.x/drawArea.width();

                    float heightPixelYD = subUnitHeightYD * mapTextureHeight;
                    float widthPixelYD =  subUnitWidthYD * mapTextureWidth;




                    if(heightPixelYD < minRenderSize && widthPixelYD < minRenderSize) {

                        //We Update Time
                        milSecInner1 = SystemClock.elapsedRealtime();

                        continue;
                    }


                    // The sub-unit is visible if any of its bounding boxes lies in or overlaps
                    // drawArea; the loop does not stop at the first match.
                    boolean subUnitinDrawArea = false;
                    //check if the subUnit is inside the visible area
                    for(int g=0;g<exCountry.boundingBoxes.size();g++) {
                        if(drawArea.contains(exCountry.boundingBoxes.elementAt(g))
                                || RectF.intersects(drawArea, exCountry.boundingBoxes.elementAt(g))) {
                            subUnitinDrawArea = true;
                        }
                    }

                    if(!subUnitinDrawArea) {

                        //the whole country is outside, so its subunits are too
                        if(j == 0) break;

                        //We Update Time
                        milSecInner1 = SystemClock.elapsedRealtime();
                        continue;
                    }


                    // With nrDrawSubUnits 0 every index passes; with 1 only index 0 fails, which
                    // reaches the continue below.
                    if(j>nrDrawSubUnits-1) {
                        if(j==0) {
                            // The whole country gets a black border and sub-units a grey one, both
                            // faded by visitAlpha: grey 0.6 at alpha 0.5 becomes 0.6*0.5 + 0.5 =
                            // 0.8.
                            countryBorderColor[0] = (blackColor[0] * visitAlpha + (1.0f - visitAlpha));
                            countryBorderColor[1] = (blackColor[1] * visitAlpha + (1.0f - visitAlpha));
                            countryBorderColor[2] = (blackColor[2] * visitAlpha + (1.0f - visitAlpha));
                            countryBorderColor[3] = 1.0f;
                        } else {
                            countryBorderColor[0] = (grayColor[0] * visitAlpha + (1.0f - visitAlpha));
                            countryBorderColor[1] = (grayColor[1] * visitAlpha + (1.0f - visitAlpha));
                            countryBorderColor[2] = (grayColor[2] * visitAlpha + (1.0f - visitAlpha));
                            countryBorderColor[3] = 1.0f;
                        }

                        float[] subUnitColor = getSubUnitColor(exCountry);

                        // The fill is the activity colour faded toward white by subUnitAlpha, with
                        // alpha forced to 1.
                        countryFillColor[0] = subUnitColor[0] * subUnitAlpha + (1.0f - subUnitAlpha);
                        countryFillColor[1] = subUnitColor[1] * subUnitAlpha + (1.0f - subUnitAlpha);
                        countryFillColor[2] = subUnitColor[2] * subUnitAlpha + (1.0f - subUnitAlpha);
                        countryFillColor[3] = 1.0f;


                    } else {
                        //the country itself is not filled while its subunits are drawn
                        continue;
                    } 

                    //We Update Time
                    milSecInner1 = SystemClock.elapsedRealtime();
                    long milSecInner2 = SystemClock.elapsedRealtime();



                    drawCountry(drawArea, exCountry, 1.0f, countryFillColor, countryBorderColor, mPositionHandle, mColorHandle);

                    long milSecInner3 = SystemClock.elapsedRealtime();
                } else {
                    RLLogger.e(TAG, "maxAreaDimension has an impossible value: " + exCountryDim.x + " " + exCountryDim.y);
                }
            }

            //this is for the bold drawn border if we have subcountries
            synchronized (highlightIndex) {
                // After its fills, every country with sub-units gets the outline of entry 0 at
                // width 1.3, whether or not its sub-units are active, except the highlighted
                // country, which the next pass outlines at 2.0. The getBorderAlpha call inside
                // this lock re-enters the same monitor, which Java monitors allow.
                if (hasSubUnits) {
                    if (highlightIndex.countryIdx != i)
                    {

                        //draw 0 subunit / country border
                        SubUnit country = countries[i].getSubUnit(0);

                        if(country != null) {
                            countryBorderColor[0] = (blackColor[0] * visitAlpha + (1.0f - visitAlpha));
                            countryBorderColor[1] = (blackColor[1] * visitAlpha + (1.0f - visitAlpha));
                            countryBorderColor[2] = (blackColor[2] * visitAlpha + (1.0f - visitAlpha));
                            countryBorderColor[3] = 1.0f;

                            drawSubUnitBorder(drawArea,
                                    country,
                                    1.3f,
                                    countryBorderColor,
                                    mPositionHandle,
                                    mColorHandle);

                        }
                    }

                }
            }


        }

        //draw the borders of the highlighted country and subunit on top
        synchronized (highlightIndex) {
            // Runs after all countries so the highlight borders paint over neighbouring fills. The
            // highlighted country's alpha is 1, so its borders are pure black: the country outline
            // at width 2.0, then the sub-unit at 3.0 when subUnitIdx is above 0, because entry 0
            // is the outline already drawn. Indices out of range are reported through sendEvent
            // instead of drawn.
            if (highlightIndex.countryIdx > -1 && highlightIndex.subUnitIdx > -1) {
                long milSecInner1 = SystemClock.elapsedRealtime();

                visitAlpha = getBorderAlpha(highlightIndex.countryIdx);

                countryBorderColor[0] = (blackColor[0] * visitAlpha + (1.0f - visitAlpha));
                countryBorderColor[1] = (blackColor[1] * visitAlpha + (1.0f - visitAlpha));
                countryBorderColor[2] = (blackColor[2] * visitAlpha + (1.0f - visitAlpha));
                countryBorderColor[3] = 1.0f;

                long milSecInner2 = SystemClock.elapsedRealtime();
                long milSecInner3 = SystemClock.elapsedRealtime();

                if (highlightIndex.countryIdx > -1 && highlightIndex.countryIdx < countries.length) {
                    SubUnit country = countries[highlightIndex.countryIdx].getSubUnit(0);
                    if (country != null)
                        drawSubUnitBorder(drawArea,
                                country,
                                2.0f,
                                countryBorderColor,
                                mPositionHandle,
                                mColorHandle);

                    if (highlightIndex.subUnitIdx > 0) {
                        if (highlightIndex.subUnitIdx < countries[highlightIndex.countryIdx].getNrSubUnits()) {
                            SubUnit subUnit = countries[highlightIndex.countryIdx].getSubUnit(highlightIndex.subUnitIdx);
                            if (subUnit != null)
                                drawSubUnitBorder(drawArea,
                                        subUnit,
                                        3.0f,
                                        countryBorderColor,
                                        mPositionHandle,
                                        mColorHandle);
                        } else {
                            PlacesBeenApp.getInstance().sendEvent("DEBUGGING", "Wrong SubUnit Index", highlightIndex.countryIdx + " " + highlightIndex.subUnitIdx + " / " + countries[highlightIndex.countryIdx].getNrSubUnits());
                        }
                    }
                } else {
                    PlacesBeenApp.getInstance().sendEvent("DEBUGGING", "Wrong Country Index", highlightIndex.countryIdx + " " + highlightIndex.subUnitIdx + " / " + countries.length);
                }
                long milSecInner4 = SystemClock.elapsedRealtime();
            }
        }

        List<PlaceSearchData> placeList = PlacesDataHolder.getInstance().getAllPlaces();

        // The cell size is a third of the shorter side, snapped down to 36/2^k. With a shorter
        // side of 50, 16.67 is below 36 and 18 but not 9, so k is 2 and cellDim is 9. From a side
        // of 108 upward k stays 0 and cells stay 36. Since all sizes are 36 over powers of two and
        // limits are multiples of the size, finer grids nest inside coarser ones. drawArea needs a
        // positive size.
        float drawToRender = distX > distY ? distY : distX;

        float cellDim = drawToRender/3;

        int superCellIndex = 0;



        while(cellDim < 36/Math.pow(2.0, superCellIndex)) {
            superCellIndex++;
        }

        cellDim = 36/(float)Math.pow(2.0, superCellIndex);


        // Two extra cells per axis cover the snapping of the corner down to a cell edge and the
        // partial cell at the far side.
        int nrYCell = (int)(distY / cellDim) + 2;
        int nrXCell = (int)(distX / cellDim) + 2;

        int nrCell = nrYCell*nrXCell;




        RLLogger.d(TAG, "CELLD: " + cellDim + " " + nrYCell + " " + nrXCell);

        float top = drawArea.top;
        float left = drawArea.left;

        // The int cast truncates toward zero, so negative edges are first moved a cell further
        // out. Top -20 with cellDim 9 becomes -29, truncates to -3 and gives -27, which lies above
        // -20; without the shift it would give -18 and miss a strip. A positive top of 20 gives
        // 18.
        if(top < 0) {
            top = top - cellDim;
        }

        if(left < 0) {
            left = left - cellDim;
        }


        float upLimit = (int)(top/cellDim)*cellDim;
        float leftLimit = (int)(left/cellDim)*cellDim;

        float lowerLimit = nrYCell*cellDim + upLimit;
        float rightLimit = nrXCell*cellDim + leftLimit;

        RectF coveredArea = new RectF(
                leftLimit,
                upLimit,
                rightLimit,
                lowerLimit
        );

        RLLogger.d(TAG, "CELLD: " + drawArea.top + " " + upLimit + " " + lowerLimit + " " + drawArea.bottom + " " + drawArea.left + " " + leftLimit + " " + rightLimit + " " + drawArea.right);



        PlaceSearchData[] cellArray = new PlaceSearchData[nrCell];

        for(int j=0;j<nrCell;j++) {
            cellArray[j] = null;
        }


        //keep the most popular place of each cell
        for (PlaceSearchData pl : placeList) {

            float yVal = (float) -pl.latitude;

            // RectF.contains is half-open (left <= x < right, top <= y < bottom), which keeps cx
            // below nrXCell and cy below nrYCell, so idx stays inside cellArray.
            if (!coveredArea.contains((float)pl.longitude, yVal)) continue;

            // Both offsets are non-negative after the contains test; yVal -10 with upLimit -27 and
            // cellDim 9 gives 17/9 and row 1.
            int cy = (int) (Math.abs(yVal - upLimit) / cellDim);
            int cx = (int) (Math.abs((pl.longitude - leftLimit)) / cellDim);

            int idx = cy*nrXCell + cx;

            SearchData sData = cellArray[idx];

            // The first place in a cell is taken, and a later one replaces it only with strictly
            // higher popularity, so ties keep the earlier place in list order.
            if(sData == null) {
                cellArray[idx] = pl;
            } else {
                if(sData.popularity < pl.popularity) {
                    cellArray[idx] = pl;
                }
            }

        }

        double minX = coveredArea.right;
        double maxX = coveredArea.left;
        double minY = coveredArea.top;
        double maxY = coveredArea.bottom;

        synchronized (renderPlaces) {
            // Cleared and refilled under the lock so getPlace never sees a half-built list.
            renderPlaces.clear();


            //Create PlaceList
            PlaceSearchData pl = null;
            for (int j = 0; j < nrCell; j++) {
                pl = cellArray[j];

                if (pl == null) continue;


                renderPlaces.add(pl);

                pl.setUsed();

                if (minX > pl.longitude) minX = (float) pl.longitude;
                if (maxX < pl.longitude) maxX = pl.longitude;

                if (minY < -pl.latitude) minY = -pl.latitude;
                if (maxY > -pl.latitude) maxY = -pl.latitude;

            }

            // The forced place is appended after the grid selection; if it also won its cell it
            // appears twice in the list.
            forcedRenderPlace = PlacesDataHolder.getInstance().getForcedRenderPlace();

            if(forcedRenderPlace != null) {
                pl = forcedRenderPlace;
                renderPlaces.add(pl);
            }

            // The sorted order sets the marker size tiers in drawPlaces, the label sizes below,
            // and the order in which getPlace tests hits.
            Collections.sort(renderPlaces, SearchData.getPopularityComparator());
        }

        float diff = distX > distY ? distX : distY;

        float[] results = new float[1];


        Location.distanceBetween(centerY, centerX, diff/2 + centerY, centerX, results);

        Long radius = (long)results[0];

        // Posted to the main looper on every frame; -centerY turns the map y back into latitude.
        // drawArea is captured by reference, so its width and height are read when the runnable
        // runs on the main thread.
        if(listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.requestPlacesFromLocation(centerX, -centerY, drawArea.width(), drawArea.height());
                }
            });
        }


        // Drawn under the lock; this call also sets clickSize and drawPlacesText, which the label
        // step right after depends on.
        synchronized (renderPlaces) {
            if (renderPlaces.size() > 0) {
                float[] color = {1.0f, 0.0f, 0.0f, 1.0f};

                drawPlaces(drawArea, renderPlaces, color, flipCoordinateSystem);
            }
        }

        //Render PlaceText
        if(glView != null && doDrawText && drawPlacesText) {
            List<Text> tl = new ArrayList<>();

            if(renderPlaces.size() > 0) {
                Vector<RenderData> renderData = new Vector<RenderData>();

                float height = 12.0f;

                for (int j = 0; j < renderPlaces.size(); j++) {

                    if(j < 5) {
                        height = 12.0f;
                    } else if (j<10) {
                        height = 9.0f;
                    } else {
                        height = 6.0f;
                    }
                    Pair<Text,RectF> ret = createPlaceText(renderPlaces.get(j), height, 1.0f, drawArea);

                    textManager.addText(ret.first);
                }
            }
        }

        //Draw the texts
        if(glView != null && doDrawText) {

            // Rebuilt after the new labels are added, then drawn with the frame's projection,
            // including the optional flip, so the text lines up with the map.
            textManager.rebuild();

            textManager.draw(projectionMatrix);

        }



        // Submits the queued GL commands of the frame.
        GLES20.glFlush();
        GLESUtils.checkGLError("glFlush");
    }
}

package com.norvator.countriesbeen;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the map as a globe: GLBaseMapRenderer renders the visible part of the map into a texture
 * (a frame buffer), and Globe wraps that texture around a sphere of radius 1 seen from a camera.
 * Map coordinates are x = longitude, y = -latitude; Globe's own latitude is the map y, so
 * picking with Globe gives map points directly. position is the map point in the view centre,
 * distance the camera's height above the surface in globe radii.
 * GL calls run on the GL thread, getPosition/setPosition also on AnimationThread, the rest on the
 * UI thread; position and distance are guarded by this, the globe's matrices by the globe.
 */
public class GLGlobeRenderer implements GLSurfaceView.Renderer {

    static final String TAG = "PB-GLGlobeRenderer";

    private static final double DEFAULT_DISTANCE = 2.0;
    private static final double MIN_DISTANCE = 0.005;
    private static final double MAX_DISTANCE = 3.0;
    private static final double PLACE_DISTANCE = 0.2;
    private static final float MAX_Y = 85.0f;         // the camera stays off the poles
    private static final float HALF_FOV = 22.5f;      // degrees, across the shorter view side
    private static final float DRAG_MOMENTUM = 0.15f;

    private final boolean blueOcean;
    private final GLMapSurfaceView glView;
    private final GLBaseMapRenderer mapRenderer;
    private final Globe globe = new Globe(1.0f, 91, 181);
    private final int texWidth, texHeight;
    private final float[] projection = new float[16];

    private int width = 0, height = 0;
    private int frameBuffer = 0, texture = 0;
    private volatile boolean ready = false, mapDirty = true;
    private boolean firstFrame = true;
    private RectF renderedArea = null;

    private PointF position = new PointF(0, 0);
    private double distance = DEFAULT_DISTANCE;
    private RectF boundingBox = new RectF(-180, -90, 180, 90);

    public GLGlobeRenderer(boolean blueOcean, GLMapSurfaceView glView, Point textureSize) {
        this.blueOcean = blueOcean;
        this.glView = glView;
        texWidth = textureSize.x;
        texHeight = textureSize.y;
        mapRenderer = new GLBaseMapRenderer(glView, texWidth, texHeight);
    }

    public void setListener(GLBaseMapRenderer.GLBaseMapRendererListener listener) {
        mapRenderer.listener = listener;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mapRenderer.init();
        globe.initRendering();

        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        texture = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, texWidth, texHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glGenFramebuffers(1, ids, 0);
        frameBuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            RLLogger.e(TAG, "map frame buffer incomplete");
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLESUtils.checkGLError("onSurfaceCreated");

        globe.setTexture(texture);
        mapDirty = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        mapRenderer.setRenderSize(width, height);

        // The shorter side always sees 2 * HALF_FOV degrees.
        float aspect = (float) width / height;
        float fovY = aspect >= 1.0f ? 2 * HALF_FOV
                : (float) Math.toDegrees(2 * Math.atan(Math.tan(Math.toRadians(HALF_FOV)) / aspect));
        synchronized (globe) {
            Matrix.perspectiveM(projection, 0, fovY, aspect, 0.001f, 10.0f);
            globe.setProjectionMatrix(projection);
        }
        mapDirty = true;
        ready = true;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        RectF area;
        synchronized (globe) {
            setCamera();
            area = getVisibleArea();
        }
        if (mapDirty || !area.equals(renderedArea)) {
            mapDirty = false;
            renderedArea = area;
            drawMapToTexture(area);
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        synchronized (globe) {
            globe.draw(area, false, false);
        }
        synchronized (this) {
            boundingBox = new RectF(area);
        }

        if (firstFrame) {
            firstFrame = false;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    glView.firstRenderingStarted();
                }
            });
        }
    }

    /**
     * Renders area into the texture. An area running past the date line is drawn in two parts
     * side by side, the wider one last, so that its places are the ones getPlace finds.
     */
    private void drawMapToTexture(RectF area) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glViewport(0, 0, texWidth, texHeight);
        if (blueOcean) {
            GLES20.glClearColor(SubUnit.oceanColor[0], SubUnit.oceanColor[1], SubUnit.oceanColor[2], SubUnit.oceanColor[3]);
        } else {
            GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        float areaScale = area.width() * area.height() / (360 * 180.0f);
        if (area.right > 180) {
            int split = Math.round((180 - area.left) / area.width() * texWidth);
            RectF west = new RectF(area.left, area.top, 180, area.bottom);
            RectF east = new RectF(-180, area.top, area.right - 360, area.bottom);
            if (west.width() > east.width()) {
                drawMapPart(east, split, texWidth - split, areaScale);
                drawMapPart(west, 0, split, areaScale);
            } else {
                drawMapPart(west, 0, split, areaScale);
                drawMapPart(east, split, texWidth - split, areaScale);
            }
        } else {
            drawMapPart(area, 0, texWidth, areaScale);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void drawMapPart(RectF part, int x, int w, float areaScale) {
        if (w <= 0) return;
        GLES20.glViewport(x, 0, w, texHeight);
        mapRenderer.drawMap(part, false, true, areaScale, true);
    }

    /** Needs the globe's lock. */
    private void setCamera() {
        PointF pos;
        double dist;
        synchronized (this) {
            pos = position;
            dist = distance;
        }
        // Globe.setCameraPosition puts the camera over (first, second) = (longitude, map y), in
        // radians, at that distance from the centre.
        globe.setCameraPosition((float) Math.toRadians(pos.x), (float) Math.toRadians(pos.y), (float) (1 + dist));
    }

    /** The visible map area, with right > left even across the date line. Needs the globe's lock. */
    private RectF getVisibleArea() {
        RectF area = globe.getVisibleArea();
        if (area.right <= area.left) {
            area.right += 360;
        }
        area.top = Math.max(area.top, -90);
        area.bottom = Math.min(area.bottom, 90);
        return area;
    }

    /** The map point under screen pixel (x, y), or null when it misses the globe. */
    private float[] screenToMap(float x, float y) {
        if (!ready) return null;
        float[] mapPt = new float[2];
        synchronized (globe) {
            setCamera();
            if (!globe.intersect(new float[]{x, y}, new float[]{width, height}, mapPt)) {
                return null;
            }
        }
        return mapPt;
    }

    /** Degrees of arc per screen pixel in the view centre. */
    private double degreesPerPixel() {
        int side = Math.min(width, height);
        if (side <= 0) side = 1000;
        return Math.toDegrees(getDistance() * 2 * Math.tan(Math.toRadians(HALF_FOV)) / side);
    }

    private static double clampDistance(double d) {
        return Math.max(MIN_DISTANCE, Math.min(MAX_DISTANCE, d));
    }

    /** Jumps when not animated or before the surface exists, otherwise returns the flight. */
    private MapAnimation moveTo(PointF target, double dist, boolean animated) {
        PointF to = new PointF(target.x, Math.max(-MAX_Y, Math.min(MAX_Y, target.y)));
        dist = clampDistance(dist);
        if (!animated || !ready) {
            setPosition(to, dist);
            return null;
        }
        return new MapAnimation(getPosition(), getDistance(), to, dist, MapAnimation.DEFAULT_FRAMES);
    }

    public void drawMapToBuffer() {
        mapDirty = true;
    }

    public boolean isReady() {
        return ready;
    }

    public synchronized double getDistance() {
        return distance;
    }

    public synchronized void setDistance(double distance) {
        this.distance = clampDistance(distance);
    }

    /** A copy, equal to the point last set. */
    public synchronized PointF getPosition() {
        return new PointF(position.x, position.y);
    }

    public void setPosition(PointF pos) {
        setPosition(pos, getDistance());
    }

    /** Longitude wraps into [-180, 180], map y stops at ±MAX_Y. */
    public synchronized void setPosition(PointF pos, double distance) {
        if (pos == null) return;
        float x = pos.x;
        if (x < -180) x += 360;
        else if (x > 180) x -= 360;
        position = new PointF(x, Math.max(-MAX_Y, Math.min(MAX_Y, pos.y)));
        this.distance = clampDistance(distance);
    }

    /** The map area seen in the last frame. */
    public synchronized RectF getBoundingBox() {
        return new RectF(boundingBox);
    }

    public synchronized void setBoundingBox(RectF boundingBox) {
        if (boundingBox != null) this.boundingBox = new RectF(boundingBox);
    }

    public void highlightCountry(int countryIdx, int subUnitIdx) {
        mapRenderer.highlightCountry(countryIdx, subUnitIdx);
        mapDirty = true;
    }

    public boolean isZoomedIn() {
        return getDistance() < DEFAULT_DISTANCE * 0.9;
    }

    /** Moves the map with a drag from (x0, y0) to (x, y) in pixels; the drag then runs on a bit. */
    public MapAnimation applyTranslation(float x0, float y0, float x, float y) {
        double dpp = degreesPerPixel();
        synchronized (this) {
            double cos = Math.max(0.2, Math.cos(Math.toRadians(position.y)));
            float dx = (float) (-(x - x0) * dpp / cos);
            float dy = (float) (-(y - y0) * dpp);
            setPosition(new PointF(position.x + dx, position.y + dy), distance);
            return new DragAnimation(position, new PointF(dx * DRAG_MOMENTUM, dy * DRAG_MOMENTUM), distance);
        }
    }

    /**
     * Pinch zoom. scale multiplies the distance; the point under the previous focus (x0, y0, as a
     * share of the view size from its centre) stays put and the map follows the focus moving by
     * (dx, dy) view widths.
     */
    public MapAnimation zoom(float x0, float y0, float dx, float dy, float scale) {
        double dpp = degreesPerPixel();
        synchronized (this) {
            double newDistance = clampDistance(distance * scale);
            double toFocus = 1 - newDistance / distance;
            double cos = Math.max(0.2, Math.cos(Math.toRadians(position.y)));
            float x = (float) (position.x + (x0 * width * toFocus - dx * width) * dpp / cos);
            float y = (float) (position.y + (y0 * height * toFocus - dy * width) * dpp);
            setPosition(new PointF(x, y), newDistance);
        }
        return null;
    }

    /** Flies to the map point under pixel (x, y), or stays over the centre if it misses the globe. */
    public MapAnimation gotoMapState(float x, float y, double distance) {
        float[] mapPt = screenToMap(x, y);
        PointF target = mapPt == null ? getPosition() : new PointF(mapPt[0], mapPt[1]);
        return moveTo(target, distance, true);
    }

    public MapAnimation resetScale(float x, float y) {
        return gotoMapState(x, y, DEFAULT_DISTANCE);
    }

    public MapAnimation resetView() {
        mapRenderer.resetView();
        return moveTo(new PointF(0, 0), DEFAULT_DISTANCE, true);
    }

    /** Centres the largest bounding box of the sub unit, filling about 5/6 of the shorter side. */
    public MapAnimation focusOnSubUnit(int countryIdx, int subUnitIdx, boolean toggle, boolean animated) {
        Country[] countries = PlacesBeenApp.getInstance().getCountries();
        if (countryIdx < 0 || subUnitIdx < 0 || countryIdx >= countries.length) return null;
        SubUnit subUnit = countries[countryIdx].getSubUnit(subUnitIdx);
        if (subUnit == null || subUnit.boundingBoxes.isEmpty()) return null;

        RectF box = subUnit.boundingBoxes.elementAt(0);
        for (RectF b : subUnit.boundingBoxes) {
            if (b.width() * b.height() > box.width() * box.height()) box = b;
        }
        double extent = 1.2 * Math.max(box.width() * Math.cos(Math.toRadians(box.centerY())), box.height());
        double dist = Math.toRadians(extent) / (2 * Math.tan(Math.toRadians(HALF_FOV)));
        return moveTo(new PointF(box.centerX(), box.centerY()), Math.min(dist, DEFAULT_DISTANCE), animated);
    }

    public MapAnimation focusOnPlace(PlaceSearchData place, boolean animated) {
        if (place == null) return null;
        return moveTo(new PointF((float) place.longitude, (float) -place.latitude),
                Math.min(getDistance(), PLACE_DISTANCE), animated);
    }

    /** A null place (or one of another kind) leaves the map as it is. */
    public MapAnimation setFocusOnPlace(SearchData place, boolean immediately) {
        if (place instanceof PlaceSearchData) {
            return focusOnPlace((PlaceSearchData) place, !immediately);
        } else if (place instanceof SubUnitSearchData) {
            return focusOnSubUnit(place.getCountryIdx(), place.getSubUnitIdx(), false, !immediately);
        }
        return null;
    }

    /** The place marker under pixel (x, y), or null. */
    public PlaceSearchData getPlace(float x, float y) {
        float[] mapPt = screenToMap(x, y);
        return mapPt == null ? null : mapRenderer.getPlace(mapPt[0], mapPt[1]);
    }

    /** (country, sub unit) under pixel (x, y) as drawn; (-1, -1) for the ocean or off the globe. */
    public Pair<Integer, Integer> getSubUnit(float x, float y) {
        float[] mapPt = screenToMap(x, y);
        if (mapPt == null) return new Pair<>(-1, -1);
        return MapDataHelper.getSubUnitLatLon(mapPt[1], mapPt[0], true, false);
    }
}

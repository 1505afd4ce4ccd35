/*
 * Rendering needs a fixed order: construct, then call createMap any number of times, then release.
 * The first createMap runs setUp, which creates the EGL display, context and pbuffer and makes
 * them current. Later calls reuse them for as long as mapRenderer is set. EGL makes a context
 * current only on the thread that called eglMakeCurrent, so every createMap should run on the
 * thread that first set it up. After release, the next createMap builds everything again.
 */
package com.norvator.countriesbeen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.DisplayMetrics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * Renders the map into a bitmap on the calling thread, through an off-screen EGL14 pbuffer of its
 * own and a GLBaseMapRenderer without a view (so no labels). The image is 2:1, as wide as the
 * longer display side, or the renderer's default 2048 x 1024 when defaultSize is set.
 */
public class MapImageCreator {

    static final String TAG = "PB-MapImageCreator";

    private final boolean blueOcean;
    private final int width, height;

    private EGLDisplay display = null;
    private EGLContext context = null;
    private EGLSurface surface = null;
    private GLBaseMapRenderer mapRenderer = null;

    public MapImageCreator(Context ctx, boolean blueOcean, boolean defaultSize) {
        this.blueOcean = blueOcean;
        int w = 2048;
        if (!defaultSize) {
            DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
            // Takes the longer side, at least 2, and clears the lowest bit so that the width is
            // even and height = width / 2 is exact; e.g. 1081 x 2340 gives 2340 x 1170, and 1081 x
            // 1081 gives 1080 x 540.
            w = Math.max(Math.max(metrics.widthPixels, metrics.heightPixels), 2) & ~1;
        }
        width = w;
        height = w / 2;
    }

    private boolean setUp() {
        // Once a renderer exists the context is already current, so later bitmaps skip all EGL
        // setup.
        if (mapRenderer != null) return true;
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The single array receives the EGL major version at index 0 and the minor version at
        // index 1.
        if (display == null || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            RLLogger.e(TAG, "eglInitialize failed");
            return false;
        }
        // Eight bits per channel with alpha matches the GL_RGBA / GL_UNSIGNED_BYTE read-back
        // below, which gives exactly four bytes per pixel.
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one matching config; a count of 0 means no config has an ES2 pbuffer of
        // this format.
        if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] < 1) {
            RLLogger.e(TAG, "eglChooseConfig failed");
            return false;
        }
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        // On any failure mapRenderer stays null, so the next createMap tries setup again.
        if (context == null || surface == null || !EGL14.eglMakeCurrent(display, surface, surface, context)) {
            RLLogger.e(TAG, "EGL context or surface failed");
            return false;
        }
        mapRenderer = new GLBaseMapRenderer(null, width, height);
        mapRenderer.init();
        mapRenderer.setRenderSize(width, height);
        return true;
    }

    /**
     * countryIndex -1 draws the whole world. A country is centred on its largest
     * bounding box, widened to the image's 2:1 shape. The bitmap is blank when EGL fails.
     */
    public Bitmap createMap(int countryIndex) {
        // The bitmap is made first so that a failed setup still returns an image of the right
        // size.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (!setUp()) return bitmap;

        RectF area = new RectF(-180, -90, 180, 90);
        Country[] countries = PlacesBeenApp.getInstance().getCountries();
        // Bounds and null checks fall back to the whole-world area for -1, for an out-of-range
        // index, or for a country without outline boxes.
        if (countryIndex >= 0 && countryIndex < countries.length && countries[countryIndex].getSubUnit(0) != null
                && !countries[countryIndex].getSubUnit(0).boundingBoxes.isEmpty()) {
            RectF box = countries[countryIndex].getSubUnit(0).boundingBoxes.elementAt(0);
            for (RectF b : countries[countryIndex].getSubUnit(0).boundingBoxes) {
                if (b.width() * b.height() > box.width() * box.height()) box = b;
            }
            // h is half the area's width and also its full height, so the area is 2:1 with 20%
            // margin; e.g. a box 40 wide and 10 high gives h = max(10, 20) * 1.2 = 24, an area 48
            // by 24 around the box centre.
            float h = Math.max(box.height(), box.width() / 2) * 1.2f;
            area.set(box.centerX() - h, box.centerY() - h / 2, box.centerX() + h, box.centerY() + h / 2);
        }

        GLES20.glViewport(0, 0, width, height);
        if (blueOcean) {
            GLES20.glClearColor(SubUnit.oceanColor[0], SubUnit.oceanColor[1], SubUnit.oceanColor[2], SubUnit.oceanColor[3]);
        } else {
            GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Mirrored on Y, so the rows glReadPixels returns bottom-up come out top row first.
        mapRenderer.drawMap(area, true, true, area.width() * area.height() / (360 * 180.0f), false);
        // Makes all drawing complete before the pixels are read back.
        GLES20.glFinish();

        // glReadPixels needs a direct buffer; native order lets the ints be read without swapping
        // bytes per read.
        IntBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        int[] argb = new int[width * height];
        pixels.position(0);
        pixels.get(argb);
        ByteOrder order = ByteOrder.nativeOrder();
        // GL writes R, G, B, A bytes in memory order. On a little-endian device an int read shows
        // them reversed, so reverseBytes restores RGBA, and the rotate turns it into Android's
        // ARGB; e.g. RGBA 0x11223344 becomes 0x44112233.
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            if (order == ByteOrder.LITTLE_ENDIAN) p = Integer.reverseBytes(p);
            // p is now RGBA from the high byte down
            argb[i] = (p >>> 8) | (p << 24);
        }
        bitmap.setPixels(argb, 0, width, 0, 0, width, height);
        return bitmap;
    }

    public void release() {
        // Does nothing if the object was never set up or was already released, so repeated calls
        // are harmless. The context is unbound before its surface and context are destroyed.
        if (display == null) return;
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (surface != null) EGL14.eglDestroySurface(display, surface);
        if (context != null) EGL14.eglDestroyContext(display, context);
        display = null;
        context = null;
        surface = null;
        mapRenderer = null;
    }
}

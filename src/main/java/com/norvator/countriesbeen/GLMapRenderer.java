package com.norvator.countriesbeen;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer callbacks run on the GL thread. Translation and scale are only read or written inside
 * synchronized (this) blocks, so the focus and reset calls share one lock with drawing.
 */
public class GLMapRenderer implements GLSurfaceView.Renderer
{
	// The country index wanted for focus.
	// As the surface may not be ready yet, the countryindex
	// will be saved and used when the GLSurface is ready / onSurfaceChanged is called
	private int wantedFocusCountryIdx = -1, wantedFocusSubUnitIdx = -1;
	private boolean wantedAnimate = false, surfaceReady = false;
	private static String ANALYTICS_CATEGORY = "GLMapRenderer";

	// Original width and height of viewport
	private int wWidth, wHeight;
	private float viewportScale;
	
	// Default width and height of the map texture
	private int mapTextureWidth = 2048, mapTextureHeight = 1024;
	boolean blueOcean = true;
	// Holds the current translation vector
	private PointF translation;
	private PointF targetTranslation, deltaTranslation;

	private float visibleAreaScale = 1.0f;
	private boolean firstDraw = true;
	private long lastDrawTime=0;
	// Holds the current scale
	private double scale = 1.0, targetScale = 1.0;
	GLBaseMapRenderer mapRenderer;
	private RectF boundingBox, oldVisibleArea;// Bounds of the map and the previously visible area
	PointF center, size;
	Vector<ViewInfo> viewInfoVector;// Array of view info objects containing the view port coordinates and corresponding ortho ones
	static final String TAG = "PB-GLMapRenderer";
	private GLMapSurfaceView glView;

	public GLMapRenderer(boolean blueOcean, GLMapSurfaceView glv, Point dims)
	{
		super();
		translation = new PointF();
		translation.set(0, 0);
		glView = glv;// Save glSurfaceView instance
		firstDraw = true;
		// The longer side always becomes the texture width, so 720x1280 and 1280x720 both give
		// 1280x720.
		if (dims.x > dims.y) {
			mapTextureWidth = dims.x;
			mapTextureHeight = dims.y;
		} else {
			mapTextureWidth = dims.y;
			mapTextureHeight = dims.x;
		}
		targetTranslation = new PointF();
		targetTranslation.set(0, 0);
		deltaTranslation = new PointF();
		deltaTranslation.set(0, 0);
		viewInfoVector = new Vector<ViewInfo>();
		center = new PointF();
		size = new PointF();
		surfaceReady = false;
		this.blueOcean = blueOcean;
		boundingBox = new RectF();
		// RectF has top < bottom, so latitude -90 is top and 90 is bottom. The box centre is
		// (0,0), which makes translation equal to the absolute centre of the view.
		boundingBox.set(-180, -90, 180, 90);
		oldVisibleArea = new RectF();
		oldVisibleArea.set(boundingBox);
		mapRenderer =new GLBaseMapRenderer(glv, mapTextureWidth, mapTextureHeight);
	}

	// Calculates the coordinates of the ortho area using translation/scale

	private void calculateViewBB()
	{
		RectF visibleArea;
		visibleArea = new RectF();
		center.set(boundingBox.left+(boundingBox.width()/2.0f),
				boundingBox.top+(boundingBox.height()/2.0f));
		synchronized (this) {
			center.x += translation.x;
			center.y += translation.y;
			// Width is scaled by half the aspect ratio. On a 1920x960 surface (viewportScale 2) at
			// scale 1 this gives 360x180, so visibleAreaScale is 1.0.
			size.set((float) (boundingBox.width()*(viewportScale/2)*scale),
				(float) (boundingBox.height()*scale));
		}
		visibleAreaScale = (size.x*size.y)/(360*180.0f);
		// Wrap the center around the date line
		synchronized (this) {
			// Only longitude wraps. A centre of -200 becomes 160, and translation.x is rewritten
			// to 160 so the next frame starts from the wrapped position.
			if (center.x < -180) {
				// Left edge
				center.x = center.x + 180 + 180;// Ok, so 360 isn't the most readable thing in the world, but we're hard coded to 360 degrees of longitude
				// Now that we know hor much we want to translate (using center), this will give us a translation vector we can use to match
				translation.x = center.x- (boundingBox.left + (boundingBox.width()/2.0f));
			} else if (center.x > 180) {
				// Right edge
				center.x = center.x - 180 + (-180);
				// Now that we know hor much we want to translate (using center), this will give us a translation vector we can use to match
				translation.x = center.x- (boundingBox.left + (boundingBox.width()/2.0f));
			}
		}
		visibleArea.left = center.x-(size.x/2);
		visibleArea.right = center.x+(size.x/2);
		visibleArea.bottom = center.y+(size.y/2);
		visibleArea.top = center.y-(size.y/2);
		PointF translationOffset = new PointF();
		translationOffset.x = 0;
		// Latitude is clamped instead of wrapped. The shift is written back to translation so the
		// view cannot drift past a pole.
		if (visibleArea.top < boundingBox.top) {
			// Scrolling the the bottom of the page
			translationOffset.y = boundingBox.top-visibleArea.top;
			visibleArea.top = boundingBox.top;
			visibleArea.bottom += translationOffset.y;
		} else if (visibleArea.bottom > boundingBox.bottom) {
			// Scrolling at the top of the page
			translationOffset.y = boundingBox.bottom-visibleArea.bottom;
			visibleArea.bottom = boundingBox.bottom;
			visibleArea.top += translationOffset.y;
		}
		synchronized (this) {
			translation.y += translationOffset.y;// Only the vertical one is used as we use the dateline
		}
		viewInfoVector = calculateViewInfo(visibleArea, wWidth, wHeight, scale);
	}

	private class ViewInfo
	{
		RectF orthoPort;
		RectF viewPort;
	}
	
	// Calculate the view infos, splitting the ortho port in two where it crosses the date line
	private Vector<ViewInfo> calculateViewInfo(RectF orthoPort, int screenWidth,
			int screenHeight, double scaleVec)
	{
		// The part of the ortho port that lies beyond the left edge
		float leftOverflow = 0, rightOverflow = 0;
		float projectedWidth = 0;
		float viewPortLeft;
		projectedWidth = (float) (((float) (screenWidth)/(float) (screenHeight))*((float) (screenWidth) / 2.0)*
			scaleVec);
		// Determine if we overflow to the right or left and calculate the corresponding view port
		// left/right coordinates
		boolean draw2 = false;
		RectF orthoPort1=new RectF();
		orthoPort1.left=orthoPort.left;
		orthoPort1.right=orthoPort.right;
		orthoPort1.bottom=orthoPort.bottom;
		orthoPort1.top=orthoPort.top;
		// orthoPort is changed in place. viewPortLeft must be read from orthoPort.width() before
		// left is reset. For -200..160, leftOverflow is 20 and the split falls at 20/360 of the
		// screen width.
		if (orthoPort.left < boundingBox.left)
		{
			// Scrolling to the left beyond the date line
			leftOverflow = (boundingBox.left - orthoPort.left);
			rightOverflow = 0;
			viewPortLeft = leftOverflow/orthoPort.width();
			orthoPort.left = boundingBox.left;
			orthoPort1.right=boundingBox.right;
			// The second port is the strip wrapped from the right end of the map, drawn in the
			// left part of the screen.
			orthoPort1.left=boundingBox.right-leftOverflow;
			draw2 = true;
		}
		else if (orthoPort.right > boundingBox.right)
		{
			// Scrolling to the right beyond the date line
			leftOverflow = 0;
			// rightOverflow is negative here, and viewPortLeft is the share of the screen left of
			// the date line, read from orthoPort.width() before right is reset.
			rightOverflow = (boundingBox.right - orthoPort.right);
			viewPortLeft = 1+(rightOverflow/orthoPort.width());
			orthoPort.right = boundingBox.right;
			orthoPort1.left=boundingBox.left;
			orthoPort1.right=boundingBox.left-rightOverflow;
			draw2 = true;
		}
		else
		{
			// Not scrolling beyond the left edge
			leftOverflow = 0;
			rightOverflow = 0;
			viewPortLeft = 0;
			draw2 = false;
		}
		//
		// Put the info in structs we can use to draw
		// viewInfoVector houses the view port and ortho port of each view
		Vector<ViewInfo> viewInfoVector = new Vector<ViewInfo>();
		ViewInfo newViewInfo = new ViewInfo();
		newViewInfo.orthoPort = orthoPort;
		newViewInfo.viewPort = new RectF();
		newViewInfo.viewPort.bottom = 0;
		// top holds the screen height because onDrawFrame passes it as glViewport's height, with
		// bottom as y.
		newViewInfo.viewPort.top = screenHeight;
		newViewInfo.viewPort.left = 0;
		newViewInfo.viewPort.right = screenWidth;
		// This will ideally be the right hand side of the ortho port
		ViewInfo newViewInfo1 = new ViewInfo();
		newViewInfo1.orthoPort = orthoPort1;
		newViewInfo1.viewPort = new RectF();
		newViewInfo1.viewPort.bottom = 0;
		newViewInfo1.viewPort.top = screenHeight;
		newViewInfo1.viewPort.left = 0;
		newViewInfo1.viewPort.right = screenWidth;
		// Now figure out the left/right coordinates of the view port(s)
		if (leftOverflow > 0)
		{
			newViewInfo.viewPort.left = viewPortLeft*screenWidth;
			newViewInfo.viewPort.right = screenWidth;
			newViewInfo1.viewPort.left = 0;
			newViewInfo1.viewPort.right = newViewInfo.viewPort.left;
		}
		else if (rightOverflow < 0)
		{
			newViewInfo.viewPort.left = 0;
			// Example: an ortho port of 360 degrees with a rightOverflow of -60 puts the split at
			// 300/360 of the screen width.
			newViewInfo.viewPort.right = viewPortLeft*screenWidth;
			newViewInfo1.viewPort.right = screenWidth;
			newViewInfo1.viewPort.left = newViewInfo.viewPort.right;
		}
		else
		{
			// No overflow?
			newViewInfo.viewPort.left = 0;
			newViewInfo.viewPort.right = screenWidth;
		}
		viewInfoVector.addElement(newViewInfo);
		if (draw2 == true)
			viewInfoVector.addElement(newViewInfo1);
		return viewInfoVector;
	}
	private PointF getSubUnitCenter(SubUnit subUnit) {

		int indexLargest = 0;
		float area = 0, extent = 0;
		RectF bbox = null;
		// Expects at least one bounding box, otherwise elementAt(0) throws. On equal areas the
		// first box wins, because the test is strict.
		for (int i=0; i<subUnit.boundingBoxes.size(); i++) {
			extent = subUnit.boundingBoxes.elementAt(i).width()*subUnit.boundingBoxes.elementAt(i).height();
			if (extent > area) {
				area = extent;
				indexLargest = i;
			}
		}
		bbox = subUnit.boundingBoxes.elementAt(indexLargest);
		PointF point = new PointF();
		point.set(bbox.centerX(), bbox.centerY());
		return point;
	}

	private float getTargetScale(SubUnit subUnit) {
		int indexLargest = 0;
		float area = 0, extent = 0;
		RectF bbox = null;
		for (int i=0; i<subUnit.boundingBoxes.size(); i++) {
			extent = subUnit.boundingBoxes.elementAt(i).width()*subUnit.boundingBoxes.elementAt(i).height();
			if (extent > area) {
				area = extent;
				indexLargest = i;
			}
		}
		bbox = subUnit.boundingBoxes.elementAt(indexLargest);
		synchronized (this) {
			// Skew ratios just to give us roughly the right number
			float hRatio = 1.20f*bbox.height()/boundingBox.height();
			float wRatio = 1.20f*bbox.width()/boundingBox.width();
			float ratio = (hRatio > wRatio) ? hRatio : wRatio;
			// Undoes the viewportScale/2 applied to width in calculateViewBB. The cap at 1.0 stops
			// a focus from zooming out past the whole map.
			ratio *= (2.0f/viewportScale);
			if (ratio > 1.0f)
				ratio = 1.0f;
			return ratio;
		}
	}

	public void drawSubUnits(boolean draw)
	{
		mapRenderer.drawSubUnits(draw);
	}

	public MapAnimation focusOnSubUnit(int countryIndex, int subUnitIndex, boolean toggle, boolean animated) {
		PointF targetTranslation = new PointF();
		targetTranslation.set(boundingBox.left+(boundingBox.width()/2.0f),
				boundingBox.top+(boundingBox.height()/2.0f));
		PointF subUnitCenter = null;
		float scaleFactor = 1.0f;// Adjusted for the size of the subunit we are focusing on
		SubUnit subUnit = null;
		Country countries[] = PlacesBeenApp.getInstance().getCountries();
		// Say that the center country is exclusively visible if we are scrolling to its
		// center (as we're easing in/off so it might not be the scaleFactor)
		mapRenderer.setExclusiveHighlight(countryIndex, toggle);
		// A focus is applied only when both indices are non-negative. The highlight above is set
		// either way.
		if ((countryIndex > -1) && (subUnitIndex > -1)) {
			subUnit = (countries[countryIndex]).getSubUnit(subUnitIndex);
			if (subUnit != null) {
				subUnitCenter = getSubUnitCenter(subUnit);
				scaleFactor = getTargetScale(subUnit);
				synchronized (this) {
					scale = scaleFactor;
					// A new PointF replaces translation, so the old instance must not be kept
					// elsewhere.
					translation = new PointF();
					translation.x = subUnitCenter.x;
					translation.y = subUnitCenter.y;
				}
			}
		}
		// Always returns null.
		return null;
	}

	void highlightCountry(int countryIndex, int subUnitIndex) {
		mapRenderer.highlightCountry(countryIndex, subUnitIndex);
	}

	// Tells us if we can start rendering (if there's no surface we can't render into one)
	public boolean isReady() {
		return surfaceReady;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (blueOcean)
			GLES20.glClearColor(SubUnit.oceanColor[0], SubUnit.oceanColor[1], SubUnit.oceanColor[2], SubUnit.oceanColor[3]);
		else
			GLES20.glClearColor(1, 1, 1, 0f);
		// Cleared once before the loop, so both halves of a split view draw onto the same frame.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		calculateViewBB();
		// For each view in our vector
		for (int viewCounter = 0; viewCounter < viewInfoVector.size(); viewCounter++)
		{
			GLES20.glViewport((int) viewInfoVector.elementAt(viewCounter).viewPort.left,
					(int)viewInfoVector.elementAt(viewCounter).viewPort.bottom,
					((int)viewInfoVector.elementAt(viewCounter).viewPort.right-(int)viewInfoVector.elementAt(viewCounter).viewPort.left),
					(int) viewInfoVector.elementAt(viewCounter).viewPort.top);
			// Now use the ortho port RectF vector as a guide to where to draw the map
			mapRenderer.drawMap(viewInfoVector.elementAt(viewCounter).orthoPort, false, true, visibleAreaScale, false);
		}
	}


	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		wWidth = width;
		wHeight = height;
		GLES20.glViewport(0,0, width, height);
		// viewportScale must be set before the pending focus below, because getTargetScale divides
		// by it.
		viewportScale = ((float) wWidth)/wHeight;
		// Set before replaying the request, otherwise setFocusOnSubUnit would just store it again.
		// The lock keeps a request from the UI thread from being stored after this check.
		synchronized (this) {
			surfaceReady = true;
			// Now that we know that the surface is ready we can use the country index we were wanted to focus on
			if ((wantedFocusCountryIdx > -1) && (wantedFocusSubUnitIdx > -1)) {
				setFocusOnSubUnit(wantedFocusCountryIdx, wantedFocusSubUnitIdx, wantedAnimate);
				wantedFocusCountryIdx = -1;
				wantedFocusSubUnitIdx = -1;
			}
		}
		mapRenderer.setRenderSize(wWidth, wHeight);
	}
	@Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if (blueOcean)
			GLES20.glClearColor(SubUnit.oceanColor[0], SubUnit.oceanColor[1], SubUnit.oceanColor[2], SubUnit.oceanColor[3]);
		else
			GLES20.glClearColor(1, 1, 1, 0f);
		// The surface size is not known yet, so a 1:1 aspect is assumed until onSurfaceChanged.
		viewportScale=1.0f;
		mapRenderer.init();
		calculateViewBB();
	}

 	public MapAnimation resetView() {
		synchronized (this) {
			// Reset translation and scale
			translation.set(0.0f, 0.0f);
			scale = 1.0;
			targetScale = 1.0;
		}
		mapRenderer.resetView();
		return null;
	}

	public synchronized MapAnimation setFocusOnSubUnit(int countryIndex, int subUnitIndex, boolean animated)
	{
		if (surfaceReady == true) {
			return focusOnSubUnit(countryIndex, subUnitIndex, false, animated);
		} else {
			// Only the latest request is kept until the surface is ready. -1 marks that no request
			// is pending.
			wantedFocusCountryIdx = countryIndex;
			wantedFocusSubUnitIdx = subUnitIndex;
			wantedAnimate = animated;
			return null;
		}
	}
	public void setListener(GLBaseMapRenderer.GLBaseMapRendererListener listener)
	{
		mapRenderer.listener=listener;
	}
}

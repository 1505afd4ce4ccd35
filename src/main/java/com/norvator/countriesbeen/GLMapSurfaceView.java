/*
 * Shows a globe map drawn by GLGlobeRenderer and turns touch input into map changes. Taps, double
 * taps, drags and pinches go through two gesture detectors into renderer calls, and each call
 * returns a MapAnimation. A background AnimationThread plays that animation frame by frame and
 * asks for a redraw after each frame. Taps are resolved into a place, a country sub-unit or the
 * ocean and reported to a GLMapSurfaceViewListener. The pinch listener and the gesture listener
 * share the touch state, and the click paths expect setViewListener to have been called before
 * touches arrive.
 */
package com.norvator.countriesbeen;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.concurrent.Semaphore;

public class GLMapSurfaceView extends GLSurfaceView implements GLBaseMapRenderer.GLBaseMapRendererListener {
	static final String TAG = "PB-GLMapSurfaceView";
    /**
     * Category passed to sendEvent for the double-tap zoom analytics events.
     */
    private static String ANALYTICS_CATEGORY = "GLMapActivity Interaction";

    private GLGlobeRenderer renderer = null;
    /**
     * Holds the place given to setFocusOnPlace while the renderer is not ready, so
     * firstRenderingStarted can apply it later.
     */
    private SearchData postPonedPlace = null;
    /**
     * Starts true, so firstRenderingStarted calls setFocusOnPlace even when nothing was postponed,
     * passing a null place.
     */
    private boolean postPonedAnimation = true;
	/**
	 * Written by ScaleListener when a pinch begins and ends. GestureListener reads it so that taps
	 * and scrolls are ignored during a pinch.
	 */
	private TouchState state;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	PointF lastTouch;
    private AnimationThread animationThread;

    /**
     * Keys for first-use hint flags in the package-named preferences; a stored false means the
     * hint was already shown.
     */
    private static String FIRST_ADD_PREF = "first_add_pref";
    private static String FIRST_REMOVE_PREF = "first_remove_pref";
    private static String FIRST_ZOOM_PREF = "first_zoom_pref";
    private boolean firstAdd = true;
    private boolean firstRemove = true;
    private boolean firstZoom = true;
    private GLMapSurfaceViewListener viewListener = null;
    /**
     * When false, touch events skip both detectors and only notify the listener.
     */
    private boolean interactive = true;

	/**
	 * Both constructors do all their setup in createSurfaceView.
	 */
	public GLMapSurfaceView(Context context) {
		super(context);
		createSurfaceView(context);
	}

	public GLMapSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		createSurfaceView(context);
	}
	
	/**
	 * The renderer turns the step from the previous screen point to the current one into an
	 * animation, which the animation thread then plays.
	 */
	private void applyMove(float x0, float y0, float x, float y) {
		MapAnimation mapAnimation = renderer.applyTranslation(x0, y0, x, y);
		animationThread.setAnimation(mapAnimation);

		requestRender();
	}

	private void createSurfaceView(Context context) {
		// GLSurfaceView needs the client version set before setRenderer; this asks for an OpenGL
		// ES 2.0 context.
		setEGLContextClientVersion(2);
		state = TouchState.NO_TOUCH;
		
		if(renderer == null) {
			Display display = ((WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			Point textureSize = new Point();

			// texture is twice as wide as it is high, based on the longer screen side
			textureSize.x = size.x;
			textureSize.y = size.y;
			// The texture ends up 2:1 and is sized from the longer screen side. For example,
			// 1920x1080 landscape gives 1920x960, and 1080x1920 portrait also gives 1920x960.
			if(size.x > size.y) {
				textureSize.y = size.x/2;
			} else {
				textureSize.x = size.y;
				textureSize.y = size.y/2;
			}

			renderer = new GLGlobeRenderer(true, this, textureSize);
			renderer.setListener(this);
		}
		setRenderer(renderer);
		// Frames are drawn only on requestRender, which is why every map change below ends with
		// that call.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		
		// The thread sleeps until setAnimation wakes it, and onAttachedToWindow replaces it after
		// a detach has ended it.
		animationThread = new AnimationThread(this);
		animationThread.start();
		
		lastTouch = new PointF();
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		gestureDetector = new GestureDetector(context, new GestureListener());


        // A missing key reads as true, so each hint counts as not yet shown on a fresh install.
        SharedPreferences preferences = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);
        firstAdd = preferences.getBoolean(FIRST_ADD_PREF, true);
        firstRemove = preferences.getBoolean(FIRST_REMOVE_PREF, true);
        firstZoom = preferences.getBoolean(FIRST_ZOOM_PREF, true);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A view attached again after a detach gets a new animation thread.
		if (!animationThread.isAlive() || animationThread.isInterrupted()) {
			animationThread = new AnimationThread(this);
			animationThread.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Interrupting makes both loops in AnimationThread.run exit, including one blocked in wait
		// or sleep.
		animationThread.interrupt();
		super.onDetachedFromWindow();
	}

	/**
	 * Redraws the map into the renderer's buffer first, so the frame requested next shows the new
	 * data.
	 */
	public void dataChanged() {
		RLLogger.d(TAG, "tell, dataChanged");
		renderer.drawMapToBuffer();
		requestRender();
	}
	
	/**
	 * Replays a focus request saved by setFocusOnPlace before the renderer was ready.
	 */
	public void firstRenderingStarted() {
		if (postPonedAnimation) {
            MapAnimation mapAnimation = renderer.setFocusOnPlace(postPonedPlace, true);
            animationThread.setAnimation(mapAnimation);

            requestRender();
        }
	}
	
	public void focusOnPlace(PlaceSearchData place) {
		MapAnimation mapAnimation;

        mapAnimation = renderer.focusOnPlace(place, true);
        animationThread.setAnimation(mapAnimation);
        requestRender();
    }

	public void focusOnSubUnit(int countryIdx, int subUnitIdx) {
		MapAnimation mapAnimation;

		mapAnimation = renderer.focusOnSubUnit(countryIdx, subUnitIdx, false, true);
        animationThread.setAnimation(mapAnimation);
		requestRender();
	}

	/**
	 * Captures the camera distance, position and bounding box so setMapState can restore them
	 * later. The outer class can read MapState's private fields because it is nested.
	 */
	public MapState getMapState() {
		MapState mapState = new MapState();
		
		mapState.distance = renderer.getDistance();
		mapState.position = renderer.getPosition();
		mapState.boundingBox = renderer.getBoundingBox();
		
		return mapState;
	}

	public void highlightPlace(SearchData searchData) {
        // A null argument clears the highlight with indices -1, -1. Types other than
        // SubUnitSearchData leave the highlight as it is, but a redraw is still requested.
        if(searchData == null) {
            renderer.highlightCountry(-1, -1);
        } else if(searchData instanceof SubUnitSearchData) {
            renderer.highlightCountry(searchData.getCountryIdx(), searchData.getSubUnitIdx());
        } else if(searchData instanceof PlaceSearchData) {
        }
		requestRender();
	}

	public boolean isReady() {
		return renderer.isReady();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // The scale detector runs first, so a pinch sets SCALE_TOUCH before the gesture detector
	    // handles the same event.
	    if (interactive) {
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
        } else {
	        // This runs for every event, including down, move and up, not just for completed taps.
	        viewListener.nonInteractiveClick();
        }
		
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	void performLongClick(final MotionEvent event) {
	}
	
	/**
	 * A place marker under the point wins over the country beneath it. A sub-unit pair of (-1, -1)
	 * means the tap hit the ocean.
	 */
	private boolean performClick(MotionEvent event) {
        RLLogger.d(TAG, "performClick");

		float x = event.getX();
		float y = event.getY();
		PlaceSearchData place = renderer.getPlace(x, y);
        if(place != null) {
			viewListener.placeClicked(place);
		} else {
            Pair<Integer, Integer> subUnitIds = renderer.getSubUnit(x, y);
            int countryIdx = subUnitIds.first;
            int subUnitIdx = subUnitIds.second;
            if(countryIdx == -1 && subUnitIdx == -1) {
                if (viewListener != null) {
                    viewListener.oceanClicked();
                } else {
                    RLLogger.e(TAG, "viewListener has not been set!!!!");
                }
            } else {
                viewListener.countryClicked(countryIdx, subUnitIdx, x, y);
            }
        }
		
		return true;
	}
	
	private boolean performDoubleClick(MotionEvent event) {
        RLLogger.d(TAG, "performDoubleClick");

		MapAnimation mapAnimation;

		float x = event.getX();
		float y = event.getY();

		// Zooming in goes to one fifth of the current distance, centred on the tap; for example,
		// distance 5.0 becomes 1.0. If already zoomed in, resetScale is used instead.
		if(!renderer.isZoomedIn()) {
            RLLogger.d(TAG, "delta TEST: zoom");
            RLLogger.d(TAG, "delta TEST: zoom: " + ((x - getWidth() / 2.0f)/(float)getWidth()) + " " + ((y - getHeight() / 2.0f) / (float)getHeight()));
            mapAnimation = renderer.gotoMapState(x, y, renderer.getDistance()/5);
            animationThread.setAnimation(mapAnimation);

            PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Double Tab Zoom In");
        } else {
            PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Double Tab Zoom Out");

            RLLogger.d(TAG, "delta resetScale");
            mapAnimation = renderer.resetScale(x, y);
            animationThread.setAnimation(mapAnimation);
        }

		requestRender();
		
		return true;
	}
	
	private enum TouchState {
		NO_TOUCH, DRAG_TOUCH, SCALE_TOUCH
	}
	
	public class MapState {
		private double distance;
		private PointF position;
		private RectF boundingBox;
	}
	
	/**
	 * Tells a new drag from a continuing one by the coordinates of the drag's down event. It also
	 * remembers the down point of a drag that a pinch took over, so the rest of that drag can be
	 * dropped.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        float startX=0;
        float startY = 0;
        float lastX=0;
        float lastY=0;
		float clearedStartX = 0;
		float clearedStartY = 0;

		@Override 
		public boolean onDoubleTap(MotionEvent event) {
			if(state == TouchState.NO_TOUCH) {
				return performDoubleClick(event);
			} else {
				return true;
			}
		}
		
		@Override
		public void onLongPress(MotionEvent event) {
			if(state == TouchState.NO_TOUCH) {
				performLongClick(event);
			}
		}
		
		/**
		 * event1 is the down event of the drag. The first scroll moves the map from the down
		 * point, and later scrolls move it from the last point. For example, down at (100,200)
		 * then scrolls to (110,205) and (120,210) give applyMove(100,200,110,205) and then
		 * applyMove(110,205,120,210).
		 */
		@Override
		public boolean onScroll(MotionEvent event1, MotionEvent event2,
				float distanceX, float distanceY) {

			if(state == TouchState.NO_TOUCH) { 
                RLLogger.d(TAG, "PDD clearTouchId: " + clearedStartX + " " + event1.getX());
                // ignore the rest of a gesture that started as a scale
                if (clearedStartX == event1.getX() && clearedStartY == event1.getY()) {
                    return true;
                }
                // Once a different drag has started, the remembered pinch drag no longer applies.
                clearedStartX = 0;
                clearedStartY = 0;
                event2.getPointerCount();
                RLLogger.d(TAG, "onScroll test: " + event1.getX() + " " + startX + " " + event1.getY() + " " + startY);

                // Matching is by exact float equality, so a new drag whose down point equals the
                // previous one is treated as a continuation.
                if (event1.getX() == startX && event1.getY() == startY) {
                    float x = event2.getX();
                    float y = event2.getY();
                    applyMove(lastX, lastY, x, y);
                    lastX = x;
                    lastY = y;
                } else {
                    startX = event1.getX();
                    startY = event1.getY();
                    lastX = event2.getX();
                    lastY = event2.getY();
                    applyMove(startX, startY, lastX, lastY);
                }
                RLLogger.d(TAG, "onScroll test last: " + lastX + " " + lastY);

                // The listener hears about every drag step, not only the end of the drag.
                viewListener.translatedMap();
			} else {
                // Remembers this drag's down point so its scrolls are skipped even after the pinch
                // ends but the fingers keep moving.
                clearedStartX = event1.getX();
                clearedStartY = event1.getY();
            }

			
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			return performClick(event);
		}
	}

	/**
	 * lastX and lastY hold the focus point from the previous scale callback, so each zoom step is
	 * relative to it.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		float lastX;
		float lastY;
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if(state == TouchState.SCALE_TOUCH) {
				MapAnimation mapAnimation;
				float x0, y0, x, y;
				float scale;
		        
				// The inverse is used, so spreading the fingers gives a value below 1; for
				// example, a factor of 1.25 gives 0.8.
				scale = 1/detector.getScaleFactor();
				
				// Previous focus as a fraction offset from the view centre, ranging from -0.5 to
				// 0.5. For example, width 1000 and lastX 750 give 0.25.
				x0 = (lastX - getWidth()/2f)/(float)getWidth();
				y0 = (lastY - getHeight()/2f)/(float)getHeight();
				
				// Focus movement since the last callback. Both axes are divided by the view width.
				x = (detector.getFocusX()-lastX)/(getWidth());
				y = (detector.getFocusY()-lastY)/(getWidth());
				
				mapAnimation = renderer.zoom(x0, y0, x, y, scale);
				animationThread.setAnimation(mapAnimation);
				
				lastX = detector.getFocusX();
	        	lastY = detector.getFocusY();
	        	
	        	requestRender();

                // Shows the zoom hint once, 1.5 action bar heights below the top of the screen. If
                // there is no action bar, the NullPointerException is caught and the offset stays
                // 0.
                if (firstZoom) {
                    String hint = getResources().getString(R.string.first_zoom_text);
                    int actionHeight = 0;
                    try {
                        actionHeight = ((GLMapActivity) getContext()).getActionBar().getHeight();
                    } catch (NullPointerException e) {
                        PlacesBeenApp.getInstance().sendException(e, false);
                    }
                    Toast toast = Toast.makeText(getContext().getApplicationContext(), hint, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (actionHeight * 1.5));
                    toast.show();

                    SharedPreferences sharedPref = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(FIRST_ZOOM_PREF, false);

                    // If the write fails, it is only logged. firstZoom is still cleared, so the
                    // hint does not show again while this view exists.
                    if (!editor.commit()) {
                        RLLogger.d(TAG, "failed writing add pref");
                    }
                    firstZoom = false;
                }

	        	return true;
			} else {
				return false;
			}
		}
	  
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Starting lastX and lastY at the first focus point makes the first onScale step
			// measure movement from where the pinch began.
			state = TouchState.SCALE_TOUCH;
			lastX = detector.getFocusX();
			lastY = detector.getFocusY();
			return true;
		}
		
		@Override 
		public void onScaleEnd(ScaleGestureDetector detector) {
			super.onScaleEnd(detector);
			state = TouchState.NO_TOUCH;
		}
    }

    /**
     * True from setAnimation until the thread finds no next frame and clears the animation.
     */
    public boolean runningAnimation() {
        return animationThread.runningAnimation();
    }

	public void resetView() {
        MapAnimation mapAnimation = renderer.resetView();
        animationThread.setAnimation(mapAnimation);
        requestRender();
    }

	public void setFocusOnPlace(SearchData place, boolean immediately) {
		RLLogger.d(TAG, "setFocusOnCountry");
		
		// Before the renderer is ready, only the latest place is kept, and firstRenderingStarted
		// applies it with immediately set to true.
		if(renderer.isReady()) {
            MapAnimation mapAnimation = renderer.setFocusOnPlace(place, immediately);
            animationThread.setAnimation(mapAnimation);
            requestRender();
		} else {
			postPonedAnimation = true;
			postPonedPlace = place;
		}
	}

    public void setInteractive(boolean interactive) {
	    this.interactive = interactive;
    }

    public void setMapState(MapState mapState) {
		renderer.setDistance(mapState.distance);
		renderer.setPosition(mapState.position);
		renderer.setBoundingBox(mapState.boundingBox);
		
		requestRender();
	}

    public void setViewListener(GLMapSurfaceViewListener viewListener) {
        this.viewListener = viewListener;
    }

    @Override
	public void requestPlacesFromLocation(float longitude, float latitude, float width, float height) {
		// The renderer sends (longitude, latitude, width, height); the view listener takes latitude first.
		viewListener.requestPlacesFromLocation(latitude, longitude, width, height);
	}

    /**
     * Plays one MapAnimation at a time at about 30 frames per second. The semaphore acts as a lock
     * on the animation field. The thread's own monitor carries the wake-up from setAnimation to
     * the idle wait.
     */
    private class AnimationThread extends Thread {
        private GLMapSurfaceView glView = null;
        private Semaphore mapAnimationSemaphore;
        private MapAnimation animation = null;

        public AnimationThread(GLMapSurfaceView glView) {
            this.glView = glView;
            mapAnimationSemaphore = new Semaphore(1);
        }

        @Override
        public void run() {
            while(!isInterrupted()) {
                while(!isInterrupted()) {
                    try {
                        mapAnimationSemaphore.acquire();

                        // The animation decides whether to continue based on the position the
                        // renderer currently holds.
                        if(animation != null && animation.hasNextFrame(renderer.getPosition())) {
                            long startTime = System.currentTimeMillis();

                            animation.nextFrame();
                            PointF pos = animation.getPos();
                            double distance = animation.getDistance();

                            // The lock is released before the renderer and view calls, so
                            // setAnimation is never blocked by frame work.
                            mapAnimationSemaphore.release();

                            renderer.setPosition(pos, distance);

                            glView.requestRender();

                            // keep roughly 30 frames per second
                            long endTime = System.currentTimeMillis();
                            // Sleeps for the rest of a 33 ms frame; for example, a frame that took
                            // 8 ms is followed by a 25 ms sleep.
                            if(endTime-startTime < 33) {
                                Thread.sleep(33-(endTime-startTime));
                            }
                        } else {
                            RLLogger.d(TAG, "no animation");
                            // Clearing the field makes runningAnimation return false and lets the
                            // idle wait below block.
                            animation = null;
                            mapAnimationSemaphore.release();
                            break;
                        }
                    } catch (InterruptedException e) {
                        RLLogger.e(TAG, e.toString());
                        PlacesBeenApp.getInstance().sendException(e, false);
                        // Keeps the interrupt, so both loops end.
                        interrupt();
                    }
                }

                // Blocks until setAnimation calls notify, unless an animation was set after the
                // loop above ended. The check holds the lock that notify needs, so none is lost.
                try {
                    synchronized(this) {
                        mapAnimationSemaphore.acquire();
                        boolean idle = animation == null;
                        mapAnimationSemaphore.release();
                        if (idle) {
                            this.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, e.toString());
                    PlacesBeenApp.getInstance().sendException(e, false);
                    interrupt();
                }
            }
        }

        /**
         * Returns false if interrupted while waiting for the lock.
         */
        public boolean runningAnimation() {
            boolean runningAnimation = false;
            try {
                mapAnimationSemaphore.acquire();
                runningAnimation = animation != null;
                mapAnimationSemaphore.release();
            } catch (InterruptedException e) {
                RLLogger.e(TAG, e.toString());
                PlacesBeenApp.getInstance().sendException(e, false);
            }

            return runningAnimation;
        }

        /**
         * Replaces any animation in progress, and the thread picks up the new one on its next
         * frame. A null argument ends playback at the next check. The notify happens after the
         * lock is released, inside the monitor the idle wait uses.
         */
        public void setAnimation(MapAnimation animation) {
            try {
                mapAnimationSemaphore.acquire();
                if (this.animation != null) {
                    this.animation = null;
                }

                this.animation = animation;

                mapAnimationSemaphore.release();
                synchronized(this) {
                    this.notify();
                }
            } catch (InterruptedException e) {
                RLLogger.e(TAG, e.toString());
                PlacesBeenApp.getInstance().sendException(e, false);
            }
        }
    }

    /**
     * Receives tap results, drag notices and place requests from the view. Taps on a sub-unit also
     * carry the screen coordinates of the tap.
     */
    public interface GLMapSurfaceViewListener {
        public void placeClicked(PlaceSearchData place);
        public void countryClicked(int countryIdx, int subUnitIdx, float x, float y);
        public void oceanClicked();
        public void translatedMap();
        public void requestPlacesFromLocation(float latitude, float longitude, float width, float height);
        public void nonInteractiveClick();
    }
}

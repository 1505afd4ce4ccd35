package com.norvator.countriesbeen;

import android.graphics.PointF;

/**
 * Moves the map from a start position and distance to a target one in a fixed number of frames
 * (AnimationThread runs about 30 per second), eased at both ends. pos is the map point in the
 * view centre (x = longitude, y = -latitude). Counting frames instead of time keeps it working
 * where the clock stands still. Subclasses such as DragAnimation move pos their own way.
 */
public class MapAnimation {

    static final String TAG = "PB-MapAnimation";
    static final int DEFAULT_FRAMES = 20;

    protected PointF pos;
    protected double distance;

    private PointF startPos, targetPos;
    private double startDistance, targetDistance;
    private int frames, frame = 0;

    MapAnimation() {
    }

    MapAnimation(PointF startPos, double startDistance, PointF targetPos, double targetDistance, int frames) {
        this.pos = new PointF(startPos.x, startPos.y);
        this.distance = startDistance;
        this.startPos = new PointF(startPos.x, startPos.y);
        // The longitude takes the short way round, e.g. from 170 to -170 over the date line.
        float dx = targetPos.x - startPos.x;
        if (dx > 180) dx -= 360;
        else if (dx < -180) dx += 360;
        this.targetPos = new PointF(startPos.x + dx, targetPos.y);
        this.startDistance = startDistance;
        this.targetDistance = targetDistance;
        this.frames = Math.max(1, frames);
    }

    /**
     * False once the last frame is done, or when the map no longer stands where this animation
     * left it, i.e. someone else moved it.
     */
    public boolean hasNextFrame(PointF actualPos) {
        if (frame >= frames) {
            return false;
        }
        if (!actualPos.equals(pos)) {
            RLLogger.d(TAG, "actualPos and pos not matching");
            return false;
        }
        return true;
    }

    public void nextFrame() {
        frame++;
        float t = Math.min(1.0f, frame / (float) frames);
        // smoothstep: slow start and slow end
        t = t * t * (3 - 2 * t);
        float x = startPos.x + (targetPos.x - startPos.x) * t;
        if (x < -180) x += 360;
        else if (x > 180) x -= 360;
        pos = new PointF(x, startPos.y + (targetPos.y - startPos.y) * t);
        // Distances are interpolated on a log scale, so a zoom looks even from far to near.
        distance = startDistance * Math.pow(targetDistance / startDistance, t);
    }

    public PointF getPos() {
        return pos;
    }

    public double getDistance() {
        return distance;
    }
}

package com.norvator.countriesbeen;

import android.graphics.PointF;
import android.os.SystemClock;

/**
 * Carries a map drag forward for a fixed 500 ms, moving pos by a shrinking share of delta each
 * frame.
 */
public class DragAnimation extends MapAnimation {

    final static String TAG = "PB-DragAnimation";

    private PointF  delta;
    private long    animationStart;
    private float   animationTime = 500;                        // total time in msec the animation is lasting


    DragAnimation (PointF startpos, PointF delta, double distance) {
        this.delta = new PointF(delta.x, delta.y);
        this.pos = new PointF(startpos.x, startpos.y);
        this.distance = distance;
        this.animationStart = SystemClock.elapsedRealtime();
    }

    @Override
    public boolean hasNextFrame(PointF actualpos) {


        long now = SystemClock.elapsedRealtime();
        if ((now - animationStart) > animationTime) {                               // check if animation has expired
            return false;
        } else if (actualpos.equals(this.pos)) {
            return true;
        } else {
            RLLogger.d(TAG, "actualPos and pos not matching");
            return false;
        }
    }

    @Override
    public void nextFrame() {

        // Past the animation time t stays 0, so a late frame adds nothing.
        float t = 0;
        float elapsed = ((SystemClock.elapsedRealtime()) - this.animationStart);

        if (elapsed < this.animationTime) {                                            // check if within animation time
            // t falls linearly from 1 toward 0. At 100 ms t is 0.8 and at 400 ms it is 0.2, so a
            // frame at 400 ms adds only a fifth of delta.
            t = (this.animationTime - elapsed)/this.animationTime;                     // calculate the t, which represents the speed of the animation
        }

        RLLogger.d(TAG, "DragAnimation: " + this.pos.x + " " + this.pos.y + " "+ this.delta.x + " " + this.delta.y + " " + t);

        // update pos
        this.pos.x = this.pos.x + (delta.x * t);
        this.pos.y = this.pos.y + (delta.y * t);

        // wrap longitude into [-180, 180]
        if (this.pos.x < -180) {
            this.pos.x = this.pos.x + 360;
        } else if (this.pos.x > 180) {
            this.pos.x = this.pos.x - 360;
        }

        RLLogger.d(TAG, "DragAnimation: " + this.pos.x + " " + this.pos.y + " "+ this.delta.x + " " + this.delta.y);
    }
}

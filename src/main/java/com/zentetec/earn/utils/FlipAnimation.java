/*
 * A 500 ms card-flip animation that rotates the animated view about its vertical center axis while
 * pushing it back in depth. Halfway through, the back view is brought to the front and the angle
 * jumps by 180 degrees, so the second half turns the new face back toward flat. Both views shrink
 * slightly during the first 5% of the run and grow back during the last 5%. initialize must run
 * before applyTransformation, because it sets the center and creates the Camera.
 */
package com.zentetec.earn.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {
    private Camera camera;

    private View frontView;
    private View backView;

    private float centerX;
    private float centerY;

    /**
     * Never changed after construction, so the angle is always negated and the flip turns in the
     * negative direction.
     */
    private boolean reversed=true;

    public FlipAnimation(View frontView, View backView) {
        this.frontView = frontView;
        this.backView = backView;

        setDuration(500);
        setFillAfter(false);
        setInterpolator(new LinearInterpolator());
    }
    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // These use integer division before the float assignment, so an odd width of 101 gives a
        // center of 50.
        centerX = width / 2;
        centerY = height / 2;
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {


        // The PI terms cancel, leaving interpolatedTime * 180. That is 0 degrees at the start and
        // 90 at the midpoint.
        float rotation = (float) ((interpolatedTime * Math.PI*180) / Math.PI);


        if (interpolatedTime <= 0.05f) {
            // Scale follows 1 - t, so it drops to about 0.95 by t = 0.05.
            frontView.setScaleX(1f - interpolatedTime);
            frontView.setScaleY(1f - interpolatedTime);
            backView.setScaleX(1f - interpolatedTime);
            backView.setScaleY(1f - interpolatedTime);
        }

        if (interpolatedTime >= 0.50f) {
            // This runs on every frame from the midpoint onward, not only once. The parent is
            // re-laid out and redrawn each time so the new z-order shows.
            backView.bringToFront();
            ((View) backView.getParent()).requestLayout();
            ((View) backView.getParent()).invalidate();
            // At t = 0.5 the rotation becomes 90 - 180 = -90. It then climbs to 0 at t = 1, so the
            // back face starts edge-on and ends flat.
            rotation -= 180.0f;
        }

        if (interpolatedTime >= 0.95f) {
            // Over the last 5%, scale equals t itself, reaching 1 at the end.
            frontView.setScaleX(interpolatedTime);
            frontView.setScaleY(interpolatedTime);
            backView.setScaleX(interpolatedTime);
            backView.setScaleY(interpolatedTime);
        }



        float angle = rotation;
        if(reversed==true)
            angle=-rotation;


        // Depth grows with how far the view is turned. For example, at t = 0.25 the angle is -45
        // and the depth is 90.
        float depth = Math.abs(angle) * 2.0f;

        final Matrix matrix = t.getMatrix();
        // save and restore keep the translate and rotate from piling up on the Camera across
        // frames.
        camera.save();

        camera.translate(0.0f, 0.0f, depth);
        camera.getMatrix(matrix);

        camera.rotateY(angle);
        // The Camera's state accumulates, so this second read captures both the depth translation
        // and the rotation. It replaces what the first read wrote.
        camera.getMatrix(matrix);
        camera.restore();

        // Together these two translations move the pivot from the view's top-left corner to its
        // center.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);


    }
}

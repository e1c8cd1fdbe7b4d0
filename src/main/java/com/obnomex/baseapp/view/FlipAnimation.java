/*
 * Rotates a pair of views 180 degrees about the Y axis through their centre over 800 ms. fromView
 * is hidden and toView shown at the halfway point, where the views are edge-on. initialize must
 * run before applyTransformation, since it sets the pivot and creates the Camera. reverse swaps
 * the views and the rotation direction for the return flip.
 */
package com.obnomex.baseapp.view;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {
	
	private View fromView;
	
	private View toView;
	
	private float pivotX;
	
	private float pivotY;
	
	private Camera camera;
	
	private boolean forward = true;

    public FlipAnimation(View fromView, View toView) {
        this.fromView = fromView;
        this.toView = toView;
        
        // animation properties
        this.setDuration(800);
        this.setFillAfter(false);
        this.setInterpolator(new AccelerateDecelerateInterpolator());
    }
    

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final float centerX = pivotX;
        final float centerY = pivotY;
        final Matrix matrix = t.getMatrix();

        // Begin transformation for view
        camera.save();

        // calculate rotation
        int degree = 180;
        // Math.PI cancels, so angle equals interpolatedTime times 180. At 0.25 it is 45; at 0.75
        // it is 135, which the shift below turns into -45; at 1 it ends at 0.
        float angle = (float) (interpolatedTime * (Math.PI * degree) / Math.PI);

        // past half of the animation, swap views
        if (interpolatedTime >= 0.5f) {
            angle -= 180;
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }
        if (forward)
            angle = -angle;

        camera.rotateY(angle);
        camera.getMatrix(matrix);
        camera.restore();

        // Moves the pivot to the origin before the rotation and back after it, so the view turns
        // about its centre.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }


    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Integer halves: a width of 101 gives a pivot of 50.
        pivotX = width / 2;
        pivotY = height / 2;
        camera = new Camera();
    }

    /**
     * reverses the flipping animation, by reversing the internal logic of the animation
     */
    public void reverse() {
        // forward is never set back to true, so a second call swaps the views back while keeping
        // the reversed direction.
        forward = false;

        // switch view data, so animation is the same but on reversed data
        final View switchView = toView;
        toView = fromView;
        fromView = switchView;
    }

}

/*
 * Animates the weights of two side-by-side LinearLayout children over a fixed duration, so one
 * panel slides shut while the other widens, or the reverse. Each method casts both views' layout
 * params to LinearLayout.LayoutParams, so both views must sit in a LinearLayout. It then runs one
 * custom Animation per view that rewrites the weight on every frame and requests a new layout.
 * While the animation runs, the two weights always add up to 3.
 */
package com.zalvono.DSfile;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.zalvono.DSfile.app.App;

public class NewAnimation {

    /**
     * Duration in milliseconds given to both animations, so the paired weight changes start and
     * end together.
     */
    private static long ANIMATION_DURATION = 300;

    public void expand(final View left, final View right) {
        final LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) left.getLayoutParams();
        final LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) right.getLayoutParams();
        // These resource weights hold only until the first frames; applyTransformation then
        // overwrites them with values starting near 1 and 2.
        leftParams.weight = App.getContext().getResources().getInteger(R.integer.left_panel_weight);
        rightParams.weight = App.getContext().getResources().getInteger(R.integer.right_panel_weight);

        Animation animationL = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The left weight falls from 1 to 0 while the right weight rises from 2 to 3; at
                // interpolatedTime 0.5 they are 0.5 and 2.5.
                leftParams.weight = 1 - interpolatedTime;
                left.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        Animation animationR = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                rightParams.weight = interpolatedTime + 2;
                right.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animationR.setDuration(ANIMATION_DURATION);
        animationL.setDuration(ANIMATION_DURATION);
        right.startAnimation(animationR);
        left.startAnimation(animationL);
    }

    /**
     * Reverse of expand: the left weight climbs from 0 to 1 while the right weight drops from 3 to
     * 2, for example 0.25 and 2.75 a quarter of the way through.
     */
    static public void shink(final View left, final View right) {
        final LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) left.getLayoutParams();
        final LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) right.getLayoutParams();
        leftParams.weight = 0;
        rightParams.weight = App.getContext().getResources().getInteger(R.integer.total_weight);

        Animation animationL = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                leftParams.weight = interpolatedTime;
                left.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        Animation animationR = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                rightParams.weight = 3 - interpolatedTime;
                right.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animationR.setDuration(ANIMATION_DURATION);
        animationL.setDuration(ANIMATION_DURATION);
        right.startAnimation(animationR);
        left.startAnimation(animationL);
    }
}

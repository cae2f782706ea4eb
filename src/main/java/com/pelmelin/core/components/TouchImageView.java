package com.pelmelin.core.components;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that zooms with two fingers, between the fitted size and the maximum zoom.
 */
public class TouchImageView extends AppCompatImageView {

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float maxZoom = 3F;
    private float zoom = 1F;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zooming starts from the fitted image; back at 1 the view fits the image again.
                if (getScaleType() != ScaleType.MATRIX) {
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }

                // Clamps the step so zoom stays between 1 and maxZoom. For example, at zoom 2.5
                // with maxZoom 3, a pinch factor of 1.5 becomes 1.2 and zoom lands on 3.
                float factor = Math.max(1F / zoom, Math.min(detector.getScaleFactor(), maxZoom / zoom));
                zoom *= factor;

                // Reaching 1 drops the matrix and refits the image, so the next pinch starts again
                // from the fitted matrix.
                if (zoom <= 1F) {
                    zoom = 1F;
                    setScaleType(ScaleType.FIT_CENTER);
                } else {
                    matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                    setImageMatrix(matrix);
                }

                return true;
            }
        });
    }

    /**
     * A value of 1 or less keeps the image fitted, since the clamp then never lets zoom rise above
     * 1.
     */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so a pinch is recognised before click handling
        // runs.
        scaleDetector.onTouchEvent(event);

        // A pinch is not a click; a single tap still reaches the click listener.
        return scaleDetector.isInProgress() || event.getPointerCount() > 1 || super.onTouchEvent(event);
    }
}

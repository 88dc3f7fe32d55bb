/*
 * Keeps its own Matrix and the total zoom factor. The first touch copies the matrix that the
 * layout's scale type produced and switches to MATRIX. From then on a ScaleGestureDetector zooms
 * around the pinch focus, and one-finger moves pan, but only while zoomed in. setImageBitmap
 * resets the zoom and the original scale type for each new image.
 */
package com.valderix.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Tutorial page image that zooms with two fingers (1x to 5x) and pans with one while zoomed.
 */
public class PitchZoom extends ImageView {

    private final Matrix matrix = new Matrix();
    private final ScaleType startType;
    private final ScaleGestureDetector detector;
    /**
     * Total zoom over the layout's fit, kept between 1 and 5.
     */
    private float scale = 1f, lastX, lastY;

    public PitchZoom(Context c, AttributeSet attrs) {
        super(c, attrs);
        startType = getScaleType();
        detector = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // Clamps the resulting zoom, not the step. Example: scale 4 with factor 1.5 would
                // give 6, clamped to 5, so f = 1.25 and scale becomes 5.
                float f = Math.max(1f, Math.min(5f, scale * d.getScaleFactor())) / scale;
                scale *= f;
                matrix.postScale(f, f, d.getFocusX(), d.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        scale = 1f;
        // The old matrix is left as it is; returning to the start type fits the new image, and the
        // next touch copies that fit.
        setScaleType(startType);
        super.setImageBitmap(bm);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getScaleType() != ScaleType.MATRIX) {
            // The zoom starts from the matrix the layout's scale type gave.
            matrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        detector.onTouchEvent(event);
        // Panning only runs with one finger and no pinch in progress.
        if (event.getPointerCount() == 1 && !detector.isInProgress()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (scale > 1f) {
                        // While zoomed the pager must not take the drag as a page swipe.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                        setImageMatrix(matrix);
                    }
                    // The position is kept even at 1x, so a drag that continues after zooming
                    // starts from the current point.
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
            }
        }
        // Claims every event so the detector gets the whole gesture.
        return true;
    }
}

/*
 * Keeps one Matrix as the image transform. A size change fits the drawable centred in the view,
 * then each pinch step scales and each scroll step translates that same matrix, and every change
 * is applied with setImageMatrix.
 */
package com.norvolia.android.beretta.gunpod2.components;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The photo viewer's image: the bitmap is fitted into the view, then a pinch zooms it about the
 * fingers and a drag pans it, both through the image matrix.
 */
public class ZoomableImageView extends ImageView {
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector dragDetector;

    public ZoomableImageView(Context context) {
        super(context);
        // Without the MATRIX scale type the view ignores setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous scale event, so post-multiplying builds
                // up the pinch; steps of 1.1 then 1.2 give 1.32 about the moving focus.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
        dragDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent down, MotionEvent move, float distanceX, float distanceY) {
                // distanceX and distanceY are the previous position minus the current one, so they
                // are negated to make the image follow the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (getDrawable() != null) {
            // Resets any zoom and pan: a 200×100 drawable in a 400×400 view gets scale 2, becoming
            // 400×200, and is shifted down 100 to centre it.
            matrix.setRectToRect(new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight()),
                    new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
            setImageMatrix(matrix);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        dragDetector.onTouchEvent(event);
        // Claims every event so the detectors receive the rest of the gesture.
        return true;
    }
}

package com.norvolia.android.beretta.gunpod2.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one vertical bar: the shots' share of max fills from the bottom, and the successful
 * share is drawn over it, also from the bottom.
 */
public class HistogramEntryView extends View {
    private Paint successfulPaint = new Paint();
    private Paint failedPaint = new Paint();
    private Paint backgroundPaint = new Paint();
    private Rect bounds = new Rect(0,0,0,0);
    private int max = 0;
    private int shotCount = 0;
    private int successfulCount = 0;

    public HistogramEntryView(Context context) {
        super(context);

        setSuccessfulColor(0xFF00C000);
        setFailedColor(0xFF002F4A);
        // The background is fully transparent (alpha 00), so only the bars are visible.
        backgroundPaint.setColor(0x00FFFFFF);
    }

    public HistogramEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setSuccessfulColor(0xFF00C000);
        setFailedColor(0xFF002F4A);
        backgroundPaint.setColor(0x00FFFFFF);
    }

    public HistogramEntryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setSuccessfulColor(0xFF00C000);
        setFailedColor(0xFF002F4A);
        backgroundPaint.setColor(0x00FFFFFF);
    }

    public void setCounts(int max, int shots, int successful) {
        this.max = max;
        this.shotCount = shots;
        this.successfulCount = successful;

        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        bounds.set(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawRect(bounds, backgroundPaint);

        // Bars are drawn only when max and shotCount are both positive. The successful bar is
        // nested in this check, so it is drawn only when there are shots too.
        if (max > 0 && shotCount > 0) {
            float percent = (float)shotCount / (float)max;
            // For example, a height of 200 with 3 shots and a max of 4 gives 0.75, so the top is
            // 200 - 150 = 50 and the bottom 150 px are filled.
            bounds.set(0, canvas.getHeight() - (int)(canvas.getHeight() * percent), canvas.getWidth(), canvas.getHeight());
            canvas.drawRect(bounds, failedPaint);

            if (successfulCount > 0) {
                percent = (float)successfulCount / (float)max;
                // This is drawn after the failed bar, so it covers its lower part and the failed
                // color shows only above it.
                bounds.set(0, canvas.getHeight() - (int)(canvas.getHeight() * percent), canvas.getWidth(), canvas.getHeight());
                canvas.drawRect(bounds, successfulPaint);
            }
        }
    }

    public void setFailedColor(int color) {
        failedPaint.setColor(color);
        invalidate();
    }

    public void setSuccessfulColor(int color) {
        successfulPaint.setColor(color);
        invalidate();
    }
}

/*
 * Draws a horizontal bar along the top edge whose length is the share of the width not yet covered
 * by progress. setProgressValues stores both values and invalidates, and onDraw draws nothing
 * until both are at least 1.
 */
package com.syrenor.spray.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.syrenor.spray.R;

/**
 * Draws a horizontal line whose length shrinks as the progress grows
 */
public class ProgressView extends View {

    /**
     * Static and computed once as 4 dp by the first instance, e.g. 8 px at density 2, then shared
     * by every later instance.
     */
    private static int STROKE = 0;
    private int currentProgress = -1;
    private int max = -1;
    Paint paint = new Paint();


    public ProgressView(Context context) {
        super(context);
        init();
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setColor(getContext().getResources().getColor(R.color.green_dot));
        if (STROKE == 0) {
            STROKE = (int) (4 * getResources().getDisplayMetrics().density);
        }
    }

    public void setProgressValues(int progress, int maximum) {
        currentProgress = progress;
        max = maximum;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (currentProgress >= 1 && max >= 1) {
            float percentage = (float) currentProgress / max;
            // Remaining length: width 400, progress 3 and max 4 give 0.75, so the line is 400 -
            // 300 = 100 px long.
            float distance = getWidth() - (getWidth() * percentage);
            paint.setStrokeWidth(STROKE);
            canvas.drawLine(0, 0, distance, 0, paint);
        }
    }
}

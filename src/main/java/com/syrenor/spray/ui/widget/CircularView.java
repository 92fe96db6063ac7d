/*
 * Draws a progress ring: a red circle as the track and a black arc over it that sweeps clockwise
 * from the top in proportion to progress over max. Nothing is drawn until setProgressValues has
 * given both values other than -1.
 */
package com.syrenor.spray.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.syrenor.spray.R;

public class CircularView extends View {

    private int currentProgress = -1;
    private int max = -1;
    /**
     * Static, so every instance shares it, and each constructor overwrites it with 1.5 dp in
     * pixels, for example 3 at density 2.
     */
    private static int STROKE;

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        int pixels = (int) (1.5f * density);
        STROKE = pixels;
    }

    public CircularView(Context context) {
        super(context);
        init();
    }

    public CircularView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setProgressValues(int progress, int max) {
        currentProgress = progress;
        this.max = max;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (currentProgress != -1 && max != -1) {
            int paddingStroke = 0;
            // Both bounds use the width, so the ring fits a square as wide as the view; at width
            // 100 and stroke 3 the arc box runs from 3 to 97 and the circle has radius 47 around
            // 50.
            int rect_draw_x = getWidth() - STROKE - paddingStroke * 2;
            int rect_draw_y = getWidth() - STROKE - paddingStroke * 2;
            float quarterSize = getWidth() / (float) 2;
            int halfValue = (int) quarterSize;
            Paint paint = new Paint();

            paint.setColor(getContext().getResources().getColor(R.color.red));
            paint.setStrokeWidth(STROKE);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);

            canvas.drawCircle(halfValue, halfValue, halfValue - STROKE, paint);

            paint.setColor(getContext().getResources().getColor(R.color.black));
            paint.setStrokeWidth(STROKE);
            paint.setStyle(Paint.Style.FILL);

            RectF rect = new RectF();
            paint.setStyle(Paint.Style.STROKE);

            rect.set(paddingStroke + STROKE, paddingStroke + STROKE, rect_draw_x, rect_draw_y);
            // Angles run clockwise from the 3 o'clock position, so 270 is the top; the sweep is
            // integer math, for example progress 1 of max 3 gives 120 degrees, and max 0 throws an
            // ArithmeticException.
            canvas.drawArc(rect, 270, (currentProgress * 360) / max, false, paint);
            paint.setStrokeWidth(0);
        }
    }
}

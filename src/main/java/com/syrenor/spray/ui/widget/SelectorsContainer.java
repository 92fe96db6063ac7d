/*
 * Row of dot indicators. setDots creates IndicatorView dots and adds them as children, and
 * setActiveDot paints one dot in the selected color and the rest in the unselected one. Dots are
 * kept in mDotList in creation order, so the index given to setActiveDot is the dot's position in
 * the row.
 */
package com.syrenor.spray.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.syrenor.spray.R;

import java.util.ArrayList;

public class SelectorsContainer extends LinearLayout {

    private ArrayList<IndicatorView> mDotList;
    public static int FIRST_DOT = 0;


    public SelectorsContainer(Context context) {
        super(context);
        mDotList = new ArrayList<>();
    }


    public SelectorsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDotList = new ArrayList<>();
    }


    /**
     * Appends number new dots to mDotList, then adds every dot in the list not yet attached as a child view.
     */
    public void setDots(int number) {
        // Dots are appended, not replaced: calling setDots(3) twice leaves six dots, and a zero or
        // negative count adds none.
        for (int i = 0; i < number; i++) {
            IndicatorView dot = new IndicatorView(getContext());
            mDotList.add(dot);
        }

        addDots();
    }


    private void addDots() {
        for (IndicatorView dot : mDotList) {
            // Only dots without a parent are added, so dots from earlier calls are not added a
            // second time.
            if (dot.getParent() == null) {
                addView(dot);
            }
        }
    }


    public void setActiveDot(int number) {

        for (IndicatorView view : mDotList) {
            view.setStatus(false);
        }

        // number must be from 0 to mDotList.size() - 1, otherwise get throws
        // IndexOutOfBoundsException; every other dot is reset first.
        mDotList.get(number).setStatus(true);

    }


    public class IndicatorView extends View {

        private int color;
        private int radius;

        private int colorUnSelected;
        private int colorSelected;

        public IndicatorView(Context context) {
            super(context);
            this.init();
        }

        public void init() {

            colorSelected = getResources().getColor(R.color.green_dot);
            colorUnSelected = getResources().getColor(R.color.beige);

            // The dot is 14 dp square: at density 2 that is 28 px, giving a radius of 14 * 0.8 =
            // 11.2, truncated to 11 px.
            int sizeInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
            // Calculate dot radius
            radius = (int) ((sizeInPx / 2.0F) * 0.8F);
            // Define view size
            setLayoutParams(new FrameLayout.LayoutParams (sizeInPx, sizeInPx));
            // Define view padding
            setPadding(2, 2, 2, 2);
            setStatus(false);
        }


        public void setStatus(boolean status) {


            if (status == true) {
                color = colorSelected;
            } else {
                color = colorUnSelected;
            }

            invalidate();
        }


        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int x = getWidth();
            int y = getHeight();

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.TRANSPARENT);
            canvas.drawPaint(paint);

            paint.setColor(color);

            // The circle is centered on the view's full size, ignoring the padding, and filled
            // with the color chosen by setStatus.
            canvas.drawCircle(x / 2, y / 2, radius, paint);
        }

    }

}

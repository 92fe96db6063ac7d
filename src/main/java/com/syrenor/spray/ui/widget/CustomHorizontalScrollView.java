/*
 * A horizontal scroll view that snaps to one of three stops, 0, one width and two widths, once
 * scrolling settles. Each scroll change restarts a 150 ms timer, so scrollToEdge runs only after
 * the position has stayed still that long, and setEdgesForThreeElementsView must set the width
 * first.
 */
package com.syrenor.spray.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class CustomHorizontalScrollView extends HorizontalScrollView {
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            scrollToEdge();
        }
    };

    private int currentPosition = 0;
    private int[] edges = new int[2];

    public CustomHorizontalScrollView(Context context) {
        super(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        currentPosition = l;

        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 150);
    }

    private void scrollToEdge() {
        // With width 300 the stops are 0, 300 and 600: 200 snaps to 300 and 100 to 0; 500 snaps to
        // 600 and 400 back to 300; exactly 300 stays put.
        if (currentPosition < edges[0]) {
            int halfWidth = (int) (edges[0] / 2.0f);
            if (currentPosition > halfWidth) {
                this.smoothScrollTo(edges[0], 0);
            } else {
                this.smoothScrollTo(0, 0);
            }

        } else if (currentPosition > edges[0]) {
            // The midpoint between the first and second stop, for example 450 for width 300.
            int halfWidth = (int) (edges[0] / 2.0f) + edges[0];
            if (currentPosition > halfWidth) {
                this.smoothScrollTo(edges[1], 0);
            } else {
                this.smoothScrollTo(edges[0], 0);
            }
        }

    }

    /**
     * Auxiliary method that adds the scroll view edges for this case only, when the three
     * elements are shown
     */
    public void setEdgesForThreeElementsView(int width) {
        edges[0] = width;
        edges[1] = edges[0] + edges[0];
    }
}

/*
 * Lets the user pinch-zoom a single child between 1x and 3x and pan or fling across the scaled
 * result. The child is scaled with setScaleX/Y around its top-left pivot, while the container
 * moves itself with scrollTo; scroll ranges and scrollbars come from the child's size times
 * mScale. Touch events feed a ScaleGestureDetector and a GestureDetectorCompat. Their shared
 * GestureListener calls back into onScaleBegin, onScale, onScroll, onFling and onTouchDown. The
 * detectors and scroller are built on attach and cleared on detach.
 */
package com.syrenor.spray.ui.widget;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import java.lang.ref.WeakReference;

public class ZoomScrollView extends FrameLayout {

    /**
     * Shared by both detectors. Its mZooming flag decides interception and blocks plain scrolling
     * during a pinch.
     */
    private GestureListener mGestureListener;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetectorCompat mGestureDetector;
    /**
     * Drives flings; computeScroll reads its position on each frame.
     */
    private OverScroller mScroller = new OverScroller(getContext());

    public ZoomScrollView(Context context) {
        super(context);
    }

    public ZoomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void initView(Context context) {
        // Turns on this container's own draw pass, which ViewGroups skip by default.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(true);
        setVerticalScrollBarEnabled(true);

        mGestureListener = new GestureListener(this);
        mScaleGestureDetector = new ScaleGestureDetector(context, mGestureListener);
        mGestureDetector = new GestureDetectorCompat(context, mGestureListener);
        mScroller = new OverScroller(getContext());
    }

    private void releaseView(Context context) {
        mGestureListener = null;
        mScaleGestureDetector = null;
        mGestureDetector = null;
        mScroller = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        initView(getContext());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears the detectors and scroller; onAttachedToWindow builds them again on the next
        // attach.
        super.onDetachedFromWindow();
        releaseView(getContext());
    }

    private void initChild(View child) {
        // A top-left pivot makes scaling grow the child right and down from the scroll origin,
        // which the scroll math in onScale relies on.
        child.setPivotX(0.f);
        child.setPivotY(0.f);
    }

    @Override
    public void addView(View child) {
        // Only one child is allowed, because onScale, the scroll ranges and the scrollbars all
        // read child 0 alone.
        if (getChildCount() > 0) {
            throw new IllegalStateException("ZoomScrollView can host only one direct child");
        }

        initChild(child);
        super.addView(child);
    }

    @Override
    public void addView(View child, int index) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("ZoomScrollView can host only one direct child");
        }

        initChild(child);
        super.addView(child, index);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("ZoomScrollView can host only one direct child");
        }

        initChild(child);
        super.addView(child, params);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("ZoomScrollView can host only one direct child");
        }

        initChild(child);
        super.addView(child, index, params);
    }

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        // We don't neither have any dimension nor padding
        final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        // Both specs are UNSPECIFIED and the parent specs are ignored, so the child measures to
        // its natural size whatever the container's size.
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
        // Margins are passed as the spec size, but in UNSPECIFIED mode the child is still free to
        // take its natural size.
        final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(lp.leftMargin + lp.rightMargin,
                MeasureSpec.UNSPECIFIED);
        final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(lp.topMargin + lp.bottomMargin,
                MeasureSpec.UNSPECIFIED);

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    /**
     * Only the scale detector sees events here, so the child keeps single-finger touches until a
     * pinch starts. From then on mZooming is true and the gesture is taken from the child.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Dispatch the event to the scale detector
        mScaleGestureDetector.onTouchEvent(ev);

        // If the gesture is notified as zooming, the scroll gesture is intercepted
        return mGestureListener.isZooming();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Manage the gesture detectors
        final boolean result1 = mScaleGestureDetector.onTouchEvent(ev);
        // Both calls run before the results are combined, so both detectors see every event.
        final boolean result2 = mGestureDetector.onTouchEvent(ev);

        return result1 || result2;
    }

    @Override
    public void computeScroll() {
        // The scroller isn't finished, meaning postInvalidate/computeScroll calls should be done
        if (mScroller.computeScrollOffset()) {
            // While a fling is running, each draw moves the view to the scroller's position and,
            // if that changed, asks for another frame.
            int oldX = getScrollX();
            int oldY = getScrollY();
            int x = mScroller.getCurrX();
            int y = mScroller.getCurrY();

            if (oldX != x || oldY != y) {
                scrollTo(x, y);
                // Keep on drawing until the animation has finished.
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // Scrollbars measure against the scaled child size; e.g. a 400-pixel child at 2x gives a
        // range of 800.
        return ZoomScrollView.this.getChildWidth();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return ZoomScrollView.this.getChildHeight();
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        // The visible part is the inner size, excluding padding.
        return ZoomScrollView.this.getWidth() - getPaddingRight() - getPaddingLeft();
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return ZoomScrollView.this.getHeight() - getPaddingBottom() - getPaddingTop();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        // Clamped at 0, so a negative scroll position never yields a negative scrollbar offset.
        return Math.max(0, ZoomScrollView.this.getScrollY());
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return Math.max(0, ZoomScrollView.this.getScrollX());
    }

    /**
     * Current zoom of the child. It starts at 1, and onScale keeps it between 1 and 3.
     */
    private float mScale = 1.0f;
    /**
     * Focus from the previous scale event, used to turn focus movement into panning.
     */
    private float mLastFocusX;
    private float mLastFocusY;

    /**
     * Records the pinch focus so the first onScale pans from it. Returning true lets the detector
     * continue the gesture and sets mZooming.
     */
    public boolean onScaleBegin(float focusX, float focusY) {
        // Storing focus point
        mLastFocusX = focusX;
        mLastFocusY = focusY;

        return true;
    }

    // Callback executed by the GestureListener.
    public boolean onScale(float focusX, float focusY, float deltaScale) {

        // With no child there is nothing to scale, and the detector receives false.
        if (getChildCount() <= 0)
        {
            return false;
        }

        final View view = ZoomScrollView.this.getChildAt(0);

        // The detector's factor is relative to the previous event, so it multiplies into the
        // running scale; e.g. 1.5 times a delta of 2.5 gives 3.75, which is clamped to 3.
        float scale = mScale * deltaScale;
        if (scale < 1.f)
        {
            scale = 1.f;
        }
        else if (scale > 3.f)
        {
            scale = 3.f;
        }

        // Pan from focus movement. Scroll is in screen pixels, so content follows the fingers.
        float dx = mLastFocusX - focusX;
        float dy = mLastFocusY - focusY;
        mLastFocusX = focusX;
        mLastFocusY = focusY;

        // Skipped when clamping leaves the scale unchanged, e.g. pinching further at 3x, which
        // leaves pure panning.
        if (mScale != scale)
        {
            // Keeps the content point under the focus fixed. Example: scroll 100, mScale 1, focus
            // 200, scale 2. The previous point is 300, the new point is 200 + 400 = 600, and the
            // delta is 300, so scroll becomes 400. The ratio is scale / mScale, so a clamped scale
            // moves the content only as far as it was zoomed.
            final float previousScrollX = getScrollX();
            final float previousScrollY = getScrollY();
            final float previousGestureX = previousScrollX + focusX;
            final float previousGestureY = previousScrollY + focusY;
            final float newScrollX = previousScrollX * scale / mScale;
            final float newScrollY = previousScrollY * scale / mScale;
            final float newGestureX = newScrollX + focusX * scale / mScale;
            final float newGestureY = newScrollY + focusY * scale / mScale;

            final float totalDeltaX = newGestureX - previousGestureX;
            final float totalDeltaY = newGestureY - previousGestureY;

            mScale = scale;

            // Focus panning and zoom compensation are summed into one scroll step.
            dx += totalDeltaX;
            dy += totalDeltaY;

            // Apply the new scale to the child
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.postInvalidate();
        }

        // Truncated to whole pixels, then clamped to the scroll range by onScroll.
        return onScroll((int) dx, (int) dy, true);
    }

    public boolean onScroll(int distanceX, int distanceY, boolean forceInvalidate)
    {
        final int scrollX = ZoomScrollView.this.getScrollX();
        final int scrollY = ZoomScrollView.this.getScrollY();
        final int scrollRangeX = ZoomScrollView.this.getScrollRangeX();
        final int scrollRangeY = ZoomScrollView.this.getScrollRangeY();

        // Distances are added, so positive values move the view toward the child's right and
        // bottom edges.
        int newScrollX = scrollX + distanceX;
        int newScrollY = scrollY + distanceY;

        // Each axis is clamped to 0..range; e.g. scroll 190 plus 30 with a range of 200 stops at
        // 200.
        if (newScrollX < 0)
        {
            newScrollX = 0;
        }
        else if (newScrollX > scrollRangeX)
        {
            newScrollX = scrollRangeX;
        }
        if (newScrollY < 0)
        {
            newScrollY = 0;
        }
        else if (newScrollY > scrollRangeY)
        {
            newScrollY = scrollRangeY;
        }

        // A change of at most one pixel on both axes does not scroll, so tiny jitter is dropped.
        if (Math.abs(newScrollX - scrollX) > 1 || Math.abs(newScrollY - scrollY) > 1) {
            ZoomScrollView.this.scrollTo(newScrollX, newScrollY);
        }

        return true;
    }

    public boolean onFling(float velocityX, float velocityY)
    {
        // Flings below 100 pixels per second on both axes are ignored, and the detector is told
        // the event went unhandled.
        if (Math.abs(velocityX) < 100 && Math.abs(velocityY) < 100)
        {
            // Too small to care
            return false;
        }

        // The scroller gets the negated X velocity and the Y value as passed. Since the listener
        // has already negated Y, both axes move opposite to the finger's velocity, so the content
        // follows the finger. Bounds are the current scroll ranges, with no overscroll.
        final int scrollX = ZoomScrollView.this.getScrollX();
        final int scrollY = ZoomScrollView.this.getScrollY();
        final int scrollRangeX = ZoomScrollView.this.getScrollRangeX();
        final int scrollRangeY = ZoomScrollView.this.getScrollRangeY();

        // Finally start a fling
        mScroller.fling(scrollX, scrollY, (int) -velocityX, (int) velocityY, 0, scrollRangeX, 0, scrollRangeY, 0, 0);
        // Trigger a scroll
        ZoomScrollView.this.postInvalidateOnAnimation();

        return true;
    }

    public boolean onTouchDown()
    {
        // A finger landing stops a running fling. Returning true lets the detector go on to
        // deliver scroll and fling events for this gesture.
        if (!mScroller.isFinished())
        {
            // Cancel current scrolling
            mScroller.abortAnimation();
        }

        return true;
    }

    // Gesture manager that is forwarding events to the scrollview

    private static class GestureListener implements GestureDetector.OnGestureListener,
            ScaleGestureDetector.OnScaleGestureListener {
        /**
         * A weak reference, so the listener alone does not keep the view reachable. Each callback
         * returns false once the view has been collected.
         */
        private WeakReference<ZoomScrollView> mViewReference;

        public GestureListener(ZoomScrollView view) {
            mViewReference = new WeakReference<ZoomScrollView>(view);
        }

        /**
         * True from scale begin to scale end; read by onInterceptTouchEvent and onScroll.
         */
        private boolean mZooming = false;

        @Override
        public boolean onDown(MotionEvent e) {

            final ZoomScrollView view = mViewReference.get();
            return view != null ? view.onTouchDown() : false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            final ZoomScrollView view = mViewReference.get();
            // Y velocity is negated here and X velocity in ZoomScrollView.onFling.
            return view != null ? view.onFling(velocityX, -velocityY) : false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        /**
         * During a pinch, panning comes from focus movement in onScale, so plain scroll events are
         * dropped to avoid moving twice.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // Do not do anything if we are zooming
            if (!mZooming)
            {
                final ZoomScrollView view = mViewReference.get();
                if (view != null)
                {
                    return view.onScroll((int) distanceX, (int) distanceY, false);
                }
            }

            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            final ZoomScrollView view = mViewReference.get();
            return view != null ? view.onScale(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor()) : false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            final ZoomScrollView view = mViewReference.get();
            if (view != null)
            {
                // We need the current zooming status to catch scroll event later
                mZooming = view.onScaleBegin(detector.getFocusX(), detector.getFocusY());
                return mZooming;
            }
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

            final ZoomScrollView view = mViewReference.get();
            if (view != null)
            {
                // Nothing to do, we can also reset zooming
                mZooming = false;
            }
        }

        public boolean isZooming() {
            return mZooming;
        }
    }

    // Scroll range related

    private int getChildWidth()
    {
        if (getChildCount() <= 0)
        {
            return 0;
        }

        final View child = ZoomScrollView.this.getChildAt(0);
        // Scaled width truncated to an int. The added 0.1 keeps a product that falls just short of
        // a whole number from dropping a pixel; e.g. 400 at 1.5 gives 600.
        return (int)(+ child.getWidth() * mScale + 0.1f);
    }

    private int getScrollRangeX()
    {
        if (getChildCount() <= 0)
        {
            return 0;
        }

        // How far the scaled child extends past the inner width; e.g. a scaled width of 600 in a
        // 400-pixel view with no padding gives 200, and a smaller child gives 0.
        final int scrollRange = Math.max(0,
                getChildWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
        return scrollRange;
    }

    private int getChildHeight()
    {
        if (getChildCount() <= 0)
        {
            return 0;
        }

        final View child = ZoomScrollView.this.getChildAt(0);
        return (int)(+ child.getHeight() * mScale + 0.1f);
    }

    private int getScrollRangeY()
    {
        if (getChildCount() <= 0)
        {
            return 0;
        }

        // Same as the horizontal range, using height and top and bottom padding.
        final int scrollRange = Math.max(0,
                getChildHeight() - (getHeight() - getPaddingBottom() - getPaddingTop()));
        return scrollRange;
    }

    // *** Scroll overrides ***
    @Override
    public boolean canScrollHorizontally(int direction) {
        final int scrollX = ZoomScrollView.this.getScrollX();
        boolean canScroll = false;
        // A positive direction asks about moving toward the right end and a negative one toward
        // the left; zero returns false.
        if (direction > 0)
        {
            canScroll = getScrollRangeX() > scrollX;
        } else if (direction < 0)
        {
            canScroll = scrollX > 0;
        }

        return canScroll;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        final int scrollY = ZoomScrollView.this.getScrollY();
        boolean canScroll = false;
        // A positive direction asks about moving toward the bottom and a negative one toward the
        // top; zero returns false.
        if (direction > 0)
        {
            canScroll = getScrollRangeY() > scrollY;
        } else if (direction < 0)
        {
            canScroll = scrollY > 0;
        }

        return canScroll;
    }
}

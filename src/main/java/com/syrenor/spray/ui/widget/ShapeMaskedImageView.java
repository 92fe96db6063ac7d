package com.syrenor.spray.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view whose image is clipped to the opaque area of a shape drawable, such as a chat
 * bubble. Without a shape the image is drawn as is.
 */
public class ShapeMaskedImageView extends ImageView {

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable shape;
    private int shapeRes;

    public ShapeMaskedImageView(Context context) {
        super(context);
        init();
    }

    public ShapeMaskedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShapeMaskedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    /**
     * Rows are rebound often, so the drawable is loaded again only when the resource changes.
     */
    public void setShape(@DrawableRes int drawableRes) {
        if (drawableRes != shapeRes) {
            shapeRes = drawableRes;
            shape = drawableRes != 0 ? ContextCompat.getDrawable(getContext(), drawableRes) : null;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shape == null || getWidth() == 0 || getHeight() == 0) {
            super.onDraw(canvas);
            return;
        }
        // The image is drawn into its own layer, then the shape is composited onto it with DST_IN,
        // which keeps the image only where the shape is opaque.
        int imageLayer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.onDraw(canvas);
        int maskLayer = canvas.saveLayer(0, 0, getWidth(), getHeight(), maskPaint);
        shape.setBounds(0, 0, getWidth(), getHeight());
        shape.draw(canvas);
        canvas.restoreToCount(maskLayer);
        canvas.restoreToCount(imageLayer);
    }
}

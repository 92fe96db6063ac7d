/*
 * Turns a bitmap Picasso loaded into a circle. The shorter side sets the square output, a clamped
 * shader shifted by half the excess centres the source, and one anti-aliased filled circle paints
 * it.
 */
package com.syrenor.spray.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Crops the image to a circle over its centred square.
 */
public class RoundedTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Example: a 100x60 source gives size 60 and a shift of -20 in x and 0 in y, so columns 20
        // to 79 fill the output.
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        float radius = size / 2f;
        new Canvas(output).drawCircle(radius, radius, radius, paint);

        // Picasso requires the source to be recycled when a new bitmap is returned.
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        return "rounded";
    }
}

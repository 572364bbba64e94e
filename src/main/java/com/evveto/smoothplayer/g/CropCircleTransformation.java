/*
 * A Glide transformation that cuts the largest centred square from a bitmap and paints it as a
 * circle. It draws onto a bitmap from Glide's pool when one fits, and onto a new bitmap otherwise.
 */
package com.evveto.smoothplayer.g;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

/**
 * Crops the centre square of a bitmap into a circle; outside it the result is transparent.
 */
public class CropCircleTransformation implements Transformation<Bitmap> {
    private final BitmapPool pool;

    public CropCircleTransformation(Context context) {
        pool = Glide.get(context).getBitmapPool();
    }

    @Override
    public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
        Bitmap source = resource.get();
        // For example, a 200x120 source gives a size of 120, and the shift below is -40 in x and 0
        // in y, so the shader samples the centre square.
        int size = Math.min(source.getWidth(), source.getHeight());

        Bitmap bitmap = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (bitmap == null)
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // A pooled bitmap can still hold old pixels, so it is cleared to keep the area outside the
        // circle transparent.
        bitmap.eraseColor(Color.TRANSPARENT);

        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);
        float radius = size / 2f;
        new Canvas(bitmap).drawCircle(radius, radius, radius, paint);

        return BitmapResource.obtain(bitmap, pool);
    }

    @Override
    public String getId() {
        // Glide uses this id in its cache keys, so changing it changes which cached results match.
        return "CropCircleTransformation";
    }
}

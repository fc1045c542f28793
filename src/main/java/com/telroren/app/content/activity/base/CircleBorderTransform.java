/*
 * Builds a Picasso transformation that center-crops an image to a square and draws it as a circle
 * inside a solid ring of borderColor, borderRadius pixels wide.
 */
package com.telroren.app.content.activity.base;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircleBorderTransform {

    private int borderColor = Color.WHITE;
    private int borderRadius = 20;

    public CircleBorderTransform borderColor(int borderColor) {
        this.borderColor = borderColor;
        return this;
    }

    public CircleBorderTransform borderRadius(int borderRadius) {
        this.borderRadius = borderRadius;
        return this;
    }

    public Transformation build() {
        // The anonymous transformation reads the builder's fields when it runs, so later
        // borderColor or borderRadius calls change both its output and its key.
        return new Transformation() {

            @Override
            public Bitmap transform(Bitmap source) {

                // Center crop: a 200x100 source gives size 100, x 50, y 0.
                int size = Math.min(source.getWidth(), source.getHeight());

                int x = (source.getWidth() - size) / 2;
                int y = (source.getHeight() - size) / 2;

                Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
                // createBitmap can return the source itself when the crop covers all of it, and
                // that bitmap must not be recycled here.
                if (squaredBitmap != source) {
                    source.recycle();
                }

                Bitmap output = Bitmap.createBitmap(size, size, squaredBitmap.getConfig());

                Canvas canvas = new Canvas(output);

                Paint paint = new Paint();
                paint.setShader(new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                paint.setAntiAlias(true);

                float r = size / 2f;
                Paint p = new Paint();
                p.setColor(borderColor);
                p.setAntiAlias(true);
                canvas.drawCircle(r, r, r, p);
                // The image circle is drawn over the full border-colored disc; with size 100 and
                // the default 20, r is 50 and the image radius 30.
                canvas.drawCircle(r, r, r - borderRadius, paint);
                squaredBitmap.recycle();

                return output;
            }

            @Override
            public String key() {
                // Picasso caches results by this key, so it includes both settings.
                return "circle" + borderColor + borderRadius;
            }

        };
    }
}

/*
 * Stand-in for Android Image Cropper's CropImageView (com.theartofdev.edmodo.cropper): the versions the
 * registries serve are built on androidx, and the app also calls getOriBitmap(), which the published
 * view does not have, so the view is written here from the way CropPhotoActivity uses it.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a bitmap with a crop rectangle over it. The rectangle is moved by dragging inside it and
 * resized by dragging a corner; with an aspect ratio set it keeps that ratio. The rectangle is kept in
 * pixels of the image as shown, that is after {@link #rotateImage(int)}; {@link #getOriBitmap()} is
 * the image as loaded, before any rotation.
 */
public class CropImageView extends View {

    /** How the image is fitted into the view. */
    public enum ScaleType {
        /** Scaled up or down to fill the view's width or height. */
        FIT_CENTER,
        /** Scaled down to fit the view, never up; centred. */
        CENTER_INSIDE
    }

    /** Called on the main thread when {@link #setImageUriAsync(Uri)} has finished. */
    public interface OnSetImageUriCompleteListener {
        /** error is null when the image was loaded. */
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    /** Called on the main thread when {@link #getCroppedImageAsync()} has finished. */
    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /** Outcome of a crop: the cropped bitmap, or the error that stopped it. */
    public static class CropResult {

        private final Bitmap mBitmap;
        private final Exception mError;
        private final Rect mCropRect;
        private final int mRotation;

        CropResult(Bitmap bitmap, Exception error, Rect cropRect, int rotation) {
            mBitmap = bitmap;
            mError = error;
            mCropRect = cropRect;
            mRotation = rotation;
        }

        /** The cropped image, or null on error. */
        public Bitmap getBitmap() {
            return mBitmap;
        }

        /** Null when the crop succeeded. */
        public Exception getError() {
            return mError;
        }

        /** The crop rectangle in pixels of the rotated image. */
        public Rect getCropRect() {
            return mCropRect;
        }

        /** Clockwise rotation of the image, in degrees: 0, 90, 180 or 270. */
        public int getRotation() {
            return mRotation;
        }
    }

    private static final int DIM_COLOR = 0xAA000000;
    private static final int FRAME_COLOR = 0xFFFFFFFF;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mDimPaint = new Paint();
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    private OnSetImageUriCompleteListener mOnSetImageUriCompleteListener;
    private OnCropImageCompleteListener mOnCropImageCompleteListener;

    private ScaleType mScaleType = ScaleType.FIT_CENTER;
    private int mAspectRatioX;
    private int mAspectRatioY;

    /** The image as loaded. */
    private Bitmap mOriBitmap;
    /** The image as shown: mOriBitmap turned by mRotation. */
    private Bitmap mBitmap;
    private int mRotation;
    /** Crop rectangle in mBitmap pixels. */
    private final RectF mCropRect = new RectF();

    /** Image to view: view = image * mScale + offset. */
    private float mScale = 1f;
    private float mOffsetX;
    private float mOffsetY;

    private static final int DRAG_NONE = 0;
    private static final int DRAG_MOVE = 1;
    private static final int DRAG_CORNER = 2;
    private int mDragMode = DRAG_NONE;
    /** While a corner is dragged: the opposite corner, which stays put (image pixels). */
    private float mAnchorX;
    private float mAnchorY;
    private float mLastX;
    private float mLastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDensity = context.getResources().getDisplayMetrics().density;
        mDimPaint.setColor(DIM_COLOR);
        mFramePaint.setColor(FRAME_COLOR);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(2 * mDensity);
        mHandlePaint.setColor(FRAME_COLOR);
        mHandlePaint.setStyle(Paint.Style.FILL);
    }

    // ========== Settings ==========

    /** Keeps the crop rectangle at aspectRatioX : aspectRatioY. */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        if (aspectRatioX <= 0 || aspectRatioY <= 0) {
            throw new IllegalArgumentException("Aspect ratio must be positive");
        }
        mAspectRatioX = aspectRatioX;
        mAspectRatioY = aspectRatioY;
        if (mBitmap != null) {
            fitCropRectToAspect();
            invalidate();
        }
    }

    public void setScaleType(ScaleType scaleType) {
        mScaleType = scaleType == null ? ScaleType.FIT_CENTER : scaleType;
        invalidate();
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        mOnSetImageUriCompleteListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        mOnCropImageCompleteListener = listener;
    }

    // ========== Image ==========

    /**
     * Loads the image at uri (file or content) on a worker thread, shows it unrotated with the
     * default crop rectangle, then tells the listener.
     */
    public void setImageUriAsync(final Uri uri) {
        final Context context = getContext().getApplicationContext() != null
                ? getContext().getApplicationContext() : getContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Exception error = null;
                InputStream in = null;
                try {
                    in = context.getContentResolver().openInputStream(uri);
                    if (in == null) {
                        throw new IOException("Cannot open " + uri);
                    }
                    bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap == null) {
                        throw new IOException("Cannot decode image " + uri);
                    }
                } catch (Exception e) {
                    error = e;
                } catch (OutOfMemoryError e) {
                    error = new IOException("Image too large: " + uri);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                final Bitmap loaded = bitmap;
                final Exception failure = error;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded != null) {
                            setBitmap(loaded);
                        }
                        if (mOnSetImageUriCompleteListener != null) {
                            mOnSetImageUriCompleteListener.onSetImageUriComplete(CropImageView.this, uri, failure);
                        }
                    }
                });
            }
        }, "CropImageView-load").start();
    }

    /** The image as loaded, before any rotation; null until one is loaded. */
    public Bitmap getOriBitmap() {
        return mOriBitmap;
    }

    private void setBitmap(Bitmap bitmap) {
        mOriBitmap = bitmap;
        mBitmap = bitmap;
        mRotation = 0;
        resetCropRect();
        invalidate();
    }

    /**
     * Turns the image clockwise by degrees (a multiple of 90; others are rounded to the nearest one),
     * turning the crop rectangle with it.
     */
    public void rotateImage(int degrees) {
        if (mOriBitmap == null) {
            return;
        }
        int quarterTurns = Math.round(degrees / 90f) % 4;
        if (quarterTurns < 0) {
            quarterTurns += 4;
        }
        if (quarterTurns == 0) {
            return;
        }
        for (int i = 0; i < quarterTurns; i++) {
            // One clockwise quarter turn of an image h pixels high: (x, y) goes to (h - y, x).
            // The shown image's sides swap with every quarter turn.
            float h = (i % 2 == 0) ? mBitmap.getHeight() : mBitmap.getWidth();
            mCropRect.set(h - mCropRect.bottom, mCropRect.left, h - mCropRect.top, mCropRect.right);
        }
        mRotation = (mRotation + quarterTurns * 90) % 360;
        if (mRotation == 0) {
            mBitmap = mOriBitmap;
        } else {
            Matrix matrix = new Matrix();
            matrix.postRotate(mRotation);
            mBitmap = Bitmap.createBitmap(mOriBitmap, 0, 0, mOriBitmap.getWidth(), mOriBitmap.getHeight(), matrix, true);
        }
        clampCropRect();
        invalidate();
    }

    // ========== Crop rectangle ==========

    /** The crop rectangle in pixels of the image as shown; null until an image is loaded. */
    public Rect getCropRect() {
        if (mBitmap == null) {
            return null;
        }
        Rect rect = new Rect();
        mCropRect.round(rect);
        rect.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        return rect;
    }

    /** Places the crop rectangle, in pixels of the image as shown, cut to the image's bounds. */
    public void setCropRect(Rect rect) {
        if (mBitmap == null || rect == null || rect.isEmpty()) {
            return;
        }
        mCropRect.set(rect);
        clampCropRect();
        invalidate();
    }

    /** The image inside the crop rectangle; null until an image is loaded. */
    public Bitmap getCroppedImage() {
        if (mBitmap == null) {
            return null;
        }
        Rect rect = getCropRect();
        return Bitmap.createBitmap(mBitmap, rect.left, rect.top, rect.width(), rect.height());
    }

    /** Crops on a worker thread and gives the result to the crop listener. */
    public void getCroppedImageAsync() {
        final Bitmap source = mBitmap;
        final Rect rect = getCropRect();
        final int rotation = mRotation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap cropped = null;
                Exception error = null;
                try {
                    if (source == null) {
                        throw new IllegalStateException("No image to crop");
                    }
                    if (rect.isEmpty()) {
                        throw new IllegalStateException("Empty crop area");
                    }
                    cropped = Bitmap.createBitmap(source, rect.left, rect.top, rect.width(), rect.height());
                } catch (Exception e) {
                    error = e;
                } catch (OutOfMemoryError e) {
                    error = new IllegalStateException("Not enough memory to crop");
                }
                final CropResult result = new CropResult(cropped, error, rect, rotation);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnCropImageCompleteListener != null) {
                            mOnCropImageCompleteListener.onCropImageComplete(CropImageView.this, result);
                        }
                    }
                });
            }
        }, "CropImageView-crop").start();
    }

    /** Default rectangle: the largest one of the aspect ratio, centred (the whole image if none). */
    private void resetCropRect() {
        mCropRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        fitCropRectToAspect();
    }

    /** Shrinks the crop rectangle about its centre to the aspect ratio, inside the image. */
    private void fitCropRectToAspect() {
        if (mAspectRatioX <= 0 || mAspectRatioY <= 0) {
            clampCropRect();
            return;
        }
        float aspect = (float) mAspectRatioX / mAspectRatioY;
        float width = mCropRect.width();
        float height = mCropRect.height();
        if (width / height > aspect) {
            width = height * aspect;
        } else {
            height = width / aspect;
        }
        float cx = mCropRect.centerX();
        float cy = mCropRect.centerY();
        mCropRect.set(cx - width / 2f, cy - height / 2f, cx + width / 2f, cy + height / 2f);
        clampCropRect();
    }

    /** Moves the crop rectangle back inside the image, shrinking it only if it is larger. */
    private void clampCropRect() {
        float bw = mBitmap.getWidth();
        float bh = mBitmap.getHeight();
        float width = Math.min(mCropRect.width(), bw);
        float height = Math.min(mCropRect.height(), bh);
        float left = Math.max(0, Math.min(mCropRect.left, bw - width));
        float top = Math.max(0, Math.min(mCropRect.top, bh - height));
        mCropRect.set(left, top, left + width, top + height);
    }

    // ========== Drawing ==========

    private void updateTransform() {
        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (mBitmap == null || availableWidth <= 0 || availableHeight <= 0) {
            mScale = 1f;
            mOffsetX = getPaddingLeft();
            mOffsetY = getPaddingTop();
            return;
        }
        mScale = Math.min(availableWidth / mBitmap.getWidth(), availableHeight / mBitmap.getHeight());
        if (mScaleType == ScaleType.CENTER_INSIDE) {
            mScale = Math.min(mScale, 1f);
        }
        mOffsetX = getPaddingLeft() + (availableWidth - mBitmap.getWidth() * mScale) / 2f;
        mOffsetY = getPaddingTop() + (availableHeight - mBitmap.getHeight() * mScale) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null) {
            return;
        }
        updateTransform();
        Matrix matrix = new Matrix();
        matrix.postScale(mScale, mScale);
        matrix.postTranslate(mOffsetX, mOffsetY);
        canvas.drawBitmap(mBitmap, matrix, mBitmapPaint);

        float imageLeft = mOffsetX;
        float imageTop = mOffsetY;
        float imageRight = mOffsetX + mBitmap.getWidth() * mScale;
        float imageBottom = mOffsetY + mBitmap.getHeight() * mScale;
        float left = toViewX(mCropRect.left);
        float top = toViewY(mCropRect.top);
        float right = toViewX(mCropRect.right);
        float bottom = toViewY(mCropRect.bottom);

        // Dim the image outside the crop rectangle.
        canvas.drawRect(imageLeft, imageTop, imageRight, top, mDimPaint);
        canvas.drawRect(imageLeft, bottom, imageRight, imageBottom, mDimPaint);
        canvas.drawRect(imageLeft, top, left, bottom, mDimPaint);
        canvas.drawRect(right, top, imageRight, bottom, mDimPaint);

        canvas.drawRect(left, top, right, bottom, mFramePaint);
        float handle = 5 * mDensity;
        canvas.drawCircle(left, top, handle, mHandlePaint);
        canvas.drawCircle(right, top, handle, mHandlePaint);
        canvas.drawCircle(left, bottom, handle, mHandlePaint);
        canvas.drawCircle(right, bottom, handle, mHandlePaint);
    }

    private float toViewX(float imageX) {
        return mOffsetX + imageX * mScale;
    }

    private float toViewY(float imageY) {
        return mOffsetY + imageY * mScale;
    }

    private float toImageX(float viewX) {
        return (viewX - mOffsetX) / mScale;
    }

    private float toImageY(float viewY) {
        return (viewY - mOffsetY) / mScale;
    }

    // ========== Touch ==========

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null || !isEnabled()) {
            return false;
        }
        updateTransform();
        float x = toImageX(event.getX());
        float y = toImageY(event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragMode = startDrag(event.getX(), event.getY());
                mLastX = x;
                mLastY = y;
                if (mDragMode != DRAG_NONE && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return mDragMode != DRAG_NONE;
            case MotionEvent.ACTION_MOVE:
                if (mDragMode == DRAG_MOVE) {
                    mCropRect.offset(x - mLastX, y - mLastY);
                    clampCropRect();
                    invalidate();
                } else if (mDragMode == DRAG_CORNER) {
                    dragCorner(x, y);
                    invalidate();
                }
                mLastX = x;
                mLastY = y;
                return mDragMode != DRAG_NONE;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean handled = mDragMode != DRAG_NONE;
                mDragMode = DRAG_NONE;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                if (handled && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                return handled;
            default:
                return mDragMode != DRAG_NONE;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Picks a corner near the touch (view pixels), else the inside of the rectangle, else nothing. */
    private int startDrag(float viewX, float viewY) {
        float touchRadius = 24 * mDensity;
        float left = toViewX(mCropRect.left);
        float top = toViewY(mCropRect.top);
        float right = toViewX(mCropRect.right);
        float bottom = toViewY(mCropRect.bottom);
        float[][] corners = {{left, top}, {right, top}, {left, bottom}, {right, bottom}};
        float[][] anchors = {
                {mCropRect.right, mCropRect.bottom}, {mCropRect.left, mCropRect.bottom},
                {mCropRect.right, mCropRect.top}, {mCropRect.left, mCropRect.top}};
        int nearest = -1;
        float nearestDistance = touchRadius;
        for (int i = 0; i < corners.length; i++) {
            float distance = (float) Math.hypot(viewX - corners[i][0], viewY - corners[i][1]);
            if (distance <= nearestDistance) {
                nearest = i;
                nearestDistance = distance;
            }
        }
        if (nearest >= 0) {
            mAnchorX = anchors[nearest][0];
            mAnchorY = anchors[nearest][1];
            return DRAG_CORNER;
        }
        if (viewX >= left && viewX <= right && viewY >= top && viewY <= bottom) {
            return DRAG_MOVE;
        }
        return DRAG_NONE;
    }

    /** Puts the dragged corner at (x, y) in image pixels, keeping the opposite corner, the aspect ratio and the image bounds. */
    private void dragCorner(float x, float y) {
        float bw = mBitmap.getWidth();
        float bh = mBitmap.getHeight();
        boolean toRight = x >= mAnchorX;
        boolean toBottom = y >= mAnchorY;
        float maxWidth = toRight ? bw - mAnchorX : mAnchorX;
        float maxHeight = toBottom ? bh - mAnchorY : mAnchorY;
        float minSide = Math.min(Math.min(bw, bh), 40 * mDensity / mScale);

        float width = Math.min(Math.abs(x - mAnchorX), maxWidth);
        float height = Math.min(Math.abs(y - mAnchorY), maxHeight);
        if (mAspectRatioX > 0 && mAspectRatioY > 0) {
            float aspect = (float) mAspectRatioX / mAspectRatioY;
            // Follow whichever side the finger pulled further, then keep within the bounds.
            width = Math.max(width, height * aspect);
            width = Math.min(width, Math.min(maxWidth, maxHeight * aspect));
            width = Math.max(width, Math.min(minSide, Math.min(maxWidth, maxHeight * aspect)));
            height = width / aspect;
        } else {
            width = Math.max(width, Math.min(minSide, maxWidth));
            height = Math.max(height, Math.min(minSide, maxHeight));
        }
        float left = toRight ? mAnchorX : mAnchorX - width;
        float top = toBottom ? mAnchorY : mAnchorY - height;
        mCropRect.set(left, top, left + width, top + height);
    }
}

package com.sollerio.shiningglitterlivewallpaper.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted inside the view with a crop frame over it. The frame can be moved, and
 * resized by its corners. It is kept in bitmap coordinates so the crop is exact.
 */
public class CropView extends View {

    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int TOP_LEFT = 2;
    private static final int TOP_RIGHT = 3;
    private static final int BOTTOM_LEFT = 4;
    private static final int BOTTOM_RIGHT = 5;

    private Bitmap bitmap;
    /** Frame width : height is aspectX : aspectY. */
    private float aspectX = 1;
    private float aspectY = 1;
    private boolean fixedAspectRatio;

    /** The crop frame in bitmap coordinates. */
    private final RectF cropRect = new RectF();
    /** Where the bitmap is drawn, in view coordinates. */
    private final RectF imageRect = new RectF();
    /** View pixels per bitmap pixel. */
    private float scale;

    private final float touchRadius;
    private final float minFrameSize;
    private final float handleLength;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int dragMode = NONE;
    private float downX;
    private float downY;
    private final RectF downRect = new RectF();

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        minFrameSize = 40 * density;
        handleLength = 16 * density;
        dimPaint.setColor(0x99000000);
        dimPaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(0xFFFFFFFF);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        handlePaint.setColor(0xFFFFFFFF);
        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setStrokeWidth(4 * density);
    }

    /**
     * Shows a new bitmap and resets the frame.
     */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        updateImageRect();
        resetCropRect();
        invalidate();
    }

    /**
     * Sets the frame's width : height ratio to x : y. Values that are not positive are ignored.
     */
    public void setAspectRatio(int x, float y) {
        if (x <= 0 || !(y > 0) || Float.isInfinite(y)) {
            return;
        }
        aspectX = x;
        aspectY = y;
        resetCropRect();
        invalidate();
    }

    /**
     * When true, the frame keeps the aspect ratio while it is resized.
     */
    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
        resetCropRect();
        invalidate();
    }

    /**
     * The bitmap's pixels under the frame, or null without a bitmap.
     */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int left = clamp(Math.round(cropRect.left), 0, bitmapWidth - 1);
        int top = clamp(Math.round(cropRect.top), 0, bitmapHeight - 1);
        int right = clamp(Math.round(cropRect.right), left + 1, bitmapWidth);
        int bottom = clamp(Math.round(cropRect.bottom), top + 1, bitmapHeight);
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImageRect();
        resetCropRect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || imageRect.isEmpty()) {
            return;
        }
        canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);
        RectF frame = toViewRect(cropRect);
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, dimPaint);
        canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, dimPaint);
        canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, dimPaint);
        canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, dimPaint);
        canvas.drawRect(frame, borderPaint);
        float length = Math.min(handleLength, Math.min(frame.width(), frame.height()) / 2);
        drawHandle(canvas, frame.left, frame.top, length, length);
        drawHandle(canvas, frame.right, frame.top, -length, length);
        drawHandle(canvas, frame.left, frame.bottom, length, -length);
        drawHandle(canvas, frame.right, frame.bottom, -length, -length);
    }

    /** An L-shaped handle with its arms pointing along the frame's edges. */
    private void drawHandle(Canvas canvas, float x, float y, float dx, float dy) {
        canvas.drawLine(x, y, x + dx, y, handlePaint);
        canvas.drawLine(x, y, x, y + dy, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || imageRect.isEmpty() || scale <= 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragMode = findDragMode(event.getX(), event.getY());
                if (dragMode == NONE) {
                    return false;
                }
                downX = event.getX();
                downY = event.getY();
                downRect.set(cropRect);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == NONE) {
                    return false;
                }
                float dx = (event.getX() - downX) / scale;
                float dy = (event.getY() - downY) / scale;
                if (dragMode == MOVE) {
                    moveFrame(dx, dy);
                } else {
                    resizeFrame(dx, dy);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragMode != NONE;
                dragMode = NONE;
                return wasDragging;
            default:
                return dragMode != NONE;
        }
    }

    /**
     * The nearest corner within the touch radius, else MOVE inside the frame, else NONE.
     */
    private int findDragMode(float x, float y) {
        RectF frame = toViewRect(cropRect);
        float[][] corners = {
                {frame.left, frame.top},
                {frame.right, frame.top},
                {frame.left, frame.bottom},
                {frame.right, frame.bottom}};
        int[] modes = {TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT};
        int mode = NONE;
        float bestDistance = touchRadius;
        for (int i = 0; i < corners.length; i++) {
            float distance = (float) Math.hypot(x - corners[i][0], y - corners[i][1]);
            if (distance <= bestDistance) {
                bestDistance = distance;
                mode = modes[i];
            }
        }
        if (mode == NONE && frame.contains(x, y)) {
            mode = MOVE;
        }
        return mode;
    }

    /** Moves the frame from where it was at ACTION_DOWN, keeping its size inside the bitmap. */
    private void moveFrame(float dx, float dy) {
        float width = downRect.width();
        float height = downRect.height();
        float left = clamp(downRect.left + dx, 0, bitmap.getWidth() - width);
        float top = clamp(downRect.top + dy, 0, bitmap.getHeight() - height);
        cropRect.set(left, top, left + width, top + height);
    }

    /**
     * Moves the grabbed corner while the opposite corner stays fixed. The size is kept between
     * the minimum and the room left in the bitmap, and follows the aspect ratio when it is fixed.
     */
    private void resizeFrame(float dx, float dy) {
        boolean left = dragMode == TOP_LEFT || dragMode == BOTTOM_LEFT;
        boolean top = dragMode == TOP_LEFT || dragMode == TOP_RIGHT;
        float anchorX = left ? downRect.right : downRect.left;
        float anchorY = top ? downRect.bottom : downRect.top;
        float cornerX = (left ? downRect.left : downRect.right) + dx;
        float cornerY = (top ? downRect.top : downRect.bottom) + dy;
        float width = left ? anchorX - cornerX : cornerX - anchorX;
        float height = top ? anchorY - cornerY : cornerY - anchorY;
        float maxWidth = left ? anchorX : bitmap.getWidth() - anchorX;
        float maxHeight = top ? anchorY : bitmap.getHeight() - anchorY;
        float minSize = minFrameSize / scale;
        if (fixedAspectRatio) {
            float ratio = aspectY / aspectX;
            // The frame follows whichever side the finger pulls further.
            width = Math.max(width, height / ratio);
            float upper = Math.min(maxWidth, maxHeight / ratio);
            float lower = Math.min(Math.max(minSize, minSize / ratio), upper);
            width = clamp(width, lower, upper);
            height = width * ratio;
        } else {
            width = clamp(width, Math.min(minSize, maxWidth), maxWidth);
            height = clamp(height, Math.min(minSize, maxHeight), maxHeight);
        }
        float newLeft = left ? anchorX - width : anchorX;
        float newTop = top ? anchorY - height : anchorY;
        cropRect.set(newLeft, newTop, newLeft + width, newTop + height);
    }

    /**
     * The largest centred frame of the aspect ratio inside the bitmap, or the whole bitmap when
     * the ratio is not fixed. It depends only on the bitmap, not on the view size.
     */
    private void resetCropRect() {
        if (bitmap == null) {
            cropRect.setEmpty();
            return;
        }
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();
        float width = bitmapWidth;
        float height = bitmapHeight;
        if (fixedAspectRatio) {
            float ratio = aspectY / aspectX;
            if (bitmapWidth * ratio <= bitmapHeight) {
                height = bitmapWidth * ratio;
            } else {
                width = bitmapHeight / ratio;
            }
        }
        float left = (bitmapWidth - width) / 2;
        float top = (bitmapHeight - height) / 2;
        cropRect.set(left, top, left + width, top + height);
    }

    /** Fits the bitmap, centred and with its aspect kept, inside the view's padded area. */
    private void updateImageRect() {
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (bitmap == null || availableWidth <= 0 || availableHeight <= 0) {
            imageRect.setEmpty();
            scale = 0;
            return;
        }
        scale = Math.min((float) availableWidth / bitmap.getWidth(),
                (float) availableHeight / bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        float left = getPaddingLeft() + (availableWidth - width) / 2;
        float top = getPaddingTop() + (availableHeight - height) / 2;
        imageRect.set(left, top, left + width, top + height);
    }

    private RectF toViewRect(RectF rect) {
        return new RectF(imageRect.left + rect.left * scale, imageRect.top + rect.top * scale,
                imageRect.left + rect.right * scale, imageRect.top + rect.bottom * scale);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}

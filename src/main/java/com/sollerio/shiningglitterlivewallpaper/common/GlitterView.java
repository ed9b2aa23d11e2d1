/*
 * Custom view that paints glitter by stamping randomly chosen, randomly rotated bitmaps onto an
 * offscreen bitmap, and erases by drawing CLEAR-mode strokes onto that same bitmap; onDraw shows
 * the bitmap with the current alpha. onSizeChanged creates the bitmap and canvas, so drawing needs
 * a laid-out view. setBitmapArray supplies the stamps, and setViews must be called before any
 * touch in eraser mode because the magnifier and toolbar it sets are used there. Every touch is
 * first passed to an optional TouchListener, then paint mode stamps bursts and eraser mode extends
 * a Path and updates a round magnifier.
 */
package com.sollerio.shiningglitterlivewallpaper.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Random;

public class GlitterView extends View {

    private LinearLayout toolbar;
    private RelativeLayout container;
    private ImageView magnifier;

    int viewWidth;
    int viewHeight;
    /**
     * Size of the top-left zone: 80 dp wide, and 80 dp plus the status bar height tall; touches
     * inside it move the toolbar's contents to the right.
     */
    private int thresholdX;
    private int thresholdY;

    private Context context;

    /**
     * Upper bound on the size of a stamp in px; stampAround sets it equal to radius.
     */
    public double cellSize = 0;
    /**
     * Ring spacing in px, computed as width / brushSize; a 1080 px view with brushSize 40 gives
     * 27.
     */
    public int radius = 0;
    /**
     * Divisor of the view width, so a larger value gives a smaller radius and smaller stamps.
     */
    public int brushSize = 40;
    public int eraserSize = 40;

    /**
     * Opacity from 0 to 255 applied to the whole painted layer at draw time, not to each stamp.
     */
    public int alpha = 255;

    public Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Bitmap bitmap;
    public Canvas canvas;
    public Random random = new Random();
    public ArrayList<Bitmap> bitmaps = new ArrayList<>();
    public Path path;
    public Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint stampPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint cursorPaint = new Paint();
    public Mode mode = Mode.PAINT;

    /**
     * Last stamp or eraser point. In paint mode it moves only when a burst fires, so the spacing
     * between bursts is measured from the last burst.
     */
    public float lastX;
    public float lastY;

    public enum Mode {
        PAINT,
        ERASER
    }

    /**
     * Does nothing when the stamp list is empty, draws the only bitmap when there is one, and
     * otherwise picks one at random.
     */
    private void stampRandomBitmap(int angle, int size, float x, float y, int ring) {
        if (this.bitmaps.size() > 0) {
            if (this.bitmaps.size() == 1) {
                drawStamp(this.bitmaps.get(0), angle, size, x, y, ring);
                return;
            }
            Bitmap stamp = this.bitmaps.get(new Random().nextInt(this.bitmaps.size()));
            // Whenever the pick is the second bitmap, its size is replaced by a third of a random
            // share of cellSize; with cellSize 27 and a random value of 0.9, (int) 24.3 / 3 gives
            // 8.
            if (stamp == this.bitmaps.get(1)) {
                size = (int) (this.cellSize * this.random.nextFloat()) / 3;
            }
            drawStamp(stamp, angle, size, x, y, ring);
        }
    }

    // ring 1 draws on the touch point, ring 2 at half the radius, ring 3 at the full radius
    private void drawStamp(Bitmap stamp, int angle, int size, float x, float y, int ring) {
        int half;
        float ringY;
        if (ring != 1) {
            int ringX;
            float distance;
            if (ring == 2) {
                // At ring 2 the offset is radius / 2 in integer division, so a radius of 27 places
                // the stamp 13 px from the touch, along the direction given by the cosine and sine
                // of the angle.
                ringX = (int) (x + this.radius / 2 * (float) Math.cos(Math.toRadians(angle)));
                half = size / 2;
                distance = this.radius / 2;
            } else {
                ringX = (int) (x + this.radius * (float) Math.cos(Math.toRadians(angle)));
                half = size / 2;
                distance = this.radius;
            }
            ringY = y + distance * (float) Math.sin(Math.toRadians(angle));
            // x and top become the stamp's top-left corner, so the stamp is centered on the ring
            // point; half is size / 2 on every branch.
            x = ringX - half;
        } else {
            half = size / 2;
            ringY = y;
            x = (int) x - half;
        }
        int top = (int) ringY - half;
        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.postTranslate(x, top);
        // Each stamp also gets its own random spin, independent of the ring angle.
        int spin = new Random().nextInt(360);
        int center = size / 2;
        int left = (int) x;
        // The pivot is the stamp's center, left + size / 2 and top + size / 2, so the spin does
        // not move the stamp.
        matrix.postRotate(spin, left + center, top + center);
        this.canvas.drawBitmap(stamp, matrix, this.stampPaint);
    }

    /**
     * Because pathPaint uses the CLEAR mode, the stroke turns the bitmap's pixels transparent; the
     * same growing path is redrawn on every move.
     */
    private void drawPath(Path strokePath) {
        this.canvas.drawPath(strokePath, this.pathPaint);
        postInvalidate();
    }

    private void initPaints(){
        this.stampPaint.setAntiAlias(true);
        this.stampPaint.setColor(Color.WHITE);
        this.stampPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // A transparent color with the CLEAR xfermode makes strokes erase rather than paint. The
        // stroke width follows eraserSize through setEraserSize.
        this.pathPaint.setAlpha(0);
        this.pathPaint.setColor(Color.TRANSPARENT);
        this.pathPaint.setAntiAlias(true);
        this.pathPaint.setStyle(Paint.Style.STROKE);
        this.pathPaint.setStrokeCap(Paint.Cap.ROUND);
        this.pathPaint.setStrokeJoin(Paint.Join.ROUND);
        this.pathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.pathPaint.setStrokeWidth(this.eraserSize);

        this.cursorPaint.setAntiAlias(true);
        this.cursorPaint.setColor(Color.WHITE);
        this.cursorPaint.setStyle(Paint.Style.STROKE);
        this.cursorPaint.setStrokeWidth(4);
    }

    public GlitterView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        initPaints();
    }

    /**
     * Draws one burst: a center stamp, three stamps 120 degrees apart at half the radius starting
     * from a random angle, and four stamps 60 degrees apart at the full radius, which span 180
     * degrees of the outer ring. Each stamp's size is a random share of cellSize. radius and
     * cellSize are recomputed from the current width on every call, so a change to brushSize
     * applies to the next burst.
     */
    public void stampAround(float touchX, float touchY) {
        int h = getHeight();
        int w = getWidth();
        this.radius = w / this.brushSize;
        this.cellSize = this.radius;
        // If the backing bitmap is missing, a new one is allocated and the existing canvas is
        // pointed at it.
        if (this.bitmap == null) {
            this.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            this.canvas.setBitmap(this.bitmap);
        }
        stampRandomBitmap(0, (int) (this.cellSize * this.random.nextFloat()), touchX, touchY, 1);

        int angle = this.random.nextInt(360);
        for (int i = 0; i < 3; i++) {
            stampRandomBitmap(angle, (int) (this.cellSize * this.random.nextFloat()), touchX, touchY, 2);
            angle += 120;
        }

        int outerAngle = this.random.nextInt(360);
        for (int i = 0; i < 4; i++) {
            stampRandomBitmap(outerAngle, (int) (this.cellSize * this.random.nextFloat()), touchX, touchY, 3);
            outerAngle += 60;
        }
        postInvalidate();
    }

    /**
     * Clears the drawing by allocating a new blank bitmap at the current size and pointing canvas
     * at it.
     */
    public void resetBitmap() {
        Bitmap previous = this.bitmap;
        if (previous != null) {
            previous.isRecycled();
        }
        this.bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        this.canvas.setBitmap(this.bitmap);
        postInvalidate();
    }

    public void setViews(ImageView magnifier, RelativeLayout container, LinearLayout toolbar) {
        this.thresholdX = WallpaperUtils.dpToPx(80);
        this.thresholdY = this.thresholdX + WallpaperUtils.getStatusBarHeight(context);

        this.magnifier = magnifier;
        this.container = container;
        this.toolbar = toolbar;
    }

    /**
     * Crops a 200 px square near the touch from a capture of the container and draws it as a
     * circle in the magnifier. The center is pulled inward so the crop stays inside the view: on a
     * 1080 px wide view, a touch at x 1050 becomes 980 and the crop starts at 880, while a touch
     * at x 40 gives cropLeft -60, which is raised to 1.
     */
    public void updateMagnifier(float touchX, float touchY) {
        // Inside the top-left zone the toolbar's contents move to the right; anywhere else they
        // sit on the left.
        if (thresholdX > touchX && thresholdY > touchY) {
            toolbar.setGravity(Gravity.RIGHT);
        } else {
            toolbar.setGravity(Gravity.LEFT);
        }

        float x = touchX;
        float y = touchY;

        if (x + 100 > viewWidth) {
            x = viewWidth - 100;
        }
        if (y + 100 > viewHeight) {
            y = viewHeight - 100;
        }

        int cropLeft = (int) (x - 100.0f);
        int cropTop = (int) (y - 100.0f);
        if (cropLeft - 1 < 0) {
            cropLeft = 1;
        }
        if (cropTop - 1 < 0) {
            cropTop = 1;
        }

        Bitmap bitmapResult = Bitmap.createBitmap(WallpaperUtils.captureView(container), cropLeft, cropTop, 200, 200);
        Bitmap output = Bitmap.createBitmap(bitmapResult.getWidth(), bitmapResult.getHeight(), Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(bitmapResult, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);
        Canvas c = new Canvas(output);
        // The circle's radius is half the crop width, 100 px, which gives a round lens that fills
        // the output.
        c.drawCircle(bitmapResult.getWidth() / 2, bitmapResult.getHeight() / 2, bitmapResult.getWidth() / 2, paint);

        magnifier.setImageBitmap(output);
    }

    /**
     * Nothing is drawn until the bitmap exists. In eraser mode a white ring whose diameter is
     * eraserSize marks the last touch point.
     */
    @Override
    public void onDraw(Canvas viewCanvas) {
        this.bitmapPaint.setAlpha(this.alpha);
        if (this.bitmap != null) {
            viewCanvas.drawBitmap(this.bitmap, 0.0f, 0.0f, this.bitmapPaint);
            if (this.mode == Mode.ERASER) {
                viewCanvas.drawCircle(this.lastX, this.lastY, this.eraserSize / 2.0f, this.cursorPaint);
            }
        }
    }

    /**
     * The first bitmap is kept across later size changes, so the drawing is neither rescaled nor
     * cleared when the view resizes. An OutOfMemoryError leaves the bitmap null.
     */
    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        this.viewWidth = width;
        this.viewHeight = height;
        if (this.bitmap != null) {
            return;
        }
        try {
            this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            this.canvas = new Canvas(this.bitmap);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // A disabled view consumes nothing, and the listener is not told about the event.
        if (!isEnabled()) {
            return false;
        }

        if (touchListener != null) {
            touchListener.onTouchEvent(motionEvent);
        }
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            this.lastX = x;
            this.lastY = y;
            if (this.mode != Mode.ERASER) {
                stampAround(x, y);
            } else {
                // Each press starts a new path with a zero-length segment, so a tap alone erases a
                // dot.
                this.path = new Path();
                this.path.moveTo(x, y);
                this.path.lineTo(x, y);
                drawPath(this.path);
            }
        } else if (action == MotionEvent.ACTION_UP) {
            if (this.mode == Mode.ERASER) {
                this.lastX = x;
                this.lastY = y;
                if (this.path != null) {
                    // Resetting the path on lift keeps the next stroke from redrawing this one.
                    this.path.reset();
                }
                postInvalidate();
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            float dx = Math.abs(x - this.lastX);
            float dy = Math.abs(y - this.lastY);
            if (this.mode != Mode.ERASER) {
                // Paint mode stamps again only after the finger moves at least two radii on either
                // axis from the last burst; with a radius of 27, that is 54 px.
                if (dx >= this.radius * 2 || dy >= this.radius * 2) {
                    this.lastX = x;
                    this.lastY = y;
                    try {
                        stampAround(x, y);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            } else {
                this.lastX = x;
                this.lastY = y;
                if (this.path != null) {
                    this.path.lineTo(x, y);
                    drawPath(this.path);
                }
            }
        }

        // In eraser mode only, the magnifier appears on press, follows the finger on move and
        // hides on lift; this needs setViews to have been called.
        if (mode == Mode.ERASER) {
            if (action == MotionEvent.ACTION_DOWN && mode == Mode.ERASER) {
                magnifier.setVisibility(View.VISIBLE);
            } else if (action == MotionEvent.ACTION_UP) {
                magnifier.setVisibility(View.GONE);
            } else if (action == MotionEvent.ACTION_MOVE) {
                updateMagnifier(x, y);
            }
        }

        // Returning true claims the whole gesture, so the move and up events keep arriving.
        return true;
    }

    /**
     * This int overload sets a value from 0 to 255 that only onDraw applies to the painted layer.
     */
    public void setAlpha(int value) {
        this.alpha = value;
        invalidate();
    }

    /**
     * Replaces the stamp set with the given bitmaps while keeping the same list object, so
     * stampRandomBitmap sees the new contents.
     */
    public void setBitmapArray(ArrayList<Bitmap> arrayList) {
        if (this.bitmaps != null) {
            if (this.bitmaps.size() > 0) {
                this.bitmaps.clear();
            }
            this.bitmaps.addAll(arrayList);
        }
    }

    /**
     * Takes effect on the next stampAround, which recomputes radius from this value.
     */
    public void setBrushSize(int size) {
        this.brushSize = size;
    }

    /**
     * Updates the stroke width at once, so the current erase path is redrawn at the new width on
     * its next move.
     */
    public void setEraserSize(int size) {
        this.eraserSize = size;
        this.pathPaint.setStrokeWidth(size);
    }

    public void setMode(Mode newMode) {
        this.mode = newMode;
    }

    TouchListener touchListener;
    public void setOnTouchEvent(TouchListener touchListener) {
        this.touchListener = touchListener;
    }
}

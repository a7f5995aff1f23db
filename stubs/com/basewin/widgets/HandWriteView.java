/*
 * Stand-in for the terminal SDK's signature pad view (com.basewin.widgets.HandWriteView), which no
 * registry serves. A View that keeps the strokes drawn on it with a finger or pen, in black on a
 * white bitmap of the view's size: a() clears them, e() tells whether anything was drawn, and
 * getCachebBitmap() gives the bitmap (the SDK's own spelling).
 */
package com.basewin.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HandWriteView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;
    private boolean hasStrokes;
    private float lastX;
    private float lastY;

    public HandWriteView(Context context) {
        this(context, null);
    }

    public HandWriteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HandWriteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Clears the strokes. */
    public void a() {
        path.reset();
        hasStrokes = false;
        if (cacheBitmap != null) {
            cacheBitmap.eraseColor(Color.WHITE);
        }
        invalidate();
    }

    /** Whether anything has been drawn since the last clear. */
    public boolean e() {
        return hasStrokes;
    }

    /** The strokes drawn so far, black on white, at the view's size. */
    public Bitmap getCachebBitmap() {
        ensureCache(Math.max(getWidth(), 1), Math.max(getHeight(), 1));
        return cacheBitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            Bitmap old = cacheBitmap;
            cacheBitmap = null;
            ensureCache(w, h);
            if (old != null) {
                cacheCanvas.drawBitmap(old, 0, 0, null);
            }
        }
    }

    private void ensureCache(int w, int h) {
        if (cacheBitmap == null || cacheBitmap.getWidth() != w || cacheBitmap.getHeight() != h) {
            cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            cacheBitmap.eraseColor(Color.WHITE);
            cacheCanvas = new Canvas(cacheBitmap);
            cacheCanvas.drawPath(path, paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cacheBitmap != null) {
            canvas.drawBitmap(cacheBitmap, 0, 0, null);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                hasStrokes = true;
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                hasStrokes = true;
                ensureCache(Math.max(getWidth(), 1), Math.max(getHeight(), 1));
                cacheCanvas.drawPath(path, paint);
                path.reset();
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }
}

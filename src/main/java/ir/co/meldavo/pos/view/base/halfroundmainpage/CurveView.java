/*
 * Builds a horizontal band shape, a small right-pointing chevron and a radial glow shader, all
 * sized from the view's current width and height. initPaints configures four paints once at
 * construction. onDraw rebuilds both paths, the bounds rectangle and the gradient on every call,
 * so a size change is picked up on the next draw. The dashed, stroke and border paints are
 * prepared here but are not referenced in onDraw.
 */
package ir.co.meldavo.pos.view.base.halfroundmainpage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import util.DpUtil;

public class CurveView extends View {
    private Paint dashedPaint;
    private Paint strokePaint;
    private Paint glowPaint;

    private Paint borderPaint;
    private Path arrowPath;

    private Path curvePath;
    /**
     * Reused each draw to hold the band's extent; its center feeds the glow gradient.
     */
    private RectF bounds;

    public CurveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CurveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context, attrs);
    }

    private void initPaints(Context context, AttributeSet attrs) {
        bounds = new RectF();
        dashedPaint = new Paint();
        dashedPaint.setStyle(Paint.Style.STROKE);
        // Dashes are 4dp on and 4dp off, starting at phase 0.
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{
                DpUtil.dpToPx(4),
                DpUtil.dpToPx(4)}, 0));

        dashedPaint.setColor(Color.WHITE);

        dashedPaint.setStrokeWidth(DpUtil.dpToPx(2));
        dashedPaint.setStrokeJoin(Paint.Join.ROUND);
        dashedPaint.setStrokeCap(Paint.Cap.ROUND);

        dashedPaint.setAntiAlias(true);
        dashedPaint.setDither(true);

        // This must come after setColor, because setColor replaces the alpha with the color's own
        // opaque alpha; 128 is about half transparent.
        dashedPaint.setAlpha(128);


        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(DpUtil.dpToPx(2));
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        // As above, this alpha is set after the color so the opaque white does not override it.
        strokePaint.setAlpha(128);

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(DpUtil.dpToPx(3));
        borderPaint.setStrokeCap(Paint.Cap.SQUARE);
        arrowPath = new Path();

        glowPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        glowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        glowPaint.setStrokeWidth(DpUtil.dpToPx(3));
        glowPaint.setStrokeCap(Paint.Cap.SQUARE);
        // There is no setColor here; the alpha of 220 out of 255 scales whatever the shader set
        // below produces.
        glowPaint.setAlpha(220);
        curvePath = new Path();
    }

    /**
     * The lint check is suppressed because a new RadialGradient is allocated on every draw.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int indent = -width / 8;
        // Before layout the size is 0. Returning early also avoids building a RadialGradient with
        // a radius of 0, which Android rejects.
        if (width <= 0 || height <= 0) {
            super.onDraw(canvas);
            return;
        }
        // The division is done in int before widening, so a height of 101 gives 50.0, not 50.5.
        float yPosition = height / 2;
        float xPosition = width / 2;

        arrowPath.reset();
        // The chevron runs from 5dp up and left of the center, to the center, then to 5dp down and
        // left, so its point faces right.
        arrowPath.moveTo(xPosition - DpUtil.dpToPx(5), yPosition - DpUtil.dpToPx(5));
        arrowPath.lineTo(xPosition, yPosition);
        arrowPath.lineTo(xPosition - DpUtil.dpToPx(5), yPosition + DpUtil.dpToPx(5));

        curvePath.reset();
        // The band is 60dp tall and centered vertically.
        float curveTop = yPosition - DpUtil.dpToPx(30);
        float curveBottom = yPosition + DpUtil.dpToPx(30);
        curvePath.moveTo(0, curveTop);
        // Between x = 48dp and 60dp the top edge rises to a peak 6dp higher at 54dp, forming a
        // small notch.
        curvePath.lineTo(DpUtil.dpToPx(48), curveTop);
        curvePath.lineTo(DpUtil.dpToPx(54), curveTop - DpUtil.dpToPx(6));
        curvePath.lineTo(DpUtil.dpToPx(60), curveTop);

        curvePath.lineTo(width, curveTop);
        curvePath.lineTo(width, curveBottom);
        curvePath.lineTo(DpUtil.dpToPx(60), curveBottom);
        // The same notch is mirrored downward on the bottom edge. close() then joins the left end
        // to make a closed outline.
        curvePath.lineTo(DpUtil.dpToPx(54), curveBottom + DpUtil.dpToPx(6));
        curvePath.lineTo(DpUtil.dpToPx(48), curveBottom);
        curvePath.lineTo(0, curveBottom);
        curvePath.close();

        bounds.set(0, curveTop, width, curveBottom);


        glowPaint.setShader(
                new RadialGradient(bounds.centerX(), bounds.centerY(), width / 2 + width / 3, 0, Color.WHITE, Shader.TileMode.MIRROR));
        canvas.drawPath(curvePath, glowPaint);
    }
}

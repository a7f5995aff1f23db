/*
 * Draws a fixed Persian prompt along a half-ellipse arc instead of laying text out in a line. init
 * builds the arc path and the paint once, and onDraw renders the string along that path on every
 * draw.
 */
package ir.co.meldavo.pos.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CircleTextView extends AppCompatTextView {

    private Path path;
    private Paint paint;


    public CircleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {

        path = new Path();

        // These are raw pixel values, not scaled by density or view size, so the arc sits at the
        // same pixel spot on every screen.
        float circleXPos = 520f;
        float circleYPos = 360f;
        float radius = 370f;

        // The bounds run from (520,360) to (890,790), which is 370 wide and 430 tall, so the arc
        // is a slice of an ellipse rather than a circle.
        RectF rectF = new RectF(circleXPos,
                circleYPos,
                circleXPos + radius,
                circleYPos + radius + 60);
        // Android measures the start angle from three o'clock and sweeps clockwise, so starting at
        // 90 (bottom) and sweeping 180 runs through the left side to the top, and the text climbs
        // the left half.
        path.addArc(rectF, 90, 180);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.WHITE);
        paint.setTextSize(52f);
        paint.setTypeface(getTypeface());
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // A vOffset of 20 moves the glyphs 20px off the path toward its lower side.
        canvas.drawTextOnPath("عملیات مورد نظر را انتخاب کنید  ", path, 0, 20, paint);
        invalidate();
    }
}

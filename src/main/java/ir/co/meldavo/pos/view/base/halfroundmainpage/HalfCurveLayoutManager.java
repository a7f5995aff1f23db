/*
 * Child layout for a vertically scrolling list that bends items along a fixed curve and highlights
 * the one near the middle. For each child, applyTransformation turns the child's vertical centre
 * into a fraction of the list height, widened by half a child at each end, and maps it to a
 * distance along a Path made by buildPath. The child is then shifted sideways and vertically onto
 * that point. A child centred between 43% and 58% of the list height gets yellow border and label,
 * larger text and a 1.1 scale, and h0(child) goes into the static selectedIndex; other children
 * get white styling and scale 1.
 */
package ir.co.meldavo.pos.view.base.halfroundmainpage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

public class HalfCurveLayoutManager extends CenterEdgeItemsRecyclerView.ChildLayoutManager {


    private Path path = new Path();
    private PathMeasure pathMeasure = new PathMeasure();
    private int cachedWidth;
    private float pathLength;
    private float[] tangent = new float[2];
    private float[] position = new float[2];
    private float[] anchor = new float[2];


    Context context;
    private RecyclerView recyclerView;
    private int recyclerHeight;

    private int recyclerWidth;
    private static int selectedIndex;
    private float topY;
    private float bottomY;
    private float scaleFactor;

    /**
     * Scales by densityDpi/160, so at 480 dpi 10 dp gives 30 px.
     */
    public static float dpToPx(float dp, Context context) {
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    private void buildPath(int width, int height) {

        // The curve depends only on screen density; it is rebuilt when the given height differs
        // from cachedWidth, which then stores 400 dp in pixels.
        if (cachedWidth != height) {
            cachedWidth = (int) dpToPx(400, context);
            topY = dpToPx(5,context);
            bottomY = dpToPx(520,context);
            scaleFactor = 20.416668f;
            path.reset();
            path.moveTo(-dpToPx(410,context), topY);
            path.lineTo(-dpToPx(300,context), dpToPx(10,context));
            path.cubicTo(dpToPx(60,context), dpToPx(40,context), dpToPx(20,context), dpToPx(170,context), dpToPx(40,context), dpToPx(210,context));
            path.cubicTo(dpToPx(30,context), dpToPx(210,context), dpToPx(80,context), dpToPx(270,context), -dpToPx(50,context), dpToPx(385,context));
            path.lineTo(-dpToPx(400,context), bottomY);

            // An open path, so the measured length runs from the left start point to the end
            // without a closing segment.
            pathMeasure.setPath(path, false);
            pathLength = pathMeasure.getLength();
        }
    }

    @Override
    public void applyTransformation(View child, CenterEdgeItemsRecyclerView py) {

        // Caches the list and its size so later reads use the current dimensions after a resize or
        // a different list.
        if (recyclerView != py || recyclerWidth != py.getWidth() || recyclerHeight != py.getHeight()) {
            recyclerView = py;
            recyclerWidth = py.getWidth();
            recyclerHeight = recyclerView.getHeight();
        }

        final int childHeight = child.getHeight();
        final int pyHeight = recyclerView.getHeight();
        // With a 1000 px wide list, anchorX is 500 + 250 = 750.
        final int anchorX = recyclerWidth / 2 + recyclerWidth / 4;
        final int pathWidth = recyclerWidth * 2 - recyclerWidth / 4;
        buildPath(pathWidth, recyclerHeight);
        anchor[0] = anchorX;
        anchor[1] = childHeight / 2f;
        final float startFloat = -childHeight / 2f;
        final float endFloat = recyclerHeight + (childHeight / 2f);
        final float checkFloat = child.getTop() + anchor[1];
        // Worked case: list 1000 px high, child 100 px, top 450 gives start -50, end 1050, centre
        // 500, progress (50 + 500) / 1100 = 0.5, halfway along the path.
        final float parallaxProgress = (Math.abs(startFloat) + checkFloat) / (endFloat - startFloat);
        final float pathOffset = parallaxProgress * pathLength;
        pathMeasure.getPosTan(pathOffset, position, tangent);
        // At either straight end the path's y equals topY or bottomY; there the child keeps its
        // own y and x is derived from it.
        boolean isTopMost = Math.abs(position[1] - topY) < 0.001f && startFloat < position[1];
        boolean isBottomMost = Math.abs(position[1] - bottomY) < 0.001f && endFloat > position[1];
        if (isTopMost || isBottomMost) {
            position[1] = checkFloat;

            position[0] = Math.abs(checkFloat) * scaleFactor;
        }

        int childXnew = ((int) (position[0] - anchor[0]));
        int childX1 = (int) (childXnew - child.getLeft());
        // Integer division: a 1000 px width gives 1000 / 900 = 1, times 20 is 20, so the extra
        // shift below is 205 dp.
        int recyclerWidht = recyclerWidth / (recyclerWidth - 100) * 20;
        child.offsetLeftAndRight((int) (childX1 + dpToPx(185 + recyclerWidht,context)));
        // Translation moves the child onto the curve without changing its top, so the next pass
        // still measures from the laid-out position.
        child.setTranslationY(position[1] - checkFloat);


        // Uses getY, which includes the translation just applied, so the test sees the child's
        // centre as a fraction of the list height.
        double parallaxFloat = ((child.getY() / pyHeight)) + ((childHeight / 2f) / pyHeight);
        // the item near the vertical middle is highlighted as the selected one
        if (parallaxFloat > 0.43 && parallaxFloat < 0.58) {
            // Each child must be a ViewGroup with a TextView at index 0 and a CircleImageView at
            // index 1 for these casts to succeed.
            selectedIndex = h0(child);
            ViewGroup viewGroup = (ViewGroup) child;
            CircleImageView circleImageView = (CircleImageView) viewGroup.getChildAt(1);
            circleImageView.setBorderColor(Color.parseColor("#FFFCF820"));
            ((TextView) viewGroup.getChildAt(0)).setTextColor(Color.parseColor("#FFFCF820"));
            ((TextView) viewGroup.getChildAt(0)).setShadowLayer (5, 0, 0, Color.BLACK);
            ((TextView) viewGroup.getChildAt(0)).setTextSize(11);

            child.animate()
                    .scaleX(1.1f)
                    .scaleY(1.1f)
                    .translationX(1)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(250)
                    .setStartDelay(50).start();
        } else {
            ViewGroup viewGroup = (ViewGroup) child;
            ((TextView) viewGroup.getChildAt(0)).setTextColor(Color.WHITE);
            ((TextView) viewGroup.getChildAt(0)).setShadowLayer (5, 0, 0, Color.BLACK);
            ((TextView) viewGroup.getChildAt(0)).setTextSize(9);

            CircleImageView circleImageView = (CircleImageView) viewGroup.getChildAt(1);
            circleImageView.setBorderColor(Color.parseColor("#FFFFFF"));
            child.animate()
                    .scaleX(1)
                    .scaleY(1)
                    .translationX(1)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(250)
                    .setStartDelay(50).start();
        }
    }
}

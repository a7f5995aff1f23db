/*
 * Runs BounceOut backward and flipped: input 0 gives start, and input equal to duration gives
 * start plus change.
 */
package easing.bounce;

import anim.path.PathEvaluator;

public class BounceIn extends PathEvaluator {
    private final BounceOut bounceOut = new BounceOut();

    @Override
    public Float calculate(float input, float start, float change, float duration) {
        return change - bounceOut.calculate(duration - input, 0.0F, change, duration)
                + start;
    }
}

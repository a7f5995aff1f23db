/*
 * Splits the duration in half, with BounceIn at double speed first and BounceOut after. The two
 * halves meet at start plus change/2 at the midpoint.
 */
package easing.bounce;

import anim.path.PathEvaluator;

public class BounceInOut extends PathEvaluator {
    private final BounceOut bounceOut = new BounceOut();
    private final BounceIn bounceIn = new BounceIn();

    @Override
    public Float calculate(float input, float start, float change, float duration) {
        return (input < duration / 2.0F)
                ? (bounceIn.calculate(input * 2.0F, 0.0F, change, duration) * 0.5F + start)
                : (bounceOut.calculate(input * 2.0F - duration, 0.0F, change, duration) * 0.5F + change * 0.5F + start);
    }
}

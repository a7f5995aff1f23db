/*
 * Bounce easing: input over duration feeds four parabola pieces that rise to 1 with shrinking
 * rebounds.
 */
package easing.bounce;

import anim.path.PathEvaluator;

public class BounceOut extends PathEvaluator {
    @Override
    public Float calculate(float input, float start, float change, float duration) {
        float normalizedInput;

        if ((input /= duration) < 1.0F / 2.75F) {
            normalizedInput = 7.5625F * input * input;
        } else if (input < 2.0F / 2.75F) {
            normalizedInput = 7.5625F * (input -= 1.5F / 2.75F) * input + 0.75F;
        } else if (input < 2.5D / 2.75D) {
            normalizedInput = 7.5625F * (input -= 2.25F / 2.75F) * input + 0.9375F;
        } else {
            // The -= shifts input before the second read, so the offset gets squared. At input
            // equal to duration, 7.5625 times (0.125/2.75)² is 0.015625, which plus 0.984375 gives
            // exactly 1.
            normalizedInput = 7.5625F * (input -= 2.625F / 2.75F) * input + 0.984375F;
        }
        return change * normalizedInput + start;
    }
}

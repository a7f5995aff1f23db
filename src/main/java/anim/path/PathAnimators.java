/*
 * Wires a path evaluator built by the given factory for a scale into an existing ValueAnimator,
 * optionally attaching update listeners, and returns that same animator so calls can be chained.
 */
package anim.path;

import android.animation.ValueAnimator;

public class PathAnimators {

    public static ValueAnimator createAnimator(EvaluatorFactory factory, float scale, ValueAnimator anim) {
        // A plain null here reaches the overload below as a null varargs array, which its null
        // check skips.
        return   createAnimator(factory, scale, anim, null);
    }

    public static ValueAnimator createAnimator(EvaluatorFactory factory, float scale, ValueAnimator anim, PathEvaluator.UpdateListener... listeners) {
        PathEvaluator evaluator = factory.create(scale);
        if (listeners != null) {
            evaluator.addListener(listeners);
        }
        anim.setEvaluator(evaluator);
        return anim;
    }

}

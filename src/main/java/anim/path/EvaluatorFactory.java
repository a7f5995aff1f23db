package anim.path;

/**
 * Makes the PathEvaluator of one easing curve for the given scale (the animation's duration in the
 * evaluator's time units).
 */
public interface EvaluatorFactory {
    PathEvaluator create(float scale);
}

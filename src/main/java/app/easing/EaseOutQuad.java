/*
 * Quadratic ease-out: begin − change·t·(t − 2) with t = time/duration, fast at first and reaching
 * begin + change at t = 1.
 */
package app.easing;

import anim.path.PathEvaluator;

public class EaseOutQuad extends PathEvaluator {

	@Override
	public Float calculate(float time, float begin, float change, float duration) {
		return -change * (time /= duration) * (time - 2) + begin;
	}

}

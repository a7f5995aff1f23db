/*
 * Quadratic ease-in-out from begin to begin + change: it speeds up over the first half of duration
 * and slows over the second.
 */
package app.easing;

import anim.path.PathEvaluator;

public class EaseInOutQuad extends PathEvaluator {

	@Override
	public Float calculate(float time, float begin, float change, float duration) {
		if ((time /= duration / 2) < 1) return change / 2 * time * time + begin;
		return -change / 2 * ((--time) * (time - 2) - 1) + begin;
	}

}

/*
 * Quadratic ease-in: begin + change·t² with t = time/duration, slow at the start and fastest at
 * the end.
 */
package app.easing;

import anim.path.PathEvaluator;

public class EaseInQuad extends PathEvaluator {

	@Override
	public Float calculate(float time, float begin, float change, float duration) {
		return change * (time /= duration) * time + begin;
	}

}

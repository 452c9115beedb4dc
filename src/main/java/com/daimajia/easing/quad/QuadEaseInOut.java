/*
 * Quadratic ease-in-out curve from b to b+c over d: speeds up through the first half, then slows
 * down.
 */
package com.daimajia.easing.quad;

import com.daimajia.easing.BaseEasingMethod;

public class QuadEaseInOut extends BaseEasingMethod {

	public QuadEaseInOut(float duration) {
		super(duration);
	}

	@Override
	public Float calculate(float t, float b, float c, float d) {

		if ((t /= d/2) < 1) return c/2*t*t + b;
		return -c/2 * ((--t)*(t-2) - 1) + b;
	}
}

/*
 * Quintic ease-in-out: a fifth-power rise to the midpoint, mirrored afterwards, so t=d lands
 * exactly on b+c.
 */
package com.daimajia.easing.quint;

import com.daimajia.easing.BaseEasingMethod;

public class QuintEaseInOut extends BaseEasingMethod{

	public QuintEaseInOut(float duration) {
		super(duration);
	}

	@Override
	public Float calculate(float t, float b, float c, float d) {
		if ((t/=d/2) < 1) return c/2*t*t*t*t*t + b;
		return c/2*((t-=2)*t*t*t*t + 2) + b;
	}
}

/*
 * Checks two in-out easing curves with start b = 10, change c = 100 and duration d = 1000. Each
 * starts at b, reaches b + c/2 = 60 halfway and ends at b + c = 110. Its quarter values lie
 * symmetric about 60.
 */
package com.daimajia.easing;

import static org.junit.Assert.assertEquals;

import com.daimajia.easing.quad.QuadEaseInOut;
import com.daimajia.easing.quint.QuintEaseInOut;

import org.junit.Test;

public class EasingTest {

    @Test
    public void quadEaseInOutRunsFromBToBPlusC() {
        QuadEaseInOut quad = new QuadEaseInOut(1000);
        assertEquals(10f, quad.calculate(0, 10, 100, 1000), 1e-4f);
        // 22.5 = 10 + 50 × 0.5², and 97.5 mirrors it: 120 − 22.5.
        assertEquals(22.5f, quad.calculate(250, 10, 100, 1000), 1e-4f);
        assertEquals(60f, quad.calculate(500, 10, 100, 1000), 1e-4f);
        assertEquals(97.5f, quad.calculate(750, 10, 100, 1000), 1e-4f);
        assertEquals(110f, quad.calculate(1000, 10, 100, 1000), 1e-4f);
    }

    @Test
    public void quintEaseInOutRunsFromBToBPlusC() {
        QuintEaseInOut quint = new QuintEaseInOut(1000);
        assertEquals(10f, quint.calculate(0, 10, 100, 1000), 1e-4f);
        // 11.5625 = 10 + 50 × 0.5⁵, so the fifth power keeps this curve flatter near its ends than
        // the quad one.
        assertEquals(11.5625f, quint.calculate(250, 10, 100, 1000), 1e-4f);
        assertEquals(60f, quint.calculate(500, 10, 100, 1000), 1e-4f);
        assertEquals(108.4375f, quint.calculate(750, 10, 100, 1000), 1e-4f);
        assertEquals(110f, quint.calculate(1000, 10, 100, 1000), 1e-4f);
    }
}

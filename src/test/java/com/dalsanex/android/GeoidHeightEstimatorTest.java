/*
 * Checks GeoidHeightEstimator against known EGM96 heights: on grid nodes, between nodes, and at
 * longitudes outside -180..180 that must wrap onto the same grid.
 */
package com.dalsanex.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The EGM96 heights that the altitude rests on, against published values. */
@RunWith(RobolectricTestRunner.class)
public class GeoidHeightEstimatorTest {

    /**
     * Each call reloads the grid from the assets, so no test depends on another having initialised
     * it. Dividing by 100 turns centimetres into metres.
     */
    private static double metres(double latitude, double longitude) {
        GeoidHeightEstimator.initialize(RuntimeEnvironment.getApplication().getAssets());
        return GeoidHeightEstimator.computeGeoidHeight(latitude, longitude) / 100;
    }

    @Test
    public void matchesEgm96OnAndBetweenGridNodes() {
        assertEquals(17.16, metres(0, 0), 0.01);
        assertEquals(-106.29, metres(4.5, 78.5), 0.01); // the lowest region, south of India
        assertEquals(-31.628, metres(38.628155, -90.220845), 0.1); // between nodes
    }

    @Test
    public void wrapsLongitude() {
        // 179.9° and -180.1° name the same meridian, 360° apart, so the two results must agree
        // almost exactly.
        assertEquals(metres(10, 179.9), metres(10, -180.1), 1e-9);
        // 359.9995° must wrap to just west of the prime meridian.
        assertEquals(50.066, metres(38.625473, 359.9995), 0.1);
    }
}

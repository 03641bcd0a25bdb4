/*
 * Checks XrayImageSizer's choice among an ad's image-size keys for a target size: the key that
 * fills most of the target wins, then the one whose scale is nearest 1, and keys that are not
 * positive WIDTHxHEIGHT sizes are ignored.
 */
package com.galsavik.jioads.xrayview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import kotlin.Pair;

import org.junit.Test;

public class XrayImageSizerTest {

    /**
     * Calls the Kotlin companion function with the target as a Pair and the keys in order.
     */
    private static Pair<Integer, Integer> best(int width, int height, String... sizes) {
        return XrayImageSizer.Companion.getBestFittedSizeWithScaling(new Pair<>(width, height), Arrays.asList(sizes));
    }

    @Test
    public void picksTheSizeThatFillsMostOfTheTargetThenTheOneNearestItsScale() {
        // 320x240 fills 90% of 300x250; 600x500 and 300x250 fill it all, 300x250 without scaling.
        assertEquals(new Pair<>(300, 250), best(300, 250, "320x240", "600x500", "300x250"));
        // Without the exact size, 600x500 fills all of 300x250 at twice the scale and beats the
        // 90% that 320x240 fills.
        assertEquals(new Pair<>(600, 500), best(300, 250, "320x240", "600x500"));
        assertEquals(new Pair<>(320, 240), best(300, 250, "320x240", "100x300"));
    }

    @Test
    public void keysThatAreNotSizesAreSkippedAndNoneLeftGivesNull() {
        // The zero width and the upper-case X are not sizes, so only the last key counts.
        assertEquals(new Pair<>(320, 240), best(300, 250, "big", "0x100", "320X240", "320x240"));
        assertNull(best(300, 250, "big", "10x", "-5x3"));
        // A zero-width target gives null even with a usable key.
        assertNull(best(0, 250, "320x240"));
    }
}

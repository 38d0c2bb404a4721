/*
 * Clamps a float into the range min to max; for example, clamp(5, 0, 3) returns 3 and clamp(-1, 0,
 * 3) returns 0.
 */
package com.jalmezo.viewsdk.customeswitch;

import java.util.Random;

public final class MathUtils {

    private static final Random RANDOM = new Random();
    public static float clamp(float value, float min, float max) {
        return (value < min) ? min :(value > max ) ? max : value;
    }
}

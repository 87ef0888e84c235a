/*
 * Holds the FlingCardView int array, filled once in the static initializer, and named positions 1,
 * 2 and 3 into it; position 0 holds the FlingResourceIds constant.
 */
package com.lorentzos.flingswipe;

public final class FlingStyleableIds {
    public static final int[] FlingCardView;
    public static final int FlingCardView_left = 1;
    public static final int FlingCardView_right = 2;
    public static final int FlingCardView_top = 3;

    static {
        int[] iArr = {2130968578, 2130969427, 2130969437, 2130969596};
        FlingCardView = iArr;
    }
}

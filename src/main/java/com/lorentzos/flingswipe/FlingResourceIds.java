/*
 * Holds one int constant, equal to the first entry of FlingStyleableIds.FlingCardView.
 */
package com.lorentzos.flingswipe;

public final class FlingResourceIds {
    public static final int FlingCardView_layout_gravity = 2130968578;
}

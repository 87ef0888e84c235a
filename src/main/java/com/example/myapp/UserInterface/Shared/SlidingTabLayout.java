package com.example.myapp.UserInterface.Shared;

/**
 * Holds the colorizer type that SlidingTabStrip draws its selection indicator with.
 */
public class SlidingTabLayout {

    /**
     * Gives the indicator color of the tab at a position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }
}

/*
 * Groups shared integer constants: four status values from two through five and a fixed integer
 * array named attributeIds.
 */
package app.theme;

public final class ThemeAttributes {
    public static final int STATUS_TWO = 2;
    public static final int STATUS_THREE = 3;
    public static final int STATUS_FOUR = 4;
    public static final int STATUS_FIVE = 5;

    public static final int[] attributeIds = new int[]{
            2130968698,
            2130968699,
            2130968824,
            2130968825,
            2130968826,
            2130968827};
}

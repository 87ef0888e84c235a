/*
 * Describes a rectangular spawn region and maps a random fraction per axis to a coordinate inside
 * it, so callers pass values from Random.nextFloat.
 */
package app.confetti;

public class EmitterArea {

    public final int minX;
    public final int maxX;
    public final int minY;
    public final int maxY;

    public EmitterArea(int minX, int minY, int maxX, int maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }


    /**
     * With random 0.25, minX 100 and maxX 300 this gives 100 + 200 * 0.25 = 150.
     */
    protected float getX(float random) {
        return minX + (maxX - minX) * random;
    }


    protected float getY(float random) {
        return minY + (maxY - minY) * random;
    }

}

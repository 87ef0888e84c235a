/*
 * Holds one resource id constant, assigned once in the static initializer.
 */
package app.confetti;

public final class ConfettiResources {

    public static final int resourceId;

    static {
        resourceId = 2131165985;
    }

}

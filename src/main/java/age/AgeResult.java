package age;

/**
 * An age in whole years.
 */
public class AgeResult {
    private final int years;

    public AgeResult(int years) {
        this.years = years;
    }

    public int getYears() {
        return years;
    }
}

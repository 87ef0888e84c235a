package age;

import java.util.Calendar;
import java.util.Date;

/**
 * Age in whole years from a birthday, as of today.
 */
public class AgeCalculator {
    /**
     * Returns null for a missing birthday or one in the future.
     */
    public static AgeResult calculate(Date birthday) {
        if (birthday == null) {
            return null;
        }
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        Calendar today = Calendar.getInstance();
        if (birth.after(today)) {
            return null;
        }
        int years = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // Not had this year's birthday yet
        if (today.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == birth.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            years--;
        }
        return new AgeResult(years);
    }
}

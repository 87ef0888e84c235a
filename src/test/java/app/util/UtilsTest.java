/*
 * Checks Utils' standalone helpers under the Robolectric runner: age from a birth date, ISO and
 * pattern date parsing, Unix seconds, recency buckets and the online time left, dp-to-pixel sizes,
 * Base64 and MD5 encoding, rounding, the EEA country flag and locale-aware number parsing. Dates
 * for age and recency are built from the current clock, so the expected results hold on any run
 * day.
 */
package app.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Utils' date, age, recency and size rules.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Moves the current date back by whole years, then by days. For example, yearsAgo(30, 1) lies
     * one day short of 30 full years, so getAge gives 29.
     */
    private static Date yearsAgo(int years, int plusDays) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -years);
        calendar.add(Calendar.DAY_OF_MONTH, plusDays);
        return calendar.getTime();
    }

    @Test
    public void ageCountsOnlyCompletedYears() {
        assertEquals(30, Utils.getAge(yearsAgo(30, 0)));
        assertEquals(29, Utils.getAge(yearsAgo(30, 1)));
        assertEquals(30, Utils.getAge(yearsAgo(30, -1)));
        // A null date gives -1.
        assertEquals(-1, Utils.getAge(null));
    }

    @Test
    public void isoDatesParseOrGiveNull() {
        Date date = Utils.parseIsoDateTime("2021-05-27T10:15:30Z");
        // The fields are read in UTC so the check does not depend on the device's time zone.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTime(date);
        assertEquals(2021, utc.get(Calendar.YEAR));
        assertEquals(10, utc.get(Calendar.HOUR_OF_DAY));
        assertEquals(date, Utils.parseIsoDate("2021-05-27T10:15:30Z"));
        // A date-only string parses to midnight UTC of that day.
        assertEquals(Utils.parseIsoDateTime("2021-05-27T00:00:00Z"), Utils.parseIsoDate("2021-05-27"));
        assertNull(Utils.parseIsoDate("not a date"));
        assertNull(Utils.parseIsoDate(null));
        // The third argument is true, and with it February 30 parses to null.
        assertNull(Utils.parseDate("02/30/2000", "MM/dd/yyyy", true));
    }

    @Test
    public void unixSecondsRoundTrip() {
        // The seconds value must come back unchanged after conversion to a Date and back. A null
        // date converts to 0.
        assertEquals(1622110530L, Utils.toUnixSeconds(Utils.fromSeconds(1622110530L)));
        assertEquals(0L, Utils.toUnixSeconds(null));
    }

    @Test
    public void recencyBucketsAndRemainingTime() {
        long now = System.currentTimeMillis();
        // One minute ago falls in bucket 0, 30 minutes in 1, and two hours in 2. A null date
        // counts as the oldest bucket.
        assertEquals(0, Utils.getRecencyBucket(new Date(now - 60_000L)));
        assertEquals(1, Utils.getRecencyBucket(new Date(now - 30 * 60_000L)));
        assertEquals(2, Utils.getRecencyBucket(new Date(now - 2 * 60 * 60_000L)));
        assertEquals(2, Utils.getRecencyBucket(null));

        long remaining = Utils.getRemainingTimeMillis(new Date(now - 60_000L));
        // One minute after the last activity, ONLINE_MILLIS minus 60 s remains, within 5 s of
        // slack for time passing. Two hours back the result is -1.
        assertEquals(Utils.ONLINE_MILLIS - 60_000L, remaining, 5_000L);
        assertEquals(-1L, Utils.getRemainingTimeMillis(new Date(now - 2 * 60 * 60_000L)));
    }

    @Test
    public void sizesFollowTheDensity() {
        float density = android.content.res.Resources.getSystem().getDisplayMetrics().density;
        // Results are rounded to the nearest pixel. At density 1.5, for example, 1.5 dp is 2.25
        // px, which rounds to 2.
        assertEquals(Math.round(10 * density), Utils.dpToPx(10f));
        assertEquals(Math.round(1.5f * density), Utils.dpToPx(1.5f));
        assertEquals(0, Utils.dpToPx(0f));
    }

    @Test
    public void encodingHelpers() {
        assertEquals("hello", Utils.decodeBase64(Utils.encodeBase64("hello")));
        assertNull(Utils.encodeBase64(null));
        assertEquals("5d41402abc4b2a76b9719d911017c592", Utils.md5Hex("hello"));
        // Rounds to six decimal places, so 52.5200081234 becomes 52.520008, compared with no
        // tolerance.
        assertEquals(52.520008, Utils.roundToSixDecimals(52.5200081234), 0.0);
    }

    @Test
    public void eeaFlag() {
        // A lower-case code is accepted. A non-EEA code and null both give 0.
        assertEquals(1, Utils.getEeaFlagForCountry("de"));
        assertEquals(0, Utils.getEeaFlagForCountry("US"));
        assertEquals(0, Utils.getEeaFlagForCountry(null));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void germanLocaleReadsADotOrACommaAsTheDecimalSeparator() {
        // Under the German locale the currency sign is ignored and a comma is the decimal
        // separator. A lone dot before two digits is still read as a decimal point, while in
        // 1.299,00 the dot groups thousands, giving 1299.
        assertEquals(4.99, Utils.parseLocalizedNumber("4,99 €"), 0.0);
        assertEquals(4.99, Utils.parseLocalizedNumber("4.99"), 0.0);
        assertEquals(1299.0, Utils.parseLocalizedNumber("1.299,00"), 0.0);
    }
}

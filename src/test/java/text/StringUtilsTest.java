/*
 * Pins the null and whitespace rules of the StringUtils checks: emptiness counts whitespace as
 * content and blankness does not, equality is case-sensitive, and a slug needs text with no
 * whitespace.
 */
package text;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The null-safe string checks the screens and requests rely on.
 */
public class StringUtilsTest {

    @Test
    public void emptyAndBlankChecks() {
        assertTrue(StringUtils.isEmpty(null));
        assertTrue(StringUtils.isEmpty(""));
        // A single space is not empty; only null and the zero-length string are.
        assertFalse(StringUtils.isEmpty(" "));
        assertTrue(StringUtils.isNotEmpty(" "));
        assertFalse(StringUtils.isNotEmpty(null));

        assertTrue(StringUtils.isBlank(null));
        assertTrue(StringUtils.isBlank(" \t\n"));
        assertFalse(StringUtils.isBlank(" a "));
        assertTrue(StringUtils.hasText(" a "));
        assertFalse(StringUtils.hasText("   "));
    }

    @Test
    public void equalityIsNullSafe() {
        assertTrue(StringUtils.areEqual(null, null));
        assertFalse(StringUtils.areEqual(null, "a"));
        assertFalse(StringUtils.areEqual("a", null));
        assertTrue(StringUtils.areEqual("anna", "anna"));
        // Comparison is case-sensitive: "Anna" and "anna" differ.
        assertFalse(StringUtils.areEqual("Anna", "anna"));
    }

    @Test
    public void slugNeedsTextWithoutWhitespace() {
        assertTrue(StringUtils.isValidSlug("tindoo-help"));
        assertFalse(StringUtils.isValidSlug(null));
        assertFalse(StringUtils.isValidSlug(" "));
        // An inner space rejects the slug even though the value has text.
        assertFalse(StringUtils.isValidSlug("two words"));
    }
}

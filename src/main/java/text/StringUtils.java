package text;

/**
 * Null-safe string checks used across the app.
 */
public class StringUtils {

    /** True for null or "". */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** True for a string of at least one character (spaces count). */
    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    /** True for null, "" or only whitespace. */
    public static boolean isBlank(CharSequence text) {
        if (text == null) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when the text holds at least one non-whitespace character. */
    public static boolean hasText(CharSequence text) {
        return !isBlank(text);
    }

    /** Null-safe equality: two nulls are equal, null and a string are not. */
    public static boolean areEqual(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /** A user slug: has text and holds no whitespace. */
    public static boolean isValidSlug(String slug) {
        if (!hasText(slug)) {
            return false;
        }
        for (int i = 0; i < slug.length(); i++) {
            if (Character.isWhitespace(slug.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}

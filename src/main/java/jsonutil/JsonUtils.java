package jsonutil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only. The private constructor keeps the class from being instantiated.
 */
public class JsonUtils {
    private static final Logger logger = Logger.getLogger(JsonUtils.class.getName());

    // Private constructor to prevent instantiation
    private JsonUtils() {}

    /**
     * Checks whether the provided object (and any nested JSONObject/JSONArray)
     * contains or represents byte array data.
     *
     * @param object The object to inspect (can be byte[], JSONObject, JSONArray, or any other type)
     * @return true if a byte array is found, false otherwise
     */
    private static boolean containsByteArray(Object object) {
        if (object == null) {
            return false;
        }

        if (object instanceof byte[]) {
            return true;
        }

        // Nested arrays and objects are searched depth-first, and the first byte[] found ends the
        // search with true.
        if (object instanceof JSONArray) {
            JSONArray array = (JSONArray) object;
            int length = array.length();
            for (int i = 0; i < length; i++) {
                Object item;
                try {
                    // JSONObject.NULL entries are turned into null, which counts as no byte array.
                    item = array.isNull(i) ? null : array.get(i);
                } catch (JSONException e) {
                    logger.log(Level.WARNING, "An error occured while retrieving data from JSONArray", e);
                    // A failed read ends the whole search with false, even if later entries would
                    // hold a byte array.
                    return false;
                }
                if (containsByteArray(item)) {
                    return true;
                }
            }
        } else if (object instanceof JSONObject) {
            JSONObject json = (JSONObject) object;
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value;
                try {
                    // A JSONObject.NULL value is neither byte[] nor a container, so it yields
                    // false.
                    value = json.get(key);
                } catch (JSONException e) {
                    logger.log(Level.WARNING, "An error occured while retrieving data from JSONObject", e);
                    return false;
                }
                if (containsByteArray(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Public entry point: checks if the data is or contains a byte array.
     * Returns false if data is null or no byte array is found.
     */
    public static boolean hasByteArray(Object data) {
        return containsByteArray(data);
    }
}

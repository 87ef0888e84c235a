package net.dorredex.lib;

import android.util.Log;

public class ChunkedLog {

  /**
   * Logs the text in chunks of at most 4000 characters.
   * @param debug
   * @param data
   */
    public static void logChunked(boolean debug, String data) {
        if (debug && data != null) {
            for (int i = 0; i < data.length(); i += 4000) {
                Log.d("MobDebug", data.substring(i, Math.min(data.length(), i + 4000)));
            }
        }
    }
}

/*
 * Static wrappers over android.util.Log at debug, info and error levels, through which the
 * utilities in this package log.
 */
package zalronia.venom.utils;

import android.util.Log;

/**
 * Log wrapper; a null message is logged as "null" instead of throwing.
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}

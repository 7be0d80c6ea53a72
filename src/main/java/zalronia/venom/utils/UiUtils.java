/*
 * Reads the pixel size of an activity's display.
 */
package zalronia.venom.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

public class UiUtils {

    /**
     * @return {width, height} of the display in pixels
     */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Index 0 is the width and 1 the height, both in the current orientation.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}

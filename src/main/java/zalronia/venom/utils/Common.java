/*
 * Bluetooth search constants; DspLinkTest expects discovery to have started once this timeout has
 * passed on the main looper.
 */
package zalronia.venom.utils;

public class Common {

    /**
     * How long a device search may take, in ms.
     */
    public static final int SEARCH_DEVICE_TIME_OUT = 12 * 1000;

    /**
     * A DSP tells itself from other Bluetooth devices by a name that starts with this.
     */
    public static final String DSP_NAME_PREFIX = "DSP";
}

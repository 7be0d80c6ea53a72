/*
 * Null check that answers with a boolean for callers to branch on, rather than throwing.
 */
package zalronia.venom.utils;

import zalronia.venom.Configs;

public class Assertions {

    /**
     * @return whether reference is set; never throws. A null is logged while Configs.ASSERTIONS_ENABLED.
     */
    public static boolean checkNotNull(Object reference) {
        if (reference == null && Configs.ASSERTIONS_ENABLED) {
            LogUtil.d("Assertions", "reference is null");
        }
        return reference != null;
    }
}

/*
 * Holds app-wide constants: identifier and credential strings, a default read timeout of 12000,
 * and an assertions flag.
 */
package zalronia.venom;

/**
 * Configuration properties
 */
public class Configs {

    /**
     * Not final, so it can be changed at run time.
     */
    public static boolean ASSERTIONS_ENABLED = true;
    public static final String WECHAT_APP_ID_NEW = "YOUR_WECHAT_APP_ID_NEW";
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String WECHAT_APP_SECRET = "YOUR_WECHAT_APP_SECRET";
    public static final String TEST_APP_ID= "YOUR_TEST_APP_ID";
    public static final String AUTH_PASSOWRD = "YOUR_AUTH_PASSWORD";
    // NET
    public static final long DEFAULT_READ_TIME_OUT = 12000;
}

/*
 * Plain public fields with no logic; they start as null, false and 0 until set.
 */
package zalronia.venom.entity;

/**
 * The Release entry of advertise.xml: the ad image url, whether it is shown, and for how many seconds.
 */
public class WelcomeData {
    public String name;
    public String version;
    public boolean isOpen;
    public int timeout;
    public String url;
}

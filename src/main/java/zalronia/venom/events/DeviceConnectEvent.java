/*
 * An immutable pair of a code and an untyped payload; a receiver must check what before casting
 * obj.
 */
package zalronia.venom.events;

/**
 * Posted on RxDspBus; with what == 1, obj is the connection state (0 or -1 none, 1 or 2 connecting, 3 connected).
 */
public class DeviceConnectEvent {
    public final int what;
    public final Object obj;

    public DeviceConnectEvent(int what, Object obj) {
        this.what = what;
        this.obj = obj;
    }
}

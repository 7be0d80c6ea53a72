/*
 * Immutable; like every event posted on RxDspBus, the last one stays as the sticky event.
 */
package zalronia.venom.events;

/**
 * Posted on RxDspBus when the current profile changed; what 0 or 1 refreshes the home page.
 */
public class ProfileUpdateEvent {
    public final int what;

    public ProfileUpdateEvent(int what) {
        this.what = what;
    }
}

/*
 * A single instance is created lazily with double-checked locking on a volatile field. Live events
 * pass through a serialized publish subject, so posts from several threads are delivered one at a
 * time. A subscriber only sees events posted after it subscribed. The map, guarded by its own
 * lock, keeps the sticky copy.
 */
package zalronia.venom.bluetooth;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * Event bus of the app. The latest event of each type posted by post or postSticky is kept, so the
 * sticky stream and getStickyEvent hand it to a subscriber that registers later.
 */
public class RxDspBus {
    private static volatile RxDspBus instance;

    private final Subject<Object, Object> bus = new SerializedSubject<>(PublishSubject.create());
    private final Map<Class<?>, Object> stickyEvents = new HashMap<>();

    public static RxDspBus getInstance() {
        if (instance == null) {
            synchronized (RxDspBus.class) {
                if (instance == null) {
                    instance = new RxDspBus();
                }
            }
        }
        return instance;
    }

    public void post(Object event) {
        synchronized (stickyEvents) {
            // Keyed by getClass, so getStickyEvent of a supertype does not find it, while
            // toObservable uses ofType and matches subclasses; a null event throws here.
            stickyEvents.put(event.getClass(), event);
        }
        bus.onNext(event);
    }

    public void postSticky(Object event) {
        post(event);
    }

    public <T> Observable<T> toObservable(Class<T> eventType) {
        return bus.ofType(eventType);
    }

    public <T> Observable<T> toObservableSticky(Class<T> eventType) {
        synchronized (stickyEvents) {
            Observable<T> observable = bus.ofType(eventType);
            Object event = stickyEvents.get(eventType);
            // The sticky event is taken when this method runs, not on subscribe, and reaches the
            // subscriber right after it joins the live stream.
            return event == null ? observable : observable.mergeWith(Observable.just(eventType.cast(event)));
        }
    }

    public <T> T getStickyEvent(Class<T> eventType) {
        synchronized (stickyEvents) {
            return eventType.cast(stickyEvents.get(eventType));
        }
    }

    public <T> T removeStickyEvent(Class<T> eventType) {
        synchronized (stickyEvents) {
            return eventType.cast(stickyEvents.remove(eventType));
        }
    }

    public void removeAllStickyEvents() {
        synchronized (stickyEvents) {
            stickyEvents.clear();
        }
    }
}

/*
 * Process-wide event bus: send pushes any object into one shared PublishSubject. Each subscriber
 * from toObservable gets only objects sent after it subscribed. getInstance creates the single
 * instance on first use.
 */
package com.talvilor.android.rx;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class RxBus {
    private static RxBus _rxBus;
    /**
     * toSerialized lets send be called from several threads without overlapping onNext calls.
     */
    private final Subject<Object> _bus = PublishSubject.create().toSerialized();

    private RxBus() {};

    public void send(Object o) {
        _bus.onNext(o);
    }

    public Subject<Object> toObservable() {
        return _bus;
    }

    // Checks if any subscribers for the bus
    public boolean hasObservers() {
        return _bus.hasObservers();
    }

    public static RxBus getInstance() {
        if (_rxBus == null) {
            _rxBus = new RxBus();
        }
        return _rxBus;
    }
}

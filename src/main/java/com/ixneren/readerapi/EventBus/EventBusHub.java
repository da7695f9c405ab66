/*
 * Wraps one shared greenrobot EventBus instance. Objects register, receive posted events, and
 * unregister through the singleton returned by getDefault.
 */
package com.ixneren.readerapi.EventBus;

import de.greenrobot.event.EventBus;

/**
 * The app's event bus (greenrobot EventBus 2.4.0): subscribers receive posted objects in their
 * public onEventMainThread(Type) methods.
 */
public class EventBusHub {
    private static final EventBusHub INSTANCE = new EventBusHub();
    /**
     * Both no-subscriber options are off, so posting an event that no one listens for logs nothing
     * and posts no extra event.
     */
    private final EventBus bus = EventBus.builder().logNoSubscriberMessages(false)
            .sendNoSubscriberEvent(false).build();

    public static EventBusHub getDefault() {
        return INSTANCE;
    }

    public void register(Object subscriber) {
        bus.register(subscriber);
    }

    public void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }

    public boolean isRegistered(Object subscriber) {
        return bus.isRegistered(subscriber);
    }

    public void post(Object event) {
        bus.post(event);
    }
}

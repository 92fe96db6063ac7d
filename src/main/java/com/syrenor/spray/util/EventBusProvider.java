package com.syrenor.spray.util;

import de.greenrobot.event.EventBus;

/**
 * The app's one event bus. Subscribers register and receive posted events in their public
 * onEvent(BaseEvent) method, on the posting thread.
 */
public class EventBusProvider {

    private static final EventBus BUS = new EventBus();

    private EventBusProvider() {
    }

    public static EventBus getInstance() {
        return BUS;
    }
}

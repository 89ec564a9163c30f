/*
 * Gives the event bus a fixed list of BackgroundGeolocationService's event handlers: four
 * onEventMainThread overloads taking a Bundle, an activity recognition result, a location or a
 * geofencing event.
 */
package de.greenrobot.event;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.BackgroundGeolocationService;

class GeneratedSubscriberIndex extends SubscriberIndex {

    @Override
    SubscriberMethod[] createSubscribersFor(Class<?> subscriberClass) {
        // Each event type gets its own onEventMainThread overload, delivered on the main thread
        // with priority 0 and no sticky delivery.
        if (subscriberClass == BackgroundGeolocationService.class) {
            // Each entry names its handler by method name and event type, so both must match a
            // method on the service.
            return new SubscriberMethod[]{
                    createSubscriberMethod(subscriberClass, "onEventMainThread", Bundle.class, ThreadMode.MainThread, 0, false),
                    createSubscriberMethod(subscriberClass, "onEventMainThread", ActivityRecognitionResult.class, ThreadMode.MainThread, 0, false),
                    createSubscriberMethod(subscriberClass, "onEventMainThread", Location.class, ThreadMode.MainThread, 0, false),
                    createSubscriberMethod(subscriberClass, "onEventMainThread", GeofencingEvent.class, ThreadMode.MainThread, 0, false)
            };
        } else {
            // Any other class gets null from this index rather than an empty array.
            return null;
        }
    }
}

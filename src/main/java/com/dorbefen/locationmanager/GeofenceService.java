/*
 * Turns each geofence intent into a GeofencingEvent and posts it on the default EventBus, where
 * BackgroundGeolocationService reports the crossing.
 */
package com.dorbefen.locationmanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.location.GeofencingEvent;

import de.greenrobot.event.EventBus;

/**
 * Target of TSGeofence's PendingIntent: posts the crossing on EventBus.
 */
public class GeofenceService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        EventBus.getDefault().post(GeofencingEvent.fromIntent(intent));
        // The service stops after every intent, and START_NOT_STICKY keeps the system from
        // restarting it without one.
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

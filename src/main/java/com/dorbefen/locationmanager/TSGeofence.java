/*
 * Describes one circular geofence and builds the Play services objects needed to register it: a
 * GeofencingRequest from its coordinates and transition mask, and a PendingIntent that starts
 * GeofenceService. The constructor derives the mask from the entry and exit flags. A static
 * counter gives each instance its own id, which serves as the PendingIntent request code so
 * separate geofences do not share one intent.
 */
package com.dorbefen.locationmanager;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class TSGeofence {
    private static int nextId = 0;
    /**
     * Pre-increment, so the first geofence gets id 1 and the second gets 2.
     */
    private static int getId() { return ++nextId; }

    private int id;
    public String identifier;
    public float radius;
    public double latitude;
    public double longitude;
    public boolean notifyOnEntry;
    public boolean notifyOnExit;
    public int loiteringDelay;
    public int notificationResponsiveness;
    public int transitionTypes;
    public PendingIntent pendingIntent;

    public TSGeofence(String _identifier, float _radius, double _latitude, double _longitude, boolean _notifyOnEntry, boolean _notifyOnExit) {
        id = getId();
        identifier = _identifier;
        radius = _radius;
        latitude = _latitude;
        longitude = _longitude;
        notifyOnEntry = _notifyOnEntry;
        notifyOnExit = _notifyOnExit;

        // Builds a bitmask, so entry plus exit sets both bits and entry alone sets only the enter
        // bit.
        transitionTypes = 0;
        if (notifyOnEntry) {
            transitionTypes |= Geofence.GEOFENCE_TRANSITION_ENTER;
        }
        if (notifyOnExit) {
            transitionTypes |= Geofence.GEOFENCE_TRANSITION_EXIT;
        }
        // No transition requested: watch both entry and exit
        if (transitionTypes == 0) {
            transitionTypes = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
        }
    }

    public GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // A device already inside the region when the fence is added gets an enter transition
        // right away.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // The identifier becomes the request id reported back on transitions, and the fence never
        // expires.
        Geofence geofence = new Geofence.Builder().
                setRequestId(identifier).
                setCircularRegion(latitude, longitude, radius).
                setExpirationDuration(Geofence.NEVER_EXPIRE).
                setTransitionTypes(transitionTypes).
                build();

        builder.addGeofence(geofence);
        return builder.build();
    }
    public PendingIntent getGeofencePendingIntent(BackgroundGeolocationService context) {
        Intent intent = new Intent(context, GeofenceService.class);
        // Calling again on the same instance reuses its request code, so FLAG_UPDATE_CURRENT
        // returns the matching PendingIntent; the result is also kept in the field.
        pendingIntent = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }
    public JSONObject asJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("identifier", identifier);
            json.put("radius", radius);
            json.put("latitude", latitude);
            json.put("longitude", longitude);
        } catch (JSONException e) {
            // A JSONException here, for example from a NaN coordinate, leaves the object holding
            // only the fields put before it.
            e.printStackTrace();
        }

        return json;
    }
}

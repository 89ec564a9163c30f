/*
 * Collects fused locations, activity recognition results and geofence crossings, and POSTs each
 * one as JSON through a Volley queue to a url set by a settings Bundle. Platform updates arrive as
 * intents at onStartCommand, which unwraps them and reposts them on the default EventBus. The
 * onEventMainThread handlers then run on the main thread and share the url, the headers, the last
 * activity and the geofence map. Nothing is sent until a settings Bundle without an identifier has
 * set the url, and each location reports whichever activity arrived before it.
 */
package com.dorbefen.locationmanager;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.location.*;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * Sends each location, with the last activity, and each geofence crossing to its settings' url.
 */
public class BackgroundGeolocationService extends Service {
    private static final String TAG = "BackgroundGeolocation";

    private RequestQueue queue;
    private GeofencingClient geofencingClient;
    private String url;
    private String headers;
    /**
     * Most probable activity from the latest recognition result; it stays null until one arrives,
     * and after that every location carries it.
     */
    private DetectedActivity activity;
    /**
     * Geofences keyed by identifier, so that crossings reported by request id can be turned back
     * into JSON; a repeated identifier replaces the earlier entry.
     */
    private HashMap<String, TSGeofence> geofences = new HashMap<String, TSGeofence>();

    @Override
    public void onCreate() {
        EventBus.getDefault().register(this);
        queue = Volley.newRequestQueue(this);
        geofencingClient = LocationServices.getGeofencingClient(this);

        // A single PendingIntent back to this service carries both location and activity updates,
        // so onStartCommand has to tell them apart by their extras.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, new Intent(this, BackgroundGeolocationService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // The location request and the activity request below both ask for updates every 10000 ms.
        LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(new LocationRequest.Builder(10000).build(), pendingIntent);
        ActivityRecognition.getClient(this).requestActivityUpdates(10000, pendingIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The checks run in order: a location result, then an activity result, then any other
        // extras. The last case is how a settings or geofence Bundle sent with startService
        // reaches the Bundle handler.
        if (LocationResult.hasResult(intent)) {
            EventBus.getDefault().post(LocationResult.extractResult(intent).getLastLocation());
        } else if (ActivityRecognitionResult.hasResult(intent)) {
            EventBus.getDefault().post(ActivityRecognitionResult.extractResult(intent));
        } else if (intent.getExtras() != null) {
            EventBus.getDefault().post(intent.getExtras());
        }
        // START_REDELIVER_INTENT has the system restart a killed service with its pending intents
        // again, because this service never calls stopSelf.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onEventMainThread(Bundle event) {
        // A Bundle without an identifier holds settings and replaces url and headers. One that
        // lacks url sets url to null, which stops all sending.
        if (!event.containsKey("identifier")) {
            url = event.getString("url");
            headers = event.getString("headers", "{}");
            return;
        }
        // Missing keys take the Bundle defaults, so a fence given only an identifier gets radius 0
        // at latitude 0, longitude 0, with both notify flags false.
        TSGeofence geofence = new TSGeofence(event.getString("identifier"), event.getFloat("radius"), event.getDouble("latitude"), event.getDouble("longitude"), event.getBoolean("notifyOnEntry"), event.getBoolean("notifyOnExit"));
        geofences.put(geofence.identifier, geofence);
        geofencingClient.addGeofences(geofence.getGeofencingRequest(), geofence.getGeofencePendingIntent(this))
                .addOnFailureListener(e -> Log.e(TAG, "addGeofences failed: " + e.getMessage()));
    }

    public void onEventMainThread(ActivityRecognitionResult event) {
        activity = event.getMostProbableActivity();
    }

    public void onEventMainThread(Location location) {
        try {
            JSONObject json = new JSONObject().put("latitude", location.getLatitude()).put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy()).put("time", location.getTime());
            // Example: after an ON_FOOT result at confidence 90, a location is sent with activity
            // {"type":2,"confidence":90}. Before any result arrives, the activity key is left out.
            if (activity != null) {
                json.put("activity", new JSONObject().put("type", activity.getType()).put("confidence", activity.getConfidence()));
            }
            send(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onEventMainThread(GeofencingEvent event) {
        if (event.hasError()) {
            Log.e(TAG, "geofencing error: " + event.getErrorCode());
            return;
        }
        try {
            // A crossing whose request id was not registered through a Bundle is skipped, and
            // every transition other than enter is sent as EXIT.
            for (Geofence crossed : event.getTriggeringGeofences()) {
                TSGeofence geofence = geofences.get(crossed.getRequestId());
                if (geofence != null) {
                    send(geofence.asJson().put("action", event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER ? "ENTER" : "EXIT"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the JSON while url is null. Headers are parsed from their string on every send, so
     * malformed headers throw JSONException to the calling handler, which prints it and sends
     * nothing.
     */
    private void send(JSONObject json) throws JSONException {
        if (url != null) {
            // A failed POST is only logged.
            queue.add(new HttpRequest(Request.Method.POST, url, json, new JSONObject(headers), null, error -> Log.e(TAG, "send failed: " + error.getMessage())));
        }
    }
}

/*
 * Runs the service under Robolectric against a local HttpServer that records each POST body and
 * its Token header. Setup starts the service with a settings intent whose extras become the url
 * and headers. Locations and crossings that each test posts on EventBus therefore end up as
 * request bodies, which the test reads back from the blocking queue.
 */
package com.dorbefen.locationmanager;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.android.volley.NetworkResponse;
import com.google.android.gms.common.internal.safeparcel.*;
import com.google.android.gms.location.*;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationServiceTest {
    private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
    private HttpServer server;
    private String token;
    private BackgroundGeolocationService service;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below when the url is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            token = exchange.getRequestHeaders().getFirst("Token");
            received.add(new String(exchange.getRequestBody().readAllBytes()));
            // A length of -1 answers with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // startCommand routes these extras through onStartCommand as a settings Bundle, so url and
        // headers are set before any test posts.
        service = Robolectric.buildService(BackgroundGeolocationService.class, new Intent().putExtra("url", "http://127.0.0.1:" + server.getAddress().getPort())
                .putExtra("headers", "{\"Token\":\"secret\"}")).create().startCommand(0, 1).get();
    }

    @After
    public void stop() {
        service.onDestroy();
        server.stop(0);
    }

    private JSONObject sent() throws Exception {
        // Volley delivers on its own threads, so this waits up to 5 seconds for the next body.
        return new JSONObject(received.poll(5, SECONDS));
    }

    private static void postLocation() {
        Location location = new Location("fused");
        location.setLatitude(52.5);
        EventBus.getDefault().post(location);
    }

    private void cross(int errorCode) {
        Bundle fence = new Bundle();
        fence.putString("identifier", "home");
        EventBus.getDefault().post(fence);
        // Built with the same request id as the Bundle above, so the service finds its TSGeofence
        // when the event names "home".
        Geofence home = new Geofence.Builder().setRequestId("home").setCircularRegion(0, 0, 1).setExpirationDuration(1).setTransitionTypes(1).build();
        // The error code extra decides whether the GeofencingEvent reports an error: the ENTER
        // test passes -1 and the error test passes 1000.
        Robolectric.buildService(GeofenceService.class, new Intent().putExtra("gms_error_code", errorCode).putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", new ArrayList<byte[]>(List.of(SafeParcelableSerializer.serializeToBytes((SafeParcelable) home)))))
                .create().startCommand(0, 1);
    }

    @Test
    public void startedServiceSendsLocationsWithItsHeaders() throws Exception {
        postLocation();
        assertEquals(52.5, sent().getDouble("latitude"), 0);
        assertEquals("secret", token);
    }

    @Test
    public void locationsCarryTheLastActivity() throws Exception {
        // Posted from another thread, the location is queued for the main thread. The activity is
        // posted on the main thread and handled at once, so idling the looper handles the location
        // only after the activity is set.
        CompletableFuture.runAsync(BackgroundGeolocationServiceTest::postLocation).join();
        EventBus.getDefault().post(new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.ON_FOOT, 90), 1, 1));
        shadowOf(service.getMainLooper()).idle();
        assertEquals("{\"type\":2,\"confidence\":90}", sent().getJSONObject("activity").toString());
    }

    @Test
    public void geofenceCrossingIsSentWithItsAction() throws Exception {
        cross(-1);
        assertEquals("ENTER", sent().getString("action"));
    }

    @Test
    public void nothingIsSentOnGeofencingErrorOrWithoutUrl() throws Exception {
        // The error crossing is only logged. The empty Bundle has no identifier, so it sets url to
        // null and the location after it is dropped.
        cross(1000);
        EventBus.getDefault().post(new Bundle());
        postLocation();
        assertNull(received.poll(1, SECONDS));
    }

    @Test
    public void only200201And204Succeed() throws Exception {
        HttpRequest request = new HttpRequest(1, "", null, new JSONObject(), null, null);
        assertTrue(request.parseNetworkResponse(new NetworkResponse(204, null, Map.of(), false)).isSuccess());
        assertEquals("invalid server response; status: 202", request.parseNetworkResponse(new NetworkResponse(202, null, Map.of(), false)).error.getMessage());
    }

    @Test
    public void geofenceWithoutFlagsWatchesBothWithItsOwnPendingIntent() {
        // A fence with both flags false still watches enter and exit, and each fence needs its own
        // PendingIntent targeting GeofenceService.
        TSGeofence first = new TSGeofence("a", 1, 0, 0, false, false);
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT, first.transitionTypes);
        assertEquals(GeofenceService.class.getName(), shadowOf(first.getGeofencePendingIntent(service)).getSavedIntent().getComponent().getClassName());
        assertNotEquals(first.pendingIntent, new TSGeofence("b", 1, 0, 0, true, true).getGeofencePendingIntent(service));
    }
}

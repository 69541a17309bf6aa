/*
 * Tests MapActivity's live features through Robolectric shadows: simulated GPS fixes, magnetometer
 * and accelerometer events, the permission and GPS settings flows, units, full screen, rotation
 * and the About dialog. setUp inserts one 400×300 map of 10..20°N and 30..40°E, as the pixel
 * checks assume. startedMap grants location, adds both sensors, opens the map and presses the
 * toggle. fix and compass each idle the main looper afterwards, so their effects are on screen
 * when they return.
 */
package com.dalsanex.android;

import static com.dalsanex.android.MapTestSupport.grantLocation;
import static com.dalsanex.android.MapTestSupport.insertMap;
import static com.dalsanex.android.MapTestSupport.mercatorY;
import static com.dalsanex.android.MapTestSupport.openFirstMap;
import static com.dalsanex.android.MapTestSupport.tapFirstRow;
import static com.dalsanex.android.MapTestSupport.writeImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/** Jobs 8-11: the map screen with the live position, heading, units, full screen and About. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    /**
     * Grows by 5000 ms with each fix and is never reset, so every fix is newer than the one
     * before, even across tests.
     */
    private static long sFixTime;

    @Before
    public void setUp() throws Exception {
        MapTestSupport.resetDatabase();
        insertMap("Valley", writeImage("valley.png", 400, 300), false);
    }

    /** Runs the main looper, and with it the marker loop, for a moment. */
    private static void idle() {
        // idleFor moves the looper's clock forward 50 ms, running any tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The altitude of 120 m and the accuracy of 4.6 m are fixed. With the geoid at 5.64 m, the
     * expected display is 114 m (114.36) and an accuracy of 5 m.
     */
    private static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(120);
        location.setAccuracy(4.6f);
        // Elapsed real time in nanoseconds matches the same clock: milliseconds × 1,000,000.
        location.setTime(sFixTime += 5000);
        location.setElapsedRealtimeNanos(sFixTime * 1000000); // past the fastest interval
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    /** Sends a magnetometer reading for this azimuth and a level device's accelerometer. */
    private static void compass(double azimuth) {
        SensorManager sensors = sensorManager();
        float[] gravity = {0, 0, 9.81f};
        // Seen by a device lying flat, north's horizontal field points along +y at azimuth 0 and
        // along -x at 90. So (-30 sin a, 30 cos a) reads as azimuth a, and -40 is the downward
        // vertical part.
        float[] field = {(float) (-30 * Math.sin(Math.toRadians(azimuth))),
                (float) (30 * Math.cos(Math.toRadians(azimuth))), -40};
        for (int type : new int[]{Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER}) {
            Sensor sensor = sensors.getDefaultSensor(type);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor)
                    .setValues(type == Sensor.TYPE_ACCELEROMETER ? gravity : field)
                    .build());
        }
        idle();
    }

    private static MapActivity startedMap() throws InterruptedException {
        grantLocation();
        SensorManager sensors = sensorManager();
        // Without these sensors registered, getDefaultSensor would find no magnetometer or
        // accelerometer for compass or the activity.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        MapActivity map = openFirstMap();
        // Pressing the toggle starts location and compass updates, and the button then reads
        // "Stop".
        map.findViewById(R.id.toggle_button).performClick();
        idle();
        return map;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Asserts that the view's centre lies on the image's source pixel. */
    private static void assertCentredAt(MapActivity map, View marker, double x, double y) {
        SubsamplingScaleImageView image = map.findViewById(R.id.map_image);
        // Converts the image's source pixel to view coordinates. The marker's centre is its
        // position plus half its size, within half a pixel.
        PointF point = image.sourceToViewCoord((float) x, (float) y);
        assertEquals(point.x, marker.getX() + marker.getWidth() / 2f, 0.5);
        assertEquals(point.y, marker.getY() + marker.getHeight() / 2f, 0.5);
    }

    @Test
    public void requestsPermissionAndExplainsDenial() throws Exception {
        // Opening without grantLocation makes the activity request fine location.
        MapActivity map = openFirstMap();
        ShadowActivity.PermissionsRequest request = shadowOf(map).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        // The denial is delivered directly, as the system would after the dialog.
        map.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(map.getString(R.string.permission_denied_explanation),
                text(map, android.support.design.R.id.snackbar_text));
        map.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(map).getNextStartedActivity();
        // Other activities started earlier are skipped until the app-details settings intent is
        // found.
        while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction())) {
            settings = shadowOf(map).getNextStartedActivity();
        }
        assertEquals("package:com.dalsanex.android", settings.getDataString());
    }

    @Test
    public void showsPositionHeadingAndArrowUntilStopped() throws Exception {
        MapActivity map = startedMap();
        assertEquals("Stop", text(map, R.id.toggle_button));

        fix(18, 32); // where the geoid lies 5.64 m above the ellipsoid
        // The coordinates have seven decimals, the altitude 114 m is above the geoid, the heading
        // is still empty with no compass reading, and the accuracy 4.6 rounds to 5 m.
        String info = map.getString(R.string.info_text, "18.0000000°", "32.0000000°", "114 m",
                "", "5 m");
        assertEquals(info, text(map, R.id.info_text));
        ImageView circle = map.findViewById(R.id.circle);
        assertEquals(View.VISIBLE, circle.getVisibility());
        double top = mercatorY(20);
        // x: 32°E lies 2/10 of the way across 30..40 on 400 px, which is 80. y: the Mercator
        // distance down from 20°N over the full 10..20 span, times 300 px.
        assertCentredAt(map, circle, 80, 300 * (top - mercatorY(18)) / (top - mercatorY(10)));

        compass(90);
        // The expected heading is the magnetic azimuth plus the declination at the fix, shown with
        // its compass point.
        float heading = 90 + new GeomagneticField(18, 32, 120, System.currentTimeMillis())
                .getDeclination();
        assertTrue(text(map, R.id.info_text).contains(Math.round(heading) + "° (E)"));
        assertEquals(heading, circle.getRotation(), 0.5);
        // Once a heading is known, the circle switches to its directional drawable.
        assertEquals(R.drawable.circle_direction,
                shadowOf(circle.getDrawable()).getCreatedFromResId());

        // East of the map, at the latitude of its middle on the Mercator scale
        double middle = Math.toDegrees(2 * Math.atan(Math.exp((top + mercatorY(10)) / 2)))
                - 90;
        fix(middle, 45);
        ImageView arrow = map.findViewById(R.id.arrow);
        assertEquals(View.VISIBLE, arrow.getVisibility());
        assertEquals(View.INVISIBLE, circle.getVisibility());
        assertCentredAt(map, arrow, 400, 150);
        assertEquals(0, arrow.getRotation(), 0.01); // the arrow points left, toward the map

        // Stopping ends the updates, so a later fix leaves the info text unchanged.
        map.findViewById(R.id.toggle_button).performClick();
        idle();
        assertEquals("Start", text(map, R.id.toggle_button));
        info = text(map, R.id.info_text);
        fix(12, 33);
        assertEquals(info, text(map, R.id.info_text));
    }

    @Test
    public void disabledGpsAsksForSettingsAndCancelLeavesUpdatesOff() throws Exception {
        // GPS is off before starting, so starting asks for a settings resolution instead of
        // starting updates.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MapActivity map = startedMap();
        ShadowActivity.IntentSenderRequest resolution = shadowOf(map).getLastIntentSenderRequest();
        assertNotNull(resolution);
        // The settings screen covers the map, which releases the compass until it returns.
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Pausing must unregister every sensor listener, and resuming must register them again.
        // The cancelled result keeps updates off, so the button still reads "Start".
        host.callActivityOnPause(map);
        assertTrue(shadowOf(sensorManager()).getListeners().isEmpty());
        shadowOf(map).callOnActivityResult(resolution.requestCode, Activity.RESULT_CANCELED, null);
        host.callActivityOnResume(map);
        assertFalse(shadowOf(sensorManager()).getListeners().isEmpty());
        assertEquals("Start", text(map, R.id.toggle_button));

        // With GPS back on, a second press starts the updates.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        map.findViewById(R.id.toggle_button).performClick();
        idle();
        assertEquals("Stop", text(map, R.id.toggle_button));
    }

    @Test
    public void rotationKeepsUpdatesRunning() throws Exception {
        grantLocation();
        // The controller is kept so recreate can simulate a configuration change such as rotation.
        ActivityController<MapActivity> screen =
                Robolectric.buildActivity(MapActivity.class, tapFirstRow()).setup();
        screen.get().findViewById(R.id.toggle_button).performClick();
        idle();
        // recreate builds a new instance. It must still read "Stop", and later fixes must reach
        // it.
        MapActivity rotated = screen.recreate().get();
        idle();
        assertEquals("Stop", text(rotated, R.id.toggle_button));
        fix(18, 32);
        assertTrue(text(rotated, R.id.info_text).contains("18.0000000°"));
    }

    @Test
    public void metricUnitsMenuSwitchesToFeetAndIsKept() throws Exception {
        MapActivity map = startedMap();
        fix(18, 32);
        // The menu item switches to feet: 114.36 m / 0.3048 ≈ 375.2 ft, and 4.6 m ≈ 15.1 ft.
        shadowOf(map).clickMenuItem(R.id.metric_units);
        String feet = map.getString(R.string.info_text, "18.0000000°", "32.0000000°", "375 ft",
                "", "15 ft"); // 114.36 m and 4.6 m
        assertEquals(feet, text(map, R.id.info_text));

        // A freshly opened map still shows feet, so the choice outlives the activity that made it.
        MapActivity again = startedMap();
        fix(18, 32);
        assertEquals(feet, text(again, R.id.info_text));
    }

    @Test
    public void tapTogglesFullScreenAndAboutOpens() throws Exception {
        grantLocation();
        MapActivity map = openFirstMap();
        int[] panels = {R.id.info_text, R.id.divider, R.id.toggle_button_wrapper};
        // The first tap hides the panels and the action bar. The second tap shows them again.
        for (int visibility : new int[]{View.GONE, View.VISIBLE}) {
            map.findViewById(R.id.map_image).performClick();
            idle();
            assertEquals(visibility == View.VISIBLE, map.getSupportActionBar().isShowing());
            for (int panel : panels) {
                assertEquals(visibility, map.findViewById(panel).getVisibility());
            }
        }

        shadowOf(map).clickMenuItem(R.id.map_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.about_text), shadowOf(about).getMessage().toString());
    }

    @Test
    public void compassReadingsAcross180AverageToSouth() throws Exception {
        MapActivity map = startedMap();
        // 170° and -170° are 20° apart across south. Averaged as vectors, their sines cancel and
        // their cosines sum to about -1.97, which points south.
        compass(170);
        compass(-170);
        assertTrue(text(map, R.id.info_text).contains("° (S)")); // not (N), as a plain mean gives
    }
}

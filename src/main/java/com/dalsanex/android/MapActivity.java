/*
 * Shows one stored map image with the user's position on it. The launching intent supplies the
 * map's geographic bounds and image URI. The fused location client fills mCurrentLocation, and the
 * accelerometer and magnetometer fill mCurrentHeading. A main-thread handler runnable redraws the
 * marker every few milliseconds from those fields. A point inside the bounds is projected onto
 * image pixels, linearly for longitude and on a Mercator scale for latitude; a point outside puts
 * an arrow on the map edge pointing toward the map. Updates run only between startUpdates and
 * stopUpdates, driven by the toggle button and by pause/resume, while the options menu edits,
 * exports or deletes the map and switches units.
 */
package com.dalsanex.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Locale;

public class MapActivity extends AppCompatActivity {

    /**
     * setInfoText multiplies meter values by this to get feet, so 100 m is displayed as 328 ft.
     */
    private static final double METERS_TO_FEET = 3.28084;
    /**
     * Cap on mHeadingReadings: once this many are stored, calculateHeading drops the oldest one.
     * The heading is therefore a moving average over the latest 20 events from either sensor.
     */
    private static final int NUM_HEADING_READINGS = 20; // number of heading sensor readings
    /**
     * 1000000 / 20 = 50000 microseconds, a requested rate of 20 events per second for each sensor,
     * passed to registerListener in startUpdates.
     */
    private static final int SENSOR_UPDATE_INTERVAL_IN_MICROSECONDS = 1000000 / 20; // update interval for sensors in microseconds
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 2000; // update interval for location in milliseconds
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 1000; // fastest update interval for location in milliseconds
    /**
     * Codes 1 and 2 are told apart in the same onActivityResult switch, so they must stay
     * distinct.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1; // status code to indicate that user has responded to location request
    /**
     * onRequestPermissionsResult handles only this code, and both paths in requestPermissions pass
     * it.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34; // status code to indicate that user has responded to permission request
    private static final int SELECT_DIRECTORY_CODE = 2; // code that corresponds to intent to select directory

    private static final String ATTRIBUTION_TEXT = "Source: Esri, DigitalGlobe, GeoEye, Earthstar Geographics, " +
            "CNES/Airbus DS, USDA, USGS, AeroGRID, IGN, and the GIS User Community"; // attribution text for distributed maps
    private static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting-location-updates"; // bundle key
    private static final String KEY_LOCATION = "location"; // bundle key
    private static final String KEY_HEADING = "heading"; // bundle key
    private static final String KEY_METRIC_UNITS = "metric-units"; // preference key

    /**
     * Delay before mPlaceMarkerRunnable runs again, so the marker is repositioned up to about 100
     * times a second while the activity is resumed.
     */
    private static final int MARKER_UPDATE_INTERVAL = 10; // marker update interval in milliseconds

    private boolean mVisible; // whether the info text and action views are visible
    /**
     * Records which drawable mCircle holds, so placeCircle calls setImageResource only when a
     * heading appears or disappears, not on every run.
     */
    private boolean mCircleHasDirection; // if circle marker shows direction or not
    /**
     * Taken from the intent's is_downloaded flag. It turns on the attribution bar and is passed
     * back as is_downloaded by editMap.
     */
    private boolean mAttribution; // if map has attribution text

    private Location mCurrentLocation; // current location
    private GeomagneticField mCurrentField; // estimated field of the earth's magnetic field at the current location
    /**
     * Boxed so that null can mean no reading yet. placeCircle and setInfoText use null to choose
     * the plain circle and an empty heading string; set values lie in [-180, 180].
     */
    private Float mCurrentHeading; // current heading in degrees
    /**
     * FIFO of raw azimuths in degrees, created in onCreate and touched only by calculateHeading.
     */
    private LinkedList<Float> mHeadingReadings; // list of most recent sensor readings

    private FusedLocationProviderClient mFusedLocationClient; // provides access to fused location provider
    private SettingsClient mSettingsClient; // used to check location settings
    private LocationRequest mLocationRequest; // convenience class to store multiple location requests
    private LocationSettingsRequest mLocationSettingsRequest; // superset of multiple location requests
    private LocationCallback mLocationCallback; // location callback

    private long mMapId; // ID of the map being displayed
    private String mMapName; // name of the map being displayed
    private Uri mImageUri; // URI for map image file
    private double mMinLongitude; // minimum longitude of map
    private double mMinLatitude; // minimum latitude of map
    private double mMaxLongitude; // maximum longitude of map
    private double mMaxLatitude; // maximum latitude of map
    /**
     * Both dimensions stay zero until OnReadyListener.onReady runs. Until then, placeCircle and
     * getArrowPositionData scale every point to source coordinate 0.
     */
    private int mMapWidth; // width of map in pixels
    private int mMapHeight; // height of map in pixels

    private SensorManager mSensorManager; // sensor manager
    private SensorEventListener mSensorEventListener; // sensor event listener
    private float[] mAccelerometerValues; // values of accelerometer
    private float[] mMagneticFieldValues; // values of magnetic field sensor

    /**
     * Becomes true only after requestLocationUpdates returns. It becomes false when removal
     * completes, when the settings dialog is cancelled, or when settings can't be changed.
     * toggleUpdates reads it to choose start or stop.
     */
    private Boolean mRequestingLocationUpdates; // indicates if location updates are active or not
    /**
     * Captured in onPause before stopUpdates clears mRequestingLocationUpdates, so onResume can
     * restart updates that were running when the activity left the foreground.
     */
    private Boolean mRequestOnResume; // controls if location updates are started when the activity resumes
    /**
     * Set when startUpdates registers the sensors, which it does whatever the settings check
     * gives, and cleared when stopUpdates stops running updates. While it is set, onResume
     * registers the sensors again.
     */
    private boolean mSensorsRegistered;
    /**
     * Null until first read from this activity's preferences, where the default is true (metric).
     * toggleMetric flips it and writes it back.
     */
    private Boolean mMetricUnits; // controls metric or imperial units

    // GUI views
    private SubsamplingScaleImageView mMapImage; // map image
    private ImageView mCircle; // circle marker
    private ImageView mArrow; // arrow marker
    private Toast mLoadingMapToast; // toast displayed while map is loading

    // Handler and Runnable to update marker location and direction
    private final Handler mPlaceMarkerHandler = new Handler();
    /**
     * Runs on the main-thread handler. Because each run posts itself again after placeMarker, the
     * loop continues until onPause removes it.
     */
    private final Runnable mPlaceMarkerRunnable = new Runnable() {
        @Override
        public void run() {
            placeMarker();
            mPlaceMarkerHandler.postDelayed(this, MARKER_UPDATE_INTERVAL);
        }
    };

    /**
     * Initializes the map activity when it is created for the first time.
     * @param savedInstanceState bundle provided if activity is being re-initialized.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Show loading map toast
        mLoadingMapToast = Toast.makeText(this, R.string.loading_map, Toast.LENGTH_LONG);
        // Shown before the layout exists. OnReadyListener.onReady cancels it once the image has
        // loaded, so it lasts only as long as loading, at most its long duration.
        mLoadingMapToast.show();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        mVisible = true;

        // Get map data from intent
        ContentValues mapData = getIntent().getParcelableExtra("map_data");
        // The map record arrives as a ContentValues extra. Its min/max bounds form the rectangle
        // that placeMarker tests against, and image pixels 0 to width and 0 to height span that
        // rectangle.
        mMapId = mapData.getAsLong("_id");
        mMapName = mapData.getAsString("name");
        mMinLatitude = mapData.getAsDouble("min_latitude");
        mMinLongitude = mapData.getAsDouble("min_longitude");
        mMaxLatitude = mapData.getAsDouble("max_latitude");
        mMaxLongitude = mapData.getAsDouble("max_longitude");
        mImageUri = Uri.parse(mapData.getAsString("image_uri"));
        mAttribution = mapData.getAsBoolean("is_downloaded");
        setTitle(mMapName);

        // Display attribution text
        if (mAttribution) {
            TextView attr = (TextView) findViewById(R.id.attribution);
            attr.setVisibility(View.VISIBLE);
            attr.setPadding(4, 0, 4, 0);
            attr.setText(ATTRIBUTION_TEXT);
        }

        // Set up map image
        mMapImage = (SubsamplingScaleImageView) findViewById(R.id.map_image);
        mMapImage.setOnImageEventListener(new OnReadyListener());
        mMapImage.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
        // Loading is asynchronous. getAppliedOrientation in onReady reports the EXIF orientation
        // chosen above.
        mMapImage.setImage(ImageSource.uri(mImageUri));
        // These stay zero until onReady stores the real source size.
        mMapWidth = 0;
        mMapHeight = 0;

        // Set up user marker
        mCircle = (ImageView) findViewById(R.id.circle);
        mCircleHasDirection = false;
        mArrow = (ImageView) findViewById(R.id.arrow);

        // Toggles visibility of info text and action buttons
        mMapImage.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggle();
                    }
                }
        );

        // Default location request values
        mRequestingLocationUpdates = false;
        mRequestOnResume = false;

        // Preferred unit preference
        if (mMetricUnits == null) {
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            mMetricUnits = settings.getBoolean(KEY_METRIC_UNITS, true);
        }

        // Runs after the defaults above, so a restored bundle overrides them. If it restores true
        // for mRequestingLocationUpdates, onResume starts updates again, or
        // onRequestPermissionsResult does once permission is granted.
        updateValuesFromBundle(savedInstanceState);
        mRequestOnResume = mRequestingLocationUpdates;

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mSettingsClient = LocationServices.getSettingsClient(this);

        // Order matters: buildLocationSettingsRequest reads mLocationRequest, so
        // createLocationRequest must run before it.
        createLocationCallback();
        createLocationRequest();
        buildLocationSettingsRequest();

        // Initialize sensors and listener
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccelerometerValues = new float[3];
        mMagneticFieldValues = new float[3];
        mHeadingReadings = new LinkedList<>();
        // This only creates the listener; startUpdates registers it with the sensors.
        createSensorEventListener();

        // Starts the marker loop. onResume posts it again after each pause.
        mPlaceMarkerHandler.post(mPlaceMarkerRunnable);
    }

    /**
     * Get location request value from bundle.
     * @param savedInstanceState bundle from onCreate() method.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        // Each key is read only if present. onSaveInstanceState skips the heading when it is null,
        // so a missing key leaves mCurrentHeading null.
        if (savedInstanceState != null) {
            // Update value of mRequestingLocationUpdates
            if (savedInstanceState.keySet().contains(KEY_REQUESTING_LOCATION_UPDATES)) {
                mRequestingLocationUpdates = savedInstanceState.getBoolean(
                        KEY_REQUESTING_LOCATION_UPDATES);
            }

            // Update value of mCurrentLocation
            if (savedInstanceState.keySet().contains(KEY_LOCATION)) {
                mCurrentLocation = savedInstanceState.getParcelable(KEY_LOCATION);
            }

            // Update value of mCurrentHeading
            if (savedInstanceState.keySet().contains(KEY_HEADING)) {
                mCurrentHeading = savedInstanceState.getFloat(KEY_HEADING);
            }
        }
    }

    /**
     * Creates a callback that receives notifications related to the location request.
     */
    private void createLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Only the latest location in the batch is kept. The magnetic field model for that
                // position and the current time supplies the declination that calculateHeading
                // adds. Headings are therefore magnetic until the first location arrives and
                // true-north afterwards.
                mCurrentLocation = locationResult.getLastLocation();
                mCurrentField = new GeomagneticField(
                        (float)mCurrentLocation.getLatitude(),
                        (float)mCurrentLocation.getLongitude(),
                        (float)mCurrentLocation.getAltitude(),
                        System.currentTimeMillis());
                setInfoText();
            }
        };
    }

    /**
     * Instantiates the listener for the motion and magnetic field sensors.
     */
    private void createSensorEventListener() {
        mSensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Each event updates only its own sensor's three values, while the other array
                // keeps its last reading. Both arrays are combined on every event. Events from any
                // other sensor type return without recomputing.
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_ACCELEROMETER:
                        System.arraycopy(event.values, 0, mAccelerometerValues, 0, 3);
                        break;
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        System.arraycopy(event.values, 0, mMagneticFieldValues, 0, 3);
                        break;
                    default:
                        return;
                }

                float[] rotationMatrix = new float[9];
                // Returns false when the two vectors cannot give a rotation. In that case the
                // previous heading and info text stay unchanged.
                boolean rotationOK = SensorManager.getRotationMatrix(rotationMatrix, null,
                        mAccelerometerValues, mMagneticFieldValues);

                if (rotationOK) {
                    float orientationValues[] = new float[3];
                    SensorManager.getOrientation(rotationMatrix, orientationValues);

                    // getOrientation puts the azimuth, the rotation about the z-axis, in element 0
                    // in radians from -π to π, so this value is -180 to 180 degrees.
                    float azimuth = (float) Math.toDegrees(orientationValues[0]);

                    mCurrentHeading = calculateHeading(azimuth);

                    setInfoText();
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
    }

    /**
     * Based on the passed in azimuth, computes a smoothed heading in degrees. Smoothing is performed
     * using a simple average of a recent set of previous readings.
     * @param azimuth the most recent orientation angle (degrees) rotated about the z-axis.
     * @return the smoothed heading value in degrees.
     */
    private float calculateHeading(float azimuth) {
        // Drops the oldest reading before adding, keeping at most NUM_HEADING_READINGS. remove()
        // takes the head, which is the first reading added.
        if (mHeadingReadings.size() == NUM_HEADING_READINGS)
            mHeadingReadings.remove();

        mHeadingReadings.add(azimuth);

        // Averaging raw angles breaks at the ±180 seam, so each stored reading is taken relative
        // to the newest and wrapped into [-180, 180] before summing. Example: readings 170 and
        // -170 with newest -170. 170 - (-170) = 340 wraps to -20; adding 0 gives -20, average -10,
        // so the heading is -180 rather than the naive 0.
        float relativeSum = 0.0f;
        for (float val : mHeadingReadings) {
            float rel = val - azimuth;
            if (rel > 180) {
                rel -= 360.0f;
            } else if (rel < -180) {
                rel += 360.0f;
            }
            relativeSum += rel;
        }

        float heading = azimuth + (relativeSum / mHeadingReadings.size());

        // Declination is added only after a location result has created mCurrentField.
        if (mCurrentField != null)
            heading += mCurrentField.getDeclination();

        // Adjust for display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getRotation returns 0 to 3 for quarter turns of the screen, so this adds 0, 90, 180 or
        // 270 degrees.
        if (windowManager != null)
            heading += windowManager.getDefaultDisplay().getRotation() * 90;

        // Java's % keeps the sign of the dividend, so the result lies in (-360, 360), and the
        // branches below fold it into [-180, 180]. Example: 170 + 270 = 440, and 440 % 360 = 80.
        // Likewise -190 becomes 170.
        heading = heading % 360.0f;

        if (heading > 180)
            heading -= 360.0f;
        else if (heading < -180)
            heading += 360.0f;

        return heading;
    }

    /**
     * Sets up the location request. Creates a {@link LocationRequest} to store parameters for
     * requests to the Fused Location Provider API.
     */
    private void createLocationRequest() {
        // The same request, with a 2000 ms target interval, a 1000 ms fastest interval and
        // high-accuracy priority, is embedded in the settings request and passed to
        // requestLocationUpdates.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Creates a {@link LocationSettingsRequest} object that will be used to determine if location
     * settings are proper. Since {@link LocationRequest} is part of the builder,
     * a location request should be created first.
     */
    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Marks location updates as inactive if the user did not turn location on. If
     * the user selected a directory to which a map can be exported, the export method is
     * called.
     * @param request the request code passed in to startActivityForResult().
     * @param result  the result code returned by the child activity through its setResult().
     * @param data the Intent returned from the directory selection intent.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Both activity results used here arrive through this method and are told apart only by
        // request code. Any other code is ignored.
        switch(request) {
            case REQUEST_CHECK_SETTINGS:
                // This is the result of the settings dialog started by the failure listener in
                // startUpdates; cancelling it marks updates as off.
                if (result == Activity.RESULT_CANCELED) { // Enabling location updates canceled
                    mRequestingLocationUpdates = false;
                }
                break;
            case SELECT_DIRECTORY_CODE:
                // Result of the document tree picker from exportImage. The returned tree URI is
                // used as a DocumentFile destination.
                if (result == Activity.RESULT_OK && data != null)
                    startExportCopy(data.getData(), true);
                break;
        }
    }

    /**
     * Handles the press of the location toggle button to start or stop location updates.
     * @param view the toggle button.
     */
    @SuppressWarnings("unused")
    public void toggleUpdates(View view) {
        // Toggle location updates
        if (mRequestingLocationUpdates) {
            stopUpdates();
        } else {
            startUpdates();
        }
    }

    /**
     * Initiates request for location updates. Also handles the case where this action requires permission.
     */
    private void startUpdates() {
        // Begin by checking if the device has the necessary location settings.
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        try {
                            // These listeners are bound to this activity. Location results are
                            // delivered on the looper of the thread running this listener, the
                            // main thread, which is also where placeMarker reads mCurrentLocation.
                            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                                    mLocationCallback, Looper.myLooper());
                            // Set only after the request call returns, so a SecurityException
                            // leaves both the flag and the button text unchanged.
                            mRequestingLocationUpdates = true;

                            ((Button) findViewById(R.id.toggle_button)).setText(R.string.toggle_button_stop);
                        } catch (SecurityException unlikely) {
                            // Already checked permissions
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // The settings check fails with an ApiException carrying a status code.
                        // Only the two codes below are acted on; any other code leaves the state
                        // untouched.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                // Location settings are not satisfied, so show the user
                                // a relevant dialog
                                try {
                                    // Opens the Google Location Accuracy dialog box.
                                    ResolvableApiException rae = (ResolvableApiException)e;
                                    // The user's answer comes back to onActivityResult with
                                    // REQUEST_CHECK_SETTINGS.
                                    rae.startResolutionForResult(MapActivity.this,
                                            REQUEST_CHECK_SETTINGS);
                                } catch (IntentSender.SendIntentException sie) {
                                    // Unable to execute request
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                // Location settings are not satisfied and cannot be
                                // changed from here.
                                Toast.makeText(MapActivity.this, R.string.permission_error,
                                        Toast.LENGTH_LONG).show();
                                mRequestingLocationUpdates = false;
                                break;
                        }
                    }
                });

        // The sensors are registered at once, separately from the asynchronous settings check
        // above, so heading readings start whatever that check's outcome.
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        mSensorManager.registerListener(mSensorEventListener, accelerometer,
                SENSOR_UPDATE_INTERVAL_IN_MICROSECONDS);
        mSensorManager.registerListener(mSensorEventListener, magnetometer,
                SENSOR_UPDATE_INTERVAL_IN_MICROSECONDS);
        mSensorsRegistered = true;
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    private void stopUpdates() {
        // A single call unregisters the listener from both sensors. It comes before the guard,
        // because startUpdates registers the sensors even when the flag stays false.
        mSensorManager.unregisterListener(mSensorEventListener);

        // This guard makes repeated calls harmless, for example onPause after the user has already
        // stopped updates.
        if (!mRequestingLocationUpdates) {
            return;
        }
        mSensorsRegistered = false;

        // Removing location updates on complete
        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Cleared only when removal completes asynchronously. onPause has already
                        // read the flag before this runs.
                        mRequestingLocationUpdates = false;
                        ((Button) findViewById(R.id.toggle_button)).setText(R.string.toggle_button_start);
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_menu, menu);

        // Initialize menu options according to preference
        if (mMetricUnits == null) {
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            mMetricUnits = settings.getBoolean(KEY_METRIC_UNITS, true);
        }
        // The check mark mirrors the stored unit preference.
        menu.findItem(R.id.metric_units).setChecked(mMetricUnits);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to consume the selection; unknown ids go to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.edit_map:
                editMap();
                return true;
            case R.id.metric_units:
                toggleMetric(item);
                return true;
            case R.id.export_image:
                exportImage();
                return true;
            case R.id.delete_map:
                deleteMapDialog();
                return true;
            case R.id.map_about:
                MainActivity.aboutDialog(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Creates an explicit intent to start edit map activity.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private void editMap() {
        // Passes the current id, name, bounds and is_downloaded flag to CreateMapActivity as
        // separate extras.
        Intent intent = new Intent(this, CreateMapActivity.class);
        intent.putExtra("_id", mMapId);
        intent.putExtra("name", mMapName);
        intent.putExtra("min_latitude", mMinLatitude);
        intent.putExtra("min_longitude", mMinLongitude);
        intent.putExtra("max_latitude", mMaxLatitude);
        intent.putExtra("max_longitude", mMaxLongitude);
        intent.putExtra("is_downloaded", mAttribution);
        startActivity(intent);
    }

    /**
     * Displays an alert dialog to let the user choose to delete the map.
     */
    private void deleteMapDialog() {
        // Only the positive button deletes; the negative button just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.delete_map_dialog);
        builder.setPositiveButton(R.string.delete_map_confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteMap();
                    }
                });
        builder.setNegativeButton(R.string.delete_map_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Deletes the database record and map image.
     */
    private void deleteMap() {
        boolean result = false;
        MapDbHelper dbHelper = MapDbHelper.getInstance(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Get image URI to delete file as well as record
        Cursor cursor = db.rawQuery("SELECT image_uri FROM map WHERE _id=?", new String[] {mMapId + ""});
        if (cursor.moveToFirst()) {
            Uri uri = Uri.parse(cursor.getString(0));
            // The file is removed and MainActivity is opened only when at least one row was
            // deleted. A missing row or a failed delete falls through to the error toast.
            if (db.delete("map", "_id=?", new String[] {mMapId + ""}) > 0) {
                String path = uri.getPath();
                if (path != null)
                    new File(path).delete();
                startActivity(new Intent(this, MainActivity.class));
                result = true;
            }
        }
        cursor.close();

        if (!result)
            Toast.makeText(this, R.string.delete_error, Toast.LENGTH_LONG).show();
    }

    /**
     * Exports the map image and launches system directory chooser if applicable. If file chooser
     * was not launched, calls the export method immediately.
     */
    private void exportImage() {
        // Use system file picker
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later the user picks any directory tree, and the copy continues in
            // onActivityResult. Older versions write straight into the shared Pictures directory,
            // after checking that external storage is mounted and that the directory exists or can
            // be created.
            Intent chooseDirectory = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(chooseDirectory, SELECT_DIRECTORY_CODE);
        } else {
            String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                Toast.makeText(this, R.string.storage_error, Toast.LENGTH_LONG).show();
                return;
            }
            File exportDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!exportDir.exists() && !exportDir.mkdirs()) {
                Toast.makeText(this, R.string.storage_perm_error, Toast.LENGTH_LONG).show();
                return;
            }
            // false marks a plain file path, so startExportCopy writes with FileOutputStream and
            // reports the full path afterwards.
            startExportCopy(Uri.fromFile(exportDir), false);
        }
    }

    /**
     * Copies map image to specified directory on a background thread.
     * @param dest directory URI to copy the file to. Shows an error if directory is not specified.
     * @param documentUri whether directory is represented by a DocumentFile or File object.
     */
    private void startExportCopy(Uri dest, boolean documentUri) {
        try {
            // A null destination is turned into a NullPointerException so that the outer catch
            // shows the directory-not-found toast.
            if (dest == null)
                throw new NullPointerException();

            OutputStream out;
            InputStream in;
            String message;

            // Only the file name of this path is used, as the base name of the copy. Reading goes
            // through the content resolver.
            File srcFile = new File(mImageUri.getPath());
            in = getContentResolver().openInputStream(mImageUri);

            try {
                // Output stream for document tree files
                if (documentUri) {
                    DocumentFile destDirectory = DocumentFile.fromTreeUri(this, dest);
                    // A null result from createImageDestTree means the file could not be created
                    // in the tree.
                    DocumentFile outTreeFile = createImageDestTree(destDirectory, srcFile.getName());
                    if (outTreeFile != null)
                        out = getContentResolver().openOutputStream(outTreeFile.getUri());
                    else {
                        Toast.makeText(this, R.string.file_io_error, Toast.LENGTH_LONG).show();
                        closeSource(in);
                        return;
                    }
                    // A null message tells CopyImage to show a plain saved toast instead of a
                    // dialog with a path.
                    message = null;
                }

                // Output stream for non-document tree files
                else {
                    // CreateMapActivity.createImageDest chooses the output file inside the
                    // directory, and its path becomes the message shown on success.
                    File outPath = CreateMapActivity.createImageDest(new File(dest.getPath()), srcFile.getName());
                    out = new FileOutputStream(outPath);
                    message = outPath.toString();
                }

                if (out == null) {
                    throw new FileNotFoundException();
                }
            } catch (FileNotFoundException destNotFound) { // Destination could not be opened
                Toast.makeText(this, R.string.dir_not_found_error, Toast.LENGTH_LONG).show();
                closeSource(in);
                return;
            }

            // This is checked after the destination is opened, so a missing source reaches the
            // outer catch and is reported as file not found.
            if (in == null) {
                throw new FileNotFoundException();
            }

            Toast savingDisplay = Toast.makeText(this, R.string.saving_image, Toast.LENGTH_LONG);
            savingDisplay.show();

            // Both streams pass to the task, which closes them after copying.
            CopyImage task = new CopyImage(this, in, out, message, savingDisplay);
            task.execute();

        } catch (FileNotFoundException notFound) {
            Toast.makeText(this, R.string.file_not_found_error, Toast.LENGTH_LONG).show();
        } catch (NullPointerException notFound) { // Destination selected is not a directory
            Toast.makeText(this, R.string.dir_not_found_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Closes an image's source stream when a copy stops before its task takes the stream, or
     * before the task has run.
     * @param in the stream, which openInputStream may have returned as null.
     */
    static void closeSource(InputStream in) {
        try {
            if (in != null)
                in.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Finds a free name in the tree by prefixing a counter. If map.png is taken it tries 0map.png,
     * then 1map.png, and so on; an empty name starts as 0. The MIME type comes from the unprefixed
     * name, which has the same extension.
     */
    private DocumentFile createImageDestTree(DocumentFile directory, String name) {
        if (name.isEmpty())
            name = "0";
        String newName = name;

        // Prefix a number until the name is not taken
        int version = 0;
        while(directory.findFile(newName) != null) {
            newName = version + name;
            version++;
        }

        return directory.createFile(getMimeType(name), newName);
    }

    /**
     * Takes the text after the last dot as the extension; for example, a.b.jpg gives jpg. The loop
     * stops before index 0, so a name whose only dot is the leading one, like .png, has no
     * extension. An extension MimeTypeMap doesn't know gives an empty string.
     */
    private String getMimeType(String filename) {
        String ext = "";
        char[] fn = filename.toCharArray();
        for (int i = fn.length - 1; i > 0; i--) {
            if (fn[i] == '.') {
                ext = filename.substring(i + 1);
                break;
            }
        }

        String mime = "";
        if(MimeTypeMap.getSingleton().hasExtension(ext))
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime;
    }

    /**
     * Toggles location update preference between metric and imperial.
     * @param item the selected item that called toggleMetric().
     */
    private void toggleMetric(MenuItem item) {
        mMetricUnits = !mMetricUnits;
        item.setChecked(mMetricUnits);

        // Update location info text if location is not null
        TextView locationText = (TextView) findViewById(R.id.info_text);
        // The info text is empty until setInfoText first runs, so units are re-rendered only once
        // something is displayed.
        if (!locationText.getText().equals("")) {
            setInfoText();
        }

        // Store unit preference
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        // apply writes in the background; the field already holds the new value for immediate use.
        editor.putBoolean(KEY_METRIC_UNITS, mMetricUnits);
        editor.apply();
    }

    /**
     * Starts location updates if they were requested before.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Sensors that ran without location updates before onPause unregistered them
        if (mSensorsRegistered) {
            mSensorManager.registerListener(mSensorEventListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SENSOR_UPDATE_INTERVAL_IN_MICROSECONDS);
            mSensorManager.registerListener(mSensorEventListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    SENSOR_UPDATE_INTERVAL_IN_MICROSECONDS);
        }

        // Check for location permissions
        if (mRequestOnResume && checkPermissions()) {
            mRequestOnResume = false;
            startUpdates();
        } else if (!checkPermissions()) {
            requestPermissions();
        }

        // Restarts the marker loop that onPause removed.
        mPlaceMarkerHandler.post(mPlaceMarkerRunnable);
    }

    /**
     * Stops location updates.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Must be read before stopUpdates, because removal completes asynchronously and then sets
        // mRequestingLocationUpdates to false.
        mRequestOnResume = mRequestingLocationUpdates;
        stopUpdates();
        // removeCallbacks drops every pending post of the runnable, which stops the loop.
        mPlaceMarkerHandler.removeCallbacks(mPlaceMarkerRunnable);
    }

    /**
     * Stores the location updates state and location in the bundle.
     * @param savedInstanceState the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The location may be null. The heading is written only when set, matching the key check
        // in updateValuesFromBundle.
        savedInstanceState.putBoolean(KEY_REQUESTING_LOCATION_UPDATES, mRequestingLocationUpdates);
        savedInstanceState.putParcelable(KEY_LOCATION, mCurrentLocation);
        if (mCurrentHeading != null) {
            savedInstanceState.putFloat(KEY_HEADING, mCurrentHeading);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Displays a Snackbar with an explanation of why the permissions are necessary.
     * @param mainTextStringId the id of the string resource for the Snackbar text.
     * @param actionStringId   the text of the action item.
     * @param listener         the listener associated with the Snackbar action.
     */
    private void showSnackbar(final int mainTextStringId, final int actionStringId,
                              View.OnClickListener listener) {
        // With indefinite duration, the snackbar stays until its action is tapped or it is
        // dismissed.
        Snackbar.make(
                findViewById(android.R.id.content),
                getString(mainTextStringId),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(actionStringId), listener)
                .show();
    }

    /**
     * Return the current state of the permissions needed.
     */
    private boolean checkPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Only fine location is checked and requested, so coarse location alone counts as not
        // granted.
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests required permissions and handles rationale.
     */
    private void requestPermissions() {
        // True after the user has denied once without choosing not to be asked again. In that case
        // the request waits until the snackbar's OK is tapped.
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            showSnackbar(R.string.permission_rationale, android.R.string.ok,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request permission
                            ActivityCompat.requestPermissions(MapActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    REQUEST_PERMISSIONS_REQUEST_CODE);
                        }
                    });
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            // An empty result array, as when the request is interrupted, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mRequestingLocationUpdates) {
                    startUpdates();
                }
            } else {
                // Permission denied
                // Shows snackbar with action to access app details
                showSnackbar(R.string.permission_denied_explanation, R.string.settings,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Build intent that displays the App settings screen.
                                Intent intent = new Intent();
                                intent.setAction(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // Opens this app's details page in system settings by package
                                // name, where the user can grant the permission by hand.
                                Uri uri = Uri.fromParts("package",
                                        "com.dalsanex.android", null);
                                intent.setData(uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
            }
        }
    }

    /**
     * Places an appropriate marker on the map at the current location. A direction marker will be
     * shown if a reading is available, otherwise a circle marker will be shown. If the current
     * location is outside the bounds of the map, an arrow will be shown in the direction of the
     * map, otherwise the circle or direction marker will be shown at the correct location on the
     * map, also in the direction of the user if the information is available.
     */
    private void placeMarker() {
        // offMap starts true so the circle is hidden when there is no location or it cannot be
        // placed. arrowVisible starts false so the arrow is hidden unless placeArrow succeeds. As
        // a result, at most one marker shows.
        boolean offMap = true;
        boolean arrowVisible = false;

        // Current location must be inside the bounds of the map
        if (mCurrentLocation != null) {
            double currentLatitude = mCurrentLocation.getLatitude();
            double currentLongitude = mCurrentLocation.getLongitude();

            // The bounds are inclusive, so a point exactly on an edge is drawn as the circle.
            if (currentLatitude >= mMinLatitude && currentLatitude <= mMaxLatitude &&
                    currentLongitude >= mMinLongitude && currentLongitude <= mMaxLongitude) {
                offMap = !placeCircle();
            } else {
                arrowVisible = placeArrow();
            }
        }

        if (offMap) {
            mCircle.setVisibility(View.INVISIBLE);
        }

        if (!arrowVisible) {
            mArrow.setVisibility(View.INVISIBLE);
        }
    }

    private boolean placeCircle() {
        // Relative placement of marker on the map
        double currentLatitude = mCurrentLocation.getLatitude();
        double currentLongitude = mCurrentLocation.getLongitude();
        // Longitude maps linearly across the image width. With bounds -10 to 10 and longitude 5,
        // relativeX is 0.75, three quarters of the way from the left edge. Latitude uses the
        // Mercator scale from getVerticalPlacement instead.
        double relativeX = (currentLongitude - mMinLongitude) / (mMaxLongitude - mMinLongitude);
        double relativeY = getVerticalPlacement(currentLatitude);

        // Converts image source pixels to view pixels at the current zoom and pan. A null result
        // makes placeMarker hide the circle.
        PointF location = mMapImage.sourceToViewCoord((float)(relativeX * mMapWidth), (float)(relativeY * mMapHeight));

        if (location == null)
            return false;

        // Center the marker at its location
        mCircle.setX(location.x - (float)(mCircle.getWidth() / 2.0));
        mCircle.setY(location.y - (float)(mCircle.getHeight() / 2.0));

        if (mCurrentHeading != null) {
            // Show direction marker if it doesn't already exist
            if (!mCircleHasDirection) {
                mCircle.setImageResource(R.drawable.circle_direction);
                mCircleHasDirection = true;
            }
            // View rotation is clockwise in degrees, the same sense as the heading.
            mCircle.setRotation(mCurrentHeading);
        } else {
            // Show circle marker if it doesn't already exist
            if (mCircleHasDirection) {
                mCircle.setImageResource(R.drawable.circle);
                mCircleHasDirection = false;
            }
        }
        mCircle.setVisibility(View.VISIBLE);
        return true;
    }

    private boolean placeArrow() {
        // data holds the rotation in degrees, then the x and y of the edge point in image source
        // pixels.
        double[] data = getArrowPositionData();

        PointF location = mMapImage.sourceToViewCoord((float)data[1], (float)data[2]);

        if (location == null)
            return false;

        // Rotate and center the marker at its location
        mArrow.setX(location.x - (float)(mArrow.getWidth() / 2.0));
        mArrow.setY(location.y - (float)(mArrow.getHeight() / 2.0));
        mArrow.setRotation((float)data[0]);
        mArrow.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Calculates the location and rotation of the arrow marker if the user is off the map. The
     * arrow will indicate the direction in which the map lies.
     * @return the rotation of the arrow, x coordinate of the arrow location, and y coordinate of
     * the arrow location as a double array.
     */
    private double[] getArrowPositionData() {
        double[] result = new double[3];

        double currentLatitude = mCurrentLocation.getLatitude();
        double currentLongitude = mCurrentLocation.getLongitude();
        // Shifted by 0.5 so that 0 is the map's horizontal centre, -0.5 the left edge and 0.5 the
        // right edge.
        double relativeX = (currentLongitude - mMinLongitude) / (mMaxLongitude - mMinLongitude) - 0.5;

        // If at poles or straight above or below, points arrow vertically toward the map
        if (currentLatitude == 90 || currentLatitude == -90 || relativeX == 0) {
            // centerY is 1 north of the map's mid-latitude and -1 south of it. North gives
            // rotation -90 at (width/2, 0), the top centre; south gives rotation 90 at (width/2,
            // height), the bottom centre. Exactly at the mid-latitude centerY is 0, which gives
            // the image centre with rotation 0.
            int centerY = (int) Math.signum(currentLatitude - (mMinLatitude + mMaxLatitude) / 2);

            result[0] = -90 * centerY;
            result[1] = mMapWidth / 2.0;
            result[2] = (1 + centerY * -1) * mMapHeight / 2.0;

            return result;
        }

        double currentY = getVerticalPlacement(currentLatitude);
        // slope is the rise of the line from the map centre (0.5, 0.5) to the user in normalised
        // map units. It is positive when the user is above centre on the right or below centre on
        // the left. The arrow point is where that line leaves the unit square. Example: relativeX
        // 1.0 and currentY 0.5 give slope 0, so the point is (width, height/2).
        double slope = (0.5 - currentY) / relativeX;
        // On the right, the rotation is -atan(slope) in degrees, within (-90, 90). A slope with
        // |slope| ≤ 1 meets the right edge at y = (1 - slope)·height/2; a steeper rise meets the
        // top and a steeper fall the bottom. Example: relativeX 0.5 and currentY -0.5 give slope
        // 2, the top edge at x = 0.75·width, and a rotation of about -63.4 degrees.
        if (relativeX > 0) {
            // Point arrow
            result[0] = -1 * Math.toDegrees(Math.atan(slope)) ;
            // Right of map
            if (slope >= -1 && slope <= 1) {
                result[1] = mMapWidth;
                result[2] = (1 - slope) * mMapHeight / 2.0;
            }
            // Top of map
            else if (slope > 1) {
                result[1] = mMapWidth * (1/slope/2 + 0.5);
                result[2] = 0;
            } else {
                // Bottom of map
                result[1] = mMapWidth * (-1/slope/2 + 0.5);
                result[2] = mMapHeight;
            }
        } else {
            // On the left, the same angle is turned a further 180 degrees. Here a positive slope
            // means the user is below centre, so slopes above 1 meet the bottom edge and slopes
            // below -1 the top. A slope with |slope| ≤ 1 meets the left edge at y = (1 +
            // slope)·height/2.
            result[0] = -1 * Math.toDegrees(Math.atan(slope)) - 180;
            // Left of map
            if (slope >= -1 && slope <= 1) {
                result[1] = 0;
                result[2] = (1 + slope) * mMapHeight / 2.0;
            }
            // Bottom of map
            else if (slope > 1) {
                result[1] = mMapWidth * (0.5 - 1 / slope / 2);
                result[2] = mMapHeight;
            } else {
                // Top of map
                result[1] = mMapWidth * (1/slope/2 + 0.5);
                result[2] = 0;
            }
        }

        return result;
    }

    /**
     * Returns 0 at mMaxLatitude (the top of the image) and 1 at mMinLatitude (the bottom), on the
     * Mercator scale where spacing grows toward the poles. Example: bounds 0 to 60 degrees and
     * latitude 30 give (1.317 - 0.549) / 1.317 ≈ 0.58, below the linear midpoint. Latitudes
     * outside the bounds give values below 0 or above 1, which getArrowPositionData relies on.
     */
    private double getVerticalPlacement(double latitude) {
        double top = integralSecant(Math.toRadians(mMaxLatitude));
        double bottom = integralSecant(Math.toRadians(mMinLatitude));
        double y = integralSecant(Math.toRadians(latitude));

        return (top - y) / (top - bottom);
    }

    /**
     * Computes ln|sec x + tan x|, the Mercator y coordinate for a latitude x in radians. It is 0
     * at the equator and grows without bound toward ±π/2.
     */
    private double integralSecant(double x) {
        return Math.log(Math.abs((1/Math.cos(x) + Math.tan(x))));
    }

    /**
     * Sets the text contents of the horizontal info bar using string format arguments in order to
     * support internationalization.
     */
    private void setInfoText() {
        // Any part left empty stays empty in the formatted R.string.info_text, for example before
        // the first location or when a location has no altitude or accuracy.
        String latitude = "";
        String longitude = "";
        String heading = "";
        String altitude = "";
        String accuracy = "";

        String degreeSymbol = getString(R.string.degrees);
        if (mCurrentLocation != null) {
            double d = mCurrentLocation.getLatitude();
            latitude = String.format(Locale.getDefault(),"%.7f%s", d, degreeSymbol);
            d = mCurrentLocation.getLongitude();
            longitude = String.format(Locale.getDefault(),"%.7f%s", d, degreeSymbol);
            if (mCurrentLocation.hasAltitude()) {
                // The altitude from Location is treated as height above the ellipsoid and
                // corrected with the geoid estimate before display.
                d = getCorrectedAltitude(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(),
                        mCurrentLocation.getAltitude());
                if (mMetricUnits) {
                    altitude = String.format(Locale.getDefault(), "%d %s",
                            Math.round(d),
                            getString(R.string.meters));
                } else {
                    // Meters are multiplied by METERS_TO_FEET to get feet, and rounding happens
                    // after the conversion.
                    altitude = String.format(Locale.getDefault(), "%d %s",
                            Math.round(d * METERS_TO_FEET),
                            getString(R.string.feet));
                }
            }
            if (mCurrentLocation.hasAccuracy()) {
                float f = mCurrentLocation.getAccuracy();
                if (mMetricUnits) {
                    accuracy = String.format(Locale.getDefault(), "%d %s",
                            Math.round(f),
                            getString(R.string.meters));
                } else {
                    accuracy = String.format(Locale.getDefault(), "%d %s",
                            Math.round(f * METERS_TO_FEET),
                            getString(R.string.feet));
                }
            }
        }

        if (mCurrentHeading != null) {
            // The heading is stored in [-180, 180], then rounded and shifted into 0 to 359 for
            // display. Example: -30.4 rounds to -30, which becomes 330, shown as 330° (NW).
            int h = Math.round(mCurrentHeading);
            if (h < 0)
                h += 360;
            heading = String.format(Locale.getDefault(),"%d%s (%s)",
                    h,
                    degreeSymbol,
                    getCompassInitials(h));
        }

        TextView locationText = (TextView) findViewById(R.id.info_text);
        locationText.setPadding(10, 6, 10, 6);
        locationText.setText(getString(R.string.info_text, latitude, longitude, altitude, heading, accuracy));
    }

    /**
     * Calculates a corrected altitude of a point based on the geoid.
     * @param latitude geographic coordinate of the target location.
     * @param longitude geographic coordinate of the target location.
     * @param hae the height above the WGS-84 ellipsoid (HAE).
     * @return the corrected altitude.
     */
    private double getCorrectedAltitude(double latitude, double longitude, double hae) {
        // Initialize the estimator if necessary
        if (!GeoidHeightEstimator.isInitialized())
            GeoidHeightEstimator.initialize(getAssets());

        // The estimator is initialised from the app assets once and then shared. Its geoid height
        // is divided by 100 before being subtracted from the ellipsoid height to give the
        // displayed altitude.
        double geoidHeight = GeoidHeightEstimator.computeGeoidHeight(latitude, longitude);
        return hae - geoidHeight / 100.0;
    }

    /**
     * Toggles view of info text bar, divider, and action buttons.
     */
    private void toggle() {
        // mVisible starts true in onCreate and is flipped only by hide and show.
        if (mVisible) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Hides various views.
     */
    private void hide() {
        ActionBar actionBar = getSupportActionBar();
        View locationText = findViewById(R.id.info_text);
        View divider = findViewById(R.id.divider);
        View buttonPanel = findViewById(R.id.toggle_button_wrapper);

        if (actionBar != null) {
            actionBar.hide();
        }
        // GONE, unlike INVISIBLE, also frees the views' layout space.
        locationText.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        buttonPanel.setVisibility(View.GONE);
        mVisible = false;
    }

    /**
     * Shows the action bar and other views.
     */
    private void show() {
        ActionBar actionBar = getSupportActionBar();
        View locationText = findViewById(R.id.info_text);
        View divider = findViewById(R.id.divider);
        View buttonPanel = findViewById(R.id.toggle_button_wrapper);

        if (actionBar != null) {
            actionBar.show();
        }
        locationText.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
        buttonPanel.setVisibility(View.VISIBLE);
        mVisible = true;
    }

    /**
     * @param heading the heading in range [0, 360].
     * @return the name associated with the corresponding to the heading.
     */
    private String getCompassInitials(float heading) {
        // Eight 45-degree sectors centred on the compass points, with inclusive upper bounds;
        // values above 337.5 wrap back to N. Example: 330 falls in (292.5, 337.5] and gives NW.
        if (heading <= 22.5) {
            return "N";
        } else if (heading <= 67.5) {
            return "NE";
        } else if (heading <= 112.5) {
            return "E";
        } else if (heading <= 157.5) {
            return "SE";
        } else if (heading <= 202.5) {
            return "S";
        } else if (heading <= 247.5) {
            return "SW";
        } else if (heading <= 292.5) {
            return "W";
        } else if (heading <= 337.5) {
            return "NW";
        }
        return "N";
    }

    /**
     * Asynchronously copies the map image file and displays one of various messages
     * based on whether copy was successful, failed, or what the destination was.
     */
    private static class CopyImage extends AsyncTask<Void, Void, Void> {

        /**
         * A weak reference, so the running task does not keep a destroyed activity alive;
         * onPostExecute skips all UI when the activity is gone or finishing.
         */
        private WeakReference<MapActivity> activityReference;
        private InputStream in;
        private OutputStream out;
        private Toast savingDisplay;
        private String outPath;
        /**
         * Starts true and is cleared by any IOException while copying or closing. onPostExecute
         * reads it on the main thread.
         */
        private boolean success;

        CopyImage(MapActivity context, InputStream in, OutputStream out, String outPath,
                  Toast savingDisplay) {
            activityReference = new WeakReference<>(context);
            this.in = in;
            this.out = out;
            this.outPath = outPath;
            this.savingDisplay = savingDisplay;
            success = true;
        }

        @Override
        protected Void doInBackground(Void... v) {
            try {
                // Transfer bytes from in to out
                byte[] buffer = new byte[1024];
                int read;
                // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException io){
                success = false;
            } finally {
                // Closing in finally releases the streams whether or not the copy failed. A failed
                // close also counts as failure, since buffered output may not have been written.
                try {
                    out.close();
                    in.close();
                } catch (IOException io) {
                    success = false;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            MapActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing())
                return;

            if (success) {
                // A null path means a document tree destination: a toast confirms the save and the
                // saving toast is left to time out. With a path, the saving toast is cancelled and
                // a dialog shows where the file went.
                if (outPath == null) {
                    Toast.makeText(activity, R.string.saved_image, Toast.LENGTH_LONG).show();
                } else {
                    savingDisplay.cancel();

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(R.string.saved_image_path, outPath));
                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                }
            } else {
                Toast.makeText(activity, R.string.file_io_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Keeps track of the dimensions of the map after the image has loaded and dismisses
     * the loading map toast.
     */
    private class OnReadyListener extends SubsamplingScaleImageView.DefaultOnImageEventListener {

        @Override
        public void onReady() {
            // An image rotated by 90 or 270 degrees swaps width and height
            int orientation = mMapImage.getAppliedOrientation();
            // Example: a 1000×600 source shown with a 90-degree EXIF rotation gives mMapWidth 600
            // and mMapHeight 1000, matching the image as displayed.
            if (orientation == SubsamplingScaleImageView.ORIENTATION_0 ||
                    orientation == SubsamplingScaleImageView.ORIENTATION_180) {
                mMapWidth = mMapImage.getSWidth();
                mMapHeight = mMapImage.getSHeight();
            } else {
                mMapWidth = mMapImage.getSHeight();
                mMapHeight = mMapImage.getSWidth();
            }

            // The map is now usable, so the loading toast is dismissed.
            mLoadingMapToast.cancel();
        }
    }
}

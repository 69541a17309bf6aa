package com.dalsanex.android;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.HttpException;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.security.ProviderInstaller;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * An activity that allows the user to create a new coordinate map
 * or update an existing one.
 */
public class CreateMapActivity extends AppCompatActivity {

    private static final int SELECT_IMAGE_CODE = 1;

    // Not final so that a run can point the download at another server, such as a local stand-in
    static String SATELLITE_IMAGE_URL = "https://services.arcgisonline.com/" +
            "arcgis/rest/services/World_Imagery/MapServer/export?bbox=%f,%f,%f,%f" +
            "&size=%d,%d&f=image";

    // Constants used in calculations for making an HTTP request to download a satellite image
    private static final double COORDINATE_SYSTEM_CONVERSION = 20037508.34; // maximum y-coordinate

    private long mMapId; // Will be -1 unless an existing map is being updated

    private Uri mImageUri; // The map image Uri
    private boolean mInitialFocus; // Indicates whether the activity starts with focus
    private Boolean mIsDownloaded;

    private RequestListener<Bitmap> mRequestListener; // The class that determines what to do
                                                      // when the request is complete
    private boolean mRequestListenerHasRun; // Indicates whether the request listener has run
    private CustomTarget<Bitmap> mTarget; // Allows for downloading an image without displaying it
    private SaveBitmap mSaveBitmap; // Task that writes a Bitmap to a file if an image is downloaded
    private CopyImage mCopyImage; //Task that copies from an Uri to a file if an image is copied


    private String mMapName; // User-entered name of the map
    private Double mLatBound1, mLatBound2, mLongBound1, mLongBound2;
    // User-entered map coordinates


    // A listener that runs whenever the user enters new map data
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Store the user-entered data and check whether the Save button should be enabled
            updateFields();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_map);

        // Get an access point to the fields that will need to be validated whenever the
        // user changes their text
        EditText mapName = (EditText) findViewById(R.id.map_name);
        EditText latBound1 = (EditText) findViewById(R.id.lat_bound_1);
        EditText latBound2 = (EditText) findViewById(R.id.lat_bound_2);
        EditText longBound1 = (EditText) findViewById(R.id.long_bound_1);
        EditText longBound2 = (EditText) findViewById(R.id.long_bound_2);

        // Put the data of the map that will be updated in the input fields.
        // If no existing map is being updated, mMapId will remain at -1.
        Intent intent = getIntent();
        mMapId = intent.getLongExtra("_id", -1);
        if (mMapId != -1) {
            setTitle(R.string.edit_map_label);
            mapName.setText(intent.getStringExtra("name"));
            latBound1.setText(String.format(Locale.getDefault(), "%s",
                    intent.getDoubleExtra("min_latitude", 0)));
            latBound2.setText(String.format(Locale.getDefault(), "%s",
                    intent.getDoubleExtra("max_latitude", 0)));
            longBound1.setText(String.format(Locale.getDefault(), "%s",
                    intent.getDoubleExtra("min_longitude", 0)));
            longBound2.setText(String.format(Locale.getDefault(), "%s",
                    intent.getDoubleExtra("max_longitude", 0)));
            updateFields();


            CheckBox downloadCheckBox = (CheckBox) findViewById(R.id.download_checkbox);
            downloadCheckBox.setChecked(false);
            Button saveMap = (Button) findViewById(R.id.save_map_button);
            saveMap.setText(R.string.update_map);

            TextView imageSelectedText = (TextView) findViewById(R.id.image_selected_text);
            // Kept so a save without a new image (updateMap(null, mIsDownloaded)) writes back the
            // original flag.
            mIsDownloaded = intent.getBooleanExtra("is_downloaded", false);
            if (mIsDownloaded) {
                downloadCheckBox.setText(R.string.redownload_image);

            } else {
                imageSelectedText.setText(R.string.image_selected);
            }

            // Apply the checkbox state to the related components once the window gains focus
            mInitialFocus = false;
        }

        // Add listener
        mapName.addTextChangedListener(mTextWatcher);
        latBound1.addTextChangedListener(mTextWatcher);
        latBound2.addTextChangedListener(mTextWatcher);
        longBound1.addTextChangedListener(mTextWatcher);
        longBound2.addTextChangedListener(mTextWatcher);

        // Code that enables downloading images on API level 19 and earlier
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                ProviderInstaller.installIfNeeded(this);
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs once only after the first focus gain. For a new map mInitialFocus keeps its default
        // false, so the checkbox state is applied on the first focus in both cases. It is delayed
        // until focus because the spinner's selected view may not exist before layout.
        if (!mInitialFocus && hasFocus) {
            mInitialFocus = true;
            CheckBox downloadCheckBox = (CheckBox) findViewById(R.id.download_checkbox);
            toggleDownload(downloadCheckBox);
        }
    }

    /**
     * Opens Android's file picker when the user clicks the Select button.
     *
     * @param view Calling view
     */
    public void selectImage(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT); // Create intent
        intent.addCategory(Intent.CATEGORY_OPENABLE); // Only openable files
        intent.setType("image/*"); // Pick from images

        startActivityForResult(intent, SELECT_IMAGE_CODE); // Request code for image selection
    }

    /**
     * Updates the map image Uri after the user selects a file.
     *
     * @param requestCode Specifies whether the request was to select an image
     * @param resultCode  The result of the request
     * @param data        Contains the specified Uri
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SELECT_IMAGE_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                // Update the image's Uri
                if (mImageUri == null) {
                    ((TextView) findViewById(R.id.image_selected_text)).
                            setText(R.string.image_selected);
                }
                mImageUri = data.getData();
            }
        }

        // Check whether the Save button should be enabled
        checkSaveButton();
    }

    /**
     * Checks whether the user has entered all of the required data for the SQL insert.
     * Enables the Save button if the data is ready.
     *
     * @return True if the user has an image and has entered a map name and coordinates.
     *         False if more data is required.
     */
    private boolean checkSaveButton() {
        // Look for the views with map data
        CheckBox downloadCheckBox = (CheckBox) findViewById(R.id.download_checkbox);
        Button saveMap = (Button) findViewById(R.id.save_map_button);

        // An existing map may be saved without a new image because updateMap keeps its stored
        // image_uri; a new map needs either a picked Uri or a download.
        if ((mImageUri != null || downloadCheckBox.isChecked() || mMapId != -1) &&
                // Should the Save button be enabled?
                (mMapName != null && !mMapName.isEmpty() &&
                        mLatBound1 != null && mLatBound2 != null &&
                        mLongBound1 != null && mLongBound2 != null)) {
            saveMap.setEnabled(true);
            return true;
        } else { // Not all fields have values
            saveMap.setEnabled(false);
            return false;
        }
    }

    /**
     * Stores the user-entered data and calls checkSaveButton to check whether the Save button
     * should be enabled.
     */
    private void updateFields() {
        EditText mapName = (EditText) findViewById(R.id.map_name);
        mMapName = mapName.getText().toString();

        // Use try-catch in case the user entered an invalid number
        EditText latBound1 = (EditText) findViewById(R.id.lat_bound_1);
        mLatBound1 = parseDouble(latBound1.getText().toString());

        EditText latBound2 = (EditText) findViewById(R.id.lat_bound_2);
        mLatBound2 = parseDouble(latBound2.getText().toString());

        EditText longBound1 = (EditText) findViewById(R.id.long_bound_1);
        mLongBound1 = parseDouble(longBound1.getText().toString());

        EditText longBound2 = (EditText) findViewById(R.id.long_bound_2);
        mLongBound2 = parseDouble(longBound2.getText().toString());

        // Check whether the Save button should be enabled
        checkSaveButton();
    }

    /**
     * Parses a String to a Double value.
     *
     * @param str The String to be parsed
     * @return The value as a Double, or null if the String cannot be parsed
     */
    private Double parseDouble(String str) {
        try {
            return Double.parseDouble(str);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Enables the size spinner and disables the Select button when the Download checkbox is
     * checked, and does the reverse when it is unchecked.
     *
     * @param view Calling view
     */
    public void toggleDownload(View view) {
        CheckBox checkBox = (CheckBox) view;
        TextView imageSizeText = (TextView) findViewById(R.id.image_size_text);
        Spinner mapSize = (Spinner) findViewById(R.id.image_size_selection);
        TextView sizeValue = (TextView) mapSize.getSelectedView();
        Button selectImage = (Button) findViewById(R.id.select_image_button);
        TextView imageSelectedText = (TextView) findViewById(R.id.image_selected_text);

        int disabledColor = ContextCompat.getColor(this, R.color.disabled);

        if (checkBox.isChecked()) {
            imageSizeText.setTextColor(Color.BLACK);
            mapSize.setEnabled(true);
            if (sizeValue != null) {
                sizeValue.setTextColor(Color.BLACK);
            }
            selectImage.setEnabled(false);
            imageSelectedText.setTextColor(disabledColor);
        } else {
            imageSizeText.setTextColor(disabledColor);
            mapSize.setEnabled(false);
            if (sizeValue != null) {
                sizeValue.setTextColor(disabledColor);
            }
            selectImage.setEnabled(true);
            imageSelectedText.setTextColor(Color.BLACK);
        }
        checkSaveButton();
    }

    /**
     * Saves the map in the database after validating that the input data is sufficient.
     *
     * @param view Calling view
     */
    public void saveMap(View view) {
        // Stop the process if some of the input data is missing
        if (!checkSaveButton()) {
            return;
        }

        // Confirm that the coordinates constitute a real area
        if (!checkCoordinateBounds()) {
            return;
        }

        // Disable the views
        disableComponents();

        CheckBox downloadCheckBox = (CheckBox) findViewById(R.id.download_checkbox);
        boolean downloadRequested = downloadCheckBox.isChecked();

        // Start an AsyncTask to call imageFileReady on the UI thread when finished
        if (downloadRequested) {
            downloadImage();
        } else if (mImageUri != null) {
            copyImage();
        } else {
            // Only reached when editing (mMapId != -1), since checkSaveButton requires an image
            // source otherwise; a null Uri tells updateMap to keep the stored image_uri.
            updateMap(null, mIsDownloaded);
        }
    }

    /**
     * Returns true if the coordinate bounds represent a real area. In other words,
     * the coordinates can't be equal or outside of reasonable latitude limits.
     * Displays a toast if certain geographical errors are detected.
     *
     * @return True if geographically correct coordinates were entered, false if not
     */
    private boolean checkCoordinateBounds() {
        // Equal bounds must be rejected before buildImageURL, where a zero width or height would
        // divide by zero when sizing the image. Callers must have passed checkSaveButton first, so
        // all four bounds are non-null here.
        if (mLatBound1.equals(mLatBound2) || mLongBound1.equals(mLongBound2)) {
            Toast.makeText(this, R.string.bounds_equal_error, Toast.LENGTH_LONG).show();
            return false;
        } else if (mLatBound1 < -85d || mLatBound1 > 85d ||
                mLatBound2 < -85d || mLatBound2 > 85d) {
            Toast.makeText(this, R.string.lat_bounds_error, Toast.LENGTH_LONG).show();
            return false;
        } else if (mLongBound1 < -180d || mLongBound1 > 180d ||
                mLongBound2 < -180d || mLongBound2 > 180d) {
            Toast.makeText(this, R.string.long_bounds_error, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Disables the following components:
     * Map name input field
     * Latitude and longitude input fields
     * Download checkbox
     * Image size spinner
     * Select image button
     * Save map button
     */
    private void disableComponents() {
        // Access each of the components that will be disabled to
        // prevent the user from making changes while the app is progressing on this transaction
        TextView enterMapName = (TextView) findViewById(R.id.enter_map_name);
        TextView enterLatBounds = (TextView) findViewById(R.id.enter_lat_bounds);
        TextView latSeparator = (TextView) findViewById(R.id.lat_separator);
        TextView enterLongBounds = (TextView) findViewById(R.id.enter_long_bounds);
        TextView longSeparator = (TextView) findViewById(R.id.long_separator);

        EditText mapName = (EditText) findViewById(R.id.map_name);
        EditText latBound1 = (EditText) findViewById(R.id.lat_bound_1);
        EditText latBound2 = (EditText) findViewById(R.id.lat_bound_2);
        EditText longBound1 = (EditText) findViewById(R.id.long_bound_1);
        EditText longBound2 = (EditText) findViewById(R.id.long_bound_2);

        CheckBox downloadCheckBox = (CheckBox) findViewById(R.id.download_checkbox);

        TextView imageSizeText = (TextView) findViewById(R.id.image_size_text);
        Spinner mapSize = (Spinner) findViewById(R.id.image_size_selection);
        TextView sizeValue = (TextView) mapSize.getSelectedView();

        Button selectImage = (Button) findViewById(R.id.select_image_button);
        TextView imageSelectedText = (TextView) findViewById(R.id.image_selected_text);
        Button saveMap = (Button) findViewById(R.id.save_map_button);

        // Get the color matching the disabled color
        int disabledColor = ContextCompat.getColor(this, R.color.disabled);

        // Change the text color for components with text
        enterMapName.setTextColor(disabledColor);
        enterLatBounds.setTextColor(disabledColor);
        latSeparator.setTextColor(disabledColor);
        enterLongBounds.setTextColor(disabledColor);
        longSeparator.setTextColor(disabledColor);
        mapName.setEnabled(false);
        latBound1.setEnabled(false);
        latBound2.setEnabled(false);
        longBound1.setEnabled(false);
        longBound2.setEnabled(false);

        // Disable the checkbox
        downloadCheckBox.setEnabled(false);

        // Change text color and disable components
        imageSizeText.setTextColor(disabledColor);
        mapSize.setEnabled(false);
        sizeValue.setTextColor(disabledColor);
        selectImage.setEnabled(false);
        imageSelectedText.setTextColor(disabledColor);
        saveMap.setEnabled(false);
    }

    /**
     * Makes the save_progress TextView visible to show that progress is being made
     * and the Cancel button available to allow barring the save action.
     *
     * @param status The initial status displayed to the user
     */
    private void showProgressComponents(int status) {
        TextView saveProgress = (TextView) findViewById(R.id.save_progress);
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        saveProgress.setText(status);
        saveProgress.setVisibility(View.VISIBLE);
        cancelButton.setEnabled(true);
        cancelButton.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the progress components and enables all of the components
     * that were disabled to start the save process.
     */
    private void endSaveDisplay() {
        enableComponents();
        hideProgressComponents();
    }

    /**
     * Re-enables the components that were disabled to prevent the user
     * from interfering with in-progress save transactions.
     */
    private void enableComponents() {
        // Get a handle for each component
        TextView enterMapName = (TextView) findViewById(R.id.enter_map_name);
        TextView enterLatBounds = (TextView) findViewById(R.id.enter_lat_bounds);
        TextView latSeparator = (TextView) findViewById(R.id.lat_separator);
        TextView enterLongBounds = (TextView) findViewById(R.id.enter_long_bounds);
        TextView longSeparator = (TextView) findViewById(R.id.long_separator);

        EditText mapName = (EditText) findViewById(R.id.map_name);
        EditText latBound1 = (EditText) findViewById(R.id.lat_bound_1);
        EditText latBound2 = (EditText) findViewById(R.id.lat_bound_2);
        EditText longBound1 = (EditText) findViewById(R.id.long_bound_1);
        EditText longBound2 = (EditText) findViewById(R.id.long_bound_2);

        CheckBox downloadCheckBox = (CheckBox) findViewById(R.id.download_checkbox);

        TextView imageSizeText = (TextView) findViewById(R.id.image_size_text);
        Spinner mapSize = (Spinner) findViewById(R.id.image_size_selection);
        TextView sizeValue = (TextView) mapSize.getSelectedView();

        Button selectImage = (Button) findViewById(R.id.select_image_button);
        TextView imageSelectedText = (TextView) findViewById(R.id.image_selected_text);
        Button saveMap = (Button) findViewById(R.id.save_map_button);

        // Re-enable components at the same text color they were when they were disabled
        enterMapName.setTextColor(Color.BLACK);
        enterLatBounds.setTextColor(Color.BLACK);
        latSeparator.setTextColor(Color.BLACK);
        enterLongBounds.setTextColor(Color.BLACK);
        longSeparator.setTextColor(Color.BLACK);
        mapName.setEnabled(true);
        latBound1.setEnabled(true);
        latBound2.setEnabled(true);
        longBound1.setEnabled(true);
        longBound2.setEnabled(true);

        downloadCheckBox.setEnabled(true);

        if (downloadCheckBox.isChecked()) {
            // Enable downloading size selection
            imageSizeText.setTextColor(Color.BLACK);
            mapSize.setEnabled(true);
            sizeValue.setTextColor(Color.BLACK);
        } else {
            // Enable Select button
            selectImage.setEnabled(true);
            imageSelectedText.setTextColor(Color.BLACK);
        }

        // Re-enable the save button
        saveMap.setEnabled(true);
    }

    /**
     * Makes the save_progress TextView invisible because the save action is no longer in progress,
     * and makes the Cancel button invisible as well.
     */
    private void hideProgressComponents() {
        TextView saveProgress = (TextView) findViewById(R.id.save_progress);
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        saveProgress.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
    }

    /*
     * Class used for sending progress updates from CustomGlideModule back to the UI thread.
     */

    class ProgressTextViewUpdater {
        void update(final int progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView saveProgress = (TextView) findViewById(R.id.save_progress);
                    saveProgress.setText(getString(R.string.downloading, progress));
                }
            });
        }
    }

    /**
     * Downloads a map image and constructs an Uri by converting the Bitmap to a File.
     */
    private void downloadImage() {
        // Make progress components visible, and update the display as request is made
        showProgressComponents(R.string.connecting);

        // Reset per attempt so onLoadFailed reports only the first failure of this request and
        // does not show a toast or re-enable views after the image already arrived.
        mRequestListenerHasRun = false;

        // Initialize a RequestListener if necessary
        if (mRequestListener == null) {
            buildRequestListener();
        }

        // Initialize a CustomTarget if necessary
        if (mTarget == null) {
            buildTarget();
        }

        // Register ProgressTextViewUpdater in order to receive download progress updates
        CustomGlideModule.setTextViewUpdater(new ProgressTextViewUpdater());

        // Request the image to be loaded into a Bitmap
        Glide.with(this)
                .asBitmap()
                .load(buildImageURL())
                .listener(mRequestListener)
                .into(mTarget);
    }

    /**
     * Instantiates a RequestListener if necessary and attaches
     * listeners to it.
     */
    private void buildRequestListener() {
        mRequestListener = new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model,
                                        Target<Bitmap> target, boolean isFirstResource) {

                // Glide may call onLoadFailed more than once for a request; the flag makes the
                // toast and endSaveDisplay happen only once.
                if (!mRequestListenerHasRun) {
                    // Notify the user of the error
                    boolean httpExceptionOccurred = false;

                    if (e != null) {
                        // Look for HttpException to determine whether to return an error
                        // relating to image size
                        List<Throwable> rootCauses = e.getRootCauses();
                        // An HttpException among the root causes means the server refused the
                        // request, which is reported as a size error; any other failure gets the
                        // general download error.
                        for (int i = 0; i < rootCauses.size(); i++) {
                            if (rootCauses.get(i) instanceof HttpException) {
                                httpExceptionOccurred = true;
                                break;
                            }
                        }
                    }

                    if (httpExceptionOccurred) {
                        Toast.makeText(CreateMapActivity.this, R.string.size_error,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(CreateMapActivity.this, R.string.download_error,
                                Toast.LENGTH_LONG).show();
                    }

                    // Re-enable editable components and remove progress components
                    endSaveDisplay();

                    mRequestListenerHasRun = true;
                }
                // Returning true stops Glide from also calling the target's onLoadFailed.
                return true;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model,
                                           Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {

                mRequestListenerHasRun = true;

                // Indicate that the RequestListener should not override Target's methods
                return false;
            }
        };
    }

    /**
     * Instantiates a CustomTarget if necessary and attaches listeners to it.
     */
    private void buildTarget() {
        final TextView saveProgress = (TextView) findViewById(R.id.save_progress);
        mTarget = new CustomTarget<Bitmap>() {

            /**
             * Called as soon as resource load begins.
             *
             * @param placeholder The current placeholder drawable.
             */
            @Override
            public void onLoadStarted(@Nullable Drawable placeholder) {
                // Show the connecting status
                saveProgress.setText(R.string.connecting);
            }

            @Override
            public void onResourceReady(@NonNull Bitmap bitmap,
                                        @Nullable Transition<? super Bitmap> transition) {

                // Indicate the status of the download
                saveProgress.setText(R.string.processing);

                // Save the image as a PNG file in the internal data directory
                String filename = "download_" +
                        new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date())
                        + ".png";
                File path = getApplicationContext().getFilesDir();
                File destination = createImageDest(path, filename);

                // Save the Bitmap in a background thread
                mSaveBitmap = new SaveBitmap(CreateMapActivity.this,
                        bitmap, destination);
                mSaveBitmap.execute();
            }


            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                // Do nothing as imageFileReady is called by task.onPostExecute
            }
        };
    }

    /**
     * Builds a URL that requests a satellite image with specified latitude and longitude bounds.
     *
     * @return The constructed URL
     */
    private String buildImageURL() {
        // constructRow orders each pair as min/max, so bBoxLeft <= bBoxRight and bBoxBottom <=
        // bBoxTop, and both distances below are positive because saveMap rejects equal bounds.
        ContentValues mapData = constructRow();

        // Calculate the bounding box coordinates in the Mercator coordinate system
        double bBoxLeft = longitudeToXCoord(mapData.getAsDouble("min_longitude"));
        double bBoxRight = longitudeToXCoord(mapData.getAsDouble("max_longitude"));
        double bBoxBottom = latitudeToYCoord(mapData.getAsDouble("min_latitude"));
        double bBoxTop = latitudeToYCoord(mapData.getAsDouble("max_latitude"));

        // The spinner's selected view text must be a plain integer, or parseInt throws. This runs
        // after disableComponents, so the selected view is expected to be non-null here.
        int maxImageSize = Integer.parseInt(((TextView)((Spinner) findViewById(R.id.image_size_selection))
                .getSelectedView()).getText().toString());

        // Scale imageWidth and imageHeight to a pixel ratio that conforms with the coordinates
        double horDistance = bBoxRight - bBoxLeft;
        double vertDistance = bBoxTop - bBoxBottom;
        int imageWidth;
        int imageHeight;
        // The longer side of the box gets the full spinner size and the shorter side is scaled to
        // keep the aspect ratio. Example: size 1000, horDistance 2000, vertDistance 500 gives
        // 1000 x 250.
        if (horDistance >= vertDistance) {
            imageWidth = maxImageSize;
            imageHeight = (int) Math.round(maxImageSize * vertDistance / horDistance);
        } else {
            imageWidth = (int) Math.round(maxImageSize * horDistance / vertDistance);
            imageHeight = maxImageSize;
        }

        // Build the URL with the bounding box in Mercator coordinates
        return String.format(Locale.US, SATELLITE_IMAGE_URL,
                bBoxLeft, bBoxBottom, bBoxRight, bBoxTop, imageWidth, imageHeight);
    }

    /**
     * Converts a coordinate in the longitude coordinate system to a coordinate in the
     * Spherical Mercator coordinate system used for Google and ESRI map tiles.
     *
     * @param longitude The longitude to convert
     * @return The coordinate in the Spherical Mercator coordinate system
     */
    private double longitudeToXCoord(double longitude) {
        // Linear scale: 180 maps to 20037508.34 and -180 to its negative, so longitude 90 gives
        // about 10018754.17.
        return longitude * COORDINATE_SYSTEM_CONVERSION / 180d;
    }

    /**
     * Converts a coordinate in the latitude coordinate system to a coordinate in the
     * Spherical Mercator coordinate system used for Google and ESRI map tiles.
     *
     * @param latitude The latitude to convert
     * @return The coordinate in the Spherical Mercator coordinate system
     */
    private double latitudeToYCoord(double latitude) {
        // Spherical Mercator y: ln(tan((lat+90)·π/360)) in degrees, scaled so 180 maps to
        // 20037508.34. Example: latitude 0 gives tan(π/4)=1, ln 1=0, so y=0. The result grows
        // without bound toward ±90, which is why checkCoordinateBounds caps latitude at ±85.
        return Math.log(Math.tan((latitude + 90d) * Math.PI / 360d)) / (Math.PI / 180d) *
                COORDINATE_SYSTEM_CONVERSION / 180d;
    }

    /**
     * Copies an image into the app's internal storage directory.
     */
    private void copyImage() {
        // Make progress components visible, and update the display as request is made
        showProgressComponents(R.string.copying);

        boolean copyResult = true;

        try {
            // The source path is used only to derive a file name; the bytes are read through the
            // ContentResolver. getPath may be null, and the resulting NullPointerException is
            // caught below as a missing file.
            File sourcePath = new File(mImageUri.getPath());
            File destPath = getApplicationContext().getFilesDir();

            File destFile = createImageDest(destPath, sourcePath.getName());

            // openInputStream may return null, which is treated the same as a missing file.
            InputStream in = getContentResolver().openInputStream(mImageUri);
            if (in == null) {
                throw new FileNotFoundException();
            }

            // Copy in a background thread
            mCopyImage = new CopyImage(CreateMapActivity.this,
                    in, destFile);
            mCopyImage.execute();
        } catch (FileNotFoundException | NullPointerException e) {
            copyResult = false;
        }

        // On failure the views are restored here; on success CopyImage restores or finishes them
        // later.
        if (!copyResult) {
            Toast.makeText(this, R.string.file_not_found_error,
                    Toast.LENGTH_LONG).show();

            endSaveDisplay();
        }
    }

    /*
     Cancels the current download or file save process as a result of the user
     clicking on the Cancel button.
     */
    public void cancelSave(View view) {
        // Cancel progress indicated by CustomTarget, if it is set
        if (mTarget != null) {
            Glide.with(this).clear(mTarget);
        }

        // cancel(true) runs onCancelled instead of onPostExecute, which deletes the partly written
        // file and keeps imageFileReady from running.
        if (mSaveBitmap != null) { // Cancel the work of SaveBitmap, if it is set
            mSaveBitmap.cancel(true);
        }

        if (mCopyImage != null) { // Cancel Copy Image, if it is set
            mCopyImage.cancel(true);
        }

        // The views come back at once without waiting for the cancelled tasks to finish.
        endSaveDisplay();
    }

    /**
     * Executes once the imageUri has been generated. Inserts a row in the map
     * table with the user-inputted name, user-entered coordinates, and the imageUri supplied.
     * Creates an intent to view the created map.
     *
     * @param imageUri     The map image Uri
     * @param isDownloaded Indicates whether the image was downloaded
     */
    private void imageFileReady(Uri imageUri, boolean isDownloaded) {
        // Disable the Cancel button
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        // The file is ready from here on, so cancelling is no longer offered while the row is
        // written.
        cancelButton.setEnabled(false);

        if (mMapId == -1) {
            createNewMap(imageUri, isDownloaded);
        } else {
            updateMap(imageUri, isDownloaded);
        }
    }

    /**
     * Creates a new map row in the database.
     *
     * @param imageUri     The Uri of the map image file
     * @param isDownloaded The boolean indicating whether the file has been downloaded
     */
    private void createNewMap(Uri imageUri, boolean isDownloaded) {
        // Instruct the user that their information is being saved
        Toast toast = Toast.makeText(this, R.string.saving_map, Toast.LENGTH_LONG);
        toast.show();

        // Get the user-entered data
        ContentValues newMapRow = constructRow();

        // Add the image Uri along with download information
        newMapRow.put("image_uri", imageUri.toString());
        newMapRow.put("is_downloaded", isDownloaded);

        // Add a new map row in the database
        SQLiteDatabase db = MapDbHelper.getInstance(this).getWritableDatabase();
        // insert returns -1 on failure, in which case no map is opened and the form is unlocked
        // again.
        long insertId = db.insert("map", null, newMapRow);

        // Create an intent to view the created map
        if (insertId != -1) {
            // The new row id is added so MapActivity gets the same data as a row read from the
            // table.
            newMapRow.put("_id", insertId);
            Intent intent = new Intent(this, MapActivity.class);
            intent.putExtra("map_data", newMapRow);

            toast.cancel();
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.save_error,
                    Toast.LENGTH_LONG).show();

            endSaveDisplay();
        }
    }

    /**
     * Updates an existing map row in the database.
     *
     * @param imageUri     The Uri of the map image file
     * @param isDownloaded The boolean indicating whether the image has been downloaded
     */
    private void updateMap(Uri imageUri, boolean isDownloaded) {
        Toast toast = Toast.makeText(this, R.string.saving_map, Toast.LENGTH_LONG);
        toast.show();

        // Construct the data to add to the row
        ContentValues newMapRow = constructRow();
        newMapRow.put("_id", mMapId);
        newMapRow.put("is_downloaded", isDownloaded);

        // Update the map data
        SQLiteDatabase db = MapDbHelper.getInstance(this).getWritableDatabase();
        boolean updateSuccess = false;
        // Retrieve the map's existing Uri and delete it if it is being replaced
        Cursor mapImage = db.rawQuery("SELECT image_uri FROM map WHERE _id=?", new String[]{mMapId + ""});
        // If the row no longer exists, nothing is updated and the save error is shown.
        if (mapImage.moveToFirst()) {
            String imageUriString = mapImage.getString(0);
            // The old image file is deleted only when it is replaced; a null Uri keeps the stored
            // image_uri.
            if (imageUri != null) {
                Uri currentUri = Uri.parse(imageUriString);
                // getPath is null for Uris with no path part, and then no file is deleted.
                if (currentUri.getPath() != null) {
                    File currentImage = new File(currentUri.getPath());
                    currentImage.delete();
                }
                newMapRow.put("image_uri", imageUri.toString());
            } else {
                newMapRow.put("image_uri", imageUriString);
            }

            // update returns the number of rows changed; zero counts as failure.
            if (db.update("map", newMapRow, "_id=?", new String[]{mMapId + ""}) > 0) {
                Intent intent = new Intent(this, MapActivity.class);
                intent.putExtra("map_data", newMapRow);

                toast.cancel();
                startActivity(intent);
                updateSuccess = true;
            }
        }
        // The cursor is closed on every path, including when the row is missing.
        mapImage.close();

        if (!updateSuccess) {
            Toast.makeText(this, R.string.save_error,
                    Toast.LENGTH_LONG).show();

            endSaveDisplay();
        }
    }

    /**
     * Generates the data to be added to the map database table as a new row.
     *
     * @return A ContentValues that contains the user-entered data
     */
    private ContentValues constructRow() {
        // Store the user-entered data in a ContentValues
        ContentValues newMapRow = new ContentValues();
        newMapRow.put("name", mMapName);
        // The user may enter bounds in either order; they are stored as min/max so the bounding
        // box and table always have min <= max.
        if (mLatBound1 <= mLatBound2) {
            newMapRow.put("min_latitude", mLatBound1);
            newMapRow.put("max_latitude", mLatBound2);
        } else {
            newMapRow.put("min_latitude", mLatBound2);
            newMapRow.put("max_latitude", mLatBound1);
        }
        if (mLongBound1 <= mLongBound2) {
            newMapRow.put("min_longitude", mLongBound1);
            newMapRow.put("max_longitude", mLongBound2);
        } else {
            newMapRow.put("min_longitude", mLongBound2);
            newMapRow.put("max_longitude", mLongBound1);
        }
        return newMapRow;
    }

    /**
     * Determines the destination of an image with a given sourceFileName.
     *
     * @param mediaStorageDir   The directory in which the image will be saved
     * @param sourceFileName    The filename of the image
     * @return The File location for an image with the given filename
     */
    static File createImageDest(File mediaStorageDir, String sourceFileName) {

        int version = 0;
        // An empty name falls back to "0" so the File always has a name component.
        String name = sourceFileName.isEmpty() ?
                "0" : sourceFileName;
        File file = new File(mediaStorageDir, name);

        // Add a number to the filename to ensure uniqueness
        while (file.exists()) {
            file = new File(mediaStorageDir, version + name);
            version++;
        }

        return file;
    }

    @Override
    protected void onDestroy() {
        // Cancelling the tasks stops them from calling back into a destroyed activity and makes
        // onCancelled delete the partial file. A pending Glide request is not cleared here.
        if (mSaveBitmap != null) { // Cancel the work of SaveBitmap, if it is set
            mSaveBitmap.cancel(true);
        }

        if (mCopyImage != null) { // Cancel the work of CopyImage, if it is set
            mCopyImage.cancel(true);
        }
        super.onDestroy();
    }


    /**
     * Writes a downloaded Bitmap as a PNG on a background thread and passes its file Uri to
     * imageFileReady with isDownloaded true. Only a weak reference to the activity is held so the
     * task does not keep a finished activity alive.
     */
    private static class SaveBitmap extends AsyncTask<Void, Void, Void> {
        private WeakReference<CreateMapActivity> activityReference;
        private File destination;
        private Bitmap bitmap;
        private boolean success;

        SaveBitmap(CreateMapActivity context, Bitmap bitmap, File destination) {
            activityReference = new WeakReference<>(context);
            this.bitmap = bitmap;
            this.destination = new File(destination.toURI());
            success = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                OutputStream fOut =
                        new FileOutputStream(destination);
                try {
                    // compress returning false is turned into an IOException so it takes the same
                    // cleanup path as a write error. PNG is lossless, so the quality value 100 has
                    // no effect.
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100,
                            fOut)) {
                        throw new IOException();
                    }
                } finally { // Close the output stream regardless of result.
                    fOut.close();
                }
            } catch (FileNotFoundException e) { // Could not get a file handler for destination
                success = false;

                // Leave if the task has been cancelled
                if (isCancelled()) {
                    return null;
                }

                onError();

            } catch (IOException e) { // Couldn't save properly
                success = false;

                // Leave if the task has been cancelled
                if (isCancelled()) {
                    return null;
                }

                onError();

                // Delete file if it was created
                destination.delete();
            }
            return null;

        }

        private void onError() {
            final CreateMapActivity activity = activityReference.get();
            // No toast or view changes for an activity that is gone or finishing.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Report the error on the UI thread
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.file_save_error,
                            Toast.LENGTH_LONG).show();

                    activity.endSaveDisplay();
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            // Errors were already reported from doInBackground through onError.
            if (!success) {
                return;
            }

            CreateMapActivity activity = activityReference.get();
            // The activity is gone, so the file would have no map row and is removed.
            if (activity == null || activity.isFinishing()) {
                destination.delete();
                return;
            }

            activity.imageFileReady(Uri.fromFile(destination), true);
        }

        @Override
        protected void onCancelled(Void result) {
            // Runs instead of onPostExecute after cancel(true), removing any partial output.
            destination.delete();
        }
    }

    /**
     * Copies a picked image stream into internal storage on a background thread and passes the
     * copy to imageFileReady with isDownloaded false. Same weak reference and cancellation rules
     * as SaveBitmap.
     */
    private static class CopyImage extends AsyncTask<Void, Void, Void> {
        private WeakReference<CreateMapActivity> activityReference;
        private InputStream in;
        private File destination;
        private boolean success;

        CopyImage(CreateMapActivity context, InputStream in,
                  File destination) {
            activityReference = new WeakReference<>(context);
            this.in = in;
            this.destination = new File(destination.toURI());
            success = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                OutputStream out =
                        new FileOutputStream(destination);
                try {
                    byte[] buf = new byte[1024];
                    int len;

                    // read returns -1 at end of stream. The loop stops at any return of 0 or less.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    // Close streams regardless of success
                    out.close();
                    // The input stream belongs to this task once it is created, so it is closed
                    // here whatever the copy result. It is closed after out, so if out.close
                    // throws, in is not closed.
                    in.close();
                }
            } catch (FileNotFoundException e) { // Could not get a file handler for destination
                success = false;
                MapActivity.closeSource(in);

                // Leave if the task has been cancelled
                if (isCancelled()) {
                    return null;
                }

                onError();
            } catch (IOException e) { // Couldn't copy properly
                success = false;

                // Leave if the task has been cancelled
                if (isCancelled()) {
                    return null;
                }

                onError();

                // Delete file if it was created
                destination.delete();
            }

            return null;
        }


        private void onError() {
            final CreateMapActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Report the error on the UI thread
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.file_io_error,
                            Toast.LENGTH_LONG).show();

                    activity.endSaveDisplay();
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!success) {
                return;
            }

            CreateMapActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                destination.delete();
                return;
            }

            activity.imageFileReady(Uri.fromFile(destination), false);
        }

        @Override
        protected void onCancelled(Void result) {
            destination.delete();
            // A task cancelled before it ran has not closed the picked image's stream.
            MapActivity.closeSource(in);
        }
    }
}

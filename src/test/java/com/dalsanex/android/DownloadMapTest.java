/*
 * Tests map creation with a downloaded satellite image, served by a local ExportServer. Each test
 * points the activity's static URL format at that server and restores it afterwards, because the
 * field is shared by every test in the process. The main test checks the bounding box sent in Web
 * Mercator metres, the requested size, the progress texts, the stored PNG file and row, and the
 * attribution. The other tests check that a refused size, an unreachable server and a cancel
 * during the download each return the form to an editable state, with no row and no activity
 * started.
 */
package com.dalsanex.android;

import static com.dalsanex.android.CreateMapTest.fill;
import static com.dalsanex.android.CreateMapTest.openForm;
import static com.dalsanex.android.MapTestSupport.db;
import static com.dalsanex.android.MapTestSupport.mercatorY;
import static com.dalsanex.android.MapTestSupport.onlyRow;
import static com.dalsanex.android.MapTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import imagery.ExportServer;

/** Job 4: a map made from a satellite image downloaded from the stand-in export server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadMapTest {

    /**
     * Captured when the class loads, so tearDown can restore the production format after any test
     * has changed it.
     */
    private static final String DEFAULT_URL = CreateMapActivity.SATELLITE_IMAGE_URL;

    private ExportServer mServer;

    @Before
    public void setUp() throws Exception {
        MapTestSupport.resetDatabase();
        mServer = ExportServer.start();
        // The format carries %d,%d placeholders for the image size, as the replace in the refusal
        // test relies on.
        CreateMapActivity.SATELLITE_IMAGE_URL = mServer.urlFormat();
    }

    @After
    public void tearDown() {
        mServer.stop();
        CreateMapActivity.SATELLITE_IMAGE_URL = DEFAULT_URL;
    }

    /** Fills the form for 10..20 N, 30..40 E, checks Download, picks 1000 px and saves. */
    private static CreateMapActivity save(final List<String> progress) {
        CreateMapActivity activity = openForm();
        fill(activity, "20", "10", "40", "30");
        // The click turns Download on. setSelection with false selects without animating.
        activity.findViewById(R.id.download_checkbox).performClick();
        ((Spinner) activity.findViewById(R.id.image_size_selection)).setSelection(1, false);
        ((TextView) activity.findViewById(R.id.save_progress)).addTextChangedListener(
                new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int a, int b, int c) {
                    }

                    public void onTextChanged(CharSequence s, int a, int b, int c) {
                    }

                    // Every text the progress view shows is kept in order, so the test can look
                    // for the 100% message afterwards.
                    public void afterTextChanged(Editable s) {
                        progress.add(s.toString());
                    }
                });
        // Returns while the download may still be running. Callers wait for its outcome.
        activity.findViewById(R.id.save_map_button).performClick();
        return activity;
    }

    /**
     * A failed or cancelled save must re-enable save and the name field, hide the progress view,
     * leave the table empty and start no activity.
     */
    private static void assertFormBackWithoutRow(CreateMapActivity activity) {
        assertTrue(activity.findViewById(R.id.save_map_button).isEnabled());
        assertTrue(activity.findViewById(R.id.map_name).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.save_progress).getVisibility());
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "map"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadsImageAndOpensMap() throws Exception {
        List<String> progress = new ArrayList<>();
        CreateMapActivity activity = save(progress);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // The server's last query is expected as "bbox=...&size=...", split at '&' into its two
        // parameters.
        String[] query = mServer.lastQuery().split("&");
        String[] bbox = query[0].substring("bbox=".length()).split(",");
        // 6378137 m is the WGS-84 equatorial radius. Web Mercator x is radius times longitude in
        // radians, so 30° gives about 3,339,584.7 m. Y uses mercatorY of the latitude. The order
        // is minimum x, minimum y, maximum x, maximum y.
        double[] expected = {6378137 * Math.toRadians(30), 6378137 * mercatorY(10),
                6378137 * Math.toRadians(40), 6378137 * mercatorY(20)};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i], Double.parseDouble(bbox[i]), 0.01);
        }
        // The height is fixed at 1000 px and the width keeps the box's x to y ratio, rounded to a
        // whole pixel.
        long width = Math.round(1000 * (expected[2] - expected[0]) / (expected[3] - expected[1]));
        assertEquals("size=" + width + ",1000", query[1]);
        // A message formatted with 100 shows that the progress reached the full content length.
        assertTrue(progress.contains(activity.getString(R.string.downloading, 100)));

        ContentValues row = onlyRow();
        File image = new File(Uri.parse(row.getAsString("image_uri")).getPath());
        assertEquals(activity.getFilesDir(), image.getParentFile());
        // Bytes 1 to 3 of every PNG file are the ASCII letters "PNG" of its signature, so this
        // checks that a real image was saved into the app's files directory.
        assertEquals("PNG", new String(Files.readAllBytes(image.toPath()), 1, 3, "US-ASCII"));
        assertEquals(1, (int) row.getAsInteger("is_downloaded"));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        // A map made from a downloaded image shows the attribution view.
        assertEquals(View.VISIBLE, map.findViewById(R.id.attribution).getVisibility());
    }

    @Test
    public void refusedSizeAndMissingServerReopenForm() throws Exception {
        // The stand-in refuses a request without a size, as it does one past its largest size.
        CreateMapActivity.SATELLITE_IMAGE_URL = mServer.urlFormat().replace("&size=%d,%d", "");
        CreateMapActivity refused = save(new ArrayList<>());
        String sizeError = refused.getString(R.string.size_error);
        // The failure arrives asynchronously, so the test waits for its toast before checking the
        // form.
        waitFor(() -> sizeError.equals(ShadowToast.getTextOfLatestToast()));
        assertFormBackWithoutRow(refused);

        // With the server stopped, the connection itself fails, which yields download_error
        // instead of size_error.
        mServer.stop();
        CreateMapActivity unreachable = save(new ArrayList<>());
        String downloadError = unreachable.getString(R.string.download_error);
        waitFor(() -> downloadError.equals(ShadowToast.getTextOfLatestToast()));
        assertFormBackWithoutRow(unreachable);
    }

    @Test
    public void cancelDuringDownloadReopensForm() throws Exception {
        // A server that takes the request and never answers keeps the download going.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept gives up after 10 s, so a request that is never sent fails the test instead
            // of hanging it.
            silent.setSoTimeout(10000);
            // Only the port in the URL is swapped, so the path and query still match the format
            // the activity fills in.
            CreateMapActivity.SATELLITE_IMAGE_URL = mServer.urlFormat().replaceFirst(
                    ":\\d+/", ":" + silent.getLocalPort() + "/");
            CreateMapActivity activity = save(new ArrayList<>());
            // Pending main-thread work is run here so the save can send its request before accept
            // waits for it.
            shadowOf(Looper.getMainLooper()).idle();
            try (Socket request = silent.accept()) {
                // Cancel is clicked while the connection is open and unanswered. The socket closes
                // only after the click.
                activity.findViewById(R.id.cancel_button).performClick();
            }
            // Gives the background download time to end and post its result, which the following
            // idle then runs.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertFormBackWithoutRow(activity);
        }
    }
}

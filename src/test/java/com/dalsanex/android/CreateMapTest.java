/*
 * Robolectric tests of the map-creation form. One test fills the form, picks an image through a
 * simulated ACTION_GET_CONTENT result and saves it, then checks the stored row and the MapActivity
 * launch. The other feeds invalid input and checks for the matching toast and that nothing was
 * stored. The static helpers openForm, fill and pick are also used by the download and editing
 * tests. The database is reset before each test, so row counts start at zero.
 */
package com.dalsanex.android;

import static com.dalsanex.android.MapTestSupport.assertCopied;
import static com.dalsanex.android.MapTestSupport.assertOnlyMap;
import static com.dalsanex.android.MapTestSupport.db;
import static com.dalsanex.android.MapTestSupport.setText;
import static com.dalsanex.android.MapTestSupport.tapFirstRow;
import static com.dalsanex.android.MapTestSupport.waitFor;
import static com.dalsanex.android.MapTestSupport.writeImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 3: a map made from a picked image, and the form's refusals. */
@RunWith(RobolectricTestRunner.class)
public class CreateMapTest {

    @Before
    public void setUp() throws Exception {
        // Without this reset, rows left by an earlier test would break the exact counts asserted
        // below.
        MapTestSupport.resetDatabase();
    }

    static CreateMapActivity openForm() {
        // The activity is built from the intent that tapFirstRow returns, and setup takes it
        // through create, start and resume so its views can be clicked at once.
        return Robolectric.buildActivity(CreateMapActivity.class, tapFirstRow()).setup().get();
    }

    /**
     * The name is always "Park". The bounds are passed as text, so tests can give them in either
     * order or out of range.
     */
    static void fill(CreateMapActivity activity, String lat1, String lat2, String long1,
                             String long2) {
        setText(activity, R.id.map_name, "Park");
        setText(activity, R.id.lat_bound_1, lat1);
        setText(activity, R.id.lat_bound_2, lat2);
        setText(activity, R.id.long_bound_1, long1);
        setText(activity, R.id.long_bound_2, long2);
    }

    static void pick(CreateMapActivity activity, File image) {
        // Clicking select image must start a for-result request. The test takes that request so it
        // can answer it with receiveResult.
        activity.findViewById(R.id.select_image_button).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(activity).getNextStartedActivity(); // the same request, in the other list
        // The reply carries a file URI, as a picker would, and the activity handles it as it would
        // the real result.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image)));
    }

    @Test
    public void savesPickedImageAndOpensMap() throws Exception {
        File image = writeImage("park.png", 40, 30);
        CreateMapActivity activity = openForm();
        // The bounds are given high value first (20/10, 40/30), and the row is later checked as
        // 10, 20, 30, 40. Either order of entry is accepted.
        fill(activity, "20", "10", "40", "30");
        // Save stays disabled until an image has been picked.
        assertFalse(activity.findViewById(R.id.save_map_button).isEnabled());

        pick(activity, image);
        assertEquals("Image selected",
                ((TextView) activity.findViewById(R.id.image_selected_text)).getText().toString());
        assertTrue(activity.findViewById(R.id.save_map_button).isEnabled());
        activity.findViewById(R.id.save_map_button).performClick();
        // The save finishes asynchronously, so the test waits until an activity has been started
        // before reading it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, DatabaseUtils.queryNumEntries(db(), "map"));
        ContentValues row = assertOnlyMap("Park", 10, 20, 30, 40);
        // A picked image is stored with is_downloaded false.
        assertFalse(row.getAsBoolean("is_downloaded"));
        assertCopied(image, row);
        ContentValues extra = intent.getParcelableExtra("map_data");
        // The started MapActivity gets the new row's id through the map_data extra.
        assertEquals(row.getAsLong("_id"), extra.getAsLong("_id"));
    }

    @Test
    public void refusesBadBoundsAndUnreadableImage() throws Exception {
        CreateMapActivity activity = openForm();
        // The picked file does not exist, yet picking succeeds. The missing file is only reported
        // once every bounds check passes, which the last case shows.
        pick(activity, new File(activity.getCacheDir(), "missing.png"));
        // Each case breaks one rule: equal latitudes, a latitude of 86 outside the accepted range,
        // and a longitude of -181. The last case has valid bounds, so only the unreadable file is
        // left to report.
        String[][] cases = {
                {"10", "10", "30", "40", "bounds_equal_error"},
                {"10", "86", "30", "40", "lat_bounds_error"},
                {"10", "20", "-181", "40", "long_bounds_error"},
                {"10", "20", "30", "40", "file_not_found_error"},
        };
        for (String[] c : cases) {
            fill(activity, c[0], c[1], c[2], c[3]);
            activity.findViewById(R.id.save_map_button).performClick();
            // The expected message is looked up by resource name, so the table can hold plain
            // strings instead of R ids.
            int message = activity.getResources().getIdentifier(c[4], "string",
                    activity.getPackageName());
            assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
            // After each refusal, save is enabled again, so the next case can click it.
            assertTrue(activity.findViewById(R.id.save_map_button).isEnabled());
        }
        // None of the four refusals wrote a row.
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "map"));
    }
}

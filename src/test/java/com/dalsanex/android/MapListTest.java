/*
 * Tests MainActivity's list and its link to MapActivity. Saved maps appear in insertion order
 * followed by a "Create map" footer, and the About dialog is checked. Tapping a row opens that map
 * with its title, attribution and image. Tapping a row whose map has since been deleted shows
 * load_error and starts nothing. Each test starts from an empty database.
 */
package com.dalsanex.android;

import static com.dalsanex.android.MapTestSupport.db;
import static com.dalsanex.android.MapTestSupport.drawUntilReady;
import static com.dalsanex.android.MapTestSupport.insertMap;
import static com.dalsanex.android.MapTestSupport.writeImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Jobs 1 and 2: the list of saved maps, About, and opening a map. */
@RunWith(RobolectricTestRunner.class)
public class MapListTest {

    @Before
    public void setUp() throws Exception {
        MapTestSupport.resetDatabase();
    }

    /**
     * Asks the adapter for a new row view directly, so rows can be read and clicked without laying
     * out the list.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listsMapsWithFooterAndAbout() throws Exception {
        File image = writeImage("a.png", 40, 30);
        insertMap("Lake", image, false);
        insertMap("Hill", image, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ListView list = activity.findViewById(R.id.map_list);
        // Two maps plus the footer.
        assertEquals(3, list.getCount());
        assertEquals("Lake", ((TextView) row(list, 0)).getText().toString());
        assertEquals("Hill", ((TextView) row(list, 1)).getText().toString());
        assertEquals("Create map", ((TextView) row(list, 2)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.main_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.app_name), shadowOf(about).getTitle().toString());
        assertEquals(activity.getString(R.string.about_text), shadowOf(about).getMessage().toString());
        // The About dialog has a single positive "Close" button.
        assertEquals("Close", about.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void opensTappedMapAndReportsRemovedOne() throws Exception {
        File image = writeImage("b.png", 40, 30);
        insertMap("Lake", image, false);
        // Hill's id is kept so its row can be deleted later while the list still shows it.
        long hill = insertMap("Hill", image, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.map_list);

        // Lake, inserted with false, hides the attribution. Hill, inserted with true, shows it.
        for (int position = 0; position < 2; position++) {
            row(list, position).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
            MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
            assertEquals(position == 0 ? "Lake" : "Hill", map.getTitle().toString());
            assertEquals(position == 0 ? View.GONE : View.VISIBLE,
                    map.findViewById(R.id.attribution).getVisibility());
            SubsamplingScaleImageView view = map.findViewById(R.id.map_image);
            // The source width can only be read once the image has been decoded. 40 is the width
            // written above.
            drawUntilReady(view);
            assertEquals(40, view.getSWidth());
        }

        // The row is deleted behind the open list's back, so position 1 still shows Hill.
        db().delete("map", "_id=?", new String[]{hill + ""});
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drops the permission requests of the maps opened above
        }
        // Tapping the stale row must find no map, so no activity is started and the load error is
        // toasted.
        row(list, 1).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.load_error), ShadowToast.getTextOfLatestToast());
    }
}

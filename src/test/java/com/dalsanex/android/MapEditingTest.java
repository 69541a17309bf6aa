/*
 * Tests the actions on an existing map that MapActivity's menu offers: editing it while keeping or
 * replacing its image, deleting it after a confirmation dialog, and exporting its image into a
 * folder picked through a documents provider. Before each test the database is emptied, location
 * is granted, and one map named "Valley" is inserted with a 40×30 image. Each test then opens that
 * map first.
 */
package com.dalsanex.android;

import static com.dalsanex.android.CreateMapTest.fill;
import static com.dalsanex.android.CreateMapTest.pick;
import static com.dalsanex.android.MapTestSupport.assertCopied;
import static com.dalsanex.android.MapTestSupport.assertOnlyMap;
import static com.dalsanex.android.MapTestSupport.db;
import static com.dalsanex.android.MapTestSupport.grantLocation;
import static com.dalsanex.android.MapTestSupport.insertMap;
import static com.dalsanex.android.MapTestSupport.onlyRow;
import static com.dalsanex.android.MapTestSupport.openFirstMap;
import static com.dalsanex.android.MapTestSupport.waitFor;
import static com.dalsanex.android.MapTestSupport.writeImage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import documents.FolderDocumentsProvider;

/** Jobs 5-7: editing, deleting and exporting a map from its screen. */
@RunWith(RobolectricTestRunner.class)
public class MapEditingTest {

    /**
     * The image of the map inserted in setUp. The tests check whether it is kept, deleted or
     * copied.
     */
    private File mImage;

    @Before
    public void setUp() throws Exception {
        MapTestSupport.resetDatabase();
        grantLocation();
        mImage = writeImage("valley.png", 40, 30);
        insertMap("Valley", mImage, true);
    }

    /** Edits the shown map through its menu; returns the form once filled. */
    private static CreateMapActivity edit(MapActivity map) {
        // The edit menu item starts the form with an intent, which is then built into a live
        // activity.
        shadowOf(map).clickMenuItem(R.id.edit_map);
        CreateMapActivity form = Robolectric.buildActivity(CreateMapActivity.class,
                shadowOf(map).getNextStartedActivity()).setup().get();
        // The form opens filled with the stored map's name.
        assertEquals(onlyRow().getAsString("name"),
                ((EditText) form.findViewById(R.id.map_name)).getText().toString());
        // fill renames the map to "Park" and sets new bounds, so saving changes every stored field
        // except the image.
        fill(form, "25", "15", "45", "35");
        return form;
    }

    @Test
    public void editKeepsOrReplacesImage() throws Exception {
        CreateMapActivity form = edit(openFirstMap());
        // Unlike the image replacement below, this save is not waited for: when the image is kept,
        // the map activity has already been started by the time the click returns.
        form.findViewById(R.id.save_map_button).performClick();
        Intent shown = shadowOf(form).getNextStartedActivity();
        ContentValues row = assertOnlyMap("Park", 15, 25, 35, 45);
        // Keeping the image leaves both the URI and the is_downloaded flag as they were.
        assertEquals(Uri.fromFile(mImage).toString(), row.getAsString("image_uri"));
        assertTrue(row.getAsBoolean("is_downloaded"));
        MapActivity map = Robolectric.buildActivity(MapActivity.class, shown).setup().get();
        assertEquals("Park", map.getTitle().toString());

        File picked = writeImage("meadow.png", 20, 10);
        CreateMapActivity again = edit(openFirstMap());
        pick(again, picked);
        again.findViewById(R.id.save_map_button).performClick();
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        // Saving a newly picked image removes the old file, stores a copy of the new one and
        // clears is_downloaded.
        assertFalse(mImage.exists());
        assertCopied(picked, onlyRow());
        assertFalse(onlyRow().getAsBoolean("is_downloaded"));
    }

    @Test
    public void deleteAsksFirst() throws Exception {
        // A second map, so that after the delete one row is left to identify which map was
        // removed.
        insertMap("Hill", writeImage("hill.png", 40, 30), false);
        MapActivity map = openFirstMap();
        // The negative button comes first. The checks at the top of the second pass prove that
        // cancelling kept both the file and both rows. Then the positive button deletes.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_POSITIVE}) {
            assertTrue(mImage.exists());
            assertEquals(2, DatabaseUtils.queryNumEntries(db(), "map"));
            shadowOf(map).clickMenuItem(R.id.delete_map);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(map.getString(R.string.delete_map_dialog),
                    shadowOf(dialog).getMessage().toString());
            dialog.getButton(button).performClick();
            // Runs the work the click posted to the main thread before the next checks.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The opened map, Valley, lost both its file and its row, and Hill remains.
        assertFalse(mImage.exists());
        assertEquals("Hill", onlyRow().getAsString("name"));
        Intent list = shadowOf(map).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), list.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, list).setup().get();
        // Hill plus the list's footer row.
        assertEquals(2, ((ListView) main.findViewById(R.id.map_list)).getCount()); // and footer
    }

    @Test
    public void exportCopiesImageIntoPickedFolder() throws Exception {
        // Registers the provider under the authority "documents", so the tree URI built below
        // resolves to it.
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create("documents");
        Uri tree = DocumentsContract.buildTreeDocumentUri("documents", FolderDocumentsProvider.ROOT);
        MapActivity map = openFirstMap();

        // The second export into the same folder finds valley.png already there and is expected to
        // write 0valley.png instead.
        for (String name : new String[]{"valley.png", "0valley.png"}) {
            // Clearing the toast makes the wait see this round's message, not the previous
            // round's.
            ShadowToast.reset();
            shadowOf(map).clickMenuItem(R.id.export_image);
            Intent picker = shadowOf(map).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
            shadowOf(map).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
            String saved = map.getString(R.string.saved_image);
            waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
            // The exported file must match the map's image byte for byte.
            assertArrayEquals(Files.readAllBytes(mImage.toPath()),
                    Files.readAllBytes(new File(FolderDocumentsProvider.folder(), name).toPath()));
        }
    }
}

package com.dalsanex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** What the tests share: a fresh database, map rows and image files, and waiting for the UI. */
final class MapTestSupport {

    private MapTestSupport() {
    }

    /** Drops the database helper of an earlier test, whose application is gone. */
    static void resetDatabase() throws Exception {
        Field instance = MapDbHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static SQLiteDatabase db() {
        return MapDbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    static long insertMap(String name, File image, boolean downloaded) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("min_latitude", 10.0);
        values.put("max_latitude", 20.0);
        values.put("min_longitude", 30.0);
        values.put("max_longitude", 40.0);
        values.put("image_uri", Uri.fromFile(image).toString());
        values.put("is_downloaded", downloaded);
        return db().insert("map", null, values);
    }

    /** The one map row in the table. */
    static ContentValues onlyRow() {
        Cursor cursor = db().rawQuery("SELECT * FROM map", null);
        ContentValues row = new ContentValues();
        assertTrue(cursor.moveToFirst());
        DatabaseUtils.cursorRowToContentValues(cursor, row);
        cursor.close();
        return row;
    }

    /** Checks the one map row's name and bounds; returns the row. */
    static ContentValues assertOnlyMap(String name, double minLatitude, double maxLatitude,
            double minLongitude, double maxLongitude) {
        ContentValues row = onlyRow();
        assertEquals(name, row.getAsString("name"));
        assertEquals(minLatitude, row.getAsDouble("min_latitude"), 0);
        assertEquals(maxLatitude, row.getAsDouble("max_latitude"), 0);
        assertEquals(minLongitude, row.getAsDouble("min_longitude"), 0);
        assertEquals(maxLongitude, row.getAsDouble("max_longitude"), 0);
        return row;
    }

    /** Checks that the row's image is a copy of the picked image in the app's files dir. */
    static void assertCopied(File picked, ContentValues row) throws IOException {
        File copy = new File(Uri.parse(row.getAsString("image_uri")).getPath());
        assertEquals(RuntimeEnvironment.getApplication().getFilesDir(), copy.getParentFile());
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copy.toPath()));
    }

    /** A latitude's Mercator y on a sphere of radius 1. */
    static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    /** Writes a real PNG of one colour. */
    static File writeImage(String name, int width, int height) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, 0x3366CC);
            }
        }
        ImageIO.write(image, "png", file);
        return file;
    }

    static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Starts MainActivity and taps its first row; returns the intent that the tap starts. */
    static Intent tapFirstRow() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.map_list);
        list.getAdapter().getView(0, null, list).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Opens the first listed map as MainActivity does, drawn until its image is ready. */
    static MapActivity openFirstMap() throws InterruptedException {
        MapActivity map = Robolectric.buildActivity(MapActivity.class, tapFirstRow()).setup().get();
        drawUntilReady(map.findViewById(R.id.map_image));
        return map;
    }

    /** The image view loads its image only once it is drawn. */
    static void drawUntilReady(final SubsamplingScaleImageView view) throws InterruptedException {
        final Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        waitFor(() -> {
            view.draw(canvas);
            return view.isReady();
        });
    }
}

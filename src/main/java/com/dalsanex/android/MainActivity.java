/*
 * Shows the saved maps from the local database and opens the chosen one in MapActivity, handing
 * over its stored row. onCreate opens a cursor over the map table; MapCursorAdapter reads it for
 * the list, and onDestroy closes it. selectMap runs a query of its own, keyed by the row id that
 * the adapter stores as each item view's tag. The list footer opens CreateMapActivity, and the
 * options menu shows an about dialog.
 */
package com.dalsanex.android;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {
    private Cursor mMapCursor; // rows shown by the list, closed when the activity is destroyed

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ListView mapListView = (ListView) findViewById(R.id.map_list);
        // The footer is added before setAdapter, because older Android versions refuse footer
        // views added after an adapter is set.
        mapListView.addFooterView(View.inflate(this, R.layout.map_list_footer, null));

        SQLiteDatabase db = MapDbHelper.getInstance(this).getReadableDatabase();
        // CursorAdapter needs a column named _id, so it is selected along with the name the
        // adapter shows.
        mMapCursor = db.rawQuery("SELECT _id, name FROM map", null);

        MapCursorAdapter adapter = new MapCursorAdapter(this, mMapCursor);
        mapListView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed after super.onDestroy; the adapter reads this same cursor, so it must stay open
        // for the whole life of the activity.
        mMapCursor.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.main_about) {
            aboutDialog(this);
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Static and taking a Context, so any activity can show the same dialog.
     */
    static void aboutDialog(Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(R.string.app_name);
        dialogBuilder.setMessage(R.string.about_text);
        dialogBuilder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling the dialog is enough to close it; nothing else runs on the button.
                dialog.cancel();
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * The view is the clicked list item; its tag is the Long id that MapCursorAdapter.bindView
     * set, so a tag of 7 becomes the query argument "7".
     */
    public void selectMap(View view) {
        SQLiteDatabase db = MapDbHelper.getInstance(this).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT _id, name, min_latitude, max_latitude, min_longitude, max_longitude, image_uri, is_downloaded FROM map WHERE _id=?",
                new String[]{view.getTag().toString()});
        // No row means the id no longer matches a map, and a toast is shown instead of opening the
        // map.
        if (cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("_id", cursor.getLong(0));
            values.put("name", cursor.getString(1));
            values.put("min_latitude", cursor.getDouble(2));
            values.put("max_latitude", cursor.getDouble(3));
            values.put("min_longitude", cursor.getDouble(4));
            values.put("max_longitude", cursor.getDouble(5));
            values.put("image_uri", cursor.getString(6));
            // is_downloaded is read as a string whatever its stored type, and MapActivity receives
            // it in that form.
            values.put("is_downloaded", cursor.getString(7));

            Intent intent = new Intent(this, MapActivity.class);
            // ContentValues is Parcelable, so the whole row travels in the intent under the key
            // "map_data".
            intent.putExtra("map_data", values);
            startActivity(intent);
        }
        else {
            Toast.makeText(this, R.string.load_error, Toast.LENGTH_LONG).show();
        }
        // The cursor is closed on both branches, after its values were copied out.
        cursor.close();
    }

    public void createNewMap(View view) {
        Intent intent = new Intent(this, CreateMapActivity.class);
        startActivity(intent);
    }
}

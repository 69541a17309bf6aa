/*
 * Stores named map regions in one shared SQLite table, each with latitude and longitude bounds, an
 * image URI and a downloaded flag. Callers get the helper through getInstance, which builds it
 * once; the table is created when the database file is first opened.
 */
package com.dalsanex.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MapDbHelper extends SQLiteOpenHelper {

    // Schema information for the map table
    static final String MAP_TABLE_NAME = "map";
    static final String ID_COLUMN = "_id";
    static final String NAME_COLUMN = "name";
    static final String MIN_LAT_COLUMN = "min_latitude";
    static final String MAX_LAT_COLUMN = "max_latitude";
    static final String MIN_LONG_COLUMN = "min_longitude";
    static final String MAX_LONG_COLUMN = "max_longitude";
    static final String IMAGE_URI_COLUMN = "image_uri";
    static final String IS_DOWNLOADED_COLUMN = "is_downloaded";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which does nothing, so an
     * existing table keeps its schema.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "Maps.db";

    private static MapDbHelper mInstance;

    /**
     * Return a singleton helper for the maps database
     */
    static MapDbHelper getInstance(Context context) {
        if (mInstance == null) {
            // Keeping the application context stops the long-lived singleton from holding a
            // shorter-lived context such as an activity.
            mInstance = new MapDbHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Constructor should be private to prevent direct instantiation
     * make call to static method "getInstance()" instead.
     */
    private MapDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {

        // INTEGER PRIMARY KEY aliases the rowid, so _id is assigned when omitted; the CHECK
        // rejects rows like min_latitude 10 with max_latitude 5.
        db.execSQL("CREATE TABLE "+MAP_TABLE_NAME+" ("+
                ID_COLUMN+" INTEGER PRIMARY KEY,"+
                NAME_COLUMN+" TEXT,"+
                MIN_LAT_COLUMN+" NUMERIC,"+
                MAX_LAT_COLUMN+" NUMERIC,"+
                MIN_LONG_COLUMN+" NUMERIC,"+
                MAX_LONG_COLUMN+" NUMERIC,"+
                IMAGE_URI_COLUMN+" TEXT,"+
                IS_DOWNLOADED_COLUMN+" INTEGER"+

                ",CHECK ("+
                    MIN_LAT_COLUMN+" <= "+MAX_LAT_COLUMN+
                    " AND "+
                    MIN_LONG_COLUMN+" <= "+MAX_LONG_COLUMN+
                ")"+

                ")");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

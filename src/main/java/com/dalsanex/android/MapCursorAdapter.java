/*
 * Binds each row of the map cursor to a list item that shows the map's name, and tags the item
 * view with the row's _id so a click handler can look the map up again. newView only inflates the
 * layout, and bindView fills in both new and recycled views.
 */
package com.dalsanex.android;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class MapCursorAdapter extends CursorAdapter {
    MapCursorAdapter(Context context, Cursor cursor) {
        // Flags 0 turns off both auto-requery and content-observer registration, so the list does
        // not refresh on its own when the table changes.
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the ListView attaches the row itself.
        return LayoutInflater.from(context).inflate(R.layout.map_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        long mapId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        String mapName = cursor.getString(cursor.getColumnIndexOrThrow("name"));

        // The tag is a boxed Long; MainActivity.selectMap turns it back into the query argument
        // with toString().
        view.setTag(mapId);

        TextView mapNameView = (TextView) view.findViewById(R.id.map_name);
        mapNameView.setText(mapName);
    }
}

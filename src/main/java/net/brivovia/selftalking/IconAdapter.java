/*
 * Wraps the icon table of a SQLite database opened through DBOpenHelper. It offers a query of all
 * rows sorted by the updated column, a lookup of one row by _id, insert, update and delete, and a
 * move that swaps two rows' places in that order. In cloud mode getAllList calls globals.loadIcons
 * and returns null, so callers get a cursor only from local storage. Cursors returned by the query
 * methods must be closed by the caller; getLocalIconCount and move close their own.
 */
package net.brivovia.selftalking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class IconAdapter {
    private SQLiteDatabase db;
    /**
     * Static, so each new IconAdapter replaces the helper for all instances, while each instance
     * keeps its own db handle.
     */
    private static DBOpenHelper helper;
    Globals globals;

    public IconAdapter(Context context) {
        helper = new DBOpenHelper(context);
        // Opens or creates the database for writing; if it cannot be opened, the constructor
        // throws.
        db = helper.getWritableDatabase();
    }

    public Cursor getAllList() {
        if(globals.cloudIsEnabled) {
            globals.loadIcons();
            return null;

        }else {
            return getAllListLocal();
        }
    }

    public Cursor getAllListLocal() {
        // Null columns select every column; rows come back in descending order of the updated
        // column.
        return db.query(DBOpenHelper.TABLE_ICON,
                null, null, null, null, null, "updated desc");
    }

    public int getLocalIconCount() {
        Cursor cursor = getAllListLocal();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Binds the id as a query argument and returns every row whose _id equals it.
     */
    public Cursor getItem(long id) {
        String[] selectionArgs = {String.valueOf(id)};
        return db.query(DBOpenHelper.TABLE_ICON,
                null, "_id=?", selectionArgs, null, null, null);
    }

    public long insert(String updated,
                       String name,
                       String profile,
                       String bgColor,
                       String fgColor) {
        ContentValues values = new ContentValues();

        values.put("updated", updated);
        values.put("name", name);
        values.put("profile", profile);
        values.put("bgcolor", bgColor);
        values.put("fgcolor", fgColor);

        // insertOrThrow throws SQLException on failure instead of returning -1; on success it
        // returns the new row id.
        return db.insertOrThrow(DBOpenHelper.TABLE_ICON, null, values);
    }

    public void update(long id,
                       String updated,
                       String name,
                       String profile,
                       String bgColor,
                       String fgColor) {
        ContentValues values = new ContentValues();

        values.put("updated", updated);
        values.put("name", name );
        values.put("profile", profile);
        values.put("bgcolor", bgColor);
        values.put("fgcolor", fgColor);

        // An id that matches no row changes nothing, and no error is reported.
        db.update(DBOpenHelper.TABLE_ICON, values, "_id = " + String.valueOf(id), null);
    }

    public void delete(long id) {
        String[] selectionArgs = {String.valueOf(id)};
        db.delete(DBOpenHelper.TABLE_ICON, "_id = ?", selectionArgs);
    }

    public void move(long fromId, long toId) {
        String name = "";
        String profile = "";
        String bgColor = "";
        String fgColor = "";
        String updated = "";
        Cursor cursor = getItem(fromId);
        boolean hasRow = cursor.moveToFirst();
        // Copies the values of the last row read; if fromId has no row, the strings stay empty and
        // toId's updated becomes the empty string.
        while(hasRow) {
            name = cursor.getString(cursor.getColumnIndex("name"));
            profile = cursor.getString(cursor.getColumnIndex("profile"));
            bgColor = cursor.getString(cursor.getColumnIndex("bgcolor"));
            fgColor = cursor.getString(cursor.getColumnIndex("fgcolor"));
            updated = cursor.getString(cursor.getColumnIndex("updated"));
            hasRow = cursor.moveToNext();
        }
        cursor.close();

        String name2 = "";
        String profile2 = "";
        String bgColor2 = "";
        String fgColor2 = "";
        String updated2 = "";
        cursor = getItem(toId);
        hasRow = cursor.moveToFirst();
        while(hasRow) {
            name2 = cursor.getString(cursor.getColumnIndex("name"));
            profile2 = cursor.getString(cursor.getColumnIndex("profile"));
            bgColor2 = cursor.getString(cursor.getColumnIndex("bgcolor"));
            fgColor2 = cursor.getString(cursor.getColumnIndex("fgcolor"));
            updated2 = cursor.getString(cursor.getColumnIndex("updated"));
            hasRow = cursor.moveToNext();
        }
        cursor.close();

        // Each row keeps its own name, profile and colors and takes the other row's updated value.
        // Because getAllListLocal sorts by updated, this swaps the two rows' places: if from had A
        // and to had B, afterwards from has B and to has A.
        update(fromId, updated2, name, profile, bgColor, fgColor);
        update(toId, updated, name2, profile2, bgColor2, fgColor2);
    }

}

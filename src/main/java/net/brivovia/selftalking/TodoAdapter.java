/*
 * Reads and writes conf records, each holding a title, a JSON text and an updated timestamp
 * string. getAllList, getItem, insert, update and delete each check globals.cloudIsEnabled. In
 * cloud mode they hand the work to Globals, with the two queries returning null; otherwise they
 * use the local SQLite table through DBOpenHelper. delete and duplicate also handle PNG files in
 * the app's private file directory, named by ConfData entries that carry the entryImage tag, and
 * move swaps two rows' timestamps to reorder them.
 */
package net.brivovia.selftalking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TodoAdapter {
    private SQLiteDatabase db;
    /**
     * Static, so one helper is shared by all instances and replaced by each new constructor call.
     */
    private static DBOpenHelper helper;

    Globals globals;

    public TodoAdapter(Context context) {
        // DBOpenHelperを生成
        helper = new DBOpenHelper(context);

        // One writable database is opened per adapter and used by all the local methods.
        db = helper.getWritableDatabase();
    }

    public Cursor getAllList(boolean sortByTitle, boolean sortInAscending) {
            // In cloud mode the list is loaded through Globals and null is returned, so callers
            // must not use the result as a cursor.
            if(globals.cloudIsEnabled) {
                globals.loadConfList();
                return null;
            }else return getAllListLocal(sortByTitle, sortInAscending);
    }

    public Cursor getAllListLocal(boolean sortByTitle, boolean sortInAscending) {
        // TODO: updatedを整数値に変換して、ソートさせる
        String sort;
        // Builds a literal ORDER BY clause from the two flags; for example, false and true give
        // "updated asc".
        if(sortByTitle){
            sort = sortInAscending? "title asc" : "title desc";
        }else{
            sort = sortInAscending? "updated asc" : "updated desc";
        }
        return db.query(DBOpenHelper.TABLE_CONF, null, null, null, null, null, sort);
    }

    public Cursor getItem(long id) {
        if(globals.cloudIsEnabled) {
            globals.loadConf(id);
            return null;
        }
        else return getItemLocal(id);
    }

    public Cursor getItemLocal(long id) {
        String[] selectionArgs = {String.valueOf(id)};
        return db.query(DBOpenHelper.TABLE_CONF, null, "_id=?", selectionArgs, null,null,null);
    }

    public long insert(String title, String text, String updated) {
        if(globals.cloudIsEnabled) {
            // The cloud insert passes only the title and text; the updated argument is not
            // forwarded.
            return globals.insertConf(title, text, "");
        }else {
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("text", text);
            values.put("updated", updated);
            // insertOrThrow throws SQLException on failure instead of returning -1.
            return db.insertOrThrow(DBOpenHelper.TABLE_CONF, null, values);
        }
    }

    public void update(long id, String title, String text, String updated) {
        if(globals.cloudIsEnabled) {
            globals.updateConf(id, title, text);
        }else{
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("text", text);
            values.put("updated", updated);
            db.update(DBOpenHelper.TABLE_CONF, values, "_id = " + String.valueOf(id),null);
        }
    }

    public void delete(long id, Context context) {
        if(globals.cloudIsEnabled){
            globals.deleteConf(id);
        }else {
            // JSONからエントリ単位での画像削除
            String text = "";
            try {
                // getItem checks cloud mode again, which is false here, so a local cursor comes
                // back; the loop keeps the text of the last matching row.
                Cursor cursor = getItem(id);
                // Cursorから値を取り出し
                if (cursor.moveToFirst()) {
                    do {
                        text = cursor.getString(cursor.getColumnIndex("text"));
                    } while (cursor.moveToNext());
                }
                cursor.close();

                //JSONエントリの抽出
                JSONObject jsonObj = new JSONObject(text);
                JSONArray jsonArray = jsonObj.getJSONArray("ConfData");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String entry = jsonObject.getString("text");
                    // An image entry names its file by the entry text with the tag removed, so
                    // "<entryImage>abc" maps to abc.png in the app's file directory. The tag has
                    // no regex metacharacters, so replaceAll matches it literally.
                    if (entry.contains(entryImageTag)) {
                        File path = context.getFileStreamPath(entry.replaceAll(entryImageTag, "") + ".png");
                        if (path.exists()) {
                            path.delete();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("kumapyonDD", "JSONエラーだよ！");
            }

            // The row is deleted even after a JSON error, since the catch falls through to here.
            db.delete(DBOpenHelper.TABLE_CONF, "_id = ?", new String[]{String.valueOf(id)});
        }
    }

    /**
     * Marker that identifies an image entry; used by delete and duplicate.
     */
    String entryImageTag = "<entryImage>";
    public long duplicate(long id, Context context) {
        String title = "";
        String text = "";
        Cursor cursor = getItem(id);

        // Cursorから値を取り出し
        if (cursor.moveToFirst()) {
            do {
                title = cursor.getString(cursor.getColumnIndex("title"));
                text = cursor.getString(cursor.getColumnIndex("text"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        // The copy's updated value is the current time in milliseconds, as a decimal string.
        Long tsLong = new Date().getTime();
        String ts = tsLong.toString();

        // JSONからエントリ単位での画像を別のUUIDでコピー
        try {
            //JSONエントリの抽出
            JSONObject jsonObj = new JSONObject(text);
            JSONArray jsonArray = jsonObj.getJSONArray("ConfData");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String entry = jsonObject.getString("text");
                if (entry.contains(entryImageTag)) {
                    String oldName = entry.replaceAll(entryImageTag, "") + ".png";
                    File oldPath = context.getFileStreamPath(oldName);
                    // Each image whose file exists is copied under a new UUID name, and every
                    // occurrence of the old id in the whole text is replaced. For example,
                    // "<entryImage>abc" copies abc.png to <uuid>.png and the text then refers to
                    // the new id. Entries whose file is missing keep their old reference.
                    if (oldPath.exists()) {
//一意のファイル名を取得します
                        String NewId = UUID.randomUUID().toString();
//一意のファイル名と.pngの文字列を結合させた。
                        String newName = NewId + ".png";
                        File newPath = context.getFileStreamPath(newName);
                        copy(oldPath, newPath);
                        text = text.replace(entry.replaceAll(entryImageTag, ""), NewId);
                        Log.d("kuma","複製："+oldName + " -> " + newName);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("kumapyonDD", "JSONエラーだよ！");
        }
        Log.d("kuma",text);
        // Goes through insert, so the cloud check also applies to the new row.
        return insert("copy_" + title, text, ts);
    }

    /**
     * Copies the whole file with one transferTo call. An IOException is printed and not rethrown,
     * so this returns normally even when the copy failed, and both channels are closed in finally.
     */
    public static void copy(File src, File dst) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Swaps only the updated values of two rows, so they trade places in a date sort: if id has
     * "100" and target has "200", id ends with "200" and target with "100". Titles and texts are
     * written back unchanged.
     */
    public void move(long id, long target) {
        String title = "";
        String text = "";
        String updated = "";

        String title_new = "";
        String text_new = "";
        String updated_new = "";
        Cursor cursor = getItem(id);

        // Cursorから値を取り出し
        if (cursor.moveToFirst()) {
            do {
                title = cursor.getString(cursor.getColumnIndex("title"));
                text = cursor.getString(cursor.getColumnIndex("text"));
                updated = cursor.getString(cursor.getColumnIndex("updated"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        Cursor cursor_new = getItem(target);
        if (cursor_new.moveToFirst()) {
            do {
                title_new = cursor_new.getString(cursor_new.getColumnIndex("title"));
                text_new = cursor_new.getString(cursor_new.getColumnIndex("text"));
                updated_new = cursor_new.getString(cursor_new.getColumnIndex("updated"));
            } while (cursor_new.moveToNext());
        }
        cursor_new.close();

        //Updated上書きして並び入れ替え
        update(id, title, text, updated_new);
        update(target, title_new, text_new, updated);
    }
}

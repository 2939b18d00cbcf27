/*
 * Creates the app's SQLite database with two tables, conf and icon, each keyed by an autoincrement
 * _id with every other column a non-null TEXT. onCreate runs when the database file does not yet
 * exist. onUpgrade runs when DB_VERSION is raised above the stored version and rebuilds both
 * tables empty.
 */
package net.brivovia.selftalking;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLiteOpenHelper継承クラス
 */
public class DBOpenHelper extends SQLiteOpenHelper {
    static final String DB_NAME = "selftalking.db"; // データベースの名前
    /**
     * Raising this triggers onUpgrade, which deletes all stored rows.
     */
    static final int DB_VERSION = 1; // データベースのバージョン

    // テーブル名
    public static final String TABLE_CONF = "conf";
    public static final String TABLE_ICON = "icon";

    protected SQLiteDatabase db;

    /**
     * コンテキストを取得して、スーパークラスを生成
     * @param context テーブル作成のためのコンテキストを取得する
     */
    public DBOpenHelper(Context context) {
        // A null factory selects the default cursor.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * conf及びiconテーブルを生成する
     * @param db conf及びiconを管理するDB
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // テーブルを生成
        db.execSQL("CREATE TABLE " + TABLE_CONF + "("
                + "   _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "    title TEXT NOT NULL,"
                + "    text TEXT NOT NULL,"
                + "    updated TEXT NOT NULL"
                + "    );");

        // テーブルを生成
        db.execSQL("CREATE TABLE " + TABLE_ICON + "("
                + "   _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "    updated TEXT NOT NULL,"
                + "    name TEXT NOT NULL,"
                + "    profile TEXT NOT NULL,"
                + "    bgcolor TEXT NOT NULL,"
                + "    fgcolor TEXT NOT NULL"
                + "    );");
    }

    /**
     * DBをアップグレードする
     * @param db 更新対象のDB
     * @param oldVersion 古いデータベースのバージョン
     * @param newVersion 新しいデータベースのバージョン
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // テーブルを削除
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONF + ";");
        // Both tables are dropped before onCreate because CREATE TABLE without IF NOT EXISTS fails
        // on an existing table; IF EXISTS keeps a missing table from aborting the upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ICON + ";");

        // 新規作成
        onCreate(db);
    }
}

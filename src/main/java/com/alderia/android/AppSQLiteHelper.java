/*
 * Defines the SQLite schema for two tables, a queue of posts and one stored user record, and lets
 * Android's SQLiteOpenHelper create or migrate the database file. The column-name constants are
 * shared with the data source class, so its queries and inserts use the same names as the create
 * statements here.
 */
package com.alderia.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppSQLiteHelper extends SQLiteOpenHelper {
    
    public static final String TABLE_POSTS = "posts";
    public static final String TABLE_USER = "user";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_COMMENT = "contents";
    public static final String COLUMN_COMMENT_RAW = "contents_raw";
    public static final String COLUMN_PHOTOS = "photos";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_WHEN = "posted_when";
    public static final String COLUMN_POST_TO = "posted_to";
    public static final String COLUMN_POST_TO_TYPE = "posted_to_type";
    public static final String COLUMN_POST_TO_FACEBOOK = "post_to_facebook";
    public static final String COLUMN_ACCOUNT = "account_id";
    public static final String COLUMN_ACCESS = "access_token";
    public static final String COLUMN_USERNAME = "username";
    public static final String COLUMN_COUNTRY = "country";
    public static final String COLUMN_COUNTRY2 = "country2";

    private static final String DATABASE_NAME = "vt.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file, and a higher value makes
     * it call onUpgrade on the next open.
     */
    private static final int DATABASE_VERSION = 8;

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table IF NOT EXISTS "
            + TABLE_POSTS
            + "("
            + COLUMN_ID
            + " integer primary key autoincrement, "
            + COLUMN_COMMENT
            + " text not null, "
            + COLUMN_COMMENT_RAW
            + " text not null, "
            + COLUMN_PHOTOS
            + " text null,"
            + COLUMN_STATUS
            + " integer not null,"
            + COLUMN_WHEN
            + " integer not null,"
            + COLUMN_POST_TO
            + " text null,"
            + COLUMN_POST_TO_TYPE
            + " integer null,"
            + COLUMN_POST_TO_FACEBOOK
            + " integer null"
            + ");";
    
    /**
     * Every user column is not null, so an insert with any null value is rejected.
     */
    private static final String DATABASE_CREATE2 = "create table IF NOT EXISTS "
            + TABLE_USER
            + "("
            + COLUMN_ACCOUNT
            + " text not null, "
            + COLUMN_ACCESS
            + " text not null, "
            + COLUMN_USERNAME
            + " text not null,"
            + COLUMN_COUNTRY
            + " text not null,"
            + COLUMN_COUNTRY2
            + " text not null);";
    
    /**
     * Only the four-argument constructor sets this field; the one-argument constructor leaves it
     * null.
     */
    SQLiteDatabase.CursorFactory factory;

    public AppSQLiteHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.factory = factory;
    }

    /**
     * Opens the fixed vt.db file at the schema version above, with a null cursor factory so the
     * default one is used.
     */
    public AppSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both statements use IF NOT EXISTS, so running this again leaves any table that still
        // exists, and its rows, untouched.
        db.execSQL(DATABASE_CREATE);
        db.execSQL(DATABASE_CREATE2);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards all queued posts, and onCreate then rebuilds the posts table
        // empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_POSTS);

        // The user table survives upgrades from version 2 or later. For example, going from 7 to 8
        // keeps the stored login, while going from 1 to 8 drops it as well.
        if(oldVersion < 2) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        }
        onCreate(db);
    }
}

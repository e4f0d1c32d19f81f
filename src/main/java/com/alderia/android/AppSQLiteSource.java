/*
 * Wraps the writable database to read and write the stored user and the queue of posts. open must
 * be called before any other method, because every query goes through the database field it sets,
 * and close releases the database through the helper. readUser copies the user row into static
 * AppSettings fields. Post rows become FeedItem objects through cursorToFeedItem, whose column
 * indices follow the order of allColumns.
 */
package com.alderia.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class AppSQLiteSource {
    // Database fields
    private SQLiteDatabase database;
    private AppSQLiteHelper dbHelper;

    /**
     * This order fixes the indices 0 to 8 read in cursorToFeedItem; reordering one without the
     * other puts values into the wrong fields.
     */
    private String[] allColumns = { AppSQLiteHelper.COLUMN_ID,
            AppSQLiteHelper.COLUMN_COMMENT, AppSQLiteHelper.COLUMN_COMMENT_RAW, AppSQLiteHelper.COLUMN_PHOTOS, AppSQLiteHelper.COLUMN_STATUS, AppSQLiteHelper.COLUMN_WHEN, AppSQLiteHelper.COLUMN_POST_TO, AppSQLiteHelper.COLUMN_POST_TO_TYPE, AppSQLiteHelper.COLUMN_POST_TO_FACEBOOK };
    
    /**
     * The order username, account, access token, country, country2 matches the getString indices 0
     * to 4 in readUser.
     */
    private String[] userColumns = { AppSQLiteHelper.COLUMN_USERNAME, AppSQLiteHelper.COLUMN_ACCOUNT, AppSQLiteHelper.COLUMN_ACCESS, AppSQLiteHelper.COLUMN_COUNTRY, AppSQLiteHelper.COLUMN_COUNTRY2 };

    public AppSQLiteSource(Context context) {
        dbHelper = new AppSQLiteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }
    
    /**
     * Returns false and leaves AppSettings unchanged when the table is empty. If there are several
     * rows, only the first row the query returns is copied.
     */
    public boolean readUser() {
        Cursor c = database.query(AppSQLiteHelper.TABLE_USER, userColumns, null, null, null, null, null);
       
        if(c.getCount() != 0) {
            c.moveToFirst();
            AppSettings.name = c.getString(0);
            AppSettings.account_id = c.getString(1);
            AppSettings.access_token = c.getString(2);
            AppSettings.country = c.getString(3);
            AppSettings.country2 = c.getString(4);
            
            c.close();
            return true;
        }
        
        c.close();
        return false;
    }
    
    public void deleteUser() {
        database.delete(AppSQLiteHelper.TABLE_USER, null, null);
    }
    
    /**
     * Deleting first keeps the table to at most the one row inserted here.
     */
    public void writeUser(String name, String account_id, String access_token, String country, String country2) {
        deleteUser();
        ContentValues values = new ContentValues();
        values.put(AppSQLiteHelper.COLUMN_USERNAME, name);
        values.put(AppSQLiteHelper.COLUMN_ACCOUNT, account_id);
        values.put(AppSQLiteHelper.COLUMN_ACCESS, access_token);
        values.put(AppSQLiteHelper.COLUMN_COUNTRY, country);
        values.put(AppSQLiteHelper.COLUMN_COUNTRY2, country2);
        database.insert(AppSQLiteHelper.TABLE_USER, null, values);
    }

    /**
     * Returns the row id from insert, which is -1 if the insert fails, for example when contents
     * or rawContents is null. photos is stored as one string, which cursorToFeedItem splits on
     * semicolons.
     */
    public long newPost(String photos, String contents, String rawContents, String postedToId, String postedToType, boolean postToFacebook) {
        ContentValues values = new ContentValues();
        values.put(AppSQLiteHelper.COLUMN_COMMENT, contents);
        values.put(AppSQLiteHelper.COLUMN_COMMENT_RAW, rawContents);
        values.put(AppSQLiteHelper.COLUMN_PHOTOS, photos);
        // New posts start as processing; update sets later values.
        values.put(AppSQLiteHelper.COLUMN_STATUS, FeedItem.STATUS_PROCESSING);
        // Stored as epoch milliseconds, which cursorToFeedItem reads back into created_long.
        values.put(AppSQLiteHelper.COLUMN_WHEN, System.currentTimeMillis());
        values.put(AppSQLiteHelper.COLUMN_POST_TO, postedToId);
        values.put(AppSQLiteHelper.COLUMN_POST_TO_TYPE, postedToType);
        // Stored as 1 or 0, and cursorToFeedItem treats only 1 as true.
        values.put(AppSQLiteHelper.COLUMN_POST_TO_FACEBOOK, postToFacebook ? 1 : 0);
        
        long insertId = database.insert(AppSQLiteHelper.TABLE_POSTS, null,
                values);
        return insertId;
    }

    /**
     * id is matched against the _id primary key through a bound argument, so an id with no
     * matching row deletes nothing.
     */
    public void delete(String id) {
        database.delete(AppSQLiteHelper.TABLE_POSTS, AppSQLiteHelper.COLUMN_ID
                + " = ?", new String[] { id });
    }

    /**
     * Each call also resets posted_when to now, so after an update that column holds the time of
     * the last status change. A null success_post_id leaves posted_to as it was, such as the
     * target id stored by newPost.
     */
    public void update(String id, int status, String success_post_id) {
        ContentValues values = new ContentValues();
        values.put(AppSQLiteHelper.COLUMN_STATUS, status);
        values.put(AppSQLiteHelper.COLUMN_WHEN, System.currentTimeMillis());
        if(success_post_id != null) {
            values.put(AppSQLiteHelper.COLUMN_POST_TO, success_post_id);
        }
        database.update(AppSQLiteHelper.TABLE_POSTS, values, AppSQLiteHelper.COLUMN_ID
                + " = ?", new String[] { id });
    }

    public List<FeedItem> getAll() {
        List<FeedItem> comments = new ArrayList<FeedItem>();

        Cursor cursor = database.query(AppSQLiteHelper.TABLE_POSTS,
                allColumns, null, null, null, null, null);

        // On an empty table moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            FeedItem process = cursorToFeedItem(cursor);
            comments.add(process);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return comments;
    }
    
    public FeedItem getPost(String id) {

        Cursor cursor = database.query(AppSQLiteHelper.TABLE_POSTS,
                allColumns, AppSQLiteHelper.COLUMN_ID
                + " = ?", new String[] { id }, null, null, null);
        
        // Returns null when no row has this id; because _id is the primary key, at most one row
        // can match.
        if(cursor.getCount()>0) {
            cursor.moveToFirst();
            FeedItem process = cursorToFeedItem(cursor);
            // make sure to close the cursor
            cursor.close();
            return process;
        }
        
        // make sure to close the cursor
        cursor.close();
        return null;
    }

    private FeedItem cursorToFeedItem(Cursor cursor) {
        
        FeedItem newFeed = new FeedItem();
        // Column 0 is the _id primary key, and it is stored in userID.
        newFeed.userID = cursor.getString(0);
        newFeed.content = cursor.getString(1);
        newFeed.rawContent = cursor.getString(2);
        if(cursor.getString(3) != null) {
            newFeed.photos = new ArrayList<String>();
            // A value of a;b gives photos [a, b], and String.split drops trailing empty pieces, so
            // a;b; gives the same list. A null column leaves photos unassigned.
            String[] photo = cursor.getString(3).split(";");
            for (String s : photo) {
                newFeed.photos.add(s);
            }
        }
        newFeed.postStatus = cursor.getInt(4);
        newFeed.created_long = cursor.getLong(5);
        // Every item built from this table is flagged as a new post.
        newFeed.isNewPost = true;
        newFeed.postedToId = cursor.getString(6);
        newFeed.postedToType = cursor.getInt(7);
        newFeed.postToFacebook = (cursor.getInt(8) == 1);
        return newFeed;
    }
}

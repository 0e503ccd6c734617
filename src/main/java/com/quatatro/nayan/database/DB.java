/*
 * An SQLiteOpenHelper over vairdo.db at version 1. It creates the videodata table on first open
 * and offers insert, read-all, delete-matching and delete-all. Each method opens the database,
 * runs one statement and closes it through try-with-resources.
 */
package com.quatatro.nayan.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Recorded clips not yet reported, one row each, in vairdo.db's videodata table. DriverActivity
 * reads the same file and columns directly.
 */
public class DB extends SQLiteOpenHelper {

    private static final String TABLE = "videodata";

    public DB(Context context) {
        super(context, "vairdo.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column except the autoincrement id is TEXT, coordinates included, so callers pass
        // and compare strings.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, lat TEXT, lon TEXT, city TEXT, location TEXT, postedBy TEXT, videoFileName TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addVideoData(String lat, String lon, String city, String location, String postedBy, String videoFileName) {
        ContentValues values = new ContentValues();
        values.put("lat", lat);
        values.put("lon", lon);
        values.put("city", city);
        values.put("location", location);
        values.put("postedBy", postedBy);
        values.put("videoFileName", videoFileName);
        // The database closes after each call and the next call reopens it.
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.insert(TABLE, null, values);
        }
    }

    public ArrayList<ContentValues> getVideoData() {
        ArrayList<ContentValues> rows = new ArrayList<>();
        // Rows come back ordered by id, oldest insert first. Every column, id included, is copied
        // into each ContentValues.
        try (SQLiteDatabase db = getReadableDatabase(); Cursor cursor = db.query(TABLE, null, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        return rows;
    }

    public void removeVideoData(String lat, String lon, String postedBy, String videoFileName) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            // Matches on these four columns rather than on id, so every row with the same values
            // is deleted, duplicates included. city and location are not compared.
            db.delete(TABLE, "lat = ? AND lon = ? AND postedBy = ? AND videoFileName = ?", new String[]{lat, lon, postedBy, videoFileName});
        }
    }

    public void removeAllVideoData() {
        try (SQLiteDatabase db = getWritableDatabase()) {
            // A null where clause deletes every row.
            db.delete(TABLE, null, null);
        }
    }
}

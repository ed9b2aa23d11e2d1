/*
 * Stores settings for each image in an SQLite database with two tables: TbGlitter maps an image
 * name to a chosen glitter path, and TbValue holds the speed, size, density, density progress and
 * parallax integers for an image name. Each save reads by image name first and then inserts or
 * updates, so these methods write at most one row per name. When no row exists the readers return
 * a default: an empty string, null, or a parallax of 1. The tables are created at version 1, and
 * onUpgrade does nothing.
 */
package com.sollerio.shiningglitterlivewallpaper.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class GlitterDatabase extends SQLiteOpenHelper{

    /**
     * Shared handle that each method reassigns; the save and delete methods close it when they are
     * done.
     */
    SQLiteDatabase db;

    String tableGlitter = "TbGlitter";
    String idColumn = "id";
    String imageNameColumn = "imgName";
    String glitterNameColumn = "glitterName";

    String tableValue = "TbValue";
    String speedColumn = "speed";
    String sizeColumn = "size";
    String densityColumn = "density";
    String densityProgressColumn = "densityProgress";
    String parallaxColumn = "isParallax";

    public GlitterDatabase(Context context) {
        super(context, "DbGlitter", null, 1);
    }

    /**
     * Returns the glitterName of the first row whose imgName matches, or "" when there is none.
     * String.valueOf binds a null name as the text "null".
     */
    public String getGlitterName(String imgName){
        db = getWritableDatabase();
        String sql = "select * from "+ tableGlitter +" where "+ imageNameColumn +"=?";
        // try-with-resources closes the cursor on both the return path and the fall-through path.
        try (Cursor c = db.rawQuery(sql, new String[]{String.valueOf(imgName)})) {
            if(c.moveToFirst())
                return c.getString(c.getColumnIndex(glitterNameColumn));
        }

        return "";
    }

    /**
     * Returns a map keyed by the column names, or null when no row matches; saveGlitterValues
     * relies on that null as its not-found signal.
     */
    public HashMap<String, Integer> getGlitterValues(String imgName){
        db = getWritableDatabase();
        String sql = "select * from "+ tableValue +" where "+ imageNameColumn +"=?";
        HashMap<String, Integer> params = null;
        try (Cursor c = db.rawQuery(sql, new String[]{String.valueOf(imgName)})) {
            if(c.moveToFirst()){
                params = new HashMap<String, Integer>();
                params.put(speedColumn, c.getInt(c.getColumnIndex(speedColumn)));
                params.put(sizeColumn, c.getInt(c.getColumnIndex(sizeColumn)));
                params.put(densityColumn, c.getInt(c.getColumnIndex(densityColumn)));
                params.put(densityProgressColumn, c.getInt(c.getColumnIndex(densityProgressColumn)));
                params.put(parallaxColumn, c.getInt(c.getColumnIndex(parallaxColumn)));
            }
        }
        return params;
    }

    /**
     * Defaults to 1 when the image has no saved values.
     */
    public int getParallax(String imgName){
        db = getWritableDatabase();
        String sql = "select * from "+ tableValue +" where "+ imageNameColumn +"=?";
        try (Cursor c = db.rawQuery(sql, new String[]{String.valueOf(imgName)})) {
            if(c.moveToFirst())
                return c.getInt(c.getColumnIndex(parallaxColumn));
        }

        return 1;
    }

    public void saveGlitter(String imgName, String glitterName){
        db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(imageNameColumn, imgName);
        values.put(glitterNameColumn, glitterName);

        // An empty result means no row exists, so the first save for a name inserts and every
        // later save updates that name's row.
        String gName = getGlitterName(imgName);
        if(gName.isEmpty()){
            db.insert(tableGlitter, null, values);
        }else{
            db.update(tableGlitter, values, imageNameColumn +"=?", new String[]{String.valueOf(imgName)});
        }

        db.close();
    }

    public void saveGlitterValues(String imgName, int speed, int size, int density, int densityProgress, int parallax){
        db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(imageNameColumn, imgName);
        values.put(speedColumn, speed);
        values.put(sizeColumn, size);
        values.put(densityColumn, density);
        values.put(densityProgressColumn, densityProgress);
        values.put(parallaxColumn, parallax);

        // A null map means no TbValue row exists for this name yet, so the row is inserted;
        // otherwise every column of the existing row is overwritten.
        HashMap<String, Integer> map = getGlitterValues(imgName);
        if(map == null){
            db.insert(tableValue, null, values);
        }else{
            db.update(tableValue, values, imageNameColumn +"=?", new String[]{String.valueOf(imgName)});
        }

        db.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created. imgName has no uniqueness constraint,
        // so one row per name depends on the read-then-write in the save methods.
        db.execSQL("create table "+ tableGlitter +" ("+ idColumn  +" integer primary key autoincrement, "
                + imageNameColumn + " text, "
                + glitterNameColumn + " text)");

        db.execSQL("create table "+ tableValue +" ("+ idColumn  +" integer primary key autoincrement, "
                + imageNameColumn + " text,"
                + speedColumn + " integer, "
                + sizeColumn + " integer, "
                + densityColumn + " integer, "
                + densityProgressColumn + " integer, "
                + parallaxColumn + " integer)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Removes every TbGlitter row for the name but leaves its TbValue row; deleteGlitterValues
     * clears that table.
     */
    public void deleteGlitter(String imgName){
        db = getWritableDatabase();

        db.delete(tableGlitter, imageNameColumn +"=?", new String[]{String.valueOf(imgName)});

        db.close();
    }

    public void deleteGlitterValues(String imgName){
        db = getWritableDatabase();

        db.delete(tableValue, imageNameColumn +"=?", new String[]{String.valueOf(imgName)});

        db.close();
    }
}

/*
 * Keeps a single-row SQLite table of millisecond timestamps for the last app scan, last full scan
 * and last update. setLastActionDate upserts one column of that row. Each getter reads one column
 * and formats it through DateUtils, or returns a fallback text when the column has never been set.
 * Every method opens the database, uses it and closes it again, so no connection stays open
 * between calls.
 */
package com.cymeren.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telnolin.android.malwaredetection.ScanScope;
import com.cymeren.android.R;
import com.cymeren.android.core.MSecureScanListener.Actions;
import com.cymeren.android.utils.DateUtils;

public class MSecureDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "msecure.db";
    private static final int DATABASE_VERSION = 1;
    private static final String MSECURE_INFO_TABLE_NAME = "msecure_info";

    /**
     * No key or constraint: the upsert in setLastActionDate keeps the table at one row, with each
     * column left NULL until its action first happens.
     */
    private static final String MSECURE_TABLE_CREATE = //
            "CREATE TABLE " + MSECURE_INFO_TABLE_NAME + " (" + //
            "last_apps_scan INTEGER, " + //
            "last_update INTEGER, " + //
            "last_full_scan INTEGER);";


    /**
     * Kept for string resources and for DateUtils formatting.
     */
    private Context context;

    public MSecureDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(MSECURE_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // as long as oldVersion == newVersion (both must be 1 at the moment),
        // this method will be never used
    }

    public void setLastActionDate(Actions action, Long date) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();

        // Only the column for the given action is set, so the row's other timestamps survive the
        // update.
        switch (action) {
        case APPS_SCAN:
            cv.put("last_apps_scan", date);
            break;
        case FULL_SCAN:
            cv.put("last_full_scan", date);
            break;
        case DB_UPDATE:
            cv.put("last_update", date);
            break;
        }

        // A null where clause updates every row; a result of 0 means the table is still empty, so
        // the row is inserted instead. Example: a first APPS_SCAN call inserts a row with only
        // last_apps_scan set, and a later FULL_SCAN call updates that same row.
        int result = db.update(MSECURE_INFO_TABLE_NAME, cv, null, null);

        if (result == 0) {
            db.insert(MSECURE_INFO_TABLE_NAME, null, cv);
        }
        db.close();
    }

    public String getLastScanDate(ScanScope scope) {

        SQLiteDatabase db = this.getWritableDatabase();

        // APP_ONLY selects the app-scan column; every other scope reads the full-scan one.
        String requestedColumn = scope == ScanScope.APP_ONLY ? //
                "last_apps_scan" : "last_full_scan";
        Actions currenAction = scope == ScanScope.APP_ONLY ? //
                Actions.APPS_SCAN : Actions.FULL_SCAN;
        // IS NOT NULL makes an unset column yield no row, so the method falls through to the
        // no_scan text.
        Cursor cursor = db.rawQuery("SELECT " + requestedColumn + " FROM " + MSECURE_INFO_TABLE_NAME + " WHERE " + requestedColumn + " IS NOT NULL", null);
        try {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(requestedColumn);
                return DateUtils.getFormattedDateFromMillis(context, currenAction, //
                        cursor.getLong(columnIndex));
            }
        } finally {
            // Runs on both the formatted return and the fallback path, so the cursor and database
            // are always closed.
            cursor.close();
            db.close();
        }

        return context.getString(R.string.no_scan);
    }

    /**
     * Same lookup as getLastScanDate for the full-scan column, but formatted for the footer and
     * returning "-" when no value exists.
     */
    public String getLastScanDateFooter() {

        SQLiteDatabase db = this.getWritableDatabase();

        String requestedColumn = //
                "last_full_scan";
        Cursor cursor = db.rawQuery("SELECT " + requestedColumn + " FROM " + MSECURE_INFO_TABLE_NAME + " WHERE " + requestedColumn + " IS NOT NULL", null);
        try {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(requestedColumn);
                return DateUtils.getFormattedDateForFooter( //
                        cursor.getLong(columnIndex));
            }
        } finally {
            cursor.close();
            db.close();
        }

        return "-";
    }

    /**
     * Formats last_update with getFormattedDateFromMillis; getLastUpdateDateMain below reads the
     * same column through getFormattedDate instead, and both fall back to the no_update text.
     */
    public String getLastUpdateDate() {
        SQLiteDatabase db = this.getWritableDatabase();

        String requestedColumn = "last_update";
        Cursor cursor = db.rawQuery("SELECT " + requestedColumn + " FROM " + MSECURE_INFO_TABLE_NAME + " WHERE " + requestedColumn + " IS NOT NULL", null);
        try {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(requestedColumn);
                return DateUtils.getFormattedDateFromMillis(context, Actions.DB_UPDATE, //
                        cursor.getLong(columnIndex));
            }
        } finally {
            cursor.close();
            db.close();
        }

        return context.getString(R.string.no_update);
    }
    
    public String getLastUpdateDateMain() {
        SQLiteDatabase db = this.getWritableDatabase();

        String requestedColumn = "last_update";
        Cursor cursor = db.rawQuery("SELECT " + requestedColumn + " FROM " + MSECURE_INFO_TABLE_NAME + " WHERE " + requestedColumn + " IS NOT NULL", null);
        try {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(requestedColumn);
                return DateUtils.getFormattedDate(context, Actions.DB_UPDATE, //
                        cursor.getLong(columnIndex));
            }
        } finally {
            cursor.close();
            db.close();
        }

        return context.getString(R.string.no_update);
    }
    
    
    
}

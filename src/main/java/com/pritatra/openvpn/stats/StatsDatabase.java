/*
 * Stores connection attempts in a single SQLite table for later reporting. getInstance hands out
 * one shared helper, and saveAttempt turns a ConnectAttempt into a row. loadAttempts turns rows
 * back into ConnectAttempt objects that carry their ids. deleteAttempt and countAttempts let
 * callers remove reported rows and decide when to report.
 */
package com.pritatra.openvpn.stats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class StatsDatabase extends SQLiteOpenHelper {
    public static final String ATTEMPT_TABLE = "connect_attempt";
    public static final String DB_NAME = "SRC.db";

    private static StatsDatabase instance;

    //One shared instance.
    public static synchronized StatsDatabase getInstance(Context context) {
        // The method is synchronized, so concurrent first calls from different threads create only
        // one helper.
        if (instance == null) {
            instance = new StatsDatabase(context);
        }
        return instance;
    }

    public StatsDatabase(Context context) {
        // Schema version 1; raising it makes onUpgrade run.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "create table connect_attempt" +
                        "(id integer primary key autoincrement, from_ip text, host text," +
                        "den_ip text, country text, success integer," +
                        "attempt_time integer)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it, which discards attempts not yet
        // reported.
        if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS connect_attempt");
            onCreate(db);
        }
    }

    private boolean insertAttempt(String fromIp, String host, String denIp, String country, int success, long time){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put("from_ip", fromIp);
        contentValues.put("host", host);
        contentValues.put("den_ip", denIp);
        contentValues.put("country", country);
        contentValues.put("success", success);
        contentValues.put("attempt_time", time);
        db.insert(ATTEMPT_TABLE, null, contentValues);
        return true;
    }

    public boolean saveAttempt(ConnectAttempt attempt){
        long time = attempt.getTime();  //seconds
        String fromIp = attempt.getFromIp();
        String host = attempt.getHost();
        String denIp = attempt.getDenIp();
        String country = attempt.getCountry();
        // The boolean outcome is stored as 1 or 0 in success, which matches how the reading
        // constructor turns 1 back into true.
        if (attempt.isConnected()) {
            return insertAttempt(fromIp,host,denIp,country,1,time);
        } else {
            return insertAttempt(fromIp,host,denIp,country,0,time);
        }
    }

    public int countAttempts(){
        SQLiteDatabase db = this.getReadableDatabase();
        // queryNumEntries returns a long, which is narrowed to int here.
        return (int) DatabaseUtils.queryNumEntries(db, ATTEMPT_TABLE);
    }

    /**
     * Returns the number of rows removed: 0 for an id that does not exist, or -1 if the delete
     * threw.
     */
    public Integer deleteAttempt(int id) {
        int affected = -1;

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String clause = " id = " + Integer.toString(id);
            affected = db.delete(ATTEMPT_TABLE, clause, null);
        }
        catch (Exception e) { }
        return affected;
    }


    public ArrayList<ConnectAttempt> loadAttempts(int maxRecords) {
        ArrayList<ConnectAttempt> attempts = new ArrayList<>();
        Cursor res = null;
        // An error while reading ends the loop and returns the rows collected so far. The cursor
        // is closed in finally either way.
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // A limit of 0 or less reads every row. No ORDER BY is given, so which rows a limit
            // picks is up to SQLite.
            if (maxRecords > 0) {
                res = db.rawQuery("select * from connect_attempt LIMIT " + Integer.toString(maxRecords), null);
            } else {
                res = db.rawQuery( "select * from connect_attempt", null);
            }

            res.moveToFirst();
            // Walks the cursor from the first row. On an empty result moveToFirst leaves it after
            // the last row, so the loop body never runs.
            while (res.isAfterLast() == false) {
                // attempt_time is read as an int and widened to long seconds by the constructor.
                attempts.add(new ConnectAttempt(
                        res.getInt(res.getColumnIndex("id")),
                        res.getString(res.getColumnIndex("from_ip")),
                        res.getString(res.getColumnIndex("host")),
                        res.getString(res.getColumnIndex("den_ip")),
                        res.getString(res.getColumnIndex("country")),
                        res.getInt(res.getColumnIndex("success")),
                        res.getInt(res.getColumnIndex("attempt_time"))
                ));
                res.moveToNext();
            }
        }
        catch (Exception e) { }
        finally {
            if (res != null) {
                res.close();
            }
        }
        return attempts;
    }

}

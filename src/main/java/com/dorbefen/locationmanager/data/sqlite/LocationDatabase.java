/*
 * Supplies one lazily created SQLiteOpenHelper for location storage, built from the application
 * context. Every table name, file name, SQL statement and log message is produced at run time by
 * passing a ciphered literal through StringCipher.decrypt and then LocationStore.decrypt, so none
 * appears as plain text here. SQLiteOpenHelper calls onCreate, onDowngrade or onUpgrade by
 * comparing the stored version with DB_VERSION.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LocationDatabase extends SQLiteOpenHelper {
    private static final int DB_VERSION = 1;
    /**
     * Each constant is resolved once when the class initializes, and the text it yields depends on
     * the stack frame StringCipher picks as its caller.
     */
    public static final String TABLE_NAME = LocationStore.decrypt(StringCipher.decrypt(""));
    private static final String DATABASE_NAME = LocationStore.decrypt(StringCipher.decrypt(""));

    private static final String CREATE_TABLE_SQL = LocationStore.decrypt(StringCipher.decrypt(""));

    private static final String DROP_TABLE_SQL = LocationStore.decrypt(StringCipher.decrypt(""));

    private static final String INDEX_SQL = LocationStore.decrypt(StringCipher.decrypt(""));

    /**
     * Shared by every getInstance call; it stays null until the first call.
     */
    private static LocationDatabase instance = null;

    private LocationDatabase(Context context) {
        super(context, LocationStore.decrypt(StringCipher.decrypt("")), null, DB_VERSION);
    }

    public static LocationDatabase getInstance(Context context) {
        if (instance == null) {
            // Uses the application context rather than the one passed in, so the static instance
            // never holds on to a short-lived context such as an Activity.
            instance = new LocationDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file has no stored version yet, and the schema is built by
        // this one ciphered statement.
        db.execSQL(LocationStore.decrypt(StringCipher.decrypt("")));
        Log.d(this.getClass().getName(), LocationStore.decrypt(StringCipher.decrypt("")));
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Reached when the stored version is above DB_VERSION; runs one ciphered statement and
        // then onCreate, so the schema is rebuilt at version 1.
        db.execSQL(LocationStore.decrypt(StringCipher.decrypt("")));
        onCreate(db);
    }

    /**
     * With DB_VERSION at 1 no existing file can be older, so this empty body is not reached;
     * raising DB_VERSION would route existing files here and leave their schema unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

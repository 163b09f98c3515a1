/*
 * Defines the SQLite file behind the preference store: one table, pref, mapping unique text keys
 * to text values, at schema version 2. Any version change, up or down, drops the table and
 * recreates it, discarding all stored preferences.
 */
package app.zaldera.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PreferencesDatabaseHelper extends SQLiteOpenHelper
{
    public PreferencesDatabaseHelper(Context ctx)
    {
        super(ctx, "speedifysdk.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The UNIQUE key lets PreferencesStore.putValue replace an existing row for the same key
        // rather than add a second one.
        db.execSQL("CREATE TABLE pref (_id INTEGER PRIMARY KEY,key TEXT UNIQUE,value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS pref");
        db.execSQL("CREATE TABLE pref (_id INTEGER PRIMARY KEY,key TEXT UNIQUE,value TEXT)");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS pref");
        db.execSQL("CREATE TABLE pref (_id INTEGER PRIMARY KEY,key TEXT UNIQUE,value TEXT)");
    }
}

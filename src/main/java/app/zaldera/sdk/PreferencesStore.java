/*
 * Static key-value preference store backed by SQLite. init creates the helper once and queues a
 * DatabaseOpenTask on the shared pool; every read and write then calls waitForDatabase, which
 * polls for about 2 s until the task has published database. Values are stored as text and parsed
 * back by the typed getters. When the database is unavailable, reads return the caller's default
 * and writes are dropped silently.
 */
package app.zaldera.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PreferencesStore
{
    public static final AppLogger logger = new AppLogger(PreferencesStore.class);

    /**
     * Guards creation of helper and the database open call.
     */
    public static Object lock = new Object();
    public static PreferencesDatabaseHelper helper = null;

    /**
     * Guards database as the opening task sets it and pollers read it.
     */
    public static Object dbLock = new Object();
    public static SQLiteDatabase database = null;

    /**
     * helper is created only on the first call, but every call queues a new open task, which
     * returns at once if the database is already published.
     */
    public static void init(Context context)
    {
        synchronized (lock)
        {
            if (helper == null)
            {
                helper = new PreferencesDatabaseHelper(context);
            }
        }

        DatabaseOpenTask dbTask = new DatabaseOpenTask();
        ExecutorHolder.executor.execute(dbTask);
    }

    /**
     * Checks up to 40 times with 50 ms sleeps, giving up after about 2 s. Returns true once the
     * opening task has set database.
     */
    public static boolean waitForDatabase()
    {
        int iterations = 0;

        try
        {
            while (iterations < 40)
            {
                synchronized (dbLock)
                {
                    if (database != null)
                    {
                        break;
                    }
                }

                try
                {
                    Thread.sleep(50);
                }
                catch (Exception e) { }

                iterations++;
            }
        }
        catch (Exception e)
        {
            if (logger.logger != null)
            {
                logger.logger.error("failure waiting for database", e);
            }
        }

        return database != null;
    }

    public static boolean getBoolean(String key, boolean defaultValue)
    {
        String valueStr = queryValue(key);
        if (valueStr == null)
        {
            return defaultValue;
        }
        else
        {
            // Only "true", in any letter case, gives true; any other stored text gives false.
            return Boolean.valueOf(valueStr);
        }
    }

    public static int getInt(String key, int defaultValue)
    {
        String valueStr = queryValue(key);
        if (valueStr == null)
        {
            return defaultValue;
        }
        else
        {
            try
            {
                return Integer.valueOf(valueStr);
            }
            catch (NumberFormatException ex)
            {
                // Values outside int range are parsed as long and narrowed to the low 32 bits, so
                // "4294967297" gives 1. Text that is not a number throws NumberFormatException to
                // the caller.
                return (int)Long.valueOf(valueStr).longValue();
            }
        }
    }

    public static String getString(String key, String defaultValue)
    {
        String valueStr = queryValue(key);
        if (valueStr == null)
        {
            return defaultValue;
        }
        else
        {
            return valueStr;
        }
    }

    /**
     * Stores String.valueOf(value), so null is saved as the text "null" and later read back as
     * that string instead of the default. Replace-on-conflict with the unique key overwrites any
     * existing entry, and failures are ignored.
     */
    public static <T> void putValue(String key, T value)
    {
        try
        {
            if (!waitForDatabase()) return;

            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", String.valueOf(value));
            database.insertWithOnConflict("pref", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Returns null when the database is unavailable, the key is absent or the query fails, which
     * makes every getter fall back to its default.
     */
    public static String queryValue(String key)
    {
        String value = null;

        try
        {
            if (!waitForDatabase()) return null;

            String[] columns = {
                    "value"
            };

            String[] selectionArgs = {
                    key
            };

            Cursor cursor = database.query(
                    "pref",
                    columns,
                    "key = ?",
                    selectionArgs,
                    null, null, null
            );

            // The unique key allows at most one row; if several came back, the last would win.
            while (cursor.moveToNext())
            {
                try
                {
                    value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                }
                catch (Exception e) { }
            }

            cursor.close();
        }
        catch (Exception e) { }

        return value;
    }
}

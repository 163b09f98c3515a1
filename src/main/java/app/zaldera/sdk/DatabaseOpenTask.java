/*
 * Opens the shared preferences database on a background thread and publishes it in
 * PreferencesStore.database under dbLock, where waitForDatabase and the readers and writers poll
 * for it. Up to 40 attempts are made. A locked database waits 50 ms between tries, while any other
 * failure logs and gives up, leaving the store to run without preferences.
 */
package app.zaldera.sdk;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

/**
 * Runnable that opens the preferences database connection, retrying while the database is locked.
 */
public final class DatabaseOpenTask implements Runnable
{
    @Override
    public void run()
    {
        int iterations = 0;
        final int maxIterations = 40;

        // Each pass first returns if the connection is already published, so extra tasks queued by
        // repeated init calls do not open it again.
        while (iterations < maxIterations)
        {
            synchronized (PreferencesStore.dbLock)
            {
                if (PreferencesStore.database != null)
                {
                    return;
                }
                iterations++;
            }

            try
            {
                synchronized (PreferencesStore.lock)
                {
                    // Opening happens under the same monitor that init holds while creating
                    // helper.
                    SQLiteDatabase db = PreferencesStore.helper.getWritableDatabase();
                    if (db == null)
                    {
                        // odd error here
                        continue;
                    }
                    synchronized (PreferencesStore.dbLock)
                    {
                        PreferencesStore.database = db;
                    }
                }
            }
            catch (SQLiteDatabaseLockedException e) {
                // On the 40th locked attempt, after roughly 39 sleeps of 50 ms (about 2 s), it
                // stops retrying.
                if (iterations == maxIterations)
                {
                    if (PreferencesStore.logger.logger != null)
                    {
                        PreferencesStore.logger.logger.error("failed to open preferences database because it is still locked after max attempts to open. running without preferences");
                    }
                    return;
                }

                try
                {
                    Thread.sleep(50);
                } catch (Exception e1) {}

                continue;
            }
            catch (Exception e)
            {
                if (PreferencesStore.logger.logger != null)
                {
                    PreferencesStore.logger.logger.error("failed to open preferences database. running without preferences", e);
                }
                return;
            }

            // Reached only after a successful open.
            break;
        }
    }
}

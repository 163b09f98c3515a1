/*
 * Gathers the app's data directory into a zip and shares it. shareLogs and
 * generateAndSendLogsAsync queue a LogGenerationTask on the shared executor, which calls
 * generateLogZip, then sendLogEmail, then notifyLogGenerationDone. generateLogZip first prunes old
 * javalog files and writes a fresh crash-buffer logcat dump (crashes.txt) and a device summary
 * (OS.txt) into the data directory. It then zips that directory into the logs directory. The
 * activity travels only through a WeakReference, and each step re-reads it and skips its work once
 * it is gone. The higher-level methods log failures instead of rethrowing them.
 */
package app.zaldera.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogFiles {
    /**
     * Also used by LogGenerationTask for its own error logging.
     */
    public static final AppLogger log = new AppLogger(LogFiles.class);

    public static void shareLogs(final Activity activity) {
        // Uses the fixed zip name Logs.zip; the recipient, subject and body arguments are empty
        // strings.
        generateAndSendLogsAsync(activity, "Logs.zip", "", "", "");
    }

    /**
     * Keeps the five most recently modified regular files in the data directory whose names start
     * with javalog and deletes the rest. Subdirectories and other names are never touched. Any
     * exception is logged.
     */
    public static void cleanupOldJavalogs(Context context) {
        String path = getDataPath(context);
        try {
            List<File> files = new ArrayList<>();

            // listFiles returns null when the path is not a readable directory, which leaves the
            // list empty and deletes nothing.
            File[] fl = new File(path).listFiles();
            if (fl != null) {
                for (int i = 0; i < fl.length; i++) {
                    // Add only files to the list...
                    if (fl[i].isFile()) {
                        if (fl[i].getName().startsWith("javalog")) {
                            files.add(fl[i]);
                        }
                    }
                }
            }

            /* Sort by date oldest first */
            Collections.sort(files, new FileAgeComparator());

            // select files to preserve
            while (files.size() > 5) {
                // After the sort the oldest file sits at index 0. Example: 8 javalog files means
                // the 3 oldest are deleted and 5 are kept.
                File file = files.remove(0);

                try {
                    log.logDebug("deleting " + file.getName());
                    file.delete();
                } catch (Exception eFile) {
                    // The file is already off the list, so the loop moves on to the next oldest
                    // after logging.
                    if (log.logger != null) {
                        log.logger.error("cleanupOldJavalog failed to delete", eFile);
                    }
                }
            }
        } catch (Exception e) {
            if (log.logger != null) {
                log.logger.error("cleanupOldJavalog failed", e);
            }
        }
    }

    /**
     * Recursively writes every regular file under dir as a zip entry, named by its path with the
     * first omitAbsTrim characters cut. Callers pass the root's path length plus one so the names
     * come out relative. Example: root /data/files/x (13 chars) with trim 14 turns
     * /data/files/x/a/b.txt into a/b.txt. Empty directories add no entry.
     */
    public static void addFilesToZip(ZipOutputStream zip, File dir, int omitAbsTrim) throws IOException {
        File[] files = dir.listFiles();
        // Null when dir cannot be listed; nothing is added for it.
        if(files == null) {
            return;
        }
        for (File file : files) {
            if (!file.isDirectory()) {
                // The file is copied in chunks of at most 2048 bytes.
                byte[] buffer = new byte[2048];
                String entry = file.getPath();
                String entryCut = entry.substring(omitAbsTrim);

                FileInputStream fi = new FileInputStream(entry);
                BufferedInputStream origin = new BufferedInputStream(fi, buffer.length);

                try {
                    // name the file inside the zip
                    ZipEntry zipEntry = new ZipEntry(entryCut);
                    zip.putNextEntry(zipEntry);

                    int count;
                    while ((count = origin.read(buffer, 0, buffer.length)) != -1) {
                        zip.write(buffer, 0, count);
                    }
                } finally {
                    // Closing the buffered stream also closes fi, even if writing the entry threw.
                    origin.close();
                }
            } else {
                // Recurses with the same trim, so nested entries keep their subfolder prefix.
                addFilesToZip(zip, file, omitAbsTrim);
            }
        }
    }

    public static String getLogsPath(Context context) {
        // Zips are written to this folder and read back from it by sendLogEmail. The subfolder
        // name comes from a string resource.
        return context.getFilesDir().getAbsolutePath() + "/" + context.getString(AppResourceIds.zaldera_logs_path);
    }

    public static String getDataPath(Context context) {
        // Both the folder that gets zipped and the folder cleanupOldJavalogs prunes.
        return context.getFilesDir().getAbsolutePath() + "/" + context.getString(AppResourceIds.zaldera_data_path);
    }

    /**
     * Shares an already generated zip from the logs directory through a chooser. The intent
     * carries an email type, the given address, subject and text, and the file as a stream. Any
     * failure, including a missing provider, is logged instead of thrown.
     */
    public static void sendLogEmail(Activity activity, String logname, String address, String subject, String message) {
        try {
            String path = getLogsPath(activity);
            File requestFile = new File(path, logname);

            // The authority is the app's package name plus a fixed suffix. A FileProvider with
            // that authority, covering the logs path, must be declared or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".com.zaldera.speedifysdk.logfileprovider", requestFile);
            ComponentName cn = activity.getComponentName();
            ShareCompat.IntentBuilder shareBuilder = new ShareCompat.IntentBuilder(activity);

            final String chooserTitle = activity.getString(AppResourceIds.ZALDERA_SHARE_CHOOSER_TITLE);

            // The message/rfc822 type limits the chooser to apps that handle email.
            shareBuilder.setType("message/rfc822");

            shareBuilder.addEmailTo(address);

            shareBuilder.setSubject(subject);
            shareBuilder.setText(message);

            shareBuilder.setChooserTitle(chooserTitle);

// finalize share
            shareBuilder.setStream(uri);
            shareBuilder.startChooser();
        } catch (Exception e) {
            if (log.logger != null) {
                log.logger.error("could not send log file", e);
            }
        }
    }

    /**
     * Returns at once and does the work on the shared executor. Only a weak reference to the
     * activity is handed on, so the pending task does not keep it alive.
     */
    public static void generateAndSendLogsAsync(final Activity activity, final String logName, final String recipient, final String subject, final String body) {
        final WeakReference contextRef = new WeakReference<>(activity);

        ExecutorHolder.executor.execute(new LogGenerationTask(contextRef, logName, recipient, subject, body));
    }

    /**
     * Writes logName into the logs directory, appending .zip when it is missing (e.g. debug
     * becomes debug.zip), from the data directory's contents. Returns true only when the zip was
     * fully written and closed. A collected context or any zip error gives false.
     */
    public static boolean generateLogZip(WeakReference contextRef, String logName) {
        String zipName = logName;
        if (!zipName.endsWith(".zip")) {
            zipName = zipName + ".zip";
        }

        Context context = (Context) contextRef.get();

        if (context != null) {
            // Pruning runs first, so the zip carries at most five javalog files.
            cleanupOldJavalogs(context);

            String source = getDataPath(context);
            String path = getLogsPath(context);
            File target = new File(path, zipName);

            // Creates the logs folder, and also an empty directory at the zip's own path, which
            // the existence check below removes.
            target.mkdirs();

            log.logDebug("creating logs from " + source + " to " + target.getAbsolutePath());

            // A previous crashes.txt is removed so the dump below starts fresh.
            File f = new File(source + "/crashes.txt");
            try {
                if (f.exists())
                    f.delete();
            } catch (Exception e) {
                if (log.logger != null) {
                    log.logger.error("could not delete old logcat file", e);
                }
            }

            List<String> commandList = new ArrayList<>();

            // Builds logcat -d (dump and exit) on the crash buffer in time format, with -f writing
            // into crashes.txt in the data directory so the dump lands in the zip.
            commandList.add("logcat");
            commandList.add("-d");
            commandList.add("-b");
            commandList.add("crash");
            commandList.add("-v");
            commandList.add("time");

            commandList.add("-f");
            commandList.add(source + "/" + "crashes.txt");
            try {
                Process process = Runtime.getRuntime().exec(commandList.toArray(new String[0]));
                try {
                    // Waits for logcat to finish before anything is zipped. The finally block ends
                    // the process even if waiting is interrupted.
                    process.waitFor();
                } finally {
                    if (process != null)
                        process.destroy();
                }
            } catch (Exception e) {
                // A failure here only loses the crash dump; OS.txt and zipping still proceed.
                if (log.logger != null) {
                    log.logger.error("copyLogcatCrashes failed", e);
                }
            }

            // create OS file
            try {
                f = new File(source + "/OS.txt");
                try {
                    if (f.exists())
                        f.delete();
                } catch (Exception e) {
                    if (log.logger != null) {
                        log.logger.error("could not delete old OS file", e);
                    }
                }


                // OS.txt gets five lines: OS name, primary ABI, release, product and SDK level.
                StringBuilder sb = new StringBuilder();

                sb.append("OS : Android\n");

                // SUPPORTED_ABIS is ordered by preference, so index 0 is the preferred ABI.
                sb.append("Arch : " + Build.SUPPORTED_ABIS[0] + "\n");

                sb.append("Version : " + Build.VERSION.RELEASE + "\n");
                sb.append("Device : " + Build.PRODUCT + "\n");
                sb.append("SDK : " + Build.VERSION.SDK_INT + "\n");


                FileOutputStream outputStream = new FileOutputStream(f);
                try {
                    // getBytes uses the platform default charset.
                    outputStream.write(sb.toString().getBytes());
                } finally {
                    outputStream.close();
                }
            } catch (Exception e) {
                if (log.logger != null) {
                    log.logger.error("createOsFile failed", e);
                }
            }

            String destination = target.getAbsolutePath();
            final File sourceLocation = new File(source);

            try {
                f = new File(destination);
                // The mkdirs call above leaves a directory at this path, and FileOutputStream
                // cannot open a directory, so this delete has to come before the zip stream is
                // opened.
                if (f.exists()) {
                    if (log.logger != null) {
                        log.logger.debug("deleting already present log zip");
                    }

                    f.delete();
                }
            } catch (Exception e) {
                if (log.logger != null) {
                    log.logger.error("could not delete old log file", e);
                }
            }

            try {
                // Try-with-resources closes the zip, buffer and file streams in reverse order,
                // which finishes the zip. An error during those closes still reaches the catch
                // below and turns the result into false, even after return true.
                try (
                        FileOutputStream dest = new FileOutputStream(destination);
                        BufferedOutputStream buffOut = new BufferedOutputStream(dest);
                        ZipOutputStream zipOut = new ZipOutputStream(buffOut)
                ) {
                    // The data path is zipped as a directory tree. If it is a plain file, the else
                    // branch stores that single file under its last path segment instead.
                    if (sourceLocation.isDirectory()) {
                        addFilesToZip(zipOut, sourceLocation, sourceLocation.getAbsolutePath().length() + 1);
                    } else {
                        byte[] buffer = new byte[2048];
                        FileInputStream fi = new FileInputStream(source);

                        try (BufferedInputStream origin = new BufferedInputStream(fi, buffer.length)) {
                            // name the file inside the zip
                            ZipEntry zipEntry = null;
                            String[] splits = source.split("/");
                            // Example: source /a/b/c becomes the single entry c.
                            zipEntry = new ZipEntry(splits[splits.length - 1]);
                            zipOut.putNextEntry(zipEntry);

                            int count;
                            while ((count = origin.read(buffer, 0, buffer.length)) != -1) {
                                zipOut.write(buffer, 0, count);
                            }
                        }
                    }
                    return true;
                }
            } catch (Exception ex) {
                if (log.logger != null) {
                    log.logger.error("could not zip log file", ex);
                }
            }
        }

        // Reached when the context was collected or zipping threw.
        return false;
    }

    /**
     * Calls onLogGenerationFinished only when the referent is still alive and implements
     * LogCallback; other contexts get no notice. The callback runs on the calling thread, and an
     * exception from it is logged.
     */
    public static void notifyLogGenerationDone(WeakReference contextRef, boolean success) {
        try {
            Context context = (Context) contextRef.get();

            if (context != null && context instanceof LogCallback) {
                ((LogCallback) context).onLogGenerationFinished(success);
            }
        } catch (Exception ex1) {
            if (log.logger != null) {
                log.logger.error("failed to notify of log generation completion", ex1);
            }
        }
    }


    /**
     * Implemented by the activity passed in, to learn whether the zip was generated.
     */
    public interface LogCallback {
        void onLogGenerationFinished(boolean success);
    }
}

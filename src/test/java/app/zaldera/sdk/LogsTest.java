/*
 * Tests log handling on files written into the app's data directory with set ages.
 * HeadlessLogGenerator zips the directory and shares it by content URI, an SDK start trims javalog
 * files to the newest five, and LogFiles.cleanupOldJavalogs deletes only the oldest javalog files
 * and leaves other files and folders alone.
 */
package app.zaldera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.zaldera.speedifysdk.HeadlessLogGenerator;
import com.zaldera.speedifysdk.NativeCalls;
import com.zentevik.edgewise.R;

import host.HostedApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

public class LogsTest extends HostedApp {
    static final long HOUR = 3600000L;

    /**
     * The folder under filesDir named by the zaldera_data_path string, created if missing.
     */
    File dataDir() {
        File dir = new File(host.app.getFilesDir(), host.app.getString(R.string.zaldera_data_path));
        dir.mkdirs();
        return dir;
    }

    /**
     * Each file's content is its own name, so zip entries can be checked against their names. Its
     * modification time is set age milliseconds in the past.
     */
    File write(File dir, String name, long age) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), name.getBytes());
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    @Test
    public void feedbackZipsTheDataDirAndSharesItThroughTheLogProvider() throws Exception {
        File data = dataDir();
        write(data, "javalog.0", 0);
        write(data, "daemon/engine.log", 0);
        // Started through the host so the activity's lifecycle runs and its chooser lands in
        // external.
        host.startActivity(new Intent(host.app, HeadlessLogGenerator.class));
        // the engine is up before the test ends, so teardown stops it
        assertTrue(host.await(() -> !host.external.isEmpty() && host.find(HeadlessLogGenerator.class) == null && !NativeCalls.daemonStopped(), 20000));

        // The chooser is the last external intent, and it wraps the ACTION_SEND as EXTRA_INTENT.
        Intent chooser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("message/rfc822", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.zentevik.edgewise.com.zaldera.speedifysdk.logfileprovider/logs/Logs.zip", stream.toString());

        Map<String, String> entries = new HashMap<>();
        // Reads the zip back through the content resolver, so the provider's mapping from the URI
        // to the file is exercised.
        try (ZipInputStream zip = new ZipInputStream(host.app.getContentResolver().openInputStream(stream))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                zip.transferTo(out);
                entries.put(entry.getName(), out.toString());
            }
        }
        assertEquals("javalog.0", entries.get("javalog.0"));
        assertEquals("daemon/engine.log", entries.get("daemon/engine.log"));
        // Besides the data files, the zip holds an OS.txt that begins with the OS line.
        assertTrue(entries.get("OS.txt").startsWith("OS : Android\n"));
    }

    @Test
    public void sdkStartKeepsTheFiveNewestJavalogs() throws Exception {
        host.shutdown();
        File data = dataDir();
        // Ages in hours by index. The two oldest are javalog.1 at 7 h and javalog.5 at 6 h, so
        // those two go and indices 0, 2, 3, 4 and 6 stay.
        int[] ageHours = {3, 7, 1, 5, 2, 6, 4};
        for (int i = 0; i < ageHours.length; i++) {
            write(data, "javalog." + i, ageHours[i] * HOUR);
        }
        // a new process: its Application starts the SDK again
        host.app.onCreate();
        assertTrue(host.await(() -> !new File(data, "javalog.1").exists() && !new File(data, "javalog.5").exists() && !NativeCalls.daemonStopped(), 10000));
        for (int i : new int[] {0, 2, 3, 4, 6}) {
            assertTrue(new File(data, "javalog." + i).exists());
        }
    }

    @Test
    public void cleanupCountsOnlyJavalogFilesOldestFirst() throws Exception {
        File data = dataDir();
        // Six files aged 1 to 6 hours, so javalog.5 is the oldest at 6 h.
        for (int i = 0; i < 6; i++) {
            write(data, "javalog." + i, (i + 1) * HOUR);
        }
        File crashes = write(data, "crashes.txt", 100 * HOUR);
        File folder = new File(data, "javalogs");
        folder.mkdir();
        folder.setLastModified(System.currentTimeMillis() - 100 * HOUR);
        // Removes only javalog.5, leaving five. crashes.txt and the javalogs folder are older
        // still but are not counted.
        LogFiles.cleanupOldJavalogs(host.app);
        assertTrue(!new File(data, "javalog.5").exists() && new File(data, "javalog.4").exists());
        assertTrue(crashes.exists() && folder.exists());
        // Running again with exactly five files deletes nothing.
        LogFiles.cleanupOldJavalogs(host.app);
        assertEquals(5, data.list((dir, name) -> name.startsWith("javalog.")).length);

        FileAgeComparator byAge = new FileAgeComparator();
        // A missing file has modification time 0, so it sorts first. The comparator orders older
        // files first, and javalog.0 at 1 h is newer than crashes.txt at 100 h.
        assertTrue(byAge.compare(new File(data, "missing"), crashes) < 0);
        assertTrue(byAge.compare(new File(data, "javalog.0"), crashes) > 0);
        assertEquals(0, byAge.compare(crashes, crashes));
    }
}

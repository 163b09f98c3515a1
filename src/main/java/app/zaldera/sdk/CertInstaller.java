/*
 * Keeps a certificate bundled in the app's assets copied into the app's files directory. A
 * checksum stored in preferences under "cert_checksum" decides when a fresh copy is needed.
 * installCertAsync hands a CertInstallTask to the shared executor, and that task calls
 * needsCertInstall and then installCert only when the check returns true. needsCertInstall
 * compares the stored checksum with the checksum asset. installCert writes the certificate file
 * and only then records the checksum asset's contents, so the stored value changes only after the
 * copy loop has finished.
 */
package app.zaldera.sdk;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;

public class CertInstaller {
    public static final AppLogger log = new AppLogger(CertInstaller.class);
    /**
     * Returns at once because the check and copy run later on ExecutorHolder.executor. Callers
     * must not assume the file exists when this returns.
     */
    public static void installCertAsync(Context ctx)
    {
        CertInstallTask task = new CertInstallTask(ctx);
        ExecutorHolder.executor.execute(task);
    }

    /**
     * Returns false only when a stored checksum exists and equals the bundled one. A missing
     * setting, a mismatch, or any exception while reading the asset all give true, so installation
     * is attempted.
     */
    public static boolean needsCertInstall(Context c)
    {
        try {
            // check to see if the cert is installed and latest
            String installedCertMd5 = PreferencesStore.getString("cert_checksum","");
            if(!"".equals(installedCertMd5)) {
                // read in the bundled md5, check to see if the hashes are the same
                InputStream md5In = c.getAssets().open(c.getString(AppResourceIds.cert_checksum_path));
                BufferedReader in = new BufferedReader(new InputStreamReader(md5In));
                String line;

                // Lines are trimmed and joined with no separator, the same way installCert builds
                // the value it stores, so a trailing newline in the asset does not cause a false
                // mismatch.
                StringBuilder buff = new StringBuilder();
                while ((line = in.readLine()) != null) {
                    buff.append(line.trim());
                }
                in.close();
                String bundledMd5Cert = buff.toString();
                log.logDebug("comparing cert checksum installed(" + installedCertMd5 + ") to bundled(" + bundledMd5Cert + ")");
                if(!installedCertMd5.equals(bundledMd5Cert)) {
                    Logger logger = log.logger;
                    if(logger != null)
                        logger.debug("cert hashes are different");
                    return true;
                }
                else {
                    Logger logger = log.logger;
                    if(logger != null)
                        logger.debug("cert hashes are same");
                    return false;
                }

            }
            else {
                Logger logger = log.logger;
                if(logger != null)
                    logger.debug("no cert md5 setting");
            }

        } catch(Exception e) {
            // Errors fall through to the final return true, so a failure to read the bundled
            // checksum leads to a reinstall rather than skipping it.
            log.logDebug("needsCert: " + e.getMessage());
        }
        return true;

    }

    /**
     * Each stage is caught and logged separately, so this never throws. The completion message is
     * logged even when the copy or checksum step failed.
     */
    public static void installCert(Context c) {

        try
        {
            String loc = c.getFilesDir().getAbsolutePath();
            AssetManager assetManager = c.getAssets();

            try (InputStream in = assetManager.open(c.getString(AppResourceIds.cert_path)))
            {
                // The destination is the asset path appended to the files directory. If that path
                // contains subfolders they must already exist, otherwise opening the output fails
                // and is logged as an output-stream error.
                try (FileOutputStream out = new FileOutputStream(new File(loc + "/" + c.getString(AppResourceIds.cert_path))))
                {
                    // copy the bundled cert into the app's files directory
                    byte[] buffer = new byte[4096];
                    int read;

                    // Copies in 4096-byte chunks until read returns -1. Each write uses only the
                    // bytes actually read, so a short final chunk is not padded.
                    while((read = in.read(buffer)) != -1)
                        out.write(buffer, 0, read);
                    in.close();
                    out.close();

                    // The checksum is read from the bundled asset, not computed from the written
                    // file, so the stored value matches exactly what needsCertInstall will later
                    // compare against.
                    try (BufferedReader certMd5In =
                                 new BufferedReader(
                                         new InputStreamReader(assetManager.open(c.getString(AppResourceIds.cert_checksum_path))))) {
                        String line;

                        StringBuilder buff = new StringBuilder();
                        while ((line = certMd5In.readLine()) != null) {
                            buff.append(line.trim());
                        }
                        String md5Cert = buff.toString();
                        log.logDebug("installed cert file with md5 of " + md5Cert);
                        // Reached only after the copy loop finished, because an exception while
                        // copying skips this block. If storing fails, the old or empty setting
                        // remains and the next check reinstalls.
                        PreferencesStore.putValue("cert_checksum", md5Cert);

                    } catch (Exception e) {
                        log.logDebug("setting installed cert md5: " + e.getMessage());
                    }
                }
                catch(Exception e2)
                {
                    log.logDebug("Failed opening output stream: " + e2.getMessage());
                }
            }
            catch(Exception e)
            {
                log.logDebug("Cert Exception: " + e.getMessage());
            }
        }
        catch(Exception e)
        {
            Logger logger = log.logger;
            if(logger != null)
                logger.error("error installing cert", e);

        }
        Logger logger = log.logger;
        if(logger != null)
            logger.debug("Cert Install Complete...");
    }
}

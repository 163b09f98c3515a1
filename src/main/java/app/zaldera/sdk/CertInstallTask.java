/*
 * Runs the certificate check and install off the caller's thread. It calls
 * CertInstaller.installCert only when needsCertInstall reports true, and logs any exception
 * instead of passing it on.
 */
package app.zaldera.sdk;

import android.content.Context;

import org.slf4j.Logger;

public final class CertInstallTask implements Runnable {
    public final Context context;

    public CertInstallTask(Context context)
    {
        this.context=context;
    }

    @Override public void run() {
        try {
            if(CertInstaller.needsCertInstall(this.context))
                CertInstaller.installCert(this.context);
        } catch(Exception e) {
            Logger logger = CertInstaller.log.logger;
            if(logger != null)
                logger.error("failed to install cert", e);

        }
    }
}

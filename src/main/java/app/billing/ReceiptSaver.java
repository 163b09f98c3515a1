/*
 * Run by PurchaseManager on a shared executor. It saves an unacknowledged purchase's JSON receipt
 * to store_receipt.txt under the app's data directory, then forwards the same receipt through
 * PurchaseManager whether or not the write succeeded.
 */
package app.billing;

import com.zentevik.edgewise.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;

import com.android.billingclient.api.Purchase;

public class ReceiptSaver implements Runnable {
    public final PurchaseManager manager;
    public final Purchase purchase;

    public ReceiptSaver(PurchaseManager manager, Purchase purchase) {
        this.manager = manager;
        this.purchase = purchase;
    }

    @Override
    public void run() {
        String receipt = this.purchase.getOriginalJson();
        // The folder is named by a string resource under getFilesDir; if it does not exist, the
        // stream constructor throws and the write is skipped.
        String dataPath = manager.getContext().getFilesDir().getAbsolutePath() + "/" + manager.getContext().getString(R.string.zaldera_data_path);
        File fname = new File(dataPath, "store_receipt.txt");
        try {
            // Overwrites any earlier receipt; an IOException is logged only at debug level and
            // does not stop forwarding.
            FileOutputStream fos = new FileOutputStream(fname);
            fos.write(receipt.getBytes());
            fos.close();
        } catch (IOException e)
        {
            Logger logger = PurchaseManager.LOG.logger;
            if (logger != null) {
                logger.debug("Could not save receipt to storage", e);
            }
        }

        PurchaseManager.forwardReceipt(manager, receipt);
    }
}

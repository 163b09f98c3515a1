/*
 * An Activity with no view of its own that starts log sharing when it is created. It finishes
 * itself once LogFiles reports that generation is done, whether or not it succeeded.
 */
package com.zaldera.speedifysdk;

import android.app.Activity;
import android.os.Bundle;

import app.zaldera.sdk.AppLogger;
import app.zaldera.sdk.LogFiles;

public class HeadlessLogGenerator extends Activity implements LogFiles.LogCallback {

    private static final AppLogger LOG = new AppLogger(HeadlessLogGenerator.class);

    @Override
    public void onLogGenerationFinished(boolean bSuccess) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogFiles.shareLogs(this);
    }
}

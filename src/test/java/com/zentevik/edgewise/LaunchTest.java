/*
 * Tests launch and first-run screens. A launch starts the daemon with its foreground notification,
 * installs the CA certificate from assets and reaches the engine. The consent screen links to the
 * privacy policy in the app's language, and the intro stores shown_intro so later launches go
 * straight to the main screen. Cert install is skipped while the stored checksum matches. Back
 * presses and double taps on the consent and intro screens are checked with a shared helper.
 */
package com.zentevik.edgewise;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.zaldera.sdk.CertInstallTask;
import app.zaldera.sdk.ConnectionState;
import app.zaldera.sdk.PreferencesStore;

import com.zaldera.speedifysdk.DaemonService;

import host.HostedApp;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends HostedApp {

    @Test
    public void launchStartsTheSdkDaemonCertAndEngineConnection() throws Exception {
        host.launch();
        // Up to 20 s for the engine to report LOGGED_OUT on a fresh launch. The client must use
        // port 5678.
        assertTrue("engine reports", host.await(() -> VPN.status == ConnectionState.LOGGED_OUT, 20000));
        assertEquals(5678, VPN.zalderaClient.port);
        Notification n = shadowOf(host.services.get(DaemonService.class).get()).getLastForegroundNotification();
        assertEquals("EdgeWise", n.extras.getString(Notification.EXTRA_TITLE));
        File cert = new File(host.app.getFilesDir(), "zaldera_ca.crt");
        assertTrue(host.await(cert::exists, 5000));
        // The installed certificate must match the asset byte for byte.
        try (InputStream in = host.app.getAssets().open("zaldera_ca.crt")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(cert.toPath()));
        }
    }

    @Test
    public void consentLinkOpensPolicyAndAgreeOpensIntro() {
        host.launch();
        GDPRActivity gdpr = (GDPRActivity) host.top();
        TextView block = gdpr.findViewById(R.id.privacy_policy_block);
        assertTrue(block.getText().toString().startsWith("Before you connect, please check our privacy policy."));
        Layout layout = block.getLayout();
        // Three characters into "privacy policy" lands inside the link. x adds the padding to the
        // character's horizontal position, and y is the middle of its line.
        int offset = block.getText().toString().indexOf("privacy policy") + 3;
        int line = layout.getLineForOffset(offset);
        float x = block.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
        float y = block.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the same point make a tap, which the link span receives.
        block.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        block.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.settle();
        // Exactly one intent leaves the app: a VIEW of the policy URL.
        assertEquals(1, host.external.size());
        Intent open = host.external.get(0);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://www.edgewise.example/privacy", open.getDataString());

        host.tap(gdpr, R.id.agree_button);
        assertTrue(host.top() instanceof IntroActivity);
    }

    @Test
    public void introNextStoresShownIntroAndLaterLaunchesSkipConsent() {
        host.launch();
        host.tap(host.top(), R.id.agree_button);
        // Agree alone does not store shown_intro; only the intro's next does.
        assertFalse(PreferencesStore.getBoolean("shown_intro", false));
        host.tap(host.top(), R.id.next);
        assertTrue(PreferencesStore.getBoolean("shown_intro", false));
        assertTrue(host.top() instanceof MainActivity);
        // Back on the main screen finishes it and empties the stack. The next launch then opens
        // the main screen alone.
        host.top().onBackPressed();
        host.settle();
        assertNull(host.top());
        host.launch();
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(1, host.stack.size());
    }

    @Test
    public void certIsInstalledOnlyWhenItsChecksumIsMissingOrChanged() throws Exception {
        // The checksum shipped in assets. Startup stores it as cert_checksum and writes the
        // certificate.
        String md5 = new String(host.app.getAssets().open("zaldera_ca.crt.md5").readAllBytes()).trim();
        File cert = new File(host.app.getFilesDir(), "zaldera_ca.crt");
        assertTrue(host.await(() -> md5.equals(PreferencesStore.getString("cert_checksum", "")) && cert.exists(), 5000));
        // While the stored checksum matches, the task does not rewrite the deleted file. A changed
        // checksum makes it reinstall and store the asset's checksum again.
        cert.delete();
        new CertInstallTask(host.app).run();
        assertFalse(cert.exists());
        PreferencesStore.putValue("cert_checksum", "0123");
        new CertInstallTask(host.app).run();
        assertTrue(cert.exists());
        assertEquals(md5, PreferencesStore.getString("cert_checksum", ""));
    }

    @Test
    public void spanishConsentLinksItsOwnPolicyWords() {
        RuntimeEnvironment.setQualifiers("es");
        host.launch();
        Spanned text = (Spanned) ((TextView) host.top().findViewById(R.id.privacy_policy_block)).getText();
        // The first ClickableSpan in the Spanish text must cover exactly the Spanish policy words.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("política de privacidad", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
    }

    /** Back leaves the screen in place, and a double tap on its button opens one screen above it. */
    private Activity ignoresBackAndRepeatedTaps(Activity screen, int button) {
        screen.onBackPressed();
        host.settle();
        assertSame(screen, host.top());
        View tapped = screen.findViewById(button);
        // Both clicks come before any settle, so the second arrives while the first navigation is
        // still pending.
        tapped.performClick();
        tapped.performClick();
        host.settle();
        assertSame(screen, host.stack.get(host.stack.size() - 2).get());
        return host.top();
    }

    @Test
    public void consentAndIntroIgnoreBackAndRepeatedTaps() {
        // Chains the helper from consent to intro and from intro to main, each step returning the
        // new top screen.
        Activity gdpr = host.launch();
        assertTrue(gdpr instanceof GDPRActivity);
        Activity intro = ignoresBackAndRepeatedTaps(gdpr, R.id.agree_button);
        assertTrue(intro instanceof IntroActivity);
        assertTrue(ignoresBackAndRepeatedTaps(intro, R.id.next) instanceof MainActivity);
    }
}

package host;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.zaldera.sdk.ConnectionState;

import com.zentevik.edgewise.GDPRActivity;
import com.zentevik.edgewise.IntroActivity;
import com.zentevik.edgewise.MainActivity;
import com.zentevik.edgewise.R;
import com.zentevik.edgewise.VPN;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric: a first launch as a new user makes it, through consent, intro
 * and the main screen until the account is logged in. Each screen's texts are printed and its
 * picture written to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        try {
            host.launch();
            show(host.find(GDPRActivity.class), "1-consent");
            host.tap(host.top(), R.id.agree_button);
            show(host.find(IntroActivity.class), "2-intro");
            host.tap(host.top(), R.id.next);
            assertTrue("the account logs in", host.await(() -> VPN.status == ConnectionState.LOGGED_IN
                    && host.top() instanceof MainActivity && ((MainActivity) host.top()).connectButton.isShown(), 30000));
            host.settle();
            show(host.top(), "3-main");
        } finally {
            host.shutdown();
        }
    }

    private static void show(Activity screen, String name) throws Exception {
        System.out.println("== " + name + " (" + screen.getClass().getSimpleName() + ") " + Host.snapshot(screen, name));
        System.out.println(Host.texts(screen));
    }
}

package com.zentevik.edgewise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    public final Host host = new Host();

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void launcherOpensMainScreenWithConsentOnTop() {
        host.launch();
        MainActivity main = host.find(MainActivity.class);
        assertNotNull(main);
        assertNotNull(main.connectButton);
        assertNotNull(main.statusText);
        assertNotNull(main.timeLeftText);
        assertTrue(host.top() instanceof GDPRActivity);
        System.out.println(Host.texts(host.top()));
    }
}

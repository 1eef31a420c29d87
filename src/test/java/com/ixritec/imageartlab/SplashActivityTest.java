/*
 * Tests that the launcher, with or without its config server, stores an ApiVersion and then opens
 * the menu, ActSelectionMain. The tests start the local ConfigServer themselves and poll the main
 * looper while the launcher's request is answered or fails. The stored ApiVersion is read back
 * through PreferencesUtility once the menu has started.
 */
package com.ixritec.imageartlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ixritec.imageartlab.apidemo.ConfigServer;
import com.ixritec.imageartlab.models.ApiVersion;
import com.ixritec.imageartlab.utilities.PreferencesUtility;
import com.sun.net.httpserver.HttpServer;

import java.net.BindException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Starts the launcher, waits until it opens the next screen, checks that it is the menu and that the menu starts. */
    private ApiVersion launchAndReachMenu() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        // Polls up to 200 times at 50 ms, about 10 s, because the next screen is opened only once
        // the launcher's request has ended.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("the launcher opened no screen", next);
        assertEquals(ActSelectionMain.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Starts the menu with the intent the launcher sent, so that the menu is proven to open
        // with it.
        assertNotNull(Robolectric.buildActivity(ActSelectionMain.class, next).setup().get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the menu's ad load, when the flag is on
        // Whatever the launcher stored is read back once the menu has started.
        return PreferencesUtility.getInstance(RuntimeEnvironment.getApplication()).getApiVersion();
    }

    @Test
    public void storesTheServedApiVersionAndOpensTheMenu() throws Exception {
        HttpServer server = null;
        // Tries 0 to 20 before giving up, sleeping 500 ms after each BindException, so the test
        // waits about 10 s for the port.
        for (int tries = 0; server == null; tries++) { // another build on this machine may hold the port a moment
            try {
                server = ConfigServer.start(ConfigServer.PORT, ConfigServer.JSON);
            } catch (BindException e) {
                if (tries == 20) throw e;
                Thread.sleep(500);
            }
        }
        try {
            ApiVersion stored = launchAndReachMenu();
            // The stored values are the ones in ConfigServer.JSON, as served.
            assertEquals("1.0", stored.getAppVersion());
            assertTrue(stored.getMenuscreen_ads());
        } finally {
            // Stopped in finally so the port is free for the next test even when an assertion
            // fails.
            server.stop(0);
        }
    }

    @Test
    public void withoutServerStoresAnEmptyApiVersionAndOpensTheMenu() throws Exception {
        // Back before the answer: when it comes, no menu opens
        SplashActivity left = Robolectric.buildActivity(SplashActivity.class).create().get();
        // Back is pressed before any looper idle, so the request can only end after the launcher
        // was left.
        left.getOnBackPressedDispatcher().onBackPressed();
        // About 2 s for the request to end.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(left).getNextStartedActivity());
        ApiVersion stored = launchAndReachMenu();
        // Without an answer from the server, the stored ApiVersion has no app version, and
        // menu-screen ads are off.
        assertNull(stored.getAppVersion());
        assertFalse(stored.getMenuscreen_ads());
    }
}

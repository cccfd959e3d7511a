/*
 * Starts with Host.start(false), which leaves the device without Google Play services, and checks
 * that MainScreen logs the failed FCM token fetch under MAINSCREEN, keeps TOKEN_FCM empty and
 * sends no token, leaving the stored token map empty.
 */
package com.galvofen.couriers;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** A device without Google Play services: the FCM token can't be had. */
@RunWith(RobolectricTestRunner.class)
public class NoPlayServicesTest {
    @Before
    public void setUp() throws Exception {
        Host.start(false);
    }

    @Test
    public void failedFcmFetchIsLoggedAndSendsNothing() throws Exception {
        LiveUpdatesTest.openMain();
        Host.waitFor(() -> ShadowLog.getLogsForTag("MAINSCREEN").stream()
                .anyMatch(log -> log.msg.equals("Fetching FCM registration token failed")));
        // One more wait lets any send queued after the failure run before the test checks that
        // nothing arrived.
        Host.waitFor(() -> true);
        assertEquals("", MainScreen.TOKEN_FCM);
        assertEquals("{}", Host.op("op_fcm_tokens").getJSONObject("fcm_tokens").toString());
    }
}

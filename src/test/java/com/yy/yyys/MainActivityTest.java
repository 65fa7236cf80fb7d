/*
 * Builds a real MainActivity and checks that its Flutter engine answers one method on each of four
 * method channels. It also checks that an unregistered channel falls through to notImplemented.
 */
package com.yy.yyys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void engineRegistersTheFourPluginsSoTheirChannelsAnswer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();

        // Each method is called with null arguments; any reply that is neither an error nor
        // notImplemented counts as answered.
        assertAnswered(dart.invokeMethod("com.cmsapp/exoplayer", "getSupportedHdrTypes", null));
        assertAnswered(dart.invokeMethod("com.cmsapp/pip", "isSupported", null));
        assertAnswered(dart.invokeMethod("com.cmsapp/dlna", "isProxyRunning", null));
        assertAnswered(dart.invokeMethod("com.cmsapp/integrity", "checkIntegrity", null));
        assertTrue(dart.invokeMethod("com.cmsapp/unknown", "isSupported", null).notImplemented);
    }

    /**
     * done is asserted straight after invokeMethod with no looper idling, so the reply must arrive
     * synchronously. The ternary merges both failure kinds into one value, so a failure prints
     * "notImplemented" or the error code, while null means success.
     */
    private static void assertAnswered(DartExecutor.Reply reply) {
        assertTrue(reply.done);
        assertEquals("answer", null, reply.notImplemented ? "notImplemented" : reply.errorCode);
    }
}

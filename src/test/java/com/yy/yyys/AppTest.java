/*
 * Checks how App.onCreate picks and starts an ad SDK from the Flutter shared-preferences cache.
 * setUp clears both SDKs' calls lists and resets App.platform, so no state carries from one test
 * to the next. Each test then runs onCreate and compares the platform and the calls that were
 * recorded.
 */
package com.yy.yyys;

import static org.junit.Assert.assertEquals;

import com.yinli.sspad.sdk.YLAdSdk;
import com.youxiao.ssp.core.SSPSdk;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private App app;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        YLAdSdk.calls.clear();
        SSPSdk.calls.clear();
        // Starting from "none" shows that the value asserted afterwards was written by onCreate
        // itself.
        App.platform = "none";
    }

    @Test
    public void noCachedAppIdStartsNoSdk() {
        app.onCreate();
        // With nothing cached the platform still becomes "yinli", yet neither SDK receives a call.
        assertEquals("yinli", App.platform);
        assertEquals(List.of(), YLAdSdk.calls);
        assertEquals(List.of(), SSPSdk.calls);
    }

    @Test
    public void cachedAppIdStartsConfiguredSdk() {
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putString("flutter.ad_config_cache", "{\"appId\":\"yl-42\"}").commit();
        app.onCreate();
        // The cached appId reaches the yinli SDK as "yl-42", recorded together with false.
        assertEquals(List.of("yl-42 false"), YLAdSdk.calls);
        assertEquals(List.of(), SSPSdk.calls);
    }
}

/*
 * Drives the DLNA method channel end to end against local renderers from StandInRenderers. It
 * covers SSDP discovery, connect, cast, transport controls, progress events, m3u8 proxying and
 * disconnect. setUp points Wi-Fi at loopback, aims DlnaDiscovery at the renderers' SSDP address
 * with a short search window, and collects every dlna_events event in arrival order. Replies can
 * come after invokeMethod returns, so call() pumps the main looper until each reply is done.
 */
package com.yy.yyys.cast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.yy.yyys.MainActivity;
import com.yy.yyys.cast.standin.StandInRenderers;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.dart.DartExecutor.Reply;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DlnaPluginTest {
    private StandInRenderers tvs;
    private DartExecutor dart;
    private final List<Map<?, ?>> events = new ArrayList<>();

    /** Points the Wi-Fi address at loopback, as the proxy hands out that address. */
    static void loopbackWifi() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        // The shadow WifiManager returns this info from getConnectionInfo; ProxyServerTest calls
        // this method too, so both suites see the same address.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    @Before
    public void setUp() throws Exception {
        loopbackWifi();
        // Two renderers with the given names; the assertions expect them reported in this order,
        // with ids ending in -1 and -2.
        tvs = new StandInRenderers(0, 0, "客厅电视", "卧室电视");
        // These DlnaDiscovery fields are static, so they redirect every later search in the
        // process: searches go only to tvs, and each one ends after 500 ms.
        DlnaDiscovery.ssdpTarget = tvs.ssdpAddress();
        DlnaDiscovery.searchWindowMs = 500;
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        // Every event map is appended in arrival order; data() later filters by type and the tests
        // read the last element.
        dart.listen("com.cmsapp/dlna_events", null, e -> events.add((Map<?, ?>) e));
    }

    @After
    public void tearDown() {
        tvs.stop();
    }

    /**
     * Each pass advances the virtual looper by 50 ms and sleeps 5 ms of real time, so both
     * main-thread tasks and other threads make progress. It stops after 10 s of wall time, idles
     * once more and then asserts, so a timeout fails the test instead of hanging.
     */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        shadowOf(getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    private Reply call(String method, Object args) throws InterruptedException {
        Reply reply = dart.invokeMethod("com.cmsapp/dlna", method, args);
        runUntil(() -> reply.done);
        return reply;
    }

    /**
     * Returns the data field of every event with the given type, oldest first; a type that never
     * occurred gives an empty list.
     */
    private List<Object> data(String type) {
        List<Object> found = new ArrayList<>();
        for (Map<?, ?> e : events) {
            if (e.get("type").equals(type)) {
                found.add(e.get("data"));
            }
        }
        return found;
    }

    @Test
    public void discoveryReportsEachRendererOnceThenCompletes() throws Exception {
        // call() has already waited for the reply, so the deviceFound events can be read at once.
        assertTrue(call("startDiscovery", null).done);
        List<Object> found = data("deviceFound");
        assertEquals(2, found.size());
        int port = tvs.getListeningPort();
        assertEquals(Map.of("id", "uuid:stand-in-renderer-1", "name", "客厅电视",
                "location", "http://127.0.0.1:" + port + "/r1/description.xml",
                "controlUrl", "http://127.0.0.1:" + port + "/r1/control"), found.get(0));
        assertEquals("卧室电视", ((Map<?, ?>) found.get(1)).get("name"));
        // discoveryComplete comes last and carries the same device maps that were reported one by
        // one.
        assertEquals("discoveryComplete", events.get(events.size() - 1).get("type"));
        assertEquals(Map.of("devices", found), data("discoveryComplete").get(0));
    }

    @Test
    public void castControlsTheRendererUntilDisconnect() throws Exception {
        // The query string and the title's angle brackets and ampersand check that both reach the
        // renderer unchanged after escaping.
        Map<String, Object> video = Map.of("url", "http://media.example/a.mp4?x=1&y=2", "title", "第一集 <HD> & more");
        // Casting before connect fails with NOT_CONNECTED rather than throwing.
        assertEquals("NOT_CONNECTED", call("cast", video).errorCode);

        call("startDiscovery", null);
        Map<?, ?> device = (Map<?, ?>) data("deviceFound").get(1);
        // Index 1 in renderers matches deviceFound index 1, the second name passed in setUp.
        StandInRenderers.Renderer tv = tvs.renderers.get(1);
        assertEquals(true, call("connect", Map.of("device", device)).value);
        assertEquals(true, call("cast", video).value);
        assertEquals("PLAYING", tv.state);
        assertEquals(video.get("url"), tv.uri);
        assertEquals(video.get("title"), tv.title);
        // A successful cast also starts the foreground service with the connected device's name.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CastForegroundService.ACTION_START, service.getAction());
        assertEquals("卧室电视", service.getStringExtra(CastForegroundService.EXTRA_DEVICE_NAME));

        assertEquals(true, call("pause", null).value);
        assertEquals("PAUSED_PLAYBACK", tv.state);
        // 61 000 ms is 1:01; getProgress then returns that position and a 600 000 ms duration as
        // longs.
        assertEquals(true, call("seek", Map.of("position", 61_000)).value);
        assertEquals(61_000, tv.position());
        assertEquals(Map.of("position", 61_000L, "duration", 600_000L), call("getProgress", null).value);
        Map<String, Object> progress = Map.of("position", 61_000L, "duration", 600_000L, "state", "PAUSED");
        // Progress events are emitted without a request, so the loop waits until one with the
        // paused state shows up.
        runUntil(() -> data("progress").contains(progress));

        String m3u8 = "http://media.example/live/index.m3u8";
        // With needsProxy the renderer gets a loopback URL on port 8765 instead of the source. The
        // m3u8 URL is encoded as the url parameter and followed by a headers parameter, and
        // casting it starts the proxy.
        assertEquals(true, call("cast", Map.of("url", m3u8, "title", "直播", "needsProxy", true)).value);
        assertTrue(tv.uri, tv.uri.startsWith("http://127.0.0.1:8765/m3u8?url=" + URLEncoder.encode(m3u8, "UTF-8") + "&headers="));
        assertEquals(true, call("isProxyRunning", null).value);

        // Disconnect stops the renderer, shuts the proxy down and emits disconnected as the last
        // event.
        assertEquals(true, call("disconnect", null).value);
        assertEquals("STOPPED", tv.state);
        assertEquals(false, call("isProxyRunning", null).value);
        assertEquals("disconnected", events.get(events.size() - 1).get("type"));
    }
}

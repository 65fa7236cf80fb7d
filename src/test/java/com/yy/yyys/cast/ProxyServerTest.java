/*
 * Tests ProxyServer against an upstream NanoHTTPD on loopback. Upstream serves a master playlist,
 * a media playlist with a key line plus a relative and an absolute segment, and plain bodies for
 * every other path. It records the Cookie header it receives for each path. setVideo returns the
 * proxy's playlist URL. Fetching it must return the playlist with each key, segment and variant
 * URI rewritten to the proxy's key, ts or m3u8 endpoint, resolved against the playlist URL and
 * carrying the same headers parameter.
 */
package com.yy.yyys.cast;

import static org.junit.Assert.assertEquals;

import fi.iki.elonen.NanoHTTPD;

import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProxyServerTest {
    /**
     * Maps each upstream path to the cookie header it last received, or the string "null" when
     * none came. It is concurrent because upstream handles requests on its own threads.
     */
    private final Map<String, String> cookies = new ConcurrentHashMap<>();
    private final OkHttpClient http = new OkHttpClient();
    private NanoHTTPD upstream;
    private ProxyServer proxy;
    private String base;

    @Before
    public void setUp() throws Exception {
        DlnaPluginTest.loopbackWifi();
        upstream = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                cookies.put(session.getUri(), String.valueOf(session.getHeaders().get("cookie")));
                // The master path gets a one-variant master playlist and any other .m3u8 path gets
                // the media playlist. Everything else echoes its own path, so each assertion can
                // tell which upstream URL was reached.
                String body = session.getUri().equals("/master.m3u8")
                        ? "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlive/index.m3u8"
                        : session.getUri().endsWith(".m3u8")
                        ? "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:4,\nseg1.ts\n#EXTINF:4,\n"
                                + base + "/abs/seg2.ts\n#EXT-X-ENDLIST"
                        : "data of " + session.getUri();
                return newFixedLengthResponse(Response.Status.OK, "text/plain", body);
            }
        };
        upstream.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        base = "http://127.0.0.1:" + upstream.getListeningPort();
        // Port 0 lets the proxy pick a free port, which getListeningPort reads back.
        proxy = new ProxyServer(RuntimeEnvironment.getApplication(), 0);
        proxy.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    @After
    public void tearDown() {
        proxy.stop();
        upstream.stop();
    }

    private String get(String url, int code) throws Exception {
        try (okhttp3.Response r = http.newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(code, r.code());
            return r.body().string();
        }
    }

    /**
     * Builds the URL the proxy should emit for an upstream URL on a given endpoint, with the url
     * parameter form-encoded.
     */
    private String proxied(String kind, String url) throws Exception {
        return "http://127.0.0.1:" + proxy.getListeningPort() + "/" + kind + "?url=" + URLEncoder.encode(url, "UTF-8");
    }

    @Test
    public void rewritesPlaylistThroughTheProxyWithHeaders() throws Exception {
        // The cookie's base64 form holds a '+', which a query string would turn into a space.
        String m3u8 = proxy.setVideo(base + "/live/index.m3u8", Map.of("Cookie", "sid=07~ab"));
        // Keeps the "&headers=..." tail of the returned URL, which every rewritten line must carry
        // unchanged.
        String headers = m3u8.substring(m3u8.indexOf("&headers="));
        String[] lines = get(m3u8, 200).split("\n");
        assertEquals("sid=07~ab", cookies.get("/live/index.m3u8"));
        // The body's lines are: 0 #EXTM3U, 1 the key, 2 and 4 EXTINF, 3 seg1, 5 seg2. The relative
        // key.bin resolves against the playlist's /live/ directory.
        assertEquals("#EXT-X-KEY:METHOD=AES-128,URI=\"" + proxied("key", base + "/live/key.bin") + headers + "\"", lines[1]);
        // The relative seg1.ts resolves the same way as the key, to /live/seg1.ts.
        assertEquals(proxied("ts", base + "/live/seg1.ts") + headers, lines[3]);
        // An absolute segment URI is kept as is and only wrapped in the ts endpoint.
        assertEquals(proxied("ts", base + "/abs/seg2.ts") + headers, lines[5]);

        // Fetching the rewritten segment returns upstream's body, which proves the proxy followed
        // the url parameter.
        assertEquals("data of /live/seg1.ts", get(lines[3], 200));
        // The cookie in the headers parameter is forwarded on segment requests too, not only on
        // the playlist.
        assertEquals("sid=07~ab", cookies.get("/live/seg1.ts"));
        // The key endpoint forwards to upstream the same way and returns its body.
        assertEquals("data of /live/key.bin", get(proxied("key", base + "/live/key.bin") + headers, 200));

        // A URL escape reaches upstream as given: %2B stays a plus, not a space.
        assertEquals("data of /a+b.ts", get(proxied("ts", base + "/a%2Bb.ts") + headers, 200));

        get("http://127.0.0.1:" + proxy.getListeningPort() + "/ts", 400);
        get("http://127.0.0.1:" + proxy.getListeningPort() + "/other", 404);
    }

    @Test
    public void masterPlaylistVariantsGoThroughThePlaylistEndpoint() throws Exception {
        // The sign query contains a slash, which checks that the variant resolves against the path
        // and not the query: live/index.m3u8 becomes base/live/index.m3u8.
        String master = proxy.setVideo(base + "/master.m3u8?sign=a/b", Map.of("Cookie", "sid=07~ab"));
        String headers = master.substring(master.indexOf("&headers="));
        String variant = get(master, 200).split("\n")[2];
        assertEquals(proxied("m3u8", base + "/live/index.m3u8") + headers, variant);
        // Following the variant gives a media playlist whose segments are again rewritten with the
        // same headers.
        assertEquals(proxied("ts", base + "/live/seg1.ts") + headers, get(variant, 200).split("\n")[3]);
    }
}

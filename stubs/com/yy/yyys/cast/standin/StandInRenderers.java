// Stand-in for DLNA TVs (media renderers, devices not to be had here), on 127.0.0.1 only. One SSDP
// responder answers each M-SEARCH for every renderer with its LOCATION; one HTTP server serves each
// renderer's device description (with an AVTransport service) and takes its AVTransport SOAP
// actions, keeping transport state, URI, title and position. It cannot open the media it is handed:
// each medium "plays" for mediaLengthMs.
package com.yy.yyys.cast.standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInRenderers extends NanoHTTPD {
    private static final String TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

    public final List<Renderer> renderers = new ArrayList<>();
    private final DatagramSocket ssdp;

    /** Ports 0 pick free ones. */
    public StandInRenderers(int httpPort, int ssdpPort, String... names) throws IOException {
        super("127.0.0.1", httpPort);
        for (String name : names) {
            renderers.add(new Renderer(renderers.size() + 1, name));
        }
        start(SOCKET_READ_TIMEOUT, true);
        // This is a plain unicast socket on 127.0.0.1. It never joins the SSDP multicast group or
        // sends NOTIFY advertisements, so only searches sent straight to ssdpAddress() reach it.
        ssdp = new DatagramSocket(new InetSocketAddress("127.0.0.1", ssdpPort));
        Thread responder = new Thread(this::answerSearches, "stand-in SSDP");
        responder.setDaemon(true);
        responder.start();
    }

    public InetSocketAddress ssdpAddress() {
        return (InetSocketAddress) ssdp.getLocalSocketAddress();
    }

    @Override
    public void stop() {
        ssdp.close();
        super.stop();
    }

    private void answerSearches() {
        byte[] buffer = new byte[4096];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String search = new String(packet.getData(), 0, packet.getLength(), UTF_8);
                if (!search.startsWith("M-SEARCH") || !(search.contains(TYPE) || search.contains("ssdp:all"))) {
                    continue;
                }
                for (Renderer r : renderers) {
                    // The answer goes out at once, with no MX delay. It carries the device-type ST
                    // even for ssdp:all, where a UPnP device sends one answer each for its root,
                    // UUID, type and services.
                    byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                            + "LOCATION: http://127.0.0.1:" + getListeningPort() + "/r" + r.number + "/description.xml\r\n"
                            + "SERVER: StandIn/1.0 UPnP/1.0\r\nST: " + TYPE + "\r\nUSN: " + r.udn + "::" + TYPE
                            + "\r\n\r\n").getBytes(UTF_8);
                    ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        String[] path = session.getUri().split("/");
        Renderer r = null;
        for (Renderer each : renderers) {
            if (path.length == 3 && path[1].equals("r" + each.number)) {
                r = each;
            }
        }
        if (r != null && path[2].equals("description.xml")) {
            return newFixedLengthResponse(Response.Status.OK, "text/xml", r.description());
        }
        if (r != null && path[2].equals("control") && session.getMethod() == Method.POST) {
            Map<String, String> body = new HashMap<>();
            try {
                session.parseBody(body);
            } catch (IOException | ResponseException e) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", e.getMessage());
            }
            String action = String.valueOf(session.getHeaders().get("soapaction")).replace("\"", "");
            return r.act(action.substring(action.indexOf('#') + 1), String.valueOf(body.get("postData")));
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
    }

    /** One renderer: its identity and transport. */
    public static final class Renderer {
        public final int number;
        public final String name;
        public final String udn;
        public long mediaLengthMs = 600_000;
        public volatile String state = "NO_MEDIA_PRESENT";
        public volatile String uri = "";
        public volatile String title = "";
        private long positionMs;
        private long playingSince;

        Renderer(int number, String name) {
            this.number = number;
            this.name = name;
            this.udn = "uuid:stand-in-renderer-" + number;
        }

        String description() {
            // The services give no SCPDURL or eventSubURL, which UPnP device descriptions carry.
            // No ConnectionManager is listed. The relative RenderingControl URL resolves to
            // /rN/rendering, which serve answers with 404.
            return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                    + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                    + "<deviceType>" + TYPE + "</deviceType><friendlyName>" + escape(name) + "</friendlyName>"
                    + "<manufacturer>stand-in</manufacturer><modelName>Stand-in renderer</modelName>"
                    + "<UDN>" + udn + "</UDN><serviceList>"
                    + "<service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType>"
                    + "<serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId>"
                    + "<controlURL>rendering</controlURL></service>"
                    + "<service><serviceType>" + AV_TRANSPORT + "</serviceType>"
                    + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
                    + "<controlURL>control</controlURL></service>"
                    + "</serviceList></device></root>";
        }

        public synchronized long position() {
            long elapsed = state.equals("PLAYING") ? System.currentTimeMillis() - playingSince : 0;
            // The position stops at mediaLengthMs but the state stays PLAYING, whereas a real
            // renderer goes to STOPPED when its medium ends.
            return Math.min(positionMs + elapsed, mediaLengthMs);
        }

        synchronized Response act(String action, String body) {
            switch (action) {
                case "SetAVTransportURI":
                    uri = unescape(arg(body, "CurrentURI"));
                    title = unescape(arg(unescape(arg(body, "CurrentURIMetaData")), "dc:title"));
                    positionMs = 0;
                    state = "STOPPED";
                    return reply(action, "");
                case "Play":
                    if (uri.isEmpty()) {
                        return fault(701, "Transition not available");
                    }
                    positionMs = position();
                    playingSince = System.currentTimeMillis();
                    state = "PLAYING";
                    return reply(action, "");
                case "Pause":
                    if (!state.equals("PLAYING")) {
                        return fault(701, "Transition not available");
                    }
                    positionMs = position();
                    state = "PAUSED_PLAYBACK";
                    return reply(action, "");
                case "Stop":
                    positionMs = 0;
                    state = uri.isEmpty() ? "NO_MEDIA_PRESENT" : "STOPPED";
                    return reply(action, "");
                case "Seek":
                    // Unit and InstanceID are ignored, and every Target is read as H:MM:SS time.
                    // For example, 0:01:30.5 gives 90500 ms.
                    String[] t = arg(body, "Target").split(":");
                    if (uri.isEmpty() || t.length != 3) {
                        return fault(711, "Illegal seek target");
                    }
                    positionMs = Math.min(mediaLengthMs, (long) ((Long.parseLong(t[0]) * 3600
                            + Long.parseLong(t[1]) * 60 + Double.parseDouble(t[2])) * 1000));
                    playingSince = System.currentTimeMillis();
                    return reply(action, "");
                case "GetPositionInfo":
                    return reply(action, "<Track>" + (uri.isEmpty() ? 0 : 1) + "</Track><TrackDuration>"
                            + time(uri.isEmpty() ? 0 : mediaLengthMs) + "</TrackDuration><TrackMetaData></TrackMetaData>"
                            + "<TrackURI>" + escape(uri) + "</TrackURI><RelTime>" + time(position())
                            + "</RelTime><AbsTime>" + time(position()) + "</AbsTime>"
                            + "<RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>");
                case "GetTransportInfo":
                    return reply(action, "<CurrentTransportState>" + state + "</CurrentTransportState>"
                            + "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>");
                default:
                    // Required AVTransport actions such as GetMediaInfo, GetDeviceCapabilities,
                    // GetTransportSettings, Next and Previous also end here with 401.
                    return fault(401, "Invalid Action");
            }
        }

        private static Response reply(String action, String values) {
            return soap(Response.Status.OK, "<u:" + action + "Response xmlns:u=\"" + AV_TRANSPORT + "\">"
                    + values + "</u:" + action + "Response>");
        }

        private static Response fault(int code, String description) {
            return soap(Response.Status.INTERNAL_ERROR, "<s:Fault><faultcode>s:Client</faultcode>"
                    + "<faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
                    + "<errorCode>" + code + "</errorCode><errorDescription>" + description
                    + "</errorDescription></UPnPError></detail></s:Fault>");
        }

        private static Response soap(Response.Status status, String body) {
            return newFixedLengthResponse(status, "text/xml; charset=\"utf-8\"", "<?xml version=\"1.0\"?>"
                    + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                    + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body
                    + "</s:Body></s:Envelope>");
        }

        private static String arg(String xml, String tag) {
            Matcher m = Pattern.compile("<" + tag + "(?:\\s[^>]*)?>(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
            return m.find() ? m.group(1).trim() : "";
        }

        private static String time(long ms) {
            long s = ms / 1000;
            return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }

        private static String escape(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }

        private static String unescape(String text) {
            return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                    .replace("&apos;", "'").replace("&amp;", "&");
        }
    }
}

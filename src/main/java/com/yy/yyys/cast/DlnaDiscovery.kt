/*
 * Finds media renderers: startDiscovery runs search on the IO dispatcher, which sends M-SEARCH,
 * gathers LOCATION headers from the answers until the window closes, and has describe fetch each
 * new one. onDeviceFound fires on the IO thread once per new device; onComplete gets all of them,
 * in first-found order, back in the caller's context.
 */
package com.yy.yyys.cast

import android.content.Context
import android.net.wifi.WifiManager
import java.io.StringReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * SSDP search for media renderers: sends M-SEARCH, reads the answers for a few seconds and reads
 * each answering device's description for its name, UDN and AVTransport control URL.
 */
class DlnaDiscovery(private val context: Context) {

    companion object {
        private const val SEARCH_TARGET = "urn:schemas-upnp-org:device:MediaRenderer:1"
        private const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport"

        /** Where M-SEARCH goes: the SSDP multicast group, unless a run points it elsewhere. */
        @JvmField
        var ssdpTarget = InetSocketAddress("239.255.255.250", 1900)

        /** How long answers are read after the search is sent. */
        @JvmField
        var searchWindowMs = 3000L
    }

    /**
     * Fetches run inside the receive loop, so slow descriptions can stretch the search past its
     * window.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .build()

    suspend fun startDiscovery(
        onDeviceFound: (DlnaDevice) -> Unit,
        onComplete: (List<DlnaDevice>) -> Unit
    ) {
        val devices = withContext(Dispatchers.IO) { search(onDeviceFound) }
        onComplete(devices)
    }

    private fun search(onDeviceFound: (DlnaDevice) -> Unit): List<DlnaDevice> {
        // found is keyed by UDN; locations keeps every LOCATION seen, so repeated answers are not
        // fetched again.
        val found = LinkedHashMap<String, DlnaDevice>()
        val locations = HashSet<String>()
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Wi-Fi multicast filtering is lifted while the lock is held; it is not reference counted,
        // so the one release in finally frees it.
        val lock = wifi.createMulticastLock("dlna-discovery")
        lock.setReferenceCounted(false)
        lock.acquire()
        try {
            DatagramSocket().use { socket ->
                val target = ssdpTarget
                // MX is the window in whole seconds, at least 1: 3000 ms gives 3 and 500 ms gives
                // 1.
                val search = ("M-SEARCH * HTTP/1.1\r\n" +
                    "HOST: ${target.hostString}:${target.port}\r\n" +
                    "MAN: \"ssdp:discover\"\r\n" +
                    "MX: ${(searchWindowMs / 1000).coerceAtLeast(1)}\r\n" +
                    "ST: $SEARCH_TARGET\r\n\r\n").toByteArray()
                // Sent twice, as UDP may drop one; the answers are told apart below.
                repeat(2) { socket.send(DatagramPacket(search, search.size, target)) }
                val end = System.currentTimeMillis() + searchWindowMs
                val buffer = ByteArray(4096)
                // The timeout is the time left, at least 1 ms because 0 would mean waiting without
                // end; the first timeout ends the loop.
                while (true) {
                    // Past the window, answers already queued are still taken.
                    socket.soTimeout = (end - System.currentTimeMillis()).coerceAtLeast(1).toInt()
                    val packet = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(packet)
                    } catch (e: SocketTimeoutException) {
                        break
                    }
                    // Text after the header's first colon is kept whole, so the URL's own colons
                    // stay; answers without LOCATION are skipped.
                    val location = String(packet.data, 0, packet.length).lineSequence()
                        .firstOrNull { it.startsWith("LOCATION:", ignoreCase = true) }
                        ?.substringAfter(':')?.trim() ?: continue
                    if (!locations.add(location)) continue
                    // A location that fails to describe stays in locations and is not tried again
                    // in this search.
                    val device = describe(location) ?: continue
                    // putIfAbsent gives null only for a new UDN, so each device is reported once.
                    if (found.putIfAbsent(device.id, device) == null) onDeviceFound(device)
                }
            }
        } finally {
            lock.release()
        }
        return found.values.toList()
    }

    /** Reads a device description; null when it cannot be read or has no AVTransport service. */
    private fun describe(location: String): DlnaDevice? = try {
        // An error status leaves xml null, and reading null throws, so that case also ends in the
        // catch.
        val xml = httpClient.newCall(Request.Builder().url(location).build()).execute()
            .use { if (it.isSuccessful) it.body?.string() else null }
        val root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(InputSource(StringReader(xml))).documentElement
        // Any AVTransport version matches by prefix; the first such service gives the control URL.
        val services = root.getElementsByTagName("service")
        val controlUrl = (0 until services.length).map { services.item(it) as Element }
            .firstOrNull { text(it, "serviceType")?.startsWith(AV_TRANSPORT) == true }
            ?.let { text(it, "controlURL") }
        // The UDN and name fall back to the location; a relative control URL is resolved against
        // the location's URL.
        DlnaDevice(
            id = text(root, "UDN") ?: location,
            name = text(root, "friendlyName") ?: location,
            location = location,
            controlUrl = location.toHttpUrl().resolve(controlUrl!!)!!.toString()
        )
    } catch (e: Exception) {
        // Unreadable, or no AVTransport service: not a renderer the controller can drive.
        null
    }

    private fun text(element: Element, tag: String): String? =
        element.getElementsByTagName(tag).item(0)?.textContent?.trim()
}

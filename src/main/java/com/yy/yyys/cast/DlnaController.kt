/*
 * Sends AVTransport SOAP actions to the renderer set by setDevice: each public call builds its
 * argument XML, action posts the envelope on the IO dispatcher, and a call counts as done when the
 * renderer answers with success. Queries pick single tags out of the reply with a regular
 * expression.
 */
package com.yy.yyys.cast

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** AVTransport control of one renderer: each call is a SOAP action sent to its control URL. */
class DlnaController {

    companion object {
        private const val SERVICE = "urn:schemas-upnp-org:service:AVTransport:1"
        private val XML = "text/xml; charset=\"utf-8\"".toMediaType()
    }

    /**
     * The 5 s timeouts make a call to an unreachable renderer fail within seconds.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * This is volatile because setDevice and the actions may run on different threads; action
     * reads it once.
     */
    @Volatile
    private var device: DlnaDevice? = null

    fun setDevice(device: DlnaDevice?) {
        this.device = device
    }

    suspend fun setAVTransportURI(url: String, title: String): Boolean {
        // The title and URL are escaped for DIDL, and then the whole DIDL is escaped again so it
        // sits as text in CurrentURIMetaData.
        val metadata = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
            "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
            "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>${escape(title)}</dc:title>" +
            "<upnp:class>object.item.videoItem</upnp:class>" +
            "<res protocolInfo=\"http-get:*:*:*\">${escape(url)}</res></item></DIDL-Lite>"
        return action(
            "SetAVTransportURI",
            "<CurrentURI>${escape(url)}</CurrentURI><CurrentURIMetaData>${escape(metadata)}</CurrentURIMetaData>"
        ) != null
    }

    suspend fun play() = action("Play", "<Speed>1</Speed>") != null

    suspend fun pause() = action("Pause", "") != null

    suspend fun stop() = action("Stop", "") != null

    suspend fun seek(positionMs: Long): Boolean {
        val totalSeconds = positionMs / 1000
        // Example: 3725000 ms is 3725 s, written as 1:02:05; parts of a second are dropped.
        val target = String.format("%d:%02d:%02d", totalSeconds / 3600, totalSeconds / 60 % 60, totalSeconds % 60)
        return action("Seek", "<Unit>REL_TIME</Unit><Target>$target</Target>") != null
    }

    suspend fun getPositionInfo(): PositionInfo? {
        val response = action("GetPositionInfo", "") ?: return null
        return PositionInfo(millis(value(response, "RelTime")), millis(value(response, "TrackDuration")))
    }

    suspend fun getTransportState(): CastState {
        // No device gives IDLE; a failed request gives ERROR, and so does an unknown state.
        if (device == null) return CastState.IDLE
        val response = action("GetTransportInfo", "") ?: return CastState.ERROR
        return when (value(response, "CurrentTransportState")) {
            "PLAYING" -> CastState.PLAYING
            "PAUSED_PLAYBACK" -> CastState.PAUSED
            "STOPPED" -> CastState.STOPPED
            "TRANSITIONING" -> CastState.CONNECTING
            "NO_MEDIA_PRESENT" -> CastState.IDLE
            else -> CastState.ERROR
        }
    }

    /** Sends one action; the response body when the renderer accepted it, else null. */
    private suspend fun action(name: String, arguments: String): String? {
        val target = device ?: return null
        val envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" +
            "<u:$name xmlns:u=\"$SERVICE\"><InstanceID>0</InstanceID>$arguments</u:$name>" +
            "</s:Body></s:Envelope>"
        val request = Request.Builder()
            .url(target.controlUrl)
            .header("SOAPACTION", "\"$SERVICE#$name\"")
            .post(envelope.toRequestBody(XML))
            .build()
        return withContext(Dispatchers.IO) {
            try {
                // A success with no body gives an empty string, which still counts as accepted; an
                // error status or any exception, timeouts included, gives null.
                httpClient.newCall(request).execute().use { if (it.isSuccessful) it.body?.string() ?: "" else null }
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Returns the text of the first element with this tag, with or without a prefix:
     * <u:RelTime>0:01:30</u:RelTime> gives 0:01:30, and no match gives null.
     */
    private fun value(xml: String, tag: String) =
        Regex("<(?:\\w+:)?$tag>([^<]*)</").find(xml)?.groupValues?.get(1)?.trim()

    /** "H:MM:SS" (fractions allowed) to milliseconds; anything else, such as NOT_IMPLEMENTED, is 0. */
    private fun millis(time: String?): Long {
        // Example: 0:01:30.5 gives (0 + 60 + 30.5) × 1000 = 90500; null, a non-number part or
        // other than three parts gives 0.
        val parts = time?.split(":")?.mapNotNull { it.toDoubleOrNull() }?.takeIf { it.size == 3 } ?: return 0
        return ((parts[0] * 3600 + parts[1] * 60 + parts[2]) * 1000).toLong()
    }

    /**
     * Ampersands go first, so the entities added after them are not escaped twice.
     */
    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\"", "&quot;")
}

/*
 * Runs a small HTTP server on the device that fetches HLS playlists, AES keys and TS segments from
 * upstream on behalf of a LAN client. setVideo builds the entry URL, which carries the real
 * playlist URL and the request headers as query parameters. The /m3u8 handler fetches the playlist
 * and rewrites every key URI and media line so that it points back at this server, carrying the
 * same headers along. Each key or segment request is then fetched upstream with those headers and
 * returned whole. No per-video state is needed between requests, since every proxied URL carries
 * its own target and headers.
 */
package com.yy.yyys.cast

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import fi.iki.elonen.NanoHTTPD
import java.net.URI
import java.net.URLEncoder
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 投屏代理服务器，用于在本地网络上代理 m3u8/key/TS 请求
 *
 * 端点：
 * - /m3u8?url=xxx&headers=xxx - 代理 m3u8 并重写 URL
 * - /key?url=xxx&headers=xxx - 代理 AES key
 * - /ts?url=xxx&headers=xxx - 代理 TS 分片
 */
class ProxyServer(
    private val context: Context,
    port: Int = 8765
) : NanoHTTPD(port) {

    companion object {
        private const val TAG = "ProxyServer"
    }

    /**
     * One client is shared by all handlers; redirects are followed, so a redirected playlist still
     * reaches rewriteM3u8, but relative entries are resolved against the requested URL, not the
     * final one.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    // 当前代理的视频信息
    private var currentM3u8Url: String = ""
    private var currentHeaders: Map<String, String> = emptyMap()

    /**
     * 设置要代理的视频，返回 m3u8 代理 URL
     */
    fun setVideo(m3u8Url: String, headers: Map<String, String>): String {
        // These fields are only stored here; the handlers read the target and headers from each
        // request's query instead.
        currentM3u8Url = m3u8Url
        currentHeaders = headers

        // The Wi-Fi address is used so that another device on the same network can reach the URL.
        val localIp = getLocalIpAddress()
        val encodedUrl = URLEncoder.encode(m3u8Url, "UTF-8")
        val headersJson = JSONObject(headers).toString()
        // The headers become JSON, then Base64, then are URL-encoded, so that any map fits in one
        // query value; parseHeaders reverses the first two steps.
        val encodedHeaders = URLEncoder.encode(Base64.getEncoder().encodeToString(headersJson.toByteArray()), "UTF-8")

        return "http://$localIp:$listeningPort/m3u8?url=$encodedUrl&headers=$encodedHeaders"
    }

    /**
     * Returns an empty map when the value is missing or cannot be decoded, so a bad headers value
     * makes the request go upstream without headers rather than fail.
     */
    private fun parseHeaders(encodedHeaders: String): Map<String, String> {
        if (encodedHeaders.isEmpty()) return emptyMap()
        return try {
            // The bytes are decoded with the platform default charset.
            val json = String(Base64.getDecoder().decode(encodedHeaders))
            val headersObject = JSONObject(json)
            // Each JSON key maps to its string value; a duplicated key cannot occur because
            // JSONObject keeps one value per key.
            headersObject.keys().asSequence().associateWith { headersObject.getString(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse headers", e)
            emptyMap()
        }
    }

    /**
     * Turns a playlist entry into an absolute URL: absolute entries pass through unchanged,
     * root-relative ones keep only the scheme, host and port of the base, and others are placed
     * beside the base file.
     */
    private fun resolveUrl(baseUrl: String, relativePath: String): String {
        if (relativePath.startsWith("http://") || relativePath.startsWith("https://")) {
            return relativePath
        }

        if (relativePath.startsWith("/")) {
            val uri = URI(baseUrl)
            return "${uri.scheme}://${uri.host}${if (uri.port > 0) ":${uri.port}" else ""}$relativePath"
        }

        val baseDir = baseUrl.substringBefore("?").substringBeforeLast("/")
        return "$baseDir/$relativePath"
    }

    /**
     * Only the path selects the handler; any other path gets a 404.
     */
    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        val parms: Map<String, String> = session.parms ?: emptyMap()
        return when (uri) {
            "/m3u8" -> handleM3u8(parms)
            "/key" -> handleKey(parms)
            "/ts" -> handleTs(parms)
            else -> newFixedLengthResponse(
                Response.Status.NOT_FOUND,
                MIME_PLAINTEXT,
                "Not Found"
            )
        }
    }

    private fun handleM3u8(params: Map<String, String>): Response {
        val originalUrl = params["url"]
        val headersB64 = params["headers"] ?: ""

        if (originalUrl.isNullOrEmpty()) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Missing url parameter")
        }

        val headers = parseHeaders(headersB64)

        try {
            // 获取 m3u8
            val requestBuilder = Request.Builder().url(originalUrl)
            // The decoded headers are sent with every upstream call, so hosts that check referer,
            // cookies or user agent see the same values as the app.
            headers.forEach { (k, v) -> requestBuilder.addHeader(k, v) }
            val response = okHttpClient.newCall(requestBuilder.build()).execute()

            // A non-2xx upstream status is reported as a 500 with the upstream code in the body.
            if (!response.isSuccessful) {
                response.close()
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Upstream error: ${response.code}")
            }

            // The whole playlist is read into memory because it must be rewritten line by line
            // before sending.
            val m3u8Content = response.body?.string() ?: ""

            // 重写 m3u8
            val rewrittenContent = rewriteM3u8(m3u8Content, originalUrl, headersB64)

            // The playlist keeps its HLS MIME type so the receiving player treats it as a
            // playlist.
            return newFixedLengthResponse(
                Response.Status.OK,
                "application/vnd.apple.mpegurl",
                rewrittenContent
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to handle m3u8", e)
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.message)
        }
    }

    private fun handleKey(params: Map<String, String>): Response {
        val keyUrl = params["url"]
        val headersB64 = params["headers"] ?: ""

        if (keyUrl.isNullOrEmpty()) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Missing url parameter")
        }

        val headers = parseHeaders(headersB64)

        try {
            val requestBuilder = Request.Builder().url(keyUrl)
            headers.forEach { (k, v) -> requestBuilder.addHeader(k, v) }
            val response = okHttpClient.newCall(requestBuilder.build()).execute()

            if (!response.isSuccessful) {
                response.close()
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Upstream error: ${response.code}")
            }

            // The key is buffered fully and sent with an explicit length; a missing body gives an
            // empty response.
            val keyData = response.body?.bytes() ?: ByteArray(0)
            return newFixedLengthResponse(
                Response.Status.OK,
                "application/octet-stream",
                keyData.inputStream(),
                keyData.size.toLong()
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to handle key", e)
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.message)
        }
    }

    private fun handleTs(params: Map<String, String>): Response {
        val tsUrl = params["url"]
        val headersB64 = params["headers"] ?: ""

        if (tsUrl.isNullOrEmpty()) {
            return newFixedLengthResponse(
                Response.Status.BAD_REQUEST,
                MIME_PLAINTEXT,
                "Missing url parameter"
            )
        }

        val headers = parseHeaders(headersB64)

        try {
            val requestBuilder = Request.Builder().url(tsUrl)
            headers.forEach { (k, v) -> requestBuilder.addHeader(k, v) }
            val response = okHttpClient.newCall(requestBuilder.build()).execute()

            if (!response.isSuccessful) {
                response.close()
                return newFixedLengthResponse(
                    Response.Status.INTERNAL_ERROR,
                    MIME_PLAINTEXT,
                    "Upstream error: ${response.code}"
                )
            }

            // Segments are also buffered in full before sending, so memory use grows with segment
            // size.
            val tsData = response.body?.bytes() ?: ByteArray(0)
            return newFixedLengthResponse(
                Response.Status.OK,
                "video/mp2t",
                tsData.inputStream(),
                tsData.size.toLong()
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to handle ts", e)
            return newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                MIME_PLAINTEXT,
                e.message
            )
        }
    }

    /**
     * Rewrites the playlist line by line; blank lines and tags other than #EXT-X-KEY are kept as
     * they are.
     */
    private fun rewriteM3u8(m3u8Content: String, baseUrl: String, headersB64: String): String {
        val localIp = getLocalIpAddress()
        // NanoHTTPD hands over the headers value already URL-decoded, so it is encoded again
        // before being placed into each rewritten URL.
        val encodedHeaders = URLEncoder.encode(headersB64, "UTF-8")
        // Splitting on newline keeps any carriage return on the line; it is removed from URI lines
        // by trim.
        val lines = m3u8Content.split("\n")

        return lines.joinToString("\n") { line ->
            val trimmed = line.trim()
            when {
                trimmed.isEmpty() -> line

                // 处理加密密钥标签
                trimmed.startsWith("#EXT-X-KEY") -> {
                    // Only the first quoted URI attribute in the tag is proxied.
                    val keyMatch = Regex("URI=\"([^\"]+)\"").find(line)
                    if (keyMatch != null) {
                        val originalKeyUrl = keyMatch.groupValues[1]
                        val resolvedKeyUrl = resolveUrl(baseUrl, originalKeyUrl)
                        val encodedKeyUrl = URLEncoder.encode(resolvedKeyUrl, "UTF-8")
                        val proxyKeyUrl = "http://$localIp:$listeningPort/key?url=$encodedKeyUrl&headers=$encodedHeaders"
                        // Every occurrence of the original URI text in the tag line is replaced
                        // with the local /key URL.
                        line.replace(originalKeyUrl, proxyKeyUrl)
                    } else {
                        line
                    }
                }

                // 不处理其他标签
                trimmed.startsWith("#") -> line

                // 处理 TS 分片 URL；主列表里的子列表（.m3u8）走 /m3u8 以便继续重写
                else -> {
                    val resolvedTsUrl = resolveUrl(baseUrl, trimmed)
                    val encodedTsUrl = URLEncoder.encode(resolvedTsUrl, "UTF-8")
                    // The query is removed before checking the extension, so "sub.m3u8?t=1" goes
                    // to /m3u8 and is rewritten in turn, while "s1.ts?t=1" goes to /ts.
                    val endpoint = if (resolvedTsUrl.substringBefore("?").endsWith(".m3u8", ignoreCase = true)) "m3u8" else "ts"
                    "http://$localIp:$listeningPort/$endpoint?url=$encodedTsUrl&headers=$encodedHeaders"
                }
            }
        }
    }

    fun getLocalIpAddress(): String {
        return try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            val ipInt = wifiInfo.ipAddress
            String.format(
                "%d.%d.%d.%d",
                ipInt and 0xff,
                ipInt shr 8 and 0xff,
                ipInt shr 16 and 0xff,
                ipInt shr 24 and 0xff
            )
        } catch (e: Exception) {
            // On any failure the loopback address is used, which only the device itself can reach.
            Log.e(TAG, "Failed to get local IP", e)
            "127.0.0.1"
        }
    }
}

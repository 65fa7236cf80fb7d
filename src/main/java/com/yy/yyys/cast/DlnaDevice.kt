/*
 * Carries a discovered renderer and a playback position between Kotlin and Dart as plain
 * string-keyed maps.
 */
package com.yy.yyys.cast

/**
 * A media renderer as the controller knows it: its UPnP device id (UDN), friendly name, where its
 * description lives and its AVTransport control URL. The map form is what Dart receives in
 * deviceFound and hands back to connect.
 */
data class DlnaDevice(
    val id: String,
    val name: String,
    val location: String,
    val controlUrl: String
) {
    /**
     * Uses the same four keys that fromMap reads, so a device sent to Dart and handed back comes
     * back equal.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "name" to name,
        "location" to location,
        "controlUrl" to controlUrl
    )

    companion object {
        // Missing or non-string entries become empty strings, so a partial map never makes this
        // throw.
        @JvmStatic
        fun fromMap(map: Map<String, Any?>) = DlnaDevice(
            id = map["id"] as? String ?: "",
            name = map["name"] as? String ?: "",
            location = map["location"] as? String ?: "",
            controlUrl = map["controlUrl"] as? String ?: ""
        )
    }
}

/** Playback progress from GetPositionInfo, in milliseconds. */
data class PositionInfo(val position: Long, val duration: Long) {
    fun toMap(): Map<String, Any?> = mapOf("position" to position, "duration" to duration)
}

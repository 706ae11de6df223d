/*
 * Holds one chosen set of camera settings, with videoMode defaulting to false.
 */
package net.torlabex.bridge.core.adapter

/**
 * Every value is a plain string, and nothing in this class checks it against CameraCapabilities
 * lists.
 */
data class CameraSettings(
    val videoMode: Boolean = false,
    val iso: String = "AUTO",
    val shutter: String = "AUTO",
    val exposureMode: String = "PROGRAM",
    val ev: String = "N_0_0",
    val whiteBalance: String = "AUTO",
    val fileFormat: String = "JPEG",
    val resFps: String = "",
    val aspect: String = "RATIO_3_2",
    val colorMode: String = "NORMAL"
)

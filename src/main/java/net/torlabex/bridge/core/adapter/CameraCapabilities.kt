/*
 * Describes which values each camera setting may take, with each setting's options held as a list
 * of strings.
 */
package net.torlabex.bridge.core.adapter

/**
 * Every list defaults to empty, so an instance built with no arguments offers no options.
 */
data class CameraCapabilities(
    val isoValues: List<String> = emptyList(),
    val shutterValues: List<String> = emptyList(),
    val exposureModes: List<String> = emptyList(),
    val evValues: List<String> = emptyList(),
    val resFpsValues: List<String> = emptyList(),
    val whiteBalancePresets: List<String> = emptyList(),
    val colorModes: List<String> = emptyList(),
    val photoAspectRatios: List<String> = emptyList(),
    val fileFormats: List<String> = emptyList()
)

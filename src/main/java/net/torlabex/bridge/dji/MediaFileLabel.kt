package net.torlabex.bridge.dji

import dji.sdk.media.MediaFile

// Formats a media file as "name (size KB)", or "?" if reading it fails.
internal class MediaFileLabel : (MediaFile) -> CharSequence {
    /**
     * Integer division, so 1536 bytes shows as 1 KB and anything under 1024 bytes as 0 KB.
     */
    override fun invoke(file: MediaFile) = try {
        "${file.fileName} (${file.fileSize / 1024} KB)"
    } catch (e: Throwable) {
        "?"
    }
}

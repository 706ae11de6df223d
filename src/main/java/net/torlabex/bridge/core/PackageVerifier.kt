/*
 * Checks a mission package by comparing its source mission, compiled mission and capability
 * snapshot, recomputing hashes through StableHash and checking an Ed25519 signature. Each failed
 * check adds a message instead of returning early, so one report lists every problem found, and
 * valid is true only when that list stays empty.
 */
package net.torlabex.bridge.core

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/** Verify a mission package: mission and tenant consistency, checksums and publisher signature. */
object PackageVerifier {
    fun verify(file: MissionPackageFile, publicKeyBase64: String): VerificationReport {
        val errors = mutableListOf<String>()
        val sourceId = file.sourceMission["id"]?.jsonPrimitive?.content
        val compiledSourceId = file.compiledMission["sourceMissionId"]?.jsonPrimitive?.content
        // A missing source ID fails even when the compiled ID is also missing, because null never
        // counts as a match here.
        if (sourceId == null || sourceId != compiledSourceId) errors += "Source and compiled mission IDs do not match."
        val org = file.sourceMission["organizationId"]?.jsonPrimitive?.content
        if (org == null || org != file.compiledMission["organizationId"]?.jsonPrimitive?.content)
            errors += "Source and compiled mission tenants do not match."
        val profileId = file.capabilitySnapshot["id"]?.jsonPrimitive?.content
        if (profileId != file.capabilityProfileId) errors += "The package capability profile does not match."

        // getValue throws when the compiled mission has no trajectory key, so that case raises an
        // exception instead of being reported.
        val trajectory = file.compiledMission.getValue("trajectory").jsonArray
        if (StableHash.of(trajectory) != file.trajectoryHash)
            errors += "The trajectory was modified after compilation."

        if (StableHash.of(file.hashableContent()) != file.contentHash)
            errors += "The package content does not match its checksum."
        val expectedId = "${sourceId}@${file.contentHash}"
        if (file.packageId != expectedId) errors += "The package ID does not match its content."

        file.signature?.let {
            // The signed text joins package ID, content hash and release channel with dots, so
            // changing the channel alone breaks the signature.
            val signedText = "${file.packageId}.${file.contentHash}.${file.releaseChannel}"
            if (!Ed25519.verify(publicKeyBase64, signedText.toByteArray(Charsets.UTF_8), it)) {
                errors += "The package signature is missing or invalid."
            }
        } ?: errors.add("The package signature is missing or invalid.")
        return VerificationReport(valid = errors.isEmpty(), errors = errors)
    }
}

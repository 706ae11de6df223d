package net.torlabex.bridge.core.adapter

/**
 * A flat HUD/fly-screen snapshot. Field defaults stand in for values that are not present.
 */
data class HudSnapshot(
    // Attitude and speed
    val pitchDeg: Double = 0.0,
    val rollDeg: Double = 0.0,
    val yawDeg: Double = 0.0,
    val headingDeg: Double = 0.0,
    val horizontalSpeedMS: Double = 0.0,
    val verticalSpeedMS: Double = 0.0,
    // Position / home
    val homeLatitude: Double? = null,
    val homeLongitude: Double? = null,
    val homeSet: Boolean = false,
    val distanceHomeM: Double = 0.0,
    val bearingToHomeRelDeg: Double = 0.0,
    val gpsSignalLevel: Int = 0, // 0 = unknown
    // Flight state
    val flightModeString: String = "",
    val goingHome: Boolean = false,
    val goHomeStage: String? = null,
    val motorsOn: Boolean = false,
    val flightTimeSec: Int = 0,
    val takeoffAltitudeMsl: Double = 0.0,
    val orientationMode: String = "AIRCRAFT_HEADING",
    // Battery
    val batteryMah: Int = 0,
    val batteryFullMah: Int = 0, // full-charge capacity (mAh)
    val packVoltageMv: Int = 0,
    val batteryTempC: Double = 0.0,
    val dischargeMa: Int = 0,
    val healthPercent: Int = 100,
    val cycleCount: Int = 0,
    val uplinkQualityPercent: Double = 0.0,
    // Gimbal and storage
    val gimbalPitchDeg: Double = 0.0,
    val gimbalMode: String = "YAW_FOLLOW",
    val storageStatus: String = "OK",
    val availableShots: Int = 0,
    val availableRecordSeconds: Int = 0,
    val storageRemainingMb: Int = 0,
    val recordingElapsedSec: Int = 0,
    // Limits, remaining flight time and diagnostics
    val goHomeHeightM: Int = 0,
    val maxHeightM: Int = 0,
    val maxRadiusM: Int = 0,
    val batteryToHomePercent: Int = 0,
    val remainingFlightTimeSec: Int = 0,
    val diagnostics: List<String> = emptyList(),
    // Compass and IMU
    val compassState: String = "NOT_CALIBRATING",
    val compassHasError: Boolean = false,
    val imuPreheating: Boolean = false,
    val imuCalibration: String = "NONE",
    // Remote controller
    val rcBatteryPercent: Int = -1, // -1 = not reported
    val rcModeSwitch: String = "",
    val recordingVideo: Boolean = false,
)

package standin;

import dji.common.airlink.SignalQualityCallback;
import dji.common.battery.BatteryState;
import dji.common.error.DJIError;
import dji.common.flightcontroller.Attitude;
import dji.common.flightcontroller.FlightControllerState;
import dji.common.flightcontroller.GPSSignalLevel;
import dji.common.flightcontroller.GoHomeExecutionState;
import dji.common.flightcontroller.LocationCoordinate3D;
import dji.common.flightcontroller.ObstacleDetectionSector;
import dji.common.flightcontroller.ObstacleDetectionSectorWarning;
import dji.common.flightcontroller.VisionDetectionState;
import dji.common.flightcontroller.VisionSensorPosition;
import dji.common.flightcontroller.VisionSystemWarning;
import dji.common.flightcontroller.imu.IMUState;
import dji.common.flightcontroller.simulator.InitializationData;
import dji.common.flightcontroller.virtualstick.FlightControlData;
import dji.common.flightcontroller.virtualstick.FlightCoordinateSystem;
import dji.common.flightcontroller.virtualstick.RollPitchControlMode;
import dji.common.flightcontroller.virtualstick.VerticalControlMode;
import dji.common.flightcontroller.virtualstick.YawControlMode;
import dji.common.gimbal.GimbalMode;
import dji.common.gimbal.Rotation;
import dji.common.gimbal.RotationMode;
import dji.common.model.LocationCoordinate2D;
import dji.common.product.Model;
import dji.common.remotecontroller.HardwareState;
import dji.common.util.CommonCallbacks;
import dji.sdk.airlink.AirLink;
import dji.sdk.base.DJIDiagnostics;
import dji.sdk.battery.Battery;
import dji.sdk.flightcontroller.FlightAssistant;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.flightcontroller.Simulator;
import dji.sdk.gimbal.Gimbal;
import dji.sdk.mission.MissionControl;
import dji.sdk.products.Aircraft;
import dji.sdk.remotecontroller.RemoteController;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for a DJI aircraft (DJI MSDK 4.16.4 Aircraft and its components) as the SDK would hand it
 * over after a successful registration, which the stand-in SDK never makes. A test or a try makes
 * one and connects it itself:
 *
 * <pre>  val aircraft = StandInAircraft()
 *  DjiSdkRegisterCallback().onProductConnect(aircraft)</pre>
 *
 * It flies a point mass on a daemon timer at 10 Hz: takeoff to 1.2 m; landing, which stops at
 * 0.5 m until the landing is confirmed; go-home (up to the go-home height, back home at 10 m/s,
 * down and land); in virtual-stick mode the last stick data as GROUND-frame velocities (roll = north
 * m/s, pitch = east m/s, throttle = up m/s, yaw = heading in degrees), sticks counting as released
 * when no data came for a second. It keeps under the height limit and, when enabled, inside the
 * radius limit. The flight-controller state goes out every tick; battery, link, remote controller,
 * IMU, vision and diagnostics every second. Its camera streams about 30 chunks a second to the
 * primary video feed until it is destroyed. Tests read its state from the public fields (the
 * camera's from {@link #getCamera()}); {@link #destroy()} stops the timer.
 */
@SuppressWarnings("unchecked")
public class StandInAircraft extends Aircraft {
    private static final double TICK_S = 0.1;
    private static final double TAKEOFF_ALT_M = 1.2;
    private static final double CONFIRM_ALT_M = 0.5;
    private static final double M_PER_DEG = 111_320.0;

    private enum Phase { GROUND, TAKEOFF, AIRBORNE, LANDING, GO_HOME }

    /** Position (degrees; metres above the takeoff point), heading (degrees) and velocities (m/s). */
    public volatile double latitude, longitude, altitude, heading, velocityNorth, velocityEast, velocityUp;
    public volatile boolean flying, motorsOn, homeSet, simulatorActive, virtualSticks, landingConfirmationNeeded;
    public volatile double homeLatitude, homeLongitude;
    public volatile int satellites = 12;
    /** The last virtual-stick data the aircraft accepted. */
    public volatile FlightControlData lastStickData;
    public volatile int goHomeHeightM = 30, maxHeightM = 120, maxRadiusM = 500;
    public volatile boolean maxRadiusEnabled;
    public volatile double gimbalPitch;
    public volatile GimbalMode gimbalMode = GimbalMode.YAW_FOLLOW;
    public volatile double batteryPercent = 100;
    public volatile int rcBatteryPercent = 100;
    /** What the nose and tail vision sensors see, in metres (40 m: nothing in range). */
    public volatile float noseObstacleM = 40f, tailObstacleM = 40f;

    private Phase phase = Phase.GROUND;
    private GoHomeExecutionState goHomeStage = GoHomeExecutionState.NOT_EXECUTING;
    private boolean landingConfirmed;
    private long ticks, videoFrames;
    private long stickTick;
    private RollPitchControlMode rollPitchMode;
    private YawControlMode yawMode;
    private VerticalControlMode verticalMode;
    private FlightCoordinateSystem frame;
    private volatile FlightControllerState.Callback stateCallback;
    private volatile IMUState.Callback imuCallback;
    private volatile BatteryState.Callback batteryCallback;
    private volatile SignalQualityCallback uplinkCallback, downlinkCallback;
    private volatile VisionDetectionState.Callback visionCallback;
    private volatile dji.common.remotecontroller.BatteryState.Callback rcBatteryCallback;
    private volatile HardwareState.HardwareStateCallback rcHardwareCallback;
    private volatile DJIDiagnostics.DiagnosticsInformationCallback diagnosticsCallback;

    private final StandInCamera camera = new StandInCamera();
    private final FlightController flightController = new Controller();
    private final Gimbal gimbal = new StandInGimbal();
    private final Simulator simulator = new Simulator() {
        // Only the location and satellite count are taken from the initialization data, and the
        // rest is ignored; whether the simulator runs or not, the aircraft moves only by its own
        // point-mass steps in tick.
        public void start(InitializationData data, CommonCallbacks.CompletionCallback callback) {
            String error;
            synchronized (StandInAircraft.this) {
                error = flying ? "Land before starting the simulator." : null;
                if (error == null) {
                    latitude = data.getLocation().getLatitude();
                    longitude = data.getLocation().getLongitude();
                    satellites = data.getSatelliteCount();
                    simulatorActive = true;
                }
            }
            done(callback, error);
        }

        public void stop(CommonCallbacks.CompletionCallback callback) {
            simulatorActive = false;
            done(callback, null);
        }
    };
    private final FlightAssistant flightAssistant = new FlightAssistant() {
        public void setVisionDetectionStateUpdatedCallback(VisionDetectionState.Callback callback) { visionCallback = callback; }
    };
    private final Battery battery = new Battery() {
        public void setStateCallback(BatteryState.Callback callback) { batteryCallback = callback; }
    };
    private final AirLink airLink = new AirLink(null, null) {
        public void setUplinkSignalQualityCallback(SignalQualityCallback callback) { uplinkCallback = callback; }
        public void setDownlinkSignalQualityCallback(SignalQualityCallback callback) { downlinkCallback = callback; }
    };
    private final RemoteController remoteController = new RemoteController() {
        public void setHardwareStateCallback(HardwareState.HardwareStateCallback callback) { rcHardwareCallback = callback; }
        public void setChargeRemainingCallback(dji.common.remotecontroller.BatteryState.Callback callback) {
            rcBatteryCallback = callback;
        }
    };
    private final Timer timer = new Timer("standin-aircraft", true);

    public StandInAircraft() {
        super(null);
        MissionControl.getInstance().getActiveTrackOperator().stopTracking(null);
        every(100, this::tick);
        every(33, this::streamVideo);
    }

    /** Runs {@code work} on the aircraft's timer every {@code ms}; a throw is printed and the timer goes on. */
    private void every(long ms, Runnable work) {
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                try {
                    work.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }, ms, ms);
    }

    /**
     * Always DJI_AIR_2S in this stub, whereas DJI's Aircraft reports the model of the product
     * actually connected.
     */
    public Model getModel() { return Model.DJI_AIR_2S; }
    public FlightController getFlightController() { return flightController; }
    public StandInCamera getCamera() { return camera; }
    public Gimbal getGimbal() { return gimbal; }
    public Battery getBattery() { return battery; }
    public AirLink getAirLink() { return airLink; }
    public RemoteController getRemoteController() { return remoteController; }

    public void setDiagnosticsInformationCallback(DJIDiagnostics.DiagnosticsInformationCallback callback) {
        diagnosticsCallback = callback;
    }

    /** Stops the aircraft's timer: it reports and streams nothing more. */
    public void destroy() {
        timer.cancel();
    }

    /** Completes an SDK call: no error, or an error with this description. */
    static void done(CommonCallbacks.CompletionCallback callback, String error) {
        if (callback != null) callback.onResult(error == null ? null : new DJIError(error) { });
    }

    private void tick() {
        FlightControllerState state;
        synchronized (this) {
            step();
            state = state();
        }
        FlightControllerState.Callback callback = stateCallback;
        if (callback != null) callback.onUpdate(state);
        if (ticks % 10 == 0) reportEverySecond();
    }

    /** One chunk of the live picture: an Annex-B start code, an SEI unit (type 6), then the frame
     * number, the time in ms, heading, gimbal pitch and altitude at this moment. */
    private void streamVideo() {
        // Each chunk holds only the start code and the SEI unit, with no coded picture, unlike
        // DJI's primary video feed, which delivers the camera's H.264 video.
        ByteBuffer chunk = ByteBuffer.allocate(33);
        synchronized (this) {
            chunk.putInt(1).put((byte) 6).putLong(videoFrames++).putLong(System.currentTimeMillis())
                    .putFloat((float) heading).putFloat((float) gimbalPitch).putFloat((float) altitude);
        }
        StandInVideoFeeder.get().deliver(chunk.array());
    }

    private void step() {
        ticks++;
        double north = 0, east = 0, up = 0;
        if (phase == Phase.TAKEOFF) up = 1;
        else if (phase == Phase.LANDING) up = landingConfirmationNeeded ? 0 : -1;
        else if (phase == Phase.GO_HOME) {
            double[] v = goHomeVelocity();
            north = v[0];
            east = v[1];
            up = v[2];
        } else if (phase == Phase.AIRBORNE && virtualSticks && lastStickData != null && ticks - stickTick <= 10) {
            north = lastStickData.getRoll();
            east = lastStickData.getPitch();
            up = lastStickData.getVerticalThrottle();
            heading = Math.IEEEremainder(lastStickData.getYaw(), 360);
        }
        velocityNorth = north;
        velocityEast = east;
        velocityUp = up;
        latitude += north * TICK_S / M_PER_DEG;
        longitude += east * TICK_S / (M_PER_DEG * Math.cos(Math.toRadians(latitude)));
        altitude = Math.min(altitude + up * TICK_S, maxHeightM);
        double[] home = homeOffset();
        double distance = Math.hypot(home[0], home[1]);
        if (maxRadiusEnabled && homeSet && distance > maxRadiusM) {
            double back = 1 - maxRadiusM / distance;
            latitude += home[0] * back / M_PER_DEG;
            longitude += home[1] * back / (M_PER_DEG * Math.cos(Math.toRadians(latitude)));
        }
        if (phase == Phase.TAKEOFF && altitude >= TAKEOFF_ALT_M) {
            altitude = TAKEOFF_ALT_M;
            phase = Phase.AIRBORNE;
        }
        if (phase == Phase.LANDING && !landingConfirmed && altitude <= CONFIRM_ALT_M) {
            altitude = CONFIRM_ALT_M;
            landingConfirmationNeeded = true;
        }
        if (flying && altitude <= 0) {
            altitude = 0;
            flying = motorsOn = landingConfirmationNeeded = false;
            phase = Phase.GROUND;
            goHomeStage = GoHomeExecutionState.NOT_EXECUTING;
        }
        if (motorsOn) batteryPercent = Math.max(0, batteryPercent - 0.005);
    }

    /** Go-home stages: climb at 3 m/s to the go-home height, fly home at 10 m/s, descend at 2 m/s. */
    private double[] goHomeVelocity() {
        double[] home = homeOffset();
        double distance = Math.hypot(home[0], home[1]);
        if (goHomeStage == GoHomeExecutionState.GO_UP_TO_HEIGHT) {
            if (altitude < goHomeHeightM) return new double[] {0, 0, Math.min(3, (goHomeHeightM - altitude) / TICK_S)};
            goHomeStage = GoHomeExecutionState.AUTO_FLY_TO_HOME_POINT;
        }
        if (goHomeStage == GoHomeExecutionState.AUTO_FLY_TO_HOME_POINT) {
            if (distance > 0.1) {
                double speed = Math.min(10, distance / TICK_S) / distance;
                heading = Math.toDegrees(Math.atan2(home[1], home[0]));
                return new double[] {home[0] * speed, home[1] * speed, 0};
            }
            goHomeStage = GoHomeExecutionState.GO_DOWN_TO_GROUND;
        }
        return new double[] {0, 0, -2};
    }

    /** North and east metres from the aircraft to its home point. */
    private double[] homeOffset() {
        if (!homeSet) return new double[] {0, 0};
        return new double[] {(homeLatitude - latitude) * M_PER_DEG,
                (homeLongitude - longitude) * M_PER_DEG * Math.cos(Math.toRadians(latitude))};
    }

    private FlightControllerState state() {
        FlightControllerState s = new FlightControllerState();
        s.setAircraftLocation(new LocationCoordinate3D(latitude, longitude, (float) altitude));
        s.setVelocityX((float) velocityNorth);
        s.setVelocityY((float) velocityEast);
        s.setVelocityZ((float) -velocityUp);
        // Pitch and roll are always 0 in this stub; a real flight controller reports the
        // aircraft's measured attitude, which tilts as it moves.
        s.setAttitude(new Attitude(0, 0, heading));
        s.setFlying(flying);
        s.setMotorsOn(motorsOn);
        s.setHomeLocationSet(homeSet);
        if (homeSet) s.setHomeLocation(new LocationCoordinate2D(homeLatitude, homeLongitude));
        s.setSatelliteCount(satellites);
        s.setGPSSignalLevel(GPSSignalLevel.values()[Math.min(5, satellites / 2)]);
        s.setGoingHome(phase == Phase.GO_HOME);
        s.setGoHomeExecutionState(goHomeStage);
        s.setIslandingConfirmationNeeded(landingConfirmationNeeded);
        s.setFlightModeString(phase == Phase.TAKEOFF ? "AutoTakeoff" : phase == Phase.LANDING ? "AutoLanding"
                : phase == Phase.GO_HOME ? "GoHome" : flying && virtualSticks ? "Joystick" : "P-GPS");
        return s;
    }

    private void reportEverySecond() {
        BatteryState.Callback b = batteryCallback;
        if (b != null) {
            b.onUpdate(new BatteryState.Builder().chargeRemainingInPercent((int) Math.round(batteryPercent))
                    .voltage((int) (10_500 + 21 * batteryPercent)).current(motorsOn ? -6000 : 0)
                    .temperature(motorsOn ? 40f : 25f).fullChargeCapacity(3500).build());
        }
        double[] home = homeOffset();
        int link = (int) Math.max(0, 100 - Math.hypot(home[0], home[1]) / 100);
        SignalQualityCallback up = uplinkCallback, down = downlinkCallback;
        if (up != null) up.onUpdate(link);
        if (down != null) down.onUpdate(link);
        dji.common.remotecontroller.BatteryState.Callback rcBattery = rcBatteryCallback;
        int rcPercent = rcBatteryPercent;
        if (rcBattery != null) rcBattery.onUpdate(new dji.common.remotecontroller.BatteryState(50 * rcPercent, rcPercent));
        HardwareState.HardwareStateCallback rc = rcHardwareCallback;
        // Only the flight-mode switch is set, fixed at POSITION_ONE; sticks and buttons stay at
        // the builder's defaults, unlike a real remote controller, which reports them as they
        // move.
        if (rc != null) rc.onUpdate(new HardwareState.Builder().flightModeSwitch(HardwareState.FlightModeSwitch.POSITION_ONE)
                .build());
        IMUState.Callback imu = imuCallback;
        // An IMU state with every field at its default, unlike DJI's, which carries the sensors'
        // actual status.
        if (imu != null) imu.onUpdate(new IMUState());
        VisionDetectionState.Callback vision = visionCallback;
        if (vision != null) {
            vision.onUpdate(vision(VisionSensorPosition.NOSE, noseObstacleM));
            vision.onUpdate(vision(VisionSensorPosition.TAIL, tailObstacleM));
        }
        DJIDiagnostics.DiagnosticsInformationCallback diagnostics = diagnosticsCallback;
        // Always an empty list in this stub, whereas DJI's diagnostics callback reports the
        // product's current problems.
        if (diagnostics != null) diagnostics.onUpdate(List.of());
        camera.report();
    }

    /** Four sectors at the given distance, warning level 1 (beyond 10 m) up to 6 (under 1 m). */
    private static VisionDetectionState vision(VisionSensorPosition position, float distance) {
        int level = 0;
        for (double limit : new double[] {10, 5, 3, 2, 1}) if (distance < limit) level++;
        ObstacleDetectionSector sector = new ObstacleDetectionSector(ObstacleDetectionSectorWarning.values()[level], distance);
        ObstacleDetectionSector[] sectors = {sector, sector, sector, sector};
        VisionSystemWarning warning = level >= 3 ? VisionSystemWarning.DANGEROUS : VisionSystemWarning.SAFE;
        return VisionDetectionState.createInstance(true, distance, warning, sectors, position, false, level);
    }

    private synchronized void setHomeHere() {
        homeLatitude = latitude;
        homeLongitude = longitude;
        homeSet = true;
    }

    private static String range(int value, int min, int max) {
        return value < min || value > max ? "The value must be within " + min + ".." + max + "." : null;
    }

    private final class Controller extends FlightController {
        public FlightAssistant getFlightAssistant() { return flightAssistant; }
        public Simulator getSimulator() { return simulator; }
        public void setStateCallback(FlightControllerState.Callback callback) { stateCallback = callback; }
        public void setIMUStateCallback(IMUState.Callback callback) { imuCallback = callback; }

        public void startTakeoff(CommonCallbacks.CompletionCallback callback) {
            String error;
            synchronized (StandInAircraft.this) {
                error = flying ? "The aircraft is already flying." : null;
                if (error == null) {
                    setHomeHere();
                    flying = motorsOn = true;
                    phase = Phase.TAKEOFF;
                }
            }
            done(callback, error);
        }

        public void startLanding(CommonCallbacks.CompletionCallback callback) {
            String error;
            synchronized (StandInAircraft.this) {
                error = flying ? null : "The aircraft is not flying.";
                if (error == null) {
                    phase = Phase.LANDING;
                    landingConfirmed = false;
                    goHomeStage = GoHomeExecutionState.NOT_EXECUTING;
                }
            }
            done(callback, error);
        }

        public void confirmLanding(CommonCallbacks.CompletionCallback callback) {
            boolean pending;
            synchronized (StandInAircraft.this) {
                pending = landingConfirmationNeeded;
                landingConfirmed |= pending;
                landingConfirmationNeeded = false;
            }
            done(callback, pending ? null : "No landing waits for confirmation.");
        }

        public void startGoHome(CommonCallbacks.CompletionCallback callback) {
            String error;
            synchronized (StandInAircraft.this) {
                error = !flying ? "The aircraft is not flying." : !homeSet ? "No home point is recorded." : null;
                if (error == null) {
                    phase = Phase.GO_HOME;
                    goHomeStage = GoHomeExecutionState.GO_UP_TO_HEIGHT;
                }
            }
            done(callback, error);
        }

        public void setHomeLocationUsingAircraftCurrentLocation(CommonCallbacks.CompletionCallback callback) {
            setHomeHere();
            done(callback, null);
        }

        public void setRollPitchControlMode(RollPitchControlMode mode) { rollPitchMode = mode; }
        public void setYawControlMode(YawControlMode mode) { yawMode = mode; }
        public void setVerticalControlMode(VerticalControlMode mode) { verticalMode = mode; }
        public void setRollPitchCoordinateSystem(FlightCoordinateSystem system) { frame = system; }

        public void setVirtualStickModeEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback) {
            virtualSticks = enabled;
            done(callback, null);
        }

        /**
         * Only this one combination of modes is accepted; DJI's SDK also flies ANGLE roll/pitch,
         * the BODY frame, POSITION throttle and ANGULAR_VELOCITY yaw, which this stub rejects with
         * an error.
         */
        public void sendVirtualStickFlightControlData(FlightControlData data, CommonCallbacks.CompletionCallback callback) {
            boolean modes = rollPitchMode == RollPitchControlMode.VELOCITY && frame == FlightCoordinateSystem.GROUND
                    && verticalMode == VerticalControlMode.VELOCITY && yawMode == YawControlMode.ANGLE;
            String error = !virtualSticks ? "Virtual-stick mode is off."
                    : !modes ? "The stand-in flies VELOCITY roll/pitch in the GROUND frame, VELOCITY throttle and ANGLE yaw."
                    : null;
            if (error == null) {
                synchronized (StandInAircraft.this) {
                    lastStickData = data;
                    stickTick = ticks;
                }
            }
            done(callback, error);
        }

        public void setGoHomeHeightInMeters(int meters, CommonCallbacks.CompletionCallback callback) {
            String error = range(meters, 20, maxHeightM);
            if (error == null) goHomeHeightM = meters;
            done(callback, error);
        }

        public void setMaxFlightHeight(int meters, CommonCallbacks.CompletionCallback callback) {
            String error = range(meters, 20, 500);
            if (error == null) maxHeightM = meters;
            done(callback, error);
        }

        public void setMaxFlightRadius(int meters, CommonCallbacks.CompletionCallback callback) {
            String error = range(meters, 15, 8000);
            if (error == null) maxRadiusM = meters;
            done(callback, error);
        }

        public void setMaxFlightRadiusLimitationEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback) {
            maxRadiusEnabled = enabled;
            done(callback, null);
        }

        public void getGoHomeHeightInMeters(CommonCallbacks.CompletionCallbackWith<Integer> callback) {
            callback.onSuccess(goHomeHeightM);
        }

        public void getMaxFlightHeight(CommonCallbacks.CompletionCallbackWith<Integer> callback) {
            callback.onSuccess(maxHeightM);
        }

        public void getMaxFlightRadius(CommonCallbacks.CompletionCallbackWith<Integer> callback) {
            callback.onSuccess(maxRadiusM);
        }
    }

    private final class StandInGimbal extends Gimbal {
        /**
         * The mode is only stored; rotate ignores it, whereas on a real gimbal the mode changes
         * how the gimbal follows the aircraft's yaw.
         */
        public void setMode(GimbalMode mode, CommonCallbacks.CompletionCallback callback) {
            gimbalMode = mode;
            done(callback, null);
        }

        /** Pitch only, kept within -90..20 degrees. */
        public void rotate(Rotation rotation, CommonCallbacks.CompletionCallback callback) {
            double pitch = rotation.getPitch() + (rotation.getMode() == RotationMode.ABSOLUTE_ANGLE ? 0 : gimbalPitch);
            gimbalPitch = Math.max(-90, Math.min(20, pitch));
            done(callback, null);
        }

        public void reset(CommonCallbacks.CompletionCallback callback) {
            gimbalPitch = 0;
            done(callback, null);
        }
    }
}

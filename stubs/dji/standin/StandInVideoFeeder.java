package standin;

import dji.sdk.camera.VideoFeeder;

/**
 * Stand-in for the live video of a DJI aircraft (DJI MSDK 4.16.4 VideoFeeder's primary feed): the
 * stand-in aircraft's camera hands it chunks, which reach every listener.
 */
public class StandInVideoFeeder extends VideoFeeder {
    public static StandInVideoFeeder get() {
        return (StandInVideoFeeder) VideoFeeder.getInstance();
    }

    public void deliver(byte[] chunk) {
        for (VideoDataListener listener : listeners) listener.onReceive(chunk, chunk.length);
    }
}

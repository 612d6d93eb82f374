// Plain stand-in for the Android org.webrtc.Camera1Enumerator class: two fake cameras, one front, one back.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class Camera1Enumerator implements CameraEnumerator {
    private static final String FRONT = "Camera 0, Facing front, Orientation 270";
    private static final String BACK = "Camera 1, Facing back, Orientation 90";

    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        // These are always the same two names, where the Android class lists the device's actual
        // cameras, and the captureToTexture argument is ignored.
        return new String[] {FRONT, BACK};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    @Override
    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
        if (FRONT.equals(deviceName) || BACK.equals(deviceName)) {
            int[][] sizes = {{320, 240}, {640, 480}, {1280, 720}};
            for (int[] size : sizes) {
                formats.add(new CameraEnumerationAndroid.CaptureFormat(size[0], size[1],
                        new CameraEnumerationAndroid.CaptureFormat.FramerateRange(15000, 30000)));
            }
        }
        return formats;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName,
            CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (!FRONT.equals(deviceName) && !BACK.equals(deviceName)) {
            return null;
        }
        return new StandInCameraCapturer(deviceName, FRONT.equals(deviceName) ? BACK : FRONT,
                FRONT.equals(deviceName), eventsHandler);
    }
}

// Plain stand-in for the Android org.webrtc.MediaCodecVideoEncoder class; there is no hardware codec here.
package org.webrtc;

public class MediaCodecVideoEncoder {
    public static boolean isVp8HwSupported() {
        return false;
    }

    public static boolean isH264HwSupported() {
        return false;
    }
}

package sg.com.norreto.skylink.sdk.listener;

import android.graphics.Point;

import org.webrtc.SurfaceViewRenderer;

import sg.com.norreto.skylink.sdk.rtc.SkylinkCaptureFormat;

/**
 * Callbacks for local and remote media. They cover the views that render video, remote Peers
 * muting audio or video, and video resolutions for the input, sent and received sides. Only the
 * input side also gets a SkylinkCaptureFormat.
 */
public interface MediaListener {

    /** Callback to receive local MediaStream.
     */
    void onLocalMediaCapture(SurfaceViewRenderer localVideoView);

    /**
     * Callback for receiving remote audio status change
     * @param peerId The remote peer id.
     * @param isAudioMuted TRUE if remote peer has muted audio, or FALSE otherwise.
     */
    void onRemotePeerAudioToggle(String peerId, boolean isAudioMuted);

    /**
     * Callback for receiving remote video status change
     * @param peerId The remote peer id.
     * @param isVideoMuted TRUE if remote peer has muted video, or FALSE otherwise.
     */
    void onRemotePeerVideoToggle(String peerId, boolean isVideoMuted);

    /** Callback to configure remote MediaStream received.
     */
    void onRemotePeerMediaReceive(String peerId, SurfaceViewRenderer remoteVideoView);

    /** Callback on obtaining user-input video resolution.
     */
    void onInputVideoResolutionObtained(int width, int height, int fps, SkylinkCaptureFormat captureFormat);

    /** Callback for when received video resolution of an incoming call has been obtained.
     */
    void onReceivedVideoResolutionObtained(String peerId, int width, int height, int fps);

    /** Callback for when sent (outgoing) video resolution has been obtained.
     */
    void onSentVideoResolutionObtained(String peerId, int width, int height, int fps);

    /**
     * Callback fires when there is video resolution difference between the previous received video and the new received one
     */
    void onVideoSizeChange(String peerId, Point size);
}

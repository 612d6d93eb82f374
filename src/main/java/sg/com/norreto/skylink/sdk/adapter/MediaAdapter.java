/*
 * A MediaListener whose eight callbacks only compose a description and return, so an app can
 * override just the media events it needs. The video views passed in are not attached to any
 * layout here, so no local or remote video is shown unless the matching callback is overridden.
 */
package sg.com.norreto.skylink.sdk.adapter;

import android.graphics.Point;

import org.webrtc.SurfaceViewRenderer;

import sg.com.norreto.skylink.sdk.listener.MediaListener;
import sg.com.norreto.skylink.sdk.rtc.SkylinkCaptureFormat;

public class MediaAdapter implements MediaListener {

    // Log tag name
    private static final String logTag = MediaAdapter.class.getName();

    public MediaAdapter() { }

    @Override
    public void onLocalMediaCapture(SurfaceViewRenderer localVideoView) {
        // The view is only concatenated through its toString. Rendering it is left to an
        // overriding app.
        String logMessage = "[MdA][onLocalMedia] Local video view " + localVideoView +
                ". However, app did not implement MediaListener, hence not sending to app.";
    }

    @Override
    public void onRemotePeerAudioToggle(String peerId, boolean isAudioMuted) {
        // true means the Peer muted its audio, false that it unmuted.
        String logMessage = "[MdA][onAudioToggle] Peer " + peerId + " audio muted: " + isAudioMuted +
                ". However, app did not implement MediaListener, hence not sending to app.";
    }

    @Override
    public void onRemotePeerVideoToggle(String peerId, boolean isVideoMuted) {
        String logMessage = "[MdA][onVideoToggle] Peer " + peerId + " video muted: " + isVideoMuted +
                ". However, app did not implement MediaListener, hence not sending to app.";
    }

    @Override
    public void onRemotePeerMediaReceive(String peerId, SurfaceViewRenderer remoteVideoView) {
        // As with local capture, the remote view is only concatenated and never displayed here.
        String logMessage = "[MdA][onRemoteMedia] Peer " + peerId + " video view " + remoteVideoView +
                ". However, app did not implement MediaListener, hence not sending to app.";
    }

    @Override
    public void onInputVideoResolutionObtained(int width, int height, int fps, SkylinkCaptureFormat captureFormat) {
        // e.g. (640, 480, 30, format) gives "640x480@30 " followed by the format's toString.
        String logMessage = "[MdA][onInputRes] " + width + "x" + height + "@" + fps + " " + captureFormat +
                ". However, app did not implement MediaListener, hence not sending to app.";
    }

    @Override
    public void onReceivedVideoResolutionObtained(String peerId, int width, int height, int fps) {
        // The same width x height @ fps form as the input resolution, prefixed with the Peer id.
        String logMessage = "[MdA][onRecvRes] Peer " + peerId + ": " + width + "x" + height + "@" + fps +
                ". However, app did not implement MediaListener, hence not sending to app.";
    }

    @Override
    public void onSentVideoResolutionObtained(String peerId, int width, int height, int fps) {
        String logMessage = "[MdA][onSentRes] Peer " + peerId + ": " + width + "x" + height + "@" + fps +
                ". However, app did not implement MediaListener, hence not sending to app.";
    }

    @Override
    public void onVideoSizeChange(String peerId, Point size) {
        // size is printed with Point's toString, which gives its x and y.
        String logMessage = "[MdA][onVideoSize] Peer " + peerId + ": " + size +
                ". However, app did not implement MediaListener, hence not sending to app.";
    }
}

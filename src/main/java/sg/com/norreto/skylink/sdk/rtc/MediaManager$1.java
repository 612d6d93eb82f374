package sg.com.norreto.skylink.sdk.rtc;

import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * Handles a remote stream that has video: renders its first video track, keeps the view under the
 * peer id, then tells the listeners.
 */
final class MediaManager$1 implements Runnable {
    final NamedLock val$lock;
    final Peer val$peer;
    final String val$peerId;
    final MediaStream val$stream;
    final MediaManager mediaManager;

    MediaManager$1(MediaManager mediaManager, MediaStream mediaStream, String peerId, NamedLock namedLock, Peer peer) {
        this.mediaManager = mediaManager;
        this.val$stream = mediaStream;
        this.val$peerId = peerId;
        this.val$lock = namedLock;
        this.val$peer = peer;
    }

    public final void run() {
        // Only the first video track is used, so the stream must hold at least one; get(0) on an
        // empty track list throws.
        SurfaceViewRenderer renderer = this.mediaManager.createVideoView((VideoTrack) this.val$stream.videoTracks.get(0), RendererCommon.ScalingType.SCALE_ASPECT_FIT, this.val$peerId, this.val$lock);
        if (renderer != null) {
            this.mediaManager.remoteVideoViews.put(this.val$peerId, renderer);
        }
        // onRemotePeerJoin fires once per peer, because the flag is set straight after the first
        // call.
        if (!this.val$peer.isIceRestartPending) {
            MediaManager.skylinkConnection.getRemotePeerListener().onRemotePeerJoin(this.val$peerId, this.val$peer.userInfo.getUserData(), this.val$peer.peerConfig.isEnableDataChannel());
            this.val$peer.isIceRestartPending = true;
        }
        // Sent even when the renderer is null, so listeners must accept a null view.
        MediaManager.skylinkConnection.getMediaListener().onRemotePeerMediaReceive(this.val$peerId, renderer);
    }
}

/*
 * Shows a remote Peer's video: it makes a view for the stream's video, keeps it by Peer id,
 * reports the join once, then passes the view to the MediaListener.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

final class RemoteVideoStreamTask implements Runnable {
    final NamedLock lock;
    final Peer peer;
    final String peerId;
    final MediaStream stream;
    final MediaManager mediaManager;

    RemoteVideoStreamTask(MediaManager mediaManager, MediaStream mediaStream, String peerId, NamedLock namedLock, Peer peer) {
        this.mediaManager = mediaManager;
        this.stream = mediaStream;
        this.peerId = peerId;
        this.lock = namedLock;
        this.peer = peer;
    }

    public final void run() {
        // Only the first video track is shown, so the stream must hold at least one, or get(0)
        // throws. The named lock is handed on to createVideoView.
        SurfaceViewRenderer renderer = this.mediaManager.createVideoView(this.stream.videoTracks.get(0), RendererCommon.ScalingType.SCALE_ASPECT_FIT, this.peerId, this.lock);
        // A null view is not stored in remoteVideoViews, but it is still passed to
        // onRemotePeerMediaReceive below.
        if (renderer != null) {
            this.mediaManager.remoteVideoViews.put(this.peerId, renderer);
        }
        if (!this.peer.isJoinReported) {
            MediaManager.skylinkConnection.getRemotePeerListener().onRemotePeerJoin(this.peerId, this.peer.userInfo.getUserData(), this.peer.peerConfig.isEnableDataChannel());
            this.peer.isJoinReported = true;
        }
        MediaManager.skylinkConnection.getMediaListener().onRemotePeerMediaReceive(this.peerId, renderer);
    }
}

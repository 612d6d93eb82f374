package sg.com.norreto.skylink.sdk.rtc;

/**
 * Remote stream without video: the same join and receive callbacks as the video path, but with a
 * null view.
 */
final class MediaManager$8 implements Runnable {
    final Peer val$peer;
    final String val$peerId;
    final MediaManager mediaManager;

    MediaManager$8(MediaManager mediaManager, String peerId, Peer peer) {
        this.mediaManager = mediaManager;
        this.val$peerId = peerId;
        this.val$peer = peer;
    }

    public final void run() {
        StringBuilder stringBuilder = new StringBuilder("NO video track has been added to Peer ");
        stringBuilder.append(this.val$peerId);
        stringBuilder.append(".");
        String stringBuilder2 = stringBuilder.toString();
        StringBuilder stringBuilder3 = new StringBuilder("[addMediaStream] ");
        stringBuilder3.append(stringBuilder2);
        stringBuilder3.append(" I.e., to its PeerConnection.");
        String stringBuilder4 = stringBuilder3.toString();
        SkylinkLogger.logInfo(MediaManager.TAG, stringBuilder2);
        SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder4);
        // The same once-per-peer join guard as the video path: the flag is set right after the
        // first call.
        if (!this.val$peer.isIceRestartPending) {
            MediaManager.skylinkConnection.getRemotePeerListener().onRemotePeerJoin(this.val$peerId, this.val$peer.userInfo.getUserData(), this.val$peer.peerConfig.isEnableDataChannel());
            this.val$peer.isIceRestartPending = true;
        }
        // A null view tells the listener this peer's media has no video.
        MediaManager.skylinkConnection.getMediaListener().onRemotePeerMediaReceive(this.val$peerId, null);
    }
}

/*
 * Reports a remote Peer whose stream has no video track: it logs this, tells the
 * RemotePeerListener that the Peer joined if that was not yet reported, then tells the
 * MediaListener that media arrived, giving a null view.
 */
package sg.com.norreto.skylink.sdk.rtc;

final class RemoteStreamWithoutVideoTask implements Runnable {
    final Peer peer;
    final String peerId;
    final MediaManager mediaManager;

    RemoteStreamWithoutVideoTask(MediaManager mediaManager, String peerId, Peer peer) {
        this.mediaManager = mediaManager;
        this.peerId = peerId;
        this.peer = peer;
    }

    public final void run() {
        String log = "NO video track has been added to Peer " + this.peerId + ".";
        SkylinkLogger.logInfo(MediaManager.TAG, log);
        SkylinkLogger.logDebug(MediaManager.TAG, "[addMediaStream] " + log + " I.e., to its PeerConnection.");
        // The isJoinReported flag, which RemoteVideoStreamTask also sets, keeps the join report to
        // once per Peer and before its media report.
        if (!this.peer.isJoinReported) {
            MediaManager.skylinkConnection.getRemotePeerListener().onRemotePeerJoin(this.peerId, this.peer.userInfo.getUserData(), this.peer.peerConfig.isEnableDataChannel());
            this.peer.isJoinReported = true;
        }
        MediaManager.skylinkConnection.getMediaListener().onRemotePeerMediaReceive(this.peerId, null);
    }
}

/*
 * Tells the app's remote peer listener that a remote Peer left; removePeer posts it to the UI
 * thread once the Peer is disposed and removed from the pool.
 */
package sg.com.norreto.skylink.sdk.rtc;

final class RemotePeerLeaveTask implements Runnable {

    final PeerManager peerManager;
    final String peerId;
    final String message;
    /**
     * removePeer reads this before disposing the Peer, because the Peer is no longer in the pool
     * when this task runs.
     */
    final UserInfo userInfo;

    RemotePeerLeaveTask(PeerManager peerManager, String peerId, String message, UserInfo userInfo) {
        this.peerManager = peerManager;
        this.peerId = peerId;
        this.message = message;
        this.userInfo = userInfo;
    }

    @Override
    public final void run() {
        peerManager.skylinkConnection.getRemotePeerListener().onRemotePeerLeave(peerId, message, userInfo);
    }
}

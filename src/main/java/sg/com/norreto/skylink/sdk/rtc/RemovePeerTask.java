/*
 * Removes a Peer with a non-null leave message, so that removePeer disposes it and, for a remote
 * Peer, notifies the app.
 */
package sg.com.norreto.skylink.sdk.rtc;

final class RemovePeerTask implements Runnable {

    final PeerManager peerManager;
    final String peerId;

    RemovePeerTask(PeerManager peerManager, String peerId) {
        this.peerManager = peerManager;
        this.peerId = peerId;
    }

    @Override
    public final void run() {
        this.peerManager.removePeer(peerId, "The peer has left the room", false);
    }
}

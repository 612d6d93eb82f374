package sg.com.norreto.skylink.sdk.listener;

/**
 * Listener for binary data sent by Peers.
 */
public interface DataTransferListener {

    /**
     * Binary data from a Peer has arrived in full.
     */
    public void onDataReceive(String remotePeerId, byte[] data);
}

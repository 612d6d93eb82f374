package sg.com.norreto.skylink.sdk.rtc;

/**
 * The rules a PeerPool follows.
 */
interface PeerPolicy {

    int getMaxPeers();

    boolean isPeerMcu(String peerId);
}

package sg.com.norreto.skylink.sdk.rtc;

/**
 * Receives the raw text of each signaling message.
 */
interface SignalingListener {

    void onMessage(String message);
}

/*
 * Contract for a signaling transport that sends text and reports connection state.
 */
package sg.com.norreto.skylink.sdk.rtc;

interface SignalingConnection {

    boolean send(String message);

    boolean isConnected();

}

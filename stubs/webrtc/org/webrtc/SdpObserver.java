// Stand-in for the Android org.webrtc.SdpObserver interface; webrtc-java results are forwarded to it.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}

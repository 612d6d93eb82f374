/*
 * Turns a "candidate" signalling message into an IceCandidate and passes it to the peer manager
 * for the Peer named by "mid".
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

/**
 * Handles "candidate": a remote Peer's ICE candidate.
 */
class CandidateMessageProcessor implements MessageProcessor {
    /**
     * Must be set through setSkylinkConnection before process runs.
     */
    private SkylinkConnection skylinkConnection;

    @Override
    public void process(JSONObject jsonObject) throws JSONException {
        // A missing "mid" or "id" becomes an empty string. A missing "label" or "candidate" throws
        // a JSONException from getInt or getString.
        String peerId = Utils.jsonGetString(jsonObject, "mid", "");
        IceCandidate candidate = new IceCandidate(Utils.jsonGetString(jsonObject, "id", ""),
                jsonObject.getInt("label"), jsonObject.getString("candidate"));
        skylinkConnection.peerManager.addRemoteCandidate(peerId, candidate);
    }

    @Override
    public void setSkylinkConnection(SkylinkConnection skylinkConnection) {
        this.skylinkConnection = skylinkConnection;
    }
}

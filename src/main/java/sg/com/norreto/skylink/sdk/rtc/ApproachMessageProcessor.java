/*
 * Handles an incoming approach signal by reading the target Peer id and asking the PeerManager
 * whether another Peer can be added. The APPROACH signaling message is sent to that target only if
 * the answer is yes, and either outcome is logged. setSkylinkConnection must be called before
 * process, since process reads the PeerManager from the stored connection.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONException;
import org.json.JSONObject;

class ApproachMessageProcessor implements MessageProcessor {
    private final static String LOG_TAG = ApproachMessageProcessor.class.getName();
    private SkylinkConnection skylinkConnection;

    @Override
    public void process(JSONObject jsonObject) throws JSONException {
        String logMessage = "[recvApproach] ";
        // getString throws JSONException when "target" is missing, so such a message stops before
        // any Peer check.
        String approachPeerId = jsonObject.getString("target");

        PeerManager peerManager = skylinkConnection.peerManager;

        if (!peerManager.canAddPeer(approachPeerId)) {
            logMessage += "Unable to Approach Peer " + approachPeerId + "!";
            SkylinkLogger.logWarning(PeerManager.TAG, logMessage);
            return;
        }

        peerManager.sendSignalingMessage(ServerMessageHandler.MessageType.APPROACH,
                approachPeerId);

        logMessage += "Approaching Peer " + approachPeerId + ".";
        SkylinkLogger.logWarning(PeerManager.TAG, logMessage);
    }

    @Override
    public void setSkylinkConnection(SkylinkConnection skylinkConnection) {
        this.skylinkConnection = skylinkConnection;
    }
}

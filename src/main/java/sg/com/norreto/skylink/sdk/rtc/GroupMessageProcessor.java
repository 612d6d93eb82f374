/*
 * Unpacks a grouped signaling message. Each string in its "lists" array is passed, in array order,
 * to the signaling listener's onMessage as a single message. When the connection service or its
 * listener is missing, nothing is delivered and the reason is added to one debug log line. That
 * line is written after the checks and the loop.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GroupMessageProcessor implements MessageProcessor {
    private final static String LOG_TAG = GroupMessageProcessor.class.getName();
    private SkylinkConnection skylinkConnection;

    @Override
    public void process(JSONObject jsonObject) throws JSONException {
        SkylinkConnectionService skylinkConnectionService = skylinkConnection.connectionService;

        String logMessage = "[GrpMsgProc][process] Unable to call onMessage() ";

        if (null == skylinkConnectionService) {
            logMessage += "as skylinkConnectionService is null!";
        } else {
            SignalingListener signalingMessageListener =
                    skylinkConnectionService.getSignalingMessageProcessingService();

            if (null == signalingMessageListener) {
                logMessage += "as signalingMessageListener is null!";
            } else {
                JSONArray messages = jsonObject.getJSONArray("lists");
                for (int i = 0; i < messages.length(); i++) {
                    // The cast expects each array entry to be a String. A non-string entry throws
                    // ClassCastException and stops delivery of the entries after it.
                    String message = (String) messages.get(i);
                    if (!"".equals(message)) {
                        signalingMessageListener.onMessage(message);
                    } else {
                        // Empty strings are skipped and their index is added to the log, and the
                        // loop goes on. For example, for ["a", "", "b"], onMessage gets "a" and
                        // then "b", and the log notes [1].
                        logMessage += "\r\nfor null message at [" + i + "]!";
                    }
                }
            }
        }
        SkylinkLogger.logDebug(LOG_TAG, logMessage);
    }

    @Override
    public void setSkylinkConnection(SkylinkConnection skylinkConnection) {
        this.skylinkConnection = skylinkConnection;
    }
}

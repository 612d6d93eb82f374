/*
 * Takes raw signaling text from the server, parses it as JSON, drops messages aimed at another
 * peer or another room, and passes each remaining message to the processor that the factory
 * returns for its "type" field. The work runs while holding the shared disconnect lock from
 * SkylinkConnection, so a disconnect cannot run alongside a message that is being handled. The
 * connection state is checked both before parsing and right before processing. Outgoing messages
 * go the other way, from sendMessage to the SignalingMessageQueue.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONException;
import org.json.JSONObject;

class ServerMessageHandler implements SignalingListener {

    private static final String TAG = ServerMessageHandler.class.getName();
    private final MessageProcessorFactory messageProcessorFactory;
    private final SkylinkConnection connection;
    private SkylinkConnectionService connectionService;
    /**
     * The constructor does not set this, so it must be assigned before sendMessage is called.
     */
    SignalingMessageQueue messageBatcher;

    public ServerMessageHandler(SkylinkConnection connection, SkylinkConnectionService connectionService, MessageProcessorFactory messageProcessorFactory) {
        this.messageProcessorFactory = messageProcessorFactory;
        this.connection = connection;
        this.connectionService = connectionService;
    }

    /**
     * Hands the message straight to the queue without taking the disconnect lock that onMessage
     * uses.
     */
    public void sendMessage(JSONObject message){
        messageBatcher.sendMessage(message);
    }

    @Override
    public void onMessage(final String peerMessage) {
        // Do not disconnect during processing, parallely.
        Object messageLock = SkylinkConnection.getDisconnectMsgLock();
        // The Utils lock calls bracket the synchronized block in the order waiting, acquired,
        // released.
        Utils.lockWaiting(messageLock);
        synchronized (messageLock) {
            Utils.lockAcquired(messageLock);
            // This is checked under the lock, so a message that arrives once a disconnect has
            // begun is dropped before it is parsed.
            if (connection.isDisconnectingOrDisconnected()) {
                return;
            }
            SkylinkLogger.logDebug(TAG, "[onMessage] raw data:\n" + peerMessage);
            try {
                JSONObject peerMessageJSON = new JSONObject(peerMessage);

                // getString throws JSONException when "type" is absent, so such a message ends in
                // the read-error branch below.
                final String type = peerMessageJSON.getString("type");
                // Ignore messages with target mismatch about ourselves.
                final String target = Utils.jsonGetString(peerMessageJSON, "target", null);
                final String rid = Utils.jsonGetString(peerMessageJSON, "rid", null);
                String peerId = connection.getPeerId();
                // For example, with target "B", our peer id "A" and type "offer", the message is
                // dropped. With type "approach" it goes on to the room check. While our peer id is
                // still null, no target check is made.
                if (target != null && peerId != null && !target.equals(peerId)
                        // Still process APPROACH messages.
                        && !MessageType.APPROACH.value.equalsIgnoreCase(type)) {
                    String errorMessage = "[ERROR:28]";
                    String errorMessageLogDebug = errorMessage
                            + "Ignoring the message: " + "\"" + peerMessage + "\".\n"
                            + "Due to target mismatch." + "\"target\": " + target + ". "
                            + "Our PeerId:" + peerId + ". " + "\"type\": " + type;
                    SkylinkLogger.logWarning(TAG, errorMessage);
                    SkylinkLogger.logDebug(TAG, errorMessageLogDebug);
                    return;
                } else if (rid != null && !rid.equals(connectionService.getRoomId())) {
                    String errorMessage = "[ERROR:28]";
                    String errorMessageLogDebug = errorMessage
                            + "Ignoring the message: " + "\"" + peerMessage + "\".\n"
                            + "Due to roomId mismatch."
                            + "\"rid\": " + rid + ". " + "\"type\": " + type;
                    SkylinkLogger.logWarning(TAG, errorMessage);
                    SkylinkLogger.logDebug(TAG, errorMessageLogDebug);
                    return;
                }

                // The lookup uses the raw type string, and a null result marks an unknown type.
                MessageProcessor messageProcessor = messageProcessorFactory.getMessageProcessor(type);

                if (messageProcessor == null) {
                    String errorMessage = "[ERROR:29] Ignoring some unknown message type from the Server!";
                    String errorMessageLogDebug = errorMessage
                            + "\nIgnoring the message: " + "\"" + peerMessage + "\".\n"
                            + "Due to unknown signaling message \"type\": " + type + ", "
                            + "target\": " + target + ".";

                    SkylinkLogger.logError(TAG, errorMessage);
                    SkylinkLogger.logDebug(TAG, errorMessageLogDebug);
                } else {
                    // Message processing could happen even after the connection is removed.
                    // Wrap processing in a try-catch for NullPointerException.
                    if (connection.isDisconnectingOrDisconnected()) {
                        return;
                    }
                    // The processor is given the connection before process is called.
                    messageProcessor.setSkylinkConnection(connection);
                    SkylinkLogger.logVerbose(TAG, "Processing message type " + type + " with " +
                            messageProcessor.getClass().getName());
                    try {
                        messageProcessor.process(peerMessageJSON);
                    } catch (NullPointerException npe) {
                        String errorMessage = "[ERROR:46] Ignoring some message type \"" + type + "\" from the Server!";
                        String errorMessageLogDebug = errorMessage
                                + " Ignoring the message: " + "\"" + peerMessage + "\". "
                                + "Due to NullPointerException: \"" + npe.getMessage() + "\".";
                        SkylinkLogger.logError(TAG, errorMessage);
                        SkylinkLogger.logDebug(TAG, errorMessageLogDebug);
                        return;
                    }
                    SkylinkLogger.logDebug(TAG, "Processed message type " + type + " with " +
                            messageProcessor.getClass().getName());
                }

            } catch (JSONException jsonEx) {
                String errorMessage = "[ERROR:33] Unable to read some message from the Server!";
                String errorMessageLogDebug = errorMessage
                        + "\nDetails: SIG_MSG_UNABLE_TO_READ_JSON." + "\n"
                        + "Message: " + peerMessage + "\n"
                        + "Exception: " + jsonEx.getMessage();
                SkylinkLogger.logError(TAG, errorMessage);
                SkylinkLogger.logDebug(TAG, errorMessageLogDebug);
            }
        }
        Utils.lockReleased(messageLock);
    }

    /**
     * Holds the wire strings of the "type" field. Both value and toString return that string, for
     * example APPROACH gives "approach".
     */
    enum MessageType {

        IN_ROOM ("inRoom"),
        REDIRECT ("redirect"),
        ENTER ("enter"),
        WELCOME ("welcome"),
        RESTART("restart"),
        BYE("bye"),
        INTRODUCE("introduce"),
        APPROACH("approach"),
        ANSWER("answer"),
        OFFER("offer"),
        CANDIDATE("candidate"),
        PRIVATE("private"),
        PUBLIC("public"),
        UPDATE_USER_EVENT("updateUserEvent"),
        MUTE_AUDIO_EVENT("muteAudioEvent"),
        MUTE_VIDEO_EVENT("muteVideoEvent"),
        ROOM_LOCK_EVENT("roomLockEvent"),
        RECORDING_EVENT("recordingEvent"),
        GROUP("group");

        String value;

        MessageType(String value) {
            this.value = value;
        }

        @Override
        public final String toString() {
            return this.value;
        }

    }

}

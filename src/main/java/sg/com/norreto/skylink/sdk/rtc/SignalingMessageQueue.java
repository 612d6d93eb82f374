package sg.com.norreto.skylink.sdk.rtc;

import android.os.Handler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that buffers messages that should be sent to the Signaling server with rate limit in mind.
 * Rate limit of the server is 1 message/s
 *
 */

class SignalingMessageQueue {
    static final String className = SignalingMessageQueue.class.getName();
    private final int minSendIntervalMs = 1000;

    private SignalingConnection signalingChannel;

    long lastSendTimeMs = 0;
    private long lastRateLimitTime = 0;
    long timeoutMs = 0;
    ArrayList<JSONObject> pendingMessages;
    JSONArray groupLists = null;

    String memberId;
    String roomId;

    /**
     * Construct the message queue
     * @param channel Channel used to send messages to the signaling server.
     */
    SignalingMessageQueue(SignalingConnection channel, String mid, String rid) {
        memberId = mid;
        roomId = rid;
        signalingChannel = channel;
        pendingMessages = new ArrayList<JSONObject>();
        restartQueueLock = new NamedLock("RestartQueue");
    }

    /**
     * Send a message to the Signaling server.
     *
     * @param message the Json object that will be sent to the server.
     */
    final void sendSignalingMessage(JSONObject message, boolean isLocked) {
        if (message != null) {
            SkylinkLogger.logDebug(className, "[sendSignalingMessage] " + message.toString());
            signalingChannel.send(message.toString());
            if (isLocked) {
                lastSendTimeMs = System.currentTimeMillis();
            }
        }

        // Only calls with isLocked set record the send time and clear groupLists. The clear
        // happens even for a null message, so a group that could not be built is dropped, not
        // retried.
        if (isLocked) {
            groupLists = null;
        }
    }

    /**
     * Queues a message for the Signaling server. "joinRoom" and the messages the server acts on
     * itself go one by one through processQueue. The messages for other Peers are gathered into
     * one "group" message, sent by sendGroupMessage once the rate limit allows.
     *
     * @param message the Json object that will be sent to the server.
     */
    final void sendMessage(JSONObject message) {
        String type = Utils.jsonGetString(message, "type", "");
        Utils.lockWaiting(restartQueueLock);
        synchronized (restartQueueLock) {
            Utils.lockAcquired(restartQueueLock);
            if ("joinRoom".equals(type) || "roomLockEvent".equals(type)
                    || type.endsWith("RecordingRoom")) {
                pendingMessages.add(message);
                processQueue();
            } else {
                if (groupLists == null) {
                    groupLists = new JSONArray();
                    long sinceLastSend = System.currentTimeMillis() - lastSendTimeMs;
                    timeoutMs = sinceLastSend >= minSendIntervalMs ? 0 : minSendIntervalMs - sinceLastSend;
                    SkylinkConnection.getUiHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Utils.lockWaiting(restartQueueLock);
                            synchronized (restartQueueLock) {
                                Utils.lockAcquired(restartQueueLock);
                                sendGroupMessage();
                            }
                            Utils.lockReleased(restartQueueLock);
                        }
                    }, timeoutMs);
                }
                groupLists.put(message.toString());
            }
        }
        Utils.lockReleased(restartQueueLock);
    }

    /**
     * Sends every buffered entry in groupLists as one "group" message.
     */
    private void sendGroupMessage() {
        // Builds one "group" envelope that carries every buffered entry in groupLists, tagged with
        // this member and room.
        JSONObject message = new JSONObject();
        try {
            message.put("type", ServerMessageHandler.MessageType.GROUP.value);
            message.put("lists", groupLists);
            message.put("mid", memberId);
            message.put("rid", roomId);
        }
        catch (JSONException e) {
            // Only the short line goes to the error log. Each unsent entry is listed in the debug
            // log, which prints only when advanced logging is on.
            String log = "[ERROR:32] Some Server message could not be sent!";
            String queueState = "";
            int count = groupLists.length();
            for(int i=0; i < count; ++i){
                try{
                    queueState += groupLists.get(i).toString();
                }
                catch(JSONException printException) {
                    queueState += "Unable to print this message due to Exception: " +
                            printException.getMessage()+"\n";
                }
            }
            String debugLog = log + "\nMessages not sent:\n"+queueState+
                    "\n" + "SIG_MSG_UNABLE_TO_CREATE_GROUP_JSON Exception:\n"+e.getMessage();
            SkylinkLogger.logError(className, log);
            SkylinkLogger.logDebug(className, debugLog);
            message = null;
        }
        // A null message still clears groupLists there, so these entries are discarded.
        // lastSendTimeMs is left unchanged.
        sendSignalingMessage(message, true);
    }

    private NamedLock restartQueueLock;
    /**
     * If possible, release at least one message from the queue, respecting rate limit.
     */
    final void processQueue() {
        Utils.lockWaiting(restartQueueLock);
        synchronized (restartQueueLock) {
            Utils.lockAcquired(restartQueueLock);

            if (pendingMessages.size() == 0) {
                return;
            }

            // Takes from the front, so messages leave in list order, one per call.
            final JSONObject message = pendingMessages.remove(0);

            SkylinkConnection skylinkConnection = SkylinkConnection.getInstance();
            Handler postHandler = skylinkConnection.getUiHandler();
            // Each posted send calls processQueue again, so the queue keeps draining one message
            // per run until it is empty.
            Runnable messageTransfer = new Runnable() {
                @Override
                public void run() {
                    sendSignalingMessage(message, false);
                    processQueue();
                }
            };

            // Wait out whatever is left of the 1000 ms gap since lastRateLimitTime. For example,
            // lastRateLimitTime 5000 and now 5300 give a 700 ms delay, so the send lands at 6000.
            long delay = minSendIntervalMs - (System.currentTimeMillis() - lastRateLimitTime);

            // A gap longer than 1000 ms needs no wait, so the send goes out at once and the window
            // restarts from now.
            if (delay < 0) {
                delay =  0;
                lastRateLimitTime = System.currentTimeMillis();
            } else {
                lastRateLimitTime = lastRateLimitTime + minSendIntervalMs;
            }
            postHandler.postDelayed(messageTransfer, delay);
        }
        Utils.lockReleased(restartQueueLock);
    }

}

/*
 * Turns a "recordingEvent" message into calls on the connection's recording service, running the
 * work on the UI thread. Inside that task it holds the shared disconnect-message lock and drops
 * the message if the connection is disconnecting or disconnected. It then branches on the
 * lower-cased "action": start, stop, video links or error, and any other value is reported as a
 * recording error. setSkylinkConnection must have been called before the task runs, because the
 * task dereferences the stored connection.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that handles "recordingEvent" messages.
 */
class RecordingEventHandler implements MessageProcessor {

    /**
     * Logging tag.
     */
    private static final String TAG = RecordingEventHandler.class.getName();

    /**
     * Set through setSkylinkConnection and read only inside the task that process posts to the UI
     * thread.
     */
    private SkylinkConnection skylinkConnection;

    @Override
    public void process(final JSONObject message) throws JSONException {

        // The tag is taken on the calling thread and captured by the runnable, so the lock logging
        // on the UI thread uses it.
        final String lockTag = Utils.getLockTag();
        SkylinkConnection.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NamedLock disconnectMsgLock = SkylinkConnection.getDisconnectMsgLock();
                Utils.lockWaiting(disconnectMsgLock, lockTag);
                // Holding this lock keeps the handling from interleaving with other code that
                // synchronizes on the same lock. With the disconnect check made under it, no
                // recording callbacks fire once disconnection has begun.
                synchronized (disconnectMsgLock) {
                    Utils.lockAcquired(disconnectMsgLock, lockTag);

                    if (skylinkConnection.isDisconnectingOrDisconnected()) {
                        return;
                    }

                    // recordingId stays null when absent and is still passed to every callback,
                    // error callbacks included.
                    String recordingId = Utils.jsonGetString(message, "recordingId", null);

                    // A missing action becomes the empty string, which matches no case and is
                    // reported as unrecognised. Lower-casing lets "ON" or "On" match "on".
                    String action = Utils.jsonGetString(message, "action", "");
                    switch (action.toLowerCase()) {
                        case "on":
                            // Recording has started.
                            skylinkConnection.recordingService.recordingStarted(recordingId);
                            break;
                        case "off":
                            // Recording has stopped.
                            skylinkConnection.recordingService.recordingStopped(recordingId);
                            break;
                        case "url":
                            // Video-link received.
                            // Each element of "urls" holds a peer "id" and its "video_url".

                            // Without a "urls" array, fall back to a single URL in "url".
                            JSONArray urls;
                            if ((urls = Utils.jsonGetArray(message, "urls", null)) == null) {
                                String url;
                                if ((url = Utils.jsonGetString(message, "url", null)) == null) {
                                    String err = "[RecEvtMsgProc] Unable to get video links from Recording event!";
                                    skylinkConnection.recordingService.sendRecordingError(recordingId, err);
                                    return;
                                }
                                // The lone URL is sent with a null peer id and mixin true, the
                                // same flag the array path sets for an entry whose id is "mixin".
                                skylinkConnection.recordingService.sendVideoLink(null, recordingId, url, true);
                                return;
                            } else {
                                // Parse elements of array.
                                for (int i = 0; i < urls.length(); i++) {
                                    JSONObject urlEntry;
                                    try {
                                        // A non-object element is reported and skipped, so the
                                        // rest are still handled: for [{...}, 5, {...}], index 1
                                        // sends an error while indices 0 and 2 still produce
                                        // links.
                                        urlEntry = urls.getJSONObject(i);
                                    } catch (JSONException e) {
                                        String err = "[RecEvtMsgProc] " +
                                                "Unable to read JSONArray at index " + i + "! Error: " + e.getMessage() + ".";
                                        SkylinkLogger.logDebug(TAG, err);
                                        skylinkConnection.recordingService.sendRecordingError(recordingId, err);
                                        continue;
                                    }
                                    String peerId = Utils.jsonGetString(urlEntry, "id", null);
                                    String url;
                                    // Null and empty video_url are both errors, and the message
                                    // text may read "PeerId: null" when the id is missing.
                                    if ((url = Utils.jsonGetString(urlEntry, "video_url", null)) == null
                                            || "".equals(url)) {
                                        String err = "[RecEvtMsgProc] " +
                                                "Error: Empty Video link received for PeerId: " + peerId +
                                                ", RecordingId: " + recordingId + ".";
                                        skylinkConnection.recordingService.sendRecordingError(recordingId, err);
                                        SkylinkLogger.logDebug(TAG, err);
                                    } else {
                                        // The match ignores case, so "MIXIN" also sets the flag; a
                                        // null id gives false.
                                        boolean mixin = "mixin".equalsIgnoreCase(peerId);
                                        skylinkConnection.recordingService.sendVideoLink(peerId, recordingId, url, mixin);
                                    }
                                }
                            }
                            break;
                        case "error":
                            // Error occurred.
                            String err = Utils.jsonGetString(message, "error", "");
                            skylinkConnection.recordingService.sendRecordingError(recordingId, err);
                            break;
                        default: // Unknown action
                            String unknownActionError = "[RecEvtMsgProc] " +
                                    "Unrecognized \"action\": \"" + action + "\" in \"recordingEvent\". Not processing message.";
                            skylinkConnection.recordingService.sendRecordingError(recordingId, unknownActionError);
                            SkylinkLogger.logDebug(TAG, unknownActionError);
                            return;
                    }
                }
                Utils.lockReleased(disconnectMsgLock, lockTag);
            }
        });
    }


    @Override
    public void setSkylinkConnection(SkylinkConnection skylinkConnection) {
        this.skylinkConnection = skylinkConnection;
    }
}

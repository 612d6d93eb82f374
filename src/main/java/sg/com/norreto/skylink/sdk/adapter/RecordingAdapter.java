/*
 * A RecordingListener whose four callbacks only compose a description and return, for apps that
 * override only some recording events.
 */
package sg.com.norreto.skylink.sdk.adapter;

import sg.com.norreto.skylink.sdk.listener.RecordingListener;

public class RecordingAdapter implements RecordingListener {

    // Log tag name
    private static final String logTag = RecordingAdapter.class.getName();

    public RecordingAdapter() { }

    @Override
    public void onRecordingStart(String recordingId) {
        // e.g. id "r1" gives "Recording r1 started. However, ...".
        String logMessage = "[RcdA][onStart] Recording " + recordingId +
                " started. However, app did not implement RecordingListener, hence not sending to app.";
    }

    @Override
    public void onRecordingStop(String recordingId) {
        String logMessage = "[RcdA][onStop] Recording " + recordingId +
                " stopped. However, app did not implement RecordingListener, hence not sending to app.";
    }

    @Override
    public void onRecordingVideoLink(String recordingId, String peerId, String videoLink) {
        // The Peer id and link are joined by a single space, e.g. "Recording r1: p2 " followed by
        // the link.
        String logMessage = "[RcdA][onVideoLink] Recording " + recordingId + ": " + peerId + " " +
                videoLink + ". However, app did not implement RecordingListener, hence not sending to app.";
    }

    @Override
    public void onRecordingError(String recordingId, int errorCode, String message) {
        // e.g. ("r1", 3, "failed") gives "Recording r1 (3): failed.".
        String logMessage = "[RcdA][onError] Recording " + recordingId + " (" + errorCode + "): " +
                message + ". However, app did not implement RecordingListener, hence not sending to app.";
    }
}

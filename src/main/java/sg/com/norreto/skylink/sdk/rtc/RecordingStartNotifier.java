/*
 * Runnable that RecordingManager.recordingStarted posts to the UI thread to tell the connection's
 * recording listener that the recording with this id has started.
 */
package sg.com.norreto.skylink.sdk.rtc;

final class RecordingStartNotifier implements Runnable {
    final String recordingId;
    final RecordingManager recordingManager;

    RecordingStartNotifier(RecordingManager recordingManager, String
            recordingId){
        this.recordingId = recordingId;
        this.recordingManager = recordingManager;
    }

    @Override
    public final void run() {
        this.recordingManager.connection.getRecordingListener()
                .onRecordingStart(this.recordingId);
    }
}

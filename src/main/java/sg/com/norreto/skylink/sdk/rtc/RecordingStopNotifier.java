/*
 * Runnable that RecordingManager.recordingStopped posts to the UI thread, after setting the state
 * to NOT_RECORDING, to tell the recording listener this recording stopped.
 */
package sg.com.norreto.skylink.sdk.rtc;

final class RecordingStopNotifier implements Runnable {
    final String recordingId;
    final RecordingManager recordingManager;

    RecordingStopNotifier(RecordingManager recordingManager, String
            recordingId){
        this.recordingId = recordingId;
        this.recordingManager = recordingManager;
    }

    @Override
    public final void run() {
        this.recordingManager.connection.getRecordingListener()
                .onRecordingStop(this.recordingId);
    }
}

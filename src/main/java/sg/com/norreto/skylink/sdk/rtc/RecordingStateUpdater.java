/*
 * Runnable that recordingStarted posts right after RecordingStartNotifier; under the manager's
 * stateLock it moves the state from RECORDING_STARTED to IS_RECORDING, and only in IS_RECORDING
 * will stopRecording send a stop message.
 */
package sg.com.norreto.skylink.sdk.rtc;

final class RecordingStateUpdater implements Runnable {
    /**
     * Log tag of the calling method, passed to the lock logging helpers.
     */
    final String tag;
    final String recordingId;
    final RecordingManager recordingManager;

    RecordingStateUpdater(RecordingManager recordingManager, String tag,
                          String recordingId){
        this.tag = tag;
        this.recordingId = recordingId;
        this.recordingManager = recordingManager;
    }

    @Override
    public final void run() {
        String logMessage = "";

        Utils.lockWaiting(this.recordingManager.stateLock, this.tag);
        synchronized (this.recordingManager.stateLock) {
            Utils.lockAcquired(this.recordingManager.stateLock, this.tag);
            logMessage = "[SRS][Recording] Current state: " +
                    this.recordingManager.recordingState +
                    ". RecordingId: " + this.recordingId + ".";
            // Any other state means the state changed after recordingStarted set
            // RECORDING_STARTED, for example recordingStopped setting NOT_RECORDING; that newer
            // state is kept and only an error is logged.
            if (this.recordingManager.recordingState != RecordingManager
                    .RecordingState.RECORDING_STARTED) {
                logMessage += " This state is not appropriate to become " +
                        RecordingManager.RecordingState.IS_RECORDING
                        + ". Not updating state.";
                SkylinkLogger.logError(RecordingManager.logTag, "[ERROR]" +
                        logMessage);
            } else {
                // From now on stopRecording can send its stop message and move to
                // TRY_STOP_RECORDING.
                this.recordingManager.recordingState = RecordingManager
                        .RecordingState.IS_RECORDING;
                logMessage += " We are able to stop recording from now " +
                        "onwards. Current state: " +
                        this.recordingManager.recordingState + ".";
            }
            SkylinkLogger.logDebug(RecordingManager.logTag, logMessage);
        }
        Utils.lockReleased(this.recordingManager.stateLock, this.tag);
    }
}

package sg.com.norreto.skylink.sdk.rtc;

/**
 * Keeps the recording state and informs the recording listener. Here, start moves NOT_RECORDING to
 * TRY_START_RECORDING, and stop moves IS_RECORDING to TRY_STOP_RECORDING.
 */
class RecordingManager {
    // Log tag
    static final String logTag = RecordingManager.class.getName();

    // Other variables
    NamedLock stateLock;
    /**
     * Changed only under stateLock. RecordingStateUpdater takes the same lock to move
     * RECORDING_STARTED to IS_RECORDING.
     */
    RecordingState recordingState;

    // Other private variables
    SkylinkConnection connection;

    /**
     * State of recording
     */
    enum RecordingState {
        NOT_RECORDING,
        TRY_START_RECORDING,
        RECORDING_STARTED,
        IS_RECORDING,
        TRY_STOP_RECORDING,
    }

    /**
     * Creates the recording manager in the not recording state.
     * @param connection Connection whose recording listener is informed
     */
    RecordingManager(SkylinkConnection connection) {
        // Initialise other private variables
        this.connection = connection;
        this.recordingState = RecordingState.NOT_RECORDING;
        this.stateLock = new NamedLock("RecordingState");
    }

    /**
     * Returns true only when the state was NOT_RECORDING and the start message was sent. Outside
     * an MCU room, in any other state, or on a failed send, it returns false and the state is
     * unchanged.
     */
    final boolean startRecording(){
        String logMessage = "[SRS][startR]";
        boolean isAbleToStartRecording;

        // 1) Check if user is able to record - must be an MCU Room.
        if(!this.connection.usingMediaRelay) {
            logMessage += " Unable to start recording as we are not in MCU room!";
            SkylinkLogger.logDebug(logTag, logMessage);
            SkylinkLogger.logError(logTag, "[ERROR]" + logMessage);
            return false;
        }

        // 2) Check recording state if able to record
        Utils.lockWaiting(this.stateLock);
        synchronized (this.stateLock) {
            Utils.lockAcquired(this.stateLock);
            logMessage += " Current state: " + this.recordingState + ".";

            // The check and the update share one synchronized block, so two concurrent calls
            // cannot both send a start message.
            if (this.recordingState == RecordingState.NOT_RECORDING) {
                // 2.1) try send recording msg & ON SUCCESSFUL sending
                if (MuteSignaler.sendStartRecordingMessage(
                        this.connection.connectionService)) {
                    // The state changes only after a successful send. A failed send leaves
                    // NOT_RECORDING, so start can be tried again.
                    this.recordingState = RecordingState.TRY_START_RECORDING;
                    isAbleToStartRecording = true;
                    logMessage += "Tried to start Recording. Current state: " +
                            this.recordingState + ".";
                } else {
                    isAbleToStartRecording = false;
                    logMessage += "Tried to start Recording but failed to send " +
                            "Skylink recording message. Current state: " +
                            this.recordingState + ".";
                }
            } else {
                // 2.2) Trying to send msg user is not able to do so
                isAbleToStartRecording = false;
                logMessage += " This state is not appropriate to try start " +
                        "recording.";
            }
            SkylinkLogger.logDebug(logTag, logMessage);
        }
        Utils.lockReleased(this.stateLock);
        return isAbleToStartRecording;
    }

    /**
     * Allowed only from IS_RECORDING. A stop during TRY_START_RECORDING or RECORDING_STARTED
     * returns false without sending anything.
     */
    final boolean stopRecording(){
        String logMessage = "[SRS][stopR]";
        boolean isAbleToStopRecording;

        // 1) Check if user is able to record - must be an MCU Room.
        if(!this.connection.usingMediaRelay) {
            logMessage += " Unable to stop recording as we are not in MCU room!";
            SkylinkLogger.logDebug(logTag, logMessage);
            SkylinkLogger.logError(logTag, "[ERROR]" + logMessage);
            return false;
        }

        // 2) Check recording state if able to record
        Utils.lockWaiting(this.stateLock);
        synchronized (this.stateLock) {
            Utils.lockAcquired(this.stateLock);
            logMessage += " Current state: " + this.recordingState + ".";

            if (this.recordingState == RecordingState.IS_RECORDING) {
                // 2.1) try send recording msg & ON SUCCESSFUL sending
                if (MuteSignaler.sendStopRecordingMessage(
                        this.connection.connectionService)) {
                    this.recordingState = RecordingState.TRY_STOP_RECORDING;
                    isAbleToStopRecording = true;
                    logMessage += "Tried to stop Recording. Current state: " +
                            this.recordingState + ".";
                } else {
                    isAbleToStopRecording = false;
                    logMessage += "Tried to stop Recording but failed to send " +
                            "Skylink recording message. Current state: " +
                            this.recordingState + ".";
                }
            } else {
                // 2.2) Trying to send msg user is not able to do so
                isAbleToStopRecording = false;
                logMessage += " This state is not appropriate to try stop " +
                        "recording.";
            }
            SkylinkLogger.logDebug(logTag, logMessage);
        }
        Utils.lockReleased(this.stateLock);
        return isAbleToStopRecording;
    }

    /**
     * The MCU started recording: the state becomes RECORDING_STARTED, the listener is told, then
     * the state moves on to IS_RECORDING.
     */
    final void recordingStarted(String recordingId) {
        String tag = "[SRS][recordingStarted]";
        Utils.lockWaiting(this.stateLock, tag);
        synchronized (this.stateLock) {
            Utils.lockAcquired(this.stateLock, tag);
            this.recordingState = RecordingState.RECORDING_STARTED;
        }
        Utils.lockReleased(this.stateLock, tag);
        SkylinkConnection.runOnUiThread(new RecordingStartNotifier(this, recordingId));
        SkylinkConnection.runOnUiThread(new RecordingStateUpdater(this, tag, recordingId));
    }

    /**
     * The MCU stopped recording: the state becomes NOT_RECORDING and the listener is told.
     */
    final void recordingStopped(String recordingId) {
        String tag = "[SRS][recordingStopped]";
        Utils.lockWaiting(this.stateLock, tag);
        synchronized (this.stateLock) {
            Utils.lockAcquired(this.stateLock, tag);
            this.recordingState = RecordingState.NOT_RECORDING;
        }
        Utils.lockReleased(this.stateLock, tag);
        SkylinkConnection.runOnUiThread(new RecordingStopNotifier(this, recordingId));
    }

    /**
     * Convenience method to sendVideoLink to Client
     */
    final void sendVideoLink(String peerId, String recordingId, String link,
                             boolean mixin) {
        String logMsg = "Peer's (" + peerId + ")";
        String listenerPeerId = peerId;
        // For a mixin link the listener gets a null peer id, whatever peerId was passed.
        if (mixin) {
            logMsg = "Mixin";
            listenerPeerId = null;
        }

        // A final copy lets the anonymous Runnable capture listenerPeerId, which is reassigned
        // above.
        final String truePeerId = listenerPeerId;
        // The listener is called on the UI thread. The log line below may be written before it
        // runs.
        SkylinkConnection.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    RecordingManager.this.connection.getRecordingListener()
                            .onRecordingVideoLink(recordingId, truePeerId,
                                    link);
        }
            });

        logMsg = "[SRS] Sent out " + logMsg + " video link. RecordingId: " +
                recordingId + ".";
        SkylinkLogger.logDebug(logTag, logMsg);
    }

    /**
     * Convenience method to send a recording error to the recording listener.
     */
    final void sendRecordingError(String recordingId, String errorMsg){
        SkylinkConnection.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                RecordingManager.this.connection.getRecordingListener()
                        .onRecordingError(recordingId, Errors.RECORDING_ERROR, errorMsg);
            }
        });
        String logMsg = "[SRS] Recording Error for recordingId: " +
                recordingId + " Error: " + errorMsg + ".";
        SkylinkLogger.logError(logTag, logMsg);
    }
}

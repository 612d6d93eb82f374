package sg.com.norreto.skylink.sdk.listener;

/**
 * Callbacks for recording events. Each is tagged with a recordingId, so the start, stop, link and
 * error calls for one recording can be matched.
 */
public interface RecordingListener {

    /**
     * Callback that is fired when a recording has been started.
     */
    public void onRecordingStart(String recordingId);

    /**
     * Callback that is fired when a recording has been stopped.
     */
    public void onRecordingStop(String recordingId);

    /**
     * Callback that is fired when a recording video link has been obtained.
     * @param recordingId Id of the recording.
     * @param peerId Id of the Peer whose video the link is for, or null for a mixin link.
     * @param videoLink The video link.
     */
    public void onRecordingVideoLink(String recordingId, String peerId, String videoLink);

    /**
     * Callback that is fired when there has been an error with recording.
     */
    public void onRecordingError(String recordingId, int errorCode, String message);

}

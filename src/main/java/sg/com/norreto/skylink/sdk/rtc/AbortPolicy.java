package sg.com.norreto.skylink.sdk.rtc;

/**
 * Decides whether an API call or a task should stop because of the connection state.
 */
interface AbortPolicy {

    /**
     * @return the reason to abort, or null to proceed.
     */
    String shouldAbort(String logTag, String peerId);

    boolean shouldAbortnLog(String logTag, String peerId);
}

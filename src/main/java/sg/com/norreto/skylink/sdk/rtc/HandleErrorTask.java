/*
 * Captures a MediaManager and an error code so that running the task later passes that code to
 * handleError.
 */
package sg.com.norreto.skylink.sdk.rtc;

final class HandleErrorTask implements Runnable {
    final int errorCode;
    final MediaManager mediaManager;

    HandleErrorTask(MediaManager mediaManager, int errorCode) {
        this.mediaManager = mediaManager;
        this.errorCode = errorCode;
    }

    public final void run() {
        this.mediaManager.handleError(this.errorCode);
    }
}

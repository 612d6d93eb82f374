package sg.com.norreto.skylink.sdk.rtc;

final class MediaManager$13 implements Runnable {
    final int val$errorCode;
    final MediaManager mediaManager;

    MediaManager$13(MediaManager mediaManager, int errorCode) {
        this.mediaManager = mediaManager;
        this.val$errorCode = errorCode;
    }

    /**
     * Runs handleError with the captured code on whatever thread executes this task.
     */
    public final void run() {
        this.mediaManager.handleError(this.val$errorCode);
    }
}

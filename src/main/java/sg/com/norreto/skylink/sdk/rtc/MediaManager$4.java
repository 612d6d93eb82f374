package sg.com.norreto.skylink.sdk.rtc;

final class MediaManager$4 implements Runnable {
    final MediaManager mediaManager;

    MediaManager$4(MediaManager mediaManager) {
        this.mediaManager = mediaManager;
    }

    /**
     * Video permission denial is logged as an error and raised as warning 51 through
     * notifyWarning. No capturer is created.
     */
    public final void run() {
        StringBuilder stringBuilder = new StringBuilder("[SMS][createVidCap] Local VideoCapturer: Android Permission for InfoCode: ");
        stringBuilder.append(1001);
        stringBuilder.append("was DENIED! Local video cannot be started!");
        String stringBuilder2 = stringBuilder.toString();
        SkylinkLogger.logError(MediaManager.TAG, stringBuilder2);
        MediaManager.skylinkConnection.notifyWarning(51, stringBuilder2, MediaManager.TAG);
    }
}

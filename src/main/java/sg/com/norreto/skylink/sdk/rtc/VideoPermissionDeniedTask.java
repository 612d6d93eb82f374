/*
 * Runnable that reports a refused camera permission: it builds one message naming
 * Info.PERM_VIDEO_CAM, logs it as an error and passes that same text to the connection as a
 * VIDEO_PERMISSION_DENIED warning.
 */
package sg.com.norreto.skylink.sdk.rtc;

final class VideoPermissionDeniedTask implements Runnable {
    final MediaManager mediaManager;

    VideoPermissionDeniedTask(MediaManager mediaManager) {
        this.mediaManager = mediaManager;
    }

    public final void run() {
        String log = "[SMS][createVidCap] Local VideoCapturer: Android Permission for InfoCode: "
                + Info.PERM_VIDEO_CAM + "was DENIED! Local video cannot be started!";
        SkylinkLogger.logError(MediaManager.TAG, log);
        MediaManager.skylinkConnection.notifyWarning(Errors.VIDEO_PERMISSION_DENIED, log, MediaManager.TAG);
    }
}

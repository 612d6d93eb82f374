package sg.com.norreto.skylink.sdk.rtc;

/**
 * Runs when the Android permission to record audio is denied. The warning is given on the UI
 * thread by AudioPermissionDeniedWarningTask; no audio is created.
 */
final class AudioPermissionDeniedTask implements Runnable {
    final MediaManager mediaManager;

    AudioPermissionDeniedTask(MediaManager mediaManager) {
        this.mediaManager = mediaManager;
    }

    public final void run() {
        SkylinkLogger.logDebug(MediaManager.TAG, "[SMS][createAudio]<" + SkylinkConnection.getThreadName()
                + "> Local AudioSource: Android Permission for InfoCode: " + Info.PERM_AUDIO_MIC
                + " was DENIED. Warning user...");
        SkylinkConnection.runOnUiThread(new AudioPermissionDeniedWarningTask(this));
    }
}

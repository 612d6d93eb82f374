/*
 * Reports on the UI thread that microphone permission was denied: it logs an error and hands the
 * same text to the app's LifeCycleListener.onWarning with Errors.AUDIO_PERMISSION_DENIED.
 */
package sg.com.norreto.skylink.sdk.rtc;

final class AudioPermissionDeniedWarningTask implements Runnable {
    final AudioPermissionDeniedTask deniedTask;

    AudioPermissionDeniedWarningTask(AudioPermissionDeniedTask outer) {
        this.deniedTask = outer;
    }

    public final void run() {
        String log = "[SMS][createAudio] Local AudioSource: Android Permission for InfoCode: "
                + Info.PERM_AUDIO_MIC + "was DENIED! Local audio cannot be started!";
        SkylinkLogger.logError(MediaManager.TAG, log);
        MediaManager.skylinkConnection.getLifeCycleListener().onWarning(Errors.AUDIO_PERMISSION_DENIED, log);
    }
}

package sg.com.norreto.skylink.sdk.rtc;

/**
 * Runs when the Android permission to record audio is granted. The audio source and track are
 * made on the PC thread by LocalAudioCreateTask.
 */
final class AudioPermissionGrantedTask implements Runnable {
    final MediaManager mediaManager;

    AudioPermissionGrantedTask(MediaManager mediaManager) {
        this.mediaManager = mediaManager;
    }

    public final void run() {
        SkylinkLogger.logDebug(MediaManager.TAG, "[SMS][createAudio]<" + SkylinkConnection.getThreadName()
                + "> Local AudioSource: Android Permission for InfoCode: " + Info.PERM_AUDIO_MIC
                + " was GRANTED. Starting local audio on <PC>...");
        SkylinkConnection.runOnPcThread(new LocalAudioCreateTask(this));
    }
}

package sg.com.norreto.skylink.sdk.rtc;

/**
 * Runs when the Android permission to record audio is granted. The audio source and track are
 * made on the PC thread by MediaManager$3$1.
 */
final class MediaManager$3 implements Runnable {
    final MediaManager mediaManager;

    MediaManager$3(MediaManager mediaManager) {
        this.mediaManager = mediaManager;
    }

    public final void run() {
        StringBuilder stringBuilder = new StringBuilder("[SMS][createAudio]<");
        stringBuilder.append(SkylinkConnection.getThreadName());
        stringBuilder.append("> Local AudioSource: Android Permission for InfoCode: ");
        stringBuilder.append(1000);
        stringBuilder.append(" was GRANTED. ");
        stringBuilder.append("Starting local audio on <PC>...");
        SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder.toString());
        SkylinkConnection.runOnPcThread(new MediaManager$3$1(this));
    }
}

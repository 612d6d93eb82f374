package sg.com.norreto.skylink.sdk.rtc;

/**
 * Runs when the Android permission to record audio is denied. The warning is given on the UI
 * thread by MediaManager$2$1; no audio is created.
 */
final class MediaManager$2 implements Runnable {
    final MediaManager mediaManager;

    MediaManager$2(MediaManager mediaManager) {
        this.mediaManager = mediaManager;
    }

    public final void run() {
        StringBuilder stringBuilder = new StringBuilder("[SMS][createAudio]<");
        stringBuilder.append(SkylinkConnection.getThreadName());
        stringBuilder.append("> Local AudioSource: Android Permission for InfoCode: ");
        stringBuilder.append(1000);
        stringBuilder.append(" was DENIED. Warning user...");
        SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder.toString());
        SkylinkConnection.runOnUiThread(new MediaManager$2$1(this));
    }
}

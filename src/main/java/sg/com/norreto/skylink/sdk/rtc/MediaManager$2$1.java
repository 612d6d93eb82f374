package sg.com.norreto.skylink.sdk.rtc;

final class MediaManager$2$1 implements Runnable {
    final MediaManager$2 this$1;

    MediaManager$2$1(MediaManager$2 outer) {
        this.this$1 = outer;
    }

    /**
     * Audio permission denial is logged as an error and passed as warning 49 straight to the
     * lifecycle listener. Nothing is created here.
     */
    public final void run() {
        StringBuilder stringBuilder = new StringBuilder("[SMS][createAudio] Local AudioSource: Android Permission for InfoCode: ");
        stringBuilder.append(1000);
        stringBuilder.append("was DENIED! Local audio cannot be started!");
        String stringBuilder2 = stringBuilder.toString();
        SkylinkLogger.logError(MediaManager.TAG, stringBuilder2);
        MediaManager.skylinkConnection.getLifeCycleListener().onWarning(49, stringBuilder2);
    }
}

package sg.com.norreto.skylink.sdk.rtc;

final class MediaManager$5 implements Runnable {
    final String val$cameraName;
    final NamedLock val$lock;
    final MediaManager mediaManager;

    MediaManager$5(MediaManager mediaManager, NamedLock namedLock, String cameraName) {
        this.mediaManager = mediaManager;
        this.val$lock = namedLock;
        this.val$cameraName = cameraName;
    }

    /**
     * Only hops onto the PC thread. All capturer setup happens in MediaManager$5$1 there.
     */
    public final void run() {
        SkylinkConnection.runOnPcThread(new MediaManager$5$1(this));
    }
}

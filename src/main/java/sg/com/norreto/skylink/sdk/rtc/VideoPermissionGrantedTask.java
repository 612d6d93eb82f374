package sg.com.norreto.skylink.sdk.rtc;

final class VideoPermissionGrantedTask implements Runnable {
    final String cameraName;
    final NamedLock lock;
    final MediaManager mediaManager;

    VideoPermissionGrantedTask(MediaManager mediaManager, NamedLock namedLock, String cameraName) {
        this.mediaManager = mediaManager;
        this.lock = namedLock;
        this.cameraName = cameraName;
    }

    /**
     * Only hops onto the PC thread. All capturer setup happens in LocalVideoCapturerCreateTask there.
     */
    public final void run() {
        SkylinkConnection.runOnPcThread(new LocalVideoCapturerCreateTask(this));
    }
}

package sg.com.norreto.skylink.sdk.rtc;

final class MediaManager$9 implements Runnable {
    final boolean val$mute;
    final MediaManager mediaManager;

    MediaManager$9(MediaManager mediaManager, boolean mute) {
        this.mediaManager = mediaManager;
        this.val$mute = mute;
    }

    /**
     * Acts only on a real change: if the audio track's enabled flag already equals !mute, nothing
     * is toggled or signalled.
     */
    public final void run() {
        if (!MediaManager.getSendConfig().hasAudioSend() || this.mediaManager.audioTrack == null || this.mediaManager.audioTrack.enabled() != this.val$mute) {
            return;
        }
        this.mediaManager.audioTrack.setEnabled(!this.val$mute);
        try {
            SkylinkConnectionService service = MediaManager.skylinkConnection.connectionService;
            // Without a connection service the local track is still toggled, but peers are not
            // told.
            if (service != null) {
                MuteSignaler.sendAudioMute(this.val$mute, service);
            }
        } catch (SkylinkException e) {
            String str = "[ERROR:24] Unable to inform Peer(s) that we toggled Audio mute status!";
            StringBuilder stringBuilder = new StringBuilder(str);
            stringBuilder.append(" Reason: ");
            stringBuilder.append(e.getMessage());
            SkylinkLogger.logError(MediaManager.TAG, str);
            SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder.toString());
        }
    }
}

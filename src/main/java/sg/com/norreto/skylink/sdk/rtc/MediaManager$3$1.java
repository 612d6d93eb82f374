package sg.com.norreto.skylink.sdk.rtc;

final class MediaManager$3$1 implements Runnable {
    final MediaManager$3 this$1;

    MediaManager$3$1(MediaManager$3 outer) {
        this.this$1 = outer;
    }

    /**
     * After audio permission is granted, creates the local audio source and track and adds the
     * track to localStream.
     */
    public final void run() {
        String str = "[SMS][createAudio]<";
        StringBuilder stringBuilder = new StringBuilder(str);
        stringBuilder.append(SkylinkConnection.getThreadName());
        stringBuilder.append("> ");
        String stringBuilder2 = stringBuilder.toString();
        // Must run on the PC thread, where the factory calls below are made.
        SkylinkConnection.checkOnPcThread(stringBuilder2);
        stringBuilder = new StringBuilder(String.valueOf(stringBuilder2));
        stringBuilder.append("Local AudioSource: Android Permission for InfoCode: ");
        stringBuilder.append(1000);
        stringBuilder.append(" was GRANTED. ");
        // A grant that arrives after the local media was removed, or while disconnecting, starts
        // nothing: the track needs the local stream to go into.
        if (MediaManager.skylinkConnection.isDisconnecting() || this.this$1.mediaManager.localMediaStream == null) {
            stringBuilder.append("Not starting local audio as local media is no longer wanted.");
            SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder.toString());
            return;
        }
        // A repeat grant is a no-op: an existing audioTrack means audio already started, so no
        // second source or track is made.
        if (this.this$1.mediaManager.audioTrack != null) {
            stringBuilder.append("Local audio is already started, not starting again now.");
            SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder.toString());
            return;
        }
        stringBuilder.append("Local audio can now be started...");
        SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder.toString());
        stringBuilder = new StringBuilder(String.valueOf(stringBuilder2));
        stringBuilder.append("Local AudioSource: Creating...");
        SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder.toString());
        // The source comes first, because the track below is built from it.
        this.this$1.mediaManager.audioSource = this.this$1.mediaManager.pcFactoryManager.getPcFactory().createAudioSource(this.this$1.mediaManager.pcFactoryManager.audioConstraints);
        stringBuilder = new StringBuilder(String.valueOf(stringBuilder2));
        stringBuilder.append("Local AudioSource: Created.");
        SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder.toString());
        stringBuilder = new StringBuilder(String.valueOf(stringBuilder2));
        stringBuilder.append("Local AudioTrack: Creating...");
        SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder.toString());
        this.this$1.mediaManager.audioTrack = this.this$1.mediaManager.pcFactoryManager.getPcFactory().createAudioTrack("ARDAMSa0", this.this$1.mediaManager.audioSource);
        stringBuilder = new StringBuilder(String.valueOf(stringBuilder2));
        stringBuilder.append("Local AudioTrack: Created.");
        SkylinkLogger.logDebug(MediaManager.TAG, stringBuilder.toString());
        // Added to localStream only after both source and track exist.
        this.this$1.mediaManager.localMediaStream.addTrack(this.this$1.mediaManager.audioTrack);
    }
}

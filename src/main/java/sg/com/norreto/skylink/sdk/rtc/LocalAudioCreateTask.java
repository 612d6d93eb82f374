/*
 * Once microphone permission is granted, this task creates the local audio source and track and
 * adds the track to the local media stream of the granting task's MediaManager. It checks that it
 * is running on the PC thread. It starts nothing while disconnecting, when there is no local
 * stream, or when a track already exists.
 */
package sg.com.norreto.skylink.sdk.rtc;

final class LocalAudioCreateTask implements Runnable {
    final AudioPermissionGrantedTask grantedTask;

    LocalAudioCreateTask(AudioPermissionGrantedTask outer) {
        this.grantedTask = outer;
    }

    public final void run() {
        String logPrefix = "[SMS][createAudio]<" + SkylinkConnection.getThreadName() + "> ";
        SkylinkConnection.checkOnPcThread(logPrefix);
        MediaManager mediaManager = this.grantedTask.mediaManager;
        String log = logPrefix + "Local AudioSource: Android Permission for InfoCode: "
                + Info.PERM_AUDIO_MIC + " was GRANTED. ";
        // A grant that arrives after the local media was removed, or while disconnecting, starts
        // nothing: the track needs the local stream to go into.
        if (MediaManager.skylinkConnection.isDisconnecting() || mediaManager.localMediaStream == null) {
            SkylinkLogger.logDebug(MediaManager.TAG, log + "Not starting local audio as local media is no longer wanted.");
            return;
        }
        // An existing track means audio was already started, for example by an earlier grant.
        // Going on would call addTrack a second time.
        if (mediaManager.audioTrack != null) {
            SkylinkLogger.logDebug(MediaManager.TAG, log + "Local audio is already started, not starting again now.");
            return;
        }
        SkylinkLogger.logDebug(MediaManager.TAG, log + "Local audio can now be started...");
        SkylinkLogger.logDebug(MediaManager.TAG, logPrefix + "Local AudioSource: Creating...");
        // The source must come first because the track is built from it. Both use the factory and
        // audio constraints of pcFactoryManager.
        mediaManager.audioSource = mediaManager.pcFactoryManager.getPcFactory().createAudioSource(mediaManager.pcFactoryManager.audioConstraints);
        SkylinkLogger.logDebug(MediaManager.TAG, logPrefix + "Local AudioSource: Created.");
        SkylinkLogger.logDebug(MediaManager.TAG, logPrefix + "Local AudioTrack: Creating...");
        mediaManager.audioTrack = mediaManager.pcFactoryManager.getPcFactory().createAudioTrack("ARDAMSa0", mediaManager.audioSource);
        SkylinkLogger.logDebug(MediaManager.TAG, logPrefix + "Local AudioTrack: Created.");
        // The checks at the top ensure localMediaStream is non-null here.
        mediaManager.localMediaStream.addTrack(mediaManager.audioTrack);
    }
}

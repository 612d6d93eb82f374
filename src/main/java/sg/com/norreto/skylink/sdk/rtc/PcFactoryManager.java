/*
 * Holds the PeerConnectionFactory, the root EglBase, the media constraint objects and the Android
 * context that peer connections and media sources are built from for one SkylinkConnection.
 * removePcFactory disposes the factory and then releases the EglBase through releaseEglBase.
 * getPcFactory and getContext hand these objects to callers, and getContext withholds the context
 * once the connection is disconnecting. The hardware codec flags and the initialization flags are
 * static, so every instance shares them.
 */
package sg.com.norreto.skylink.sdk.rtc;

import android.content.Context;

import org.webrtc.EglBase;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;

/**
 * A Factory class to manage PcFactory and related objects.
 */
class PcFactoryManager {

    static String tag = PcFactoryManager.class.getName();

    private SkylinkConnection skylinkConnection;

    /**
     * Check if video encoding has HW support.
     */
    public static boolean vp8HwSupported = MediaCodecVideoEncoder.isVp8HwSupported();
    /**
     * Both hardware flags are computed once, when the class loads, by querying
     * MediaCodecVideoEncoder, and nothing here refreshes them later.
     */
    public static boolean h264HwSupported = MediaCodecVideoEncoder.isH264HwSupported();

    Context context;
    /** PeerConnectionFactory, used to create various parts of PeerConnection e.g. stream, tracks */
    PeerConnectionFactory peerConnectionFactory;
    MediaConstraints pcConstraints;
    MediaConstraints videoConstraints;
    MediaConstraints sdpConstraints;
    MediaConstraints audioConstraints;
    EglBase rootEglBase;

    static boolean pcFactoryDisposed = false;

    /**
     * Set once PeerConnectionFactory.initialize has run.
     */
    static boolean factoryInitialized = false;

    PcFactoryManager(SkylinkConnection skylinkConnection) {
        this.skylinkConnection = skylinkConnection;
    }

    /**
     * When no factory exists, this only logs. Otherwise the factory is disposed and set to null
     * before the EglBase is released, so this method releases the EglBase only when a factory was
     * present.
     */
    final void removePcFactory() {
        String logTag = "[PcS][removePcFactory]";
        String logTagAdd = "<" + SkylinkConnection.getThreadName() + "> ";
        logTag += logTagAdd;

        // Remove PCFactory
        if (peerConnectionFactory == null) {
            SkylinkLogger.logDebug(tag, logTag + "No need to remove PCFactory it does not exist.");
        } else {
            SkylinkLogger.logDebug(tag, logTag + "PCFactory disposing...");
            peerConnectionFactory.dispose();
            SkylinkLogger.logDebug(tag, logTag + "PCFactory Disposed.");
            peerConnectionFactory = null;
            SkylinkLogger.logDebug(tag, logTag + "PCFactory removed.");

            pcFactoryDisposed = false;
            releaseEglBase();
        }

    }


    /*
    Releases the root EglBase if it exists.
     */
    void releaseEglBase() {
        String logTag = "[PcS][releaseEglBase]";
        String logTagAdd = "<" + SkylinkConnection.getThreadName() + "> ";
        logTag += logTagAdd;
        if (rootEglBase == null) {
            SkylinkLogger.logDebug(tag, logTag + "rootEglBase does not need to be released as it does not exist.");
        } else {
            // If release throws a RuntimeException, the exception is only logged and rootEglBase
            // keeps its reference, because the null assignment is skipped.
            try {
                SkylinkLogger.logDebug(tag, logTag + "rootEglBase releasing...");
                rootEglBase.release();
                SkylinkLogger.logDebug(tag, logTag + "rootEglBase released.");
                rootEglBase = null;
                SkylinkLogger.logDebug(tag, logTag + "rootEglBase set to null.");
            } catch (RuntimeException e) {
                SkylinkLogger.logDebug(tag, logTag + "Exception at release rootEglBase: " + e.getMessage());
            }
        }
    }

    /* Get the PeerConnectionFactory for the caller, which may be null. */
    final PeerConnectionFactory getPcFactory() {
        // The factory is returned as it is. Callers must handle null, which is the case after
        // removePcFactory has run.
        String logTag = "[PcS][getPCF]";
        String logTagAdd = "<" + SkylinkConnection.getThreadName() + "> ";
        logTag += logTagAdd;
        if (peerConnectionFactory == null) {
            logTag += "PCFactory is null!";
        } else {
            logTag += "Got non-null PCFactory.";
        }
        SkylinkLogger.logDebug(tag, logTag);

        return peerConnectionFactory;
    }

    /** Get context to use for
     *  PeerConnectionFactory, AudioSource, VideoSource.
     */
    final Context getContext() {
        // Returns null while the connection is disconnecting, so anything built from this context
        // must tolerate a null result during teardown.
        if (skylinkConnection.isDisconnecting() ) {
            return null;
        } else {
            return context;
        }
    }

    /**
     * @return the Root EglBase object.
     */

    public EglBase getRootEglBase() {
        return rootEglBase;
    }

}

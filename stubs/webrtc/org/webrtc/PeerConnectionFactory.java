// Stand-in for the Android org.webrtc.PeerConnectionFactory class, handing work to one shared
// webrtc-java PeerConnectionFactory (the native library loads once per JVM).
package org.webrtc;

import android.content.Context;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.media.audio.AudioOptions;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;
import dev.onvoid.webrtc.media.video.CustomVideoSource;
import java.util.ArrayList;
import java.util.List;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        public static class Builder {
            /**
             * The builder ignores each setting and returns itself unchanged; Android keeps these
             * values for initialize.
             */
            public Builder setEnableVideoHwAcceleration(boolean enable) {
                return this;
            }

            public Builder setEnableInternalTracer(boolean enable) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }

        public static Builder builder(Context context) {
            return new Builder();
        }
    }

    public static class Options {
    }

    private static dev.onvoid.webrtc.PeerConnectionFactory shared;

    private final dev.onvoid.webrtc.PeerConnectionFactory factory;

    public PeerConnectionFactory(Options options) {
        factory = nativeFactory();
    }

    /**
     * Does nothing here, whereas Android loads and initializes the native WebRTC library in this
     * call.
     */
    public static void initialize(InitializationOptions options) {
    }

    private static synchronized dev.onvoid.webrtc.PeerConnectionFactory nativeFactory() {
        if (shared == null) {
            shared = new dev.onvoid.webrtc.PeerConnectionFactory(new HeadlessAudioDeviceModule());
        }
        return shared;
    }

    /**
     * Drops our reference to a webrtc-java object. webrtc-java throws an Error when other native
     * references (a sender, a track, the connection) keep the object alive; that is fine here.
     */
    static void releaseNative(Runnable dispose) {
        try {
            dispose.run();
        } catch (Error e) {
            if (e.getMessage() == null || !e.getMessage().startsWith("Native object was not deleted")) {
                throw e;
            }
        }
    }

    /**
     * Ignores both EGL contexts, which Android hands to its native factory for hardware video
     * coding.
     */
    public void setVideoHwAccelerationOptions(EglBase.Context localEglContext, EglBase.Context remoteEglContext) {
    }

    /** Does nothing: the webrtc-java factory is shared by every stand-in factory of this JVM. */
    public void dispose() {
    }

    /**
     * The constraints are ignored here, unlike Android, which copies them into the connection's
     * configuration.
     */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        RTCConfiguration config = new RTCConfiguration();
        config.iceServers = new ArrayList<>();
        if (iceServers != null) {
            for (PeerConnection.IceServer server : iceServers) {
                RTCIceServer rtcServer = new RTCIceServer();
                rtcServer.urls = new ArrayList<>(List.of(server.uri));
                rtcServer.username = server.username;
                rtcServer.password = server.password;
                config.iceServers.add(rtcServer);
            }
        }
        return new PeerConnection(factory, config, observer);
    }

    /**
     * The constraints are ignored, and default audio options are used; Android turns the
     * constraints into audio options.
     */
    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(factory.createAudioSource(new AudioOptions()));
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(factory.createAudioTrack(id, source.nativeSource()), false);
    }

    public VideoSource createVideoSource(VideoCapturer capturer) {
        VideoSource source = new VideoSource(new CustomVideoSource());
        if (capturer instanceof StandInCameraCapturer) {
            ((StandInCameraCapturer) capturer).setSource(source);
        }
        return source;
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(factory.createVideoTrack(id, source.nativeSource()), false);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }
}
